/*
 * Integration test for RedisHelper, run in the full Spring Boot context against the Redis it is
 * configured to use. It checks stored values through a plain StringRedisTemplate at the key with
 * the configured prefix added. That shows how values are serialized and which expiry they get. All
 * tests share one key, which is deleted after each test.
 */
package ir.zennovik.appsanutils.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ir.zennovik.appsanutils.ZennovikUtilsApplication;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = ZennovikUtilsApplication.class)
class RedisHelperTest {

    /**
     * Small record used to check JSON round trips of non-string values.
     */
    record Point(int x, int y) {}

    private static final String KEY = "redis-helper-test";

    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Value("${zennovik.utils.redis.prefix}")
    private String appPrefix;

    @AfterEach
    void cleanUp() {
        stringRedisTemplate.delete(appPrefix + KEY);
    }

    /**
     * Remaining lifetime in seconds: -1 means the key has no expiry.
     */
    private long ttl() {
        return stringRedisTemplate.getExpire(appPrefix + KEY);
    }

    @Test
    void setObjectKeepsTheFirstValueUnderThePrefix() {
        redisHelper.setObject(KEY, "first");
        redisHelper.setObject(KEY, "second");
        // The stored text is the JSON form of the string, with its quotes. The second call left
        // the first value in place.
        assertEquals("\"first\"", stringRedisTemplate.opsForValue().get(appPrefix + KEY));
        assertEquals(-1, ttl());

        stringRedisTemplate.delete(appPrefix + KEY);
        redisHelper.setObject(KEY, "timed", 100);
        // A range, not an exact value, since seconds may pass between writing and reading the
        // expiry.
        assertTrue(ttl() > 90 && ttl() <= 100);
    }

    @Test
    void updateObjectOverwritesAndRefreshChangesTheTime() {
        redisHelper.setObject(KEY, "first");
        redisHelper.updateObject(KEY, "second");
        assertEquals("second", redisHelper.getObject(KEY, String.class));

        redisHelper.updateObject(KEY, "third", 100);
        assertEquals("third", redisHelper.getObject(KEY, String.class));
        assertTrue(ttl() > 90 && ttl() <= 100);

        redisHelper.refreshObjectTime(KEY, 1000);
        // After the refresh the expiry is above 900 seconds, so the new time replaced the old
        // 100-second expiry rather than being added to it.
        assertTrue(ttl() > 900);
    }

    @Test
    void getObjectReadsTheGivenTypeOrNull() {
        redisHelper.setObject(KEY, new Point(3, 4));
        assertEquals(new Point(3, 4), redisHelper.getObject(KEY, Point.class));
        // Reading a key that was never written gives null, not an exception.
        assertNull(redisHelper.getObject("missing-" + KEY, Point.class));
    }

    @Test
    void removeObjectLeavesNoKey() {
        redisHelper.setObject(KEY, "value");
        assertTrue(redisHelper.exists(KEY));
        redisHelper.removeObject(KEY);
        assertFalse(redisHelper.exists(KEY));
    }

    @Test
    void publishReachesASubscriber() throws Exception {
        // Capacity one: each message is polled before the next publish, so add never finds the
        // queue full.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        try (RedisConnection connection = stringRedisTemplate.getConnectionFactory().getConnection()) {
            // The subscription uses the bare channel name with no prefix, so publish must send to
            // the channel name as given.
            connection.subscribe((message, pattern) -> received.add(new String(message.getBody())), KEY.getBytes());
            redisHelper.publish(KEY, "hello");
            // poll returns null after five seconds without a message, which fails the comparison.
            assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
            redisHelper.publish(KEY, new Point(3, 4));
            // A record arrives as JSON, while the string above arrived without the quotes that
            // setObject stores.
            assertEquals("{\"x\":3,\"y\":4}", received.poll(5, TimeUnit.SECONDS));
        }
    }
}

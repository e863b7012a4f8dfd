/*
 * Caches objects in Redis as Gson JSON strings under keys built from the configured prefix plus
 * the caller's key, and reads them back into a type the caller supplies. setObject only writes
 * when the key is absent, while updateObject always overwrites. Pub/sub channels do not get the
 * prefix.
 */
package ir.zennovik.appsanutils.service;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RedisHelper {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Value("${zennovik.utils.redis.prefix}")
    private String appPrefix;

    @Autowired
    private Gson gson;

    public void setObject(String key, Object value){
        // setIfAbsent leaves an existing value untouched, and its result is dropped, so the caller
        // cannot tell whether the write happened.
        stringRedisTemplate.opsForValue().setIfAbsent(appPrefix + key, gson.toJson(value));
    }

    public void setObject(String key, Object value, long seconds){
        // The TTL is applied only when the key was absent, so an existing entry keeps its old
        // expiry.
        stringRedisTemplate.opsForValue().setIfAbsent(appPrefix + key, gson.toJson(value), Duration.ofSeconds(seconds));
    }

    public void refreshObjectTime(String key, long seconds){
        stringRedisTemplate.expire(appPrefix + key, Duration.ofSeconds(seconds));
    }

    public void updateObject(String key, Object value){
        stringRedisTemplate.opsForValue().set(appPrefix + key, gson.toJson(value));
    }

    public void updateObject(String key, Object value, long seconds){
        stringRedisTemplate.opsForValue().set(appPrefix + key, gson.toJson(value), Duration.ofSeconds(seconds));
    }

    /**
     * A missing or empty value gives null. The type can be a plain Class or a Gson TypeToken's
     * getType() for generic collections, and T is inferred unchecked from the caller.
     */
    public <T> T getObject(String key, Type type){
        String valueStr = stringRedisTemplate.opsForValue().get(appPrefix + key);
        if(valueStr != null && !valueStr.equals(""))
            return gson.fromJson(valueStr, type);
        return null;
    }

    public void removeObject(String key){
        stringRedisTemplate.delete(appPrefix + key);
    }

    public boolean exists(String key){
        // size() is the string length, so a missing key and a key holding an empty string both
        // report false.
        return stringRedisTemplate.opsForValue().size(appPrefix + key) > 0;
    }

    public void publish(String channel, Object message){
        // Strings are sent unchanged, and other objects are converted to JSON first.
        stringRedisTemplate.convertAndSend(channel, message instanceof String ? message : gson.toJson(message));
    }

}

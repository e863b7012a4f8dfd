/*
 * Starts a Spring Boot application that also loads settings from zennovik-utils.properties on the
 * classpath.
 */
package ir.zennovik.appsanutils;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication
@PropertySource("classpath:zennovik-utils.properties")
public class ZennovikUtilsApplication {

    public static void main(String[] args) {
        SpringApplication.run(ZennovikUtilsApplication.class, args);
    }

}

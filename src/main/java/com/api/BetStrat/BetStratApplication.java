/*
 * Starts the Spring Boot application with scheduled methods enabled, and defines the RedisTemplate
 * bean that components and the test inject for caching.
 */
package com.api.BetStrat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class BetStratApplication {

    public static void main(String[] args) {
        SpringApplication.run(BetStratApplication.class, args);
    }

    // Keys as plain strings; values keep the default JDK serializer.
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        // Because values fall back to JDK serialization, anything stored must be Serializable,
        // which is why the entities implement it.
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }
}

/*
 * Wires Redis into the gateway: a Lua script from the classpath is shared by two counters, and a
 * listener container turns messages on five Redis channels into local refresh actions. Every
 * listener decodes the message body with the platform default charset and logs it. Route and
 * security-rule refreshes are published as Spring events, while rate-limit plans and token
 * refreshes go straight to the injected services. A message published on one of these channels
 * reaches every subscriber connected to that Redis server.
 */
package ralbero.apiGateway.config;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.netflix.zuul.RoutesRefreshedEvent;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.Topic;

import ralbero.apiGateway.event.SecurityMetadataSourceRefreshedEvent;
import ralbero.apiGateway.service.DynamicRegisterRouteAndMetaSourceService;
import ralbero.apiGateway.utils.RedisRateLimiter;
import ralbero.apiGateway.utils.RedisTimesLimiter;
import ralbero.apiGateway.zuul.RateLimitContext;

@Configuration
public class RedisConfig {

    @Value("classpath:ratelimiting.lua")
    private Resource luaScript;

    /**
     * Reads ratelimiting.lua into a string with the platform default charset; any failure to open
     * or read it is rethrown as RuntimeException, which stops context startup.
     */
    @Bean
    public RedisScript<Long> luaCounterScript() {
        try (InputStream inputStream = luaScript.getInputStream()) {
            return new DefaultRedisScript(IOUtils.toString(inputStream, Charset.defaultCharset()), boolean.class);
        } catch (Exception e) {
            throw new RuntimeException("ratelimiting.lua not found");
        }
    }

    @Bean
    public RedisRateLimiter redisRateLimiter(StringRedisTemplate stringRedisTemplate) {
        RedisRateLimiter redisRateLimiter = new RedisRateLimiter(10000L, 60L, true);
        // Calling the @Bean method inside this @Configuration class returns the single script
        // bean, so both counters share it.
        redisRateLimiter.setRedisScript(luaCounterScript());
        redisRateLimiter.setRedisTemplate(stringRedisTemplate);
        return redisRateLimiter;
    }

    @Bean
    public RedisTimesLimiter redisTimesLimiter(StringRedisTemplate stringRedisTemplate) {
        RedisTimesLimiter redisTimesLimiter = new RedisTimesLimiter(10000000000L, 86400L, false);
        redisTimesLimiter.setRedisScript(luaCounterScript());
        redisTimesLimiter.setRedisTemplate(stringRedisTemplate);
        return redisTimesLimiter;
    }

    final static Logger logger = LoggerFactory.getLogger(RedisConfig.class);

    /**
     * Used by the security-rule channel to refresh tokens for the client id carried in the
     * message.
     */
    @Autowired
    DynamicRegisterRouteAndMetaSourceService dynamicRegisterRouteAndMetaSourceService;

    //用来重新加载路由
    @Autowired
    ApplicationEventPublisher publisher;

    /**
     * Passed as the source of each RoutesRefreshedEvent.
     */
    @Autowired
    RouteLocator routeLocator;

    @Autowired
    RateLimitContext rateLimitContext;

    @Bean
    RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory) {
        final RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        //刷新路由
        MessageListener messageListener1 = new MessageListener() {
            @Override
            public void onMessage(Message message, byte[] bytes) {
                // Only the event matters here; the body is just logged. Spring Cloud Netflix
                // reloads Zuul's routes when it sees RoutesRefreshedEvent.
                logger.info("接收到Route刷新信息:{}", new String(message.getBody()));
                //发布路由刷新事件，重新加载路由定义
                RoutesRefreshedEvent routesRefreshedEvent = new RoutesRefreshedEvent(routeLocator);
                publisher.publishEvent(routesRefreshedEvent);
            }
        };
        Topic topic1 = new ChannelTopic("refreshRouteChannel");

        //刷新_安全权限
        MessageListener messageListener2 = new MessageListener() {
            @Override
            public void onMessage(Message message, byte[] bytes) {
                // The body is treated as a client id. The event first makes
                // GatewayDbSecurityMetadataSource reload its database rules, and then that
                // client's tokens are refreshed. With Spring's default synchronous event delivery,
                // the reload finishes before the token step, and an exception from the reload
                // skips that step.
                logger.info("接收到MetaSource刷新信息:{}", new String(message.getBody()));
                //重新加载GatewayDbSecurityMetadataSource
                publisher.publishEvent(new SecurityMetadataSourceRefreshedEvent());
                //重新加载token_store_
                dynamicRegisterRouteAndMetaSourceService.refreshTokenByClientId(new String(message.getBody()));
            }
        };
        Topic topic2 = new ChannelTopic("refreshMetaSourceChannel");

        //新增一个限流策略
        MessageListener messageListener3 = new MessageListener() {
            @Override
            public void onMessage(Message message, byte[] bytes) {
                logger.info("接收到新增限流方案消息:{}", new String(message.getBody()));
                // The body is passed on unchanged to add or replace a single plan.
                rateLimitContext.singleSaveOrUpdate(new String(message.getBody()));
            }
        };
        Topic topic3 = new ChannelTopic("publishRateLimitPlan");

        //删除一个限流策略
        MessageListener messageListener4 = new MessageListener() {
            @Override
            public void onMessage(Message message, byte[] bytes) {
                logger.info("接收到删除限流方案消息:{}", new String(message.getBody()));
                // The body identifies the plan to remove.
                rateLimitContext.singleDelete(new String(message.getBody()));
            }
        };
        Topic topic4 = new ChannelTopic("disableRateLimitPlan");

        //全部刷新一遍
        MessageListener messageListener5 = new MessageListener() {
            @Override
            public void onMessage(Message message, byte[] bytes) {
                logger.info("接收到限流方案全部变更消息:{}", new String(message.getBody()));
                // Reloads all plans; the body is only logged.
                rateLimitContext.refresh();
            }
        };
        Topic topic5 = new ChannelTopic("refreshAllRateLimitPlan");


        // Each listener is bound to exactly one channel, and messages on any other channel are not
        // received.
        container.addMessageListener(messageListener1, topic1);
        container.addMessageListener(messageListener2, topic2);
        container.addMessageListener(messageListener3, topic3);
        container.addMessageListener(messageListener4, topic4);
        container.addMessageListener(messageListener5, topic5);
        return container;
    }


}

/*
 * Fixed-window limiter backed by a Redis script. Each acquire builds a key from a prefix, the URL
 * and the index of the current window, then runs the script with the limit and an expiry as
 * arguments. It returns true only when the script returns 1. Limits come from the constructor
 * fields, or from the caller in the four-argument overload.
 */
package ralbero.apiGateway.utils;

import java.util.Arrays;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.util.Assert;

public class RedisRateLimiter {

    static final String prefix = "rateLimiter:";

    private String url;

    final Long timeUnit;

    final Long limit;

    private RedisScript<Long> redisScript;

    private RedisTemplate redisTemplate;

    private boolean isDurable = false;

    public void setRedisScript(RedisScript<Long> redisScript) {
        this.redisScript = redisScript;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDurable() {
        return isDurable;
    }

    public void setDurable(boolean durable) {
        isDurable = durable;
    }

    public RedisRateLimiter(Long limit, Long timeUnit) {
        this.timeUnit = timeUnit;
        // Checked after assignment; keeping timeUnit below Long.MAX_VALUE - 1 lets timeUnit + 1 be
        // computed as the expiry without overflow.
        Assert.isTrue(timeUnit < Long.MAX_VALUE - 1, "timeUnit out of range");
        this.limit = limit;
    }

    public RedisRateLimiter(Long limit, Long timeUnit, boolean isDurable) {
        this(limit,timeUnit);
        this.isDurable = isDurable;
    }

    public boolean acquire(){
        return acquire(url);
    }

    public boolean acquire(String url){
        StringBuffer key = new StringBuffer();
        // Example: timeUnit 60 at epoch second 1,000,000,020 gives window 16666667, so every call
        // in that 60-second slice shares one key, and a new key starts at each multiple of 60
        // seconds.
        key.append(prefix).append(url)
                .append("&timestamp=").append(System.currentTimeMillis() / 1000 / timeUnit)
                .append("&timeUnit=").append(timeUnit);
        Long expire = timeUnit + 1;
        // Durable mode passes -1 instead of the window length plus one second.
        String convertExpire = isDurable ? "-1" : expire.toString();


        return redisTemplate.execute(redisScript, Arrays.asList(key.toString()),
                limit.toString(), convertExpire).equals(1L);
    }

    /**
     * Same as acquire(url) but with caller-supplied values; timeUnit is not range-checked here,
     * and a timeUnit of 0 throws ArithmeticException in the division.
     */
    public boolean acquire(String url,Long timeUnit,Long limit,boolean isDurable){
        StringBuffer key = new StringBuffer();
        key.append(prefix).append(url)
                .append("&timestamp=").append(System.currentTimeMillis() / 1000 / timeUnit)
                .append("&timeUnit=").append(timeUnit);
        Long expire = timeUnit + 1;
        String convertExpire = isDurable ? "-1" : expire.toString();


        // The result is compared with 1L, so any other value, including 0, means refused.
        return redisTemplate.execute(redisScript, Arrays.asList(key.toString()),
                limit.toString(), convertExpire).equals(1L);
    }
}

/*
 * Counts calls per URL in fixed time windows through a Redis script, in the same way as the rate
 * limiter. The window index, seconds since the epoch divided by timeUnit, goes into the key, so a
 * new counter starts with each window. The script gets the limit and an expiry, and acquire
 * returns true only on a result of 1.
 */
package ralbero.apiGateway.utils;

import java.util.Arrays;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.util.Assert;

public class RedisTimesLimiter {

    /**
     * Differs from the rate limiter's prefix, so a quota counter and a rate counter for the same
     * URL use separate Redis keys.
     */
    static final String prefix = "timesLimiter:";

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

    public RedisTimesLimiter(Long limit, Long timeUnit) {
        this.timeUnit = timeUnit;
        // Runs after assignment; the bound guarantees timeUnit + 1 below fits in a long.
        Assert.isTrue(timeUnit < Long.MAX_VALUE - 1, "timeUnit out of range");
        this.limit = limit;
    }

    public RedisTimesLimiter(Long limit, Long timeUnit, boolean isDurable) {
        this(limit,timeUnit);
        this.isDurable = isDurable;
    }

    public boolean acquire(){
        return acquire(url);
    }

    public boolean acquire(String url){
        StringBuffer key = new StringBuffer();
        // Example: timeUnit 86400 at epoch second 1,728,000,000 gives window 20000, so the key
        // ends with &timestamp=20000&timeUnit=86400 for that whole day-long slice.
        key.append(prefix).append(url)
                .append("&timestamp=").append(System.currentTimeMillis() / 1000 / timeUnit)
                .append("&timeUnit=").append(timeUnit);
        Long expire = timeUnit + 1;
        // With durability set, -1 replaces the one-second-longer-than-window expiry.
        String convertExpire = isDurable ? "-1" : expire.toString();


        return redisTemplate.execute(redisScript, Arrays.asList(key.toString()),
                limit.toString(), convertExpire).equals(1L);
    }

    /**
     * Uses the arguments instead of the fields; nothing checks timeUnit here, and 0 makes the
     * division throw ArithmeticException.
     */
    public boolean acquire(String url,Long timeUnit,Long limit,boolean isDurable){
        StringBuffer key = new StringBuffer();
        key.append(prefix).append(url)
                .append("&timestamp=").append(System.currentTimeMillis() / 1000 / timeUnit)
                .append("&timeUnit=").append(timeUnit);
        Long expire = timeUnit + 1;
        String convertExpire = isDurable ? "-1" : expire.toString();


        // Any script result other than 1L, such as 0, counts as refused.
        return redisTemplate.execute(redisScript, Arrays.asList(key.toString()),
                limit.toString(), convertExpire).equals(1L);
    }
}

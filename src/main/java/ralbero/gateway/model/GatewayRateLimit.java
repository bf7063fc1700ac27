/*
 * A plain holder; with limits 2 and timeUnit 3600, as RateLimitTest stores them, a third call
 * within the hour is refused. Both are boxed Longs, so an unset value stays null.
 */
package ralbero.gateway.model;

/**
 * A row of gateway_rate_limit: at most limits calls in timeUnit seconds.
 */
public class GatewayRateLimit {

    private String id;

    private Long limits;

    private Long timeUnit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getLimits() {
        return limits;
    }

    public void setLimits(Long limits) {
        this.limits = limits;
    }

    public Long getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(Long timeUnit) {
        this.timeUnit = timeUnit;
    }
}

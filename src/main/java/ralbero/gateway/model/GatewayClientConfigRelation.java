/*
 * A plain holder for one client's plan ids on one API define. Both rateLimitId and timeLimitId
 * hold ids of gateway_rate_limit rows, and either may be absent, as RateLimitTest fills one column
 * per relation and looks the loaded plan up under client id, colon, api define id.
 */
package ralbero.gateway.model;

/**
 * A row of gateway_client_config_relation: the rate limit and the quota of a client on one api define.
 */
public class GatewayClientConfigRelation {

    private String clientId;

    private String apiDefineId;

    private String rateLimitId;

    private String timeLimitId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getApiDefineId() {
        return apiDefineId;
    }

    public void setApiDefineId(String apiDefineId) {
        this.apiDefineId = apiDefineId;
    }

    public String getRateLimitId() {
        return rateLimitId;
    }

    public void setRateLimitId(String rateLimitId) {
        this.rateLimitId = rateLimitId;
    }

    public String getTimeLimitId() {
        return timeLimitId;
    }

    public void setTimeLimitId(String timeLimitId) {
        this.timeLimitId = timeLimitId;
    }
}

/*
 * A plain holder with getters and setters only. authorizedGrantTypes and scope keep the whole
 * column text as one string, which RouteAndRuleTest sets to comma-separated lists such as
 * "client_credentials,refresh_token" and "read,write".
 */
package ralbero.gateway.model;

/**
 * A row of oauth_client_details, as the token refresh reads it.
 */
public class GatewayOauthClientDetails {

    private String clientId;

    private String clientSecret;

    private String authorizedGrantTypes;

    private String scope;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAuthorizedGrantTypes() {
        return authorizedGrantTypes;
    }

    public void setAuthorizedGrantTypes(String authorizedGrantTypes) {
        this.authorizedGrantTypes = authorizedGrantTypes;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}

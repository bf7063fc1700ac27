/*
 * Service offering two refresh actions for the gateway. One publishes a routes-refreshed event for
 * the route locator and then a security-metadata event, in that order. The other reads a client's
 * stored OAuth details over JDBC and posts a client_credentials token request to this server's own
 * /oauth/token endpoint.
 */
package ralbero.apiGateway.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.netflix.zuul.RoutesRefreshedEvent;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import ralbero.apiGateway.event.SecurityMetadataSourceRefreshedEvent;
import ralbero.gateway.model.GatewayOauthClientDetails;

@Service
public class DynamicRegisterRouteAndMetaSourceService{

    @Autowired
    ApplicationEventPublisher publisher;

    @Autowired
    RouteLocator routeLocator;

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    ServerProperties serverProperties;

    /**
     * Reads no data and keeps no state; it only notifies listeners, so the actual reload happens
     * wherever these events are handled.
     */
    public void refreshRouteAndMetaSource(){
        //路由信息刷新
        RoutesRefreshedEvent routesRefreshedEvent = new RoutesRefreshedEvent(routeLocator);
        publisher.publishEvent(routesRefreshedEvent);
        //权限信息刷新
        publisher.publishEvent(new SecurityMetadataSourceRefreshedEvent());

    }

    public void refreshTokenByClientId(String clientId){
        // queryForObject expects exactly one row: an unknown client id throws a data access
        // exception instead of returning null.
        GatewayOauthClientDetails gatewayOauthClientDetails =
                jdbcTemplate.queryForObject("select * from oauth_client_details where client_id = ?",
                        new Object[]{clientId},new BeanPropertyRowMapper<>(GatewayOauthClientDetails.class));

        //向本服务的token端点重新申请token
        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("client_id",gatewayOauthClientDetails.getClientId());
        params.add("client_secret",gatewayOauthClientDetails.getClientSecret());
        // The columns hold comma-separated lists. A request with only the client's own credentials
        // fits the client_credentials grant, which the token endpoint checks against the stored
        // grant types; the endpoint reads scopes separated by spaces.
        params.add("grant_type","client_credentials");
        // Stored scopes read,write become read write here; a null scope column stays null.
        params.add("scope",StringUtils.replace(gatewayOauthClientDetails.getScope(),",", " "));

        HttpHeaders headers = new HttpHeaders();
        // The form content type makes RestTemplate encode the multi-value map as form fields
        // rather than JSON.
        headers.set("Content-Type","application/x-www-form-urlencoded");

        HttpEntity<LinkedMultiValueMap> req = new HttpEntity<LinkedMultiValueMap>(params,headers);

        // Calls the token endpoint over loopback on the configured server port; the token in the
        // response body is not used, only the status code is printed.
        ResponseEntity<String> res = restTemplate.postForEntity("http://127.0.0.1:" + serverProperties.getPort() + "/oauth/token", req, String.class);
        System.out.println(res.getStatusCode());
    }
}

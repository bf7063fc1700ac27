/*
 * Checks that gateway_api_define rows change the gateway only when a reload is triggered: a row
 * with a url becomes a Zuul route, a row with a role becomes a security rule, and one row can be
 * both. Reloads come from test endpoints, Redis channels or direct calls on the injected beans,
 * and one test checks that lookups stay consistent while rules reload on another thread.
 */
package ralbero.apiGateway;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.expression.GatewayDbSecurityMetadataSource;

import ralbero.apiGateway.service.DynamicRegisterRouteAndMetaSourceService;
import ralbero.apiGateway.zuul.DiscoveryDbClientRouteLocator;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RouteAndRuleTest extends GatewayTestBase {

    private static final String OTHER = "http://localhost:8080/other";

    @Autowired
    DiscoveryDbClientRouteLocator routeLocator;

    @Autowired
    GatewayDbSecurityMetadataSource metadataSource;

    @Autowired
    DynamicRegisterRouteAndMetaSourceService dynamicRegisterRouteAndMetaSourceService;

    @Rule
    public OutputCapture output = new OutputCapture();

    private String adminToken() {
        insertClient("client_admin", "secret_admin", "client_credentials", "ROLE_ADMIN");
        return clientToken("client_admin", "secret_admin");
    }

    @Test
    public void enabledRowsBecomeRoutesOnRefresh() {
        insertApiDefine("/proxy/**", OTHER, null, true);
        insertApiDefine("/off/**", OTHER, null, false);
        // Before the route refresh the new row is not yet a route, so the path is unknown.
        assertEquals(HttpStatus.NOT_FOUND, get("/proxy/test", null).getStatusCode());

        get("/testZuulRoute", null);
        assertEquals(TEST_BEAN, get("/proxy/test", null).getBody());
        assertEquals(HttpStatus.NOT_FOUND, get("/off/test", null).getStatusCode());

        // Only a separator line that this endpoint prints is checked, once the test ends.
        assertEquals(HttpStatus.OK, get("/testZuulProperties", null).getStatusCode());
        output.expect(containsString("========="));
    }

    @Test
    public void rowsWithARoleBecomeRulesOnRefresh() {
        // Neither row has a url or service id, so the locator skips both; they only feed the
        // rules, and /other/test is answered by the gateway itself.
        insertApiDefine("/other/**", null, "ADMIN", true);
        insertApiDefine("/admin/**", null, null, true);
        String adminToken = adminToken();
        // The rule is not active until the security source reloads, so the path is still open.
        assertEquals(HttpStatus.OK, get("/other/test", null).getStatusCode());

        get("/testSecurityMetaSource", null);
        assertEquals(HttpStatus.UNAUTHORIZED, get("/other/test", null).getStatusCode());
        // client_2's token is valid but lacks the ADMIN role, hence 403 rather than 401.
        assertEquals(HttpStatus.FORBIDDEN, get("/other/test", clientToken("client_2", SECRET_2)).getStatusCode());
        assertEquals(TEST_BEAN, get("/other/test", adminToken).getBody());
        // A row without a role adds no rule, so /admin stays open.
        assertEquals(TEST_BEAN, get("/admin/test", null).getBody());
    }

    @Test
    public void requestsSeeTheRulesWhileTheyReload() throws Exception {
        insertApiDefine("/other/**", null, "ADMIN", true);
        metadataSource.reloadRequestMap();
        FilterInvocation invocation = new FilterInvocation("/other/test", "GET");
        // The rule count for one path after a normal reload; every lookup during the reloads must
        // see this same count, never an empty or partial map.
        int rules = metadataSource.getAttributes(invocation).size();
        Future<?> reloads = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 1000; i++) {
                metadataSource.reloadRequestMap();
            }
        });
        while (!reloads.isDone()) {
            assertEquals(rules, metadataSource.getAttributes(invocation).size());
        }
        // Rethrows any exception from the reload thread, which the loop above would not see.
        reloads.get();
    }

    @Test
    public void refreshRouteAndMetaSourceDoesBoth() {
        insertApiDefine("/both/**", OTHER, "ADMIN", true);
        get("/testRefreshRouteAndMetaSource", null);
        assertEquals(HttpStatus.UNAUTHORIZED, get("/both/test", null).getStatusCode());
        // The same endpoint reloaded both, so the path is routed and guarded by ADMIN.
        assertEquals(TEST_BEAN, get("/both/test", adminToken()).getBody());
    }

    @Test
    public void redisChannelsRefreshRoutesRulesAndTheClientsToken() throws Exception {
        insertApiDefine("/chan/**", OTHER, "ADMIN", true);
        redisTemplate.convertAndSend("refreshRouteChannel", "x");
        // Zuul's handler mapping keeps the routes it reads while a refresh runs, so wait for the refresh to end.
        await(() -> routeLocator.getMatchingRoute("/chan/test") != null);
        assertEquals(TEST_BEAN, get("/chan/test", null).getBody());

        String tokens = "client_id_to_access:client_2";
        clientToken("client_2", SECRET_2);
        // Counts the client's tokens before the refresh; the message is the client id, and
        // handling it reloads the rules and issues a new token, which grows this list.
        long issued = redisTemplate.opsForList().size(tokens);
        redisTemplate.convertAndSend("refreshMetaSourceChannel", "client_2");
        await(() -> get("/chan/test", null).getStatusCode() == HttpStatus.UNAUTHORIZED);
        await(() -> redisTemplate.opsForList().size(tokens) > issued);
    }

    @Test
    public void theTokenIsRenewedForAClientWithListsOfGrantTypesAndScopes() {
        // Grant types and scope are stored as comma lists; the refresh is called directly, so the
        // key exists once it returns.
        insertClient("client_lists", "secret_lists", "client_credentials,refresh_token", "ROLE_USER");
        jdbcTemplate.update("update oauth_client_details set scope = ? where client_id = ?", "read,write", "client_lists");
        dynamicRegisterRouteAndMetaSourceService.refreshTokenByClientId("client_lists");
        assertTrue(redisTemplate.hasKey("client_id_to_access:client_lists"));
    }

    @Test
    public void writeRoleAddsARuleAndKeepsTheOthers() {
        insertApiDefine("/other/**", null, "ADMIN", true);
        get("/testSecurityMetaSource", null);
        String token = clientToken("client_2", SECRET_2);
        // No route serves /tt, so an authenticated call gets 404.
        assertEquals(HttpStatus.NOT_FOUND, get("/tt", token).getStatusCode());

        assertEquals("success", get("/writeRole", null).getBody());
        // The new rule demands authentication on /tt, while the earlier rules on /user and /other
        // still hold.
        assertEquals(HttpStatus.UNAUTHORIZED, get("/tt", null).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, get("/tt", token).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, get("/user/test", null).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, get("/other/test", null).getStatusCode());
    }
}

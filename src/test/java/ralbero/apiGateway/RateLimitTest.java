/*
 * Checks per-client limits on a database route: plans tying client_2 to the route are loaded into
 * RateLimitContext by Redis messages or a direct refresh, kept under client id, colon, route id,
 * and enforced on calls through the gateway. Two tests call the Redis counter and the Lua test
 * endpoints directly.
 */
package ralbero.apiGateway;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.http.HttpStatus;

import ralbero.apiGateway.utils.RedisRateLimiter;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RateLimitTest extends GatewayTestBase {

    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    RedisRateLimiter redisRateLimiter;

    private int routeId;

    private String token;

    @Before
    public void routeAndCounters() {
        // Clears counters left by earlier runs, including the /limited/window key of the counter
        // test, so each test starts from zero; the route is added and loaded before the token is
        // fetched.
        redisTemplate.delete(redisTemplate.keys("*Limiter:/limited/*"));
        routeId = insertApiDefine("/limited/**", "http://localhost:8080/other", null, true);
        get("/testZuulRoute", null);
        token = clientToken("client_2", SECRET_2);
    }

    /**
     * Ties client_2 and the route to a plan of two calls an hour, in the given column of the relation.
     */
    private int insertPlan(String column) {
        // The new plan's id is read back as the largest id; the column name is pasted into the
        // SQL, so it must be a column of the relation, here rate_limit_id or time_limit_id.
        jdbcTemplate.update("insert into gateway_rate_limit (limits, time_unit) values (?, ?)", 2, 3600);
        int planId = jdbcTemplate.queryForObject("select max(id) from gateway_rate_limit", Integer.class);
        jdbcTemplate.update("insert into gateway_client_config_relation (client_id, api_define_id, " + column + ") values (?, ?, ?)", "client_2", routeId, planId);
        return jdbcTemplate.queryForObject("select max(id) from gateway_client_config_relation", Integer.class);
    }

    /**
     * With a plan of two calls the first two pass and the third is refused, which the gateway
     * answers with 500.
     */
    private void assertThirdCallRefused(String token) {
        assertEquals(HttpStatus.OK, get("/limited/test", token).getStatusCode());
        assertEquals(HttpStatus.OK, get("/limited/test", token).getStatusCode());
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, get("/limited/test", token).getStatusCode());
    }

    @Test
    public void rateLimitRefusesTheCallOverTheLimitForItsClientOnly() throws Exception {
        insertPlan("rate_limit_id");
        // The reload runs on the listener's thread, so the test waits for the plan key to appear
        // before calling.
        redisTemplate.convertAndSend("refreshAllRateLimitPlan", "x");
        await(() -> rateLimitContext.rateLimitMap.containsKey("client_2:" + routeId));
        assertThirdCallRefused(token);

        // client_free has no relation to the route, so all three of its calls pass while client_2
        // is refused.
        insertClient("client_free", "secret_free", "client_credentials", "ROLE_USER");
        String freeToken = clientToken("client_free", "secret_free");
        for (int i = 0; i < 3; i++) {
            assertEquals(HttpStatus.OK, get("/limited/test", freeToken).getStatusCode());
        }
    }

    @Test
    public void quotaRefusesTheCallOverTheLimit() throws Exception {
        insertPlan("time_limit_id");
        redisTemplate.convertAndSend("refreshAllRateLimitPlan", "x");
        await(() -> rateLimitContext.timesLimitMap.containsKey("client_2:" + routeId));
        assertThirdCallRefused(token);
    }

    @Test
    public void aRelationToAMissingPlanLeavesTheOtherPlans() {
        int relationId = insertPlan("rate_limit_id");
        // Points the quota at plan id -1, which has no row; the refresh still loads the rate limit
        // from the same relation.
        jdbcTemplate.update("update gateway_client_config_relation set time_limit_id = ? where id = ?", -1, relationId);
        rateLimitContext.refresh();
        assertFalse(rateLimitContext.timesLimitMap.containsKey("client_2:" + routeId));
        assertThirdCallRefused(token);
    }

    @Test
    public void onePlanIsPublishedAndDisabledWhileRunning() throws Exception {
        int relationId = insertPlan("rate_limit_id");
        // Publishing the relation id loads only this relation's plan; disabling later takes the
        // plan key instead.
        redisTemplate.convertAndSend("publishRateLimitPlan", String.valueOf(relationId));
        await(() -> rateLimitContext.rateLimitMap.containsKey("client_2:" + routeId));
        assertThirdCallRefused(token);

        redisTemplate.convertAndSend("disableRateLimitPlan", "client_2:" + routeId);
        await(() -> !rateLimitContext.rateLimitMap.containsKey("client_2:" + routeId));
        // Even after a refused third call this one passes, so removing the plan stops enforcement
        // with the counter spent.
        assertEquals(HttpStatus.OK, get("/limited/test", token).getStatusCode());
    }

    @Test
    public void counterRefusesTheCallOverTheLimitWithinTheWindow() {
        assertTrue(redisRateLimiter.acquire("/limited/window", 3600L, 2L, false));
        assertTrue(redisRateLimiter.acquire("/limited/window", 3600L, 2L, false));
        assertFalse(redisRateLimiter.acquire("/limited/window", 3600L, 2L, false));
        String key = redisTemplate.keys("rateLimiter:/limited/window*").iterator().next();
        // The counter key expires within the window: positive and at most 3601 seconds.
        long ttl = redisTemplate.getExpire(key);
        assertTrue(ttl > 0 && ttl <= 3601);
    }

    @Test
    public void luaEndpointsRunTheCounter() {
        assertEquals("test", get("/testLua", null).getBody());
        assertEquals("test", get("/helloLua", null).getBody());
        assertEquals("test2", get("/helloLua2", null).getBody());
        output.expect(containsString("true"));
    }
}

/*
 * Shared base for the integration tests: subclasses call the running gateway over HTTP, set up
 * data by writing rows straight to the database, and publish on Redis. A test typically inserts
 * rows, triggers a reload by endpoint, channel or direct call, then checks the responses;
 * removeRows undoes this afterwards.
 */
package ralbero.apiGateway;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ralbero.apiGateway.zuul.RateLimitContext;

import static org.junit.Assert.assertTrue;

/**
 * Runs the whole gateway on port 8080, against the MariaDB (database api_gateway_test) and Redis of
 * this machine. Each test's rows are removed after it, and the gateway reloads without them.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/api_gateway_test?createDatabaseIfNotExist=true")
public abstract class GatewayTestBase {

    /**
     * Secret of the seeded client_2, which removeRows keeps, so tests can get a token without
     * inserting a client.
     */
    protected static final String SECRET_2 = "CLIENT_SECRET_PLACEHOLDER";

    protected static final String TEST_BEAN = "{\"id\":10,\"text\":\"outer bean\",\"testBean\":{\"id\":15,\"text\":\"inner bean\",\"testBean\":null}}";

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected StringRedisTemplate redisTemplate;

    @Autowired
    protected RateLimitContext rateLimitContext;

    /**
     * Rows are deleted first, then routes and rules reload through the endpoint and plans reload
     * directly, so the next test sees none of this test's routes, rules or plans.
     */
    @After
    public void removeRows() {
        jdbcTemplate.update("delete from gateway_api_define");
        jdbcTemplate.update("delete from gateway_rate_limit");
        jdbcTemplate.update("delete from gateway_client_config_relation");
        jdbcTemplate.update("delete from oauth_client_details where client_id <> ?", "client_2");
        get("/testRefreshRouteAndMetaSource", null);
        rateLimitContext.refresh();
    }

    protected ResponseEntity<Map> postToken(MultiValueMap<String, String> form) {
        return rest.postForEntity("/oauth/token", form, Map.class);
    }

    /**
     * Takes alternating names and values: form("a", "1", "b", "2") gives a=1 and b=2, while an odd
     * count fails with an index out of bounds on the last name.
     */
    protected MultiValueMap<String, String> form(String... namesAndValues) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return form;
    }

    /**
     * Returns the access_token of a client_credentials grant with scope read, or null when the
     * answer has no such field, as on a wrong secret.
     */
    protected String clientToken(String clientId, String secret) {
        return (String) postToken(form("client_id", clientId, "client_secret", secret,
                "grant_type", "client_credentials", "scope", "read")).getBody().get("access_token");
    }

    /**
     * A null token sends no Authorization header, which is how the tests call anonymously.
     */
    protected ResponseEntity<String> get(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("Authorization", "Bearer " + token);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    protected void insertClient(String clientId, String secret, String grantTypes, String authorities) {
        jdbcTemplate.update("insert into oauth_client_details (client_id, resource_ids, client_secret, scope, authorized_grant_types, web_server_redirect_uri, authorities) values (?, ?, ?, ?, ?, ?, ?)",
                clientId, "gateway", secret, "read", grantTypes, "http://localhost/callback", authorities);
    }

    /**
     * Returns the generated id read with last_insert_id(), which RateLimitTest uses as the api
     * define id in its plan keys.
     */
    protected int insertApiDefine(String path, String url, String role, boolean enabled) {
        jdbcTemplate.update("insert into gateway_api_define (path, url, role, enabled) values (?, ?, ?, ?)", path, url, role, enabled);
        return jdbcTemplate.queryForObject("select last_insert_id()", Integer.class);
    }

    /**
     * Refreshes sent over Redis channels are handled on another thread, so their effect is polled for.
     */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Up to 50 tries 100 ms apart, about five seconds, then one last check that fails the test
        // if the condition is still false.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}

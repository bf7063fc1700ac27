/*
 * Checks token issuing and resource access through the running gateway: client credentials and
 * password grants, token storage in Redis, which paths need a token, and that the schema and seed
 * scripts can run again over an existing database. Two tests only assert on what test endpoints
 * print.
 */
package ralbero.apiGateway;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TokenAndResourceTest extends GatewayTestBase {

    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    DataSource dataSource;

    @Test
    public void schemaAndSeedRunAgainOnEveryStart() {
        // Runs both scripts again over tables that already hold data; the test passes only if they
        // do not fail and leave exactly one client_2 row.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql"), new ClassPathResource("data.sql")).execute(dataSource);
        assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("select count(*) from oauth_client_details where client_id = ?", Integer.class, "client_2"));
    }

    @Test
    public void clientCredentialsTokenIsKeptInRedis() {
        String token = clientToken("client_2", SECRET_2);
        assertNotNull(token);
        // The issued token is stored under "access:" followed by the token.
        assertTrue(redisTemplate.hasKey("access:" + token));

        ResponseEntity<Map> wrongSecret = postToken(form("client_id", "client_2", "client_secret", "wrong",
                "grant_type", "client_credentials", "scope", "read"));
        // A wrong client secret fails client authentication with 401, unlike the wrong user
        // password below.
        assertEquals(HttpStatus.UNAUTHORIZED, wrongSecret.getStatusCode());
    }

    @Test
    public void passwordGrantChecksTheConfiguredUser() {
        insertClient("client_pw", "secret_pw", "password", "ROLE_USER");
        ResponseEntity<Map> ok = postToken(form("client_id", "client_pw", "client_secret", "secret_pw",
                "grant_type", "password", "username", "user", "password", "password", "scope", "read"));
        assertEquals(HttpStatus.OK, ok.getStatusCode());
        assertEquals(HttpStatus.OK, get("/user/test", (String) ok.getBody().get("access_token")).getStatusCode());

        ResponseEntity<Map> wrongPassword = postToken(form("client_id", "client_pw", "client_secret", "secret_pw",
                "grant_type", "password", "username", "user", "password", "wrong", "scope", "read"));
        // A wrong user password is a grant error: 400 with invalid_grant.
        assertEquals(HttpStatus.BAD_REQUEST, wrongPassword.getStatusCode());
        assertEquals("invalid_grant", wrongPassword.getBody().get("error"));
    }

    @Test
    public void userResourceNeedsATokenOthersAreOpen() {
        assertEquals(HttpStatus.UNAUTHORIZED, get("/user/test", null).getStatusCode());
        // No rows exist after cleanup, so /other and /admin carry no rule and stay open, while
        // /user needs a token from any client.
        assertEquals(TEST_BEAN, get("/user/test", clientToken("client_2", SECRET_2)).getBody());
        assertEquals(TEST_BEAN, get("/other/test", null).getBody());
        assertEquals(TEST_BEAN, get("/admin/test", null).getBody());
    }

    @Test
    public void testEndpointsPrint() {
        assertEquals(HttpStatus.OK, get("/testGetToken", null).getStatusCode());
        // OutputCapture checks its expectations when the test ends, against all output captured
        // during it.
        output.expect(containsString("\"access_token\""));
        assertEquals(HttpStatus.OK, get("/testRobbin", null).getStatusCode());
        output.expect(containsString("============"));
    }
}

/*
 * Walks the browser side of the authorization code grant: form sign-in with a session cookie and
 * CSRF values scraped from the returned HTML, approval, then the exchange of the code for a token
 * at /oauth/token. The cookie field carries the session from one send call to the next within a
 * test.
 */
package ralbero.apiGateway;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

import static org.hamcrest.Matchers.endsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

public class SignInTest extends GatewayTestBase {

    /**
     * Sends no state, so the redirect after approval carries only the code in its query.
     */
    private static final String AUTHORIZE = "/oauth/authorize?response_type=code&client_id=client_code&redirect_uri=http://localhost/callback";

    private String cookie;

    /**
     * Sends a request as a browser does, in its session: a request that asks for JSON is not saved for after the sign-in.
     */
    private ResponseEntity<String> send(HttpMethod method, String url, MultiValueMap<String, String> form) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.TEXT_HTML));
        if (cookie != null) {
            headers.set("Cookie", cookie);
        }
        ResponseEntity<String> response = rest.exchange(url, method, new HttpEntity<>(form, headers), String.class);
        String setCookie = response.getHeaders().getFirst("Set-Cookie");
        if (setCookie != null) {
            // Keeps only the name=value pair of the latest cookie set, dropping its attributes; a
            // response that sets none leaves the session as it was.
            cookie = setCookie.split(";")[0];
        }
        return response;
    }

    private String csrf(ResponseEntity<String> page) {
        // Takes the value of the hidden _csrf input; a page without one fails the test.
        Matcher matcher = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page.getBody());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private ResponseEntity<String> signIn(String password) {
        String csrf = csrf(send(HttpMethod.GET, "/login", null));
        // Signs in as the configured user "user", whose accepted password is "password".
        return send(HttpMethod.POST, "/login", form("username", "user", "password", password, "_csrf", csrf));
    }

    @Test
    public void authorizationCodeGrant() {
        insertClient("client_code", "secret_code", "authorization_code", "ROLE_USER");
        ResponseEntity<String> toLogin = send(HttpMethod.GET, AUTHORIZE, null);
        assertEquals(HttpStatus.FOUND, toLogin.getStatusCode());
        // An unauthenticated authorize request is redirected to the sign-in page.
        assertThat(toLogin.getHeaders().getLocation().toString(), endsWith("/login"));

        ResponseEntity<String> signedIn = signIn("password");
        // After sign-in the redirect points back at the saved authorize request, which now answers
        // with the approval page.
        ResponseEntity<String> approval = send(HttpMethod.GET, signedIn.getHeaders().getLocation().toString(), null);
        ResponseEntity<String> approved = send(HttpMethod.POST, "/oauth/authorize", form("user_oauth_approval", "true", "_csrf", csrf(approval)));
        // Stripping "code=" leaves the code, since the query holds nothing else.
        String code = approved.getHeaders().getLocation().getQuery().replace("code=", "");

        MultiValueMap<String, String> exchange = form("grant_type", "authorization_code", "code", code,
                "redirect_uri", "http://localhost/callback", "client_id", "client_code", "client_secret", "secret_code");
        ResponseEntity<Map> token = postToken(exchange);
        assertNotNull(token.getBody().get("access_token"));
        // A code works once; the second exchange is refused.
        assertEquals("invalid_grant", postToken(exchange).getBody().get("error"));
    }

    @Test
    public void wrongPasswordIsSentBackToLogin() {
        assertThat(signIn("wrong").getHeaders().getLocation().toString(), endsWith("/login?error"));
    }
}

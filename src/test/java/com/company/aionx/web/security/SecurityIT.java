/*
 * Starts the app in PRODUCTION mode and checks, over raw HTTP responses, anonymous redirects,
 * password and token login, the remember-me cookie and logout. The class rule starts one service
 * and one Payara for all tests, and each test uses its own clients so that cookies do not leak
 * between them. Two helpers read the Location header and the JREMEMBERMEID Set-Cookie header, and
 * give "" when the header is absent.
 */
package com.company.aionx.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.ClassRule;
import org.junit.Test;

public class SecurityIT {

    @ClassRule
    public static final App APP = new App("PRODUCTION");

    @Test
    public void anonymousAccessGoesToLogin() throws Exception {
        for (String path : new String[] {"/", "/index"}) {
            assertTrue(location(APP.get(App.client(), path)).endsWith("/security/login"));
        }
        // These paths answer 404 instead of redirecting to login, so they are reachable without
        // signing in.
        for (String path : new String[] {"/resources/x", "/bootstrap/x"}) {
            assertEquals(404, APP.get(App.client(), path).statusCode());
        }
        HttpResponse<String> login = APP.get(App.client(), "/login");
        assertTrue(login.body().contains("login:password"));
        // get() throws if the response has no Cache-Control header, which fails the test.
        assertTrue(login.headers().firstValue("Cache-Control").get().contains("no-store"));
    }

    @Test
    public void passwordLogin() throws Exception {
        // One client for all the attempts, so the final /index request uses the session cookie
        // that the successful login set.
        HttpClient client = App.client();
        assertTrue(APP.login(client, "alice@example.com", "wrong").body().contains("Login failed"));
        assertTrue(APP.login(client, "", "").body().contains("Login failed"));
        assertTrue(location(APP.login(client, "alice@example.com", "alice-secret")).endsWith("/security/index"));
        assertTrue(APP.get(client, "/index").body().contains(">Alice<"));
    }

    @Test
    public void tokenLogin() throws Exception {
        String[] alice = new SecurityServiceImpl().getToken("alice@example.com", "alice-secret").split("\\.");
        String[] bob = new SecurityServiceImpl().getToken("bob@example.com", "bob-secret").split("\\.");
        // Alice's header and signature with Bob's payload fail signature checking, so the server
        // answers 401.
        assertEquals(401, APP.get(App.client(), "/index?token=" + alice[0] + "." + bob[1] + "." + alice[2]).statusCode());
        assertTrue(APP.get(App.client(), "/index?token=" + String.join(".", bob)).body().contains(">Bob<"));
    }

    @Test
    public void rememberMe() throws Exception {
        String cookie = rememberMeCookie(APP.login(App.client(), "bob@example.com", "bob-secret"));
        assertTrue(cookie.startsWith("JREMEMBERMEID=ey") && cookie.endsWith("Secure; HttpOnly"));
        // Without the rememberMe field, the login sets no remember-me cookie.
        assertEquals("", rememberMeCookie(APP.post(App.client(), "/login", "login", "email", "bob@example.com", "password", "bob-secret")));
        // Only the name=value part is sent, on a fresh client, so the cookie alone has to sign Bob
        // in.
        assertTrue(APP.get(App.client(), "/index", "Cookie", cookie.split(";")[0]).body().contains(">Bob<"));
        HttpResponse<String> unknown = APP.get(App.client(), "/index", "Cookie", "JREMEMBERMEID=unknown");
        assertTrue(location(unknown).endsWith("/security/login"));
        // An unknown value leads to login and clears the cookie, its value set to an empty quoted
        // string.
        assertTrue(rememberMeCookie(unknown).startsWith("JREMEMBERMEID=\"\""));
    }

    @Test
    public void logout() throws Exception {
        HttpClient client = App.client();
        APP.login(client, "alice@example.com", "alice-secret");
        // Posting the logout form on /index with the signed-in client shows the login form and
        // clears the remember-me cookie.
        HttpResponse<String> logout = APP.post(client, "/index", "logout");
        assertTrue(logout.body().contains("login:password"));
        assertTrue(rememberMeCookie(logout).startsWith("JREMEMBERMEID=\"\""));
        assertTrue(location(APP.get(client, "/index")).endsWith("/security/login"));
    }

    static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    static String rememberMeCookie(HttpResponse<String> response) {
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("JREMEMBERMEID=")).findFirst().orElse("");
    }
}

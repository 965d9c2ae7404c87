/*
 * Decides, for each HTTP request, how the caller is authenticated, trying in order a token request
 * parameter, a credential passed through the authentication parameters, a list of public paths, a
 * prototype-runtime login, and finally a redirect to the login page. Token and prototype logins
 * store the UserPrincipal under the session attribute identity, the same attribute the identity
 * stores in this package set. The class annotations add login-to-continue, remember-me cookies and
 * session reuse around validateRequest.
 */
package com.company.aionx.web.security;

import com.company.aion.Framework;
import com.company.aion.Logger;
import com.company.aion.kernel.RuntimeType;
import com.company.aion.security.TokenService;
import com.company.aion.security.UserContext;
import com.company.aion.security.UserPrincipal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.security.enterprise.AuthenticationStatus;
import javax.security.enterprise.authentication.mechanism.http.AutoApplySession;
import javax.security.enterprise.authentication.mechanism.http.HttpAuthenticationMechanism;
import javax.security.enterprise.authentication.mechanism.http.HttpMessageContext;
import javax.security.enterprise.authentication.mechanism.http.LoginToContinue;
import javax.security.enterprise.authentication.mechanism.http.RememberMe;
import javax.security.enterprise.credential.Credential;
import javax.security.enterprise.identitystore.IdentityStore;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.omnifaces.util.Servlets;

/**
 * The remember-me cookie lasts 60 * 60 = 3600 seconds, and whether one is issued is decided per
 * login by calling isRememberMe below with the current message context.
 */
@LoginToContinue
@RememberMe(
    cookieMaxAgeSeconds = 60 * 60,
    cookieSecureOnly = true,
    cookieHttpOnly = true,
    isRememberMeExpression = "#{self.isRememberMe(httpMessageContext)}"
)
@AutoApplySession
@ApplicationScoped
public class AuthenticationMechanism implements HttpAuthenticationMechanism {

    private static final String LOGIN_PATH = "/login";

    private static final Set<String> ALLOWED_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(LOGIN_PATH)));

    @Inject
    private Logger logger;

    @Inject
    private IdentityStore idStore;

    @Override
    public AuthenticationStatus validateRequest(HttpServletRequest request, HttpServletResponse response, HttpMessageContext context) {
        // A token parameter takes precedence: when present, the credential and public-path checks
        // below are never reached, and a token that does not yield a principal ends in 401.
        String token = extractToken(request);
        if (Objects.nonNull(token)) {
            return validateToken(token, request, response, context);
        }

        // A credential is present when a caller such as LoginBean passed one via
        // SecurityContext.authenticate; the identity store's result, valid or invalid, is reported
        // to the container as it is.
        Credential credential = context.getAuthParameters().getCredential();
        if (Objects.nonNull(credential)) {
            return context.notifyContainerAboutLogin(idStore.validate(credential));
        }

        if (validateUrl(request, response)) {
            return context.doNothing();
        }

        // Only reached for non-public paths without token or credential; in the prototype runtime
        // a fixed principal named prototype, tenant 1, with a random token and the single group
        // admin is logged in instead of redirecting.
        if (Framework.getRuntimeType() == RuntimeType.PROTOTYPE) {

            UserPrincipal up = UserPrincipal.newBuilder()
                .setTenantId(1L)
                .setLanguage(Locale.ENGLISH.getLanguage())
                .setToken(UUID.randomUUID().toString())
                .setName("prototype")
                .build();

            UserContext.init(up);

            Set<String> groups = new HashSet<>();
            groups.add("admin");

            HttpSession session = request.getSession();
            session.setAttribute("identity", up);

            return context.notifyContainerAboutLogin(up, groups);
        }

        // Example: with context path /app the caller is redirected to /app/login, which
        // validateUrl lets through.
        String loginUrl = request.getContextPath() + LOGIN_PATH;
        return context.redirect(loginUrl);
    }

    private boolean validateUrl(HttpServletRequest request, HttpServletResponse response) {
        // Trailing slashes are stripped so that /app/login/ and /app/login both give /login; the
        // root /app/ gives an empty path, which is not public.
        String path = request.getRequestURI().substring(request.getContextPath().length()).replaceAll("[/]+$", "");
        boolean isResource = request.getRequestURI().startsWith(request.getContextPath() + "/resources/");
        boolean isBootstrap = request.getRequestURI().startsWith(request.getContextPath() + "/bootstrap/");
        boolean isAllowed = ALLOWED_PATHS.contains(path);
        if (isResource || isBootstrap || isAllowed) {
            // Publicly reachable pages other than static resources must not be cached.
            if (!isResource) {
                Servlets.setNoCacheHeaders(response);
            }

            return true;
        }

        return false;
    }

    private AuthenticationStatus validateToken(String token, HttpServletRequest request, HttpServletResponse response, HttpMessageContext context) {

        UserPrincipal up = TokenService.extract(token);
        if (Objects.isNull(up)) {
            return context.responseUnauthorized();
        }

        UserContext.init(up);

        Set<String> groups = new HashSet<>(up.getRoles().values());

        HttpSession session = request.getSession();
        session.setAttribute("identity", up);

        return context.notifyContainerAboutLogin(up, groups);
    }

    /**
     * Referenced by the RememberMe expression; returns the rememberMe flag that LoginBean puts
     * into the authentication parameters.
     */
    public Boolean isRememberMe(HttpMessageContext httpMessageContext) {
        return httpMessageContext.getAuthParameters().isRememberMe();
    }

    /**
     * Returns the value of a cookie named key, or empty when the request has no cookies; with
     * duplicate names, findAny does not specify which one is returned.
     */
    public Optional<String> readCookie(HttpServletRequest request, String key) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return Optional.empty();
        }
        return Arrays.stream(cookies)
            .filter(c -> key.equals(c.getName()))
            .map(Cookie::getValue)
            .findAny();
    }

    private String extractToken(HttpServletRequest request) {
        String token = request.getParameter("token");
        logger.trace("Token present: " + Objects.nonNull(token));
        return token;
    }
}

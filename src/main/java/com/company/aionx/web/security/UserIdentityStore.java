/*
 * Validates username-password credentials by asking SecurityService for a token and extracting a
 * UserPrincipal from it; on success the principal's role values become the groups and the
 * principal is stored in the session as identity. Any other credential type throws instead of
 * returning a result.
 */
package com.company.aionx.web.security;

import com.company.aion.Logger;
import com.company.aion.SecurityService;
import com.company.aion.security.TokenService;
import com.company.aion.security.UserPrincipal;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.inject.Inject;
import javax.interceptor.Interceptor;
import javax.security.enterprise.credential.Credential;
import javax.security.enterprise.credential.UsernamePasswordCredential;
import javax.security.enterprise.identitystore.CredentialValidationResult;
import javax.security.enterprise.identitystore.IdentityStore;
import javax.servlet.http.HttpSession;

/**
 * An alternative with an application priority is enabled without beans.xml and is chosen over
 * non-alternative IdentityStore beans.
 */
@Alternative
@Priority(Interceptor.Priority.APPLICATION)
@ApplicationScoped
public class UserIdentityStore implements IdentityStore {

    private final Logger LOGGER = Logger.getLogger();

    @Inject
    private HttpSession session;

    @Inject
    private SecurityService service;

    @Override
    public CredentialValidationResult validate(Credential credential) {

        LOGGER.debug("Validating credential");

        String token = getToken(credential);
        // When the token does not yield a principal, the result is INVALID_RESULT rather than an
        // exception.
        UserPrincipal up = TokenService.extract(token);
        if (Objects.nonNull(up)) {

            LOGGER.debug("{}", up);

            // Collecting into a set collapses duplicate role values, e.g. roles mapped to admin,
            // admin and user give the groups admin and user.
            Set<String> authorities = up.getRoles().values().stream().collect(Collectors.toSet());

            session.setAttribute("identity", up);

            return new CredentialValidationResult(up, authorities);
        }
        LOGGER.trace("Credential invalid.");
        return CredentialValidationResult.INVALID_RESULT;
    }

    private String getToken(Credential credential) {
        LOGGER.debug("Get user by credential");
        if (credential instanceof UsernamePasswordCredential) {
            UsernamePasswordCredential user = (UsernamePasswordCredential) credential;
            LOGGER.trace("Get user by username and password");
            return service.getToken(user.getCaller(), user.getPasswordAsString());
        }

        LOGGER.trace("Not valid credential");
        throw new UnsupportedOperationException(credential.getClass().getName());
    }

}

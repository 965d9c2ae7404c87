/*
 * Keeps remember-me logins in an in-memory map from the principal's own token to its validation
 * result, shared by all sessions of this application-scoped bean and lost on restart. The
 * container stores a login through generateLoginToken, checks a cookie through validate and drops
 * it through removeLoginToken.
 */
package com.company.aionx.web.security;

import com.company.aion.security.TokenService;
import com.company.aion.security.UserPrincipal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.security.enterprise.CallerPrincipal;
import javax.security.enterprise.credential.RememberMeCredential;
import javax.security.enterprise.identitystore.CredentialValidationResult;
import javax.security.enterprise.identitystore.RememberMeIdentityStore;
import javax.servlet.http.HttpSession;

@ApplicationScoped
public class RememberMeIdStore implements RememberMeIdentityStore {

    private final Map<String, CredentialValidationResult> identities = new ConcurrentHashMap<>();

    @Inject
    private HttpSession session;

    @Override
    public CredentialValidationResult validate(RememberMeCredential credential) {
        // Only tokens issued by generateLoginToken validate; on success the principal is
        // re-extracted from the token and stored in the session as identity.
        if (identities.containsKey(credential.getToken())) {
            UserPrincipal principal = TokenService.extract(credential.getToken());
            session.setAttribute("identity", principal);
            return identities.get(credential.getToken());
        }
        return CredentialValidationResult.INVALID_RESULT;
    }

    @Override
    public String generateLoginToken(CallerPrincipal callerPrincipal, Set<String> groups) {
        // The caller must be a UserPrincipal; any other principal type fails with
        // ClassCastException.
        UserPrincipal up = (UserPrincipal) callerPrincipal;
        identities.put(up.getToken(), new CredentialValidationResult(callerPrincipal, groups));
        return up.getToken();
    }

    @Override
    public void removeLoginToken(String token) {
        identities.remove(token);
    }

}

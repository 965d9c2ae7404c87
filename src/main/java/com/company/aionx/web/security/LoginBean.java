/*
 * Backs a JSF login form: the form binds email, password and rememberMe, and login passes them as
 * a username-password credential through SecurityContext.authenticate, which runs the
 * application's HTTP authentication mechanism, then maps the resulting status to a navigation
 * outcome and a faces message.
 */
package com.company.aionx.web.security;

import com.company.aion.Logger;

import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.security.enterprise.AuthenticationStatus;
import javax.security.enterprise.SecurityContext;
import javax.security.enterprise.authentication.mechanism.http.AuthenticationParameters;
import javax.security.enterprise.credential.Credential;
import javax.security.enterprise.credential.Password;
import javax.security.enterprise.credential.UsernamePasswordCredential;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
@RequestScoped
public class LoginBean {

    private String email;
    private String password;
    private boolean rememberMe;

    @Inject
    private Logger logger;

    @Inject
    private FacesContext fc;

    @Inject
    private ExternalContext ec;

    @Inject
    private HttpServletRequest request;

    @Inject
    private SecurityContext sc;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public String login() {
        String result = null;
        // SEND_CONTINUE means the mechanism already wrote the response, such as a redirect, so JSF
        // must not render; SUCCESS navigates to /index by redirect; a failure adds an error
        // message and returns null, which keeps the login view. Any other status, such as
        // NOT_DONE, also stays on the page with no message.
        switch (authenticate(this.email, this.password)) {
            case SEND_CONTINUE:
                this.fc.responseComplete();
                break;
            case SUCCESS:
                this.fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Login succeed", null));
                result = "/index?faces-redirect=true";
                break;
            case SEND_FAILURE:
                this.fc.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Login failed", null));
                break;
            default:
                break;
        }
        return result;
    }

    private AuthenticationStatus authenticate(String email, String password) {
        Credential usernamePassword = new UsernamePasswordCredential(email, new Password(password));

        // The rememberMe flag travels in the parameters and is later read by the mechanism's
        // RememberMe expression to decide whether a cookie is set.
        return this.sc.authenticate(
            this.request,
            (HttpServletResponse) this.ec.getResponse(),
            AuthenticationParameters.withParams().credential(usernamePassword).rememberMe(this.rememberMe)
        );
    }

}

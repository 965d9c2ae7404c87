/*
 * Logs the caller out of the container, then invalidates the HTTP session, which drops the
 * identity attribute, and navigates to /login.
 */
package com.company.aionx.web.security;

import com.company.aion.Logger;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

@Named
@RequestScoped
public class LogoutBean {

    @Inject
    private Logger logger;

    @Inject
    private HttpServletRequest request;

    public String logout() throws ServletException {
        logger.info("Logout.");
        request.logout();
        request.getSession().invalidate();
        return "/login";
    }

}

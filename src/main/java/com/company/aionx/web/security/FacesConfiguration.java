/*
 * Turns on JSF 2.3 for the application through an empty, application-scoped configuration bean.
 */
package com.company.aionx.web.security;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.annotation.FacesConfig;

@FacesConfig(version = FacesConfig.Version.JSF_2_3)
@ApplicationScoped
public class FacesConfiguration {

}

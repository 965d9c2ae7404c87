/*
 * Starts the app in PROTOTYPE mode and checks that an anonymous request to /index already shows
 * the user prototype.
 */
package com.company.aionx.web.security;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

public class PrototypeIT {

    @ClassRule
    public static final App APP = new App("PROTOTYPE");

    @Test
    public void everyoneIsSignedInAsPrototype() throws Exception {
        assertTrue(APP.get(App.client(), "/index").body().contains(">prototype<"));
    }
}

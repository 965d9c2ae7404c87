/* Stand-in for the aion framework's user context: the user of the current thread. */
package com.company.aion.security;

public final class UserContext {

    private static final ThreadLocal<UserPrincipal> CURRENT = new ThreadLocal<>();

    public static void init(UserPrincipal user) {
        CURRENT.set(user);
    }
}

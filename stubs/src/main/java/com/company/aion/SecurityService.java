/* Stand-in for the aion framework's security service: the token of a user signed in with email and password. */
package com.company.aion;

public interface SecurityService {

    String getToken(String email, String password);
}

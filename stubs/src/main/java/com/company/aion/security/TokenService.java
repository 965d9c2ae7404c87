/* Stand-in for the aion framework's token service: JWTs signed under the secret aion.token.secret. */
package com.company.aion.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;

public final class TokenService {

    public static String issue(String name, Long tenantId, String language, List<String> roles) {
        return JWT.create()
            .withSubject(name)
            .withClaim("tenantId", tenantId)
            .withClaim("language", language)
            .withClaim("roles", roles)
            .sign(algorithm());
    }

    public static UserPrincipal extract(String token) {
        try {
            DecodedJWT jwt = JWT.require(algorithm()).build().verify(token);
            UserPrincipal.Builder builder = UserPrincipal.newBuilder()
                .setTenantId(jwt.getClaim("tenantId").asLong())
                .setLanguage(jwt.getClaim("language").asString())
                .setToken(token)
                .setName(jwt.getSubject());
            jwt.getClaim("roles").asList(String.class).forEach(builder::addRole);
            return builder.build();
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    private static Algorithm algorithm() {
        return Algorithm.HMAC256(System.getProperty("aion.token.secret"));
    }
}

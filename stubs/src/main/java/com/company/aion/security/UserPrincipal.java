/* Stand-in for the aion framework's signed-in user: name, tenant, language, token and roles. */
package com.company.aion.security;

import java.util.HashMap;
import java.util.Map;

import javax.security.enterprise.CallerPrincipal;

public class UserPrincipal extends CallerPrincipal {

    private final Long tenantId;
    private final String language;
    private final String token;
    private final Map<String, String> roles;

    private UserPrincipal(Builder builder) {
        super(builder.name);
        this.tenantId = builder.tenantId;
        this.language = builder.language;
        this.token = builder.token;
        this.roles = builder.roles;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getRoles() {
        return roles;
    }

    public static class Builder {

        private Long tenantId;
        private String language;
        private String token;
        private String name;
        private final Map<String, String> roles = new HashMap<>();

        public Builder setTenantId(Long tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addRole(String role) {
            this.roles.put(role, role);
            return this;
        }

        public UserPrincipal build() {
            return new UserPrincipal(this);
        }
    }
}

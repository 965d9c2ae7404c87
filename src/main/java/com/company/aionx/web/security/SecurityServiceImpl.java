/*
 * Exchanges an email and password for a token over a gRPC blocking call, using the framework's
 * channel and shutting it down after each single call.
 */
package com.company.aionx.web.security;

import com.company.aion.Framework;
import com.company.aion.SecurityService;
import com.company.rightrend.client.security.AuthenticationClient;

import io.grpc.ManagedChannel;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;

/**
 * Session scope requires a passivation-capable bean, hence Serializable.
 */
@SessionScoped
public class SecurityServiceImpl implements SecurityService, Serializable {

    @Override
    public String getToken(String email, String password) {
        ManagedChannel channel = Framework.getChannel();
        AuthenticationClient service = AuthenticationClient.newBlockingStub(channel);
        String token = service.getToken(email, password);
        channel.shutdown();
        return token;
    }

}

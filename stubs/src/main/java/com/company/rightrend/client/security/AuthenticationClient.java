/* Stand-in for the rightrend client's stub of the authentication service: email and password in, token out. */
package com.company.rightrend.client.security;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.stub.ClientCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class AuthenticationClient {

    public static final MethodDescriptor<String, String> GET_TOKEN = MethodDescriptor.<String, String>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName("rightrend.security.Authentication/GetToken")
        .setRequestMarshaller(new Utf8Marshaller())
        .setResponseMarshaller(new Utf8Marshaller())
        .build();

    private final Channel channel;

    private AuthenticationClient(Channel channel) {
        this.channel = channel;
    }

    public static AuthenticationClient newBlockingStub(Channel channel) {
        return new AuthenticationClient(channel);
    }

    public String getToken(String email, String password) {
        return ClientCalls.blockingUnaryCall(channel, GET_TOKEN, CallOptions.DEFAULT, email + "\n" + password);
    }

    private static class Utf8Marshaller implements MethodDescriptor.Marshaller<String> {

        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

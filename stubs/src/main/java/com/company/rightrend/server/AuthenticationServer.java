/* Plain stand-in for the rightrend authentication service: checks email and password against the users file
 * (email=password,name,tenantId,language,role[,role...]) and answers a token, empty if they do not match. */
package com.company.rightrend.server;

import com.company.aion.security.TokenService;
import com.company.rightrend.client.security.AuthenticationClient;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerServiceDefinition;
import io.grpc.stub.ServerCalls;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

public final class AuthenticationServer {

    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            users.load(reader);
        }
        Server server = ServerBuilder.forPort(Integer.getInteger("aion.grpc.port", 9090))
            .addService(ServerServiceDefinition.builder(AuthenticationClient.GET_TOKEN.getServiceName())
                .addMethod(AuthenticationClient.GET_TOKEN, ServerCalls.asyncUnaryCall((request, response) -> {
                    response.onNext(getToken(users, request));
                    response.onCompleted();
                }))
                .build())
            .build()
            .start();
        server.awaitTermination();
    }

    private static String getToken(Properties users, String request) {
        String[] credentials = request.split("\n", 2);
        String[] user = users.getProperty(credentials[0], "").split(",");
        if (user.length < 5 || !user[0].equals(credentials[1])) {
            return "";
        }
        return TokenService.issue(user[1], Long.valueOf(user[2]), user[3], Arrays.asList(user).subList(4, user.length));
    }
}

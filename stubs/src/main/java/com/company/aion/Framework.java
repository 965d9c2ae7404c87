/* Stand-in for the aion framework's entry point: runtime type and gRPC channel, set as the README says. */
package com.company.aion;

import com.company.aion.kernel.RuntimeType;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

public final class Framework {

    public static RuntimeType getRuntimeType() {
        return RuntimeType.valueOf(System.getProperty("aion.runtime", RuntimeType.PRODUCTION.name()));
    }

    public static ManagedChannel getChannel() {
        return ManagedChannelBuilder.forAddress(System.getProperty("aion.grpc.host", "localhost"), Integer.getInteger("aion.grpc.port", 9090))
            .usePlaintext()
            .build();
    }
}

/* Stand-in for the aion framework's entry point: the runtime type and the gRPC channel, set by the system properties
 * aion.runtime (default PRODUCTION), aion.grpc.host (default localhost) and aion.grpc.port (default 9090). */
package com.company.aion;

import com.company.aion.kernel.RuntimeType;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

public final class Framework {

    private Framework() {
    }

    public static RuntimeType getRuntimeType() {
        return RuntimeType.valueOf(System.getProperty("aion.runtime", RuntimeType.PRODUCTION.name()));
    }

    public static ManagedChannel getChannel() {
        return ManagedChannelBuilder.forAddress(System.getProperty("aion.grpc.host", "localhost"), Integer.getInteger("aion.grpc.port", 9090))
            .usePlaintext()
            .build();
    }
}

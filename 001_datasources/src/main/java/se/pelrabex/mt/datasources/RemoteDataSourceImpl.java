/*
 * Wraps a server in a REST connection built once in the constructor, and getRestConnection hands
 * back that same connection on every call.
 */
package se.pelrabex.mt.datasources;

import java.util.function.Supplier;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.mt.datasources.rest.RestConnection;
import se.pelrabex.mt.server.ServerVersion;

/**
 * A data source on a server, reached through its REST API.
 */
public class RemoteDataSourceImpl implements RemoteDataSource {
    private final RestConnection connection;

    /**
     * The version supplier is passed on without being called, so no version is read while the data
     * source is built.
     */
    public RemoteDataSourceImpl(Server server, Supplier<ServerVersion> serverVersion) {
        this.connection = new RestConnection(server, serverVersion);
    }

    public RestConnection getRestConnection() {
        return connection;
    }
}

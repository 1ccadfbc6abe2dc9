package se.pelrabex.extensions.datasources;

import java.io.File;

import se.pelrabex.extensions.auth.Server;

/**
 * Stand-in for the host application's service interface that this plug-in provides.
 */
public interface DataSourceFactory {

    int getVersion();

    LocalDataSource createLocalDataSource(File repositoryDirectory);

    RemoteDataSource createRemoteDataSource(Server server);
}

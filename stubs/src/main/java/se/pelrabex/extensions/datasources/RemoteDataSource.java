package se.pelrabex.extensions.datasources;

/**
 * Stand-in for the host application's remote data source type.
 */
public interface RemoteDataSource {
}

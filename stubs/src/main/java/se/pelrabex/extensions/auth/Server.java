package se.pelrabex.extensions.auth;

import se.pelrabex.mt.server.ServerVersion;

/**
 * Stand-in for the host application's server description: the members this plug-in calls.
 */
public interface Server {

    String getURL();

    String getBearerToken();

    ServerVersion getVersion();
}

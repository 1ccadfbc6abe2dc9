package se.pelrabex.extensions.store;

import se.pelrabex.extensions.auth.Server;

/**
 * Stand-in for the host application's store of the current server and user.
 */
public interface MTStore {

    Server getServer();

    MTUser getCurrentUser();
}

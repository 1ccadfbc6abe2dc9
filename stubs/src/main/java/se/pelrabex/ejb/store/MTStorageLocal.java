package se.pelrabex.ejb.store;

import java.util.Set;

/**
 * Stand-in for the server's storage bean interface: runs a named service method.
 */
public interface MTStorageLocal {

    Object call(Set<?> sessions, ClientCall client, String service, String method, Object[] args) throws Exception;
}

package se.pelrabex.extensions.store;

/**
 * Stand-in for the host application's user.
 */
public interface MTUser {

    String getUserId();
}

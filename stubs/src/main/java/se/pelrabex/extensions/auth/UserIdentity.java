package se.pelrabex.extensions.auth;

/**
 * Stand-in for the host application's signed-in user identity.
 */
public interface UserIdentity {

    String getUserId();

    String getEmail();

    String getFirstName();

    String getLastName();

    boolean isRememberMe();

    void forgetMe();
}

package se.pelrabex.mt.server;

/**
 * Stand-in for the server's version value.
 */
public class ServerVersion {

    private final String version;

    public ServerVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}

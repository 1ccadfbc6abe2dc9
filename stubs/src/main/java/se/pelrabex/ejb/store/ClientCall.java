package se.pelrabex.ejb.store;

import java.util.Map;

/**
 * Stand-in for the server's channel back to the calling client.
 */
public interface ClientCall {

    enum Category { }

    void informUser(String username, Category category, Map<String, Object> message);

    void send(Map<String, Object> message);
}

package se.pelrabex.mt.server;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the server's database healer. The server's repair tasks are not part of this
 * project, so no task is known for any version and nothing is changed.
 */
public class DatabaseHealer {

    public enum DatabaseVendor { H2 }

    private final Connection connection;

    public DatabaseHealer(Connection connection) {
        this.connection = connection;
    }

    public void runTasksFor(int version, DatabaseVendor vendor) {
        Logger.getLogger(DatabaseHealer.class.getName()).log(Level.FINE,
                "No healing tasks for version {0} on {1}", new Object[]{version, vendor});
    }
}

package se.pelrabex.mt.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the server's database updater. It keeps the schema version in the single row of
 * the table database_version; its update step only brings that row to the latest version.
 */
public class DatabaseUpdater {

    private static final int LATEST_VERSION = 2;

    private final Connection connection;

    public DatabaseUpdater(Connection connection) {
        this.connection = connection;
    }

    public static int getLatestVersion() {
        return LATEST_VERSION;
    }

    public static int getCurrentVersion(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery("SELECT version FROM database_version")) {
            if (!rs.next()) {
                throw new SQLException("No version row in database_version");
            }
            return rs.getInt(1);
        }
    }

    public static boolean isTooNew(Connection connection) throws SQLException {
        return getCurrentVersion(connection) > LATEST_VERSION;
    }

    public static boolean isUpdateRequired(Connection connection) throws SQLException {
        return getCurrentVersion(connection) < LATEST_VERSION;
    }

    public void update() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE database_version SET version = ?")) {
            ps.setInt(1, LATEST_VERSION);
            ps.executeUpdate();
        }
    }
}

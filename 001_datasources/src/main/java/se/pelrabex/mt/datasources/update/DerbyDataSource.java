package se.pelrabex.mt.datasources.update;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An old repository stored as an embedded Derby database: the repository folder itself is the
 * database.
 */
public class DerbyDataSource {

    private final File directory;

    public DerbyDataSource(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Opens a connection; fails when the folder holds no Derby database.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:derby:" + directory.getAbsolutePath());
    }

    /**
     * Shuts the database down so that its files are released.
     */
    public void shutdown() {
        try {
            DriverManager.getConnection("jdbc:derby:" + directory.getAbsolutePath() + ";shutdown=true");
        } catch (SQLException ex) {
            // Derby reports a successful shutdown of one database as SQL state 08006.
            if (!"08006".equals(ex.getSQLState())) {
                throw new RuntimeException(ex);
            }
        }
    }
}

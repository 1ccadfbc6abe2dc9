/*
 * Moves an old Derby repository to H2 in the same folder. performSwitch runs the H2 schema script
 * on a new H2 connection, then copies the columns both databases share for each table present in
 * both. The H2 side is closed before Derby is shut down and its files are deleted. The Derby
 * source and the H2 data source are the shared state. On failure, only folder entries that are
 * neither Derby's nor present at the start are deleted, so the Derby database stays.
 */
package se.pelrabex.mt.datasources.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import se.pelrabex.mt.datasources.LocalDataSourceImpl;

/**
 * Migrates an old Derby repository to H2 in the same folder: the H2 schema is created, every
 * table both databases have is copied, and the Derby files are removed.
 */
public class DBMSSwitchDriver {

    /**
     * The files and folders an embedded Derby database keeps in its folder.
     */
    private static final List<String> DERBY_FILES = List.of("seg0", "log", "tmp", "jar",
        "service.properties", "db.lck", "dbex.lck", "README_DO_NOT_TOUCH_FILES.txt");

    private final DerbyDataSource derby;
    private final LocalDataSourceImpl h2;

    public DBMSSwitchDriver(DerbyDataSource derby, LocalDataSourceImpl h2) {
        this.derby = derby;
        this.h2 = h2;
    }

    /**
     * Returns true when the folder holds only the migrated H2 repository. On failure the Derby
     * database is left as it was, the H2 files are removed and false is returned.
     */
    public boolean performSwitch() {
        // Whatever else the folder held before the H2 files were made stays on failure.
        List<String> before = listFiles();
        try {
            // Both connections open in one header, inside the try whose finally closes H2. A
            // folder without a Derby database fails here and takes the cleanup path.
            try (Connection from = derby.getConnection(); Connection to = h2.createConnection()) {
                try (Statement s = to.createStatement();
                     InputStream script = LocalDataSourceImpl.class.getResourceAsStream("/sql/mt_h2.sql")) {
                    // The schema must exist before tables(to) is listed, because the copy walks
                    // H2's tables and not Derby's.
                    LocalDataSourceImpl.executeBatchScript(s, script);
                }
                List<String> oldTables = tables(from);
                // Tables only Derby has are not copied. Names are compared with equals, so they
                // must match exactly, case included.
                for (String table : tables(to)) {
                    if (!oldTables.contains(table)) {
                        continue;
                    }
                    List<String> columns = columns(to, table);
                    // Keeps H2's column order but drops columns Derby lacks. For example, H2 (ID,
                    // NAME, NOTE) and Derby (NAME, ID) give (ID, NAME), and NOTE is left to its
                    // default on insert.
                    columns.retainAll(columns(from, table));
                    copyTable(from, to, table, columns);
                }
            } finally {
                // Runs on success and on failure, so the H2 files are released before either
                // Derby's files or the new files are deleted.
                h2.close();
            }
            // Derby has to release its files before they can be removed.
            derby.shutdown();
            for (String name : DERBY_FILES) {
                // delete skips paths that do not exist, so a Derby folder lacking some of these
                // entries is not an error.
                delete(new File(derby.getDirectory(), name).toPath());
            }
            return true;
        } catch (Exception ex) {
            Logger.getLogger(DBMSSwitchDriver.class.getName()).log(Level.SEVERE, "Migration to H2 failed", ex);
            h2.close();
            try {
                derby.shutdown();
                // Whatever is new and not Derby's is taken to be the H2 files this attempt made.
                for (String name : listFiles()) {
                    if (!before.contains(name)) {
                        delete(new File(derby.getDirectory(), name).toPath());
                    }
                }
            } catch (Exception cleanup) {
                Logger.getLogger(DBMSSwitchDriver.class.getName()).log(Level.SEVERE, "Could not remove the H2 files", cleanup);
            }
            return false;
        }
    }

    /**
     * The names in the repository folder that are not Derby's.
     */
    private List<String> listFiles() {
        List<String> names = new ArrayList<>();
        // Leaving Derby's names out means the failure cleanup can never pick them for deletion.
        for (String name : derby.getDirectory().list()) {
            if (!DERBY_FILES.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Clears the target table, then copies every row, naming the columns in both statements so
     * positions line up. For example, columns (ID, NAME) give SELECT ID, NAME FROM T and INSERT
     * INTO T (ID, NAME) VALUES (?, ?).
     */
    private static void copyTable(Connection from, Connection to, String table, List<String> columns) throws SQLException {
        String list = String.join(", ", columns);
        String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
        try (Statement clear = to.createStatement()) {
            // The script's seed rows give way to the old repository's own rows.
            clear.executeUpdate("DELETE FROM " + table);
        }
        try (Statement select = from.createStatement();
             ResultSet rs = select.executeQuery("SELECT " + list + " FROM " + table);
             PreparedStatement insert = to.prepareStatement("INSERT INTO " + table + " (" + list + ") VALUES (" + marks + ")")) {
            while (rs.next()) {
                for (int i = 1; i <= columns.size(); i++) {
                    Object value = rs.getObject(i);
                    // LOB values are read as a String or byte[], so H2 is given plain values
                    // rather than Derby's LOB objects.
                    if (value instanceof Clob) {
                        value = rs.getString(i);
                    } else if (value instanceof Blob) {
                        value = rs.getBytes(i);
                    }
                    insert.setObject(i, value);
                }
                insert.executeUpdate();
            }
        }
    }

    /**
     * Null catalog, schema and name patterns list every table. The TABLE type leaves out views and
     * system tables.
     */
    private static List<String> tables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData meta = connection.getMetaData();
        try (ResultSet rs = meta.getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    /**
     * The table name is a JDBC pattern, so '_' in it matches any character. The list is new and
     * mutable, which the retainAll in performSwitch needs.
     */
    private static List<String> columns(Connection connection, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        DatabaseMetaData meta = connection.getMetaData();
        try (ResultSet rs = meta.getColumns(null, null, table, null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    /**
     * Deletes a file or a whole tree. The reverse order puts each child before its parent, so
     * every folder is empty when it is deleted.
     */
    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}

/*
 * Tests how LocalDataSourceImpl.update brings a repository to the schema version of
 * DatabaseUpdater. It covers an older H2 repository that the user accepts or declines, an H2
 * update that fails or is cancelled, a repository newer than the code, and Derby repositories that
 * are updated and moved into a single H2 file. update runs on its own thread while the test thread
 * answers through press, and the tests check the text press returns. Triggers on database_version,
 * built from the nested trigger classes, make the version change fail or take three seconds.
 */
package se.pelrabex.mt.datasources.update;

import static org.junit.Assert.*;
import static se.pelrabex.mt.datasources.Repositories.*;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.Trigger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.mt.datasources.Babel;
import se.pelrabex.mt.datasources.LocalDataSourceImpl;
import se.pelrabex.mt.server.DatabaseUpdater;

public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an H2 repository in the folder "repo", sets its stored version and runs any extra
     * SQL, then closes it. It returns a new instance on the same directory, so update starts from
     * what was written. TemporaryFolder refuses a second folder of the same name, so each test
     * calls this at most once.
     */
    private LocalDataSourceImpl h2WithVersion(int version, String... sql) throws Exception {
        LocalDataSourceImpl ds = create(tmp.newFolder("repo"), null);
        try (Connection c = ds.createConnection()) {
            execute(c, "UPDATE database_version SET version = " + version);
            for (String s : sql) {
                execute(c, s);
            }
        }
        ds.close();
        return new LocalDataSourceImpl(STORE, ds.getDirectory());
    }

    /** SQL that makes trigger run before each change of the schema version. */
    private static String onVersionUpdate(Class<? extends Trigger> trigger) {
        // H2 loads the trigger by this class name, and for a nested class getName contains '$',
        // hence the quotes.
        return "CREATE TRIGGER " + trigger.getSimpleName() + " BEFORE UPDATE ON database_version"
                + " FOR EACH ROW CALL \"" + trigger.getName() + "\"";
    }

    private static Thread update(LocalDataSourceImpl ds) {
        // update(null) runs on a separate thread so the test thread can call press while update is
        // still running.
        Thread t = new Thread(() -> ds.update(null));
        t.start();
        return t;
    }

    private static String[] bakFiles(LocalDataSourceImpl ds) {
        return ds.getDirectory().list((d, name) -> name.endsWith(".bak"));
    }

    @Test
    public void olderH2RepositoryIsUpdatedOnYes() throws Exception {
        LocalDataSourceImpl ds = h2WithVersion(1);
        Thread t = update(ds);
        assertTrue(press("Yes").contains("older version"));
        // The join is bounded to 30 seconds, so a hung update makes the asserts below fail instead
        // of blocking the test run.
        t.join(30000);
        assertTrue(ds.isUpdated());
        assertEquals(DatabaseUpdater.getLatestVersion(), query(ds, "SELECT version FROM database_version"));
        // A successful update leaves no .bak file behind.
        assertEquals(0, bakFiles(ds).length);
        ds.close();
    }

    @Test
    public void olderH2RepositoryStaysOnNo() throws Exception {
        LocalDataSourceImpl ds = h2WithVersion(1);
        Thread t = update(ds);
        press("No");
        t.join(30000);
        assertFalse(ds.isUpdated());
        // Declining keeps the stored version at 1.
        assertEquals(1, query(ds, "SELECT version FROM database_version"));
        ds.close();
    }

    @Test
    public void failedH2UpdateRestoresTheBackup() throws Exception {
        // FailingTrigger throws on every update of database_version, so the step that writes the
        // new version fails.
        LocalDataSourceImpl ds = h2WithVersion(1, onVersionUpdate(FailingTrigger.class));
        Thread t = update(ds);
        press("Yes");
        // After Yes, the message is expected to carry the localized H2UpdateDriver.error text and
        // is closed with OK.
        assertTrue(press("OK").contains(Babel.getInstance().getString("H2UpdateDriver.error")));
        t.join(30000);
        assertFalse(ds.isUpdated());
        // The failed update keeps data.h2.db.bak, and the stored version is back at 1.
        assertArrayEquals(new String[]{"data.h2.db.bak"}, bakFiles(ds));
        assertEquals(1, query(ds, "SELECT version FROM database_version"));
        ds.close();
    }

    @Test
    public void cancelledH2UpdateReturnsOnceItsTaskHasEnded() throws Exception {
        LocalDataSourceImpl ds = h2WithVersion(1, onVersionUpdate(SlowTrigger.class));
        Thread t = update(ds);
        press("Yes");
        // The appearance of a .bak file is taken as the sign that the update task has started, so
        // Cancel reaches it while SlowTrigger still sleeps.
        while (bakFiles(ds).length == 0) {
            Thread.sleep(10);
        }
        press("Cancel");
        assertTrue(press("OK").contains(Babel.getInstance().getString("Canceled")));
        t.join(30000);
        assertFalse(ds.isUpdated());
        // The task had ended, and deleted its backup, before update returned.
        assertEquals(0, bakFiles(ds).length);
        ds.close();
    }

    @Test
    public void newerRepositoryIsRefused() throws Exception {
        // One above the latest version, so the repository counts as newer than the code.
        LocalDataSourceImpl ds = h2WithVersion(DatabaseUpdater.getLatestVersion() + 1);
        Thread t = update(ds);
        assertTrue(press("OK").contains("newer version"));
        t.join(30000);
        assertFalse(ds.isUpdated());
        // A refused repository is left closed.
        assertFalse(ds.isOpen());
    }

    @Test
    public void oldDerbyRepositoryIsUpdatedAndMigrated() throws Exception {
        File dir = new File(tmp.getRoot(), "old");
        createDerby(dir, "/sql/derby_old.sql");
        LocalDataSourceImpl ds = new LocalDataSourceImpl(STORE, dir);
        ds.update(null);
        assertTrue(ds.isUpdated());
        // After migration only data.h2.db is left in the directory, not counting H2's .lock.db
        // file.
        assertArrayEquals(new String[]{"data.h2.db"}, dir.list((d, name) -> !name.endsWith(".lock.db")));

        ds.open();
        // NULL stays NULL and text is trimmed on the way into ATTR_COMMON.
        assertNull(query(ds, "SELECT bool_field1 FROM attr_common WHERE id = 1"));
        assertEquals((short) 1, query(ds, "SELECT bool_field2 FROM attr_common WHERE id = 1"));
        assertEquals("John", query(ds, "SELECT string_field1 FROM attr_common WHERE id = 2"));
        assertEquals(400, query(ds, "SELECT int_field1 FROM attr_common WHERE id = 3"));
        // Of the three rules from 10 to 20, the two flow_rule_custom references are kept.
        assertEquals("2,3,4", query(ds, "SELECT GROUP_CONCAT(flow_rule_id ORDER BY flow_rule_id) FROM flow_rule"));
        assertEquals(DatabaseUpdater.getLatestVersion(), query(ds, "SELECT version FROM database_version"));
        ds.close();
    }

    @Test
    public void upToDateDerbyRepositoryIsMigratedOnYes() throws Exception {
        File dir = new File(tmp.getRoot(), "old");
        createDerby(dir);
        // The Derby schema is already current, so update here only has the move into H2 left to
        // do.
        assertEquals(DerbyDatabaseUpdater.UpdateResult.NOT_NEEDED,
                new DerbyDatabaseUpdater().checkAndUpdate(new DerbyDataSource(dir), false));
        LocalDataSourceImpl ds = new LocalDataSourceImpl(STORE, dir);
        Thread t = update(ds);
        press("Yes");
        t.join(30000);
        assertTrue(ds.isUpdated());
        assertEquals("Repository", query(ds, "SELECT name FROM repository"));
        // Derby's seg0 data folder is gone after the move.
        assertFalse(new File(dir, "seg0").exists());
        ds.close();
    }

    @Test
    public void failingDerbyStepMigratesNothing() throws Exception {
        File dir = new File(tmp.getRoot(), "old");
        createDerby(dir, "/sql/derby_old.sql");
        DerbyDataSource derby = new DerbyDataSource(dir);
        try (Connection c = derby.getConnection()) {
            // Without ATTR_UNIT, one Derby update step fails.
            execute(c, "DROP TABLE ATTR_UNIT");
        }
        derby.shutdown();
        LocalDataSourceImpl ds = new LocalDataSourceImpl(STORE, dir);
        ds.update(null);
        assertFalse(ds.isUpdated());
        // No H2 file is created, and the Derby data, here the row in ATTR_BOOL, is still there.
        assertFalse(new File(dir, "data.h2.db").exists());
        try (Connection c = derby.getConnection()) {
            assertEquals(1, query(c, "SELECT COUNT(*) FROM ATTR_BOOL"));
        }
        derby.shutdown();
    }

    @Test
    public void interruptStopsBeforeAnyTableIsDropped() throws Exception {
        File dir = new File(tmp.getRoot(), "old");
        createDerby(dir, "/sql/derby_old.sql");
        DerbyDataSource derby = new DerbyDataSource(dir);
        try (Connection c = derby.getConnection()) {
            for (int i = 0; i < 12; i++) {
                execute(c, "INSERT INTO ATTR_ABOOL VALUES (" + i + ", 1)");
            }
        }
        // isInterrupted always answers true, so the updater sees an interrupt at its first check.
        DerbyDatabaseUpdater interrupted = new DerbyDatabaseUpdater() {
            @Override
            public boolean isInterrupted() {
                return true;
            }
        };
        assertEquals(DerbyDatabaseUpdater.UpdateResult.FAILED, interrupted.checkAndUpdate(derby, false));
        try (Connection c = derby.getConnection()) {
            // Both tables keep all their rows: the 12 inserted into ATTR_ABOOL and the one in
            // ATTR_BOOL.
            assertEquals(12, query(c, "SELECT COUNT(*) FROM ATTR_ABOOL"));
            assertEquals(1, query(c, "SELECT COUNT(*) FROM ATTR_BOOL"));
        }
        derby.shutdown();
    }

    /** Makes the update step take three seconds. */
    public static class SlowTrigger extends FailingTrigger {
        /**
         * Sleeps instead of throwing, so the version change goes through after three seconds
         * unless the update is cancelled first; init, close and remove come from FailingTrigger.
         */
        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** Makes the update step fail. */
    public static class FailingTrigger implements Trigger {
        /**
         * H2 calls init when the trigger is created and fire for each updated row; these empty
         * methods keep no state.
         */
        public void init(Connection c, String schema, String trigger, String table, boolean before, int type) {
        }

        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            throw new SQLException("update refused");
        }

        public void close() {
        }

        public void remove() {
        }
    }
}

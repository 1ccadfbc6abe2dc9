/*
 * Exercises LocalDataSourceImpl on real H2 files in a temporary folder. The tests cover creating,
 * opening and closing a repository, a service call and a failing one, color profiles, moving the
 * folder, finding the database name from its file, running batch scripts, and a repository locked
 * by another process. Repositories builds each repository and runs single-value queries.
 * HoldRepository runs in a child JVM to hold the lock.
 */
package se.pelrabex.mt.datasources;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.mt.datasources.update.DatabaseLockedException;
import se.pelrabex.mt.server.RepositoryService;

public class LocalDataSourceImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createOpenCallServiceAndClose() throws Exception {
        File dir = tmp.newFolder("repo");
        LocalDataSourceImpl ds = Repositories.create(dir, null);
        assertFalse(ds.isOpen());
        // create leaves the data source closed but has already written the file named after the
        // database name "data".
        assertTrue(new File(dir, "data.h2.db").exists());

        ds.open();
        assertTrue(ds.isOpen());
        // Ids 1 and 7 are asked for but only repository 1 exists, so one row comes back. Its
        // second column is the repository name.
        List<Object[]> rows = ds.getService(RepositoryService.class).getRepositoriesById(List.of(1L, 7L));
        assertEquals(1, rows.size());
        assertEquals("Repository", rows.get(0)[1]);
        assertEquals("tester", Repositories.query(ds, "SELECT fk_owner FROM repository"));
        // After creation no users row with id removeme is left.
        assertEquals(0L, Repositories.query(ds, "SELECT COUNT(*) FROM users WHERE user_id = 'removeme'"));
        assertEquals("<config/>", Repositories.query(ds, "SELECT config FROM snapshot WHERE id = 1"));
        assertNotNull(Repositories.query(ds, "SELECT creation_date FROM repository"));
        ds.close();
        assertFalse(ds.isOpen());
    }

    @Test
    public void failingServiceCallLeavesTheRepositoryUsable() throws Exception {
        LocalDataSourceImpl ds = Repositories.create(tmp.newFolder("repo"), null);
        ds.open();
        RepositoryService service = ds.getService(RepositoryService.class);
        try {
            // A null id list must throw. The call that follows on the same service must still
            // return the row, so the failure leaves the data source usable.
            service.getRepositoriesById(null);
            fail("a null list must fail");
        } catch (Exception expected) {
        }
        assertEquals(1, service.getRepositoriesById(List.of(1L)).size());
        ds.close();
    }

    @Test
    public void colorProfileIsNamedAfterItsFile() throws Exception {
        // The profile file is empty. Only its name without .clr, its absolute path as scheme_data
        // and the repository's link to scheme 1 are checked.
        File clr = tmp.newFile("Default.clr");
        LocalDataSourceImpl ds = Repositories.create(tmp.newFolder("repo"), clr);
        assertEquals("Default", Repositories.query(ds, "SELECT scheme_name FROM color_scheme WHERE id = 1"));
        assertEquals(clr.getAbsolutePath(), Repositories.query(ds, "SELECT scheme_data FROM color_scheme"));
        assertEquals(1L, Repositories.query(ds, "SELECT fk_color_scheme FROM repository"));
        ds.close();
    }

    @Test
    public void moveKeepsTheFolderNameAndSkipsAnExistingTarget() throws Exception {
        File dir = tmp.newFolder("repo");
        Repositories.create(dir, null);
        File target = tmp.newFolder("target");
        LocalDataSourceImpl ds = new LocalDataSourceImpl(Repositories.STORE, dir);
        // move places the folder inside target under its own name repo, and the old folder is
        // gone.
        ds.move(target);
        File moved = new File(target, "repo");
        assertEquals(moved, ds.getDirectory());
        assertTrue(new File(moved, "data.h2.db").exists());
        assertFalse(dir.exists());
        ds.open();
        assertEquals(1, ds.getService(RepositoryService.class).getRepositoriesById(List.of(1L)).size());
        ds.close();

        File taken = tmp.newFolder("taken");
        new File(taken, "repo").mkdir();
        // The target already has a repo entry, so move leaves the directory and its data where
        // they were.
        ds.move(taken);
        assertEquals(moved, ds.getDirectory());
        assertTrue(new File(moved, "data.h2.db").exists());
    }

    @Test
    public void dbNameComesFromTheOnlyH2File() throws Exception {
        File dir = tmp.newFolder("repo");
        Repositories.create(dir, null);
        // Renaming the only .h2.db file shows that the name is read from the file found and is not
        // fixed as "data".
        assertTrue(new File(dir, "data.h2.db").renameTo(new File(dir, "mine.h2.db")));
        LocalDataSourceImpl ds = new LocalDataSourceImpl(Repositories.STORE, dir);
        assertEquals("Repository", Repositories.query(ds, "SELECT name FROM repository"));
        ds.close();

        // A second file makes the name unknown, so neither is opened.
        Files.copy(new File(dir, "mine.h2.db").toPath(), new File(dir, "other.h2.db").toPath());
        ds = new LocalDataSourceImpl(Repositories.STORE, dir);
        try {
            Repositories.query(ds, "SELECT name FROM repository");
            fail("no repository table in an unknown database");
        } catch (SQLException expected) {
        }
        ds.close();
        // With two candidates the data source uses OLD_OR_UNKNOWN, a database without the
        // repository table.
        assertTrue(new File(dir, "OLD_OR_UNKNOWN.h2.db").exists());
    }

    @Test
    public void batchScriptRunsEachStatement() throws Exception {
        // A blank line sits between statements and the last one spans two lines. Both inserts must
        // run for the sum 1 + 2 = 3.
        String script = "CREATE TABLE t (a INT);\nINSERT INTO t VALUES (1);\n\nINSERT INTO t\n VALUES (2);";
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:batch")) {
            LocalDataSourceImpl.executeBatchScript(conn.createStatement(),
                    new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            assertEquals(3L, Repositories.query(conn, "SELECT SUM(a) FROM t"));
            try {
                // A statement that fails must raise an SQLException rather than be skipped.
                LocalDataSourceImpl.executeBatchScript(conn.createStatement(),
                        new ByteArrayInputStream("INSERT INTO missing VALUES (1);".getBytes(StandardCharsets.UTF_8)));
                fail("a bad statement must fail");
            } catch (SQLException expected) {
            }
        }
    }

    @Test
    public void repositoryHeldByAnotherProcessIsLocked() throws Exception {
        File dir = tmp.newFolder("repo");
        Repositories.create(dir, null);
        // A second JVM with the same class path opens the repository with H2's file lock. Reading
        // its 'H' blocks until the database is open there.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), HoldRepository.class.getName(),
                "jdbc:h2:" + dir.getAbsolutePath() + "/data;FILE_LOCK=File").start();
        try {
            assertEquals('H', holder.getInputStream().read());
            LocalDataSourceImpl ds = new LocalDataSourceImpl(Repositories.STORE, dir);
            try {
                // Opening while the other process holds the lock must surface as
                // DatabaseLockedException, not a plain SQLException.
                ds.createConnection().close();
                fail("the repository is held by another process");
            } catch (DatabaseLockedException expected) {
            }
        } finally {
            // The child would otherwise keep the repository for up to 60 seconds after the test.
            holder.destroy();
        }
    }

    /**
     * Holds a repository open in a process of its own until it is ended. H2's watchdog takes the
     * lock file back only once a second, and a busy machine can delay it past the two seconds an
     * opener waits, so the holder also takes its lock file back every 10 ms.
     */
    public static class HoldRepository {
        public static void main(String[] args) throws Exception {
            try (Connection conn = DriverManager.getConnection(args[0], "pelrabex", "pelrabex")) {
                // The lock file is the URL without "jdbc:h2:" and the settings after ';', plus
                // ".lock.db". For example, jdbc:h2:/r/data;FILE_LOCK=File gives /r/data.lock.db.
                Path lockFile = Paths.get(args[0].substring("jdbc:h2:".length(), args[0].indexOf(';')) + ".lock.db");
                byte[] mine = Files.readAllBytes(lockFile);
                String text = new String(mine, StandardCharsets.ISO_8859_1);
                // The id= line, up to its newline, identifies this process's own lock file. The
                // saved bytes are written back when that line is missing.
                String id = text.substring(text.indexOf("id="), text.indexOf('\n', text.indexOf("id=")));
                System.out.print('H');
                System.out.flush();
                // Sixty seconds is the longest the holder keeps the lock if it is never destroyed.
                long end = System.currentTimeMillis() + 60000;
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    if (!new String(Files.readAllBytes(lockFile), StandardCharsets.ISO_8859_1).contains(id)) {
                        Files.write(lockFile, mine);
                    }
                }
            }
        }
    }
}

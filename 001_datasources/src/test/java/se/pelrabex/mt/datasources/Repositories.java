/*
 * Shared fixtures for the data-source tests: a store whose current user is tester, that user's
 * identity, and H2 repositories made by LocalDataSourceImpl. It also gives single-value SQL
 * helpers, an old Derby repository built from the H2 script, and a helper that finds a showing
 * window by button label, records its texts and clicks the button. The query helpers read only the
 * first column of the first row.
 */
package se.pelrabex.mt.datasources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;

/**
 * Test helpers: a store, a user, repositories made by the code under test, SQL, and pressing the
 * buttons of the dialogs the code shows.
 */
public class Repositories {

    /**
     * getServer returns null, so this store serves only local data sources. Its user id matches
     * TESTER's.
     */
    public static final MTStore STORE = new MTStore() {
        @Override
        public Server getServer() {
            return null;
        }

        @Override
        public MTUser getCurrentUser() {
            return () -> "tester";
        }
    };

    public static final UserIdentity TESTER = new UserIdentity() {
        public String getUserId() { return "tester"; }
        public String getEmail() { return "tester@localhost"; }
        public String getFirstName() { return "Test"; }
        public String getLastName() { return "Er"; }
        public boolean isRememberMe() { return false; }
        public void forgetMe() { }
    };

    /** Creates an H2 repository "data" in dir, left closed. */
    public static LocalDataSourceImpl create(File dir, File colorProfile) throws Exception {
        LocalDataSourceImpl ds = new LocalDataSourceImpl(STORE, dir);
        // The database name "data" gives data.h2.db, and "<config/>" becomes the config of
        // snapshot 1, which the tests read back.
        ds.create("data", "<config/>", colorProfile, TESTER);
        return ds;
    }

    public static void execute(Connection conn, String sql) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Returns null when there is no row. A Clob is read as a String so tests can compare text with
     * equals.
     */
    public static Object query(Connection conn, String sql) throws SQLException {
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            if (!rs.next()) {
                return null;
            }
            return rs.getObject(1) instanceof java.sql.Clob ? rs.getString(1) : rs.getObject(1);
        }
    }

    public static Object query(LocalDataSourceImpl ds, String sql) throws SQLException {
        // Each query opens its own connection and closes it afterwards.
        try (Connection conn = ds.createConnection()) {
            return query(conn, sql);
        }
    }

    /** Makes an old Derby repository in dir from the H2 schema and the given test scripts. */
    public static void createDerby(File dir, String... scripts) throws Exception {
        // The URL is just the folder path, and create=true makes that folder a new Derby database.
        String url = "jdbc:derby:" + dir.getAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url + ";create=true"); Statement s = conn.createStatement()) {
            // Derby gets the same schema as H2, so the migration finds these tables in both
            // databases.
            LocalDataSourceImpl.executeBatchScript(s, LocalDataSourceImpl.class.getResourceAsStream("/sql/mt_h2.sql"));
            for (String script : scripts) {
                // A script name without a leading '/' is looked up next to this class's package.
                InputStream in = Repositories.class.getResourceAsStream(script);
                LocalDataSourceImpl.executeBatchScript(s, in);
            }
        }
        try {
            // Shutting Derby down releases its files, so the code under test can open or delete
            // them.
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException shutdown) {
            // Derby reports its shutdown as an exception.
        }
    }

    /**
     * Waits for a showing window with a button labelled text, clicks it, and gives back the text
     * of the window's components.
     */
    public static String press(String text) throws Exception {
        // Up to 300 tries 100 ms apart, about thirty seconds, are allowed for the dialog to
        // appear.
        for (int tries = 0; tries < 300; tries++) {
            AtomicReference<String> shown = new AtomicReference<>();
            // The search and the click run on the event thread, where Swing components are
            // handled. invokeAndWait lets this thread see the result afterwards.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    // Only showing windows with an enabled button count, so disposed dialogs and
                    // disabled buttons are passed over.
                    AbstractButton b = w.isShowing() ? find(w, text) : null;
                    if (b != null && b.isEnabled()) {
                        // Texts are taken before the click, while the window still holds them.
                        shown.set(texts(w));
                        b.doClick();
                        return;
                    }
                }
            });
            if (shown.get() != null) {
                return shown.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with the button " + text);
    }

    /**
     * Depth-first search for the first button whose label equals text exactly, or null.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = find((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Collects label texts, progress bar strings and option pane messages, one per line,
     * descending into every container. A message that is not a JLabel is appended through its
     * string form.
     */
    private static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.JLabel) {
                sb.append(((javax.swing.JLabel) child).getText()).append('\n');
            } else if (child instanceof javax.swing.JProgressBar) {
                sb.append(((javax.swing.JProgressBar) child).getString()).append('\n');
            } else if (child instanceof javax.swing.JOptionPane) {
                Object m = ((javax.swing.JOptionPane) child).getMessage();
                sb.append(m instanceof javax.swing.JLabel ? ((javax.swing.JLabel) m).getText() : m).append('\n');
            }
            if (child instanceof Container) {
                sb.append(texts((Container) child));
            }
        }
        return sb.toString();
    }
}

package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Brings an old Derby repository up to date before it is migrated to H2, by running the update
 * steps that apply to it.
 */
public class DerbyDatabaseUpdater {

    public enum UpdateResult { NOT_NEEDED, SUCCESSFUL, FAILED }

    private Thread updateThread;

    /**
     * @param showProgress whether the progress window is shown while the steps run
     */
    public UpdateResult checkAndUpdate(DerbyDataSource dataSource, boolean showProgress) {
        updateThread = Thread.currentThread();
        UpdateProgressBar progressBar = new UpdateProgressBar();
        if (showProgress) {
            SwingUtilities.invokeLater(() -> progressBar.setVisible(true));
        }
        try (Connection connection = dataSource.getConnection()) {
            try {
                boolean updated = false;
                if (hasTable(connection, "ATTR_BOOL")) {
                    new AttributeUpdater(this, connection, progressBar).run();
                    updated = true;
                }
                if (hasDuplicateFlowRules(connection)) {
                    new FlexiteUpdater(connection, progressBar).removeDuplicateFlowRules();
                    updated = true;
                }
                return updated ? UpdateResult.SUCCESSFUL : UpdateResult.NOT_NEEDED;
            } catch (Exception ex) {
                // A step stopped inside its transaction; Derby closes no connection that has one.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
                throw ex;
            }
        } catch (Exception ex) {
            Logger.getLogger(DerbyDatabaseUpdater.class.getName()).log(Level.SEVERE, "Update of the old repository failed", ex);
            return UpdateResult.FAILED;
        } finally {
            SwingUtilities.invokeLater(progressBar::dispose);
        }
    }

    /**
     * Whether the thread running the update has been interrupted.
     */
    public boolean isInterrupted() {
        return updateThread != null && updateThread.isInterrupted();
    }

    private static boolean hasTable(Connection connection, String table) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        try (ResultSet rs = meta.getTables(null, null, table, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    private static boolean hasDuplicateFlowRules(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery("SELECT fk_src_act, fk_dest_act FROM flow_rule"
                     + " GROUP BY fk_src_act, fk_dest_act HAVING COUNT(*) > 1")) {
            return rs.next();
        }
    }
}

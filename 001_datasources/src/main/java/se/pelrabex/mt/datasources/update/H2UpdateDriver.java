/*
 * Runs a schema update of a local H2 datasource behind a modal progress dialog, with file-level
 * backup and rollback. The static checks open a short-lived connection and ask DatabaseUpdater
 * whether the schema is too new or needs an update. update() starts an Updater worker on a
 * one-thread executor, blocks in the modal setVisible until the dialog is disposed, then waits for
 * the worker. The worker copies each .h2.db file to a .bak sibling and runs DatabaseUpdater; on
 * failure it closes the datasource and copies the backups back. done() on the event thread records
 * the outcome in success, then either closes the dialog or shows the final status.
 */
package se.pelrabex.mt.datasources.update;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.datasources.Babel;
import se.pelrabex.mt.datasources.LocalDataSourceImpl;
import se.pelrabex.mt.server.DatabaseUpdater;

/**
 * This class updates the local h2 datasource to the latest version.
 *
 */
public class H2UpdateDriver extends JDialog
{

    /**
     * Creates new form H2UpdateDriver
     *
     * @param shell
     * @param h2 the h2 datasource to update
     */
    public H2UpdateDriver(Shell shell, LocalDataSource h2)
    {
        // Modal (true), so setVisible in update() blocks; a null shell gives an ownerless dialog.
        super(shell == null ? null : shell.getShellFrame(), true);
        this.h2 = h2;
        initComponents();
        // Replaces the fixed button texts set by initComponents with localized ones, so this must
        // come after initComponents.
        okButton.setText(Babel.getInstance().getString("OK"));
        cancelButton.setText(Babel.getInstance().getString("Cancel"));
    }

    public static int getLatestVersion()
    {
        return DatabaseUpdater.getLatestVersion();
    }

    /**
     * Opens a connection just for the check; try-with-resources closes it whether isTooNew returns
     * or throws, and an SQLException from either reaches the caller.
     */
    public static boolean isNewerVersion(LocalDataSourceImpl h2) throws SQLException
    {
        // Connect database
        try (Connection connection = h2.createConnection())
        {
            return DatabaseUpdater.isTooNew(connection);
        }
    }

    /**
     * Same pattern as isNewerVersion, asking isUpdateRequired instead; the connection is closed
     * before the answer is returned.
     */
    public static boolean needsUpdate(LocalDataSourceImpl h2) throws SQLException
    {
        // Connect database
        try (Connection connection = h2.createConnection())
        {
            return DatabaseUpdater.isUpdateRequired(connection);
        }
    }

    /**
     * Runs the update behind this modal dialog and returns only once the dialog is disposed and
     * the task has ended. Returns true only when the task finished without cancellation or error.
     */
    public boolean update()
    {
        // A fresh worker on each call, since a SwingWorker runs only once;
        // cancelButtonActionPerformed uses this field, which is set before the dialog is shown.
        updater = new Updater();

        // No step count is known, so the bar only animates; the text set by process() is what
        // changes.
        progressBar.setIndeterminate(true);

        pack();

        setResizable(false);

        // Center to parent
        setLocationRelativeTo(getOwner());

        // SwingWorker is a Runnable, so the executor runs doInBackground on its own thread;
        // shutdown() lets that thread end after this single task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> task = executor.submit(updater);
        executor.shutdown();

        // Blocks here because the dialog is modal, until done() disposes it on success or the user
        // presses OK or closes the window.
        setVisible(true);

        // A cancel or a closed window does not stop the task, so wait for it to end before the
        // caller uses the database again.
        try
        {
            task.get();
        }
        catch (InterruptedException | ExecutionException ex)
        {
            // An interrupt or execution error is only logged; the result then depends on success
            // alone.
            Logger.getLogger(H2UpdateDriver.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Written only by done() on the event thread, so this is false unless done() has already
        // recorded a success.
        return success;
    }

    ////////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////////
    // The datasource to update
    private final LocalDataSource h2;
    // The updater task
    private Updater updater;
    // Update succeded?
    private boolean success = false;

    /**
     * Update task
     */
    private class Updater extends SwingWorker<Void, String>
    {
        @Override
        protected void process(List<String> chunks)
        {
            // publish() calls may be merged into one chunk list, so only the newest message is
            // shown; after cancellation nothing is shown, so later messages such as the restore
            // notice do not overwrite the status set by done().
            if (isCancelled() || chunks.isEmpty())
            {
                return;
            }

            String chunk = chunks.get(chunks.size() - 1);

            progressBar.setString(chunk);
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            // Outside the try below: if backing up fails, the exception ends the task with no
            // restore, before the update has touched the database.
            backupDatabase();

            // Restore backup if needed
            try
            {
                // Update database
                publish(Babel.getInstance().getString("Updating_Database"));

                // The inner try-with-resources closes this connection before the outer catch runs,
                // so h2.close() and the restore happen with it already released.
                try (Connection connection = h2.createConnection())
                {
                    // Update database
                    DatabaseUpdater updater = new DatabaseUpdater(connection);

                    updater.update();
                }
            }
            catch (Exception ex)
            {
                // Close the database so we can restore it
                h2.close();

                // Restore backup ignoring the cancel flag
                restoreDatabase();
                // Rethrow the exception
                throw ex;
            }

            // Delete backup files; they are only reached here when the
            // update did not fail
            deleteBackupFiles();

            // The Void result is only read by done() through get(), to surface errors.
            return null;
        }

        @Override
        protected void done()
        {
            boolean failed = false;

            boolean cancelled = isCancelled();

            // Retrieve the task result to see possible errors
            try
            {
                // done() also runs right after cancel(false), while doInBackground may still be
                // working; get() would then throw CancellationException, so it is skipped for a
                // cancelled task.
                if (!cancelled)
                {
                    get();
                }
            }
            catch (InterruptedException | ExecutionException ex)
            {
                // The ExecutionException wraps whatever doInBackground threw, including the
                // RuntimeException wrappers from the file helpers.
                failed = true;

                Logger.getLogger(H2UpdateDriver.class.getName()).log(Level.SEVERE, null, ex);
            }

            success = !cancelled && !failed;

            // Success closes the dialog at once, which lets setVisible in update() return.
            if (success)
            {
                // Success
                dispose();
            }
            else
            {
                // Otherwise the dialog stays open to show the outcome, and OK becomes the way to
                // close it.
                okButton.setEnabled(true);
                cancelButton.setEnabled(false);

                progressBar.setIndeterminate(false);
                // 100 is the bar's default maximum, so it shows full.
                progressBar.setValue(100);

                if (failed)
                {
                    // Error encountered
                    progressBar.setString(Babel.getInstance().getString("H2UpdateDriver.error"));
                }
                else
                {
                    // Canceled by user
                    progressBar.setString(Babel.getInstance().getString("Canceled"));
                }
            }
        }

        /**
         * Matches paths ending in .h2.db, for example data.h2.db.
         */
        private final Predicate<Path> h2DbFiles = (Path path)
                -> path.toString().endsWith(".h2.db");
        /**
         * Matches any name ending in .bak in the directory, not only backups made by
         * backupDatabaseFile.
         */
        private final Predicate<Path> h2BakFiles = (Path path)
                -> path.toString().endsWith(".bak");

        private void backupDatabase() throws IOException
        {
            publish(Babel.getInstance().getString("Creating_backup_files..."));
            
            // Files.list reads only the top level of the datasource directory, and the stream
            // holds a directory handle until it is closed, so it is used in try-with-resources.
            try (Stream<Path> files = Files.list(h2.getDirectory().toPath()))
            {
                files.filter(h2DbFiles)
                        .forEach(this::backupDatabaseFile);
            }
        }

        private void backupDatabaseFile(Path dbFile)
        {
            Logger.getLogger(Updater.class.getName()).log(Level.INFO, "backing up database " + dbFile);
            try
            {                
                // data.h2.db gives data.h2.db.bak in the same directory.
                String bakName = dbFile.getFileName() + ".bak";
                Path bakFile = dbFile.getParent().resolve(bakName);
                
                // Files.copy without REPLACE_EXISTING fails on an existing target, so a leftover
                // backup from an earlier run is removed first.
                if (Files.exists(bakFile))
                {
                    Files.delete(bakFile);
                }
                Files.copy(dbFile, bakFile);
            }
            catch (IOException ex)
            {
                // forEach cannot throw checked exceptions; the unchecked wrapper stops the stream
                // at the first failing file and fails the task.
                throw new RuntimeException(ex);
            }
        }

        private void deleteBackupFiles() throws IOException
        {
            // h2.getDirectory() is a directory
            try (Stream<Path> files = Files.list(h2.getDirectory().toPath()))
            {
                // Runs only after a successful update; a failure here still fails the task even
                // though the update itself went through.
                files.filter(h2BakFiles)
                        .forEach(this::deleteBackupFile);
            }
        }

        private void deleteBackupFile(Path path)
        {
            Logger.getLogger(Updater.class.getName()).log(Level.INFO, "deleting backup file " + path);
                        
            try
            {
                Files.delete(path);
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Called only after h2.close(), and it ignores the cancel flag, so a cancelled but failing
         * update is still rolled back.
         */
        private void restoreDatabase() throws SQLException, IOException
        {
            publish(Babel.getInstance().getString("Restoring_backup_files..."));

            try (Stream<Path> files = Files.list(h2.getDirectory().toPath()))
            {
                // Every .bak file is copied back over its database file; the backups themselves
                // are kept.
                files.filter(h2BakFiles)
                        .forEach(this::restoreDatabase);
            }
        }

        private void restoreDatabase(Path bakFile)
        {
            Logger.getLogger(Updater.class.getName()).log(Level.INFO, "restoring database " + bakFile);
            
            try
            {
                // name.h2.db.bak
                String bakName = bakFile.getFileName().toString();
                
                // name.h2.db
                String dbName = bakName.substring(0, bakName.length() - ".bak".length());
                
                // The .bak suffix is cut off by length: data.h2.db.bak has 14 characters, minus 4
                // leaves data.h2.db.
                Path dbFile = bakFile.getParent().resolve(dbName);
                                                
                // REPLACE_EXISTING is needed because the database file normally still exists.
                Files.copy(bakFile, dbFile, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {

        progressBar = new JProgressBar();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing the window disposes it, but the running task is not cancelled by this, and
        // update() still waits for it to end.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Placeholder shown until the first publish() from the worker replaces it.
        progressBar.setString("0 / Max : Starting");
        // Without string painting, the texts from process() and done() would not be shown.
        progressBar.setStringPainted(true);

        okButton.setText("OK");
        // Enabled only by done() after a failure or a cancel; a successful run closes the dialog
        // without it.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(okButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
        );

        // Gives both buttons the same width, so the localized texts do not make them differ.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]
        {
            cancelButton, okButton
        });

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 13, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(cancelButton)
                                .addComponent(okButton))
                        .addContainerGap())
        );

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt)
    {
        // Ends the modal wait in update(), which then waits for the worker thread to finish.
        dispose();
    }

    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        // Disabled at once, since a cancel is one-shot; done() leaves it disabled.
        cancelButton.setEnabled(false);

        // Let the running update finish instead of interrupting it
        updater.cancel(false);
    }

    // Variables declaration - do not modify
    private JButton cancelButton;
    private JButton okButton;
    private JProgressBar progressBar;
    // End of variables declaration
}

package se.pelrabex.mt.datasources.update;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window showing the progress of an update of an old repository.
 */
public class UpdateProgressBar extends JFrame {

    private final JProgressBar progressBar = new JProgressBar();

    public UpdateProgressBar() {
        super("Updating repository");
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        add(progressBar);
        setSize(400, 70);
        setLocationRelativeTo(null);
    }

    /**
     * May be called from any thread.
     */
    public void setProgressText(String text) {
        SwingUtilities.invokeLater(() -> progressBar.setString(text));
    }
}

package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

/**
 * Stand-in for the host application's main window.
 */
public interface Shell {

    JFrame getShellFrame();
}

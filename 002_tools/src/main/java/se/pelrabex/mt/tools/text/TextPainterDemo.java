/*
 * A Swing frame for trying out TextPainter's wrapping and hyphenation by hand. Text typed in the
 * text area is drawn centered in a rectangle whose width and height come from two sliders. Every
 * document change and every slider move only asks the drawing panel to repaint. The panel's
 * paintComponent then reads the current text and slider values and wraps the text again through
 * TextPainter.drawText with hyphenation on. The hyphenation tree is fetched once in the
 * constructor and shared by every paint.
 */
package se.pelrabex.mt.tools.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

public class TextPainterDemo extends JFrame {

    private HyphenationTree tree;
    private JSlider height;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea textArea;
    private JSlider width;

    /**
     * Creates new form TextPainterDemo
     */
    public TextPainterDemo() {
        tree = HyphenationManager.instance().getHyphenationTree("sv");
        tree.addClass(".");
        // Must run before the listener is attached, because textArea is only created inside
        // initComponents; reversing the order would throw a NullPointerException.
        initComponents();
        textArea.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                jPanel1.repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                jPanel1.repaint();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                jPanel1.repaint();
            }
        });
        // Set after the listener is registered, so this change fires insertUpdate and repaints. It
        // also replaces the text set in initComponents with a version that ends in a question
        // mark.
        textArea.setText("Utbildningsverksamhetsutveckling?");
    }

    private String getText() {
        return textArea.getText();
    }

    /**
     * Only called from initComponents after width and height are assigned; the sliders are read at
     * paint time, not captured here.
     */
    private JPanel createPanel() {
        return new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;

                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());

                int w = width.getValue();
                int h = height.getValue();
                // Centers the box in the panel, e.g. a 380 by 162 panel with both sliders at 50
                // gives x = 190 - 25 = 165 and y = 81 - 25 = 56.
                int x = (getWidth() / 2) - (w / 2);
                int y = (getHeight() / 2) - (h / 2);

                Rectangle r = new Rectangle(x, y, w, h);
                // A translucent outline shows the target box, so text that wraps or spills past it
                // can be seen against it.
                g2.setColor(new Color(0, 0, 0, 50));
                g2.draw(r);
                g2.setColor(Color.BLACK);

                // Layout is redone on every paint with no caching, so each slider step re-wraps
                // and re-hyphenates the text.
                TextPainter.drawText(g2, r, getText(), tree,
                        HorizontalAlign.CENTER, VerticalAlign.MIDDLE, true);
            }
        };
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        width = new JSlider();
        height = new JSlider();
        jPanel1 = createPanel();
        jScrollPane1 = new JScrollPane();
        textArea = new JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // Only the maximum is raised; JSlider's default minimum of 0 and value of 50 stay, so the
        // box starts at 50 by 50.
        width.setMaximum(500);
        width.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                widthStateChanged(evt);
            }
        });

        height.setMaximum(500);
        height.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                heightStateChanged(evt);
            }
        });

        // The empty panel gets its preferred size only from these gaps, 380 wide and 162 high, and
        // can stretch up to Short.MAX_VALUE.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 380, Short.MAX_VALUE));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 162, Short.MAX_VALUE));

        textArea.setColumns(20);
        textArea.setRows(5);
        textArea.setText("Utbildningsverksamhetsutveckling");
        jScrollPane1.setViewportView(textArea);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(width, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addComponent(height, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(width, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(height, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame from the preferred sizes set up by the group layouts above.
        pack();
    }

    /**
     * A repaint is enough because the panel reads the slider value itself; the event is not
     * needed.
     */
    private void widthStateChanged(ChangeEvent evt) {
        jPanel1.repaint();
    }

    private void heightStateChanged(ChangeEvent evt) {
        jPanel1.repaint();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        TextPainterDemo frame = new TextPainterDemo();
        frame.setVisible(true);
    }
}

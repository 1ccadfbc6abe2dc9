/*
 * Demo window for trying a colour derivation: the panel paints its left half in a chosen base
 * colour and its right half in a colour derived from that base by the scrollbar position. Clicking
 * a colour strip opens a chooser, and each change repaints the panel.
 */
package se.pelrabex.mt.tools.colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class Temp extends JPanel {
    
    /**
     * Builds the frame: the painting panel fills the centre, and a north strip holds the two
     * colour swatches at its ends with the scrollbar between them.
     */
    public static void main(String[] args) throws Exception {
        final Temp temp = new Temp();
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640,480);
        frame.setLayout(new BorderLayout());
        frame.add(temp, BorderLayout.CENTER);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        final JPanel leftColor = new JPanel();
        leftColor.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The chooser opens on the current colour, the swatch then shows the pick, and
                // repaint makes paint() use it.
                temp.fromColor = JColorChooser.showDialog(temp, "", temp.fromColor);
                leftColor.setBackground(temp.fromColor);
                temp.repaint();
            }
        });
        panel.add(leftColor, BorderLayout.WEST);
        final JPanel rightColor = new JPanel();
        rightColor.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                temp.toColor = JColorChooser.showDialog(temp, "", temp.toColor);
                rightColor.setBackground(temp.toColor);
                temp.repaint();
            }
        });
        panel.add(rightColor, BorderLayout.EAST);
        final JScrollBar scrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        scrollbar.addAdjustmentListener((AdjustmentEvent e) -> {
            // With the scrollbar's default range (maximum 100, extent 10) the value runs from 0 to
            // 90, so dividing by 90 gives a factor from 0 to 1; for example, 45 gives 0.5.
            float value = scrollbar.getValue() / 90f;
            temp.color = Colors.FX.deriveColor(temp.fromColor, value);
            temp.repaint();
        });
        panel.add(scrollbar, BorderLayout.CENTER);
        frame.add(panel, BorderLayout.NORTH);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private Color fromColor = Color.WHITE;
    private Color toColor = Color.GRAY;
    private Color color = Color.GRAY;

    @Override
    public void paint(Graphics g) {
        // Fills the whole area itself, with the base colour on the left and the derived colour on
        // the right.
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(fromColor);
        g2.fillRect(0,0,getWidth()/2,getHeight());
        g2.setColor(color);
        g2.fillRect(getWidth()/2,0,getWidth()/2,getHeight());
    }
    
}

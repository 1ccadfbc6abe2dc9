/*
 * Swing demo that draws two rectangles, keeps r1 centered in the panel and lets the user drag r2
 * with the mouse. On every paint it asks ShapeTools.side for a Direction relating r1 and r2 and
 * marks the matching edge of r1 in red, or all of r1 for CENTER.
 */
package se.pelrabex.mt.tools.geom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SideDemo extends JPanel {

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setLocationRelativeTo(null);
		frame.setLayout(new BorderLayout());

		frame.add(new SideDemo(), BorderLayout.CENTER);

		frame.setVisible(true);
	}

	/**
	 * Only resizing moves r1 and only dragging moves r2; selected points at r2 while a drag is
	 * active and is null otherwise.
	 */
	private Rectangle r1 = new Rectangle(0, 0, 100, 100);
	private Rectangle r2 = new Rectangle(100, 100, 100, 100);
	private Rectangle selected = null;
	private Dimension offset = new Dimension();

	public SideDemo() {
		super();
		setOpaque(true);
		setBackground(new Color(5, 4, 144));
	}

	@Override
	public void addNotify() {
		// Listeners are attached once the panel joins a displayable hierarchy; r1 starts at the
		// origin and only the resize listener centers it.
		super.addNotify();
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				Point p = e.getPoint();
				if (r2.contains(p)) {
					selected = r2;
					// Remembers where inside r2 the press landed: a press at (130, 120) on r2 at
					// (100, 100) stores (30, 20), so dragging moves r2 without snapping its corner
					// to the cursor.
					offset.width = p.x - r2.x;
					offset.height = p.y - r2.y;
				} else {
					selected = null;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				selected = null;
			}

		});
		addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {
				if (selected != null) {
					selected.x = e.getX() - offset.width;
					selected.y = e.getY() - offset.height;
					repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
			}

		});
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				int width = getWidth();
				int height = getHeight();
				// Uses integer division; a 640-wide panel with r1 100 wide puts r1.x at 270.
				r1.x = width / 2 - r1.width / 2;
				r1.y = height / 2 - r1.height / 2;
				repaint();
			}

		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Draws on a copy so the color changes stay out of the shared Graphics; the copy is
		// disposed after drawing.
		Graphics2D g2 = (Graphics2D) g.create();

		g2.setColor(Color.WHITE);
		g2.draw(r1);
		g2.draw(r2);

		g2.setColor(Color.RED);
		ShapeTools.Direction dir = ShapeTools.side(r1, r2);
		switch (dir) {
			case TOP:
				g2.drawLine(r1.x, r1.y, r1.x + r1.width, r1.y);
				break;
			case LEFT:
				g2.drawLine(r1.x, r1.y, r1.x, r1.y + r1.height);
				break;
			case RIGHT:
				g2.drawLine(r1.x + r1.width, r1.y, r1.x + r1.width,
						r1.y + r1.height);
				break;
			case BOTTOM:
				g2.drawLine(r1.x, r1.y + r1.height, r1.x + r1.width,
						r1.y + r1.height);
				break;
			case CENTER:
				g2.draw(r1);
				break;
			default:
				throw new RuntimeException("Unknown side: " + dir);
		}
		g2.dispose();

	}

}

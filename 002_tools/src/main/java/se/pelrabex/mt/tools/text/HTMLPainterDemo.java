/*
 * Interactive test frame for HTMLPainter: HTML typed into a text area is drawn into a box centered
 * in a panel, and two sliders set the box size. The bounds that the painter reports for each
 * anchor are outlined in red on top. Edits, slider moves and the initial sample text all trigger
 * repaints. The Print button writes to standard output the Java source of a test that asserts the
 * current anchor positions for the current text and box.
 */
package se.pelrabex.mt.tools.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HTMLPainterDemo extends JFrame {


	/**
	 * Sets the box height in pixels, from 0 up to the maximum of 500 set in initComponents; width
	 * does the same horizontally.
	 */
	private JSlider height;
    private JButton jButton1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea textArea;
    private JSlider width;
    


	/**
	 * Creates the demo frame and loads the sample HTML.
	 */
	public HTMLPainterDemo() {
		initComponents();
		// Each insert, removal or attribute change repaints the panel, so the preview follows the
		// text as it is typed.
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
		
		try {
			// Loaded from the classpath root as UTF-8. Any exception while reading is rethrown
			// unchecked, so the constructor fails.
			InputStream input = getClass().getResourceAsStream("/HTMLPainterDemo.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
			String line;
			StringBuilder builder = new StringBuilder();
			while((line = reader.readLine()) != null) {
				// Line breaks are kept, so words at the end of one line and the start of the next
				// stay apart.
				builder.append(line).append('\n');
			}
			input.close();
			// Replaces the placeholder text set in initComponents, and because it fires document
			// events the panel repaints.
			textArea.setText(builder.toString());
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private String getText() {
		return textArea.getText();
	}
	
	/**
	 * Centers a box of the slider sizes in the panel. With a 517x229 panel and sliders at 200 and
	 * 100, x = 258 - 100 = 158 and y = 114 - 50 = 64. When a slider exceeds the panel size, the
	 * box extends past the panel and x or y goes negative.
	 */
	private Rectangle createBounds() {
		int w = width.getValue();
		int h = height.getValue();
		int x = jPanel1.getWidth() / 2 - w / 2;
		int y = jPanel1.getHeight() / 2 - h / 2;
		return new Rectangle(x, y, w, h);
	}
	
	private JPanel createPanel() {
		// Shared by every paint of this panel, so its renderer cache is reused across repaints.
		final HTMLPainter painter = new HTMLPainter();
		return new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, getWidth(), getHeight());
				Rectangle r = createBounds();
				// Outline of the target box in translucent black, drawn before the HTML so the
				// text sits on top of it.
				g2.setColor(new Color(0, 0, 0, 50));
				g2.draw(r);
				g2.setColor(Color.BLACK);
				painter.drawHTML(g2, r, getText());
				
				g2.setColor(Color.RED);
				// Uses the same text and box as the drawing above, so each red rectangle can be
				// compared with the link drawn beneath it.
				Map<Rectangle, String> anchors = painter.getAnchorPositions(getText(), r);
				for (Rectangle link : anchors.keySet()) {
					g2.draw(link);
				}
			}
		};
	}
	/**
	 * Creates the components and lays out the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		width = new JSlider();
		height = new JSlider();
		// The panel's paint code reads the sliders and the text area, which must all be assigned
		// before the panel is first painted.
		jPanel1 = createPanel();
		jScrollPane1 = new JScrollPane();
		textArea = new JTextArea();
		jButton1 = new JButton();

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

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

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Gaps of 517 by 229 give the panel its preferred size and let it grow with the frame.
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 517, Short.MAX_VALUE));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 229, Short.MAX_VALUE));

		textArea.setColumns(20);
		textArea.setRows(5);
		textArea.setText("Utbildningsverksamhetsutveckling");
		jScrollPane1.setViewportView(textArea);

		jButton1.setText("Print");
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(width, GroupLayout.DEFAULT_SIZE, 517, Short.MAX_VALUE).addComponent(
										height, GroupLayout.DEFAULT_SIZE, 517, Short.MAX_VALUE).addGroup(
										layout.createSequentialGroup().addComponent(jScrollPane1).addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton1))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).addComponent(jButton1)).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(jPanel1, GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(width, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addComponent(height, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));

		pack();
	}

	private void widthStateChanged(ChangeEvent evt) {
		jPanel1.repaint();
	}

	private void heightStateChanged(ChangeEvent evt) {
		jPanel1.repaint();
	}

	/**
	 * Prints Java source for a regression test: the escaped text as a literal, the current box,
	 * and an expected map filled from a fresh HTMLPainter, ending with an assertEquals against
	 * getAnchorPositions.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("HTMLPainter painter = new HTMLPainter();\n");
		builder.append("String text = \"");
		// Backslashes, line breaks and double quotes are escaped for the Java literal. The last
		// replacement string produces a backslash before each quote.
		builder.append(getText().replace("\\", "\\\\").replace("\n", "\\n").replaceAll("\"", "\\\\\""));
		builder.append("\";\n");
		Rectangle bounds = createBounds();
		// %n gives the platform line separator, while the other appended lines end in \n.
		builder.append(String.format("Rectangle bounds = new Rectangle(%d, %d, %d, %d); %n", bounds.x, bounds.y, bounds.width, bounds.height));
		builder.append("Map<Rectangle, String> expected = new HashMap<>();\n");
		HTMLPainter painter = new HTMLPainter();
		Map<Rectangle, String> expected = painter.getAnchorPositions(getText(), bounds);
		// The result map has no fixed iteration order, so the put lines may come out in any order;
		// only the map contents matter to the assertion.
		for (Map.Entry<Rectangle, String> entry : expected.entrySet()) {
			Rectangle r = entry.getKey();
			builder.append(String.format("expected.put(new Rectangle(%d, %d, %d, %d), \"%s\");%n", r.x, r.y, r.width, r.height, entry.getValue().replaceAll("\"", "\\\\\"")));
		}
		builder.append("assertEquals(expected, painter.getAnchorPositions(text, bounds));\n");
		System.out.println(builder);
		
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		HTMLPainterDemo frame = new HTMLPainterDemo();
		frame.setVisible(true);
	}
}

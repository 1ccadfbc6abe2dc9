package se.pelrabex.mt.tools.text;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import se.pelrabex.mt.tools.CacheMap;

/**
 * Supports drawing of HTML onto a Graphics2D instance.
 */
public class HTMLPainter  {

    /**
     * Cache key for a laid-out renderer. Equality covers text, size, font and colour, while the
     * hash uses text only. All fields must be non-null because equals and hashCode dereference
     * them.
     */
    public static class Bucket {

        public String mText;
        public Dimension mDimension;
        public Font mFont;
        public Color mColor;

        public Bucket(String aText, Dimension aDim, Font aFont, Color aColor) {
            mText = aText;
            mDimension = aDim;
            mFont = aFont;
            mColor = aColor;
        }

        @Override
        public boolean equals(Object other) {
        	if (!(other instanceof Bucket)) return false;
        
            return (((Bucket)other).mText.equals(mText) && ((Bucket)other).mDimension.equals(mDimension) &&
                    ((Bucket)other).mFont.equals(mFont) && ((Bucket)other).mColor.equals(mColor));
        }

        @Override
        public int hashCode() {
            return mText.hashCode();
        }

        @Override
        public Object clone() {
            // Only the Dimension is copied; font and colour are shared.
            return new Bucket(mText, (Dimension) mDimension.clone(), mFont, mColor);
        }        
    }
    
    private final CacheMap<Bucket, JEditorPane> mCache;
    /**
     * Serializes all access to the cache and to the shared renderers.
     */
    private final Object LOCK = new Object();
	
		
	public HTMLPainter() {
		mCache = new CacheMap<>();
	}
	
	
	/**
	 * Draws the HTML specified in {@code text} onto {@code g2} at the specified {@code bounds}, vertically centered.
	 */
	public void drawHTML(final Graphics2D g2, final Rectangle bounds, final String text) {
		lock(() -> {
			// Cached renderers are shared between calls, so they are only touched inside lock.
			JEditorPane cache = getRenderer(text, bounds.width, bounds.height);
			int translateX = bounds.x;
			int translateY = bounds.y + getYOffset(cache, bounds);
			g2.translate(translateX, translateY);
			
			cache.paint(g2);
			
			// Restores the caller's origin after painting.
			g2.translate(-translateX, -translateY);
		});
	}
	

	/**
	 * Returns a map of all anchors in the specified {@code text} and {@code bounds}, along with their bounds.
	 * <p>
	 * The bounds are computed from the view hierarchy of a {@code JEditorPane} laid out the same way as when drawing,
	 * so they can be inaccurate in some situations.
	 */
	public Map<Rectangle, String> getAnchorPositions(final String text, final Rectangle bounds) {
		// Anchors without an href make put throw on the null value. The catch below logs this and
		// skips the anchor.
		final Map<Rectangle, String> result = new ConcurrentHashMap<>();
		lock(() -> {
			JEditorPane renderer = getRenderer(text, bounds.width, bounds.height);
			int yOffset = getYOffset(renderer, bounds);
			
			View v = renderer.getUI().getRootView(renderer);
			HTMLDocument doc = (HTMLDocument) v.getDocument();
			
			int viewWidth = renderer.getWidth();
			int viewHeight = renderer.getHeight();
			// Height is capped at the preferred span and raised to at least the minimum span.
			// Width is only raised to the minimum.
			viewHeight = (int) Math.min(viewHeight, v.getPreferredSpan(View.Y_AXIS));
			viewHeight = (int) Math.max(viewHeight, v.getMinimumSpan(View.Y_AXIS));
			viewWidth = (int) Math.max(viewWidth, v.getMinimumSpan(View.X_AXIS));
			
			int viewX = bounds.x + renderer.getX();
			int viewY = bounds.y + renderer.getY();

			
			Rectangle viewBounds = new Rectangle(viewX, viewY, viewWidth, viewHeight);
			
			HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A);
			while(it.isValid()) {
				int start = it.getStartOffset();
				int end = it.getEndOffset();
				AttributeSet attr = it.getAttributes();
				String href = (String) attr.getAttribute(HTML.Attribute.HREF);
				try {
					// Empirically determined pixel offset
					final int MAGIC_CONSTANT = 2;
					// The Forward/Backward biases span the whole anchor text. A link that wraps
					// across lines yields the bounding box of all its lines.
					Shape shape = v.modelToView(start, Position.Bias.Forward, end, Position.Bias.Backward, renderer.getBounds());
					Rectangle linkBounds = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds();
					linkBounds.x = viewBounds.x + linkBounds.x + MAGIC_CONSTANT;
					linkBounds.y = viewBounds.y + linkBounds.y + yOffset + MAGIC_CONSTANT;
					// Rectangle keys compare by value, so two anchors with identical bounds
					// collapse into one entry.
					result.put((Rectangle)  linkBounds.clone(), href);
				} catch (Exception ex) {
					// The exception itself is not logged, and the loop continues with the next
					// anchor.
					Logger.getLogger(HTMLPainter.class.getName()).log(Level.SEVERE, "Failed to get bounds for anchors from the view");
				}
				// Sits outside the try so the iterator always advances, even after a failure.
				it.next();
			}
		});
		return result;
	}
	
	/**
	 * Swing text components are not thread safe, so this runs the given code on the event dispatch thread while
	 * holding the lock.
	 */
	private void lock(final Runnable runnable) {
		// The lock is taken on the event dispatch thread alone, so no thread holds it while it
		// waits for that thread.
		final Runnable locked = () -> {
			synchronized(LOCK) {
				runnable.run();
			}
		};
		try {
			// invokeAndWait cannot be called from the event dispatch thread, so the runnable
			// runs directly there.
			if (SwingUtilities.isEventDispatchThread()) {
				locked.run();
			} else {
				SwingUtilities.invokeAndWait(locked);
			}
		} catch(Exception ex) {
			// Off the event dispatch thread, any exception from the runnable arrives wrapped in
			// InvocationTargetException and is wrapped once more here.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Calculates the vertical offset that centers the text within the bounds.
	 */
	private int getYOffset(JEditorPane cache, Rectangle bounds) {
		// The result is negative when the content is taller than the bounds. Example: height 100
		// and preferred height 60 give 20.
		return (bounds.height - (int) cache.getPreferredSize().getHeight()) / 2;
	}
	
	private JEditorPane getRenderer(String text, int width, int height) {
		// Font and colour are fixed, so cache keys differ only by text and size.
		Font font = new Font("Arial", Font.PLAIN, 11);
		Color color = Color.BLACK;
		
		return findCachedRenderer(text, width, height, font, color);
	}
	
	private JEditorPane findCachedRenderer(String text, int width, int height, Font font, Color color) {
		Bucket key = new Bucket(text, new Dimension(width, height), font, color);
		
		JEditorPane renderer = mCache.get(key);
		if (renderer == null) {
			renderer = createRenderer(text, width, height, font, color);
			mCache.put(key, renderer);
		}
		return renderer;
	}
	
	/**
	 * Create a JEditorPane for the specified text, laid out for the given width.
	 */
	private JEditorPane createRenderer(String text, int width, int height, Font font, Color color) {
		// setEditorKit installs a fresh document from MyHTMLEditorKit. The style rules and the
		// text therefore have to be applied after it.
		JEditorPane editorPane = new JEditorPane(new HTMLEditorKit().getContentType(), text);
		editorPane.setUI((TextUI) BasicEditorPaneUI.createUI(editorPane));
		editorPane.setEditorKit(new MyHTMLEditorKit());
		String bodyRule = "body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }";
		((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
		String pRule = "p {margin-top: 2px; margin-bottom: 2px}";
		((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(pRule);
		
		editorPane.setFont(font);
		editorPane.setForeground(color);
		editorPane.setOpaque(false);
		editorPane.setText(text);
		// Setting the width first lets getPreferredSize compute the wrapped height. That height
		// then replaces the requested one.
		Rectangle bounds = new Rectangle(0, 0, width, height);
		editorPane.setBounds(bounds);
		Dimension preferredSize = editorPane.getPreferredSize();
		bounds.height = preferredSize.height;
		editorPane.setBounds(bounds);
		
		return editorPane;
	}
	

	static class MyHTMLEditorKit extends HTMLEditorKit {

		@Override
		public ViewFactory getViewFactory() {
			return new MyViewFactory();
		}
		
		@Override
		public Document createDefaultDocument() {
			Document doc = super.createDefaultDocument();
			((HTMLDocument) doc).setAsynchronousLoadPriority(-1);
			return doc;
		}
	}
	
	static class MyViewFactory extends HTMLEditorKit.HTMLFactory {

		@Override
		public View create(Element elem) {
			View view = super.create(elem);
			// Images load synchronously so their size is known for the first layout and paint.
			if (view instanceof ImageView) {
				((ImageView) view).setLoadsSynchronously(true);
			}
			return view;
		}
		
	}
}

/*
 * show stores the image, converts it to ARGB pixels and asks for a redraw. display then uploads
 * those pixels on the GL thread, fits the image, sets the CPU viewer's scroll bars and blits
 * through GlImageViewer's helpers. Input goes to GlImageViewer's shared handlers, which read this
 * class's static zoom and offsets, change ThreadPools.zoomScale and the bar values, then redraw. A
 * runtime error while drawing hands the image to the CPU viewer.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GL2ES3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

/**
 * The OpenGL viewer embedded in the main window (a lightweight GLJPanel beside the Swing scroll
 * bars of cpuContainer). It draws like GlImageViewer, with whose helpers it shares the upload,
 * blit, scroll bar, zoom and input handling.
 */
public class GlFallbackImageViewer extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	// the shown image and its description
	public static BufferedImage image;
	public static int imageType;
	public static String imageName;
	public static int imageIndex;
	public static String imageDescription;

	/**
	 * Stored for the scroll bars: a bar move redraws, except while display itself is setting the
	 * bars.
	 */
	public static AdjustmentListener scrollListener;
	/** Texture and framebuffer names, and the uploaded pixels of the shown image. */
	public static int[] glState;
	public static IntBuffer glCache;
	/**
	 * Set by init, cleared by dispose and by GlImageViewer.fallBack.
	 */
	public static boolean glReady;

	// fit scale and the image to viewer mapping: x = imageX * viewZoom + viewOffsetX
	public static double scale = 1.0;
	public static double viewZoom = 1.0;
	public static double viewOffsetX;
	public static double viewOffsetY;

	public String glVersionString;
	/**
	 * Set by show and by init, because a new image or a new GL context needs the texture uploaded
	 * again.
	 */
	private boolean uploadPending;
	private boolean rescale = true;
	/**
	 * True only while display sets the bars, so the bar changes it causes do not start a nested
	 * redraw.
	 */
	private boolean updatingBars;
	/**
	 * Last mouse position, so each drag event pans only by the distance since the previous one.
	 */
	private int dragX;
	private int dragY;

	public GlFallbackImageViewer(GLCapabilities caps) {
		super(caps);
		glVersionString = GlImageViewer.versionString();
		glReady = false;
		setFocusable(true);
		addGLEventListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		addKeyListener(this);
		scrollListener = e -> {
			if (!updatingBars) {
				display();
			}
		};
	}

	public void show(BufferedImage newImage, int type, String name, int index, String description) {
		image = newImage;
		imageType = type;
		imageName = name;
		imageIndex = index;
		imageDescription = description;
		// The pixel copy happens here on the caller's thread, so display only has to upload it.
		glCache = GlImageViewer.pixels(newImage);
		uploadPending = true;
		rescale = true;
		AstroPixelProcessor.statusLabel.setText(GlImageViewer.statusText(newImage, name));
		display();
	}

	/** Lets the next redraw fit the image to the panel again, even while a redraw hold runs. */
	public void reset() {
		rescale = true;
	}

	public void activate() {
		requestFocusInWindow();
		display();
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		glReady = true;
		uploadPending = true;
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
		glReady = false;
		GlImageViewer.release(drawable.getGL(), glState);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		rescale = true;
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		try {
			GL2ES3 gl = drawable.getGL().getGL2ES3();
			// glCache and image are set together in show, so image is not null here.
			if (uploadPending && glCache != null) {
				glState = GlImageViewer.upload(gl, glState, glCache, image.getWidth(), image.getHeight());
				uploadPending = false;
			}
			if (image == null || glState == null) {
				GlImageViewer.clear(gl, drawable);
				return;
			}
			int width = drawable.getSurfaceWidth();
			int height = drawable.getSurfaceHeight();
			// Normally the fit is recomputed on every redraw; while imageViewerDetaching holds,
			// only a pending rescale refits.
			if (rescale || !ThreadPools.imageViewerDetaching) {
				scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
				rescale = false;
			}
			viewZoom = scale * ThreadPools.zoomScale;
			// place may change the bars, which fires scrollListener; the flag keeps that from
			// redrawing.
			updatingBars = true;
			// When the image fits, it is centred: an 800 view with 600 scaled pixels gives an
			// offset of 100. Otherwise the offset is minus the bar value.
			viewOffsetX = GlImageViewer.place(AstroPixelProcessor.cpuHorizontalScrollBar, width, (int) (image.getWidth() * viewZoom));
			viewOffsetY = GlImageViewer.place(AstroPixelProcessor.cpuVerticalScrollBar, height, (int) (image.getHeight() * viewZoom));
			updatingBars = false;
			GlImageViewer.draw(gl, drawable, glState, image.getWidth(), image.getHeight(), viewZoom, viewOffsetX, viewOffsetY);
		} catch (RuntimeException err) {
			// Reset here too, or a failure inside place would leave scrollListener ignoring every
			// later bar move.
			updatingBars = false;
			GlImageViewer.fallBack(err, image);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The embedded panel is steered by the CPU viewer's scroll bars, not the GL window's.
		GlImageViewer.handleClick(e, AstroPixelProcessor.cpuHorizontalScrollBar, AstroPixelProcessor.cpuVerticalScrollBar, this);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		GlImageViewer.handleWheel(e, AstroPixelProcessor.cpuHorizontalScrollBar, AstroPixelProcessor.cpuVerticalScrollBar, this);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		GlImageViewer.handleKey(e, AstroPixelProcessor.cpuHorizontalScrollBar, AstroPixelProcessor.cpuVerticalScrollBar, this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Takes focus so the +/- zoom keys reach keyPressed.
		requestFocusInWindow();
		dragX = e.getX();
		dragY = e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		GlImageViewer.handleDrag(e.getX() - dragX, e.getY() - dragY, AstroPixelProcessor.cpuHorizontalScrollBar, AstroPixelProcessor.cpuVerticalScrollBar, this);
		dragX = e.getX();
		dragY = e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Clears the flag that handleDrag sets while panning.
		ThreadPools.dragInProgress = false;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * The image to viewer mapping for the given zoom and offsets, or with inverse its inverse,
	 * which takes viewer coordinates to image pixels.
	 */
	public static AffineTransform transform(double zoom, double offsetX, double offsetY, boolean inverse) {
		// Delegates so that both viewers map image pixels to the screen the same way.
		return CpuImageViewer.transform(zoom, offsetX, offsetY, inverse);
	}
}

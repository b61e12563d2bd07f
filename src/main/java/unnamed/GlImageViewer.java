package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Adjustable;
import java.awt.Component;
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

import javax.swing.SwingUtilities;

/**
 * The OpenGL viewer in its own window (a heavyweight GLCanvas beside AWT scroll bars). The image
 * is uploaded as a texture and copied, scaled, to the window with a framebuffer blit, which every
 * profile from GL2 up offers; the tools' area boxes are drawn as scissored clears. Any GL error
 * hands the image to the CPU viewer. The static helpers here also serve GlFallbackImageViewer.
 */
public class GlImageViewer extends GLCanvas implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	// the shown image and its description
	public static BufferedImage image;
	public static int imageType;
	public static String imageName;
	public static int imageIndex;
	public static String imageDescription;

	public static AdjustmentListener scrollListener;
	/** Texture and framebuffer names, and the uploaded pixels of the shown image. */
	public static int[] glState;
	public static IntBuffer glCache;
	public static boolean glReady;
	public static String glStatusText = "";

	// fit scale and the image to viewer mapping: x = imageX * viewZoom + viewOffsetX
	public static double scale = 1.0;
	public static double viewZoom = 1.0;
	public static double viewOffsetX;
	public static double viewOffsetY;

	public String glVersionString;
	private boolean uploadPending;
	private boolean rescale = true;
	private boolean updatingBars;
	private long lastDisplayTime;
	private int frameInterval;
	private int dragX;
	private int dragY;

	public GlImageViewer(GLCapabilities caps) {
		super(caps);
		glVersionString = versionString();
		glReady = false;
		addGLEventListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		addKeyListener(this);
		scrollListener = e -> {
			if (!updatingBars && (!e.getValueIsAdjusting() || System.currentTimeMillis() - lastDisplayTime >= frameInterval)) {
				display();
			}
		};
	}

	static String versionString() {
		if (AstroPixelProcessor.glProfile.isGL4()) {
			return "isOpenGL4String";
		}
		return AstroPixelProcessor.glProfile.isGL3() ? "isOpenGL3String" : "isOpenGL2String";
	}

	public void show(BufferedImage newImage, int type, String name, int index, String description) {
		image = newImage;
		imageType = type;
		imageName = name;
		imageIndex = index;
		imageDescription = description;
		glCache = pixels(newImage);
		glStatusText = statusText(newImage, name);
		uploadPending = true;
		rescale = true;
		SwingUtilities.invokeLater(new ViewerRefreshRunnable(this));
	}

	/** Lets the next redraw fit the image to the window again, even while a redraw hold runs. */
	public void reset() {
		rescale = true;
	}

	/** Redraws for scroll bar drags at most once per interval milliseconds. */
	public void throttle(int interval) {
		frameInterval = interval;
	}

	public void activate() {
		requestFocus();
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
		release(drawable.getGL(), glState);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		rescale = true;
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		lastDisplayTime = System.currentTimeMillis();
		try {
			GL2ES3 gl = drawable.getGL().getGL2ES3();
			if (uploadPending && glCache != null) {
				glState = upload(gl, glState, glCache, image.getWidth(), image.getHeight());
				uploadPending = false;
			}
			if (image == null || glState == null) {
				clear(gl, drawable);
				return;
			}
			int width = drawable.getSurfaceWidth();
			int height = drawable.getSurfaceHeight();
			if (rescale || !ThreadPools.imageViewerDetaching) {
				scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
				rescale = false;
			}
			viewZoom = scale * ThreadPools.zoomScale;
			updatingBars = true;
			viewOffsetX = place(AstroPixelProcessor.glHorizontalScrollBar, width, (int) (image.getWidth() * viewZoom));
			viewOffsetY = place(AstroPixelProcessor.glVerticalScrollBar, height, (int) (image.getHeight() * viewZoom));
			updatingBars = false;
			draw(gl, drawable, glState, image.getWidth(), image.getHeight(), viewZoom, viewOffsetX, viewOffsetY);
		} catch (RuntimeException err) {
			updatingBars = false;
			fallBack(err, image);
		}
	}

	/**
	 * Gives the image to the CPU viewer after a GL failure.
	 */
	static void fallBack(RuntimeException err, final BufferedImage shown) {
		glReady = false;
		GlFallbackImageViewer.glReady = false;
		ErrorLogger.log(err, "OpenGL image viewer");
		SwingUtilities.invokeLater(() -> {
			if (shown != null) {
				ImageViewerSwitcher.showImageWithCpuFallback(shown, imageType, imageName, shown.getRaster().getNumBands(), imageDescription);
			} else {
				ImageViewerSwitcher.createCpuViewer();
			}
		});
	}

	static String statusText(BufferedImage shown, String name) {
		return name + "  " + shown.getWidth() + " x " + shown.getHeight();
	}

	static IntBuffer pixels(BufferedImage shown) {
		int[] argb = shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth());
		return IntBuffer.wrap(argb);
	}

	/**
	 * Uploads ARGB pixels to a texture and attaches it to a read framebuffer; returns {texture,
	 * framebuffer}.
	 */
	static int[] upload(GL2ES3 gl, int[] state, IntBuffer argb, int width, int height) {
		if (state == null) {
			state = new int[2];
			gl.glGenTextures(1, state, 0);
			gl.glGenFramebuffers(1, state, 1);
		}
		gl.glBindTexture(GL.GL_TEXTURE_2D, state[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
		argb.rewind();
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, width, height, 0, GL.GL_BGRA, com.jogamp.opengl.GL2GL3.GL_UNSIGNED_INT_8_8_8_8_REV, argb);
		gl.glBindFramebuffer(GL2ES3.GL_READ_FRAMEBUFFER, state[1]);
		gl.glFramebufferTexture2D(GL2ES3.GL_READ_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, state[0], 0);
		gl.glBindFramebuffer(GL2ES3.GL_READ_FRAMEBUFFER, gl.getDefaultReadFramebuffer());
		int error = gl.glGetError();
		if (error != GL.GL_NO_ERROR) {
			throw new IllegalStateException("OpenGL error " + error + " while uploading the image");
		}
		return state;
	}

	static void release(GL gl, int[] state) {
		if (state != null) {
			gl.glDeleteFramebuffers(1, state, 1);
			gl.glDeleteTextures(1, state, 0);
		}
	}

	static void clear(GL gl, GLAutoDrawable drawable) {
		gl.glDisable(GL.GL_SCISSOR_TEST);
		gl.glClearColor(30 / 255f, 30 / 255f, 30 / 255f, 1f);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Copies the texture, scaled by zoom and shifted by the offsets, into the drawable (image row
	 * 0 at the top), then outlines the area boxes.
	 */
	static void draw(GL2ES3 gl, GLAutoDrawable drawable, int[] state, int width, int height, double zoom, double offsetX, double offsetY) {
		int surfaceHeight = drawable.getSurfaceHeight();
		clear(gl, drawable);
		gl.glBindFramebuffer(GL2ES3.GL_READ_FRAMEBUFFER, state[1]);
		gl.glBindFramebuffer(GL2ES3.GL_DRAW_FRAMEBUFFER, gl.getDefaultDrawFramebuffer());
		int left = (int) Math.round(offsetX);
		int right = (int) Math.round(offsetX + width * zoom);
		int top = surfaceHeight - (int) Math.round(offsetY);
		int bottom = surfaceHeight - (int) Math.round(offsetY + height * zoom);
		gl.glBlitFramebuffer(0, 0, width, height, left, top, right, bottom, GL.GL_COLOR_BUFFER_BIT, GL.GL_LINEAR);
		gl.glBindFramebuffer(GL2ES3.GL_READ_FRAMEBUFFER, gl.getDefaultReadFramebuffer());
		if (!CpuImageViewer.boxes().isEmpty()) {
			gl.glEnable(GL.GL_SCISSOR_TEST);
			for (double[] box : CpuImageViewer.boxes()) {
				float[] rgb = CpuImageViewer.boxColor(box[8]).getRGBColorComponents(null);
				gl.glClearColor(rgb[0], rgb[1], rgb[2], 1f);
				int x0 = (int) box[4];
				int x1 = (int) box[5];
				int y0 = surfaceHeight - (int) box[7];
				int y1 = surfaceHeight - (int) box[6];
				gl.glScissor(x0, y0, x1 - x0 + 1, 2);
				gl.glClear(GL.GL_COLOR_BUFFER_BIT);
				gl.glScissor(x0, y1 - 1, x1 - x0 + 1, 2);
				gl.glClear(GL.GL_COLOR_BUFFER_BIT);
				gl.glScissor(x0, y0, 2, y1 - y0 + 1);
				gl.glClear(GL.GL_COLOR_BUFFER_BIT);
				gl.glScissor(x1 - 1, y0, 2, y1 - y0 + 1);
				gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			}
			gl.glDisable(GL.GL_SCISSOR_TEST);
		}
		int error = gl.glGetError();
		if (error != GL.GL_NO_ERROR) {
			throw new IllegalStateException("OpenGL error " + error + " while drawing the image");
		}
	}

	/**
	 * Sets a scroll bar for an image of scaled pixels in a view of view pixels and returns the
	 * offset of the image: centred when it fits, else shifted by the bar's value.
	 */
	static double place(Adjustable bar, int view, int scaled) {
		if (scaled <= view) {
			if (bar != null && bar.getMaximum() != view) {
				setBar(bar, 0, view, view);
			}
			return (view - scaled) / 2.0;
		}
		int value = (bar == null) ? (scaled - view) / 2 : Math.max(0, Math.min(bar.getValue(), scaled - view));
		if (bar != null && (bar.getMaximum() != scaled || bar.getVisibleAmount() != view || bar.getValue() != value)) {
			setBar(bar, value, view, scaled);
		}
		return -value;
	}

	private static void setBar(Adjustable bar, int value, int view, int maximum) {
		if (bar instanceof java.awt.Scrollbar) {
			((java.awt.Scrollbar) bar).setValues(value, view, 0, maximum);
		} else if (bar instanceof javax.swing.JScrollBar) {
			((javax.swing.JScrollBar) bar).setValues(value, view, 0, maximum);
			((javax.swing.JScrollBar) bar).setVisible(maximum > view);
		}
	}

	/**
	 * The zoom factor relative to the fit scale after one step in or out: the zoom level nearest
	 * to the current magnification times 1.3 (or over 1.3), snapping to the fit on the way; the
	 * same zoom when already at the end of the levels.
	 */
	static double nextZoom(double zoom, double fitScale, boolean zoomIn) {
		double[] levels = AstroPixelProcessor.zoomLevels;
		double virtual = zoom * fitScale;
		if (zoomIn ? virtual > 0.95 * levels[levels.length - 1] : virtual < 1.05 * levels[0]) {
			return zoom;
		}
		double next = virtual * (zoomIn ? 1.3 : 1 / 1.3);
		int index = 0;
		for (int i = 1; i < levels.length; i++) {
			if (Math.abs((next - levels[i]) / levels[i]) < Math.abs((next - levels[index]) / levels[index])) {
				index = i;
			}
		}
		double target = levels[index] / fitScale;
		if (zoomIn ? (zoom < 0.9999 && target > 1.0) : (zoom > 1.0001 && target < 1.0)) {
			target = 1.0;
		}
		return target;
	}

	/**
	 * Zooms the viewer one step keeping the image point under (x, y) in place, by moving the
	 * scroll bars.
	 */
	static void zoomAt(Component viewer, Adjustable horizontal, Adjustable vertical, int x, int y, boolean zoomIn) {
		boolean windowed = viewer instanceof GlImageViewer;
		double zoom = windowed ? viewZoom : GlFallbackImageViewer.viewZoom;
		double fitScale = windowed ? scale : GlFallbackImageViewer.scale;
		double pointX = (x - (windowed ? viewOffsetX : GlFallbackImageViewer.viewOffsetX)) / zoom;
		double pointY = (y - (windowed ? viewOffsetY : GlFallbackImageViewer.viewOffsetY)) / zoom;
		ThreadPools.zoomScale = nextZoom(ThreadPools.zoomScale, fitScale, zoomIn);
		zoom = fitScale * ThreadPools.zoomScale;
		if (horizontal != null) {
			setValue(horizontal, (int) Math.round(pointX * zoom - x));
		}
		if (vertical != null) {
			setValue(vertical, (int) Math.round(pointY * zoom - y));
		}
	}

	/** Sets a bar's value, first widening its range so the value is kept until the next redraw. */
	static void setValue(Adjustable bar, int value) {
		if (bar.getMaximum() < value + bar.getVisibleAmount()) {
			bar.setMaximum(value + bar.getVisibleAmount());
		}
		bar.setValue(Math.max(0, value));
	}

	/**
	 * Mouse and key handling shared by both OpenGL viewers: a click zooms in (left) or out
	 * (right), the wheel and the +/- keys zoom, a drag pans.
	 */
	static void handleClick(MouseEvent e, Adjustable horizontal, Adjustable vertical, Component viewer) {
		if (image(viewer) != null && (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e))) {
			zoomAt(viewer, horizontal, vertical, e.getX(), e.getY(), SwingUtilities.isLeftMouseButton(e));
			((com.jogamp.opengl.GLAutoDrawable) viewer).display();
		}
	}

	static void handleWheel(MouseWheelEvent e, Adjustable horizontal, Adjustable vertical, Component viewer) {
		if (image(viewer) != null && e.getWheelRotation() != 0) {
			zoomAt(viewer, horizontal, vertical, e.getX(), e.getY(), e.getWheelRotation() < 0);
			((com.jogamp.opengl.GLAutoDrawable) viewer).display();
		}
	}

	static void handleKey(KeyEvent e, Adjustable horizontal, Adjustable vertical, Component viewer) {
		int code = e.getKeyCode();
		boolean zoomIn = code == KeyEvent.VK_PLUS || code == KeyEvent.VK_ADD || code == KeyEvent.VK_EQUALS;
		boolean zoomOut = code == KeyEvent.VK_MINUS || code == KeyEvent.VK_SUBTRACT;
		if (image(viewer) != null && (zoomIn || zoomOut)) {
			zoomAt(viewer, horizontal, vertical, viewer.getWidth() / 2, viewer.getHeight() / 2, zoomIn);
			((com.jogamp.opengl.GLAutoDrawable) viewer).display();
		}
	}

	static void handleDrag(int dx, int dy, Adjustable horizontal, Adjustable vertical, Component viewer) {
		if (ViewerOptions.mouseDragEnabled && horizontal != null && vertical != null) {
			ThreadPools.dragInProgress = true;
			horizontal.setValue(horizontal.getValue() - dx);
			vertical.setValue(vertical.getValue() - dy);
			((com.jogamp.opengl.GLAutoDrawable) viewer).display();
		}
	}

	private static BufferedImage image(Component viewer) {
		return (viewer instanceof GlImageViewer) ? image : GlFallbackImageViewer.image;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		handleClick(e, AstroPixelProcessor.glHorizontalScrollBar, AstroPixelProcessor.glVerticalScrollBar, this);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		handleWheel(e, AstroPixelProcessor.glHorizontalScrollBar, AstroPixelProcessor.glVerticalScrollBar, this);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		handleKey(e, AstroPixelProcessor.glHorizontalScrollBar, AstroPixelProcessor.glVerticalScrollBar, this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		requestFocus();
		dragX = e.getX();
		dragY = e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		handleDrag(e.getX() - dragX, e.getY() - dragY, AstroPixelProcessor.glHorizontalScrollBar, AstroPixelProcessor.glVerticalScrollBar, this);
		dragX = e.getX();
		dragY = e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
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
		return CpuImageViewer.transform(zoom, offsetX, offsetY, inverse);
	}
}

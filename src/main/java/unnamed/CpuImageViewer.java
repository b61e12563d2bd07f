package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The CPU image viewer: the viewport view of AstroPixelProcessor.scrollPane. It draws the shown
 * image at scale * ThreadPools.zoomScale, centred when smaller than the viewport, with the area
 * boxes of the tools on top. Clicks, the wheel and the +/- keys start a ZoomWorker; dragging pans.
 * A render loop thread hands images set with show() to the event thread and runs scheduled
 * repaints until running is cleared, then sets stopped.
 */
public class CpuImageViewer extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

	// the shown image and its description
	public static BufferedImage image;
	public static int imageType;
	public static String imageName;
	public static int imageIndex;
	public static String imageDescription;
	public static int imageWidth;
	public static int imageHeight;

	// fit-to-view scale and the sizes the zoom worker computes from it
	public static double scale = 1.0;
	public static int viewWidth;
	public static int viewHeight;
	public static int scaledImageWidth;
	public static int scaledImageHeight;

	// image to component mapping of the last paint: x = imageX * viewZoom + viewOffsetX
	public static double viewZoom = 1.0;
	public static double viewOffsetX;
	public static double viewOffsetY;

	// render loop
	public volatile boolean running = true;
	public volatile boolean stopped;
	public volatile BufferedImage pendingImage;
	public volatile BufferedImage currentImage;
	public volatile boolean busy;
	private volatile long repaintTime = -1;

	// zoom state driven by ZoomWorker and its runnables
	public SwingWorker zoomTask;
	public int zoomSteps;
	public int horizontalBarHeight;
	public int verticalBarWidth;
	public int verticalValue;
	public int horizontalValue;
	public boolean dragging;
	public boolean keyHandled;
	public boolean zoomFromWheel;
	public boolean zoomComplete;
	public boolean zoomActive;
	public volatile boolean layoutPending;
	public volatile boolean repaintPending;
	public double viewerScaleX;
	public double viewerScaleY;
	public Dimension viewDimension;

	private int dragX;
	private int dragY;

	public CpuImageViewer(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		setBackground(new Color(30, 30, 30));
		setFocusable(true);
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "zoomIn");
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "zoomIn");
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "zoomIn");
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomOut");
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "zoomOut");
		getActionMap().put("zoomIn", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				keyZoom(-1);
			}
		});
		getActionMap().put("zoomOut", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				keyZoom(1);
			}
		});
		Thread renderLoop = new Thread(this::renderLoop, "CPU image viewer");
		renderLoop.setDaemon(true);
		renderLoop.start();
	}

	private void renderLoop() {
		while (running) {
			BufferedImage next = pendingImage;
			if (next != null) {
				busy = true;
				pendingImage = null;
				currentImage = next;
				SwingUtilities.invokeLater(() -> refresh(true));
				busy = false;
			}
			if (repaintTime >= 0 && System.currentTimeMillis() >= repaintTime) {
				repaintTime = -1;
				repaint();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		currentImage = null;
		stopped = true;
	}

	/**
	 * Shows an image; the render loop picks it up. Zoom and scroll position are kept.
	 */
	public void show(BufferedImage newImage, int type, String name, int index, String description) {
		image = newImage;
		imageType = type;
		imageName = name;
		imageIndex = index;
		imageDescription = description;
		pendingImage = newImage;
	}

	public void scheduleRepaint(int delay) {
		repaintTime = System.currentTimeMillis() + delay;
	}

	public void cancelRepaint() {
		repaintTime = -1;
	}

	/**
	 * Takes the focus so the zoom keys reach the viewer, and redraws.
	 */
	public void activate() {
		requestFocusInWindow();
		repaint();
	}

	/**
	 * Recomputes the fit scale from the viewport and resizes the view to the zoomed image. With
	 * restoreScroll, once a viewer switch has set ThreadPools.restoreScrollPending, the scroll bars
	 * are put back at ThreadPools' saved ratios.
	 */
	public void refresh(boolean restoreScroll) {
		if (currentImage == null || AstroPixelProcessor.scrollPane == null) {
			repaint();
			return;
		}
		imageWidth = currentImage.getWidth();
		imageHeight = currentImage.getHeight();
		viewWidth = AstroPixelProcessor.scrollPane.getWidth();
		viewHeight = AstroPixelProcessor.scrollPane.getHeight();
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		scale = Math.min((double) viewWidth / imageWidth, (double) viewHeight / imageHeight);
		scaledImageWidth = (int) (scale * ThreadPools.zoomScale * imageWidth);
		scaledImageHeight = (int) (scale * ThreadPools.zoomScale * imageHeight);
		setPreferredSize(new Dimension(scaledImageWidth, scaledImageHeight));
		revalidate();
		if (restoreScroll && ThreadPools.restoreScrollPending) {
			ThreadPools.restoreScrollPending = false;
			SwingUtilities.invokeLater(() -> {
				setBar(AstroPixelProcessor.cpuHorizontalScrollBar, ThreadPools.horizontalScrollRatio);
				setBar(AstroPixelProcessor.cpuVerticalScrollBar, ThreadPools.verticalScrollRatio);
			});
		}
		repaint();
	}

	private static void setBar(javax.swing.JScrollBar bar, double ratio) {
		if (bar != null) {
			bar.setValue((int) Math.round(ratio * (bar.getMaximum() - bar.getVisibleAmount())));
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage shown = currentImage;
		if (shown != null) {
			viewZoom = scale * ThreadPools.zoomScale;
			int w = (int) (viewZoom * shown.getWidth());
			int h = (int) (viewZoom * shown.getHeight());
			viewOffsetX = Math.max(0, (getWidth() - w) / 2);
			viewOffsetY = Math.max(0, (getHeight() - h) / 2);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(shown, (int) viewOffsetX, (int) viewOffsetY, w, h, null);
			paintBoxes(g2);
		}
		repaintPending = false;
	}

	/**
	 * Draws the tools' area boxes, stored in viewer coordinates in slots 4-7, coloured by the
	 * score in slot 8: green up to 1, yellow above 1, red above 2; the box being dragged white.
	 */
	static void paintBoxes(Graphics2D g2) {
		g2.setStroke(new BasicStroke(1.5f));
		for (double[] box : boxes()) {
			g2.setColor(boxColor(box[8]));
			g2.drawRect((int) box[4], (int) box[6], (int) (box[5] - box[4]), (int) (box[7] - box[6]));
		}
	}

	/** The area boxes to draw, with the box being dragged last (score -1). */
	static List<double[]> boxes() {
		List<double[]> boxes = new ArrayList<>();
		if (ThreadPools.areaBoxes != null) {
			for (Object entry : ThreadPools.areaBoxes.toArray()) {
				boxes.add((double[]) entry);
			}
		}
		if (ThreadPools.dragging) {
			boxes.add(new double[] { 0, 0, 0, 0, ThreadPools.minX, ThreadPools.maxX, ThreadPools.minY, ThreadPools.maxY, -1 });
		}
		return boxes;
	}

	static Color boxColor(double score) {
		if (score < 0) {
			return Color.WHITE;
		}
		if (score > 2) {
			return Color.RED;
		}
		return score > 1 ? Color.YELLOW : Color.GREEN;
	}

	/**
	 * The image to viewer mapping for the given zoom and offsets, or with inverse its inverse,
	 * which takes viewer coordinates to image pixels.
	 */
	public static AffineTransform transform(double zoom, double offsetX, double offsetY, boolean inverse) {
		if (inverse) {
			return new AffineTransform(1.0 / zoom, 0, 0, 1.0 / zoom, -offsetX / zoom, -offsetY / zoom);
		}
		return new AffineTransform(zoom, 0, 0, zoom, offsetX, offsetY);
	}

	private void startZoom(MouseEvent e, int wheelRotation) {
		if (currentImage == null) {
			return;
		}
		// the zoom keeps the point under the mouse at the same relative place
		AstroPixelProcessor.horizontalZoomPoint = Math.min(Math.max(e.getX() - viewOffsetX, 0), scaledImageWidth);
		AstroPixelProcessor.verticalZoomPoint = Math.min(Math.max(e.getY() - viewOffsetY, 0), scaledImageHeight);
		zoomActive = true;
		zoomTask = new ZoomWorker(this, e, wheelRotation, false, 1.0);
		zoomTask.execute();
	}

	private void keyZoom(int direction) {
		keyHandled = true;
		zoomFromWheel = true;
		java.awt.Rectangle visible = getVisibleRect();
		startZoom(new MouseWheelEvent(this, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
				visible.x + visible.width / 2, visible.y + visible.height / 2, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, direction), direction);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!dragging && (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e))) {
			startZoom(e, 0);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.getWheelRotation() != 0) {
			ThreadPools.wheelInProgress = true;
			zoomFromWheel = true;
			startZoom(e, e.getWheelRotation());
			ThreadPools.wheelInProgress = false;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		requestFocusInWindow();
		dragging = false;
		dragX = e.getXOnScreen();
		dragY = e.getYOnScreen();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!ViewerOptions.mouseDragEnabled || AstroPixelProcessor.cpuHorizontalScrollBar == null) {
			return;
		}
		dragging = true;
		ThreadPools.dragInProgress = true;
		AstroPixelProcessor.cpuHorizontalScrollBar.setValue(AstroPixelProcessor.cpuHorizontalScrollBar.getValue() - (e.getXOnScreen() - dragX));
		AstroPixelProcessor.cpuVerticalScrollBar.setValue(AstroPixelProcessor.cpuVerticalScrollBar.getValue() - (e.getYOnScreen() - dragY));
		dragX = e.getXOnScreen();
		dragY = e.getYOnScreen();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (dragging) {
			ThreadPools.dragInProgress = false;
			scheduleRepaint(25);
		}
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
}

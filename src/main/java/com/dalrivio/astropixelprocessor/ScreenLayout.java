/*
 * Holds, in static fields, the size, position and screen of three windows: the main window, the
 * frame list window and the detached image viewer (OpenGL or CPU). computeLayout enumerates the
 * screens once and splits the default screen's usable area according to which windows are
 * detached. The create and show methods read those fields to build and place windows.
 * saveWindowLayout copies live window geometry back into them, and restoreWindowLayout reapplies
 * it. The frame list and viewer swap methods move panels between the main window and their own
 * windows; switchImageViewer carries the displayed image and any queued calibration across the
 * swap.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import unnamed.CalibrationState;
import unnamed.CpuImageViewer;
import unnamed.CpuViewerWindowListener;
import unnamed.FrameListWindowListener;
import unnamed.GlFallbackImageViewer;
import unnamed.GlImageViewer;
import unnamed.GlViewerWindowListener;
import unnamed.ImageViewerSwitcher;
import unnamed.ThreadPools;
import unnamed.ViewerOptions;

public class ScreenLayout {

	/**
	 * Minimum applied to both detached viewer windows when they are created.
	 */
	public static final Dimension VIEWER_MINIMUM_SIZE = new Dimension(640, 400);
	/**
	 * Minimum for the detached frame list window; its height of 200 is also the floor
	 * computeLayout gives the frame list.
	 */
	public static final Dimension FRAMELIST_MINIMUM_SIZE = new Dimension(640, 200);
	
	/**
	 * Filled only by computeLayout's first call; every create method indexes into this array, so
	 * computeLayout must have run before any window is built.
	 */
	public static GraphicsDevice[] screenDevices;
	public static GraphicsDevice defaultScreenDevice;
	public static int screenDeviceCount;
	/**
	 * Default screen minus its insets; null means computeLayout has not run yet, which the show
	 * methods check before placing windows.
	 */
	public static Rectangle usableScreenBounds;
	/**
	 * Bounding box of every screen's bounds; for two 1920x1080 screens side by side this is
	 * 3840x1080.
	 */
	public static Rectangle allScreensBounds;
	
	/**
	 * Index into screenDevices used by createMainWindow; saveMainWindowLayout updates it by
	 * matching the window's device ID string and leaves it unchanged when nothing matches.
	 */
	public static int mainScreenIndex;
	public static int mainWindowX;
	public static int mainWindowY;
	public static int mainWindowWidth;
	public static int mainWindowHeight;
	
	/**
	 * Same role as mainScreenIndex, for the frame list window; read by ensureFrameListWindow and
	 * updated only while the frame list is detached.
	 */
	public static int frameListScreenIndex;
	public static int frameListX;
	public static int frameListY;
	public static int frameListWidth;
	public static int frameListHeight;
	
	/* 0 = OpenGL viewer window, 1 = CPU viewer window */
	public static int activeViewerKind;
	/**
	 * Screen index used when either viewer window is created.
	 */
	public static int viewerScreenIndex;
	public static int viewerX;
	public static int viewerY;
	public static int viewerWidth;
	public static int viewerHeight;
	
	/**
	 * True while setFrameListFloating or switchImageViewer is running; it is cleared only when the
	 * method reaches its end.
	 */
	public static boolean viewerSwapInProgress = false;
		
	/**
	 * Takes the default screen's bounds and shrinks them by the screen insets, such as a taskbar.
	 * For example, 1920x1080 at the origin with a 40 px bottom inset gives x 0, y 0, width 1920,
	 * height 1040.
	 */
	private static Rectangle computeUsableScreenBounds() {
		GraphicsConfiguration graphicsConfig;
		Rectangle screenBounds;
		Insets screenInsets;
			
		graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		screenBounds = graphicsConfig.getBounds();
		screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfig);
		screenBounds.x += screenInsets.left;
		screenBounds.y += screenInsets.top;
		screenBounds.width -= screenInsets.left + screenInsets.right;
		screenBounds.height -= screenInsets.top + screenInsets.bottom;
		
		return screenBounds;
	}
	
	/**
	 * Splits the usable area of the default screen four ways by the two detached flags. A detached
	 * frame list gets a full-width strip along the bottom, and a detached viewer gets the right
	 * part beside the main window. A window that stays attached gets zero size. Example with both
	 * detached on 1920x1040: frame list 1920x260 at y 780, main window 960x780 at x 0, viewer
	 * 960x780 at x 960.
	 */
	public static void computeLayout(boolean frameListDetached, boolean viewerDetached) {
		GraphicsConfiguration graphicsConfig;
		Rectangle screenBounds;
		
		// Screen enumeration and the usable bounds are computed on the first call only; later
		// calls reuse the cached bounds, so a screen change afterwards is not picked up here.
		if (usableScreenBounds == null) {
			try {
				
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				defaultScreenDevice = ge.getDefaultScreenDevice();
				screenDevices = ge.getScreenDevices();
				screenDeviceCount = screenDevices.length;

				allScreensBounds = new Rectangle();
				// Accumulates the bounding rectangle of every screen's default configuration.
				for (int i = 0; i < screenDeviceCount; ++i) {	
					graphicsConfig = screenDevices[i].getDefaultConfiguration();
					screenBounds = graphicsConfig.getBounds();
					allScreensBounds = allScreensBounds.union(screenBounds);
				}
				
			}
			catch(HeadlessException e) {
				e.printStackTrace();
			}
			// Computed even when enumeration failed; all computed positions lie on the default
			// screen.
			usableScreenBounds = computeUsableScreenBounds();
		}
		
		if (frameListDetached && viewerDetached) {
			/* frame list window */
			frameListHeight = (int)(0.25*usableScreenBounds.height);
			// A quarter of the height is used, but never less than the window's minimum of 200 px;
			// any usable height below 804 gives 200.
			if (frameListHeight <= FRAMELIST_MINIMUM_SIZE.height) {
				frameListHeight = FRAMELIST_MINIMUM_SIZE.height;
			}
			// The frame list spans the full usable width and sits flush with the bottom edge.
			frameListWidth = usableScreenBounds.width;
			frameListX = usableScreenBounds.x;
			frameListY = usableScreenBounds.y + usableScreenBounds.height - frameListHeight;
						
			/* main window */
			mainWindowHeight = usableScreenBounds.height - frameListHeight;
			// Half the width, but at least 640 px; with a usable width of 1200 the main window
			// gets 640 and the viewer the remaining 560 at x + 640.
			mainWindowWidth = (int)(0.5*usableScreenBounds.width);
			if (mainWindowWidth < 640) {
				mainWindowWidth = 640;
			}
			mainWindowX = usableScreenBounds.x;
			mainWindowY = usableScreenBounds.y;
			
			/* viewer window */
			viewerWidth = usableScreenBounds.width - mainWindowWidth;
			viewerHeight = mainWindowHeight;
			// Equal to x plus mainWindowWidth, so the viewer starts right where the main window
			// ends.
			viewerX = usableScreenBounds.x + usableScreenBounds.width - viewerWidth;
			viewerY = usableScreenBounds.y;
		}
		else if (frameListDetached && !viewerDetached) {
			/* frame list window */
			frameListHeight = (int)(0.25 * usableScreenBounds.height);
			if (frameListHeight <= FRAMELIST_MINIMUM_SIZE.height) {
				frameListHeight = FRAMELIST_MINIMUM_SIZE.height;
			}
			frameListWidth = usableScreenBounds.width;
			frameListX = usableScreenBounds.x;
			frameListY = usableScreenBounds.y + usableScreenBounds.height - frameListHeight;
						
			/* main window */
			mainWindowHeight = usableScreenBounds.height - frameListHeight;
			// With the viewer attached, the main window takes the full width above the frame list.
			mainWindowWidth = usableScreenBounds.width;
			if (mainWindowWidth < 640) {
				mainWindowWidth = 640;
			}
			mainWindowX = usableScreenBounds.x;
			mainWindowY = usableScreenBounds.y;
			
			/* viewer window */
			viewerWidth = 0;
			viewerHeight = 0;
			// With zero width this places the unused viewer at the right edge of the usable area.
			viewerX = usableScreenBounds.x + usableScreenBounds.width - viewerWidth;
			viewerY = usableScreenBounds.y;
		}
		else if (!frameListDetached && viewerDetached) {
			/* frame list window */
			frameListHeight = 0;
			frameListWidth = 0;
			frameListX = usableScreenBounds.x;
			// With zero height this is the bottom edge, and the main window below gets the full
			// usable height.
			frameListY = usableScreenBounds.y + usableScreenBounds.height - frameListHeight;
						
			/* main window */
			mainWindowHeight = usableScreenBounds.height - frameListHeight;
			mainWindowWidth = (int)(0.5*usableScreenBounds.width);
			if (mainWindowWidth < 640) {
				mainWindowWidth = 640;
			}
			mainWindowX = usableScreenBounds.x;
			mainWindowY = usableScreenBounds.y;
				
			/* viewer window */
			viewerWidth = usableScreenBounds.width - mainWindowWidth;
			viewerHeight = mainWindowHeight;
			viewerX = usableScreenBounds.x + usableScreenBounds.width - viewerWidth;
			viewerY = usableScreenBounds.y;
		}
		else if (!frameListDetached && !viewerDetached) {
			/* frame list window */
			frameListHeight = 0;
			frameListWidth = 0;
			frameListX = usableScreenBounds.x;
			frameListY = usableScreenBounds.y + usableScreenBounds.height - frameListHeight;
						
			/* main window */
			mainWindowHeight = usableScreenBounds.height - frameListHeight;
			mainWindowWidth = usableScreenBounds.width;
			if (mainWindowWidth < 640) {
				mainWindowWidth = 640;
			}
			mainWindowX = usableScreenBounds.x;
			mainWindowY = usableScreenBounds.y;
				
			/* viewer window */
			viewerWidth = 0;
			viewerHeight = 0;
			viewerX = usableScreenBounds.x + usableScreenBounds.width - viewerWidth;
			viewerY = usableScreenBounds.y;
		}
	}
		
	/**
	 * Copies the current geometry of the main window, then the frame list, then the viewer into
	 * the static fields that restoreWindowLayout and the create methods read.
	 */
	public static void saveWindowLayout() {
		saveMainWindowLayout();
		saveFrameListLayout();
		saveViewerLayout();
	}
		
	private static void saveMainWindowLayout() {
		String windowScreenId;
		
		// The window's screen is found by comparing device ID strings against the enumerated
		// devices.
		windowScreenId = AstroPixelProcessor.mainWindow.getGraphicsConfiguration().getDevice().getIDstring();
		for (int i = 0; i < screenDeviceCount; ++i) {
			if (screenDevices[i].getIDstring().equals(windowScreenId)) {
				mainScreenIndex = i;
				break;
			}
		}
			
		mainWindowWidth = AstroPixelProcessor.mainWindow.getWidth();
		mainWindowHeight = AstroPixelProcessor.mainWindow.getHeight();
		mainWindowX = AstroPixelProcessor.mainWindow.getLocation().x;
		mainWindowY = AstroPixelProcessor.mainWindow.getLocation().y;
	}
	
	private static void saveFrameListLayout() {
		String windowScreenId;
		
		// The fields are left untouched while the frame list is attached, so earlier values
		// survive.
		if (AstroPixelProcessor.frameListDetached) {
			windowScreenId = AstroPixelProcessor.frameListWindow.getGraphicsConfiguration().getDevice().getIDstring();
			for (int i = 0; i < screenDeviceCount; ++i) {
				if (screenDevices[i].getIDstring().equals(windowScreenId)) {
					frameListScreenIndex = i;
					break;
				}
			}
				
			frameListWidth = AstroPixelProcessor.frameListWindow.getWidth();
			frameListHeight = AstroPixelProcessor.frameListWindow.getHeight();
			frameListX = AstroPixelProcessor.frameListWindow.getLocation().x;
			frameListY = AstroPixelProcessor.frameListWindow.getLocation().y;
		}
	}
	
	private static void saveViewerLayout() {
		String windowScreenId;
		GraphicsConfiguration graphicsConfig = null;
		
		if (AstroPixelProcessor.imageViewerDetached) {
			// The window to read is chosen by glEnabled alone, so that window must exist whenever
			// the viewer is detached.
			if (AstroPixelProcessor.glEnabled) {
				graphicsConfig = AstroPixelProcessor.glViewerWindow.getGraphicsConfiguration();
			}
			else {
				graphicsConfig = AstroPixelProcessor.cpuViewerWindow.getGraphicsConfiguration();
			}

			windowScreenId = graphicsConfig.getDevice().getIDstring();
			for (int i = 0; i < screenDeviceCount; ++i) {
				if (screenDevices[i].getIDstring().equals(windowScreenId)) {
					viewerScreenIndex = i;
					break;
				}
			}
		
			// The kind is recorded so restoreWindowLayout later resizes the matching window.
			if (AstroPixelProcessor.glEnabled) {
				activeViewerKind = 0;
				viewerWidth = AstroPixelProcessor.glViewerWindow.getWidth();
				viewerHeight = AstroPixelProcessor.glViewerWindow.getHeight();
				viewerX = AstroPixelProcessor.glViewerWindow.getLocation().x;
				viewerY = AstroPixelProcessor.glViewerWindow.getLocation().y;
			}
			else {
				activeViewerKind = 1;
				viewerWidth = AstroPixelProcessor.cpuViewerWindow.getWidth();
				viewerHeight = AstroPixelProcessor.cpuViewerWindow.getHeight();
				viewerX = AstroPixelProcessor.cpuViewerWindow.getLocation().x;
				viewerY = AstroPixelProcessor.cpuViewerWindow.getLocation().y;
			}
		}
	}
	
	/**
	 * Builds the main window on the screen at mainScreenIndex and gives it the size and position
	 * held in the fields, which computeLayout or saveWindowLayout must have set.
	 */
	public static void createMainWindow() {
		
		AstroPixelProcessor.mainWindow = new JFrame(screenDevices[mainScreenIndex].getDefaultConfiguration());
		// The minimum stays within the sizes computeLayout gives, so on a small screen the window
		// does not grow over the viewer and frame list windows.
		AstroPixelProcessor.mainWindow.setMinimumSize(new Dimension(640, 400));
		AstroPixelProcessor.mainWindow.setPreferredSize(new Dimension(800, 600));
		AstroPixelProcessor.mainWindow.setSize(new Dimension(ScreenLayout.mainWindowWidth, ScreenLayout.mainWindowHeight));
		AstroPixelProcessor.mainWindow.setLocation(ScreenLayout.mainWindowX, ScreenLayout.mainWindowY);
	}
	
	/**
	 * Creates the frame list window once and reuses it until setFrameListFloating disposes it;
	 * each call reapplies the stored size and position. The close button does nothing by itself,
	 * so closing is left to the registered listeners.
	 */
	private static void ensureFrameListWindow() {
		
		if (AstroPixelProcessor.frameListWindow == null) {
			AstroPixelProcessor.frameListWindow = new JFrame("Astro Pixel Processor frame list panel", screenDevices[frameListScreenIndex].getDefaultConfiguration());
			AstroPixelProcessor.frameListWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			AstroPixelProcessor.frameListWindow.setMinimumSize(FRAMELIST_MINIMUM_SIZE);
			AstroPixelProcessor.frameListWindow.setIconImage(AstroPixelProcessor.appIcon);
		}
		AstroPixelProcessor.frameListWindow.setSize(new Dimension(ScreenLayout.frameListWidth, ScreenLayout.frameListHeight));
		AstroPixelProcessor.frameListWindow.setLocation(ScreenLayout.frameListX, ScreenLayout.frameListY);
	}
	
	/**
	 * Puts the frame list panel in place for the current detached state: inside its own window
	 * with fresh listeners, or back as the second component of mainSplitPane at the saved divider
	 * location.
	 */
	public static void attachFrameList() {
		
		if (AstroPixelProcessor.frameListDetached) {
			FrameListWindowListener listenerFrameList = new FrameListWindowListener();
			ensureFrameListWindow();
			AstroPixelProcessor.frameListWindow.add(AstroPixelProcessor.frameListPanel);
			AstroPixelProcessor.frameListWindow.addWindowListener(listenerFrameList);
			AstroPixelProcessor.frameListWindow.addWindowFocusListener(listenerFrameList);
			AstroPixelProcessor.frameListWindow.addWindowStateListener(listenerFrameList);
			// Moving the divider to the main window's height and hiding it collapses the split
			// pane's empty second part.
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.mainWindow.getHeight());
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
		}
		else {
			AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.frameListPanel);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.frameListDividerLocation);
		}
	}
	
	/**
	 * Moves the frame list panel between mainSplitPane and its own window. When docking, the
	 * window is disposed and its reference cleared, so the next floating call builds a new one.
	 * The panel is put back in the split pane only when mainLayoutLocked is false.
	 */
	public static void setFrameListFloating(boolean floating) {
		
		viewerSwapInProgress = true;
		if (floating) {
			AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.frameListPanel);
			ensureFrameListWindow();
			AstroPixelProcessor.frameListWindow.add(AstroPixelProcessor.frameListPanel);
			FrameListWindowListener listenerFrameList = new FrameListWindowListener();
			AstroPixelProcessor.frameListWindow.addWindowListener(listenerFrameList);
			AstroPixelProcessor.frameListWindow.addWindowFocusListener(listenerFrameList);
			AstroPixelProcessor.frameListWindow.addWindowStateListener(listenerFrameList);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.mainWindow.getHeight());
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
			AstroPixelProcessor.frameListWindow.setVisible(true);
		}
		else {
			AstroPixelProcessor.frameListWindow.removeAll();
			AstroPixelProcessor.frameListWindow.dispose();
			AstroPixelProcessor.frameListWindow = null;
			if (!AstroPixelProcessor.mainLayoutLocked) {
				AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.frameListPanel);
				AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.frameListDividerLocation);
				// The 24 px divider matches the size showMainWindow gives the viewer split pane.
				AstroPixelProcessor.mainSplitPane.setDividerSize(24);
			}
		}
		viewerSwapInProgress = false;
	}
	
	/**
	 * Replaces the current image viewer with the other placement: true tears down the embedded
	 * viewer and opens a viewer window, false tears down the window and rebuilds the embedded one.
	 * OpenGL is used when glAvailable and glEnabled both hold; otherwise the CPU viewer is used.
	 * The image shown before the swap, with its type, name, index and description, is shown again
	 * in the new viewer.
	 */
	public static void switchImageViewer(boolean detachViewer) {
		// These defaults are never passed on, because show is called only when an image was
		// captured, which also overwrites them.
		boolean resubmitCalibration = false;
		BufferedImage imageBeforeSwap = null;
		int imageTypeBeforeSwap = 1;
		String imageNameBeforeSwap = null;
		int imageIndexBeforeSwap = 0;
		String imageDescriptionBeforeSwap = null;		
						
		// An unfinished calibration task is cancelled. It is resubmitted afterwards only if it had
		// neither started nor finished, that is, while it was still queued; a task already running
		// is cancelled for good. Its self-registration as property listener is removed too.
		if ((ThreadPools.calibrationTask != null) && !ThreadPools.calibrationTask.isDone()) {
			if (!ThreadPools.calibrationTask.started && !ThreadPools.calibrationTask.finished) {
				resubmitCalibration = true;
			}
			ThreadPools.calibrationTask.cancel(true);
			ThreadPools.calibrationTask.removePropertyChangeListener(ThreadPools.calibrationTask);
		}
		
		viewerSwapInProgress = true;
		if (detachViewer) {
			if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
				// The image is read from the old viewer's static fields before teardown so it can
				// be handed to the new viewer.
				if (GlFallbackImageViewer.image != null) {
					imageBeforeSwap = GlFallbackImageViewer.image;
					imageTypeBeforeSwap = GlFallbackImageViewer.imageType;
					imageNameBeforeSwap = GlFallbackImageViewer.imageName;
					imageIndexBeforeSwap = GlFallbackImageViewer.imageIndex;
					imageDescriptionBeforeSwap = GlFallbackImageViewer.imageDescription;
				}
				if (ThreadPools.fallbackViewer != null) {
					ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.fallbackViewer);
					ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.fallbackViewer);
					ThreadPools.fallbackViewer.removeMouseWheelListener(ThreadPools.fallbackViewer);
					ThreadPools.fallbackViewer.removeGLEventListener(ThreadPools.fallbackViewer);
					if (ViewerOptions.mouseDragEnabled) {
						ThreadPools.fallbackViewer.removeMouseListener(ThreadPools.viewerMouseListener);
						ThreadPools.fallbackViewer.removeMouseMotionListener(ThreadPools.viewerMouseListener);
					}
					// Scroll bars are unhooked only when both a scroll listener and the bar exist,
					// then the listener reference is dropped.
					if ((GlFallbackImageViewer.scrollListener != null) && (AstroPixelProcessor.cpuHorizontalScrollBar != null)) {
						AstroPixelProcessor.cpuHorizontalScrollBar.removeAdjustmentListener(GlFallbackImageViewer.scrollListener);
						AstroPixelProcessor.cpuHorizontalScrollBar = null;
					}
					if ((GlFallbackImageViewer.scrollListener != null) && (AstroPixelProcessor.cpuVerticalScrollBar != null)) {
						AstroPixelProcessor.cpuVerticalScrollBar.removeAdjustmentListener(GlFallbackImageViewer.scrollListener);
						AstroPixelProcessor.cpuVerticalScrollBar = null;
					}
					if (GlFallbackImageViewer.scrollListener != null) {
						GlFallbackImageViewer.scrollListener = null;
					}
					// The split ratio is divider over usable width; with width 1224, divider size
					// 24 and divider at 600 it is 600/1200 = 0.5, later restored by
					// showMainWindow.
					AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
					AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
					AstroPixelProcessor.viewerSplitRatio = (double)AstroPixelProcessor.viewerSplitDivider/(double)(AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
					AstroPixelProcessor.rightPanel.removeComponentListener(AstroPixelProcessor.viewerResizeListener);
					AstroPixelProcessor.rightPanel.removeAll();
					ThreadPools.fallbackViewer = null;
					AstroPixelProcessor.cpuHorizontalScrollBar = null;
					AstroPixelProcessor.cpuVerticalScrollBar = null;
				}
				// createOpenGlViewer is called on both paths; on this detach path the new viewer
				// is ThreadPools.glViewer, shown in its own window.
				ImageViewerSwitcher.createOpenGlViewer();
				showGlViewer();
				if (imageBeforeSwap != null) {
					ThreadPools.glViewer.show(imageBeforeSwap, imageTypeBeforeSwap, imageNameBeforeSwap, imageIndexBeforeSwap, imageDescriptionBeforeSwap);
				}
			}				
			else {
				if (CpuImageViewer.image != null) {
					imageBeforeSwap = CpuImageViewer.image;
					imageTypeBeforeSwap = CpuImageViewer.imageType;
					imageNameBeforeSwap = CpuImageViewer.imageName;
					imageIndexBeforeSwap = CpuImageViewer.imageIndex;
					imageDescriptionBeforeSwap = CpuImageViewer.imageDescription;
				}
				if (ThreadPools.cpuViewer != null) {
					ThreadPools.cpuViewer.removeMouseListener(ThreadPools.cpuViewer);
					ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.cpuViewer);
					ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
					if (ViewerOptions.mouseDragEnabled) {
						ThreadPools.cpuViewer.removeMouseListener(ThreadPools.viewerMouseListener);
						ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.viewerMouseListener);
					}
					// When a CPU viewer exists, both CPU scroll bars are expected to be non-null
					// here.
					AstroPixelProcessor.cpuHorizontalScrollBar.removeAdjustmentListener(ThreadPools.cpuScrollListener);
					AstroPixelProcessor.cpuVerticalScrollBar.removeAdjustmentListener(ThreadPools.cpuScrollListener);
					AstroPixelProcessor.rightPanel.removeAll();
					AstroPixelProcessor.cpuHorizontalScrollBar = null;
					AstroPixelProcessor.cpuVerticalScrollBar = null;
					AstroPixelProcessor.cpuImageCache = null;
					// Stops the CPU viewer's work and clears its images, then polls its stopped
					// flag every millisecond, ignoring interrupts, until it reports stopped; the
					// calling thread blocks until then.
					ThreadPools.cpuViewer.running = false;
					CpuImageViewer.image = null;
					ThreadPools.cpuViewer.pendingImage = null;
					while (!ThreadPools.cpuViewer.stopped) {
						try {
							Thread.sleep(1);
						}
						catch (InterruptedException e) {
						}
					}
					ThreadPools.cpuViewer = null;
					AstroPixelProcessor.rightPanel.removeComponentListener(AstroPixelProcessor.viewerResizeListener);
					AstroPixelProcessor.rightPanel.removeAll();
					// The split ratio is measured after the panel is emptied, using the same
					// formula as the OpenGL path.
					AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
					AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
					AstroPixelProcessor.viewerSplitRatio = (double)AstroPixelProcessor.viewerSplitDivider/(double)(AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
				}
				// The new CPU viewer is created, its window sized and shown, and then the captured
				// image is displayed.
				ImageViewerSwitcher.createCpuViewer();
				showCpuViewer();
				if (imageBeforeSwap != null) {
					ThreadPools.cpuViewer.show(imageBeforeSwap, imageTypeBeforeSwap, imageNameBeforeSwap, imageIndexBeforeSwap, imageDescriptionBeforeSwap);
				}
			}
		}
		else {
			if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
				if (GlImageViewer.image != null) {
					imageBeforeSwap = GlImageViewer.image;
					imageTypeBeforeSwap = GlImageViewer.imageType;
					imageNameBeforeSwap = GlImageViewer.imageName;
					imageIndexBeforeSwap = GlImageViewer.imageIndex;
					imageDescriptionBeforeSwap = GlImageViewer.imageDescription;
				}
				if (ThreadPools.glViewer != null) {
					ThreadPools.glViewer.removeMouseListener(ThreadPools.glViewer);
					ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.glViewer);
					ThreadPools.glViewer.removeMouseWheelListener(ThreadPools.glViewer);
					ThreadPools.glViewer.removeGLEventListener(ThreadPools.glViewer);
					if (ViewerOptions.mouseDragEnabled) {
						ThreadPools.glViewer.removeMouseListener(ThreadPools.viewerMouseListener);
						ThreadPools.glViewer.removeMouseMotionListener(ThreadPools.viewerMouseListener);
					}
					if ((GlImageViewer.scrollListener != null) && (AstroPixelProcessor.glHorizontalScrollBar != null)) {
						AstroPixelProcessor.glHorizontalScrollBar.removeAdjustmentListener(GlImageViewer.scrollListener);
						AstroPixelProcessor.glHorizontalScrollBar = null;
					}
					if ((GlImageViewer.scrollListener != null) && (AstroPixelProcessor.glVerticalScrollBar != null)) {
						AstroPixelProcessor.glVerticalScrollBar.removeAdjustmentListener(GlImageViewer.scrollListener);
						AstroPixelProcessor.glVerticalScrollBar = null;
					}
					if (GlImageViewer.scrollListener != null) {
						GlImageViewer.scrollListener = null;
					}
					AstroPixelProcessor.rightPanel.removeAll();
					// The OpenGL viewer is destroyed before its window is emptied and disposed.
					// glViewerWindow keeps its reference, so restoreWindowLayout can still find it
					// non-null.
					ThreadPools.glViewer.destroy();
					ThreadPools.glViewer = null;
					AstroPixelProcessor.glViewerWindow.removeComponentListener(AstroPixelProcessor.viewerResizeListener);
					AstroPixelProcessor.glViewerWindow.removeAll();
					AstroPixelProcessor.glHorizontalScrollBar = null;
					AstroPixelProcessor.glVerticalScrollBar = null;
					AstroPixelProcessor.glViewerWindow.dispose();
				}
				// On this attach path the recreated viewer is read from
				// ThreadPools.fallbackViewer, so createOpenGlViewer must have filled it.
				ImageViewerSwitcher.createOpenGlViewer();
				if (imageBeforeSwap != null) {
					ThreadPools.fallbackViewer.show(imageBeforeSwap, imageTypeBeforeSwap, imageNameBeforeSwap, imageIndexBeforeSwap, imageDescriptionBeforeSwap);
				}
			}
			else {
				if (CpuImageViewer.image != null) {
					imageBeforeSwap = CpuImageViewer.image;
					imageTypeBeforeSwap = CpuImageViewer.imageType;
					imageNameBeforeSwap = CpuImageViewer.imageName;
					imageIndexBeforeSwap = CpuImageViewer.imageIndex;
					imageDescriptionBeforeSwap = CpuImageViewer.imageDescription;
				}
				if (ThreadPools.cpuViewer != null) {
					ThreadPools.cpuViewer.removeMouseListener(ThreadPools.cpuViewer);
					ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.cpuViewer);
					ThreadPools.cpuViewer.removeMouseWheelListener(ThreadPools.cpuViewer);
					if (ViewerOptions.mouseDragEnabled) {
						ThreadPools.cpuViewer.removeMouseListener(ThreadPools.viewerMouseListener);
						ThreadPools.cpuViewer.removeMouseMotionListener(ThreadPools.viewerMouseListener);
					}
					AstroPixelProcessor.cpuHorizontalScrollBar.removeAdjustmentListener(ThreadPools.cpuScrollListener);
					AstroPixelProcessor.cpuVerticalScrollBar.removeAdjustmentListener(ThreadPools.cpuScrollListener);
					AstroPixelProcessor.rightPanel.removeAll();
					AstroPixelProcessor.cpuHorizontalScrollBar = null;
					AstroPixelProcessor.cpuVerticalScrollBar = null;
					AstroPixelProcessor.cpuImageCache = null;
					ThreadPools.cpuViewer.running = false;
					CpuImageViewer.image = null;
					ThreadPools.cpuViewer.pendingImage = null;
					while (!ThreadPools.cpuViewer.stopped) {
						try {
							Thread.sleep(1);
						}
						catch (InterruptedException e) {
						}
					}
					ThreadPools.cpuViewer = null;
					// The CPU viewer window is emptied and disposed, and the new embedded CPU
					// viewer is then built by createCpuViewer.
					AstroPixelProcessor.cpuViewerWindow.removeComponentListener(AstroPixelProcessor.viewerResizeListener);
					AstroPixelProcessor.cpuViewerWindow.removeAll();
					AstroPixelProcessor.cpuViewerWindow.dispose();
				}
				ImageViewerSwitcher.createCpuViewer();
				if (imageBeforeSwap != null) {
					ThreadPools.cpuViewer.show(imageBeforeSwap, imageTypeBeforeSwap, imageNameBeforeSwap, imageIndexBeforeSwap, imageDescriptionBeforeSwap);
				}
			}
		}
		
		imageBeforeSwap = null;
		imageNameBeforeSwap = null;
		imageDescriptionBeforeSwap = null;
		
		if (resubmitCalibration) {
			// The queued task is rebuilt from the arguments and file held in CalibrationState,
			// re-registered as its own property listener and submitted to the executor after the
			// swap is complete.
			ThreadPools.calibrationTask = new CalibrationState(CalibrationState.args, false, CalibrationState.file, false);
			ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
			ThreadPools.executor.submit(ThreadPools.calibrationTask);
		}
		viewerSwapInProgress = false;
	}
	
	/**
	 * Computes the layout if it has not been computed yet, shows the main window, then either
	 * positions the attached frame list's divider or shows its window, which must already exist.
	 * It then sets the viewer split.
	 */
	public static void showMainWindow() {
		
		if (ScreenLayout.usableScreenBounds == null) {
			ScreenLayout.computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);
		}
		
		AstroPixelProcessor.mainWindow.setVisible(true);
		
		if (!AstroPixelProcessor.frameListDetached) {
			AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.frameListDividerLocation);
		}
		else {
			AstroPixelProcessor.frameListWindow.setVisible(true);
		}
		
		if (AstroPixelProcessor.imageViewerDetached) {
			// A zero-size divider at 1.0 gives the whole split pane to its first component while
			// the viewer is detached.
			AstroPixelProcessor.splitPane.setDividerSize(0);
			AstroPixelProcessor.splitPane.setDividerLocation(1.0);
		}
		else {
			AstroPixelProcessor.splitPane.setDividerSize(24);
			// Only a ratio within 0 to 1 is applied; a value such as -0.1 leaves the split pane's
			// own divider location in place.
			if ((AstroPixelProcessor.viewerSplitRatio >= 0.0) && (AstroPixelProcessor.viewerSplitRatio <= 1.0)) {
				AstroPixelProcessor.splitPane.setDividerLocation(AstroPixelProcessor.viewerSplitRatio);
			}
		}
	}
	
	/**
	 * Builds the CPU viewer window on the screen at viewerScreenIndex and makes viewerFrame point
	 * to it; sizing and showing are left to showCpuViewer. The close button does nothing by
	 * itself, leaving closing to the listener.
	 */
	public static void createCpuViewerWindow() {
		
		CpuViewerWindowListener listenerCpuViewer = new CpuViewerWindowListener();
		AstroPixelProcessor.cpuViewerWindow = new JFrame("Astro Pixel Processor CPU image viewer", screenDevices[viewerScreenIndex].getDefaultConfiguration());
		AstroPixelProcessor.viewerFrame = AstroPixelProcessor.cpuViewerWindow;
		AstroPixelProcessor.cpuViewerWindow.setIconImage(AstroPixelProcessor.appIcon);
		AstroPixelProcessor.cpuViewerWindow.setLayout(new BorderLayout());
		AstroPixelProcessor.cpuViewerWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		AstroPixelProcessor.cpuViewerWindow.setMinimumSize(VIEWER_MINIMUM_SIZE);
		AstroPixelProcessor.cpuViewerWindow.addWindowListener(listenerCpuViewer);
		AstroPixelProcessor.cpuViewerWindow.addWindowFocusListener(listenerCpuViewer);
		AstroPixelProcessor.cpuViewerWindow.addWindowStateListener(listenerCpuViewer);
	}
	
	/**
	 * Computes the layout first if needed, then applies the viewer fields to the window and shows
	 * it.
	 */
	public static void showCpuViewer() {
		
		if (ScreenLayout.usableScreenBounds == null) {
			ScreenLayout.computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);
		}
		
		AstroPixelProcessor.cpuViewerWindow.setSize(ScreenLayout.viewerWidth, ScreenLayout.viewerHeight);
		AstroPixelProcessor.cpuViewerWindow.setLocation(ScreenLayout.viewerX, ScreenLayout.viewerY);
		AstroPixelProcessor.cpuViewerWindow.setVisible(true);
	}
	
	/**
	 * Builds the OpenGL viewer as an AWT Frame rather than a JFrame, on the screen at
	 * viewerScreenIndex, and points viewerFrame at it; showGlViewer sizes and shows it.
	 */
	public static void createGlViewerWindow() {
		
		GlViewerWindowListener listenerGlViewer = new GlViewerWindowListener();
		AstroPixelProcessor.glViewerWindow = new Frame("Astro Pixel Processor OpenGL image viewer", screenDevices[viewerScreenIndex].getDefaultConfiguration());
		AstroPixelProcessor.viewerFrame = AstroPixelProcessor.glViewerWindow;
		AstroPixelProcessor.glViewerWindow.setLayout(new BorderLayout());
		AstroPixelProcessor.glViewerWindow.setIconImage(AstroPixelProcessor.appIcon);
		AstroPixelProcessor.glViewerWindow.setMinimumSize(VIEWER_MINIMUM_SIZE);
		AstroPixelProcessor.glViewerWindow.addWindowListener(listenerGlViewer);
		AstroPixelProcessor.glViewerWindow.addWindowFocusListener(listenerGlViewer);
		AstroPixelProcessor.glViewerWindow.addWindowStateListener(listenerGlViewer);
	}
	
	/**
	 * Mirrors showCpuViewer for the OpenGL viewer window.
	 */
	public static void showGlViewer() {
		
		if (ScreenLayout.usableScreenBounds == null) {
			ScreenLayout.computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);
		}
		
		AstroPixelProcessor.glViewerWindow.setSize(ScreenLayout.viewerWidth, ScreenLayout.viewerHeight);
		AstroPixelProcessor.glViewerWindow.setLocation(ScreenLayout.viewerX, ScreenLayout.viewerY);
		AstroPixelProcessor.glViewerWindow.setVisible(true);
	}
	
	/**
	 * Reapplies the stored geometry: the main window always, the frame list only when requested
	 * and its window exists, and the viewer window chosen by activeViewerKind. Any other kind
	 * value, or a missing window, leaves the viewer untouched.
	 */
	public static void restoreWindowLayout(boolean restoreFrameList, boolean restoreViewer) {
		AstroPixelProcessor.mainWindow.setSize(new Dimension(ScreenLayout.mainWindowWidth, ScreenLayout.mainWindowHeight));
		AstroPixelProcessor.mainWindow.setLocation(ScreenLayout.mainWindowX, ScreenLayout.mainWindowY);
		if (restoreFrameList && (AstroPixelProcessor.frameListWindow != null)) {
			AstroPixelProcessor.frameListWindow.setSize(new Dimension(ScreenLayout.frameListWidth, ScreenLayout.frameListHeight));
			AstroPixelProcessor.frameListWindow.setLocation(ScreenLayout.frameListX, ScreenLayout.frameListY);
		}
		if (restoreViewer) {
			if (ScreenLayout.activeViewerKind == 0) {
				if (AstroPixelProcessor.glViewerWindow != null) {
					AstroPixelProcessor.glViewerWindow.setSize(ScreenLayout.viewerWidth, ScreenLayout.viewerHeight);
					AstroPixelProcessor.glViewerWindow.setLocation(ScreenLayout.viewerX, ScreenLayout.viewerY);
				}
			}
			else if (ScreenLayout.activeViewerKind == 1) {
				if (AstroPixelProcessor.cpuViewerWindow != null) {
					AstroPixelProcessor.cpuViewerWindow.setSize(ScreenLayout.viewerWidth, ScreenLayout.viewerHeight);
					AstroPixelProcessor.cpuViewerWindow.setLocation(ScreenLayout.viewerX, ScreenLayout.viewerY);
				}
			}
		}
	}

}

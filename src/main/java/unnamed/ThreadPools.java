package unnamed;

import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shared state of the running program: the executors, the image viewers, the frame list and the
 * area boxes the tools draw. Everything is public static; an instance only serves as the owner of
 * the frame list's select-all listeners.
 */
public class ThreadPools {

	/** Worker pool for the viewer's render task and the tools' stage workers; it grows as they wait on each other. */
	public static ExecutorService executor = Executors.newCachedThreadPool();

	// image viewers
	public static CpuImageViewer cpuViewer;
	public static GlImageViewer glViewer;
	public static GlFallbackImageViewer fallbackViewer;
	public static CalibrationState calibrationTask;
	public static java.awt.event.MouseAdapter viewerMouseListener;
	public static AdjustmentListener cpuScrollListener = new ScrollAdjustmentListener(new ThreadPools());
	public static Future<?> pendingTask;
	public static double zoomScale = 1.0;
	public static double horizontalScrollRatio;
	public static double verticalScrollRatio;
	public static boolean viewerActive;
	public static boolean viewerInitialized;
	public static boolean zoomFinished;
	public static boolean imageViewerDetaching;
	public static boolean repaintFlag;
	public static boolean restoreScrollPending;
	public static boolean detachFrameListing;
	public static boolean statusSuppressed;
	// viewer members
	public static boolean refreshEnabled = true;
	public static boolean loadingFiles;
	public static volatile boolean dragInProgress;
	public static volatile boolean wheelInProgress;
	public static boolean scrollbarAdjusting;

	// frame list
	/** The frame rows (columns: see FrameManager); null until frames are added. */
	public static Object[][] fileRows;
	/** One entry per row of fileRows: column 0 the row itself, column 1 the Boolean "shown" mark. */
	public static Object[][] checkedRows;
	public static javax.swing.JTable fileTable;
	public static int selectedIndex = -1;
	public static int currentIndex = -1;
	public static java.io.File currentFile;
	public static java.io.File displayedFile;
	/** Set just before a row change that SelectionHandler must act on. */
	public static boolean needsRefresh;

	/** Commits a pending edit of the table's include box before the selection moves. */
	public static void flushPending() {
		if (fileTable != null && fileTable.isEditing()) {
			fileTable.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * The category a frame's name (row column 1) belongs to: the longest category name that the
	 * name contains, ignoring case, spaces and punctuation; categoryNames[0] when none matches.
	 */
	public static String categoryOf(String name) {
		String[] categories = com.dalrivio.astropixelprocessor.AstroPixelProcessor.categoryNames;
		String plainName = name.toLowerCase().replaceAll("[^a-z]", "");
		String category = categories[0];
		int matchLength = 0;
		for (String candidate : categories) {
			String plainCandidate = candidate.replaceAll("[^a-z]", "");
			if (plainName.contains(plainCandidate) && plainCandidate.length() > matchLength) {
				category = candidate;
				matchLength = plainCandidate.length();
			}
		}
		return category;
	}

	// area boxes and tools
	/** True while a TaskPanel owns the viewer; ready once its image is shown for box drawing. */
	public static volatile boolean active;
	public static volatile boolean ready;
	/** The boxes drawn for the running task: {shape x, y, width, height, minX, maxX, minY, maxY, score} in viewer coordinates. */
	public static ArrayList<double[]> areaBoxes;
	/** Set by areaBoxMouseHandler: boxReady once a drag ends, the box in viewer coordinates and its shape. */
	public static volatile boolean boxReady;
	public static volatile boolean dragging;
	public static volatile int minX;
	public static volatile int maxX;
	public static volatile int minY;
	public static volatile int maxY;
	public static volatile double boxX;
	public static volatile double boxY;
	public static volatile double boxWidth;
	public static volatile double boxHeight;
	public static volatile int imageWidth;
	public static volatile int imageHeight;
	public static AreaBoxMouseHandler areaBoxMouseHandler = new AreaBoxMouseHandler();
	public static ExecutorService cloneExecutor = Executors.newSingleThreadExecutor();
	public static ExecutorService locationScaleExecutor;
	public static ExecutorService modelCalibrationExecutor;
	public static ExecutorService backgroundCalibrationExecutor;

	/** Starts the tools' stage executors the first time a tool worker is built. */
	public static void ensureStarted() {
		if (locationScaleExecutor == null) {
			locationScaleExecutor = Executors.newSingleThreadExecutor();
			modelCalibrationExecutor = Executors.newSingleThreadExecutor();
			backgroundCalibrationExecutor = Executors.newSingleThreadExecutor();
		}
	}

	/** Forgets a box being dragged, so a half-drawn box does not survive OK, calculate or cancel. */
	public static void clearState() {
		boxReady = false;
		dragging = false;
	}

	// star colour calibration
	/** Runs ImageConverterWorker, which applies the star colour calibration to every pixel. */
	public static ExecutorService converterExecutor = Executors.newSingleThreadExecutor();

}

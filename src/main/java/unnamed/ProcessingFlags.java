package unnamed;

/**
 * Flags and results shared between the workers and the display.
 */
public class ProcessingFlags {

	/** The last "failed to load frame" message, set by FrameLoadErrorTask. */
	public static String loadError;
	/** The image array whose slots 34 and 35 hold the two chart panels shown beside the task panel. */
	public static Object[] chartComponents;
}

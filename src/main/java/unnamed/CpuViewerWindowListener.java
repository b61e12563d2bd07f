package unnamed;

/**
 * Listener of the CPU image viewer's own window; closing it iconifies it, like the frame list's.
 */
public class CpuViewerWindowListener extends FrameListWindowListener {

}

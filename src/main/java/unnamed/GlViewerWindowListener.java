package unnamed;

/**
 * Listener of the OpenGL image viewer's own window; closing it iconifies it, like the frame list's.
 */
public class GlViewerWindowListener extends FrameListWindowListener {

}

package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.SwingUtilities;

/**
 * Lets the user drag area select boxes on whichever viewer it is added to (ThreadPools.areaBoxMouseHandler).
 * A left-button drag publishes the rectangle in the viewer's own coordinates through ThreadPools
 * (minX..maxY, boxX, boxY, boxWidth, boxHeight, dragging while the button is down) and repaints
 * the viewer; on release it sets boxReady and busy, which wakes TaskPanel's polling loop.
 */
public class AreaBoxMouseHandler implements MouseListener, MouseMotionListener {

	public volatile boolean busy;
	private int startX;
	private int startY;

	@Override
	public void mousePressed(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		startX = e.getX();
		startY = e.getY();
		ThreadPools.boxReady = false;
		ThreadPools.dragging = true;
		publish(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (ThreadPools.dragging) {
			publish(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!ThreadPools.dragging) {
			return;
		}
		ThreadPools.dragging = false;
		setRectangle(e);
		ThreadPools.boxReady = true;
		busy = true;
	}

	/** Shows the box being dragged; only a finished box wakes the polling loop. */
	private void publish(MouseEvent e) {
		setRectangle(e);
		e.getComponent().repaint();
	}

	private void setRectangle(MouseEvent e) {
		ThreadPools.minX = Math.min(startX, e.getX());
		ThreadPools.maxX = Math.max(startX, e.getX());
		ThreadPools.minY = Math.min(startY, e.getY());
		ThreadPools.maxY = Math.max(startY, e.getY());
		ThreadPools.boxX = ThreadPools.minX;
		ThreadPools.boxY = ThreadPools.minY;
		ThreadPools.boxWidth = ThreadPools.maxX - ThreadPools.minX;
		ThreadPools.boxHeight = ThreadPools.maxY - ThreadPools.minY;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

}

package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/** Shows the loading message in the status label while a new image is loaded into the viewer */
class ViewerStatusUpdater implements Runnable {
    final FrameLoadContext owner;
    ViewerStatusUpdater(FrameLoadContext c) { owner = c; }
    @Override
    public void run()
    {
        // These calls change Swing components, so this Runnable must run on the event dispatch
        // thread.
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusTextColor);
        AstroPixelProcessor.statusLabel.setText("loading new image into image viewer...");
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();

    }
}

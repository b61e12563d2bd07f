package unnamed;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.io.File;
import java.io.IOException;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Loads one frame of the frame list with ImageIO and shows it in the image viewer.
 *
 * The image array it builds has 50 slots, of which a frame load fills only what the file tells:
 * 1 = the BufferedImage, 16 = the File, 24 = the frame's type label (its category). The other
 * slots stay null; the tools fill theirs (28/30 background values, 34/35 charts, ...).
 */
class FrameLoadContext extends SwingWorker<Object[], Void> {

	final File frameFile;
	final String typeLabel;

	FrameLoadContext(File file, String label) {
		frameFile = file;
		typeLabel = label;
	}

	@Override
	protected Object[] doInBackground() {
		SwingUtilities.invokeLater(new ViewerStatusUpdater(this));
		setProgress(10);
		BufferedImage image;
		try {
			image = ImageIO.read(frameFile);
		} catch (IOException e) {
			image = null;
		}
		// ImageIO returns null for a file no reader understands.
		if (image == null) {
			if (!isCancelled()) {
				SwingUtilities.invokeLater(new FrameLoadErrorTask(this));
			}
			return null;
		}
		// As in the frame pipelines, a transparency band is dropped: the tools would take it for a
		// colour channel. Component images keep their sample depth.
		if (image.getColorModel().hasAlpha()) {
			if (image.getSampleModel() instanceof ComponentSampleModel) {
				int[] colorBands = IntStream.range(0, image.getColorModel().getNumColorComponents()).toArray();
				ColorModel opaque = new ComponentColorModel(image.getColorModel().getColorSpace(), false, false, Transparency.OPAQUE, image.getSampleModel().getTransferType());
				image = new BufferedImage(opaque, image.getRaster().createWritableChild(0, 0, image.getWidth(), image.getHeight(), 0, 0, colorBands), false, null);
			} else {
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.getGraphics().drawImage(image, 0, 0, null);
				image = rgb;
			}
		}
		// A newer selection has replaced this one while it was read.
		if (isCancelled()) { return null; }
		setProgress(60);
		Object[] data = new Object[50];
		data[1] = image;
		data[16] = frameFile;
		data[24] = typeLabel;
		ImageViewer.show(data);
		setProgress(100);
		SwingUtilities.invokeLater(new ProgressCompleteTask(this));
		return data;
	}
}

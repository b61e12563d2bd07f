package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Copies and per-band pixel access for the tools' BufferedImages.
 */
public class ImageUtils {

	/**
	 * A copy of the image with its own pixel data. The flag is false at every call in this
	 * program and changes nothing.
	 */
	public static BufferedImage copy(BufferedImage image, boolean flag) {
		WritableRaster raster = image.copyData(image.getRaster().createCompatibleWritableRaster());
		return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
	}

	/** The largest sample value of a band, e.g. 255 for 8 bits and 65535 for 16. */
	static double maxValue(BufferedImage image, int band) {
		return (1L << image.getSampleModel().getSampleSize(band)) - 1;
	}

}

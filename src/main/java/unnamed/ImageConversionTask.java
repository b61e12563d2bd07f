package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.FutureTask;

/**
 * Converts an image with float samples in 0..1 (times factor) to a three-band ushort RGB image
 * the CPU viewer can draw; a fourth band is dropped. Run it on an executor and read get().
 */
public class ImageConversionTask extends FutureTask<BufferedImage> {

	public ImageConversionTask(final BufferedImage image, final float factor) {
		super(() -> convert(image, factor));
	}

	static BufferedImage convert(BufferedImage image, float factor) {
		Raster in = image.getRaster();
		int width = image.getWidth();
		int height = image.getHeight();
		int bands = Math.min(3, in.getNumBands());
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster out = model.createCompatibleWritableRaster(width, height);
		float[] row = new float[width];
		int[] converted = new int[width];
		for (int band = 0; band < 3; band++) {
			for (int y = 0; y < height; y++) {
				in.getSamples(0, y, width, 1, Math.min(band, bands - 1), row);
				for (int x = 0; x < width; x++) {
					converted[x] = Math.round(Math.max(0f, Math.min(1f, row[x] * factor)) * 65535f);
				}
				out.setSamples(0, y, width, 1, band, converted);
			}
		}
		return new BufferedImage(model, out, false, null);
	}
}

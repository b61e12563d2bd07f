package unnamed;

/**
 * Statistics of sample arrays. With ignoreNaN set, NaN entries are left out.
 */
public class ImageStatistics {

	public static double mean(double[] values, boolean ignoreNaN) {
		double sum = 0;
		int n = 0;
		for (double v : values) {
			if (ignoreNaN && Double.isNaN(v)) {
				continue;
			}
			sum += v;
			n++;
		}
		return sum / n;
	}

	/** Sample standard deviation (n - 1) about the given mean. */
	public static double standardDeviation(double[] values, double mean, boolean ignoreNaN) {
		double sum = 0;
		int n = 0;
		for (double v : values) {
			if (ignoreNaN && Double.isNaN(v)) {
				continue;
			}
			sum += (v - mean) * (v - mean);
			n++;
		}
		return Math.sqrt(sum / (n - 1));
	}

	/** Mean of all samples of the image in data[1], each scaled to 0..1. */
	public static double getAverage(Object[] data) {
		java.awt.image.Raster raster = ((java.awt.image.BufferedImage) data[1]).getRaster();
		double sum = 0;
		double[] row = null;
		for (int y = 0; y < raster.getHeight(); y++) {
			row = raster.getPixels(0, y, raster.getWidth(), 1, row);
			for (double v : row) {
				sum += v;
			}
		}
		return sum / ImageUtils.maxValue((java.awt.image.BufferedImage) data[1], 0) / ((double) raster.getWidth() * raster.getHeight() * raster.getNumBands());
	}

	/** The value at fraction p of the sorted values, interpolated between neighbours; 0 without values. */
	private static double percentile(double[] values, double p) {
		if (values.length == 0) {
			return 0;
		}
		double[] sorted = values.clone();
		java.util.Arrays.sort(sorted);
		double position = p * (sorted.length - 1);
		int low = (int) Math.floor(position);
		int high = Math.min(sorted.length - 1, low + 1);
		return sorted[low] + (position - low) * (sorted[high] - sorted[low]);
	}

	public static double median(double[] values) {
		return percentile(values, 0.5);
	}

	public static double lowerQuartile(double[] values) {
		return percentile(values, 0.25);
	}

	/** Root mean square distance from centre of the values at or below it. */
	public static double sideDeviation(double[] values, double centre, boolean ignoreNaN) {
		return deviation(values, centre, true);
	}

	/** Root mean square distance from centre of the values at or above it. */
	public static double upperSideDeviation(double[] values, double centre, boolean ignoreNaN) {
		return deviation(values, centre, false);
	}

	private static double deviation(double[] values, double centre, boolean lower) {
		double sum = 0;
		int n = 0;
		for (double v : values) {
			if (lower ? v <= centre : v >= centre) {
				sum += (v - centre) * (v - centre);
				n++;
			}
		}
		return n == 0 ? 0 : Math.sqrt(sum / n);
	}

}

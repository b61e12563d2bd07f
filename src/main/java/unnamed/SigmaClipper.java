package unnamed;

import java.util.Arrays;

/**
 * Kappa-sigma clipping of sample arrays.
 */
public class SigmaClipper {

	/**
	 * Returns the values left after repeatedly dropping those more than low sigmas below or high
	 * sigmas above the centre, for at most the given number of iterations. The centre is the
	 * median when mode is "median", otherwise the mean; sigma is the standard deviation about it.
	 * With ignoreNaN set, NaN entries are dropped first.
	 */
	public static double[] clip(String mode, double[] values, int iterations, double low, double high, boolean ignoreNaN) {
		double[] kept = values.clone();
		if (ignoreNaN) {
			kept = Arrays.stream(kept).filter(v -> !Double.isNaN(v)).toArray();
		}
		for (int it = 0; it < iterations && kept.length > 2; it++) {
			double centre = "median".equals(mode) ? ImageStatistics.median(kept) : ImageStatistics.mean(kept, false);
			double sigma = ImageStatistics.standardDeviation(kept, centre, false);
			final double lower = centre - low * sigma;
			final double upper = centre + high * sigma;
			double[] next = Arrays.stream(kept).filter(v -> v >= lower && v <= upper).toArray();
			if (next.length == kept.length || next.length == 0) {
				break;
			}
			kept = next;
		}
		return kept;
	}
}

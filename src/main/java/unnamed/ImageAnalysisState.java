package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * Star analysis of one area select box: the box pixels, the background-subtracted luminance map,
 * its noise, and the stars found by the stage workers (star map, identification, probing,
 * luminosity, details, removal of close stars), run in that order.
 */
class ImageAnalysisState {

	/**
	 * Candidate marks over the box pixels, shared by the identification passes; StarCandidateStepThreeWorker
	 * marks accepted candidates with 1 for ProbeStarPositionsWorker.
	 */
	static int[] candidateMarks;

	String imageName;
	int width, height, border, pixelCount, targetCount, starSize, minSize, identifiedCount, lastIdentified;
	float fwhmEstimate, fwhmSpread, luminosityScale, sigmaThreshold;
	boolean highResolution, undersampled;

	/** box pixels per band, scaled to 0..1 */
	float[][] channels;
	/** luminance minus background */
	float[] map;
	float background, noise;
	/** per star: x, y, peak, fwhm, then the red, green and blue flux */
	ArrayList<float[]> stars = new ArrayList<>();
	private float averageLuminance;
	private float sampleScale;

	StarMapWorker starMapWorker;
	StarIdentifyWorker starIdentifyWorker;
	ProbeStarPositionsWorker probeWorker;
	StarLuminosityWorker luminosityWorker;
	StarDetailsWorker detailsWorker;
	RemoveCloseStarsWorker removeCloseWorker;

	/**
	 * Copies the box [xFrom..xTo] x [yFrom..yTo] of the image in data[1]. starMarkArchiveSize is
	 * the number of stars the identification aims at.
	 */
	void init(Object[] data, int xFrom, int xTo, int yFrom, int yTo, int step, int width, int height,
			float avgLuminance, String title, boolean processStarRegions, int starMarkArchiveSize, boolean measureColor) {
		BufferedImage image = (BufferedImage) data[1];
		Raster raster = image.getRaster();
		xFrom = Math.max(0, xFrom);
		yFrom = Math.max(0, yFrom);
		this.width = Math.min(width, image.getWidth() - xFrom);
		this.height = Math.min(height, image.getHeight() - yFrom);
		this.imageName = title;
		this.averageLuminance = avgLuminance;
		float scale = (float) (1.0 / ImageUtils.maxValue(image, 0));
		sampleScale = scale;
		channels = new float[raster.getNumBands()][];
		for (int b = 0; b < channels.length; b++) {
			channels[b] = raster.getSamples(xFrom, yFrom, this.width, this.height, b, (float[]) null);
			for (int i = 0; i < channels[b].length; i++) {
				channels[b][i] *= scale;
			}
		}
		border = Math.max(2, Math.min(8, Math.min(this.width, this.height) / 8));
		pixelCount = this.width * this.height;
		if (candidateMarks == null || candidateMarks.length < pixelCount) {
			candidateMarks = new int[pixelCount];
		}
		highResolution = Math.max(image.getWidth(), image.getHeight()) >= 8000;
		targetCount = starMarkArchiveSize;
		sigmaThreshold = 10;
	}

	/** whether any star is left; with logCount the count goes to the console */
	boolean hasStars(boolean logCount) {
		if (logCount) {
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("3) ANALYSE STARS: " + imageName + ": " + stars.size() + " stars");
		}
		return stars != null && stars.size() > 0;
	}

	/**
	 * Rows 0, 1 and 2 hold the red, green and blue flux of each star; a band the image lacks
	 * stays 0. Null without stars.
	 */
	float[][] getRgbValues() {
		if (stars == null || stars.isEmpty()) {
			return null;
		}
		float[][] rgb = new float[3][stars.size()];
		for (int s = 0; s < stars.size(); s++) {
			for (int c = 0; c < 3; c++) {
				rgb[c][s] = stars.get(s)[4 + c];
			}
		}
		return rgb;
	}

	void dispose() {
		channels = null;
		map = null;
		stars = null;
	}

	static void releaseResources() {
		candidateMarks = null;
	}

	/** A local maximum of the map above threshold times the noise. */
	boolean isPeak(int x, int y, float threshold) {
		int i = y * width + x;
		float v = map[i];
		if (v <= threshold * noise) {
			return false;
		}
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx == 0 && dy == 0) {
					continue;
				}
				float n = map[i + dy * width + dx];
				// ties go to the first pixel in scan order
				if (n > v || (n == v && (dy < 0 || (dy == 0 && dx < 0)))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Squared FWHM of the peak at x, y: from the connected area above half the peak, or, for
	 * undersampled stars, from the second moment within 3 pixels.
	 */
	float fwhmSquared(int x, int y, boolean undersampled) {
		float peak = map[y * width + x];
		if (undersampled) {
			double sum = 0, moment = 0;
			for (int dy = -3; dy <= 3; dy++) {
				for (int dx = -3; dx <= 3; dx++) {
					int px = x + dx, py = y + dy;
					if (px < 0 || py < 0 || px >= width || py >= height || dx * dx + dy * dy > 9) {
						continue;
					}
					double v = Math.max(0, map[py * width + px]);
					sum += v;
					moment += v * (dx * dx + dy * dy);
				}
			}
			// <r^2> = 2 sigma^2 and FWHM = 2.3548 sigma
			return (float) (5.545 * moment / (2 * sum));
		}
		final int r = 15;
		int side = 2 * r + 1;
		boolean[] seen = new boolean[side * side];
		int[] queue = new int[side * side];
		int head = 0, tail = 0, area = 0;
		queue[tail++] = r * side + r;
		seen[r * side + r] = true;
		while (head < tail) {
			int q = queue[head++];
			area++;
			int qx = q % side, qy = q / side;
			for (int k = 0; k < 4; k++) {
				int nx = qx + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = qy + (k == 2 ? 1 : k == 3 ? -1 : 0);
				int px = x + nx - r, py = y + ny - r;
				if (nx < 0 || ny < 0 || nx >= side || ny >= side || px < 0 || py < 0 || px >= width || py >= height) {
					continue;
				}
				if (!seen[ny * side + nx] && map[py * width + px] >= peak / 2) {
					seen[ny * side + nx] = true;
					queue[tail++] = ny * side + nx;
				}
			}
		}
		return (float) (4 * area / Math.PI);
	}

	/**
	 * Background and noise of the box luminance by kappa-sigma clipping, then the
	 * background-subtracted map; smooth averages it over 3x3 pixels.
	 */
	class StarMapWorker extends SwingWorker<Object, Void> {

		final boolean smooth;
		final float kappa;

		StarMapWorker(boolean smooth, float kappa) {
			this.smooth = smooth;
			this.kappa = kappa;
		}

		@Override
		protected Object doInBackground() {
			int n = width * height;
			float[] lum = new float[n];
			for (float[] band : channels) {
				for (int i = 0; i < n; i++) {
					lum[i] += band[i] / channels.length;
				}
			}
			float[] sorted = lum.clone();
			java.util.Arrays.sort(sorted);
			double centre = sorted[n / 2];
			double sigma = 1.4826 * ImageStatistics.median(absDeviations(lum, centre));
			for (int pass = 0; pass < 5 && sigma > 0; pass++) {
				double sum = 0, sum2 = 0;
				int count = 0;
				for (float v : lum) {
					if (Math.abs(v - centre) <= kappa * sigma) {
						sum += v;
						sum2 += v * v;
						count++;
					}
				}
				centre = sum / count;
				sigma = Math.sqrt(Math.max(0, sum2 / count - centre * centre));
			}
			background = (float) centre;
			// noiseless data still needs a scale for the thresholds
			noise = (float) Math.max(sigma, Math.max(1e-6, 1e-3 * averageLuminance));
			luminosityScale = noise;
			map = new float[n];
			for (int i = 0; i < n; i++) {
				map[i] = lum[i] - background;
			}
			if (smooth) {
				float[] out = map.clone();
				for (int y = 1; y < height - 1; y++) {
					for (int x = 1; x < width - 1; x++) {
						float s = 0;
						for (int dy = -1; dy <= 1; dy++) {
							for (int dx = -1; dx <= 1; dx++) {
								s += map[(y + dy) * width + x + dx];
							}
						}
						out[y * width + x] = s / 9;
					}
				}
				map = out;
			}
			return null;
		}

		private double[] absDeviations(float[] values, double centre) {
			double[] d = new double[values.length];
			for (int i = 0; i < values.length; i++) {
				d[i] = Math.abs(values[i] - centre);
			}
			return d;
		}
	}

	/**
	 * Turns the candidates StarCandidateStepThreeWorker marked into stars at their centroids;
	 * candidates whose centroids fall within a pixel of each other count once.
	 */
	class ProbeStarPositionsWorker extends SwingWorker<Object, Void> {

		@Override
		protected Object doInBackground() {
			stars.clear();
			int r = Math.max(2, Math.round(fwhmEstimate));
			for (int y = border; y < height - border; y++) {
				for (int x = border; x < width - border; x++) {
					int i = y * width + x;
					if (candidateMarks[i] != 1) {
						continue;
					}
					// the window follows the centroid, so a mark on a star's wing moves to its centre
					float cx = x, cy = y;
					for (int pass = 0; pass < 10; pass++) {
						double sum = 0, sx = 0, sy = 0;
						for (int dy = -r; dy <= r; dy++) {
							for (int dx = -r; dx <= r; dx++) {
								int px = Math.round(cx) + dx, py = Math.round(cy) + dy;
								if (px < 0 || py < 0 || px >= width || py >= height) {
									continue;
								}
								double v = Math.max(0, map[py * width + px]);
								sum += v;
								sx += v * px;
								sy += v * py;
							}
						}
						if (sum <= 0) {
							break;
						}
						cx = (float) (sx / sum);
						cy = (float) (sy / sum);
					}
					boolean twin = false;
					for (float[] star : stars) {
						if (Math.abs(star[0] - cx) < 1 && Math.abs(star[1] - cy) < 1) {
							twin = true;
							break;
						}
					}
					if (!twin) {
						stars.add(new float[] { cx, cy, map[i], (float) Math.sqrt(fwhmSquared(x, y, undersampled)), 0, 0, 0 });
					}
				}
			}
			return null;
		}
	}

	/**
	 * Aperture photometry of every star in each band: the flux within 1.5 FWHM minus the local
	 * background, the median of a ring around it (the calibrated background, in sample units,
	 * when the ring lies outside the box). Stars with a signal to noise ratio under 5 are dropped. True while stars
	 * are left.
	 */
	class StarLuminosityWorker extends SwingWorker<Boolean, Void> {

		final double[] backgroundProfiles;

		StarLuminosityWorker(double[] backgroundProfiles) {
			this.backgroundProfiles = backgroundProfiles;
		}

		@Override
		protected Boolean doInBackground() {
			float radius = Math.max(2f, 1.5f * fwhmEstimate);
			float inner = radius + 2, outer = radius + 6;
			ArrayList<float[]> kept = new ArrayList<>();
			for (float[] star : stars) {
				double lumFlux = 0;
				int pixels = 0;
				for (int c = 0; c < 3; c++) {
					if (c >= channels.length) {
						star[4 + c] = 0;
						continue;
					}
					ArrayList<Float> ring = new ArrayList<>();
					double sum = 0;
					int count = 0;
					for (int py = (int) (star[1] - outer); py <= star[1] + outer; py++) {
						for (int px = (int) (star[0] - outer); px <= star[0] + outer; px++) {
							if (px < 0 || py < 0 || px >= width || py >= height) {
								continue;
							}
							double d = Math.hypot(px - star[0], py - star[1]);
							if (d <= radius) {
								sum += channels[c][py * width + px];
								count++;
							} else if (d >= inner && d <= outer) {
								ring.add(channels[c][py * width + px]);
							}
						}
					}
					double local;
					if (ring.size() >= 8) {
						double[] values = new double[ring.size()];
						for (int k = 0; k < values.length; k++) {
							values[k] = ring.get(k);
						}
						local = ImageStatistics.median(values);
					} else {
						local = backgroundProfiles[c] * sampleScale;
					}
					star[4 + c] = (float) (sum - local * count);
					lumFlux += star[4 + c] / channels.length;
					pixels = count;
				}
				if (lumFlux >= 5 * noise * Math.sqrt(Math.max(1, pixels))) {
					kept.add(star);
				}
			}
			stars = kept;
			return !stars.isEmpty();
		}
	}

	/**
	 * Drops stars with a clipped pixel in any band (rejectSaturated) and, with rejectElongated,
	 * stars whose second moments differ by more than a factor of 2. True while stars are left.
	 */
	class StarDetailsWorker extends SwingWorker<Boolean, Void> {

		final boolean rejectSaturated;
		final boolean rejectElongated;

		StarDetailsWorker(boolean rejectSaturated, boolean rejectElongated) {
			this.rejectSaturated = rejectSaturated;
			this.rejectElongated = rejectElongated;
		}

		@Override
		protected Boolean doInBackground() {
			ArrayList<float[]> kept = new ArrayList<>();
			int r = Math.max(2, Math.round(fwhmEstimate));
			for (float[] star : stars) {
				boolean reject = false;
				double sxx = 0, syy = 0, sum = 0;
				for (int py = Math.round(star[1]) - r; py <= Math.round(star[1]) + r; py++) {
					for (int px = Math.round(star[0]) - r; px <= Math.round(star[0]) + r; px++) {
						if (px < 0 || py < 0 || px >= width || py >= height) {
							continue;
						}
						for (float[] band : channels) {
							if (rejectSaturated && band[py * width + px] >= 0.98f) {
								reject = true;
							}
						}
						double v = Math.max(0, map[py * width + px]);
						sxx += v * (px - star[0]) * (px - star[0]);
						syy += v * (py - star[1]) * (py - star[1]);
						sum += v;
					}
				}
				if (rejectElongated && sum > 0 && Math.max(sxx, syy) > 2 * Math.min(sxx, syy)) {
					reject = true;
				}
				if (!reject) {
					kept.add(star);
				}
			}
			stars = kept;
			return !stars.isEmpty();
		}
	}

	/**
	 * Drops both stars of every pair closer than 3 FWHM, since each light spills into the other's
	 * aperture.
	 */
	class RemoveCloseStarsWorker extends SwingWorker<Object, Void> {

		@Override
		protected Object doInBackground() {
			float limit = 3 * Math.max(2f, fwhmEstimate);
			ArrayList<float[]> kept = new ArrayList<>();
			for (float[] star : stars) {
				boolean close = false;
				for (float[] other : stars) {
					if (other != star && Math.hypot(other[0] - star[0], other[1] - star[1]) < limit) {
						close = true;
						break;
					}
				}
				if (!close) {
					kept.add(star);
				}
			}
			stars = kept;
			return null;
		}
	}
}

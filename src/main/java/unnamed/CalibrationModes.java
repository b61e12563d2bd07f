package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The star colour calibration models, and the worker that fits the chosen one to the stars'
 * red, green and blue fluxes. Colours are the log ratios G-R = ln(G/R), B-G = ln(B/G) and
 * B-R = ln(B/R). The magenta-green mode balances the channels so the average star is white; the
 * linear modes also put the stars on the line B-G = slope * (G-R) + constant (first) or
 * B-R = slope2 * (G-R) + constant2 (second) with a full 3x3 matrix. Stars further than kappa
 * standard deviations from the model are rejected. get() returns the 3x3 matrix, the additive
 * background levels (in units of the sky level) that keep a neutral sky unchanged, and the
 * charts "B-G versus G-R" and "B-R versus G-R".
 */
public class CalibrationModes extends SwingWorker<Object[], Void> {

	public static final String magentaGreenMode = "magenta - green balance";
	public static final String firstLinearMode = "linear: B-G versus G-R";
	public static final String secondLinearMode = "linear: B-R versus G-R";
	public static final String[] names = { magentaGreenMode, firstLinearMode, secondLinearMode };

	private final List<double[]> stars;
	private final double magentaGreen, blueRed, slope, constant, slope2, constant2, kappa;
	private final String mode;

	/**
	 * The slider values: magentaGreen and blueRed shift the white point by up to a quarter in
	 * log ratio; the slope and constant pairs set the two lines. blueRedAgain, the blue-red slider
	 * read a second time, is not used.
	 */
	CalibrationModes(List<double[]> stars, double magentaGreen, double blueRed, double slope, double constant,
			double slope2, double constant2, double blueRedAgain, String mode, double kappa) {
		this.stars = (stars == null) ? new ArrayList<double[]>() : stars;
		this.magentaGreen = magentaGreen;
		this.blueRed = blueRed;
		this.slope = slope;
		this.constant = constant;
		this.slope2 = slope2;
		this.constant2 = constant2;
		this.mode = mode;
		this.kappa = kappa;
	}

	@Override
	protected Object[] doInBackground() {
		ArrayList<double[]> valid = new ArrayList<>();
		for (double[] star : stars) {
			if (star[0] > 0 && star[1] > 0 && star[2] > 0) {
				valid.add(star);
			}
		}
		int n = valid.size();
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = Math.log(valid.get(i)[1] / valid.get(i)[0]);
			y[i] = Math.log(valid.get(i)[2] / valid.get(i)[1]);
		}
		boolean magenta = magentaGreenMode.equals(mode);
		// white point and model line y = m x + c in (G-R, B-G)
		double tx = 0.125 * blueRed + (magenta ? 0.25 * magentaGreen : 0);
		double ty = 0.125 * blueRed - (magenta ? 0.25 * magentaGreen : 0);
		double m = secondLinearMode.equals(mode) ? slope2 - 1 : slope;
		double c = (secondLinearMode.equals(mode) ? constant2 : constant) + ty - m * tx;

		boolean[] kept = new boolean[n];
		java.util.Arrays.fill(kept, true);
		double a = 0, b = 0;
		for (int pass = 0; pass < 6 && n > 0; pass++) {
			double sx = 0, sy = 0;
			int count = 0;
			for (int i = 0; i < n; i++) {
				if (kept[i]) {
					sx += x[i];
					sy += y[i];
					count++;
				}
			}
			// the average star goes to the white point, on the line in the linear modes
			a = tx - sx / count;
			b = (magenta ? ty : m * tx + c) - sy / count;
			double[] residual = new double[n];
			double sum2 = 0;
			for (int i = 0; i < n; i++) {
				residual[i] = magenta ? Math.hypot(x[i] + a - tx, y[i] + b - ty)
						: Math.abs(y[i] + b - m * (x[i] + a) - c) / Math.sqrt(1 + m * m);
				if (kept[i]) {
					sum2 += residual[i] * residual[i];
				}
			}
			double sigma = Math.sqrt(sum2 / count);
			boolean changed = false;
			int left = 0;
			boolean[] next = new boolean[n];
			for (int i = 0; i < n; i++) {
				next[i] = kept[i] && residual[i] <= kappa * sigma;
				changed |= next[i] != kept[i];
				left += next[i] ? 1 : 0;
			}
			if (!changed || left < 3) {
				break;
			}
			kept = next;
		}

		double[] gains = { 1, Math.exp(a), Math.exp(a + b) };
		double norm = (gains[0] + gains[1] + gains[2]) / 3;
		double[][] matrix = new double[3][3];
		for (int k = 0; k < 3; k++) {
			matrix[k][k] = gains[k] / norm;
		}
		if (!magenta && n >= 3) {
			matrix = fitMatrix(valid, kept, x, y, a, b, m, c, matrix);
		}
		double[] levels = new double[3];
		for (int r = 0; r < 3; r++) {
			levels[r] = 1 - (matrix[r][0] + matrix[r][1] + matrix[r][2]);
		}
		return new Object[] { matrix, levels, chart(valid, kept, matrix, false), chart(valid, kept, matrix, true) };
	}

	/**
	 * Least squares 3x3 matrix taking each kept star's colour (its fluxes over their mean) to its
	 * balanced colour moved onto the line, pulled toward the balance matrix so that directions the
	 * stars do not span stay as balanced.
	 */
	private double[][] fitMatrix(List<double[]> valid, boolean[] kept, double[] x, double[] y, double a, double b,
			double m, double c, double[][] balance) {
		double[][] normal = new double[3][3];
		double[][] rhs = new double[3][3];
		int count = 0;
		for (int i = 0; i < kept.length; i++) {
			if (!kept[i]) {
				continue;
			}
			double[] s = valid.get(i);
			double mean = (s[0] + s[1] + s[2]) / 3;
			double[] v = { s[0] / mean, s[1] / mean, s[2] / mean };
			double px = x[i] + a, py = y[i] + b;
			double lx = (px + m * (py - c)) / (1 + m * m);
			double ly = m * lx + c;
			double[] t = { Math.exp(-lx), 1, Math.exp(ly) };
			double balanced = (balance[0][0] * v[0] + balance[1][1] * v[1] + balance[2][2] * v[2]) / 3;
			double scale = balanced / ((t[0] + t[1] + t[2]) / 3);
			for (int r = 0; r < 3; r++) {
				for (int k = 0; k < 3; k++) {
					normal[r][k] += v[r] * v[k];
					rhs[k][r] += v[r] * t[k] * scale;
				}
			}
			count++;
		}
		double lambda = 0.1 * count;
		double[][] matrix = new double[3][];
		for (int r = 0; r < 3; r++) {
			double[][] lhs = new double[3][3];
			double[] right = new double[3];
			for (int k = 0; k < 3; k++) {
				lhs[k] = normal[k].clone();
				lhs[k][k] += lambda;
				right[k] = rhs[r][k] + lambda * balance[r][k];
			}
			matrix[r] = solve(lhs, right);
		}
		return matrix;
	}

	/** Gaussian elimination with partial pivoting. */
	private static double[] solve(double[][] lhs, double[] right) {
		int size = right.length;
		for (int col = 0; col < size; col++) {
			int pivot = col;
			for (int row = col + 1; row < size; row++) {
				if (Math.abs(lhs[row][col]) > Math.abs(lhs[pivot][col])) {
					pivot = row;
				}
			}
			double[] tmp = lhs[col];
			lhs[col] = lhs[pivot];
			lhs[pivot] = tmp;
			double t = right[col];
			right[col] = right[pivot];
			right[pivot] = t;
			for (int row = col + 1; row < size; row++) {
				double f = lhs[row][col] / lhs[col][col];
				for (int k = col; k < size; k++) {
					lhs[row][k] -= f * lhs[col][k];
				}
				right[row] -= f * right[col];
			}
		}
		double[] out = new double[size];
		for (int row = size - 1; row >= 0; row--) {
			double s = right[row];
			for (int k = row + 1; k < size; k++) {
				s -= lhs[row][k] * out[k];
			}
			out[row] = s / lhs[row][row];
		}
		return out;
	}

	/** The calibrated star colours with the model line: B-G (or B-R) versus G-R. */
	private ChartPanel chart(List<double[]> valid, boolean[] kept, double[][] matrix, boolean blueRedChart) {
		XYSeries used = new XYSeries("stars");
		XYSeries rejected = new XYSeries("rejected stars");
		double min = -0.5, max = 0.5;
		for (int i = 0; i < valid.size(); i++) {
			double[] s = valid.get(i);
			double[] o = new double[3];
			for (int r = 0; r < 3; r++) {
				o[r] = matrix[r][0] * s[0] + matrix[r][1] * s[1] + matrix[r][2] * s[2];
			}
			if (o[0] <= 0 || o[1] <= 0 || o[2] <= 0) {
				continue;
			}
			double gr = Math.log(o[1] / o[0]);
			double other = blueRedChart ? Math.log(o[2] / o[0]) : Math.log(o[2] / o[1]);
			(kept[i] ? used : rejected).add(gr, other);
			min = Math.min(min, gr);
			max = Math.max(max, gr);
		}
		XYSeries line = new XYSeries(blueRedChart ? "B-R = slope2 * (G-R) + constant2" : "B-G = slope * (G-R) + constant");
		double tx = 0.125 * blueRed + (magentaGreenMode.equals(mode) ? 0.25 * magentaGreen : 0);
		double ty = 0.125 * blueRed - (magentaGreenMode.equals(mode) ? 0.25 * magentaGreen : 0);
		for (double gr : new double[] { min, max }) {
			line.add(gr, blueRedChart ? slope2 * (gr - tx) + constant2 + tx + ty : slope * (gr - tx) + constant + ty);
		}
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(used);
		dataset.addSeries(rejected);
		dataset.addSeries(line);
		JFreeChart chart = ChartFactory.createScatterPlot(blueRedChart ? "B-R versus G-R" : "B-G versus G-R", "G-R",
				blueRedChart ? "B-R" : "B-G", dataset, PlotOrientation.VERTICAL, true, false, false);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
		renderer.setSeriesLinesVisible(2, true);
		renderer.setSeriesShapesVisible(2, false);
		chart.getXYPlot().setRenderer(renderer);
		return new ChartPanel(chart);
	}
}

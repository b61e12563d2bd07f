package unnamed;

/**
 * Linear least squares through the normal equations, for the tools' small model fits.
 */
class LeastSquares {

	/** The coefficients c minimising |design c - values|^2. */
	static double[] solve(double[][] design, double[] values) {
		int n = design[0].length;
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < design.length; i++) {
			for (int r = 0; r < n; r++) {
				for (int c = 0; c < n; c++) {
					a[r][c] += design[i][r] * design[i][c];
				}
				a[r][n] += design[i][r] * values[i];
			}
		}
		// Gaussian elimination with partial pivoting.
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++) {
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
					pivot = r;
				}
			}
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			for (int r = 0; r < n; r++) {
				if (r != col && a[col][col] != 0) {
					double f = a[r][col] / a[col][col];
					for (int c = col; c <= n; c++) {
						a[r][c] -= f * a[col][c];
					}
				}
			}
		}
		double[] coefficients = new double[n];
		for (int r = 0; r < n; r++) {
			coefficients[r] = a[r][r] == 0 ? 0 : a[r][n] / a[r][r];
		}
		return coefficients;
	}

	static double dot(double[] a, double[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i] * b[i];
		}
		return s;
	}

}

package unnamed;

import java.util.Comparator;

/**
 * Orders RGB triplets by red, then green, then blue, so a TreeSet keeps one entry per exact
 * colour.
 */
class ColorTripletComparator 
implements Comparator {

	final StarColorCalibrationTask worker;

	ColorTripletComparator (StarColorCalibrationTask worker) {
		this.worker = worker;
	}

	/**
	 * Double.compare puts -0.0 before 0.0 and treats NaN as equal to NaN.
	 */
	public int compareColors (double[] o1, double[] o2) {
		// Compare red components
		int r = Double.compare(o1[0], o2[0]);
		if (r != 0) return r;

		// If reds are equal, compare green
		int g = Double.compare(o1[1], o2[1]);
		if (g != 0) return g;

		// If greens are equal, compare blue
		return Double.compare(o1[2], o2[2]);
	}

	@Override
	public int compare (Object arg0, Object arg1) {

		return compareColors((double[]) arg0, (double[]) arg1);
	}
}

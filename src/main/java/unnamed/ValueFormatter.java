package unnamed;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Formats numbers for the log lines.
 */
public class ValueFormatter {

	/**
	 * The value rounded to the given number of significant digits, e.g. 1234.56789 with 6 digits
	 * gives "1234.57". NaN and infinities are written as Java writes them.
	 */
	public static String format(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		return new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros().toPlainString();
	}

}

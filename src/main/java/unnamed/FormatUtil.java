package unnamed;

/**
 * Number formatting for log lines.
 */
class FormatUtil {

	/** value with at most the given number of significant digits */
	static String format(float value, int digits) {
		return new java.math.BigDecimal(value).round(new java.math.MathContext(digits)).stripTrailingZeros().toPlainString();
	}
}

package Central;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the whole program: the time stamp that starts every log line, number
 * formatting, and the last element of a list.
 */
public class Core {

	/**
	 * The current date and time, followed by a space, as the prefix of a log line, e.g.
	 * "2026-12-12 14:40:10 ".
	 */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
	}

	/**
	 * Formats a number with at most the given number of decimals, rounded half up, without
	 * trailing zeros and with a point as decimal separator: (305.389755, 3) gives "305.39".
	 */
	public static String doubleToString(double value, int digits) {
		StringBuilder pattern = new StringBuilder("0");
		if (digits > 0) {
			pattern.append('.');
			for (int i = 0; i < digits; i++) {
				pattern.append('#');
			}
		}
		return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	/**
	 * Rounds a number to the given number of decimals: (0.12345, 3) gives 0.123. NaN stays NaN.
	 */
	public static double doubleCutDigits(double value, int digits) {
		double factor = Math.pow(10, digits);
		return Math.floor(value * factor + 0.5) / factor;
	}

	/**
	 * The last element of the list, or null for an empty list.
	 */
	public static <T> T lastElement(List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}
}

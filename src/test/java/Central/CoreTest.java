/*
 * Checks three static helpers of Core: formatting a double with a given number of decimals as
 * text, rounding a double to a number of decimals, and taking the last element of a list.
 */
package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class CoreTest {

	@Test
	void numbersAreFormattedWithAPointAndNoTrailingZerosWhateverTheLocale() {
		// The default locale is global state of the JVM, so it is saved here and restored in the
		// finally block; Germany writes a comma as decimal separator, which the text must not
		// show.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// 305.389755 at 3 decimals rounds to 305.390, and the trailing zero is dropped to give
			// 305.39.
			assertEquals("305.39", Core.doubleToString(305.389755, 3));
			assertEquals("1217.53", Core.doubleToString(1217.52992, 3));
			assertEquals("3", Core.doubleToString(2.6, 0));
			assertEquals("-0.5", Core.doubleToString(-0.5, 1));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	void cuttingDigitsRoundsHalfUp() {
		assertEquals(1234.5679, Core.doubleCutDigits(1234.56789, 4));
		assertEquals(0.123, Core.doubleCutDigits(0.1234, 3));
		assertEquals(2.5, Core.doubleCutDigits(2.45, 1));
		// JUnit compares doubles by their bits here, so NaN equals NaN, and the assertion shows
		// NaN comes back unchanged.
		assertEquals(Double.NaN, Core.doubleCutDigits(Double.NaN, 1));
	}

	@Test
	void lastElementOfAListAndOfAnEmptyOne() {
		assertEquals("c", Core.lastElement(new ArrayList<>(Arrays.asList("a", "b", "c"))));
		// An empty list gives null rather than an exception.
		assertNull(Core.lastElement(new ArrayList<Double>()));
	}
}

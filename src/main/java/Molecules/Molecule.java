package Molecules;

import java.util.HashMap;
import java.util.Map;

/**
 * A named molecule given by its elemental composition, e.g. "C9O3N2H12". The part of a
 * composition after a '-' is subtracted ("CO-H2" is CO less H2); a heavy isotope is written with
 * its mass number in brackets ("[13C]6") or as D for deuterium. Masses are monoisotopic, in Da
 * scaled by 1e8. A composition with an unknown element gets the mass 1, one with more than one
 * '-' the mass 2.
 */
public class Molecule {

	protected String name;
	protected String elementCode;
	protected long mass;

	private static final Map<String, Double> ELEMENTS = new HashMap<String, Double>();
	static {
		ELEMENTS.put("H", 1.00782503207);
		ELEMENTS.put("D", 2.0141017778);
		ELEMENTS.put("[2H]", 2.0141017778);
		ELEMENTS.put("C", 12.0);
		ELEMENTS.put("[13C]", 13.0033548378);
		ELEMENTS.put("N", 14.0030740048);
		ELEMENTS.put("[15N]", 15.0001088982);
		ELEMENTS.put("O", 15.99491461956);
		ELEMENTS.put("[17O]", 16.99913170);
		ELEMENTS.put("[18O]", 17.9991610);
		ELEMENTS.put("S", 31.97207100);
		ELEMENTS.put("[34S]", 33.96786690);
		ELEMENTS.put("P", 30.97376163);
		ELEMENTS.put("F", 18.99840322);
		ELEMENTS.put("Cl", 34.96885268);
		ELEMENTS.put("Br", 78.9183371);
		ELEMENTS.put("I", 126.904473);
		ELEMENTS.put("Se", 79.9165213);
		ELEMENTS.put("Si", 27.9769265325);
		ELEMENTS.put("B", 11.0093054);
		ELEMENTS.put("Li", 7.01600455);
		ELEMENTS.put("Na", 22.9897692809);
		ELEMENTS.put("K", 38.96370668);
		ELEMENTS.put("Mg", 23.9850417);
		ELEMENTS.put("Ca", 39.96259098);
		ELEMENTS.put("Fe", 55.9349375);
		ELEMENTS.put("Cu", 62.9295975);
		ELEMENTS.put("Zn", 63.9291422);
	}

	protected Molecule() {
	}

	public Molecule(String elementCode) {
		this(elementCode, elementCode);
	}

	public Molecule(String name, String elementCode) {
		this.name = name;
		this.elementCode = elementCode;
		this.mass = calculateMass();
	}

	/**
	 * The monoisotopic mass of the element code, scaled by 1e8; 1 for an unknown element and 2 for
	 * more than one '-'.
	 */
	public long calculateMass() {
		// The limit -1 keeps trailing empty parts. So "CO-" has two parts with an empty minus, and
		// "A--B" has three parts, which gives the marker mass 2.
		String[] parts = elementCode.split("-", -1);
		if (parts.length > 2) {
			return 2;
		}
		double plus = sumElements(parts[0]);
		double minus = parts.length > 1 ? sumElements(parts[1]) : 0;
		if (Double.isNaN(plus) || Double.isNaN(minus)) {
			return 1;
		}
		// For H2O, 18.0105646837 Da scales and rounds to 1801056468.
		return Math.round((plus - minus) * 1e8);
	}

	/**
	 * Sums the masses of a composition without '-', or gives NaN for an unknown element.
	 */
	private static double sumElements(String code) {
		double sum = 0;
		int i = 0;
		while (i < code.length()) {
			int start = i;
			if (code.charAt(i) == '[') {
				// indexOf gives -1 for an unclosed bracket, so i becomes 0. The whole bracketed
				// text, e.g. "[13C]", is the map key.
				i = code.indexOf(']', i) + 1;
				if (i == 0) {
					return Double.NaN;
				}
			} else if (Character.isUpperCase(code.charAt(i))) {
				// One upper-case letter takes the lower-case ones after it, so "Cl" is one element
				// while "CO" reads as C then O.
				i++;
				while (i < code.length() && Character.isLowerCase(code.charAt(i))) {
					i++;
				}
			} else {
				// A code that starts with a digit or a lower-case letter, e.g. "2H", is unknown.
				return Double.NaN;
			}
			Double element = ELEMENTS.get(code.substring(start, i));
			if (element == null) {
				return Double.NaN;
			}
			int digits = i;
			while (i < code.length() && Character.isDigit(code.charAt(i))) {
				i++;
			}
			// No digits means one atom. A digit run beyond the int range throws
			// NumberFormatException.
			int count = i > digits ? Integer.parseInt(code.substring(digits, i)) : 1;
			sum += element * count;
		}
		return sum;
	}

	public long getMass() {
		return mass;
	}

	public double getRealMass() {
		return mass / 1e8;
	}

	public String getElementCode() {
		return elementCode;
	}

	public String getName() {
		return name;
	}

}

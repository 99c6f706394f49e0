package Central;

import Main.Settings;

import Molecules.Molecule;

import java.awt.Color;

/**
 * Enumeration class for Ion types and the corresponding losses
 */
public enum IonType {

	//Initialization of all the different ion types with the according loss
	
	//a,b,c ions
	a(true, "-CHO", 'a', "a", Color.red),
	/**
	 * The formula is turned into a mass at construction, so changing the composition must go
	 * through setComposition to keep the two in step.
	 */
	b(true, "-H", 'b', "b", Color.red),
	c(true, "NH2", 'c', "c", Color.red),
	//x,y,z ions
	x(false, "CO-H", 'x', "x", Color.blue),
	y(false, "H", 'y', "y", Color.blue),
	z(false, "-NH2", 'z', "z", Color.blue),
	/**
	 * Only w and v are reconfigurable at runtime; see changeIonType.
	 */
	w(false, "-NH", 'w', "z'", Color.blue),
	v(false, "-N", 'v', "z''", Color.blue),
	//precursor
	P(false, "", 'P', "P", Color.green),
	//none
	n(true, "", 'n', "none", Color.black),
	;
	
	private boolean endType;
	private long specificMass;
	private String composition;
	private char ionChar;
	private String ionString;
	private Color ionColor;
	
	private static boolean colorByType = true;
	
	private static Color alphaColor = Color.blue;
	private static Color betaColor = Color.red;
	private static Color fragmentColor = Color.orange;
	private static Color diverse = Color.MAGENTA;
	
	/**
	 * returns the String of the IonType
	 * @param type the char type
	 * @return the stringtype, otherwise the chartype
	 */
	public static String getIonString(char type) {
		for(IonType t : IonType.values()) {
			if(type == t.getIonChar()) return t.getIonString();
		}
		// Unknown type characters are returned as themselves.
		return type + "";
	}
	
	/**
	 * returns the IonType
	 * @param type the char type
	 * @return the type or n (as none)
	 */
	public static IonType getIonType(char type) {
		for(IonType t : IonType.values()) {
			if(type == t.getIonChar()) return t;
		}
		// Unknown characters map to n, so callers always get a non-null type.
		return IonType.n;
	}
	
	/**
	 * Updates the ion type data by given input
	 * @param data ion string, composition and terminal marker separated by ';'
	 * @param i index of the ion type to change (6 for w, 7 for v)
	 */
	public static void changeIonType(String data, int i) {
		// Expects at least three ';' fields: display string, composition and terminal marker. The
		// terminal flag is true when the third field contains "N". Indexes other than 6 or 7
		// change nothing.
		String[] dataArray = data.split(";");
		if(i == 6) {
			IonType.w.setIonString(dataArray[0]);
			IonType.w.setComposition(dataArray[1]);
			IonType.w.setNTerminal(dataArray[2].contains("N"));
		}
		if(i == 7) {
			IonType.v.setIonString(dataArray[0]);
			IonType.v.setComposition(dataArray[1]);
			IonType.v.setNTerminal(dataArray[2].contains("N"));
		}
	}
	
	IonType(boolean endType, String formel, char ionChar, String ionString, Color ionColor) {
		this.endType = endType;
		this.specificMass = (new Molecule(formel)).getMass();
		this.ionChar = ionChar;
		this.ionString = ionString;
		this.composition = formel;
		this.ionColor = ionColor;
	}
	
	/**
	 * Refreshes the ion types
	 */
	public static void refreshIons() {
		for(IonType type : values()) {
			// Recomputes each specific mass from the stored formula, picking up any change in the
			// element masses.
			type.setComposition(type.composition);
		}
	}
	
	public boolean isNTerminal() {
		return endType;
	}
	public long getSpecificMass() {
		return specificMass;
	}
	public char getIonChar() {
		return ionChar;
	}
	public String getIonString() {
		return ionString;
	}
	public String getComposition() {
		return this.composition;
	}
	public Color getIonColor() {
		return this.ionColor;
	}
	
	/*
	 * Set corresponding fields
	 */
	
	public void setNTerminal(boolean nTerm) {
		this.endType = nTerm;
	}
	
	public void setComposition(String composition) {
		this.specificMass = (new Molecule(composition)).getMass();
		this.composition = composition;
	}
	
	public void setSpecificMass(long mass) {
		this.specificMass = mass;
	}
	
	public void setIonString(String ionString) {
		this.ionString = ionString;
	}
	
	public void setIonChar(char ionChar) {
		this.ionChar = ionChar;
	}
	
	public void setIonColor(Color c) {
		this.ionColor = c;
	}
	
	/**
	 * return the color from ion type
	 * @param ion, the ion
	 * @return the corresponding color
	 */
	public static Color getColor(PrintIon ion) {
		
		// Checked in order: fragment ('F'), then precursor-like ('P', 'R'), then per-type or
		// per-peptide colouring.
		if(ion.getType() == 'F') return IonType.fragmentColor;
		
		else if(ion.getType() == 'P' || ion.getType() == 'R') {
			return IonType.P.getIonColor();
		}
		
		else if(IonType.colorByType) {
			char type = ion.getType();
			if(type == '0') return IonType.diverse;
			else return IonType.getIonType(type).getIonColor();
			}
		
		else {
			// Peptide 1 uses the alpha colour and peptide 2 the beta colour; anything else is
			// black.
			if(ion.getPeptide() == 1) return IonType.alphaColor;
			else if(ion.getPeptide() == 2) return IonType.betaColor;
			else return Color.black;
		}
	}
	
	public static void saveColorScheme() {
		Settings.updateIni("COLORSCHEME", colorSchemeToString());
	}
	
	public static String colorSchemeToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(IonType.colorByType ? "1" : "0");
		sb.append(";" + IonType.alphaColor.getRGB());
		sb.append(";" + IonType.betaColor.getRGB());
		sb.append(";" + IonType.fragmentColor.getRGB());
		for(IonType saveType : IonType.values()) {
		// Each entry is the type character, a comma and the signed RGB int. loadColorScheme reads
		// the colour from offset 2, so this relies on a one-character type.
		sb.append(";" + saveType.getIonChar() + "," + Integer.toString(saveType.getIonColor().getRGB()));
		}
		return sb.toString();
	}
	
	public static void loadColorScheme() {
		String data = Settings.getProperty("COLORSCHEME");
		String[] dataArray = data.split(";");
		// At least five fields are needed. A parse failure keeps any values already applied and
		// silently drops the rest.
		if(dataArray.length > 4){
			try {
				IonType.colorByType = dataArray[0].equals("1");
				
				IonType.alphaColor = new Color(Integer.parseInt(dataArray[1]));
				IonType.betaColor = new Color(Integer.parseInt(dataArray[2]));
				IonType.fragmentColor = new Color(Integer.parseInt(dataArray[3]));
				
				for(int i = 4; i < dataArray.length; i++) {
					String save = dataArray[i];
					Color c = new Color(Integer.parseInt(save.substring(2)));
					IonType.getIonType(save.charAt(0)).setIonColor(c);
				}
			} 
			catch (Exception e) {}
		}
	}
	
	public static void setColorByType(boolean c) {
		colorByType = c;
	}
	public static void setAlphaColor(Color c) {
		alphaColor = c;
	}
	public static void setBetaColor(Color c) {
		betaColor = c;
	}
	public static void setFragmentColor(Color c) {
		fragmentColor = c;
	}
	
	public static boolean getColorByType() {
		return colorByType;
	}
	public static Color getAlphaColor() {
		return alphaColor;
	}
	public static Color getBetaColor() {
		return betaColor;
	}
	public static Color getFragmentColor() {
		return fragmentColor;
	}
}

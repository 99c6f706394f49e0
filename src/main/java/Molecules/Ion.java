package Molecules;

import Central.IonType;

import Main.Settings;

/**
 * A fragment ion of one peptide: its type (b, y, ...), the number of residues it holds, its mass
 * with one proton in Da scaled by 1e8, and the neutral losses taken from it: water, ammonia, the
 * specific loss of the MS settings and the specific precursor loss of the cross-linker.
 */
public class Ion {

	/**
	 * Both masses are worked out once, in Da scaled by 1e8: water 1801056468, ammonia 1702654910.
	 */
	private static final long WATER = new Molecule("H2O").getMass();
	private static final long AMMONIA = new Molecule("NH3").getMass();

	private String sequence;
	private char type;
	private int count;
	private long mass;

	private int waterLosses;
	private int amineLosses;
	private boolean specificLoss;
	private boolean specPrecLoss;

	private int maxWaterLoss;
	private int maxAmineLoss;

	/**
	 * @param sequence the whole peptide the ion comes from
	 * @param type     the ion type character
	 * @param count    the number of residues in the fragment
	 * @param mass     the mass of the fragment without losses
	 */
	public Ion(String sequence, char type, int count, long mass) {
		this.sequence = sequence;
		this.type = type;
		this.count = count;
		this.mass = mass;
	}

	/**
	 * Copies the limits as well as the losses, so a chain such as waterloss().waterloss() still
	 * stops at maxWaterLoss. The loss methods never change the ion they are called on.
	 */
	private Ion copy() {
		Ion ion = new Ion(sequence, type, count, mass);
		ion.waterLosses = waterLosses;
		ion.amineLosses = amineLosses;
		ion.specificLoss = specificLoss;
		ion.specPrecLoss = specPrecLoss;
		ion.maxWaterLoss = maxWaterLoss;
		ion.maxAmineLoss = maxAmineLoss;
		return ion;
	}

	/**
	 * A new ion that has lost one water more, or null when the fragment holds no further residue
	 * that can lose water.
	 */
	public Ion waterloss() {
		// The limits start at 0, so no water or ammonia loss is given until a limit is set.
		if (waterLosses >= maxWaterLoss) {
			return null;
		}
		Ion ion = copy();
		ion.waterLosses++;
		return ion;
	}

	/**
	 * A new ion that has lost one ammonia more, or null when the fragment holds no further residue
	 * that can lose ammonia.
	 */
	public Ion amineloss() {
		if (amineLosses >= maxAmineLoss) {
			return null;
		}
		Ion ion = copy();
		ion.amineLosses++;
		return ion;
	}

	/**
	 * A new ion that has lost the specific loss of the MS settings.
	 */
	public Ion specificloss() {
		// No limit here: calling it again gives the same single loss, as the flag is a boolean.
		Ion ion = copy();
		ion.specificLoss = true;
		return ion;
	}

	/**
	 * A new ion that has lost the specific precursor loss of the cross-linker settings.
	 */
	public Ion specPrecloss() {
		Ion ion = copy();
		ion.specPrecLoss = true;
		return ion;
	}

	public void setMaxWaterLoss(int maxWaterLoss) {
		this.maxWaterLoss = maxWaterLoss;
	}

	public void setMaxAmineLoss(int maxAmineLoss) {
		this.maxAmineLoss = maxAmineLoss;
	}

	/**
	 * The mass of all losses taken, scaled by 1e8.
	 */
	private long lossMass() {
		// The int counts are widened to long before they are multiplied, so the scaled masses do
		// not overflow int.
		long loss = waterLosses * WATER + amineLosses * AMMONIA;
		if (specificLoss) {
			// Read from Settings on each call, so a change of the settings also changes the mass
			// of ions made earlier.
			loss += new Molecule(Settings.getSpecificLoss()).getMass();
		}
		if (specPrecLoss) {
			loss += new Molecule(Settings.getSpecPrecLoss()).getMass();
		}
		return loss;
	}

	/**
	 * The mass after the losses, scaled by 1e8.
	 */
	public long getMass() {
		return mass - lossMass();
	}

	/**
	 * The nominal mass of the losses, e.g. 18 for one water, 35 for water and ammonia.
	 */
	public int getMassLoss() {
		// One water and one ammonia are 35.0371 Da, which rounds to 35.
		return (int) Math.round(lossMass() / 1e8);
	}

	/**
	 * The losses as text, e.g. "-H2O-NH3", or " " without loss, as the viewer tests for.
	 */
	public String getLoss() {
		StringBuilder loss = new StringBuilder();
		for (int i = 0; i < waterLosses; i++) {
			loss.append("-H2O");
		}
		for (int i = 0; i < amineLosses; i++) {
			loss.append("-NH3");
		}
		if (specificLoss) {
			loss.append("-" + Settings.getSpecificLoss());
		}
		if (specPrecLoss) {
			loss.append("-" + Settings.getSpecPrecLoss());
		}
		// A single space, not an empty string, when no loss was taken.
		return loss.length() == 0 ? " " : loss.toString();
	}

	/**
	 * How likely the ion is seen compared with its intact form: halved by every loss taken.
	 */
	public double getProbabilty() {
		// Two losses give 0.25, four give 0.0625.
		int losses = waterLosses + amineLosses + (specificLoss ? 1 : 0) + (specPrecLoss ? 1 : 0);
		return Math.pow(0.5, losses);
	}

	public String getIonString() {
		return IonType.getIonString(type);
	}

	public String getSequence() {
		return sequence;
	}

	public char getType() {
		return type;
	}

	public int getCount() {
		return count;
	}
}

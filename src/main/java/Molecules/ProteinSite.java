package Molecules;

/**
 * One occurrence of a protease site at a position in a protein sequence.
 */
public class ProteinSite {

	private ProteaseSite site;
	private int cleavageSite;
	private boolean forbidden;

	/**
	 * Creator method for ProteinSite
	 * 
	 * @param site         ProteaseSite that provides the requirements
	 * @param cleavageSite Location on the sequence where this site appears
	 */
	public ProteinSite(ProteaseSite site, int cleavageSite) {

		this.site = site;
		this.cleavageSite = cleavageSite;
		// Starts from the protease site's flag. setForbidden changes only this occurrence, not the
		// shared ProteaseSite.
		this.forbidden = site.getForbidden();

	}

	public ProteaseSite getProteaseSite() {

		return this.site;
	}

	/**
	 * Returns the position (0-based) where the cleavage occurs
	 * 
	 * @return
	 */
	public int getCleavageSite() {

		return this.cleavageSite;

	}

	/**
	 * Sets the forbidden status of the site
	 */
	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}

	/**
	 * Returns the forbidden status
	 * 
	 * @return
	 */
	public boolean getForbidden() {

		return this.forbidden;

	}

	/**
	 * Returns the object as string
	 */
	public String toString() {

		return String.format("%s\t%s\t%s", this.site.getUserSite(), this.cleavageSite, this.forbidden);

	}

}

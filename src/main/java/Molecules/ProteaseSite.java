package Molecules;

/**
 * A cleavage rule with its site pattern, cut position, allowed missed cleavages and blocking
 * residues; count tallies occurrences.
 */
public class ProteaseSite {

	private String site;
	private int missed;
	private String blocked;
	private int cutAt;
	private int count;
	private String userSite;
	private boolean forbidden;

	/**
	 * Returns string representation of the object
	 */
	public String toString() {

		return userSite + " " + missed + " " + blocked + " " + forbidden;

	}

	/**
	 * Creates a ProteaseSite object
	 * 
	 * @param site    Site definition, '?' marks the cleavage position
	 * @param missed  How many missed cleavages to make
	 * @param blocked Amino acids that block cleavage
	 */
	public ProteaseSite(String site, int missed, String blocked, boolean forbidden) {

		// Without a '?' the cut falls after the whole site.
		int cutAt = site.length();
		// Keeps the '?' for display.
		this.userSite = site;

		// Only the first '?' is used and removed, so "KR?" gives site "KR" with cutAt 2.
		for (int i = 0; i < site.length(); i++) {
			if (site.charAt(i) == '?') {
				cutAt = i;

				site = site.substring(0, i) + site.substring(i + 1, site.length());

				break;
			}
		}

		this.cutAt = cutAt;
		this.site = site;
		this.missed = missed;
		this.blocked = blocked;
		this.forbidden = forbidden;
		this.count = 0;

	}

	public boolean getForbidden() {
		return this.forbidden;
	}

	public void addSiteCount() {
		count++;
	}

	public void clearSiteCount() {
		count = 0;
	}

	public int getSiteCount() {
		return this.count;
	}

	/**
	 * Returns the position (0-based) where the cleavage occurs
	 * 
	 * @return
	 */
	public int getCutAt() {

		return this.cutAt;

	}

	/**
	 * Returns the site definition
	 * 
	 * @return
	 */
	public String getSite() {

		return this.site;

	}

	public String getUserSite() {
		return this.userSite;
	}

	/**
	 * Returns amino acids that block cleavage
	 * 
	 * @return
	 */
	public String getBlocked() {

		return this.blocked;

	}

	/**
	 * Returns the number of missed cleavages
	 * 
	 * @return
	 */
	public int getMissed() {

		return this.missed;

	}

}

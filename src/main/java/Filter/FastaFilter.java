package Filter;

/**
 * Shows folders and protein databases (.fasta).
 */
public class FastaFilter extends ExtensionFilter {

	public FastaFilter() {
		// Listed in the chooser's file types; ".FASTA" matches as well as ".fasta".
		super("Protein database (*.fasta)", "fasta");
	}
}

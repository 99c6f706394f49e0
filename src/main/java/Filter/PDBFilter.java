package Filter;

/**
 * Shows folders and protein structures (.pdb).
 */
public class PDBFilter extends ExtensionFilter {

	public PDBFilter() {
		// Listed in the chooser's file types; ".PDB" matches as well as ".pdb".
		super("Protein structure (*.pdb)", "pdb");
	}
}

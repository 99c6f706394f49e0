package Molecules;

/**
 * Represents a cross-link modification or cleavage of a crosslinked peptide The
 * class is used in CrossLinker object
 */
public class CrossLinkFragment extends Molecule {

    private boolean essential;

    public CrossLinkFragment(String name, String elementCode, boolean essential) {
        super(name, elementCode);
        this.essential = essential;
    }

    public boolean isEssential() {
        return essential;
    }

    @Override
    public String toString() {
        // Serialises as name;elementCode;flag, with the essential flag written as 1 or 0.
        return getName() + ";" + getElementCode() + ";" + (essential ? "1" : "0");
    }

}

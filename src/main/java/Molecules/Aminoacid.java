/*
 * Models an amino acid by name, one-letter code and element composition. Its mass is derived once,
 * in the constructor, from that composition.
 */
package Molecules;

public class Aminoacid extends Molecule {

    private char code;

    public Aminoacid(String name, char code, String elementCode) {
        this.name = name;
        this.code = code;
        this.elementCode = elementCode;
        // Runs after elementCode is assigned, so the inherited calculation sees this amino acid's
        // composition.
        this.mass = calculateMass();
    }

    public char getCode() {
        return code;
    }

    public void setCode(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return String.format("Aminoacid: %s\t Code: %s\t Composition: %s\t Mass: %s\t", getName(), getCode(),
                getElementCode(), getMass());
    }
}

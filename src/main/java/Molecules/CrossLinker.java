/*
 * Models a cross-linker reagent with a light form and an optional heavy, isotopically coded form.
 * Most getters take a boolean that picks the light or heavy name, composition, mass or site
 * fragment lists. The heavy fields stay empty until setHeavyLinker is called, and only after that
 * call can setLight switch which form toString reports. Masses are kept as longs and turned into
 * real values by dividing by 1e8.
 */
package Molecules;

import Central.Core;

import java.util.ArrayList;

public class CrossLinker extends Molecule {

    private String specificity1;
    private String specificity2;
    private String heavyCode;
    /**
     * Chooses the form that toString prints. It stays true unless a heavy form has been set.
     */
    private boolean isLight = true;

    private boolean isIsotopicallyCoded = false;
    private int retentionDiff;

    /**
     * Heavy mass in the same scaled long units as mass. It is 0 until setHeavyLinker computes it.
     */
    private long heavyMass = 0;

    private double maximumDistance;

    /**
     * Fragments for each linked site. The heavy lists stay empty until setHeavyLinker replaces
     * them with the caller's lists.
     */
    private ArrayList<CrossLinkFragment> modSite1 = new ArrayList<CrossLinkFragment>();
    private ArrayList<CrossLinkFragment> modSite2 = new ArrayList<CrossLinkFragment>();
    private ArrayList<CrossLinkFragment> modSiteHeavy1 = new ArrayList<CrossLinkFragment>();
    private ArrayList<CrossLinkFragment> modSiteHeavy2 = new ArrayList<CrossLinkFragment>();

    public CrossLinker(String name, String elementCode, String specificity1, String specificity2, double maximumDistance,
            ArrayList<CrossLinkFragment> modSite1, ArrayList<CrossLinkFragment> modSite2) {

        this.name = name;
        this.elementCode = elementCode;
        this.specificity1 = specificity1;
        this.specificity2 = specificity2;
        this.mass = calculateMass();
        // The site lists are stored by reference, so later changes through the caller's lists show
        // up here.
        this.modSite1 = modSite1;
        this.modSite2 = modSite2;
        // The heavy composition starts empty and the retention difference starts at 0, marking a
        // linker with no heavy form.
        heavyCode = "";
        retentionDiff = 0;
        this.maximumDistance = maximumDistance;

    }

    //creates a copy, including the heavy form if set
    public static CrossLinker copy(CrossLinker xl) {
        // The new linker keeps references to the same site lists, and it starts in the light state
        // whatever xl's isLight is.
        CrossLinker xLinker = new CrossLinker(xl.getName(true), xl.getElementCode(true), xl.getSpecificity1(), xl.getSpecificity2(),
                xl.getMaximumDistance(), xl.getModSite1(true), xl.getModSite2(true));
        if (xl.isIsotopicallyCoded) {
            xLinker.setHeavyLinker(xl.getElementCode(false), xl.getRetentionDiff(), xl.getModSite1(false), xl.getModSite2(false));
        }
        return xLinker;
    }

    public void setHeavyLinker(String heavyCode, int retentionDiff, ArrayList<CrossLinkFragment> modSite1,
            ArrayList<CrossLinkFragment> modSite2) {
        this.heavyCode = heavyCode;
        // Builds a temporary Molecule from the heavy composition only to compute its mass.
        heavyMass = new Molecule(heavyCode).calculateMass();
        this.retentionDiff = retentionDiff;
        this.modSiteHeavy1 = modSite1;
        this.modSiteHeavy2 = modSite2;
        isIsotopicallyCoded = true;
    }

    public void setLight(boolean isLight) {
        // Without a heavy form this call does nothing, so toString keeps reporting light values.
        if (this.isIsotopicallyCoded) {
            this.isLight = isLight; //can not change if it is not set as isotopically coded
        }
    }

    public double getMaximumDistance() {
        return maximumDistance;
    }

    public double getIsotopicDifference() {
        if (isIsotopicallyCoded) {
            // Example: with a light mass of 13812000000 and a heavy mass of 14212000000, this
            // gives 142.12 - 138.12 = 4.0.
            return getRealMass(false) - getRealMass(true);
        }
        return 0;
    }

    public String getName(boolean isLight) {
        if (isLight) {
            return name;
        } else {
            // The heavy name is derived by appending a suffix, not stored.
            return name + "_heavy";
        }
    }

    public String getElementCode(boolean isLight) {
        if (isLight) {
            return elementCode;
        } else {
            // Returns "" when no heavy form has been set.
            return heavyCode;
        }
    }

    public long getMass(boolean isLight) {
        if (isLight) {
            return mass;
        } else {
            return heavyMass;
        }
    }

    public double getRealMass(boolean isLight) {

        if (isLight) {
            // Example: a stored mass of 13812000000 gives 138.12.
            return mass / 1e8;
        } else {
            return heavyMass / 1e8;
        }
    }

    @Override
    public long getMass() {
        return 0;
    }

    public boolean isIsotopicallyCoded() {
        return isIsotopicallyCoded;
    }

    public boolean isLight() {
        return isLight;
    }

    public String getSpecificity1() {
        return specificity1;
    }

    public String getSpecificity2() {
        return specificity2;
    }

    public int getRetentionDiff() {
        return retentionDiff;
    }

    public ArrayList<CrossLinkFragment> getModSite1(boolean isLight) {
        if (isLight) {
            return modSite1;
        } else {
            return modSiteHeavy1;
        }
    }

    /**
     * Builds a new list on each call that holds only the essential fragments, in their stored
     * order. It is empty when none qualify or when no heavy lists were set.
     */
    public ArrayList<CrossLinkFragment> getEssentialModSite1(boolean light) {
        if (light) {
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<CrossLinkFragment>();
            for (CrossLinkFragment fragment : modSite1) {
                if (fragment.isEssential()) {
                    essentialModSite.add(fragment);
                }
            }
            return essentialModSite;
        } else { //heavy
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<CrossLinkFragment>();
            for (CrossLinkFragment fragment : modSiteHeavy1) {
                if (fragment.isEssential()) {
                    essentialModSite.add(fragment);
                }
            }
            return essentialModSite;
        }
    }

    /**
     * Same filtering as getEssentialModSite1, applied to the second site's lists.
     */
    public ArrayList<CrossLinkFragment> getEssentialModSite2(boolean light) {
        if (light) {
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<CrossLinkFragment>();
            for (CrossLinkFragment fragment : modSite2) {
                if (fragment.isEssential()) {
                    essentialModSite.add(fragment);
                }
            }
            return essentialModSite;
        } else { //heavy
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<CrossLinkFragment>();
            for (CrossLinkFragment fragment : modSiteHeavy2) {
                if (fragment.isEssential()) {
                    essentialModSite.add(fragment);
                }
            }
            return essentialModSite;
        }
    }

    public ArrayList<CrossLinkFragment> getModSite2(boolean isLight) {
        if (isLight) {
            return modSite2;
        } else {
            return modSiteHeavy2;
        }
    }

    @Override
    public String toString() {
        // Prints mass, name and composition for the form picked by isLight, separated by
        // semicolons.
        return String.format("%s;%s;%s;%s;%s", getRealMass(isLight), getName(isLight), getElementCode(isLight),
                getSpecificity1(), getSpecificity2());
    }

    public String toSettingsString() {
        // The heavy name, mass and composition are added after a <br> line only for isotopically
        // coded linkers. Both masses go through Core.doubleToString with the argument 2.
        if (isIsotopicallyCoded) {
            return String.format("%s Mass=%s Composition=%s\n  Site1=%s\n Site2=%s\n<br>%s Mass=%s Composition=%s\n ", getName(true), Core.doubleToString(getRealMass(true), 2),
                    getElementCode(true), getSpecificity1(), getSpecificity2(), getName(false), Core.doubleToString(getRealMass(false), 2), getElementCode(false));
        } else {
            return String.format("%s Mass=%s Composition=%s\n  Site1=%s\n Site2=%s\n", getName(true), Core.doubleToString(getRealMass(true), 2),
                    getElementCode(true), getSpecificity1(), getSpecificity2());
        }
    }
}

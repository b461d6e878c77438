/*
 * Stand-in for the vendor's Standardizer (JChem library, not served by any registry): applies the actions of
 * a standardizer configuration to molecules, through the CDK (see Molecule).
 */
package beldetia.standardizer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A standardizer built from an action string, actions separated by "..": {@code aromatize}, {@code dearomatize},
 * {@code removeExplicitH} and {@code clean} (2D coordinates). Names are case-insensitive; an action option after
 * ":" (e.g. "aromatize:b") is ignored, the CDK has one aromaticity model (Daylight).
 */
public class Standardizer {

    private static final List<String> ACTIONS = List.of("aromatize", "dearomatize", "removeexplicith", "clean");

    private final List<String> actions = new ArrayList<>();

    /**
     * @throws IllegalArgumentException if the configuration has an action the stand-in does not know
     */
    public Standardizer(String configuration) {
        for (String action : configuration.split("\\.\\.")) {
            String name = action.split(":", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!ACTIONS.contains(name)) {
                throw new IllegalArgumentException("Unsupported standardizer action: '" + action.trim() + "'");
            }
            actions.add(name);
        }
    }

    /**
     * Stand-in: the action names in order, in lower case.
     */
    public List<String> getActions() {
        return Collections.unmodifiableList(actions);
    }

    public void standardize(Molecule mol) {
        for (String action : actions) {
            switch (action) {
            case "aromatize":
                mol.aromatize();
                break;
            case "dearomatize":
                mol.dearomatize();
                break;
            case "removeexplicith":
                mol.removeExplicitH();
                break;
            default:
                mol.clean();
                break;
            }
        }
    }
}

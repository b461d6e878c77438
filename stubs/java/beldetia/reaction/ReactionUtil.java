/*
 * Stand-in for the vendor's ReactionUtil (JChem library, not served by any registry): reaction helpers, here the
 * fusing of a reaction's reactants.
 */
package beldetia.reaction;

import beldetia.struc.RxnMolecule;

/**
 * Reaction helpers.
 */
public final class ReactionUtil {

    private ReactionUtil() {
    }

    /**
     * The reaction with all its reactants as one reactant (of several fragments): the reactor then takes one
     * reactant molecule, in which every reactant template must match.
     */
    public static RxnMolecule fuseReactionMolecule(RxnMolecule reaction) {
        return reaction.fuseReactants();
    }
}

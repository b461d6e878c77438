/*
 * Stand-in for the vendor's MarkushDescriptor (JChem library, not served by any registry): the screening
 * descriptor of Markush structures. The CDK has no Markush enumeration; the stand-in screens with the
 * chemical hashed fingerprint of the structure as drawn.
 */
package beldetia.descriptors;

import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.struc.Molecule;

/**
 * Markush screening: a target passes if it has every fingerprint bit of the query.
 */
public class MarkushDescriptor extends MolecularDescriptor {

    public void generateQueryDescriptor(Molecule query, MarkushScreenOptions options) {
        generate(query);
    }

    public boolean acceptTarget(MarkushDescriptor target) {
        for (int i = 0; i < fingerprint.length; i++) {
            int targetBits = i < target.fingerprint.length ? target.fingerprint[i] : 0;
            if ((fingerprint[i] & ~targetBits) != 0) {
                return false;
            }
        }
        return true;
    }
}

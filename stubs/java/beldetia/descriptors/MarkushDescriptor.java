/*
 * Stand-in for the vendor's MarkushDescriptor (JChem library, not served by any registry): the screening
 * descriptor of Markush structures. The CDK has no Markush enumeration; the stand-in screens with the
 * chemical hashed fingerprint of the structure as drawn.
 */
package beldetia.descriptors;

import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.struc.Molecule;

import com.beldetia.search.screen.util.BinaryDataUtil;

/**
 * Markush screening: a target passes if it has every fingerprint bit of the query.
 */
public class MarkushDescriptor extends MolecularDescriptor {

    public void generateQueryDescriptor(Molecule query, MarkushScreenOptions options) {
        generate(query);
    }

    public boolean acceptTarget(MarkushDescriptor target) {
        return BinaryDataUtil.containsAllBits(target.fingerprint, fingerprint);
    }
}

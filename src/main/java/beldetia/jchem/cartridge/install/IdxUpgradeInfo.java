/*
 * Immutable pair, built by IndexRebuilder.next(), of an index descriptor and whether its data must
 * be recalculated rather than only upgraded.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;

public class IdxUpgradeInfo {
    
    private final JccIndexDescriptor idxDescriptor;
    /**
     * True only when the index compatibility is negative; false for compatibility zero.
     */
    private final boolean indexDataRecalcRequired;
    
    public IdxUpgradeInfo(final JccIndexDescriptor idxDescriptor, 
            final boolean indexDataRecalcRequired) {
        
        this.idxDescriptor = idxDescriptor;
        this.indexDataRecalcRequired = indexDataRecalcRequired;
    }

    public JccIndexDescriptor getIdxDescriptor() {
        return idxDescriptor;
    }

    public boolean isIndexDataRecalcRequired() {
        return indexDataRecalcRequired;
    }

}

/*
 * Stand-in for the vendor's ChemJepCacheMolContext (JChem library, not served by any registry): a pool of
 * compiled Chemical Terms expressions, one pool per expression.
 */
package beldetia.jchem.base.search.structurerecord;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.util.cache.CachedPools;

/**
 * Compiled expressions for molecule contexts, reused per expression.
 */
public class ChemJepCacheMolContext {

    private static final CachedPools<String, ChemJEP<MolContext>> POOLS = new CachedPools<>() {
        @Override
        protected ChemJEP<MolContext> createPoolItem(String expression) throws Exception {
            return new Evaluator().compile(expression, MolContext.class);
        }
    };

    private ChemJepCacheMolContext() {
    }

    public static ChemJEP<MolContext> getCreateChemJep(String expression) throws Exception {
        return POOLS.getCreatePoolItem(expression);
    }

    public static void recycleChemJep(String expression, ChemJEP<MolContext> chemJep) {
        POOLS.recyclePoolItem(expression, chemJep);
    }
}

/*
 * Single entry point for pooled standardizers and ChemJEP expression evaluators. Each getCreate
 * call is paired with a recycle call that takes the same key string, so the object goes back to
 * the pool it came from.
 */
package beldetia.jchem.cartridge.interop;

import beldetia.jchem.base.search.structurerecord.ChemJepCacheMolContext;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;

public class Pools
{
    
    public static Standardizer getCreateStandardizer(String config) throws Exception
    {
        return StandardizerCache.getCreateStandardizer(config);
    }

    public static void recycleStandardizer(String key, Standardizer obj)
    {
        StandardizerCache.recycleStandardizer(key, obj);
    }

    
    public static ChemJEP<MolContext> getCreateChemJep(String expression) throws Exception
    {
        return ChemJepCacheMolContext.getCreateChemJep(expression);
    }
    
    public static void recycleChemJep(String expression, ChemJEP<MolContext> chemJep)
    {
        ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
    }

}

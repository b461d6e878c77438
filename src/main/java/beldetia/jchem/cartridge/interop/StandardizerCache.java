/*
 * Keyed pool of standardizers, one pool per configuration string, held as one static instance.
 * Null, empty or "null" configurations yield null instead of a pooled object, which is why callers
 * fall back to a default standardizer. Otherwise the base pool supplies an object, building a new
 * Standardizer from the configuration when it needs one.
 */
package beldetia.jchem.cartridge.interop;

import beldetia.standardizer.Standardizer;
import beldetia.util.cache.CachedPools;

public class StandardizerCache extends CachedPools<String, Standardizer>
{
    private static final StandardizerCache standardizerCache = new StandardizerCache();

    
    @Override
    public Standardizer getCreatePoolItem(String stdrConfig) throws Exception 
    {
        if (stdrConfig == null 
        		|| stdrConfig.length()<=0 
        		|| stdrConfig.equals("null"))
        	return null;
        else
        	return super.getCreatePoolItem(stdrConfig);
    }


    @Override
    public Standardizer createPoolItem(String key) throws Exception 
    {
        return new Standardizer(key);
    }

    
    
    
    public static Standardizer getCreateStandardizer(String config) throws Exception 
    {
        return standardizerCache.getCreatePoolItem(config);
    }
    
    public static void recycleStandardizer(String config, Standardizer standardizer) 
    {
        standardizerCache.recyclePoolItem(config, standardizer);
    }

}

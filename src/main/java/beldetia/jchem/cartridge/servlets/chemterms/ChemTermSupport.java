/*
 * Keeps one shared keyed pool of compiled ChemJEP objects, keyed by ChemJepFactory, so equal
 * expressions under equal configurations reuse compiled objects instead of compiling again.
 * createInteropEval returns InteropEval instances that borrow from, return to and invalidate
 * entries in this pool. When no configuration is given, one is built from JccConfig properties.
 */
package beldetia.jchem.cartridge.servlets.chemterms;

import beldetia.jchem.cartridge.interop.InteropEval;
import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;

import java.io.File;
import java.io.IOException;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class ChemTermSupport implements JccConfigConstants {
    
    /**
     * The holder class, and so the pool, is initialized only on the first getChemJepPool call; JVM
     * class initialization makes that happen once even when callers race.
     */
    private static class LazyPoolHolder {
        public static final GenericKeyedObjectPool<ChemJepFactory, ChemJEP<MolContext>> chemJepPool =
                new GenericKeyedObjectPool<>(
                        new BaseKeyedPooledObjectFactory<ChemJepFactory, ChemJEP<MolContext>>() {

                            @Override
                            public ChemJEP<MolContext> create(ChemJepFactory chemJepFactory) throws Exception {
                                return chemJepFactory.createChemJep();
                            }

                            @Override
                            public PooledObject<ChemJEP<MolContext>> wrap(
                                ChemJEP<MolContext> value) {
                                return new DefaultPooledObject<ChemJEP<MolContext>>(value);
                            }
                        });        
    }
    
    public static GenericKeyedObjectPool<ChemJepFactory, ChemJEP<MolContext>> getChemJepPool() {
        return LazyPoolHolder.chemJepPool;
    }
    
    /**
     * Without a file path the result is an empty configuration, even if the inline content
     * property is set; otherwise both path and content go into it.
     */
    public static EvaluatorConfiguration getDefaultEvaluatorConfiguration() throws IOException {
        final String mrvSrvConfigFilePath = JccConfig.getInstance().getProperty("marvin.services.config.file");
        final String mrvSrvConfig = JccConfig.getInstance().getProperty("marvin.services.config");
        if(mrvSrvConfigFilePath == null) {
            return new EvaluatorConfiguration(null, null); // empty evaluator configuration
        }
        return new EvaluatorConfiguration(new File(mrvSrvConfigFilePath), mrvSrvConfig);
    }
    
    public static InteropEval createInteropEval(final EvaluatorConfiguration evaluatorConfiguration) {
        return new InteropEval() {
            
            // Holds the key of the latest borrow. recycleChemJep and invalidateChemJep ignore
            // their expression argument and use this field, so on a given instance they must
            // follow the matching createChemJep.
            private ChemJepFactory key;

            @Override
            protected ChemJEP<MolContext> createChemJep(String expression)
                    throws Exception {
                final ChemJepFactory chemJepFactory = getChemJepFactory(expression, evaluatorConfiguration);
                key = chemJepFactory;
                return getChemJepPool().borrowObject(chemJepFactory);
            }

            @Override
            protected void recycleChemJep(String expression, ChemJEP<MolContext> jep) throws Exception {
                getChemJepPool().returnObject(key, jep);
            }

            @Override
            protected void invalidateChemJep(String expression, ChemJEP<MolContext> jep) throws Exception {
                getChemJepPool().invalidateObject(key, jep);
            }
            
        };
    }
    
    /**
     * A null configuration is replaced by the default, which is read again from JccConfig on each
     * call.
     */
    private static ChemJepFactory getChemJepFactory(String expression, EvaluatorConfiguration evaluatorConfiguration) throws IOException {
        if(evaluatorConfiguration == null) {
            return new ChemJepFactory(expression, getDefaultEvaluatorConfiguration());
        }
        return new ChemJepFactory(expression, evaluatorConfiguration);
    }
}

/*
 * Serves one reactant parsed from input data: nextReactant returns it once, then null until
 * restart clears the served flag.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.jchem.base.persist.impl.InputData;

public class SimpleReactantProducer implements ReactantProducer {
    private final Reactant reactant;
    private boolean served;
    
    public SimpleReactantProducer(InputData inputData) throws Exception {
        // Parsing happens eagerly here, so malformed input fails at construction.
        reactant = Reactant.createReactant(inputData.getAsByteArray());
    }
    
    @Override
    public Reactant nextReactant() throws Exception {
        if (served) {
            return null;
        }
        served = true;
        return reactant;
    }

    @Override
    public void restart() throws Exception {
        served = false;
    }

    @Override
    public void cleanup() {}
    
}

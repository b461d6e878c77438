/*
 * Supplies reactants one at a time, restartable, with resource cleanup.
 */
package beldetia.jchem.cartridge.interop.reactor;

public interface ReactantProducer {
    
    Reactant nextReactant() throws Exception;

    void restart() throws Exception;
    
    /**
     * Cleans up open resources.
     */
    void cleanup();

}

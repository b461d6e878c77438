package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.interop.reactor.Reactant;
import beldetia.jchem.cartridge.interop.reactor.ReactantProducer;

import java.io.IOException;

/**
 * Gives the next set of reactants from the given producers
 * applying the matching criteria given.
 * 
 */

public class ReactantSetProducer {

    /**
     * Combinatorial is the traditional matching method where all possible
     * matchings are done for all reactants.
     */
    public static final int MATCHING_COMBINATORIAL = 0;
    
    /**
     * In sequential mode the first substructure can be matched only to
     * the first reactant, the second one to the second, etc.
     */
    public static final int MATCHING_SEQUENTIAL = 1;

    /**
     * Matching method (combinatorial/sequential)
     */
    private int matchingMethod = MATCHING_COMBINATORIAL;
        
	/**
	 * Producers in the order they were added; a producer's index is the index of its reactant in
	 * every set returned.
	 */
	private ReactantProducer reactantProducers[];
	
	private Reactant nextSet[];

    /**
     * Whether to continue if an exception occured while reading
     * structures from a producer. If <code>false</code> the reaction
     * will be stopped if a structure was not read successfully.
     */
    private final boolean ignoreErrors;
    
    /**
     * Set on the first nextSet() call; from then on addProducer() throws.
     */
    public boolean initialized = false;
    
    protected boolean hasSqlProducer;
    
    /**
     * Constructs a ReactantSetProducer
     * 
     * @param matchingMethod combinatorial/sequential
     */
    public ReactantSetProducer(final int matchingMethod, final boolean ignoreErrors) {
        this.matchingMethod = matchingMethod;
        this.ignoreErrors = ignoreErrors;
    }
    
    public void addProducer(ReactantProducer reactantProducer) {
        if (initialized)
            throw new IllegalStateException("This " + ReactantSetProducer.class.getName() +
                    "is already initialized, accepts no more producers");
        if (reactantProducers == null) {
            reactantProducers = new ReactantProducer[1];
            reactantProducers[0] = reactantProducer;
        } else {
            int len = reactantProducers.length;
            ReactantProducer[] tmp = new ReactantProducer[len + 1];
            System.arraycopy(reactantProducers, 0, tmp, 0, len);
            tmp[len] = reactantProducer;
            reactantProducers = tmp;            
        }
        if (reactantProducer instanceof SqlReactantProducer)
            this.hasSqlProducer = true;        
    }

    public boolean hasSqlProducer() {
        return hasSqlProducer;
    }
	
	/**
	 * If any producer yields nothing at the start, no set exists at all and nextSet() returns null
	 * right away.
	 */
	private void initCurrentSet() throws Exception {
	    nextSet = new Reactant[reactantProducers.length];
        for (int i=0; i < reactantProducers.length; i++) {
            ReactantProducer rtantProducer = reactantProducers[i];
            nextSet[i] = getNextReactant(rtantProducer);
            if (nextSet[i] == null) {
                // a producer without reactants: no reactant set at all
                nextSet = null;
                break;
            }
        }
        initialized = true;
	}
	
	/**
	 * An IOException skips to the producer's next reactant when ignoreErrors is true and is
	 * rethrown otherwise. Other exceptions always propagate. A null return means the producer is
	 * exhausted.
	 */
	private Reactant getNextReactant(ReactantProducer rtantProducer) throws Exception {
	    while (true) {
	        try {
	            return rtantProducer.nextReactant();
	        } catch (IOException ioException) {
	            if (!ignoreErrors)
	                throw ioException;
	        }
	    }
	}
	
	/**
	 * Returns the next set of reactants
	 * 
	 * @return next reactant set, or <code>null</code> if no more reactant sets
	 */
	public synchronized Reactant[] nextSet() throws Exception {
	    if (!initialized)
	        initCurrentSet();
	    if (nextSet == null)
            return null;
	    // Cloned because the combinatorial roll keeps the same Reactant objects in nextSet for
	    // later sets, so changes the caller makes must not leak into them.
	    Reactant currentSet[] = cloneSet(nextSet);
	    calcNextSet();
	    return currentSet;
	}
	
	private Reactant[] cloneSet(Reactant[] set) {
	    Reactant clone[] = new Reactant[set.length];
	    for (int i=0; i < set.length; ++i) {
	        clone[i] = (Reactant)set[i].clone();
	    }
	    return clone;
	}
	
	private void calcNextSet() throws Exception {
	    switch (matchingMethod) {
        case MATCHING_COMBINATORIAL:
            // Works like an odometer: the last producer advances fastest. With producers A(a1,a2)
            // and B(b1,b2,b3), the sets are (a1,b1),(a1,b2),(a1,b3),(a2,b1),(a2,b2),(a2,b3).
            int currentProducerIdx = reactantProducers.length - 1;
            roll(currentProducerIdx);
            break;
        case MATCHING_SEQUENTIAL:
            roll();
            break;
        default:
            throw new IllegalArgumentException("Unkown matching method: " + matchingMethod);
        }
	}
	
	/**
	 * Sequential mode advances every producer by one step. An exhausted producer keeps its last
	 * reactant, and the run ends only when all producers are exhausted. With A(a1,a2) and
	 * B(b1,b2,b3), the sets are (a1,b1),(a2,b2),(a2,b3).
	 */
	private void roll() throws Exception {
	    int exhaustedCount = 0;
        for (int i=0; i < reactantProducers.length; ++i) {
            ReactantProducer reactantProducer = reactantProducers[i];
            Reactant rtant = getNextReactant(reactantProducer);
            if (rtant == null)
                exhaustedCount++;
            else {
                nextSet[i] = rtant;
            }
        }
        if (exhaustedCount == reactantProducers.length) 
            nextSet = null;
	}
	
	private void roll(int currentProducerIdx) throws Exception {
	    ReactantProducer currentProducer = reactantProducers[currentProducerIdx];
	    if (setNextReactant(currentProducer, currentProducerIdx))
	        return;
	    else {
	        // exhausted all reactants for this one
	        if (currentProducerIdx == 0) {
	            nextSet = null;
	            return;
	        } else {
	            // The earlier producer is advanced first. This producer is rewound only if a
	            // further set still exists, so the last set does not trigger a needless restart.
	            roll(currentProducerIdx - 1);
	            if (nextSet == null)
	                return;
	            // restart production for existing one:
	            currentProducer.restart();
	            setNextReactant(currentProducer, currentProducerIdx);
	        }
	    }
	}

	private boolean setNextReactant(ReactantProducer currentProducer, int currentProducerIdx) throws Exception {
	    Reactant nextRtant = getNextReactant(currentProducer);
        if (nextRtant == null)
            return false;
        nextSet[currentProducerIdx] = nextRtant;
        return true;
	}
	
    /**
     * This method must be called at the end of the reaction to
     * release the resources used by the producers.
     */
    public synchronized void cleanup() {
        if (reactantProducers != null) {
            for (int i=0; i < reactantProducers.length; ++i) {
                ReactantProducer rp = reactantProducers[i];
                rp.cleanup();
            }
            reactantProducers = null;            
        }
    }
	
	
}

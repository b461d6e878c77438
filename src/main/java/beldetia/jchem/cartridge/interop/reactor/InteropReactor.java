/*
 * Runs a configured Reactor over a set of reactant molecules and gathers every product it yields.
 * reactCore first tags each reactant with its id properties and gives the reactor the property
 * names that carry component ids. It then reacts the reactants either in their given order or in
 * every ordering produced by permute. Both paths call react until it returns null, and they stop
 * early if the current thread is interrupted.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InteropReactor implements InteropReactorConsts {
	private static final Logger logger = Logger.getLogger(InteropReactor.class.getName());

	/**
	 * Runs the core of the Reactor.
	 */
	public Molecule[] reactCore(CachedReactData rData, Reactant[] reactants, String[] reactantIds) throws Exception {
		Molecule[] products = null;
		
		// Tagging comes first so that the molecules carry their id properties, and the reactor has
		// the property names, before any react call.
		Molecule[] rtantMols = setReactantIdTags(rData, reactants, reactantIds);
		SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();

		if (rData.isPermuteReactants()) {
			synthCodeInfo.setComponentIDPropertyNamesUnified(rData.getReactor(), rtantMols);
			products = reactPermute(rData, rtantMols);
		} else {
			products = reactDefault(rData, rtantMols);
		}
		return products;
	}

	private Molecule[] setReactantIdTags(CachedReactData rData, Reactant[] reactants, String[] reactantIds) throws Exception {
		SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
		Molecule[] mols = new Molecule[reactants.length];
   
		for (int i = 0; i < reactants.length; i++) {
			Reactant reactant = reactants[i];
			Molecule mol = reactant.getMolecule();
			mols[i] = mol;
			String producedId = reactant.getReactantId();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("producedId=" + producedId);
			}

			// A reactant without an id is left untagged; the tag name depends on the position i,
			// so a second reactant with id r7 gets the value r7 under the name returned for
			// position 1.
			if (producedId != null) {
				String tag = synthCodeInfo.getCreateReactantIdTag(i, mol);
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("tag=" + tag);
				}
				mol.setProperty(tag, producedId);
			}
		}

		if (reactantIds != null) {
			synthCodeInfo.setReactantIdsAsTags(mols, reactantIds);
		}

		// The reactor lives in the cached object and is reused between calls, so these names are
		// set again on every run.
		rData.getReactor().setComponentIDPropertyNames(synthCodeInfo.getReactantIdTags(),
				synthCodeInfo.getMyProductIdTags());

		return mols;
	}
	
	/**
	 * Post-processing hook for products; currently returns them unchanged.
	 */
	private static Molecule[] postProcessProducts(CachedReactData rData, Molecule[] products) throws ReactionException {
		return products;
	}

	private static Molecule[] reactDefault(CachedReactData rData, Molecule[] reactants) throws Exception {
		List<Molecule> products = new ArrayList<Molecule>();
		Reactor reactor = rData.getReactor();
		
		reactor.setReactants(reactants);
		Molecule[] marr = reactor.react();

		if (logger.isLoggable(Level.FINEST)) {
			debugMolecules(marr, "immediate products");
		}

		// Each react call yields one batch, and null ends the loop; an interrupt also ends it and
		// returns the products gathered so far instead of throwing.
		while (marr != null && ! isInterrupted()) {
			marr = postProcessProducts(rData, marr);

			if (logger.isLoggable(Level.FINEST)) {
				debugMolecules(marr, "post-processed products");
			}

			Collections.addAll(products, marr);
			
			marr = reactor.react();

			if (logger.isLoggable(Level.FINEST)) {
				debugMolecules(marr, "immediate products");
			}
		}
		return products.toArray(new Molecule[products.size()]);
	}

	/**
	 * Does reaction for all permutations of the given reactants.
	 */
	private static Molecule[] reactPermute(CachedReactData rData, Molecule[] reactants) throws Exception {
		List<Molecule> reactantList =
			Arrays.asList(reactants);
		// A HashSet, so products equal under Molecule.equals are kept once, and the result order
		// is not the permutation order.
		Set<Molecule> products = new HashSet<Molecule>();
		Molecule[] aMutation = new Molecule[reactantList.size()];
	    List<Object[]> permutations = new ArrayList<Object[]>();

		// Fills permutations with every ordering; for example, three reactants give 3! = 6 arrays,
		// each reacted in turn below. Zero reactants give none, so nothing is reacted.
		permute(reactantList, aMutation, permutations);

		Reactor reactor = rData.getReactor();
   
		for (int ix = 0; ix < permutations.size() &&
			! isInterrupted(); ix++) {
			Object[] aPerm =
		    	permutations.get(ix);
			// Permutations are stored as Object[]; copying into a fresh Molecule[] gives
			// setReactants an array of the type it takes, whereas casting the Object[] itself
			// would fail at run time.
			aMutation = new Molecule[aPerm.length];
			System.arraycopy(aPerm, 0, aMutation, 0, aPerm.length);
			reactor.setReactants(aMutation);
			if (logger.isLoggable(Level.FINEST)) {
				debugMolecules(aMutation, "reactants[" + ix + "]");
			}

			Molecule[] marr = reactor.react();

			while (marr != null && ! isInterrupted()) {
				if (logger.isLoggable(Level.FINEST)) {
					debugMolecules(marr, "products[" + ix + "]");
				}

				marr = postProcessProducts(rData, marr);
				Collections.addAll(products, marr);
			
				marr = reactor.react();
			}
		}
		return products.toArray(new Molecule[products.size()]);
	}

	/**
	 * Logs one FINEST line per molecule with its SMILES and name=value properties; a null array
	 * logs nothing, and a null element prints as null with no properties.
	 */
	private static void debugMolecules(Molecule[] aMutation, String text) throws IOException {
		if (aMutation == null)
			return;

		for (int i = 0; i < aMutation.length; i++) {
			Molecule molecule = aMutation[i];
			String molAsString = "null";
			if (molecule != null) {
				molAsString = MolExporter.exportToFormat(molecule, "smiles");
			}
			StringBuilder properties = new StringBuilder();
			int propCount = molecule != null ? molecule.getPropertyCount() : 0;
			for (int ix = 0; ix < propCount; ix++) {
				if (ix > 0) {
					properties.append("; ");
				}
				String propName = molecule.getPropertyKey(ix);
				String propValue = MPropHandler.getPropertyString(molecule, propName);
				properties.append(propName).append("=").append(propValue);
			}
			logger.finest(text + "[" + i + "]: " + molAsString + ", properties[" + properties + "]");
		}
	}

	/**
	 * Recursively permutate <cite>currentArray</cite>, returning
	 * the permutations in <cite>permutations</cite>.
	 *
	 * @param currentArray puts the elements in <cite>permutations</cite> in order 
	 * @param aPermutation a helper array that contains a permutation at one moment
	 * @param permutations contains all permutations
	 */
	public static void permute(List<?> currentArray, Object[] aPermutation, List<Object[]> permutations) {
	    // Fixes one element per position: position is the count already placed, and each chosen
	    // element is removed before recursing. For example, for [0,1,2], choosing 0 and then 1
	    // leaves [2], which is written to index 2 and yields [0,1,2].
	    int origArrayLen = aPermutation.length;
	    int currentArrayLen = currentArray.size();
	    int position = origArrayLen-currentArrayLen;

	    // An empty list takes the else branch, where the loop runs zero times, so no permutation
	    // is added.
	    if (currentArrayLen == 1)
	    {
	        // append array element to the current (partial) permutation
	        aPermutation[position] = currentArray.get(0);
	        
	        // generate a deep copy in order for 'aPermutation' to 
	        // subsequently being able to get modified
	        
	        Object[] aperm = new Object[origArrayLen];
	        System.arraycopy(aPermutation, 0, aperm, 0, origArrayLen);
	        permutations.add(aperm);
	    }
	    else
	    {
	        for (int ix = 0; (ix < currentArray.size()) &&
	            ! isInterrupted(); ix++)
	        {
	            Object currentElement = currentArray.get(ix);

	            aPermutation[position] = currentElement;

	            List<Object> newCurrentArray =
	            	new ArrayList<Object>();

	            for (Object element : currentArray) {
	                // Removal is by equals, so every element equal to the chosen one leaves the
	                // remainder; the elements must be pairwise unequal for each result to be full
	                // length.
	                if (!element.equals(currentElement))
	                    newCurrentArray.add(element);
	            }
	            
	            if (! isInterrupted())
		            permute(newCurrentArray, aPermutation, permutations);
	        }
	    }
	}
	
	private static boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	/**
	 * Test routine for permutation.
	 */
	public static void main(String[] args) {
		// Four elements print 4! = 24 lines, starting with [0,1,2,3] and ending with [3,2,1,0].
		int arrayLen = 4;
		List<Integer> theElements = new ArrayList<Integer>();

		for (int ix = 0; ix < arrayLen; ix++)
		    theElements.add(Integer.valueOf(ix));
	    
		Object[] aPermutation =
	    	new Object[arrayLen];
		List<Object[]> permutations =
			new ArrayList<Object[]>();

		permute(theElements, aPermutation, permutations);

		for (int ix = 0; ix < permutations.size(); ix++) {
			aPermutation =
		    	permutations.get(ix);
		
			System.out.print("[");
		
		    for (int i = 0; i < aPermutation.length; i++) {
		    	System.out.print(aPermutation[i]);
			    
		        if (i < aPermutation.length-1)
		        	System.out.print(",");
		        else
		        	System.out.println("]");
		    }
		}
	}

}

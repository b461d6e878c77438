package beldetia.jchem.cartridge.interop.reactor;

/**
 * Constants used by the interop reactor.
 */
public interface InteropReactorConsts {
	/**
	 * Selected by the "method" option: 'N' or 'n' gives METHOD_NORMAL, 'F' or 'f' gives
	 * METHOD_FUSEREACTANTS.
	 */
	int METHOD_NORMAL = 0;
	int METHOD_FUSEREACTANTS = 1;

	/**
	 * Passed to Reactor.setResultType via getOutputType, which can also return 4 for
	 * "fusedreaction".
	 */
	int OUTPUT_TYPE_PRODUCTS = 0;
	int OUTPUT_TYPE_REACTION = 1;
}

package beldetia.jchem.cartridge;

/**
 *
 * @deprecated
 */
@Deprecated
public interface JChemCartEvalModule {
    /**
     * Evaluates a structure, given with a String.
     */
    public boolean eval(Object obj, String arg) throws Exception;
}

package beldetia.jchem.cartridge;

/**
 * This interface is for implementing user defined functions in the JChemCartridge.
 *
 * @deprecated
 */
@Deprecated
public interface JChemCartModule {

    /**
     * This function is called during the utilisation of user- defined functions in the cartridge.
     * With this function the implementation of the user defined function can be given.
     *
     * @param arg the array of string arguments
     * @return result of the function
     */
    public abstract Object doFunc(String[] arg) throws Exception;
}

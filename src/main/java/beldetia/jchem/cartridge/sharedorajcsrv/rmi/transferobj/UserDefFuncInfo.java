package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

/**
 * A scan that filters the structures of an index with a user-defined function
 * (a <code>JChemCartModule</code> and its <code>_eval</code> module).
 */
public class UserDefFuncInfo extends TableScanInfo {

    private static final long serialVersionUID = 1L;

    public String userDefClassName;

    /** The parameters, separated by {@link #paramDelimiter}, may be null. */
    public String parameters;

    public String paramDelimiter;

    public String getUserDefClassName() {
        return userDefClassName;
    }

    public String getParameters() {
        return parameters;
    }

    public String getParamDelimiter() {
        return paramDelimiter;
    }
}

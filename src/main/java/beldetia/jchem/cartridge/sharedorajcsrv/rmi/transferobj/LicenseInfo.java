package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The licenses available to the JChem Server, one field-name to value map per license.
 */
public class LicenseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Map<String, String>> licenseMapList;
}

package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;

/**
 * A molecular descriptor of an index: its type, settings, table and configurations.
 */
public class MdMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public String type;

    public String settings;

    public String tableName;

    /** {config name, config text} pairs. */
    public String[][] configs;
}

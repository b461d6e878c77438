package beldetia.jchem.cartridge.install.schema;

/**
 * A database role, and whether it exists.
 */
public class Role {

    public final String name;

    public final boolean exists;

    public Role(String name, boolean exists) {
        this.name = name;
        this.exists = exists;
    }
}

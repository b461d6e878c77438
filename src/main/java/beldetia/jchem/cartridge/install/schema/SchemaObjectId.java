package beldetia.jchem.cartridge.install.schema;

import java.util.Objects;

/**
 * Identifies a schema object by its type (as the data dictionary names it, e.g. PACKAGE BODY) and name.
 */
public class SchemaObjectId {

    private final String type;

    private final String name;

    public SchemaObjectId(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemaObjectId)) {
            return false;
        }
        SchemaObjectId other = (SchemaObjectId) o;
        return Objects.equals(type, other.type) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}

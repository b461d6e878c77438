package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * An object type (TYPE). Other types may depend on it (e.g. the index type's implementation), so a changed
 * type is replaced with FORCE.
 */
class PlSqlObjectType extends PlSqlProgram {

    /** The start of a type's source up to its name: "TYPE name". */
    private static final Pattern TYPE_NAME = Pattern.compile("^(\\s*type\\s+\\S+)", Pattern.CASE_INSENSITIVE);

    PlSqlObjectType(Schema schema, String name) throws SQLException {
        super(schema, "TYPE", name);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        String newSource = ((PlSqlObjectType) newVersion).source;
        if (!source.equals(newSource)) {
            source = newSource;
            createUpgradeStep("create or replace " + TYPE_NAME.matcher(source).replaceFirst("$1 force"));
        }
    }
}

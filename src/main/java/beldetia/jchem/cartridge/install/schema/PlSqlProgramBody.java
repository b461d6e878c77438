package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * The body of a package or object type (PACKAGE BODY, TYPE BODY): compiled with its specification, never on
 * its own.
 */
class PlSqlProgramBody extends PlSqlProgram {

    PlSqlProgramBody(Schema schema, String type, String name) throws SQLException {
        super(schema, type, name);
    }
}

/*
 * Stand-in for the vendor's SqlInjectionSafe (JChem library, not served by any registry): statements with object
 * names put in safely.
 */
package beldetia.jchem.base.persist.impl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Puts a table name into a statement template after checking that it is a plain (optionally schema-qualified)
 * SQL name.
 */
public enum SqlInjectionSafe {

    INSTANCE;

    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");

    /**
     * @param template the statement with {@code [TABLENAME]} where the table name goes
     * @throws SQLException if the table name is not a plain SQL name
     */
    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection conn, String template, String table)
            throws SQLException {
        if (table == null || !NAME.matcher(table).matches()) {
            throw new SQLException("Not a table name: " + table);
        }
        return conn.prepareStatement(template.replace("[TABLENAME]", table));
    }
}

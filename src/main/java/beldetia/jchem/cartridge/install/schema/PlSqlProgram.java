/*
 * Represents a stored PL/SQL unit whose full source text is read from the catalog at construction.
 * Creating it replays that text as a create-or-replace statement. An upgrade emits such a
 * statement only when the new version's text differs.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlProgram extends SchemaObject {

    private static final Logger logger = Logger.getLogger(PlSqlProgram.class.getName());
    
    /**
     * Null when the catalog held no source rows for this owner, name and type.
     */
    protected String source;

    PlSqlProgram(Schema aSchema, String type, String aName) throws SQLException {
        super(aSchema, type, aName);
        source = getSource();
    }
    
    @Override
    public void prepareCreatePlan(Schema targetSchema) throws SQLException {
        if (source == null) {
            throw new RuntimeException("No source for " + id + " (" + getClass().getName() + ")");
        }
        createUpgradeStep(targetSchema, "create or replace " + source);
        targetSchema.add(this);
    }
    
    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        PlSqlProgram newProgram = (PlSqlProgram) newVersion;
        // Compares exact text, so any whitespace difference causes a replace; the object then
        // keeps the new source.
        if (!source.equals(newProgram.source)) {
            source = newProgram.source;
            createUpgradeStep("create or replace " + source);
        }
    }
    
    protected String getSource() throws SQLException {
        // Rows are appended in line order with no separator added.
        StringBuilder buffer = new StringBuilder();
        String sql = "select text from all_source where owner = upper(?) and name = upper(?) and type = upper(?) order by line";
        try (PreparedStatement pstmt = schema.conn.prepareStatement(sql);) {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.getUsername());
            pstmt.setString(paramIdx++, id.getName());
            pstmt.setString(paramIdx++, id.getType());
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    buffer.append(rs.getString(1));
                }
            }
        }
        if (buffer.isEmpty()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(schema.getUsername() + " could not find definition for " + id.getType()
                        + ": " + schema.getUsername() + "." + id.getName() + ". Skipping...");
            }
            return null;
        }
        return buffer.toString();
    }

}

/*
 * Holds one operator binding. The argument types are filled in by PlSqlOperator; the return type,
 * implementation function and context clause are read from the catalog on construction. The
 * binding is rendered as DDL fragments for create, add and drop statements. Its equality is
 * defined on that rendered text, so bindings from two schema versions can be matched in lists.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlOperatorBinding {
    
    private static final Logger logger = Logger.getLogger(PlSqlOperatorBinding.class.getName());
    private final Schema schema;
    public String operatorName;
    public ArrayList<String> argumentTypes = new ArrayList<String>();
    public int bindingNo;
    public String functionName;
    public String returnType;
    public String contextClause;
            
    PlSqlOperatorBinding(Schema schema, int bindingNo, String operatorName) throws SQLException {
        this.schema = schema;
        this.operatorName = operatorName;
        this.bindingNo = bindingNo;
        init(operatorName);
    }
    
    /**
     * Expects exactly one catalog row: no row or several rows raise a RuntimeException, as does a
     * return type owned by another schema. The property may be null or "WITH INDEX CONTEXT", which
     * becomes "with index context, scan context" followed by the implementation type. Any other
     * value raises an IllegalArgumentException.
     */
    public void init(String operatorName) throws SQLException {
        String sql = "select function_name, return_schema, return_type, implementation_type, property"
                + " from all_opbindings where owner = upper(?)"
                + " and operator_name = upper(?)"
                + " and binding# = ?";
        try (PreparedStatement pstmt = schema.conn.prepareStatement(sql);) {
            pstmt.setString(1, schema.getUsername());
            pstmt.setString(2, operatorName);
            pstmt.setInt(3, bindingNo);
            try (ResultSet rs = pstmt.executeQuery();) {
                if (rs.next()) {
                    String retSchema = rs.getString("return_schema");
                    if (retSchema != null && !retSchema.equals(schema.getUsername())) {
                        throw new RuntimeException("Return schema for operator " + operatorName
                                + " is different from schema " + schema.getUsername());
                    }
                    functionName = rs.getString("function_name");
                    returnType = rs.getString("return_type");
                    String implementationType = rs.getString("implementation_type");
                    String property = rs.getString("property");
                    if (property != null) {
                        if (property.equals("WITH INDEX CONTEXT")) {
                            contextClause = "with index context, scan context " + implementationType;
                        } else {
                            throw new IllegalArgumentException("Unexpected operator binding property for " + schema.getUsername()
                                    + "." + operatorName + ": " + property);
                        }
                    }
                    if (rs.next()) {
                        throw new RuntimeException("Too many bindings returned for operator=" + operatorName);
                    }
                } else {
                    throw new RuntimeException("No bindings returned for operator=" + operatorName);
                }
            }
        }
    }

    /**
     * Joins argument types with commas and no spaces, e.g. [NUMBER, VARCHAR2] gives
     * "NUMBER,VARCHAR2"; an empty list gives "".
     */
    protected String argListString() {
        StringBuilder argTypeBuffer = new StringBuilder();
        for (Iterator<String> iterator = argumentTypes.iterator(); iterator.hasNext();) {
            String type = iterator.next();
            if (argTypeBuffer.length() > 0) {
                argTypeBuffer.append(',');
            }
            argTypeBuffer.append(type);
        }
        return argTypeBuffer.toString();
    }
        
    public String toAddString() {
        return "add binding " + this;
    }

    /**
     * Identifies the binding by argument types only, e.g. "drop binding (NUMBER) force".
     */
    public String toDropString() {
        return "drop binding (" + argListString() + ") force";
    }

    /**
     * Produces e.g. "(NUMBER) return NUMBER with index context, scan context IMPL using FUNC"; the
     * context and using parts appear only when set.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("(").append(argListString()).append(") return ");
        buffer.append(returnType);
        if (contextClause != null) {
            buffer.append(" ").append(contextClause);
        }
        if (functionName != null) {
            buffer.append(" using ").append(functionName);
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning '" + buffer + "'...");
        }
        return buffer.toString();
    }
    
    public String toFullString() {
        return operatorName + this;
    }

    /**
     * Two bindings are equal when operator name, argument types, return type, context clause and
     * function all match. The binding number is not compared, so a binding whose number changed
     * still matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlSqlOperatorBinding)) {
            return false;
        }
        PlSqlOperatorBinding other = (PlSqlOperatorBinding) obj;
        return toFullString().equals(other.toFullString());
    }

    @Override
    public int hashCode() {
        return toFullString().hashCode();
    }
}

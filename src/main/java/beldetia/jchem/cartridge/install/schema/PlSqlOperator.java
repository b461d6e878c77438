/*
 * Reads a user-defined operator and its bindings from the catalog and produces the DDL to create,
 * upgrade or drop it. On construction every binding is loaded, and the list is also stored in the
 * schema's shared map under the operator name, where IndexType looks bindings up. Upgrades match
 * bindings by full signature. Removed bindings are dropped in early-drop steps and new ones added
 * in normal steps, with a placeholder binding covering the point where the operator would lose its
 * last binding.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlOperator extends SchemaObject {

    private static final Logger logger = Logger.getLogger(PlSqlOperator.class.getName());

    /**
     * Hides the inherited schema field; it is set to the same object passed to super.
     */
    private final Schema schema;
    
    private final ArrayList<PlSqlOperatorBinding> bindings;
        
    PlSqlOperator(Schema schema, String name) throws SQLException {
        super(schema, "OPERATOR", name);
        this.schema = schema;
        bindings = collectOpBindings();
    }
        
    /**
     * Rows are ordered by binding number and then position, so each run of equal binding numbers
     * forms one binding. Rows (1,NUMBER),(1,VARCHAR2),(2,CLOB) give binding 1 with
     * [NUMBER,VARCHAR2] and binding 2 with [CLOB]. Each new binding runs its own catalog query in
     * its constructor.
     */
    private ArrayList<PlSqlOperatorBinding> collectOpBindings() throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Collecting bindings for " + id.getName());
        }
        ArrayList<PlSqlOperatorBinding> result = new ArrayList<PlSqlOperatorBinding>();
        String sql = "select binding#, argument_type from all_oparguments"
                + " where owner = upper(?) and operator_name = upper(?)"
                + " order by binding#, position";
        try (PreparedStatement pstmt = schema.conn.prepareStatement(sql);) {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.getUsername());
            pstmt.setString(paramIdx++, id.getName());
            ResultSet rs = pstmt.executeQuery();
            PlSqlOperatorBinding currentBinding = null;
            try {
                while (rs.next()) {
                    int bindingNo = rs.getInt("binding#");
                    String argType = rs.getString("argument_type");
                    if (currentBinding == null || currentBinding.bindingNo != bindingNo) {
                        if (currentBinding != null) {
                            result.add(currentBinding);
                        }
                        currentBinding = new PlSqlOperatorBinding(schema, bindingNo, id.getName());
                    }
                    currentBinding.argumentTypes.add(argType);
                }
            }
            finally {
                rs.close();
            }
            // The last group has no following row to flush it, so it is added here; no rows give
            // an empty list.
            if (currentBinding != null) {
                result.add(currentBinding);
            }
        }
        schema.allOperatorBindings.put(id.getName(), result);
        return result;
    }
    
    @Override
    public void prepareCreatePlan(Schema targetSchema) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("create or replace operator ");
        buffer.append(targetSchema.getUsername()).append(".").append(id.getName());
        buffer.append(" binding\n");
        // l marks the header length, so a comma goes only before the second and later bindings,
        // e.g. "...binding\n(NUMBER) return NUMBER using F,(CLOB) return NUMBER using G".
        int l = buffer.length();
        for (Iterator<PlSqlOperatorBinding> iterator = bindings.iterator(); iterator.hasNext();) {
            if (buffer.length() > l) {
                buffer.append(",");
            }
            PlSqlOperatorBinding binding = iterator.next();
            buffer.append(binding);
        }
        createUpgradeStep(targetSchema, buffer.toString());
        targetSchema.add(this);
    }

    /**
     * Removing matched bindings from the new version's list leaves only bindings to add there.
     * currentBindingSize counts the bindings still left, and when the one about to be dropped is
     * the last, a placeholder VARCHAR2 binding is added first. Example: current [A,C] and new [B].
     * A is dropped and the count goes from 2 to 1. C is then the last, so the placeholder is added
     * and C dropped. Finally B is added and the placeholder dropped.
     */
    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        PlSqlOperator newOpVersion = (PlSqlOperator) newVersion;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Upgrading operator " + id.getName()
                    + ". Number of current bindings: " + bindings.size()
                    + ", number of new bindings: " + newOpVersion.bindings.size());
        }
        boolean dummyBindingAdded = false;
        int currentBindingSize = bindings.size();
        for (Iterator<PlSqlOperatorBinding> bindingIterator = bindings.iterator(); bindingIterator.hasNext();) {
            PlSqlOperatorBinding currentBinding = bindingIterator.next();
            if (!newOpVersion.bindings.remove(currentBinding)) {
                if (currentBindingSize == 1) {
                    addDummyBinding();
                    dummyBindingAdded = true;
                }
                dropBinding(currentBinding);
                currentBindingSize--;
            }
        }
        for (Iterator<PlSqlOperatorBinding> iterator = newOpVersion.bindings.iterator(); iterator.hasNext();) {
            PlSqlOperatorBinding newBinding = iterator.next();
            String stmt = "alter operator " + schema.getUsername() + "." + id.getName() + " " + newBinding.toAddString();
            createUpgradeStep(schema, stmt);
            // The placeholder is dropped right after the first added binding, so later adds run
            // without it.
            if (dummyBindingAdded) {
                dropDummyBinding();
                dummyBindingAdded = false;
            }
        }
    }
    
    /**
     * Goes through the early-drop step list like the real drops, so it is in place before the last
     * real binding is dropped.
     */
    private void addDummyBinding() {
        String sql = "alter operator " + getQName()
                + " add binding (VARCHAR2) RETURN VARCHAR2 WITH INDEX CONTEXT, SCAN CONTEXT jc_idxtype_im USING  Formula_Func";
        createUpgradeEarlyDropStep(schema, sql);
    }
    
    private void dropDummyBinding() {
        String sql = "alter operator " + getQName() + " drop binding (VARCHAR2)";
        createUpgradeStep(sql);
    }

    private void dropBinding(PlSqlOperatorBinding currentBinding) throws SQLException {
        String stmt = "alter operator " + getQName() + " " + currentBinding.toDropString();
        createUpgradeEarlyDropStep(schema, stmt);
    }

    private String getQName() {
        return schema.getUsername() + "." + id.getName();
    }
    
    @Override
    public void prepareDropPlan() throws SQLException {
        createUpgradeStep(schema, "drop operator " + schema.getUsername() + "." + id.getName() + " force");
    }
    
    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(id.getName());
    }

    /**
     * Equality depends on the operator name alone, not on the bindings.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof PlSqlOperator)) {
            return false;
        }
        PlSqlOperator other = (PlSqlOperator) obj;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Comparing " + this + " with " + other);
        }
        return other.id.getName().equals(id.getName());
    }

    @Override
    public String toString() {
        return "PlSqlOperator[" + id.getName() + ", " + bindings;
    }

}

/*
 * Models an index type read from the database catalog and turns it into DDL for a fresh install or
 * for an upgrade. The constructor finds the operator bindings the index type supports. It resolves
 * each one against the bindings that operators have already put in the schema's shared map, so
 * those operators must be built first. create emits a full create-or-replace statement.
 * prepareUpgradePlan compares the bindings with a newer version and emits alter statements,
 * holding the drop statement back until getDropBindingsSteps hands it out.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class IndexType extends SchemaObject {

    private static final Logger logger = Logger.getLogger(IndexType.class.getName());

    /**
     * Filled by putSignature in catalog row order; that order sets the order of the operator list
     * in create.
     */
    private final ArrayList<PlSqlOperatorBinding> operatorBindings = new ArrayList<PlSqlOperatorBinding>();
    private final String implementationName;
    /**
     * Null for no partitioning; create accepts only "RANGE" otherwise.
     */
    private final String partitioning;
    /**
     * Drop-bindings statement kept out of the normal step list; set by dropAndAddBindings and
     * cleared once taken by getDropBindingsSteps.
     */
    private UpgradeStep dropBindingsStep;

    IndexType(Schema schema, String name, String implementationName, String partitioning) throws SQLException {
        super(schema, "INDEXTYPE", name);
        this.implementationName = implementationName;
        this.partitioning = partitioning;
        // Owner and operator schema are both bound to the schema user, so only operators from the
        // same schema are matched.
        String sql = "select operator_name, binding# from all_indextype_operators"
                + " where owner = upper(?) and indextype_name = upper(?) and operator_schema = upper(?)";
        try (PreparedStatement pstmt = schema.conn.prepareStatement(sql)) {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.getUsername());
            pstmt.setString(paramIdx++, name);
            pstmt.setString(paramIdx++, schema.getUsername());
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    String operatorName = rs.getString("operator_name");
                    int bindingNo = rs.getInt("binding#");
                    putSignature(operatorName, bindingNo);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Operator " + schema.getUsername() + "." + name + " has " + operatorBindings.size() + " operator binding(s) assigned to it");
        }
    }

    /**
     * Looks up all bindings registered under the operator name and keeps the one whose binding
     * number matches. If none matches, the row is skipped without error. If the name was never
     * registered, a RuntimeException is thrown, which happens when the operator was not
     * constructed before this index type.
     */
    private void putSignature(String operatorName, int bindingNo) {
        // An operator name can be used for multiple bindings
        List<PlSqlOperatorBinding> bindings = schema.allOperatorBindings.get(operatorName);
        if (bindings == null) {
            throw new RuntimeException("Bindings for " + operatorName + " not found amongst " + operatorBindings.size() + " bindings.");
        }
        for (PlSqlOperatorBinding signature : bindings) {
            if (bindingNo == signature.bindingNo) {
                operatorBindings.add(signature);
                return;
            }
        }
    }

    public void create() throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("create or replace indextype ");
        sqlBuilder.append(schema.getUsername()).append(".").append(id.getName());
        sqlBuilder.append(" for ");
        boolean startSigList = true;
        // Commas go only between signatures, e.g. two bindings give
        // "\nOP_A(NUMBER),\nOP_B(VARCHAR2)".
        for (Iterator<PlSqlOperatorBinding> iter = operatorBindings.iterator(); iter.hasNext();) {
            PlSqlOperatorBinding signature = iter.next();
            if (startSigList) {
                startSigList = false;
            } else {
                sqlBuilder.append(",");
            }
            sqlBuilder.append("\n").append(signature.operatorName);
            sqlBuilder.append("(").append(signature.argListString()).append(")");
        }
        sqlBuilder.append("using ").append(implementationName).append("\n");
        // Null adds no partition clause, "RANGE" adds a local range partition clause, and any
        // other value fails before a step is created.
        if (partitioning != null) {
            if (partitioning.equals("RANGE")) {
                sqlBuilder.append("with local range partition");
            } else {
                throw new IllegalArgumentException("Unexpected partitioning scheme: " + partitioning);
            }
        }
        createUpgradeStep(schema, sqlBuilder.toString());
        schema.add(this);
    }

    /**
     * Removing each current binding from the new version's list consumes that list: afterwards it
     * holds only bindings to add, while current bindings it lacked become drops. Matching uses
     * binding equality on the full signature. Example: current [A,B] and new [B,C] give dropList
     * [A] and addList [C], and the new version's list ends as [C].
     */
    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        ArrayList<PlSqlOperatorBinding> dropList = new ArrayList<PlSqlOperatorBinding>();
        ArrayList<PlSqlOperatorBinding> addList = new ArrayList<PlSqlOperatorBinding>();
        IndexType newIdxTypVersion = (IndexType) newVersion;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Upgrading index type " + id.getName()
                    + ". Number of current operator signatures: " + operatorBindings.size()
                    + ", number of new operator signatures: "
                    + newIdxTypVersion.operatorBindings.size());
        }
        for (Iterator<PlSqlOperatorBinding> iter = operatorBindings.iterator(); iter.hasNext();) {
            PlSqlOperatorBinding currentSignature = iter.next();
            if (newIdxTypVersion.operatorBindings.remove(currentSignature)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(currentSignature + " needs not to be dropped.");
                }
            } else {
                dropList.add(currentSignature);
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Index type " + id.getName()
                    + ". Number of current operator signatures: " + operatorBindings.size()
                    + ", number of new operator signatures: "
                    + newIdxTypVersion.operatorBindings.size());
        }
        addList.addAll(newIdxTypVersion.operatorBindings);
        dropAndAddBindings(dropList, addList);
    }

    private void dropAndAddBindings(ArrayList<PlSqlOperatorBinding> dropList, ArrayList<PlSqlOperatorBinding> addList) throws SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("dropList size=" + dropList.size() + ", addList size=" + addList.size());
        }
        // Nothing is emitted when both versions bind the same operators.
        if (!dropList.isEmpty() || !addList.isEmpty()) {
            String dropString = dropOrAddList(dropList, "drop");
            String addString = dropOrAddList(addList, "add");
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("dropString=" + dropString + ", addString=" + addString);
            }
            StringBuilder sqlBuilder = new StringBuilder();
            // The drop statement is stored in dropBindingsStep instead of being queued, so the
            // caller decides when it runs through getDropBindingsSteps.
            sqlBuilder.append("alter indextype ").append(id.getName()).append("\n");
            if (dropString.length() > 0) {
                sqlBuilder.append(dropString);
                dropBindingsStep = new UpgradeStep(schema, id, sqlBuilder.toString());
            }
            // A fresh builder, so the add statement does not repeat the drop clauses.
            sqlBuilder = new StringBuilder();
            sqlBuilder.append("alter indextype ");
            sqlBuilder.append(schema.getUsername()).append(".").append(id.getName()).append("\n");
            if (addString.length() > 0) {
                sqlBuilder.append(addString);
                createUpgradeStep(schema, sqlBuilder.toString());
            }
        }
    }

    /**
     * Builds one clause per binding, joined with ",\n", e.g. "drop U.OP(NUMBER),\ndrop
     * U.OP2(CLOB)". An empty list yields "", which dropAndAddBindings treats as nothing to emit.
     */
    private String dropOrAddList(ArrayList<PlSqlOperatorBinding> dropOrAddList, String dropOrAddCmd) {
        StringBuilder sqlBuilder = new StringBuilder();
        for (Iterator<PlSqlOperatorBinding> iter = dropOrAddList.iterator(); iter.hasNext();) {
            PlSqlOperatorBinding binding = iter.next();
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(",\n");
            }
            sqlBuilder.append(dropOrAddCmd).append(" ");
            sqlBuilder.append(schema.getUsername()).append(".").append(binding.operatorName);
            sqlBuilder.append("(").append(binding.argListString()).append(")");
        }
        return sqlBuilder.toString();
    }

    /**
     * Returns the pending drop step at most once, because the field is cleared, so a second call
     * gets an empty list.
     */
    public List<UpgradeStep> getDropBindingsSteps() throws Exception {
        List<UpgradeStep> steps = new ArrayList<UpgradeStep>();
        if (dropBindingsStep != null) {
            steps.add(dropBindingsStep);
            dropBindingsStep = null;
        }
        return steps;
    }

    /**
     * Index types are created only through create, never as part of an upgrade plan.
     */
    @Override
    public void prepareCreatePlan(Schema newSchema) throws SQLException {
        throw new UnsupportedOperationException("Index type could not be upgraded."
                + " Creation during upgrade process is not supported."
                + " Schema: " + schema + ", implementation name: " + implementationName);
    }

}

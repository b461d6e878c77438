/*
 * Base class for one named schema object that records the SQL steps needed to create, upgrade or
 * drop it. Identity is the SchemaObjectId built from type and name; equals and hashCode use only
 * that id, which lets Schema pair current and new objects. Subclasses fill the two step lists,
 * early drops and regular steps, and executeUpgradeSteps runs them in that order.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract class SchemaObject {

    /**
     * Steps that must run before any other step of the upgrade; getUpgradeSteps in Schema gathers
     * them first.
     */
    protected List<UpgradeStep> upgradeEarlyDropSteps = new ArrayList<UpgradeStep>();
    protected List<UpgradeStep> upgradeSteps = new ArrayList<UpgradeStep>();
    protected SchemaObjectId id;
    /**
     * The schema this object was read from or registered in; the one-argument createUpgradeStep
     * targets it.
     */
    final Schema schema;

    protected SchemaObject(Schema schema, String type, String name)
    throws SQLException {
        this.schema = schema;
        id = new SchemaObjectId(type, name);
    }

    // Schema qualification is not implemented; always returns an empty string.
    public String insertSchemaQualif(String text) {
        StringBuilder buffer = new StringBuilder();
        return buffer.toString();
    }

    public abstract void prepareCreatePlan(Schema targetSchema)
    throws SQLException;

    public abstract void prepareUpgradePlan(SchemaObject newObject)
    throws SQLException;

    public void prepareDropPlan() throws SQLException {
        // For type SEQUENCE and name S1 this records "drop SEQUENCE S1" as a regular step.
        createUpgradeStep("drop " + id.getType() + " " + id.getName());
    }

    /**
     * Steps should be executed in the given order.
     *
     * @throws SQLException 
     */
    public void executeUpgradeSteps() throws SQLException {
        // Numbering continues across both lists: with two early drops and three steps the numbers
        // run 1 to 5.
        int stepId = 0;
        for (UpgradeStep step : upgradeEarlyDropSteps) {
            stepId++;
            step.perform(stepId);
        }
        for (UpgradeStep step : upgradeSteps) {
            stepId++;
            step.perform(stepId);
        }
    }

    /**
     * Returns the live list, so what callers add ends up in this object's steps.
     */
    public List<UpgradeStep> getUpgradeSteps() throws Exception {
        return upgradeSteps;
    }

    public List<UpgradeStep> getUpgradeEarlyDropSteps() throws Exception {
        return upgradeEarlyDropSteps;
    }

    protected void createUpgradeStep(String sql) {
        createUpgradeStep(schema, sql);
    }

    protected void createUpgradeStep(Schema targetSchema, String sql) {
        upgradeSteps.add(new UpgradeStep(targetSchema, id, sql));
    }

    protected void createUpgradeEarlyDropStep(Schema targetSchema, String sql) {
        upgradeEarlyDropSteps.add(new UpgradeStep(targetSchema, id, sql));
    }

    @Override
    public String toString() {
        return id.toString();
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemaObject)) {
            return false;
        }
        
        SchemaObject other = (SchemaObject) o;
        
        return id.equals(other.id);
    }
}

/*
 * Holds one SQL statement together with the schema it runs in and the object it belongs to.
 * perform logs the step and then executes the statement through that schema, and toString gives
 * the line an upgrade plan lists.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One statement of an upgrade plan, executed in a schema on behalf of a schema object.
 */
class UpgradeStep {

    private static final Logger logger = Logger.getLogger(UpgradeStep.class.getName());

    private final Schema targetSchema;

    private final SchemaObjectId id;

    private final String sql;

    UpgradeStep(Schema targetSchema, SchemaObjectId id, String sql) {
        this.targetSchema = targetSchema;
        this.id = id;
        this.sql = sql;
    }

    /**
     * The number only labels the log line; UpgradePlan passes each step's one-based position.
     */
    void perform(int stepNumber) throws SQLException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Upgrade step " + stepNumber + ": " + this);
        }
        targetSchema.executeSql(sql);
    }

    @Override
    public String toString() {
        return id + " in " + targetSchema.getUsername().toUpperCase() + ": " + sql;
    }
}

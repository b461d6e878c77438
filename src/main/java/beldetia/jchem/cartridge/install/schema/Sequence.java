package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * A sequence of the cartridge. A new one is created; an existing one is kept as it is, with its current value.
 */
class Sequence extends SchemaObject {

    Sequence(Schema schema, String name) throws SQLException {
        super(schema, "SEQUENCE", name);
    }

    @Override
    public void prepareCreatePlan(Schema targetSchema) {
        createUpgradeStep(targetSchema, "create sequence " + id.getName());
        targetSchema.add(this);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject newObject) {
        // the values given out so far must stay valid
    }
}

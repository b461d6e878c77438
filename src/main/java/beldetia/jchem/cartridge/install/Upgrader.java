/*
 * Upgrades an installed cartridge by loading the new version into a separate staging schema,
 * comparing it with the owner schema and applying the resulting upgrade plan. The staging schema
 * is prepared first, then populated. Both schemas are read back from the database and the plan is
 * written to a file. Unless only the plan is wanted, it is executed and verified, and the code,
 * RMI URL, cache id, synonyms and final SQL are refreshed in the owner schema. The staging schema
 * is always dropped or emptied at the end, whether the upgrade succeeded or not.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.install.schema.UpgradePlan;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Upgrader extends Installer {
    // ----------------------------------------------------------------------------
    // implementation

    private static final Logger logger = Logger.getLogger(Upgrader.class.getName());

    /**
     * Reference copy of the new version's objects, which the owner schema is compared against and
     * upgraded to match.
     */
    private final Schema stagingSchema;

    // ----------------------------------------------------------------------------
    // upgrade

    public Upgrader(UpgradeParameters up) {
        super(up);
        // The staging schema uses the same host, port, instance and connection type as the target,
        // but its own user and password.
        stagingSchema = new Schema(up.oracleHost.getUserInput(),
                up.oracleListenerPort.getUserInput(),
                up.oracleInstanceName.getUserInput(),
                up.stagingSchema.getUserInput(),
                up.stagingSchemaPassword.getUserInput(),
                jcartOwnerSchema.getUsername(),
                false,
                up.oracleConnectionType.getUserInput());
    }

    public void upgrade() throws Exception {
        upgrade(false);
    }

    private void upgrade(boolean codeOnly) throws Exception {
        setupStagingSchema();
        try {
            upgradeSchemaObjects();
            // In plan-only mode the plan was already written and not executed, so nothing else
            // touches the owner schema; the finally block still cleans up staging.
            if (upgradePlanOnly()) {
                return;
            }
            loadJCartIntoOracle(jcartOwnerSchema);
            if (!codeOnly) {
                setNewRmiUrl();
            }
            upgradeCacheId();
            createPublicSynonyms();
            execFinalAnonymousBlock();
            execNotInFinalAnonymousBlock();
        } finally {
            // Runs after success, failure or the plan-only return, so a staging schema is not left
            // holding the new objects.
            dropEmptyStagingSchema();
        }
    }

    private void setupStagingSchema() throws SQLException, IOException {
        // Without a DBA login the staging user cannot be created here and must already exist for
        // the connect below to work.
        if (dbaSchema == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("No DBA login available, skipping staging schema setup");
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Setting up staging schema...");
            }
            if (!dbaSchema.userExists(stagingSchema.getUsername())) {
                dbaSchema.executeSqls(getStmtsToSetupJCartOwnerSchema(stagingSchema, false));
            }
        }
        stagingSchema.connect();
        // An existing non-empty staging schema is cleared only when the user confirmed it;
        // otherwise its objects stay and are read back together with the new ones.
        if (!stagingSchema.isEmpty() && ((UpgradeParameters)ip).makeStagingSchemaEmpty.isConfirmed()) {
            stagingSchema.makeEmpty();
        }
    }

    private void upgradeSchemaObjects() throws Exception {
        populateNewVersionStage();
        stagingSchema.buildFromDatabase();
        stagingSchema.verifyBasedOn(stagingSchema); // verifies the staging schema against itself
        jcartOwnerSchema.buildFromDatabase();
        // The plan is derived from the differences between the owner schema and the freshly built
        // staging model.
        UpgradePlan upgradePlan = jcartOwnerSchema.createUpgradePlan(stagingSchema);
        dumpUpgradePlan(upgradePlan.toString());
        if (upgradePlanOnly()) {
            return;
        }
        upgradePlan.execute();
        // Verification is done against the staging model, so the upgraded owner schema must now
        // match it.
        jcartOwnerSchema.verifyBasedOn(stagingSchema);
    }

    private void dropEmptyStagingSchema() throws SQLException, IOException {
        if (dbaSchema == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("No DBA login available, emptying staging schema...");
            }
            // Without DBA rights the user cannot be dropped, so only its objects are removed.
            emptyStagingSchema();
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Dropping staging schema...");
            }
            InstallUtil.dropUser(dbaSchema, stagingSchema);
        }
    }

    private void emptyStagingSchema() throws IOException, SQLException {
        stagingSchema.connect();
        stagingSchema.makeEmpty();
    }

    private void populateNewVersionStage() throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Populating the staging schema with the objects of the new JChem Cartridge version...");
        }
        loadJCartIntoOracle(stagingSchema);
        // The grant must come before the PL/SQL is loaded so that staging code can select from the
        // owner's jchem_sessionid_sq sequence.
        jcartOwnerSchema.executeSql("grant select on jchem_sessionid_sq to " + stagingSchema.getUsername());
        loadCorePlSql(stagingSchema);
        loadOtherPlSql(stagingSchema);
    }

    private void dumpUpgradePlan(String plan) throws IOException {
        // Relative path, so the file lands in the working directory and is overwritten on each
        // run; its first line is a timestamp.
        final File f = new File("upgrade-plan.txt");
        try (Writer fw = new FileWriter(f)) {
            fw.write(new Date().toString());
            fw.write(System.getProperty("line.separator"));
            fw.write(plan);
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Upgrade plan has been stored in " + f.getCanonicalPath());
        }
    }

    /**
     * Case-insensitive, for example "YES" or "True" gives true, while null, "1" or "no" gives
     * false.
     */
    public boolean upgradePlanOnly() {
        String ui = ((UpgradeParameters)ip).upgradePlanOnly.getUserInput();
        if (ui == null) {
            return false;
        }
        return ui.equalsIgnoreCase("y") ||
                ui.equalsIgnoreCase("yes") ||
                ui.equalsIgnoreCase("true");
    }

    private void setNewRmiUrl() throws SQLException {
        // For host "srv" and port "1099" this gives srv:1099; any single quote is doubled to keep
        // the SQL string literal intact.
        String newRmiUrl = ip.jchemServerHost.getUserInput() +
            ":" + ip.jchemServerPort.getUserInput();
        if (ip.jchemServerHost.getUserInput() != null && ip.jchemServerPort.getUserInput() != null) {
            final String sql = "call jchem_core_pkg.set_master_property(null, 'rmi.server.1', '"
                    + newRmiUrl.replace("'", "''") + "')";
            jcartOwnerSchema.executeSql(sql);
        }
    }

    // ----------------------------------------------------------------------------
    // Start structure cache index support here

    protected void upgradeCacheId() throws Exception {
        UpgradeParameters up = (UpgradeParameters)ip;
        String oldId = up.oldStructureCacheId.getUserInput();
        String newId = up.structureCacheId.getUserInput();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("oldId=" + oldId + ", newId=" + newId);
        }
        // Registration happens when there is no old id or the id changed; for example old "a" and
        // new "a" skips it.
        if (oldId == null || !newId.equals(oldId)) {
            CacheIdManagement cim = new CacheIdManagement();
            cim.registerCacheIdForJcc(
                jcartOwnerSchema.getConnection(), up.jccOwnerLogin.getUserInput(), newId, oldId);
        }
    }

    // ----------------------------------------------------------------------------

    private void execFinalAnonymousBlock() throws IOException, SQLException {
        File cartHomeDir = new File(ip.jchemHome, "cartridge");
        String filePath = new File(cartHomeDir, HACKED_JCHEM_CART_SQL_FILE).getCanonicalPath();
        ArrayList<String> lines = new ArrayList<String>();
        boolean foundDeclare = false;
        // Each line starting with "declare" discards what was collected so far, so only the last
        // anonymous block in the file is kept.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            for (String l = reader.readLine(); l != null; l = reader.readLine()) {
                if (l.startsWith("declare")) {
                    foundDeclare = true;
                    lines.clear();
                }
                if (foundDeclare) {
                    lines.add(l);
                }
            }
        }
        if (foundDeclare) {
            StringBuilder sb = new StringBuilder();
            for (int ix = 0; ix < lines.size(); ix++) {
                String l = lines.get(ix);
                // The block ends at the first line starting with "/", which is not sent with the
                // SQL.
                if (l.startsWith("/")) {
                    break;
                }
                sb.append(l).append("\n");
            }
            jcartOwnerSchema.executeSql(sb.toString());
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("No anonymous block found in jchem_cart.sql_i");
            }
        }
    }

    private void execNotInFinalAnonymousBlock() {
        try {
            // Any SQLException from this call is swallowed, so it never stops the upgrade.
            jcartOwnerSchema.executeSql("call jc_set_default_property('dummy', 'dummy')");
        } catch (SQLException e) {
            //ignore
        }
    }

    // ----------------------------------------------------------------------------

    public Schema getDbaSchema() {
        // Null when no DBA login was supplied, as the staging setup checks.
        return dbaSchema;
    }

    public ArrayList<String> getTasksLeftForUser() {
        // Returns the list itself, not a copy.
        return tasksLeftForUser;
    }
}

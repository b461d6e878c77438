package beldetia.jchem.cartridge.config.params;

import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.schema.Schema;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

public class UpgradeParameters extends InstallParameters {
  public static final Logger logger = 
      Logger.getLogger(UpgradeParameters.class.getName());
  
  /**
   * The home directory of the old JChem installation.
   */
  public ConfigurationParameter pathToOldJChem = 
      new ConfigurationParameter("path.to.old.jchem");

  /**
   * The name of the old cartridge directory within the old JChem home.
   */
  public ConfigurationParameter oldJccDir = 
    new ConfigurationParameter("old.jcc.dir");

  /**
   * The path to the old cartridge directory.
   */
  public ConfigurationParameter pathToOldJcc = 
      new ConfigurationParameter("path.to.old.jcc");

  /**
   * The name of the staging schema of the upgrade.
   */
  public ConfigurationParameter stagingSchema = 
      new ConfigurationParameter("staging.schema");

  /**
   * The password of the staging schema.
   */
  public ConfigurationParameter stagingSchemaPassword = 
  new ConfigurationParameter("staging.password");

  /**
   * Boolean parameter to ask whether the upgrade.staging.schema 
   * should be dropped and recreated.
   */
  public ConfigurationParameter dropRecreatStagingSchema = 
      new ConfigurationParameter("drop.recreate.upgrade.staging.schema");

  /**
   * Boolean parameter to ask whether the upgrade.staging.schema 
   * should be made empty.
   */
  public ConfigurationParameter makeStagingSchemaEmpty = 
      new ConfigurationParameter("make.the.upgrade.staging.schema.empty");

  /**
   * Boolean parameter to ask whether the indexes should be rebuilt.
   */
  public ConfigurationParameter rebuildIndexes = 
      new ConfigurationParameter("rebuild.indexes");

  /**
   * Boolean parameter to ask whether rebuilding the autocalcct data 
   * should be skipped.
   */
  public ConfigurationParameter skipRebuildAutoCalcCt = 
      new ConfigurationParameter("skip.rebuild.autocalcct");

  /**
   * The structure cache id of the previous version.
   */
  public ConfigurationParameter oldStructureCacheId = 
      new ConfigurationParameter("old.structure.cache.id");

  /**
   * Boolean parameter to ask whether only the upgrade plan is wanted.
   */
  public ConfigurationParameter upgradePlanOnly = 
      new ConfigurationParameter("upgrade.plan.only");
  
  /**
   * Constructor.
   * @throws Exception
   */
  public UpgradeParameters() throws Exception {
    super();
    // The parameter fields are already initialized here, because instance initializers run right
    // after super() returns.
    initParameters("upgrade-parameters.xml");
  }
    
  
  @Override
  public void checkJCartOwnerLogin() throws SQLException {

    logConnectionParameters();
    checkLogin(jccOwnerLogin, jccOwnerPassword);
  }
  
  
  public void checkStagingSchema() throws SQLException {
    
    Schema s = InstallUtil.createSchema(this, 
        stagingSchema, stagingSchemaPassword, false);
    // If connect throws, disconnect is not attempted. Once connected, the finally block always
    // disconnects.
    s.connect();
    
    try {
      if (!skipPrivilegeChecks) {
        InstallUtil.checkPrivileges(s, JCHEM_OWNER_PRIVILEGES);
      }
    } finally {
      s.disconnect();
    }
  }  
  

  public void checkOldJChemHome() throws IOException {
    // A null input makes the File constructor throw NullPointerException. A relative path resolves
    // against the working directory.
    File oldJChemHome = new File(pathToOldJChem.getUserInput());

    if (!oldJChemHome.exists() || !oldJChemHome.isDirectory()) {
      throw new IllegalArgumentException(oldJChemHome.getCanonicalPath() + 
          " doesn't either exist or is not a directory");
    } else {
      File libDir = new File(oldJChemHome, "lib");
      File jchemJarFile = new File(libDir, "jchem.jar");
      // The directory counts as a JChem home only when lib/jchem.jar exists and is not a
      // directory.
      if (!jchemJarFile.exists() || jchemJarFile.isDirectory()) {
        throw new IllegalArgumentException(oldJChemHome.getCanonicalPath() + 
            " doesn't appear to be a JChem home directory.");
      }
    }
  }
  

  public boolean isOldJChem50OrLater() throws IOException {
    // Depends on pathToOldJcc, so constructPathToOldJcc or an explicit value must come first.
    File cartProp = InstallParameters.jccPropFileInJccHome(
        new File(pathToOldJcc.getUserInput()));
    return cartProp.isFile();
  }


  public void constructPathToOldJcc() throws IOException {
    // For example, "/opt/jchem" and "cartridge" give "/opt/jchem/cartridge". The canonical form
    // resolves ".." and symbolic links.
    File jc = new File(pathToOldJChem.getUserInput(), oldJccDir.getUserInput());
    pathToOldJcc.setUserInput(jc.getCanonicalPath());
  }
}

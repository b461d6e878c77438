/*
 * Drives a command-line upgrade of a JChem Cartridge installation by reusing the inherited install
 * flow with an UpgradeParameters object shared by every step. upgrade() finds the old home and
 * loads its properties file. It then gathers and confirms the other parameters and runs the
 * database upgrade unless only the JChem Server is handled. After that it upgrades the Windows
 * service and stores the parameters. The database upgrade grants temporary inherit-DBA privileges,
 * upgrades, rebuilds indexes and JChem tables, renews per-user synonyms and then revokes the
 * privileges. Manual work goes into the inherited postInstallTasks list, which ends the run with
 * COMPLETED_WITH_DEFERRED_TASKS.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.impl.AdminImpl;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.util.connection.ConnectionString;
import beldetia.jchem.db.Updater;
import beldetia.util.ConnectionHandler;
import beldetia.util.RuntimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends the install command line so its prompts, parameter checks and postInstallTasks list
 * serve the upgrade, overriding getParams, getStructureCacheId and the owner-login failure
 * handler.
 */
public class UpgradeCmdLine extends InstallCmdLine {
	
	private static final Logger logger = Logger.getLogger(UpgradeCmdLine.class.getName());

	public UpgradeCmdLine(String args[]) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		super(args);
	}
	
	
	/**
	 * The old home must be found before its properties are read. The old cache id is copied right
	 * after loading so getStructureCacheId can compare it with the database. The finally block
	 * stops the JChem Server whether the run succeeds, is cancelled or fails. Deferred tasks are
	 * signalled by throwing, so main shows the task list instead of plain completion.
	 */
	public void upgrade() throws Exception {		
		UpgradeParameters up=new UpgradeParameters();
		ServerCtrl.getConfigFilePath(); // the parameters are stored in conf/jcart.properties, as by install()
		try {
			up.skipPrivilegeChecks=this.skipPrivilegeChecks;
			getPathToOldJccHome(up);
			
			// Properties are read from the old home only when it is recognized as 5.0 or later;
			// for an older home only the answers given later are used.
			if (up.isOldJChem50OrLater()) {
				readParamsFromOldJCart(up);
				up.oldStructureCacheId.setUserInput(up.structureCacheId.getUserInput());
				checkLicenseDir(up);
			}
			
			getParams(up);
			
			if (!confirmUserInput("Upgrade"))
				throw new InstallationException(InstallationStatus.USER_CANCELLED);
			
			if (!this.jcServerOnly)
				upgrade(up);
			upgradeJChemServerService(up);
			// Stored again after the service step; getParams has already stored once so the new
			// server could start with these values.
			up.store();			
			if (!postInstallTasks.isEmpty())
				throw new InstallationException(InstallationStatus.COMPLETED_WITH_DEFERRED_TASKS);
		} finally {
			stopJChemServer();
		}
	}

	/**
	 * Acts only on Windows and returns without prompting elsewhere. If the user wants the service
	 * upgraded, names are asked until an existing service is found and upgraded, or until the user
	 * stops giving other names. Creating a new service is then offered, and it is also offered
	 * when the upgrade is declined.
	 */
	private void upgradeJChemServerService(UpgradeParameters up)
			throws IOException, InterruptedException {
		ConfigurationParameter pp=ConfigurationParameter.createYesNo(
				"upgrade.jcc.server.as.service", 
				"Do you want to upgrade JChemServer as an operating system service?",
				true);
						
		if (RuntimeUtils.isWindows()) {
			
			WindowsServiceInstaller wsi=new WindowsServiceInstaller(up);			
			if (userIO.promptForYesNo(pp)) {
			
				ConfigurationParameter diffName;
				do {
					userIO.queryParameterValue(up.serviceName);
					up.checkServiceName();
					// Only a service found under the entered name is upgraded in place; the method
					// then returns without offering a new service.
					if (wsi.probeService()) {
						wsi.upgradeService();
						return;
					}
					err("The Windows Service " + up.serviceName.getUserInput() + " doesn't appear to exist.");
					diffName=ConfigurationParameter.createYesNo("different.service.name", 
							"Do you want to specify a different service name? (Answer 'n', if you want to install a new service as " +
							up.serviceName.getUserInput() + ".", false);
				} while (userIO.promptForYesNo(diffName));
				createNewJChemServiceMaybe(up, wsi);

			}
			else {
				createNewJChemServiceMaybe(up, wsi);
			}
		
		}
	}


	/**
	 * Asks, defaulting to no, whether to install a new service under the name currently held in
	 * serviceName; declining only prints a message.
	 */
	private void createNewJChemServiceMaybe(UpgradeParameters up,
			WindowsServiceInstaller wsi) throws IOException, InterruptedException {
		ConfigurationParameter newService=ConfigurationParameter.createYesNo(
				"install.new.jcc.service.as",
				"Do you want to install a new Windows Service for JChem Server as " +
					up.serviceName.getUserInput() + "?",
				false);
		if (userIO.promptForYesNo(newService))
			wsi.installService();
		else msg("No Windows Service will be installed.");
	}




	/**
	 * Loops until a home is accepted. It leaves at once when the home is recognized as 5.0 or
	 * later; otherwise the user must confirm it is a pre-5.0 install or the questions start over.
	 */
	private void getPathToOldJccHome(UpgradeParameters up) throws IOException {
		ConfigurationParameter pp;
		do {
			String cwd=System.getProperty("user.dir");
			File cwDir=new File(cwd);
			String cwdName=cwDir.getName();
			userIO.queryParameterValue(up.pathToOldJChem);
			up.checkOldJChemHome();
			// When run from a directory named cartridge, that name is taken as the old cartridge
			// subdirectory without asking; otherwise the current directory's name only becomes the
			// default answer.
			if (cwdName.equals("cartridge")) {
				up.oldJccDir.setUserInput("cartridge");
				up.constructPathToOldJcc();
			} else {
				up.oldJccDir.setDefaultValue(cwdName);
				userIO.queryParameterValue(up.oldJccDir);
				up.constructPathToOldJcc();
				// In the asked branch a home not recognized as 5.0 or later aborts with
				// IllegalArgumentException, so the pre-5.0 confirmation below is reached only from
				// the cartridge branch.
				if (!up.isOldJChem50OrLater()) {
					throw new IllegalArgumentException("The directory " +
							up.pathToOldJcc.getUserInput() + " must contains a jcart.properties file.");
				}
			}			
			if (up.isOldJChem50OrLater()) {
				break;
			}
			String description="The directory " +
					up.pathToOldJcc.getUserInput() +
					" appears to hold a JChem Cartridge version prior to 5.0. Is this correct?";
			pp=ConfigurationParameter.createYesNo(
					"old.jcc.installation.is.pre50",
					description,
					true);
		} while (!userIO.promptForYesNo(pp));
	}
		
	/**
	 * The two paths are saved before loading and restored after it, so the paths just entered win
	 * over any values the old properties file sets.
	 */
	private void readParamsFromOldJCart(UpgradeParameters up) throws IOException, InterruptedException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		String pathToOldJChem = up.pathToOldJChem.getUserInput();
		String pathToOldJcc = up.pathToOldJcc.getUserInput();
		
		File jcartPropsFile=InstallParameters.jccPropFileInJccHome(new File(up.pathToOldJcc.getUserInput()));		
		up.loadUiFromFiles(jcartPropsFile.getCanonicalPath());
		up.pathToOldJChem.setUserInput(pathToOldJChem);
		up.pathToOldJcc.setUserInput(pathToOldJcc);
		
	}
	
	/**
	 * Checks the license.dir property of jcart.properties
	 * and, if it is a relative path, offers to move the license files
	 * from the old installation's directory.
	 */
	private void checkLicenseDir(final UpgradeParameters up) throws IOException {
		// A missing license.dir falls back to the relative name licenses.
		String licDirProp = up.getConfigFromFiles().getProperty("license.dir");
		if (licDirProp==null)
			licDirProp = "licenses";
		
		// trailing slash, either back, or forth
		if (licDirProp.trim().endsWith("/")) {
      		int lastSlashPos = licDirProp.lastIndexOf('/');
      		licDirProp = licDirProp.substring(0, lastSlashPos);
      	}		
      	if (licDirProp.trim().endsWith("\\")) {
      		int lastBackSlashPos = licDirProp.lastIndexOf('\\');
      		licDirProp = licDirProp.substring(0, lastBackSlashPos);
      	}
      	
      	File pathToOldLicenseDir = new File(licDirProp);
      	// The value counts as absolute when resolving it leaves it unchanged; only a relative
      	// value resolves differently under the old home and the working directory, so only that
      	// case goes on.
      	if (pathToOldLicenseDir.getAbsolutePath().equals(licDirProp) ||
      			pathToOldLicenseDir.getCanonicalPath().equals(licDirProp)) {
      		warn(licDirProp + " for licenses appears to be an absolute path. Nothing to do there.");
      		return;
      	}

      	// The same relative name is resolved under the old cartridge directory for the source,
      	// while newAbs below resolves it against the current working directory for the target.
      	File oldAbs = new File (up.pathToOldJcc.getUserInput(), licDirProp);
      	if (!oldAbs.exists()) {
      		warn("The directory " + oldAbs.getCanonicalPath() +
      				", where the old JChem Cartridge version expected the licenses files, doesn't exist.");
      		return;
      	}
      	
      	File newAbs = new File(licDirProp);
		String msg= "The license files in " + oldAbs.getCanonicalPath() +
      		" will now be moved to " +
      		newAbs.getCanonicalPath() + ".";
		if (!newAbs.isDirectory()) {
			msg = msg + " The directory " + newAbs.getCanonicalPath() + " will be created."; 
		}
		// Declining adds a manual task, which later turns the run's result into
		// COMPLETED_WITH_DEFERRED_TASKS.
		if (promptForYesNo("license.file.will.be.moved", msg, true)) {
			copyLicenses(oldAbs, newAbs);			
		} else {
			addLicenseDirToManualTasks("", oldAbs);
		}
	}
	
	private void addLicenseDirToManualTasks(String xmsg, File oldAbs) throws IOException {
		postInstallTasks.add("Store license files currently in " + oldAbs.getCanonicalPath() +
				" in an appropriate place and set the license.dir property in jcart.properties accordingly");
	}

	/**
	 * Copies the contents of oldAbs to newAbs. If newAbs is not a directory, creates it. 
	 * If anything goes wrong, copying is interrupted, maximum one postinstalltask is issued. 
	 */
	private void copyLicenses(File oldAbs, File newAbs) throws IOException {
		// If the target directory cannot be created, no file is copied and a manual task is added
		// instead.
		if (!newAbs.isDirectory()) {
			if (!newAbs.mkdirs()) {
				addLicenseDirToManualTasks(
					"Directory " + newAbs.getCanonicalPath() + " could not be created. ",
					oldAbs);
				return;
			}
		}
		File oldFiles[] = oldAbs.listFiles();
		for (int i=0; i<oldFiles.length; i++) {
			File oldFile = oldFiles[i];
			// Only top-level regular files are copied; each subdirectory is skipped with a
			// warning.
			if (oldFile.isDirectory()) {
				warn(oldFile.getCanonicalPath() + " is a directory; will not be copied. It's contents and subdirectories will not be copied either.");
				continue;
			}
			String fname = oldFile.getName();
			File newFile = new File(newAbs, fname);
			// A file of the same name in the target is overwritten, since FileOutputStream
			// truncates it.
			copyFile(oldFile, newFile);
		}
	}

	/**
	 * Copies oldFile to newFile over buffered streams.
	 */
	private void copyFile(File oldFile, File newFile) throws IOException {
		// Both streams are closed by try-with-resources even if a read or write fails; the
		// IOException reaches the caller and stops the remaining copies.
		try (BufferedInputStream bin=new BufferedInputStream(new FileInputStream(oldFile));
				BufferedOutputStream bout=new BufferedOutputStream(new FileOutputStream(newFile))) {
			byte[] buffer=new byte[4096];
			// read returns -1 at end of file, and only the count actually read is written, so a
			// final partial block of, say, 100 bytes writes just 100.
			for (int count=bin.read(buffer); count!=-1; count=bin.read(buffer)) {
				bout.write(buffer, 0, count);
			}
		}		
	}

	/**
	 * Inherit-DBA privileges granted first are revoked in finally whatever happens. When the
	 * upgrader only produced a plan, no tasks, grants, rebuilds or synonym renewals follow.
	 */
	private void upgrade(UpgradeParameters up) throws Exception {
		
		ConnectionString.getPort(
				up.oracleListenerPort.getUserInput(), 
				ConnectionString.getConnectionType(
						up.oracleConnectionType.getUserInput()));

		Upgrader upgrader=new Upgrader(up);
		upgrader.grantInheritDBAPrivilegesMaybe();
		try {
			upgrader.upgrade();
			if (upgrader.upgradePlanOnly()) {
				return;
			}
			postInstallTasks.addAll(upgrader.getTasksLeftForUser());
			// The basic role named by the user is granted through the cartridge owner before any
			// index is rebuilt.
			upgrader.grantBasicJccPrivilegesByJCartOwner(up.basicJccRole.getUserInput());
			rebuildIndices(up, upgrader);
			renewPrivateJccSynonyms(upgrader);			
		} finally {
			upgrader.revokeInheritDBAPrivilegesMaybe();			
		}
		
	}


	/**
	 * Returns a SQL drop and a create statement for 
	 * private synonyms of JChem Cartridge objects label
	 * <code>&lt;username></code>. The SQL statement with DROP are first in the list,
	 * those with CREATE are second.
	 * Note that listing users for whom the synonyms must be created is user responsibility.
	 */
	public static List<String> getRenewPrivateJccSynonymsSqls(String jcartOwnerName) {
		String dropSql = "call " + jcartOwnerName + ".privman_pkg.drop_syns_for_jcobjs("+
			"'" + jcartOwnerName + "',"+
			"<username>)";
		String createSql = "call " + jcartOwnerName + ".privman_pkg.syns_for_jcobjs("+
			"'" + jcartOwnerName + "',"+
			"<username>)";
		List<String> sqls = new ArrayList<String>();
		sqls.add(dropSql);
		sqls.add(createSql);
		return sqls;
	}
	
	/**
	 * Returns a SQL that lists users of the database 
	 * for which private synonyms of JChem Cartridge objects must be refreshed.  
	 */
	public static String getUsersForPrivateJccSynonymsSql(String jcartOwnerName) {
		// Lists users who own a private synonym of the owner's JCHEM_CORE_PKG. The name is
		// upper-cased to match Oracle's dictionary form of unquoted names, and PUBLIC is excluded
		// because public synonyms are not per user.
		return "select owner from ALL_SYNONYMS " +
	"where table_owner='" + jcartOwnerName.toUpperCase() + "' and table_name='JCHEM_CORE_PKG' and " +
	"owner!='PUBLIC' " +
	"order by owner";
	}
	
	/**
	 * Without a DBA connection no SQL runs; a single manual task spells out the user query and the
	 * statements in order. With one, each listed user gets the drop call and then the create call.
	 */
	private void renewPrivateJccSynonyms(Upgrader upgrader) throws SQLException {
		List<String> renewPrivateJccSynonymsSqls=
				getRenewPrivateJccSynonymsSqls(upgrader.jcartOwnerSchema.getUsername());
		if (upgrader.getDbaSchema()==null) {
			if (logger.isLoggable(Level.INFO))
				logger.info("No DBA login available, skipping synonym upgrade");
			String msg="You must manually upgrade synonyms for the JChem Cartridge objects for each user. " +
					"To collect the list of users we suggest this query: \n\n\t" +
					getUsersForPrivateJccSynonymsSql(upgrader.jcartOwnerSchema.getUsername()) + "\n\n.";
			for (int i=0; i<renewPrivateJccSynonymsSqls.size(); i++) {
				String sql=renewPrivateJccSynonymsSqls.get(i);
				// Index 0 is the drop and index 1 the create, matching the order
				// getRenewPrivateJccSynonymsSqls returns; the default branch applies only to any
				// later entries.
				switch (i) {
					case 0: 
						msg += "You have to first drop the existing synonyms:\n\n\t" + sql; break;
					case 1:
						msg += "\n\n; then create new ones:\n\n\t" + sql;break;
					default:
						msg += "\n\n; then execute:\n\n\t" + sql;
						break;
				}
			}
			postInstallTasks.add(msg);
		} else {
			try (PreparedStatement ps = 
					upgrader.getDbaSchema().getConnection().prepareStatement(
						getUsersForPrivateJccSynonymsSql(upgrader.jcartOwnerSchema.getUsername()));
					ResultSet rs = ps.executeQuery();
			) {
				while (rs.next()) {
					// quotes in the user name are doubled to keep the SQL literal intact
					String userName = rs.getString(1).replace("'", "''");
					for (String sql : renewPrivateJccSynonymsSqls) {
						// The placeholder becomes the quoted name, so user USER1 turns the create
						// template into a call ending in 'USER1').
						upgrader.getDbaSchema().executeSql(
								sql.replace("<username>", "'" + userName + "'")
							);
					}
				}
			}
		}
	}

	@Override
	protected void getParams(InstallParameters up) throws Exception {
		getOracleParams(up);
		if (!this.jcServerOnly)
			getCheckDbaLogin(up);
		checkJccOwnerSchema(up);
		up.adjustRmiUrlFromDb();
		((UpgradeParameters)up).oldStructureCacheId.setUserInput(up.structureCacheId.getUserInput());
		getXclassPath(up);
		getCheckJChemServerParams(up);
		up.store();
		checkStartNewJChemServer(up, false);
		if (this.jcServerOnly)
			return;
		getBasicJccRoleName(up);
		getUpgradeParams((UpgradeParameters)up);
	}
	
	@Override
	protected void getStructureCacheId(InstallParameters ip) throws Exception {
		UpgradeParameters up=(UpgradeParameters)ip;
		String oldCacheId=up.oldStructureCacheId.getUserInput();
		if (oldCacheId==null) {
			userIO.queryParameterValue(up.structureCacheId);		
		} else {
			CacheIdManagement cim=new CacheIdManagement();
			ArrayList<String> cacheIds;
			// The owner connection is closed as soon as the ids are listed.
			try (Connection conn = ip.createConnection(ip.jccOwnerLogin, ip.jccOwnerPassword)) {
				cacheIds = cim.getAllJccCacheIds(conn, ip.jccOwnerLogin.getUserInput());
			}
			if (!cacheIds.contains(oldCacheId)) {
				String message = "The structure cache id of the installation being upgraded " 
					+ "is set to " + oldCacheId + ", but it is not registered in the database."; 
				String prompt = message + " Is this the correct id? (If it is, it will be registered.) ";
				if (!promptForYesNo("keep.structure.cache.id", prompt, false)) {
					throw new IllegalStateException(message);
				}
				up.oldStructureCacheId.setUserInput(null);			
			}
		}
	}
	
	
	@Override
	protected boolean handleJCartOwnerLoginCheckFailure(
			InstallParameters ip, IllegalArgumentException iae) {
		err(iae.getMessage());
		return false;
	}

	/**
	 * Collects the staging schema parameters for the upgrade and, given a DBA login,
	 * the index rebuild mode.
	 */
	private void getUpgradeParams(UpgradeParameters up) 
	throws SQLException, IOException, InstallationException {
		userIO.queryParameterValue(up.stagingSchema);
		userIO.queryPassword(up.stagingSchemaPassword);
		// Without a DBA login the staging schema must both log in and pass its checks; name and
		// password are asked again until both succeed.
		if (!up.dbaLogin.hasUserInput()) {
			while (true) {
				try {
					up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
					checkStagingSchema(up);
					break;
				} catch (IllegalArgumentException iae) {
					warn("Error: " + iae.getMessage());
					userIO.queryParameterValue(up.stagingSchema);
					userIO.queryPassword(up.stagingSchemaPassword);
				}
			}
		} else {
			// With a DBA login a failed staging login ends the loop without checking the schema,
			// but a check failure after a successful login asks again as above.
			while (true) {
				try {
					try {
						up.checkLogin(up.stagingSchema, up.stagingSchemaPassword);
					} catch (IllegalArgumentException iae) {
						break; // with a DBA login, a failing staging schema login is accepted
					}
					checkStagingSchema(up);
					break;
				} catch (IllegalArgumentException iae) {
					warn("Error: " + iae.getMessage());
					userIO.queryParameterValue(up.stagingSchema);
					userIO.queryPassword(up.stagingSchemaPassword);
				}				
			}
		}

		// The rebuild mode is asked only with a DBA login; left unanswered it maps to no rebuild
		// in getIndexRebuildMode.
		if (up.dbaLogin.hasUserInput()) {
			userIO.queryParameterValue(up.rebuildIndexes);
		}
	}


	private void checkStagingSchema(UpgradeParameters up) throws SQLException, IOException, InstallationException {
		up.checkStagingSchema();
		makeSureStagingSchemaIsEmpty(up);
	}

	/**
	 * Only a non-empty staging schema leads to a prompt. With a DBA able to create roles the user
	 * confirms dropping and recreating it, otherwise emptying it; both cases use
	 * STAGING_SCHEMA_NOT_EMPTY. The connection is closed in finally.
	 */
	private void makeSureStagingSchemaIsEmpty(UpgradeParameters ip) throws SQLException, IOException, InstallationException {
		Schema stagingSchema = InstallUtil.createSchema(ip, ip.stagingSchema, ip.stagingSchemaPassword, false);
		try {
			if (!stagingSchema.isEmpty()) {
				if (ip.hasDbaWithCreateRolePrivs()) {
					confirmToDropRecreateSchema(
							ip.dropRecreatStagingSchema,
							stagingSchema.getUsername(),
							InstallationStatus.STAGING_SCHEMA_NOT_EMPTY);
				} else {
					confirmToEmptySchema(
							ip.makeStagingSchemaEmpty,
							stagingSchema,
							InstallationStatus.STAGING_SCHEMA_NOT_EMPTY);
				}
			}				
		} finally {
			stagingSchema.disconnect();
		}
	}

	/**
	 * Rebuilds indices according to the user's choice.
	 */
	private void rebuildIndices(UpgradeParameters up, Upgrader upgrader) throws Exception {
		// With mode NONE two manual tasks are added and nothing is rebuilt. Otherwise every index
		// the rebuilder yields is visited: those on JChem structure tables are collected and
		// upgraded afterwards through jcman, and the rest are rebuilt here.
		int idxRebuild = getIndexRebuildMode(up);
		if (idxRebuild==IndexRebuilder.IDXREBUILD_NONE) {
			String msg = "You must manually rebuild jc_idxtype indices created on regular structure tables " +
					"with the previous cartridge version. " +
					"Use the 'upgradeOnly=y' parameter:\n\n\tALTER INDEX <index-name> REBUILD PARAMETERS('upgradeOnly=y')";
			postInstallTasks.add(msg);
			msg = "You must manually upgrade JChem structure tables using jcman or Instant JChem";
			postInstallTasks.add(msg);
			return;
		}

		ArrayList<IdxUpgradeInfo> jchemTables = new ArrayList<IdxUpgradeInfo>();
		msg("Rebuilding indexes on regular structure tables...");
		IndexRebuilder idxRebuilder = new IndexRebuilder(upgrader.getDbaSchema());
		// Each index schema is granted the basic privileges once, before its first rebuild.
		Set<String> schemasWithRenewedPrivileges = new HashSet<String>();
		upgrader.dbaSchema.reconnect();
		IdxUpgradeInfo idxUpgradeInfo = null;
		while ((idxUpgradeInfo = idxRebuilder.next()) != null) {
			JccIndexDescriptor idxDesc = idxUpgradeInfo.getIdxDescriptor();
			if (idxDesc.isJChemTable()) {
				jchemTables.add(idxUpgradeInfo);
				continue;
			}
			String idxName = idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName();
			// In ask mode a declined index is skipped with no manual task added.
			if (idxRebuild==IndexRebuilder.IDXREBUILD_ASK) {
				if (!confirmIdxRebuild(idxName, idxUpgradeInfo.isIndexDataRecalcRequired()))
					continue;
			}
			String partitionName = idxDesc.getIndexPartitionName();
			String schemaName = idxDesc.getIndexSchemaName();
			if (!schemasWithRenewedPrivileges.contains(schemaName)) {
				upgrader.grantBasicJccPrivilegesByJCartOwner(schemaName);
				schemasWithRenewedPrivileges.add(schemaName);
			}
			try {
				idxRebuilder.rebuildIndex(idxName, partitionName, skipAutoCalcCt(up, idxRebuilder, idxDesc));
			} catch (SQLException sqlException) {
				String partitionNamePart;
				if (idxDesc.getIndexPartitionName()==null) {
					partitionNamePart="";
				} else {
					partitionNamePart="." + idxDesc.getIndexPartitionName();
				}
				String msg = "Upgrading the index " +
					idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() + partitionNamePart +
					" failed with the following exception: " + sqlException.getMessage();
				msg(msg);
				postInstallTasks.add(msg);
			}
		}
		upgradeJcbTables(up, jchemTables);
	}


	/**
	 * all and ask map to their modes; null or any other text maps to NONE, and since equals is
	 * case-sensitive, All with a capital A also means no rebuild.
	 */
	private int getIndexRebuildMode(UpgradeParameters up) {
		String irs=up.rebuildIndexes.getUserInput();
		if (irs==null)
			return IndexRebuilder.IDXREBUILD_NONE;
		if (irs.equals("all")) {
			return IndexRebuilder.IDXREBUILD_ALL;
		}
		if (irs.equals("ask")) {
			return IndexRebuilder.IDXREBUILD_ASK;
		}
		return IndexRebuilder.IDXREBUILD_NONE;
	}


	/**
	 * Lets the user confirm that he wants to rebuild the given index.
	 * If the index data require a recalculation of index data, that has to
	 * be mentioned in the description.
	 */
	private boolean confirmIdxRebuild(String idxName, boolean idxDataRecalcRequired) throws IOException {
		// E.g. s.idx needing recalculation gives the prompt Proceed with rebuilding S.IDX (Index
		// data recalculation is required)? with yes as default.
		String p="Proceed with rebuilding " + idxName.toUpperCase();
		if (idxDataRecalcRequired) {
			p += " (Index data recalculation is required)";
		}
		p += "?";
		return promptForYesNo("proceed.with.index.rebuild", p, true);
	}
	

	/**
	 * An unattended run never skips. A given skipRebuildAutoCalcCt answer decides directly, with y
	 * or true meaning skip. Otherwise the user is asked, defaulting to no, and only when the index
	 * has automatically calculated Chemical Terms.
	 */
	private boolean skipAutoCalcCt(UpgradeParameters up, IndexRebuilder idxRebuilder, JccIndexDescriptor idxDesc)
	throws Exception {
		
		if (unattendedParamFile!=null)
			return false;
		
		if (up.skipRebuildAutoCalcCt.hasUserInput()) {
			String uInput=up.skipRebuildAutoCalcCt.getUserInput();
			return (uInput.equals("y") || uInput.equals("true"));
		}
		List<String> autoCalcCts = idxRebuilder.getAutoCalcCts(idxDesc);
		if (autoCalcCts!=null && !autoCalcCts.isEmpty()) {
			String m="The following Chemical Terms are automatically calucated as part of this index :";
			StringBuilder b=new StringBuilder();
			for (String ct : autoCalcCts) {
				// Terms are joined by commas and closed with a period, so logp and pka become
				// logp,pka.
				if (b.length()>0) b.append(",");
				b.append(ct); 
			}
			b.append(".");
			return promptForYesNo("skip.autocalc.ct", m+b, false);
		}
		return false;
	}


	/**
	 * Upgrades JChem structure tables. When calling the {@link beldetia.jchem.db.Updater}
	 * class of jcman, the latter obtains the connection from the
	 * {@link beldetia.util.ConnectionHandler} object. 
	 */
	private void upgradeJcbTables(UpgradeParameters up, ArrayList<IdxUpgradeInfo> jchemTables) throws Exception {
		msg("Upgrading JChem structure tables...");
		AdminImpl.loadLicenses();

		// The rebuild mode is read again for each table; in ask mode a declined table is skipped
		// with no manual task added.
		for (IdxUpgradeInfo idxUpgradeInfo : jchemTables) {
			if (getIndexRebuildMode(up)==IndexRebuilder.IDXREBUILD_ASK) {
				if (!confirmRegeneration(idxUpgradeInfo.getIdxDescriptor(), idxUpgradeInfo.isIndexDataRecalcRequired()))
					continue;
			}
			upgradeJcbTable(up, idxUpgradeInfo.getIdxDescriptor());
		}
	}

	/**
	 * Lets the user confirm that he wants to rebuild the given JChem structure table.
	 * If the data require a recalculation of index data, that has to
	 * be mentioned in the description.
	 */
	private boolean confirmRegeneration(
			JccIndexDescriptor idxDescriptor,
			boolean idxDataRecalcRequired) throws IOException {
		String p="Proceed with recalculating " + idxDescriptor.getIdxTableQName().toUpperCase();
		if (idxDataRecalcRequired) {
			p += " (Data recalculation is required)";
		}
		p += "?";
		return promptForYesNo("do.jcb.data.recalculation", p, true);
	}

	private void upgradeJcbTable(UpgradeParameters up,
			JccIndexDescriptor idxDescriptor) throws Exception {
		// A separate DBA connection is opened through ConnectionHandler with the table's property
		// table, because Updater takes its connection from that handler; the handler is closed in
		// finally.
		ConnectionHandler ch = new ConnectionHandler();
		ch.setDriver("oracle.jdbc.OracleDriver");
		ch.setUrl(ConnectionString.getConnectionUrl(
				up.oracleHost.getUserInput(), 
				up.oracleListenerPort.getUserInput(), 
				up.oracleInstanceName.getUserInput(), 
				up.oracleConnectionType.getUserInput()));
		ch.setLoginName(up.dbaLogin.getUserInput());
		ch.setPassword(up.dbaPassword.getUserInput());
		ch.setPropertyTable(idxDescriptor.getJcptName());
		ch.connectToDatabase();
		try {			
			CacheIdManagement cim=new CacheIdManagement();
			// Cache ids are registered and committed before the table update begins, so they stay
			// registered even if an update step fails.
			cim.registerCacheIdsForJcb(ch, up.jccOwnerLogin.getUserInput(), 
                            idxDescriptor.getJcptName());
			ch.getConnection().commit();
			
			msg("Upgrading " + idxDescriptor.getIdxTableQName() + "...");
			List<String> tablesToConsider = new ArrayList<String>();
			tablesToConsider.add(idxDescriptor.getIdxTableQName());
			Updater u = new Updater(ch, tablesToConsider);
			// Each pending update reported by the Updater is performed in turn until it reports
			// none.
			for (Updater.UpdateInfo ui = u.getNextUpdateInfo();
			ui!=null; ui=u.getNextUpdateInfo()) {
				u.performCurrentUpdate();
			}
		} finally {
			ch.close();
		}		
	}

	/**
	 * userIO starts as a command-line UserIO so a failure in the constructor can still be shown,
	 * and is replaced by the instance's own once built. InstallationException outcomes, including
	 * cancellation and deferred tasks, are displayed without exiting. Any other throwable is
	 * logged and shown, and the JVM exits with the ordinal of UNKNOWN as exit code.
	 */
	public static void main(String[] args) {
		
		UserIO userIO = new CmdLineUserIO();
		
		try {
			UpgradeCmdLine u=new UpgradeCmdLine(args);
			userIO = u.getUserIO();
			
			try {
				u.upgrade();
				userIO.displayStatusMessage("Upgrade", InstallationStatus.COMPLETED);
			} catch (InstallationException installationException) {
				InstallationStatus status = installationException.getStatus();
				switch (status) {
				case COMPLETED_WITH_DEFERRED_TASKS:
					// Deferred tasks are displayed as the task list itself rather than as a
					// status.
					userIO.displayStatusMessage("Upgrade", u.postInstallTasks);
					break;
				default:
					userIO.displayStatusMessage("Upgrade", status);
				}
			}
			
			
		} catch (Throwable throwable) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "error", throwable);
			}
			userIO.displayError(throwable);
			
			System.exit(InstallationStatus.UNKNOWN.ordinal());
		}
	}

}

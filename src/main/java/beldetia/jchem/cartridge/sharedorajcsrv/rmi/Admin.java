/*
 * Declares the remote calls for managing a running JChem Server, and every method throws
 * RemoteException because each call crosses RMI. Only execute takes the administrator password, as
 * a char array, and it reports a mismatch with WrongPassword, which HandledExceptions lists among
 * the exceptions passed on unchanged. The cache and node calls identify the user or table through
 * UserInfo or TableOpInfo transfer objects.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.LicenseInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Management of a running JChem Server: administrative commands, monitoring, tasks, structure caches and
 * search nodes.
 */
public interface Admin extends Remote {

    /**
     * Runs an administrative command (<code>stop</code>, <code>reload</code>, <code>setpassword...</code>, ...).
     */
    void execute(char[] password, String command) throws RemoteException, WrongPassword;

    String threadDump() throws RemoteException;

    GlobalMemoryInfo[] getGlobalMemoryInfo() throws RemoteException;

    /**
     * The three task calls are scoped by a user id string and also declare plain Exception, so
     * callers must catch Exception and not only RemoteException.
     */
    TaskInfo[] getTaskInfos(String userId) throws RemoteException, Exception;

    int killTask(String userId, Long taskId) throws RemoteException, Exception;

    int removeZombies(String userId) throws RemoteException, Exception;

    LicenseInfo getLicenses() throws RemoteException;

    /**
     * @return the value of a published configuration property
     */
    String getProperty(String propertyName) throws RemoteException;

    String getMyCacheId() throws RemoteException;

    /**
     * Both calls take the caller's credentials as UserInfo, together with the owner whose cache
     * ids are listed or registered.
     */
    String[] getAllJccCacheIds(UserInfo userInfo, String jccOwner) throws RemoteException;

    void registerCacheIds(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName)
            throws RemoteException;

    void changeCache(String tableName, long cdId, String cdStructure, long event) throws RemoteException;

    /**
     * loadCache and unLoadCache identify the table through the same kind of TableOpInfo object.
     */
    void loadCache(TableOpInfo tableOpInfo, boolean haltOnError, boolean pinCache) throws RemoteException;

    void unLoadCache(TableOpInfo tableOpInfo) throws RemoteException;

    void changeNode(String oldNodeConfig, String newNodeConfig) throws RemoteException;

    void restartNewNodes(UserInfo userInfo) throws RemoteException;
}

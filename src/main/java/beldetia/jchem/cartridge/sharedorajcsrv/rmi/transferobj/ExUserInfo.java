package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

/**
 * Credentials together with the Oracle host and instance they are sent from, so that the
 * JChem Server can check that it connects back to the same database.
 */
public class ExUserInfo extends UserInfo {

    private static final long serialVersionUID = 1L;

    private final String hostName;

    private final String instanceName;

    public ExUserInfo(String userName, String password, String hostName, String instanceName) {
        setUserName(userName);
        setPassword(password);
        this.hostName = hostName;
        this.instanceName = instanceName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInstanceName() {
        return instanceName;
    }
}

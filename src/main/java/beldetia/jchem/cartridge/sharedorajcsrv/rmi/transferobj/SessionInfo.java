package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

/**
 * The Oracle session a request comes from: its JChem Cartridge session id and the credentials
 * the JChem Server connects back with.
 */
public class SessionInfo extends UserInfo {

    private static final long serialVersionUID = 1L;

    private final String sessionId;

    public SessionInfo(String sessionId, String userName, String password) {
        this.sessionId = sessionId;
        setUserName(userName);
        setPassword(password);
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "SessionInfo[sessionId=" + sessionId + ", userName=" + getUserName() + "]";
    }
}

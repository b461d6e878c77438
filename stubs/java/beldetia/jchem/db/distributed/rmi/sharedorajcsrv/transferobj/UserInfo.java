/*
 * Stand-in for the vendor's UserInfo (JChem library, not served by any registry):
 * the database login and password a request runs with, sent over RMI.
 */
package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/**
 * Database credentials (the password may be encrypted) carried over RMI.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;

    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

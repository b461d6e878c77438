/*
 * Checked exception that carries an InstallationStatus beside the usual message and cause, so
 * whoever catches it can read through getStatus how an install or upgrade ended.
 */
package beldetia.jchem.cartridge.install;

public class InstallationException extends Exception {

    /**
     * Every constructor overwrites this UNKNOWN default, so passing a null status leaves null.
     */
    private InstallationStatus status = InstallationStatus.UNKNOWN;

    public InstallationException(InstallationStatus status) {
        super();
        this.status = status;
    }
    public InstallationException(String message, InstallationStatus status) {
        super(message);
        this.status = status;
    }

    public InstallationException(Throwable cause, InstallationStatus status) {
        super(cause);
        this.status = status;
    }

    public InstallationException(String message, Throwable cause, InstallationStatus status) {
        super(message, cause);
        this.status = status;
    }
    
    public InstallationStatus getStatus() { 
        return this.status;
    }
}

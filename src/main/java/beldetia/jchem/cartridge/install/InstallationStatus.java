/*
 * Possible outcomes of an installation or upgrade, each paired with a fixed readable text returned
 * by getDescription; InstallationException carries one of them and defaults to UNKNOWN.
 */
package beldetia.jchem.cartridge.install;

public enum InstallationStatus {
    COMPLETED("Completed"),
    COMPLETED_WITH_DEFERRED_TASKS("Completed with tasks to complete manually"),
    USER_CANCELLED("User cancelled the installation/upgrade"),
    UNKNOWN("Unknown status"),
    INSTALL_SCHEMA_IS_NOT_EMPTY("Installation/staging schema is not empty"), 
    ILLEGAL_PARAM_COMBO("Illegal combination of installation parameters"),
    STAGING_SCHEMA_NOT_EMPTY("Staging schema is not empty");
    
    private final String description;

    private InstallationStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}

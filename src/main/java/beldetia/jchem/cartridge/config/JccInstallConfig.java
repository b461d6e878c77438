/*
 * Holds a single process-wide dry-run flag as a public mutable static field.
 */
package beldetia.jchem.cartridge.config;

public class JccInstallConfig {
	public static boolean dryrun;
}

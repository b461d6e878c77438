package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Configuration constants shared by the JChem Server and the cartridge's code inside Oracle.
 */
public interface JccConfigConstants {
}

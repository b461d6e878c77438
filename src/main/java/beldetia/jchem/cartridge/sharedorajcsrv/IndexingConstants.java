package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Constants of indexing shared by the JChem Server and the cartridge's code inside Oracle.
 */
public interface IndexingConstants {
}

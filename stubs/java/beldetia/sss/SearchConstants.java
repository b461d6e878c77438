/*
 * Stand-in for the vendor's SearchConstants (JChem library, not served by any registry): the search types,
 * also looked up by name.
 */
package beldetia.sss;

/**
 * Search type constants.
 */
public interface SearchConstants {

    int SUBSTRUCTURE = 2;

    int SIMILARITY = 3;

    int DUPLICATE = 5;

    int SUPERSTRUCTURE = 6;
}

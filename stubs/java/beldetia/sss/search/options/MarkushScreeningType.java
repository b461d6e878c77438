/*
 * Stand-in for the vendor's MarkushScreeningType (JChem library, not served by any registry): the kinds of screening
 * of Markush structures (carried; in the stand-in a structure is never Markush).
 */
package beldetia.sss.search.options;

/**
 * Screening of Markush structures by their fingerprint.
 */
public enum MarkushScreeningType {
    FINGERPRINT
}

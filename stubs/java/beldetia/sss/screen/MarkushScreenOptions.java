/*
 * Stand-in for the vendor's MarkushScreenOptions (JChem library, not served by any registry): the options of
 * screening Markush structures.
 */
package beldetia.sss.screen;

/**
 * Options of Markush screening.
 */
public interface MarkushScreenOptions {
}

/*
 * Stand-in for the vendor's MDGeneratorException (JChem library, not served by any registry): a molecular
 * descriptor cannot be generated.
 */
package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor of a structure cannot be generated.
 */
public class MDGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDGeneratorException(String message) {
        super(message);
    }
}

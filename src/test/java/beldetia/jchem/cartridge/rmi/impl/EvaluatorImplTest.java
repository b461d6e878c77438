/*
 * Tests EvaluatorImpl evaluating Chemical Terms expressions on one structure as text, as a number
 * or as an array, with and without the chemTerms: prefix. It also checks that a malformed or
 * non-numeric expression raises EvaluationException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.EvaluationException;

import org.junit.jupiter.api.Test;

class EvaluatorImplTest {

    private final EvaluatorImpl evaluator = createEvaluator();

    /**
     * A field initializer cannot throw a checked exception, so a constructor failure is rethrown
     * unchecked.
     */
    private static EvaluatorImpl createEvaluator() {
        try {
            return new EvaluatorImpl();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void evaluatesChemicalTermsOnAStructure() throws Exception {
        InputData phenol = new InputData("Oc1ccccc1");
        assertEquals("C6H6O", evaluator.evaluate(phenol, null, "chemTerms:formula()", null, null));
        assertEquals("true", evaluator.evaluate(phenol, "aromatize", "chemTerms:mass() > 90 && aromaticAtomCount() > 0",
                null, null));
        // Phenol has 13 atoms, and 13 / 4 = 3.25. The "," argument makes the result print as 3,25.
        assertEquals("3,25", evaluator.evaluateToNumeric(phenol, null, "atomCount() / 4", ",", null));
        assertArrayEquals(new String[] {"2"},
                evaluator.evaluateToArray(new InputData("[Na+].[Cl-]"), null, "chemTerms:fragmentCount()", null, null));
        // A null structure yields null instead of an error.
        assertNull(evaluator.evaluate(null, null, "chemTerms:mass()", null, null));
    }

    @Test
    void badExpressionComesBackAsEvaluationException() {
        InputData ethanol = new InputData("CCO");
        assertThrows(EvaluationException.class, () -> evaluator.evaluate(ethanol, null, "chemTerms:mass(", null, null));
        // formula() gives text, so the numeric evaluation rejects it.
        assertThrows(EvaluationException.class, () -> evaluator.evaluateToNumeric(ethanol, null, "formula()", null, null));
    }
}

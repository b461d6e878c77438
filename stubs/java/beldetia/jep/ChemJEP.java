/*
 * Stand-in for the vendor's ChemJEP (JChem library, not served by any registry): a compiled Chemical Terms
 * expression (see Evaluator), evaluated on the molecule of a context.
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * A compiled Chemical Terms expression. The result is a Boolean, a Double, an Integer (counts) or a String.
 */
public class ChemJEP<C> {

    /**
     * A compiled (sub)expression, evaluated on a molecule (null if the context has none).
     */
    interface Term {
        Object value(Molecule mol) throws ParseException;
    }

    private final String expression;

    private final Term term;

    ChemJEP(String expression, Term term) {
        this.expression = expression;
        this.term = term;
    }

    /**
     * Evaluates the expression on the molecule of the context (a MolContext).
     *
     * @throws ParseException if an operation does not apply to its operands, or a function needs a molecule
     */
    public Object evaluate(C context) throws ParseException {
        return term.value(context instanceof MolContext ? ((MolContext) context).getMolecule() : null);
    }

    @Override
    public String toString() {
        return expression;
    }
}

/*
 * Stand-in for the vendor's Chemical Terms Evaluator (JChem library, not served by any registry): compiles
 * expressions of arithmetic, comparison and logic over numbers and strings, and a few chemical functions
 * computed with the CDK (see Molecule).
 */
package beldetia.jep;

import beldetia.formats.MolFormatException;
import beldetia.jep.ChemJEP.Term;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles Chemical Terms expressions. Operators, loosest first: {@code ||}, {@code &&}, {@code == !=},
 * {@code < <= > >=}, {@code + -} ({@code +} joins strings), {@code * / %}, unary {@code - + !}, {@code ^}.
 * Literals: numbers, 'strings' or "strings", {@code true}, {@code false}. Functions: {@code mass()},
 * {@code exactMass()}, {@code formula()}, {@code atomCount()} and {@code atomCount(atomicNumber)} (implicit
 * hydrogens counted), {@code bondCount()}, {@code ringCount()}, {@code aromaticAtomCount()},
 * {@code fragmentCount()}, {@code match('SMARTS')}.
 */
public class Evaluator {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+\\.?\\d*(?:[eE][+-]?\\d+)?|\\.\\d+(?:[eE][+-]?\\d+)?)|'([^']*)'|\"([^\"]*)\""
            + "|([A-Za-z_][A-Za-z0-9_]*)|(&&|\\|\\||==|!=|<=|>=|[-+*/%^<>!(),]))");

    private static final Map<String, Integer> FUNCTIONS = Map.of("mass", 0, "exactMass", 0, "formula", 0,
            "atomCount", 1, "bondCount", 0, "ringCount", 0, "aromaticAtomCount", 0, "fragmentCount", 0, "match", 1);

    private String servicesConfigurationPath;

    /**
     * Sets the Marvin services configuration, whose services would add functions; the stand-in has no services.
     */
    public void setServicesConfigurationPath(String servicesConfigurationPath) {
        this.servicesConfigurationPath = servicesConfigurationPath;
    }

    public <C> ChemJEP<C> compile(String expression, Class<C> contextClass) throws ParseException {
        if (expression == null) {
            throw new ParseException("No expression");
        }
        return new ChemJEP<>(expression, new Parser(expression).parse());
    }

    /**
     * Recursive descent parser over the tokens of one expression.
     */
    private static final class Parser {

        private final List<String[]> tokens = new ArrayList<>();

        private int next;

        Parser(String expression) throws ParseException {
            Matcher matcher = TOKEN.matcher(expression);
            int end = 0;
            while (end < expression.length() && matcher.find(end) && matcher.start() == end) {
                if (matcher.group(1) != null) {
                    tokens.add(new String[] {"num", matcher.group(1)});
                } else if (matcher.group(2) != null || matcher.group(3) != null) {
                    tokens.add(new String[] {"str", matcher.group(2) != null ? matcher.group(2) : matcher.group(3)});
                } else if (matcher.group(4) != null) {
                    tokens.add(new String[] {"id", matcher.group(4)});
                } else if (matcher.group(5) != null) {
                    tokens.add(new String[] {"op", matcher.group(5)});
                } else {
                    break;
                }
                end = matcher.end();
            }
            if (!expression.substring(end).trim().isEmpty()) {
                throw new ParseException("Unexpected text at position " + end + " of '" + expression + "'");
            }
        }

        Term parse() throws ParseException {
            Term term = or();
            if (next < tokens.size()) {
                throw new ParseException("Unexpected '" + tokens.get(next)[1] + "'");
            }
            return term;
        }

        private boolean accept(String op) {
            if (next < tokens.size() && tokens.get(next)[0].equals("op") && tokens.get(next)[1].equals(op)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String op) throws ParseException {
            if (!accept(op)) {
                throw new ParseException("'" + op + "' expected"
                        + (next < tokens.size() ? " before '" + tokens.get(next)[1] + "'" : " at the end"));
            }
        }

        private Term or() throws ParseException {
            Term left = and();
            while (accept("||")) {
                Term l = left;
                Term r = and();
                left = mol -> bool(l.value(mol)) || bool(r.value(mol));
            }
            return left;
        }

        private Term and() throws ParseException {
            Term left = equality();
            while (accept("&&")) {
                Term l = left;
                Term r = equality();
                left = mol -> bool(l.value(mol)) && bool(r.value(mol));
            }
            return left;
        }

        private Term equality() throws ParseException {
            Term left = relation();
            while (true) {
                boolean equal = accept("==");
                if (!equal && !accept("!=")) {
                    return left;
                }
                Term l = left;
                Term r = relation();
                left = mol -> equal == same(l.value(mol), r.value(mol));
            }
        }

        private Term relation() throws ParseException {
            Term left = sum();
            for (String op = relationOp(); op != null; op = relationOp()) {
                Term l = left;
                Term r = sum();
                String o = op;
                left = mol -> {
                    double a = num(l.value(mol), o);
                    double b = num(r.value(mol), o);
                    return o.equals("<") ? a < b : o.equals("<=") ? a <= b : o.equals(">") ? a > b : a >= b;
                };
            }
            return left;
        }

        private String relationOp() {
            for (String op : new String[] {"<=", ">=", "<", ">"}) {
                if (accept(op)) {
                    return op;
                }
            }
            return null;
        }

        private Term sum() throws ParseException {
            Term left = product();
            while (true) {
                boolean plus = accept("+");
                if (!plus && !accept("-")) {
                    return left;
                }
                Term l = left;
                Term r = product();
                left = plus ? mol -> add(l.value(mol), r.value(mol))
                        : mol -> num(l.value(mol), "-") - num(r.value(mol), "-");
            }
        }

        private Term product() throws ParseException {
            Term left = unary();
            while (true) {
                String op = accept("*") ? "*" : accept("/") ? "/" : accept("%") ? "%" : null;
                if (op == null) {
                    return left;
                }
                Term l = left;
                Term r = unary();
                left = mol -> {
                    double a = num(l.value(mol), op);
                    double b = num(r.value(mol), op);
                    return op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
                };
            }
        }

        private Term unary() throws ParseException {
            if (accept("-")) {
                Term t = unary();
                return mol -> -num(t.value(mol), "-");
            }
            if (accept("+")) {
                Term t = unary();
                return mol -> num(t.value(mol), "+");
            }
            if (accept("!")) {
                Term t = unary();
                return mol -> !bool(t.value(mol));
            }
            Term base = primary();
            if (accept("^")) {
                Term exponent = unary();
                return mol -> Math.pow(num(base.value(mol), "^"), num(exponent.value(mol), "^"));
            }
            return base;
        }

        private Term primary() throws ParseException {
            if (accept("(")) {
                Term t = or();
                expect(")");
                return t;
            }
            if (next >= tokens.size()) {
                throw new ParseException("Unexpected end of expression");
            }
            String[] token = tokens.get(next++);
            switch (token[0]) {
            case "num":
                Double number = Double.valueOf(token[1]);
                return mol -> number;
            case "str":
                return mol -> token[1];
            case "id":
                if (token[1].equals("true") || token[1].equals("false")) {
                    Boolean b = Boolean.valueOf(token[1]);
                    return mol -> b;
                }
                return function(token[1]);
            default:
                throw new ParseException("Unexpected '" + token[1] + "'");
            }
        }

        private Term function(String name) throws ParseException {
            Integer maxArgs = FUNCTIONS.get(name);
            if (maxArgs == null) {
                throw new ParseException("Unknown function: " + name);
            }
            expect("(");
            List<Term> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            int minArgs = name.equals("atomCount") ? 0 : maxArgs;
            if (args.size() < minArgs || args.size() > maxArgs) {
                throw new ParseException("Wrong number of arguments for " + name + "()");
            }
            SmartsMatch match = name.equals("match") ? new SmartsMatch() : null;
            return mol -> {
                if (mol == null) {
                    throw new ParseException(name + "() needs a molecule");
                }
                Object arg = args.isEmpty() ? null : args.get(0).value(mol);
                return call(name, mol, arg, match);
            };
        }
    }

    /**
     * The {@code match('SMARTS')} of one compiled expression: keeps the query of the last SMARTS matched, so a
     * constant SMARTS is parsed at its first evaluation only (a bad one still fails at each evaluation).
     * The query is taken out while it is matched, so a concurrent evaluation parses its own.
     */
    private static final class SmartsMatch {

        private record Parsed(String smarts, Molecule query) {
        }

        private final AtomicReference<Parsed> last = new AtomicReference<>();

        boolean matches(Molecule mol, String smarts) throws MolFormatException {
            Parsed parsed = last.getAndSet(null);
            if (parsed == null || !parsed.smarts().equals(smarts)) {
                parsed = new Parsed(smarts, Molecule.parse(smarts, "smarts", true));
            }
            boolean matches = parsed.query().getMatchCount(mol, true, true) > 0;
            last.set(parsed);
            return matches;
        }
    }

    private static Object call(String name, Molecule mol, Object arg, SmartsMatch match) throws ParseException {
        switch (name) {
        case "mass":
            return mol.getMass();
        case "exactMass":
            return mol.getExactMass();
        case "formula":
            return mol.getFormula();
        case "atomCount":
            return mol.getTotalAtomCount(arg == null ? 0 : (int) num(arg, "atomCount"));
        case "bondCount":
            return mol.getBondCount();
        case "ringCount":
            return mol.getRingCount();
        case "aromaticAtomCount":
            return mol.getAromaticAtomCount();
        case "fragmentCount":
            return mol.getFragCount();
        default:
            if (!(arg instanceof String)) {
                throw new ParseException("match() needs a SMARTS string");
            }
            try {
                return match.matches(mol, (String) arg);
            } catch (MolFormatException e) {
                throw new ParseException(e.getMessage());
            }
        }
    }

    private static double num(Object value, String op) throws ParseException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new ParseException("'" + op + "' needs a number, not '" + value + "'");
    }

    private static boolean bool(Object value) throws ParseException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        throw new ParseException("A truth value is needed, not '" + value + "'");
    }

    private static Object add(Object a, Object b) throws ParseException {
        if (a instanceof String || b instanceof String) {
            return String.valueOf(a) + b;
        }
        return num(a, "+") + num(b, "+");
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }
}

/*
 * Evaluates calculator input and also serves the graph, table and regression screens. For one
 * input line, doCalc runs Parser to turn the calc text into a Node tree, Calc to turn the tree
 * into a Symja expression, then applies variable domains, factored or expanded form, and base or
 * decimal conversion, and Writer to produce the echo and the answer in the display language. The
 * evaluator, memories, Ans and f, g, h are shared static state; every path that touches them holds
 * LOCK. Each of these paths first calls eval, which creates the evaluator on first use, before it
 * builds any expression. Regression fitting keeps its own state under regressionLock, and the
 * graph methods at the end pass their arguments on to GraphEngine.
 */
package com.talvovia.calculator;

import com.talvovia.builder.LinearConverter;

import org.matheclipse.core.eval.ExprEvaluator;
import org.matheclipse.core.expression.F;
import org.matheclipse.core.expression.S;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IASTAppendable;
import org.matheclipse.core.interfaces.IComplex;
import org.matheclipse.core.interfaces.IComplexNum;
import org.matheclipse.core.interfaces.IExpr;
import org.matheclipse.core.interfaces.INum;
import org.matheclipse.core.interfaces.IRational;
import org.matheclipse.core.interfaces.ISymbol;

import org.hipparchus.fitting.PolynomialCurveFitter;
import org.hipparchus.fitting.WeightedObservedPoints;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The calculation engine behind the calculator screens, all static.
 * <p>
 * {@link #doCalc} reads the editor's calc text (what {@code MathRow.getPlainText()} writes: {@code ((N)/(D))},
 * {@code ^(E)}, {@code (R)^(1/(N))}, {@code log(B,x)}, {@code matrix(R,C,...)}, {@code intstart(A,B)...dx}, the
 * key names such as {@code sin(} or {@code mod}, and the typed forms such as {@code sqrt(} or {@code int(f,x,a,b)})
 * and answers in the display language that {@code FormulaParser.buildFormula} reads ({@code @DIV`1`3`},
 * {@code @root``14`}, {@code @matrix`R`C`...`}, {@code "quoted message"}).
 * <p>
 * The mathematics is done by Symja (matheclipse-core); numbers in bases 2, 8 and 16 and the bit operations are
 * done here on BigInteger. A syntax error records its position in the input, read with
 * {@link #getParseErrorIndex()}.
 */
public final class CalcEngIface {

    /**
     * Every member is static, so the private constructor keeps anyone from creating an instance.
     */
    private CalcEngIface() {
    }

    // ---------------------------------------------------------------- settings

    private static volatile int precision = 12;
    /**
     * Read only by decimalText: 1 forces E notation, and any other value writes plain digits while
     * the exponent is between -5 and the precision.
     */
    private static volatile int numericNotation = 0;
    /**
     * Sets the mask that Writer.integer applies in bases 2, 8 and 16. For example, with 8 bits the
     * mask is 255, so -1 is written as FF in base 16.
     */
    private static volatile int bitDepth = 32;
    /**
     * Only the value 2 changes the result of steps(): it then returns four elements with
     * description keys. Values 0 and 1 both give the echo and the answer alone.
     */
    private static volatile int stepType = 2;
    /** 0 factored, 1 expanded. */
    private static volatile int format = 1;
    /** 0 apart, 1 together. */
    private static volatile int addDivFormat = 1;
    /**
     * When true, Calc.conv turns decimal literals into fractions, calculate skips the decimal
     * conversion, and integrate tries a symbolic integral before a numeric one.
     */
    private static volatile boolean intOnly = false;
    /** 0 rad, 1 deg, 2 grad. */
    private static volatile int trigUnit = 0;
    /**
     * Used as the radix when doCalc parses input, by calculate to choose truncation, and by Writer
     * for integers and separators. graphExpression always parses in base 10, whatever this value
     * is.
     */
    private static volatile int base = 10;
    /** Domain per variable: 0 natural, 1 integer, 2 real, 3 complex (the labels of ArrayIds.varDomains). */
    private static final Map<Character, Integer> varDomains = new ConcurrentHashMap<Character, Integer>();

    /** Digits shown in decimal results (significant digits, trailing zeros dropped). */
    public static void setPrecision(int digits) {
        // decimalText treats any value below 1 as 1 significant digit.
        precision = digits;
    }

    /** 0 normal (E notation only out of range), 1 scientific. */
    public static void setNumericNotation(int notation) {
        numericNotation = notation;
    }

    /** Polynomial division shown as a long division in the steps; the minimal step array has none. */
    public static void setPolyLongDiv(boolean longDiv) {
    }

    /** Word size for "not" and for the two's complement of negative numbers in bases 2, 8 and 16. */
    public static void setBitDepth(int bits) {
        bitDepth = bits;
    }

    /** 0 no steps, 1 expressions only, 2 description and expression pairs: the shape of doCalc's array. */
    public static void setStepType(int type) {
        stepType = type;
    }

    /** Row operation steps for matrices; the minimal step array has none. */
    public static void setMatrixSteps(boolean steps) {
    }

    /** 0: a variable's domain is the natural numbers, 1 integers, 2 reals, 3 complex numbers. */
    public static void setVarDomain(char var, int domain) {
        // Keys are single characters. assume and inDomains look up only one-letter variable names,
        // so a longer name never gets a domain, and a value of 3 or more adds no constraint.
        varDomains.put(var, domain);
    }

    /** 0 factored results, 1 expanded results. */
    public static void setFormat(int f) {
        format = f;
    }

    /** 0 apart (a+b/c), 1 together ((ac+b)/c). */
    public static void setAddDivFormat(int f) {
        addDivFormat = f;
    }

    /** true: exact results (integers, fractions, roots), decimal input made exact; false: decimal results. */
    public static void setIntOnly(boolean only) {
        intOnly = only;
    }

    /** 0 radians, 1 degrees, 2 gradians. */
    public static void setTrigUnit(int unit) {
        trigUnit = unit;
    }

    /** 2, 8, 10 or 16: numbers are read and written in this base. */
    public static void setBase(int b) {
        base = b;
    }

    /** The full version, whose steps the screens keep; the minimal step array is the same for both. */
    public static void setPaid(boolean full) {
    }

    // ---------------------------------------------------------------- state

    /** Guards the evaluator, the memories, Ans and f, g, h. */
    private static final Object LOCK = new Object();
    /**
     * Created lazily by eval in quiet mode. It is only used while LOCK is held, because Symja's
     * engine state is shared between calculations and graph calls.
     */
    private static ExprEvaluator evaluator;
    /**
     * Indexed by the digit that follows M in the input (M0 to M9), so the index is the digit
     * character minus '0'. An unset slot reads as 0.
     */
    private static final IExpr[] memories = new IExpr[10];
    /**
     * Holds the value after domains and formatting but before the decimal or base conversion. A
     * later Ans therefore keeps exact fractions and roots even when the screen showed decimals.
     */
    private static IExpr ans = F.C0;
    /** f, g and h. */
    private static final UserFunc[] userFuncs = new UserFunc[3];
    /**
     * Library expressions in calc text, keyed by the name that Parser.name matches. A body is
     * parsed again in base 10 each time it is used.
     */
    private static final Map<String, String> libExps = new ConcurrentHashMap<String, String>();
    /**
     * Library functions are stored with a null body tree. Calc.apply parses the text on the first
     * call and caches the tree in the UserFunc.
     */
    private static final Map<String, UserFunc> libFuncs = new ConcurrentHashMap<String, UserFunc>();
    /**
     * Reset to -1 at the start of every doCalc, so a value of 0 or more always refers to the
     * latest input.
     */
    private static volatile int parseErrorIndex = -1;

    /** Marks lu's and qr's matrices, which are shown side by side. */
    private static final ISymbol MATRIX_SEQ = F.symbol("MatrixSequence$");

    /**
     * These names are recognized only when a '(' follows them, possibly after spaces. In
     * "sinh(x)", "sin" fails that test because 'h' follows it, so "sinh" is matched. In call, a
     * library function never overrides a name on this list.
     */
    private static final String[] FUNCTIONS = { "sin", "cos", "tan", "sec", "csc", "cot", "arcsin", "arccos",
            "arctan", "arcsec", "arccsc", "arccot", "sinh", "cosh", "tanh", "arsinh", "arcosh", "artanh", "log",
            "ln", "sqrt", "cbrt", "root", "solve", "trunc", "gcd", "lcm", "arg", "conj", "Re", "Im", "nPr", "nCr",
            "matrix", "adj", "det", "tr", "norm", "ref", "rref", "lu", "qr", "cof", "eigval", "eigvec", "int",
            "intstart", "diff", "taylor", "floor", "ceil", "round" };

    /** A user function (f, g, h) or a library function. */
    private static final class UserFunc {
        /**
         * Parameter names in order. An empty array means the function takes no arguments, and
         * apply then ignores any arguments in the call.
         */
        final String[] params;
        /**
         * The body as calc text, as shown by getFunc and parsed by apply when body is still null.
         */
        final String text;
        /**
         * The parsed body tree. It is set when f, g or h is defined, and left null for library
         * functions until their first call.
         */
        Node body;

        UserFunc(String[] params, String text, Node body) {
            this.params = params;
            this.text = text;
            this.body = body;
        }
    }

    /** An error with a message for the user. */
    private static final class CalcError extends RuntimeException {
        CalcError(String message) {
            super(message);
        }
    }

    /** A syntax error at a position of the input. */
    private static final class ParseError extends RuntimeException {
        /**
         * The index in the input string where parsing failed; Parser.error clamps it to the input
         * length.
         */
        final int pos;

        ParseError(int pos) {
            super("Syntax error");
            this.pos = pos;
        }
    }

    // ---------------------------------------------------------------- evaluation

    /**
     * Evaluates one line of calc text. The first element echoes the input (display language), the last is
     * the answer (display language, or a quoted message); step type 2 adds the descriptions. Never null,
     * never throws. A syntax error also sets {@link #getParseErrorIndex()}.
     */
    public static String[] doCalc(String expr) {
        // Only one calculation runs at a time, and graph parsing and evaluation wait on the same
        // lock, because all of them share the evaluator, the memories, Ans and f, g, h.
        synchronized (LOCK) {
            parseErrorIndex = -1;
            // Symja is set up before any expression is built.
            eval(F.C0);
            // The fallback echo is the raw input in quotes, with any double quotes turned into
            // single quotes so that the quoted form stays intact. It is what the user sees when
            // parsing fails.
            String echo = "\"" + (expr == null ? "" : expr.replace('"', '\'')) + "\"";
            Node node;
            try {
                // Parsing uses the current base, so in base 16 the uppercase letters A to F are
                // read as digits.
                node = new Parser(expr == null ? "" : expr, base).statement();
            } catch (ParseError e) {
                parseErrorIndex = e.pos;
                return steps(echo, "\"Syntax error\"");
            } catch (Throwable e) {
                // Any other failure while parsing, such as an unchecked exception from number
                // conversion, is reported as a syntax error at position 0.
                parseErrorIndex = 0;
                return steps(echo, "\"Syntax error\"");
            }
            try {
                // The echo is rebuilt from the tree in the display language. If this step throws,
                // the raw quoted echo is kept and the error becomes the answer.
                echo = new Writer().echo(node);
                return steps(echo, calculate(node, expr));
            } catch (CalcError e) {
                return steps(echo, "\"" + e.getMessage() + "\"");
            } catch (StackOverflowError e) {
                // Deep recursion while converting or evaluating, for example through very deep
                // nesting, gives a "Too complex" answer instead of a crash.
                return steps(echo, "\"Too complex\"");
            } catch (Throwable e) {
                // Any other failure, including Symja exceptions and ClassCastExceptions on results
                // of an unexpected shape, becomes the generic "Math error" message.
                return steps(echo, "\"Math error\"");
            }
        }
    }

    /** The position in the last doCalc input where a syntax error was found, or -1. */
    public static int getParseErrorIndex() {
        return parseErrorIndex;
    }

    /**
     * Builds the result array. Step type 2 puts a localization key before the echo and before the
     * answer. Every other step type, 0 included, returns only the echo and the answer.
     */
    private static String[] steps(String echo, String answer) {
        if (stepType == 2)
            return new String[] { "@LOC`CLEANUP_INPUT`", echo, "@LOC`RESULT`", answer };
        return new String[] { echo, answer };
    }

    /**
     * Callers hold LOCK. The evaluator is created on the first call, so doCalc and graphExpression
     * call this with 0 before building anything else.
     */
    private static IExpr eval(IExpr e) {
        if (evaluator == null) {
            evaluator = new ExprEvaluator();
            evaluator.getEvalEngine().setQuietMode(true);
        }
        return evaluator.eval(e);
    }

    /** Assignments, definitions, equations and expressions; returns the answer in the display language. */
    private static String calculate(Node node, String text) {
        // An assignment is a relation whose only operator is a single '='. A chain such as "a=b=c"
        // has the operator string "==", so it is solved rather than assigned.
        if (node.kind == 'r' && node.s.equals("=")) {
            Node lhs = node.k[0];
            if (lhs.kind == 'm') {
                // The memory keeps the converted value without domains, formatting or decimal
                // conversion, so "M3=1/3" stores the exact fraction 1/3.
                memories[lhs.s.charAt(0) - '0'] = new Calc(null).conv(node.k[1]);
                return "\"Successfully set memory.\"";
            }
            // A definition of f, g or h needs a plain variable in every argument position.
            // "f(2)=5" and "f(,x)=x" are rejected.
            if (lhs.kind == 'c' && lhs.s.length() == 1 && "fgh".indexOf(lhs.s.charAt(0)) >= 0) {
                String[] params = new String[lhs.k.length];
                for (int j = 0; j < params.length; j++) {
                    if (lhs.k[j] == null || lhs.k[j].kind != 'v')
                        throw new CalcError("Invalid function definition");
                    params[j] = lhs.k[j].s;
                }
                // The stored text is everything after the first '=' of the raw input, so
                // "f(x)=2x+3" keeps "2x+3" for getFunc. The parsed tree is kept as well, so calls
                // do not parse it again.
                String body = text.substring(text.indexOf('=') + 1).trim();
                userFuncs["fgh".indexOf(lhs.s.charAt(0))] = new UserFunc(params, body, node.k[1]);
                return "\"Successfully set function.\"";
            }
        }
        Calc calc = new Calc(null);
        // A relation on its own is solved for its variables; any other tree is simply evaluated.
        IExpr v = node.kind == 'r' ? calc.solveRelation(node) : calc.conv(node);
        // A boolean result, such as from "2<3" or an identity, is shown as a quoted message rather
        // than a formula.
        if (v.isTrue() || v.isFalse())
            return v.isTrue() ? "\"true\"" : "\"false\"";
        // Any ComplexInfinity or Indeterminate anywhere in the result, even inside a list, makes
        // the whole answer "Undefined".
        if (!v.isFree(x -> x.isComplexInfinity() || x.isIndeterminate(), true))
            throw new CalcError("Undefined");
        // The order matters: domains first, then formatting, then storing Ans, and only then the
        // lossy conversion to base integers or decimals, so Ans stays exact.
        v = assume(v);
        v = arrange(v);
        ans = v;
        if (base != 10)
            v = truncate(v);
        else if (!intOnly)
            v = numeric(v);
        Writer w = new Writer();
        // Only a top-level taylor call switches the sum order, so its polynomial is written lowest
        // power first.
        w.ascending = node.kind == 'c' && node.s.equals("taylor");
        return w.write(v);
    }

    /** Applies the variable domains as assumptions. */
    private static IExpr assume(IExpr v) {
        // Builds one And of conditions: domain 2 gives Element(v, Reals), domain 1 gives
        // Element(v, Integers), and domain 0 adds v ≥ 0 to Integers, which gives the natural
        // numbers including 0.
        IASTAppendable assumptions = F.ast(S.And);
        for (String name : variables(v)) {
            Integer d = name.length() == 1 ? varDomains.get(name.charAt(0)) : null;
            if (d == null || d >= 3)
                continue;
            IExpr s = F.symbol(name);
            IExpr set = d == 2 ? S.Reals : S.Integers;
            assumptions.append(F.Element(s, set));
            if (d == 0)
                assumptions.append(F.GreaterEqual(s, F.C0));
        }
        // Without any condition the value is returned unchanged, which avoids an extra Refine
        // evaluation.
        return assumptions.argSize() == 0 ? v : eval(F.Refine(v, assumptions));
    }

    /** Factor or expand, together or apart, on every value of a list, rule or relation. */
    private static IExpr arrange(IExpr v) {
        // Lists, rules, relations and lu/qr groups are taken apart, and each argument is arranged
        // on its own. The pieces are put back under the same head and evaluated again.
        if (v.isList() || v.isRuleAST() || isRelation(v) || v.isAST(MATRIX_SEQ)) {
            IAST a = (IAST) v;
            IExpr[] args = new IExpr[a.argSize()];
            for (int j = 0; j < args.length; j++)
                args[j] = arrange(a.get(j + 1));
            return eval(F.function(a.head(), args));
        }
        // Constants are left as they are, so numbers and roots are not factored or expanded.
        if (variables(v).isEmpty())
            return v;
        // In factored form with apart chosen, the factored value is split with Apart and each term
        // is factored again. This happens only when the denominator still contains a variable.
        if (format == 0) {
            IExpr f = eval(F.Factor(v));
            if (addDivFormat == 0 && !eval(F.Denominator(f)).isNumber())
                return mapPlus(eval(F.Apart(f)), S.Factor);
            return f;
        }
        // In expanded form with apart: expand, split into partial fractions, then expand each
        // term.
        if (addDivFormat == 0)
            return mapPlus(eval(F.Apart(eval(F.Expand(v)))), S.Expand);
        // In expanded form with together: when the common denominator has no variable, the plain
        // expansion is returned, so (x+1)/2 becomes x/2+1/2. Otherwise the expanded numerator
        // times the inverse of the expanded denominator is built without evaluation, so Symja does
        // not redistribute it.
        IExpr t = eval(F.Together(v));
        IExpr den = eval(F.Expand(F.Denominator(t)));
        if (variables(den).isEmpty())
            return eval(F.Expand(v));
        return F.Times(eval(F.Expand(F.Numerator(t))), F.Power(den, F.CN1));
    }

    /**
     * Applies f to each term of a sum and adds the results. A value that is not a sum gets f
     * applied to it as a whole.
     */
    private static IExpr mapPlus(IExpr v, ISymbol f) {
        if (!v.isPlus())
            return eval(F.unaryAST1(f, v));
        IAST p = (IAST) v;
        IExpr[] terms = new IExpr[p.argSize()];
        for (int j = 0; j < terms.length; j++)
            terms[j] = eval(F.unaryAST1(f, p.get(j + 1)));
        return eval(F.function(S.Plus, terms));
    }

    /** Decimal values, also of the matrices that lu and qr show side by side. */
    private static IExpr numeric(IExpr v) {
        // The matrices of an lu or qr group are converted one by one. Any other value goes through
        // N in a single step.
        return v.isAST(MATRIX_SEQ) ? ((IAST) v).map(CalcEngIface::numeric) : eval(F.N(v));
    }

    /** In bases 2, 8 and 16 results are integers. */
    private static IExpr truncate(IExpr v) {
        // Non-integer reals keep their integer part, which rounds toward zero: 7/2 gives 3 and
        // -7/2 gives -3. List entries are handled recursively, and other values pass through
        // unchanged.
        if (v.isReal() && !v.isInteger())
            return eval(F.IntegerPart(v));
        return v.isList() ? ((IAST) v).map(CalcEngIface::truncate) : v;
    }

    private static boolean isRelation(IExpr v) {
        // And, Or and Inequality count as relations here, so arrange recurses into them and
        // Writer.precedence gives them the lowest precedence.
        return v.isAST(S.Equal) || v.isAST(S.Less) || v.isAST(S.LessEqual) || v.isAST(S.Greater)
                || v.isAST(S.GreaterEqual) || v.isAST(S.Unequal) || v.isAST(S.And) || v.isAST(S.Or)
                || v.isAST(S.Inequality);
    }

    /** The names of the variables in an expression, sorted. */
    private static TreeSet<String> variables(IExpr e) {
        TreeSet<String> set = new TreeSet<String>();
        collectVariables(e, set);
        return set;
    }

    /**
     * Arguments are scanned from index 1, so heads are never visited: in Sin(x) only x is
     * collected. Built-in symbols such as Pi and the MATRIX_SEQ marker are left out.
     */
    private static void collectVariables(IExpr e, TreeSet<String> set) {
        if (e.isSymbol()) {
            if (!e.isBuiltInSymbol() && e != MATRIX_SEQ)
                set.add(((ISymbol) e).getSymbolName());
        } else if (e.isAST()) {
            IAST a = (IAST) e;
            for (int j = 1; j <= a.argSize(); j++)
                collectVariables(a.get(j), set);
        }
    }

    // ---------------------------------------------------------------- for the graph engine

    /** Calc text of a graph equation's side, as an evaluated Symja expression; null if it cannot be read. */
    static IExpr graphExpression(String text) {
        // Used for graph equations. The text is always parsed in base 10, but memories, Ans, f, g,
        // h and the library are available as in doCalc. Any failure, including deep recursion,
        // gives null.
        synchronized (LOCK) {
            try {
                eval(F.C0);
                return new Calc(null).conv(new Parser(text, 10).statement());
            } catch (RuntimeException e) {
                return null;
            } catch (StackOverflowError e) {
                return null;
            }
        }
    }

    /** Evaluates with the calculator's Symja evaluator. */
    static IExpr graphEvaluate(IExpr e) {
        // Shares the calculator's evaluator and therefore its lock, so graph evaluation never runs
        // at the same time as doCalc.
        synchronized (LOCK) {
            return eval(e);
        }
    }

    static int graphTrigUnit() {
        return trigUnit;
    }

    // ---------------------------------------------------------------- memories, f, g, h, library

    /** Memory n (1..4) as a calc text assignment in the current base, e.g. "M1=(1)/(3)". */
    public static String getMem(int n) {
        synchronized (LOCK) {
            // An index outside the array or an unset memory is written as 0.
            IExpr v = n >= 0 && n < memories.length && memories[n] != null ? memories[n] : F.C0;
            String value;
            try {
                // The value goes through Writer, so it is in the current base, and is then turned
                // into linear calc text. Any failure in either step gives "0".
                value = LinearConverter.toLinear(new Writer().write(v));
            } catch (Throwable e) {
                value = "0";
            }
            return "M" + n + "=" + value;
        }
    }

    public static String getF() {
        return getFunc(0);
    }

    public static String getG() {
        return getFunc(1);
    }

    public static String getH() {
        return getFunc(2);
    }

    /** User function f, g or h as a calc text definition, e.g. "f(x)=2x+3"; "f()=0" when none is set. */
    private static String getFunc(int index) {
        // The stored body text is returned as the user typed it after '=', not regenerated from
        // the tree.
        synchronized (LOCK) {
            UserFunc u = userFuncs[index];
            String name = String.valueOf("fgh".charAt(index));
            if (u == null)
                return name + "()=0";
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int j = 0; j < u.params.length; j++)
                sb.append(j > 0 ? "," : "").append(u.params[j]);
            return sb.append(")=").append(u.text).toString();
        }
    }

    /** Replaces the whole library; the arrays are parallel, the bodies in calc text. */
    public static void loadLib(String[] expNames, String[] expBodies, String[] funcNames, String[] funcArgs,
            String[] funcBodies) {
        // Both maps are cleared first, so any name missing from the new arrays is no longer
        // recognized. Entries are paired by index across each group of arrays.
        libExps.clear();
        libFuncs.clear();
        for (int j = 0; j < expNames.length; j++)
            setLibExp(expNames[j], expBodies[j]);
        for (int j = 0; j < funcNames.length; j++)
            setLibFunc(funcNames[j], funcArgs[j], funcBodies[j]);
    }

    /** Defines or replaces a named expression, used in input by its name. */
    public static void setLibExp(String name, String body) {
        // A null name or body is ignored, and any existing entry stays.
        if (name != null && body != null)
            libExps.put(name, body);
    }

    /** Defines or replaces a function; args is a comma-separated list of variable names such as "x,y". */
    public static void setLibFunc(String name, String args, String body) {
        if (name == null || body == null)
            return;
        List<String> params = new ArrayList<String>();
        // The argument list is split on commas, each part is trimmed and empty parts are dropped:
        // "x, ,y" gives the parameters x and y. A null list gives no parameters.
        for (String p : (args == null ? "" : args).split(","))
            if (p.trim().length() > 0)
                params.add(p.trim());
        libFuncs.put(name, new UserFunc(params.toArray(new String[0]), body, null));
    }

    public static void removeLibExp(String name) {
        libExps.remove(name);
    }

    public static void removeLibFunc(String name) {
        libFuncs.remove(name);
    }

    // ---------------------------------------------------------------- syntax tree

    /**
     * A node of the parsed input. Kinds: n number, v variable, k constant, m memory, A Ans, L library
     * expression, b binary operator, r relation, - negation, ~ not, p postfix, g bracket, x matrix, c call,
     * D derivative of a user function, I integral.
     */
    private static final class Node {
        /**
         * One character selects the meaning of the node, as listed in the class comment; Calc.conv
         * and Writer.echo switch on it.
         */
        final char kind;
        /**
         * The node's text: operator characters for b and r, the name for calls, variables and
         * constants, the digits for numbers, "R,C" for matrices, and the function letter plus the
         * prime count for D.
         */
        final String s;
        /**
         * Children in order: operands, arguments, or the cells of a matrix row by row. An
         * integral's children are the lower limit, the upper limit and then the body. Empty call
         * arguments are null.
         */
        final Node[] k;
        /**
         * Set only on number nodes, to the exact integer or fraction of the digits.
         */
        IExpr value;
        /**
         * True when the literal had a decimal point or an E exponent. Calc.conv uses it in exact
         * mode to rationalize the value.
         */
        boolean decimal;

        Node(char kind, String s, Node... k) {
            this.kind = kind;
            this.s = s;
            this.k = k;
        }
    }

    /** Reads calc text into a tree. */
    private static final class Parser {
        final String t;
        final int radix;
        /**
         * Cursor into the input. Every read advances it, and startsName restores it after looking
         * ahead.
         */
        int i;
        /**
         * Counts open absolute value bars. Inside one, a '|' closes the bar rather than starting
         * an implicit product.
         */
        int absDepth;

        Parser(String t, int radix) {
            this.t = t;
            this.radix = radix;
        }

        /**
         * The whole input must be consumed. Anything left after a full relation, such as an extra
         * ')', is a syntax error at that position.
         */
        Node statement() {
            Node n = relation();
            skip();
            if (i < t.length())
                throw new ParseError(i);
            return n;
        }

        /**
         * Clamps the position to the input length, so an error at the end points just past the
         * last character.
         */
        private ParseError error() {
            return new ParseError(Math.min(i, t.length()));
        }

        private void skip() {
            while (i < t.length() && t.charAt(i) == ' ')
                i++;
        }

        /**
         * Returns 0 at the end of the input. The other methods use 0 as the end marker, so a NUL
         * character in the input acts as the end.
         */
        private char peek() {
            skip();
            return i < t.length() ? t.charAt(i) : 0;
        }

        private char at(int j) {
            return j < t.length() ? t.charAt(j) : 0;
        }

        /**
         * Consumes the word only when the input continues with it exactly at the cursor. No word
         * boundary is checked.
         */
        private boolean word(String w) {
            skip();
            if (t.startsWith(w, i)) {
                i += w.length();
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (peek() != c)
                throw error();
            i++;
        }

        /**
         * Comparison chains become one node: "1<x≤3" gives the operator string "<≤" and three
         * operands. Typed "<=" and ">=" are stored as ≤ and ≥.
         */
        Node relation() {
            List<Node> operands = new ArrayList<Node>();
            StringBuilder ops = new StringBuilder();
            operands.add(sum());
            while (true) {
                char c = peek();
                char op;
                if (c == '=' || c == '\u2264' || c == '\u2265') {
                    op = c;
                    i++;
                } else if (c == '<' || c == '>') {
                    i++;
                    op = c;
                    if (at(i) == '=') {
                        i++;
                        op = c == '<' ? '\u2264' : '\u2265';
                    }
                } else
                    break;
                ops.append(op);
                operands.add(sum());
            }
            if (ops.length() == 0)
                return operands.get(0);
            return new Node('r', ops.toString(), operands.toArray(new Node[0]));
        }

        /**
         * Left associative; both '-' and U+2212 are minus. When the right operand ends in a
         * percent postfix, the node becomes "+%" or "-%", so "200+10%" later means 200·(1+10/100)
         * = 220.
         */
        Node sum() {
            Node a = product();
            while (true) {
                char c = peek();
                if (c != '+' && c != '-' && c != '\u2212')
                    return a;
                i++;
                Node b = product();
                String op = c == '+' ? "+" : "-";
                if (b.kind == 'p' && b.s.equals("%"))
                    a = new Node('b', op + "%", a, b.k[0]);
                else
                    a = new Node('b', op, a, b);
            }
        }

        /**
         * mod, and, or, xor and the dot product share the precedence of '*'. When no operator
         * follows but a primary does, an implicit product "j" is built with a power() operand, so
         * "2x^2" is 2·(x^2) while "2-3" stays a subtraction.
         */
        Node product() {
            Node a = unary();
            while (true) {
                char c = peek();
                String op = null;
                if (c == '*' || c == '\u00d7')
                    op = "*";
                else if (c == '/' || c == '\u00f7')
                    op = "/";
                else if (c == '\u00b7')
                    op = ".";
                if (op != null)
                    i++;
                else if (word("dotprod"))
                    op = ".";
                else if (word("mod"))
                    op = "m";
                else if (word("and"))
                    op = "&";
                else if (word("xor"))
                    op = "x";
                else if (word("or"))
                    op = "|";
                if (op != null) {
                    a = new Node('b', op, a, unary());
                } else if (startsPrimary()) {
                    a = new Node('b', "j", a, power());
                } else
                    return a;
            }
        }

        /**
         * A 'd' that starts no name is the d of an integral, so the product stops before "dx". A
         * '|' starts an operand only outside an absolute value, otherwise it is the closing bar.
         */
        private boolean startsPrimary() {
            char c = peek();
            if (c == 0 || c == 'd' && !startsName())
                return false;
            return Character.isLetterOrDigit(c) || c == '.' || c == '(' || c == '{' || c == '\u230a'
                    || c == '\u2308' || c == '\u03c0' || c == '\u03b8' || c == '\u221e' || c == '|' && absDepth == 0;
        }

        /** Whether a function or library name starts here ('d' alone is the integral's d). */
        private boolean startsName() {
            // Tries to read a name and then restores the cursor and bar depth. A ParseError means
            // a name matched but its arguments were malformed, which still counts as a name.
            int p = i, depth = absDepth;
            try {
                return name() != null;
            } catch (ParseError e) {
                return true;
            } finally {
                i = p;
                absDepth = depth;
            }
        }

        /**
         * Minus applies to the whole power, so "-2^2" is -(2^2) = -4. A leading '+' is dropped,
         * and "not" takes the following unary operand.
         */
        Node unary() {
            char c = peek();
            if (c == '-' || c == '\u2212') {
                i++;
                return new Node('-', null, unary());
            }
            if (c == '+') {
                i++;
                return unary();
            }
            if (word("not"))
                return new Node('~', null, unary());
            return power();
        }

        /**
         * The exponent is read with unary(), so "2^-1" works and "2^3^2" groups as 2^(3^2). "^T"
         * is a transpose postfix, after which the loop looks for further powers.
         */
        Node power() {
            Node b = postfix(primary());
            while (peek() == '^') {
                if (at(i + 1) == 'T') {
                    i += 2;
                    b = postfix(new Node('p', "T", b));
                    continue;
                }
                i++;
                return new Node('b', "^", b, unary());
            }
            return b;
        }

        /**
         * Postfix operators repeat, so "x!!" applies the factorial twice and "f''" is not involved
         * here because primes on f, g, h are handled in name().
         */
        private Node postfix(Node n) {
            while (true) {
                char c = peek();
                if (c != '!' && c != '%' && c != '\'')
                    return n;
                n = new Node('p', String.valueOf(c), n);
                i++;
            }
        }

        private boolean isDigit(char c) {
            // Character.digit accepts lowercase a–f, so the extra test keeps lowercase letters as
            // variables in base 16. Only uppercase A–F are hex digits there.
            return Character.digit(c, radix) >= 0 && (radix == 16 ? c < 'a' : true);
        }

        /**
         * The order of the checks decides the reading: brackets, symbols, memories, then names
         * before numbers so "Ans" is not read as the hex digit A, then digits, then single
         * lowercase letters.
         */
        Node primary() {
            char c = peek();
            if (c == 0)
                throw error();
            if (c == '(') {
                i++;
                Node n = relation();
                expect(')');
                return new Node('g', "(", n);
            }
            if (c == '{') {
                i++;
                List<Node> items = new ArrayList<Node>();
                if (peek() != '}') {
                    items.add(relation());
                    while (peek() == ',') {
                        i++;
                        items.add(relation());
                    }
                }
                expect('}');
                return new Node('g', "{", items.toArray(new Node[0]));
            }
            if (c == '|') {
                i++;
                absDepth++;
                Node n = relation();
                absDepth--;
                expect('|');
                return new Node('g', "|", n);
            }
            if (c == '\u230a' || c == '\u2308') {
                i++;
                Node n = relation();
                char close = peek();
                if (close == '\u230b' && c == '\u230a' || close == '\u2309') {
                    i++;
                    return new Node('g', "" + c + close, n);
                }
                throw error();
            }
            if (c == '\u03c0' || c == '\u221e') {
                i++;
                return new Node('k', c == '\u03c0' ? "pi" : "inf");
            }
            if (c == '\u03b8') {
                i++;
                return new Node('v', "\u03b8");
            }
            // "M" and one digit form a memory, so "M12" reads M1 times 2 by implicit
            // multiplication.
            if (c == 'M' && Character.isDigit(at(i + 1))) {
                i += 2;
                return new Node('m', String.valueOf(t.charAt(i - 1)));
            }
            if (Character.isLetter(c)) {
                Node n = name();
                if (n != null)
                    return n;
            }
            // A leading '.' starts a number only in base 10; the other bases have no fractions.
            if (isDigit(c) || c == '.' && radix == 10)
                return number();
            // Any other lowercase letter except d is a one-letter variable, while e and i are the
            // constants.
            if (Character.isLowerCase(c) && c != 'd') {
                i++;
                if (c == 'e' || c == 'i')
                    return new Node('k', String.valueOf(c));
                return new Node('v', String.valueOf(c));
            }
            throw error();
        }

        /** The longest known name at the position, or null. */
        private Node name() {
            // Picks the longest match among built-in functions, library functions, library
            // expressions and the constant words. On a tie the earlier category wins, because a
            // later one must be strictly longer. Functions need a '(' after them; expressions and
            // constants do not.
            int p = i;
            String best = null;
            char kind = 0;
            for (String f : FUNCTIONS)
                if ((best == null || f.length() > best.length()) && t.startsWith(f, i) && followedByBracket(f))
                    best = f;
            for (String f : libFuncs.keySet())
                if ((best == null || f.length() > best.length()) && t.startsWith(f, i) && followedByBracket(f)) {
                    best = f;
                    kind = 'F';
                }
            for (String f : libExps.keySet())
                if ((best == null || f.length() > best.length()) && t.startsWith(f, i)) {
                    best = f;
                    kind = 'L';
                }
            for (String f : new String[] { "Ans", "pi", "theta", "inf" })
                if ((best == null || f.length() > best.length()) && t.startsWith(f, i)) {
                    best = f;
                    kind = 'K';
                }
            // With no known name, f, g or h followed by primes and '(' is a user function. The
            // primes are counted into a D node: "f''(2)" gives the text "f2".
            char c = t.charAt(i);
            if (best == null) {
                if ("fgh".indexOf(c) < 0)
                    return null;
                int j = i + 1;
                while (at(j) == '\'')
                    j++;
                if (at(j) != '(')
                    return null;
                i = j;
                if (j > p + 1)
                    return new Node('D', String.valueOf(c) + (j - p - 1), args());
                return new Node('c', String.valueOf(c), args());
            }
            i += best.length();
            if (kind == 'K') {
                if (best.equals("Ans"))
                    return new Node('A', null);
                if (best.equals("theta"))
                    return new Node('v', "\u03b8");
                return new Node('k', best);
            }
            if (kind == 'L')
                return new Node('L', best);
            Node[] args = args();
            // intstart takes exactly two limits, then the body as a sum, then 'd' and a variable
            // letter or θ. "intstart(0,1)x^2dx" gives an integral node for x with children 0, 1
            // and x^2.
            if (best.equals("intstart")) {
                if (args.length != 2 || args[0] == null || args[1] == null)
                    throw new ParseError(p);
                Node body = sum();
                if (peek() != 'd' || !Character.isLowerCase(at(i + 1)) && at(i + 1) != '\u03b8')
                    throw error();
                i += 2;
                return new Node('I', String.valueOf(t.charAt(i - 1)), args[0], args[1], body);
            }
            if (best.equals("matrix")) {
                // Both dimensions must be integer literals and the count must be exact:
                // "matrix(2,2,1,2,3,4)" has 2+2·2 = 6 arguments and gives a node "2,2" with the
                // four cells.
                int rows = dimension(args, 0), cols = dimension(args, 1);
                if (rows < 1 || cols < 1 || args.length != 2 + rows * cols)
                    throw new ParseError(p);
                for (Node a : args)
                    if (a == null)
                        throw new ParseError(p);
                return new Node('x', rows + "," + cols, Arrays.copyOfRange(args, 2, args.length));
            }
            // An empty argument is allowed only in the first position of log and root, where Calc
            // later uses base 10 or index 2: "log(,100)".
            for (int j = 0; j < args.length; j++)
                if (args[j] == null && !(j == 0 && (best.equals("log") || best.equals("root"))))
                    throw new ParseError(p);
            return new Node('c', best, args);
        }

        private int dimension(Node[] args, int j) {
            // Returns -1 unless the argument is a plain number literal with an integer value, so
            // "matrix(1+1,2,...)" is rejected.
            if (args.length <= j || args[j] == null || args[j].kind != 'n' || !args[j].value.isInteger())
                return -1;
            return ((IRational) args[j].value).toBigNumerator().intValue();
        }

        private boolean followedByBracket(String name) {
            // Spaces between the name and '(' are allowed, matching what skip() accepts elsewhere.
            int j = i + name.length();
            while (at(j) == ' ')
                j++;
            return at(j) == '(';
        }

        /** "(" [arg {"," arg}] ")" after a name; an empty argument is null. */
        private Node[] args() {
            // "f()" gives an empty array, while "log(,x)" gives null and then the node for x.
            // After each argument the next character must be ',' or ')'. Otherwise the cursor
            // steps back so the error points at the wrong character.
            expect('(');
            List<Node> args = new ArrayList<Node>();
            if (peek() == ')') {
                i++;
                return new Node[0];
            }
            while (true) {
                char c = peek();
                args.add(c == ',' || c == ')' ? null : relation());
                c = peek();
                i++;
                if (c == ')')
                    return args.toArray(new Node[0]);
                if (c != ',') {
                    i--;
                    throw error();
                }
            }
        }

        /**
         * Outside base 10 only digits of that base are read, with no point or exponent, and the
         * value is an exact integer.
         */
        Node number() {
            int p = i;
            if (radix != 10) {
                while (i < t.length() && isDigit(t.charAt(i)))
                    i++;
                Node n = new Node('n', t.substring(p, i));
                n.value = F.ZZ(new BigInteger(n.s, radix));
                return n;
            }
            // In base 10 the literal has optional digits, an optional point with more digits, and
            // an optional uppercase E with a sign and digits. A lone "." is rejected, and "2E"
            // without digits is an error at the E.
            while (Character.isDigit(at(i)))
                i++;
            boolean decimal = false;
            if (at(i) == '.') {
                decimal = true;
                i++;
                while (Character.isDigit(at(i)))
                    i++;
            }
            if (i == p + 1 && decimal)
                throw new ParseError(p);
            if (at(i) == 'E') {
                int e = i + 1;
                if (at(e) == '+' || at(e) == '-' || at(e) == '\u2212')
                    e++;
                if (!Character.isDigit(at(e)))
                    throw new ParseError(i);
                while (Character.isDigit(at(e)))
                    e++;
                i = e;
                decimal = true;
            }
            // The value stays exact: "2.50" has scale 2 and becomes 250/100 = 5/2, while "1E3" has
            // scale -3 and becomes the integer 1000.
            Node n = new Node('n', t.substring(p, i));
            BigDecimal d = new BigDecimal(n.s.replace('\u2212', '-'));
            n.decimal = decimal;
            if (d.scale() <= 0)
                n.value = F.ZZ(d.toBigIntegerExact());
            else
                n.value = F.fraction(d.unscaledValue(), BigInteger.TEN.pow(d.scale()));
            return n;
        }
    }

    // ---------------------------------------------------------------- tree to Symja

    /** Converts a tree into an evaluated Symja expression; bindings hold a function's arguments. */
    private static final class Calc {
        /**
         * Maps parameter names to argument values while a function body is evaluated. It is empty
         * at the top level.
         */
        final Map<String, IExpr> bindings;
        /**
         * A single counter shared by all Calc instances. It counts how deep nested() calls go,
         * across user functions and library items.
         */
        static int depth;

        Calc(Map<String, IExpr> bindings) {
            this.bindings = bindings == null ? Collections.<String, IExpr>emptyMap() : bindings;
        }

        /**
         * Each node checks whether the thread was interrupted, so a cancelled background
         * calculation stops with "Cancelled" at the next node.
         */
        IExpr conv(Node n) {
            if (Thread.currentThread().isInterrupted())
                throw new CalcError("Cancelled");
            switch (n.kind) {
            case 'n':
                // In exact mode, a decimal literal is replaced by Rationalize of its double value
                // when that is rational. Otherwise the exact fraction of its digits is used.
                if (intOnly && n.decimal) {
                    IExpr r = eval(F.Rationalize(F.num(n.value.evalDouble())));
                    if (r.isRational())
                        return r;
                }
                return n.value;
            // A variable bound as a function parameter is replaced by its argument value;
            // otherwise it stays a symbol.
            case 'v':
                IExpr bound = bindings.get(n.s);
                return bound != null ? bound : F.symbol(n.s);
            case 'k':
                if (n.s.equals("pi"))
                    return S.Pi;
                if (n.s.equals("e"))
                    return S.E;
                if (n.s.equals("i"))
                    return F.CI;
                return S.Infinity;
            case 'm':
                IExpr m = memories[n.s.charAt(0) - '0'];
                return m == null ? F.C0 : m;
            case 'A':
                return ans;
            // The expression is parsed afresh in base 10 and evaluated without bindings through
            // nested(). An expression that refers to itself therefore hits the nesting limit
            // instead of looping.
            case 'L':
                String body = libExps.get(n.s);
                if (body == null)
                    throw new CalcError("Unknown name " + n.s);
                return nested(new Parser(body, 10).statement(), null);
            case 'b':
                return binary(n);
            case 'r':
                return relation(n);
            case '-':
                return eval(F.Times(F.CN1, conv(n.k[0])));
            case '~':
                // BigInteger.not gives -x-1, so "not 5" is -6. In base 16 with 8 bits, Writer
                // shows it as FA (250 = -6 masked with 255).
                return F.ZZ(bigInteger(conv(n.k[0])).not());
            case 'p':
                return postfix(n);
            case 'g':
                return bracket(n);
            case 'x':
                // The column count comes after the comma of "R,C", and the row count is the number
                // of cells divided by it. The cells are converted row by row into a list of row
                // lists.
                int cols = Integer.parseInt(n.s.substring(n.s.indexOf(',') + 1));
                IExpr[] rows = new IExpr[n.k.length / cols];
                for (int r = 0; r < rows.length; r++) {
                    IExpr[] row = new IExpr[cols];
                    for (int c = 0; c < cols; c++)
                        row[c] = conv(n.k[r * cols + c]);
                    rows[r] = F.function(S.List, row);
                }
                return F.function(S.List, rows);
            case 'I':
                IExpr var = F.symbol(n.s);
                // The integrand is converted with the integration variable unbound, so a function
                // parameter of the same name is not substituted. The limits still use the current
                // bindings.
                return integrate(new Calc(without(n.s)).conv(n.k[2]), var, conv(n.k[0]), conv(n.k[1]));
            case 'D':
                return derivative(n);
            default:
                return call(n);
            }
        }

        private Map<String, IExpr> without(String name) {
            Map<String, IExpr> b = new HashMap<String, IExpr>(bindings);
            b.remove(name);
            return b;
        }

        /** Evaluates a function body or library expression, guarding against endless recursion. */
        private IExpr nested(Node body, Map<String, IExpr> args) {
            // Each nested body raises the counter. Past 40 it is reset to 0 before the error is
            // thrown, and the finally blocks that run while unwinding never take it below 0.
            if (++depth > 40) {
                depth = 0;
                throw new CalcError("Too many nested calls");
            }
            try {
                return new Calc(args).conv(body);
            } finally {
                depth = Math.max(0, depth - 1);
            }
        }

        /**
         * Both operands are converted first, left then right. The bit operators and, or and xor
         * come last and need integer operands.
         */
        private IExpr binary(Node n) {
            IExpr a = conv(n.k[0]);
            IExpr b = conv(n.k[1]);
            String op = n.s;
            if (op.equals("+"))
                return eval(F.Plus(a, b));
            if (op.equals("-"))
                return eval(F.Subtract(a, b));
            if (op.equals("+%") || op.equals("-%"))
                return eval(F.Times(a, F.Plus(F.C1, F.Times(op.charAt(0) == '+' ? F.C1 : F.CN1, b, F.QQ(1, 100)))));
            // An implicit product ("j") behaves exactly like '*', including the matrix rules.
            if (op.equals("*") || op.equals("j"))
                return multiply(a, b);
            if (op.equals("/")) {
                // Zero and matrix divisors are rejected by name. Any other division is a product
                // with the inverse power.
                if (b.isZero())
                    throw new CalcError("Division by zero");
                if (b.isMatrix() != null)
                    throw new CalcError("Cannot divide by a matrix");
                return eval(F.Times(a, F.Power(b, F.CN1)));
            }
            if (op.equals("^"))
                return power(a, b);
            if (op.equals("m")) {
                if (b.isZero())
                    throw new CalcError("Division by zero");
                return eval(F.Mod(a, b));
            }
            // Two vectors, each 1×n or n×1, are flattened first, so a row and a column vector give
            // a scalar. Any other pair is multiplied as in multiply.
            if (op.equals(".")) {
                if (isVector(a) && isVector(b))
                    return eval(F.Dot(eval(F.Flatten(a)), eval(F.Flatten(b))));
                return multiply(a, b);
            }
            BigInteger x = bigInteger(a), y = bigInteger(b);
            if (op.equals("&"))
                return F.ZZ(x.and(y));
            if (op.equals("|"))
                return F.ZZ(x.or(y));
            return F.ZZ(x.xor(y));
        }

        private IExpr multiply(IExpr a, IExpr b) {
            // Matrices need matching inner sizes. A 1×1 product is unwrapped to its single entry,
            // so a row vector times a column vector shows a number.
            if (a.isMatrix() != null && b.isMatrix() != null) {
                int[] da = a.isMatrix(), db = b.isMatrix();
                if (da[1] != db[0])
                    throw new CalcError("Matrix dimensions do not match");
                IExpr p = eval(F.Dot(a, b));
                int[] dp = p.isMatrix();
                return dp != null && dp[0] == 1 && dp[1] == 1 ? ((IAST) ((IAST) p).get(1)).get(1) : p;
            }
            return eval(F.Times(a, b));
        }

        private IExpr power(IExpr a, IExpr b) {
            // A matrix power needs an integer exponent and a square matrix. A negative exponent
            // inverts first and then raises to the positive power: A^-2 is (A^-1)^2.
            if (a.isMatrix() != null) {
                if (!b.isInteger())
                    throw new CalcError("Matrix powers must be integers");
                requireSquare(a);
                if (b.isNegative()) {
                    a = inverse(a);
                    b = eval(F.Negate(b));
                }
                return eval(F.MatrixPower(a, b));
            }
            if (a.isZero() && b.isReal() && b.isNegative())
                throw new CalcError("Division by zero");
            // A negative real number has a real odd root: (-8)^(1/3) = -2.
            if (a.isReal() && a.isNegative() && b.isFraction()
                    && ((IRational) b).toBigDenominator().testBit(0)) {
                // The sign follows the parity of the numerator: (-8)^(2/3) is +8^(2/3) = 4, while
                // (-8)^(1/3) is -(8^(1/3)) = -2.
                IExpr sign = ((IRational) b).toBigNumerator().testBit(0) ? F.CN1 : F.C1;
                return eval(F.Times(sign, F.Power(eval(F.Negate(a)), b)));
            }
            return eval(F.Power(a, b));
        }

        /**
         * Each operand is converted once, and each adjacent pair gets its relation. "1<x<3"
         * becomes And(1<x, x<3), while a single relation stays unwrapped.
         */
        private IExpr relation(Node n) {
            IExpr[] parts = new IExpr[n.k.length];
            for (int j = 0; j < parts.length; j++)
                parts[j] = conv(n.k[j]);
            IExpr[] rels = new IExpr[n.s.length()];
            for (int j = 0; j < rels.length; j++)
                rels[j] = F.binaryAST2(relationHead(n.s.charAt(j)), parts[j], parts[j + 1]);
            return eval(rels.length == 1 ? rels[0] : F.function(S.And, rels));
        }

        private ISymbol relationHead(char op) {
            // Operator characters other than <, >, ≤ and ≥ map to Equal. That covers '=', the only
            // other character the parser stores.
            switch (op) {
            case '<':
                return S.Less;
            case '>':
                return S.Greater;
            case '\u2264':
                return S.LessEqual;
            case '\u2265':
                return S.GreaterEqual;
            default:
                return S.Equal;
            }
        }

        /**
         * An apostrophe differentiates by the default variable. "T" is the only other postfix
         * left, and it needs a matrix.
         */
        private IExpr postfix(Node n) {
            IExpr a = conv(n.k[0]);
            switch (n.s.charAt(0)) {
            case '!':
                return eval(F.Factorial(a));
            case '%':
                return eval(F.Times(a, F.QQ(1, 100)));
            case '\'':
                return eval(F.D(a, defaultVariable(a)));
            default:
                requireMatrix(a);
                return eval(F.Transpose(a));
            }
        }

        /**
         * Braces build a list of the converted items without evaluating the list itself. Other
         * brackets convert their one child and choose the function from the closing character.
         */
        private IExpr bracket(Node n) {
            if (n.s.equals("{")) {
                IExpr[] items = new IExpr[n.k.length];
                for (int j = 0; j < items.length; j++)
                    items[j] = conv(n.k[j]);
                return F.function(S.List, items);
            }
            IExpr a = conv(n.k[0]);
            switch (n.s.charAt(n.s.length() - 1)) {
            case '|':
                return eval(F.Abs(a));
            case '\u230b':
                return eval(F.Floor(a));
            case '\u2309':
                // The parser pairs ⌉ with either opener, so "⌈x⌉" is the ceiling and "⌊x⌉" rounds.
                // ⌋ only closes ⌊, which gives the floor.
                return n.s.charAt(0) == '\u2308' ? eval(F.Ceiling(a)) : round(a);
            default:
                return a;
            }
        }

        /** Rounds halves away from zero: 2.5 to 3, -2.5 to -3. */
        private IExpr round(IExpr a) {
            if (!a.isReal())
                return eval(F.Round(a));
            return eval(F.Times(F.Sign(a), F.Floor(F.Plus(F.Abs(a), F.C1D2))));
        }

        /**
         * The order of dispatch: f, g, h first, then library functions whose names are not built
         * in, then solve, which reads unconverted argument nodes so it can spot bare variables.
         * All other functions get their converted arguments, with null kept for empty ones.
         */
        private IExpr call(Node n) {
            String name = n.s;
            if (name.length() == 1 && "fgh".contains(name))
                return apply(userFuncs["fgh".indexOf(name.charAt(0))], n, name);
            UserFunc lib = libFuncs.get(name);
            if (lib != null && !Arrays.asList(FUNCTIONS).contains(name))
                return apply(lib, n, name);
            if (name.equals("solve"))
                return solve(n.k);
            List<IExpr> a = new ArrayList<IExpr>();
            for (Node arg : n.k)
                a.add(arg == null ? null : conv(arg));
            int count = a.size();
            // x is the last argument and first is the first. For log(b,x) and root(n,x) they are
            // the base or index and the value; for one-argument functions both are the same.
            IExpr x = count > 0 ? a.get(count - 1) : null;
            IExpr first = count > 0 ? a.get(0) : null;
            if (name.equals("log")) {
                if (count == 1)
                    return eval(F.function(S.Log, F.C10, x));
                arguments(count, 2);
                return eval(F.function(S.Log, first == null ? F.C10 : first, x));
            }
            if (name.equals("root")) {
                arguments(count, 2);
                // Goes through power, so odd roots of negative reals stay real: root(3,-27) is -3.
                return power(x, eval(F.Power(first == null ? F.C2 : first, F.CN1)));
            }
            if (name.equals("gcd") || name.equals("lcm")) {
                if (count < 1)
                    throw new CalcError("Missing argument");
                return eval(F.function(name.equals("gcd") ? S.GCD : S.LCM, a.toArray(new IExpr[0])));
            }
            if (name.equals("nPr") || name.equals("nCr")) {
                arguments(count, 2);
                if (name.equals("nCr"))
                    return eval(F.Binomial(first, x));
                // nPr is n!/(n-r)!: nPr(5,2) is 120/6 = 20.
                return eval(F.Times(F.Factorial(first), F.Power(F.Factorial(F.Subtract(first, x)), F.CN1)));
            }
            if (name.equals("int")) {
                if (count != 2 && count != 4)
                    throw new CalcError("int takes 2 or 4 arguments");
                // The integrand is converted with its variable unbound. An empty variable argument
                // leaves "x" unbound. Two arguments give an antiderivative and four a definite
                // integral.
                IExpr f = new Calc(without(n.k[1] == null ? "x" : n.k[1].s)).conv(n.k[0]);
                if (count == 2)
                    return eval(F.Integrate(f, a.get(1)));
                return integrate(f, a.get(1), a.get(2), a.get(3));
            }
            if (name.equals("diff")) {
                if (count < 1 || count > 3)
                    throw new CalcError("diff takes 1 to 3 arguments");
                IExpr var = count > 1 ? a.get(1) : defaultVariable(first);
                // diff(f) and diff(f,x) give the first derivative; diff(f,x,n) gives the nth.
                return eval(count == 3 ? F.D(first, F.List(var, a.get(2))) : F.D(first, var));
            }
            if (name.equals("taylor")) {
                if (count < 1 || count > 4)
                    throw new CalcError("taylor takes 1 to 4 arguments");
                IExpr var = count > 1 ? a.get(1) : defaultVariable(first);
                IExpr at = count > 2 ? a.get(2) : F.C0;
                IExpr order = count > 3 ? a.get(3) : F.C3;
                // The defaults are the default variable, the point 0 and order 3. Normal removes
                // the order term from the series.
                return eval(F.unaryAST1(S.Normal, F.Series(first, F.List(var, at, order))));
            }
            // Every function past this point takes exactly one argument.
            arguments(count, 1);
            switch (name) {
            case "sin":
                // The argument is scaled into radians: in degrees, sin(30) becomes Sin(30·π/180) =
                // Sin(π/6) = 1/2.
                return eval(F.Sin(F.Times(x, toRadians())));
            case "cos":
                return eval(F.Cos(F.Times(x, toRadians())));
            case "tan":
                return eval(F.Tan(F.Times(x, toRadians())));
            case "sec":
                return eval(F.Sec(F.Times(x, toRadians())));
            case "csc":
                return eval(F.Csc(F.Times(x, toRadians())));
            case "cot":
                return eval(F.Cot(F.Times(x, toRadians())));
            case "arcsin":
                // The result is scaled from radians back into the trig unit, so in degrees
                // arcsin(1/2) gives 30.
                return fromRadians(eval(F.ArcSin(x)));
            case "arccos":
                return fromRadians(eval(F.ArcCos(x)));
            case "arctan":
                return fromRadians(eval(F.ArcTan(x)));
            case "arcsec":
                return fromRadians(eval(F.ArcSec(x)));
            case "arccsc":
                return fromRadians(eval(F.ArcCsc(x)));
            case "arccot":
                return fromRadians(eval(F.ArcCot(x)));
            case "sinh":
                return eval(F.Sinh(x));
            case "cosh":
                return eval(F.Cosh(x));
            case "tanh":
                return eval(F.Tanh(x));
            case "arsinh":
                return eval(F.ArcSinh(x));
            case "arcosh":
                return eval(F.ArcCosh(x));
            case "artanh":
                return eval(F.ArcTanh(x));
            case "ln":
                return eval(F.Log(x));
            case "sqrt":
                return power(x, F.C1D2);
            case "cbrt":
                return power(x, F.QQ(1, 3));
            case "trunc":
                return eval(F.IntegerPart(x));
            case "arg":
                return fromRadians(eval(F.Arg(x)));
            case "conj":
                return eval(F.Conjugate(x));
            case "Re":
                return eval(F.Re(x));
            case "Im":
                return eval(F.Im(x));
            case "floor":
                return eval(F.Floor(x));
            case "ceil":
                return eval(F.Ceiling(x));
            case "round":
                return round(x);
            case "norm":
                requireMatrix(x);
                // A vector is flattened to a plain list, so Norm gives its length. A larger matrix
                // is passed as a matrix.
                return eval(F.Norm(isVector(x) ? eval(F.Flatten(x)) : x));
            case "det":
                return eval(F.Det(requireSquare(x)));
            case "tr":
                return eval(F.Tr(requireSquare(x)));
            case "adj":
                // The adjugate is the transpose of the cofactor matrix.
                return eval(F.Transpose(cofactors(requireSquare(x))));
            case "cof":
                return cofactors(requireSquare(x));
            case "ref":
                // The row echelon form is the U part of eliminate, which swaps rows only for a
                // zero pivot.
                return eliminate(requireMatrix(x))[2];
            case "rref":
                return eval(F.RowReduce(requireMatrix(x)));
            case "lu":
                IExpr[] plu = eliminate(requireSquare(x));
                // When no rows were swapped, P is the identity and only L and U are shown.
                // Otherwise P, L and U are shown side by side.
                if (plu[0].equals(eval(F.IdentityMatrix(((IAST) x).argSize()))))
                    return F.binaryAST2(MATRIX_SEQ, plu[1], plu[2]);
                return F.ternaryAST3(MATRIX_SEQ, plu[0], plu[1], plu[2]);
            case "qr":
                return qr(requireMatrix(x));
            case "eigval":
                return eval(F.Eigenvalues(requireSquare(x)));
            case "eigvec":
                // Each eigenvector becomes a one-column matrix, so the answer is a list of column
                // vectors.
                IAST vectors = (IAST) eval(F.Eigenvectors(requireSquare(x)));
                IExpr[] columns = new IExpr[vectors.argSize()];
                for (int j = 0; j < columns.length; j++)
                    columns[j] = eval(F.Transpose(F.List(vectors.get(j + 1))));
                return F.function(S.List, columns);
            default:
                throw new CalcError("Unknown function " + name);
            }
        }

        private void arguments(int count, int wanted) {
            if (count != wanted)
                throw new CalcError(count < wanted ? "Missing argument" : "Too many arguments");
        }

        /** Calls f, g, h or a library function with the call's arguments bound to its parameters. */
        private IExpr apply(UserFunc u, Node n, String name) {
            // An unset f, g or h gives 0. The argument count is checked only when the function has
            // parameters. Arguments are converted with the caller's bindings before the body runs
            // with the new ones.
            if (u == null)
                return F.C0;
            Map<String, IExpr> args = new HashMap<String, IExpr>();
            if (u.params.length > 0) {
                if (u.params.length != n.k.length)
                    throw new CalcError("Wrong number of arguments for " + name);
                for (int j = 0; j < n.k.length; j++)
                    args.put(u.params[j], conv(n.k[j]));
            }
            if (u.body == null)
                u.body = new Parser(u.text, 10).statement();
            return nested(u.body, args);
        }

        /** f'(a): the derivative of a user function, taken by its first parameter, at the arguments. */
        private IExpr derivative(Node n) {
            // The body is evaluated with no bindings, differentiated order times by the first
            // parameter, and then every parameter is replaced by its argument. With f(x)=x^3,
            // "f'(2)" gives 3x^2 and then 12.
            char name = n.s.charAt(0);
            int order = Integer.parseInt(n.s.substring(1));
            UserFunc u = userFuncs["fgh".indexOf(name)];
            if (u == null || u.params.length == 0)
                return F.C0;
            if (u.params.length != n.k.length)
                throw new CalcError("Wrong number of arguments for " + name);
            IExpr body = nested(u.body, null);
            IExpr d = eval(F.D(body, F.List(F.symbol(u.params[0]), F.ZZ(order))));
            IExpr[] rules = new IExpr[n.k.length];
            for (int j = 0; j < rules.length; j++)
                rules[j] = F.Rule(F.symbol(u.params[j]), conv(n.k[j]));
            return eval(F.ReplaceAll(d, F.function(S.List, rules)));
        }

        private IExpr integrate(IExpr f, IExpr var, IExpr from, IExpr to) {
            IAST range = F.List(var, from, to);
            // The integral counts as numeric when both limits are constants and the only variable
            // of the integrand is the integration variable. An integrand with no variable at all
            // does not count.
            boolean numeric = variables(from).isEmpty() && variables(to).isEmpty()
                    && variables(f).equals(variables(var));
            // In decimal base-10 mode a numeric integral goes straight to NIntegrate. Otherwise
            // the symbolic integral is tried first, and NIntegrate is used when an unevaluated
            // Integrate remains.
            if (numeric && !intOnly && base == 10)
                return eval(F.binaryAST2(S.NIntegrate, f, range));
            IExpr r = eval(F.Integrate(f, range));
            if (numeric && !r.isFree(S.Integrate))
                return eval(F.binaryAST2(S.NIntegrate, f, range));
            return r;
        }

        /** The variable an expression is differentiated by: x if present, else its first variable. */
        private IExpr defaultVariable(IExpr e) {
            // With no variables, or when x is among them, x is used. Otherwise the alphabetically
            // first variable is used.
            TreeSet<String> vars = variables(e);
            return F.symbol(vars.isEmpty() || vars.contains("x") ? "x" : vars.first());
        }

        /** solve(equations..., variables...) and the bare equations and inequalities of a line. */
        private IExpr solve(Node[] args) {
            // Bare unbound variables are the unknowns. Relations are used as written, and any
            // other expression is set equal to 0: solve(x^2-4,x) solves x^2-4 = 0 for x.
            List<IExpr> relations = new ArrayList<IExpr>();
            List<IExpr> vars = new ArrayList<IExpr>();
            for (Node a : args) {
                if (a == null)
                    throw new CalcError("Missing argument");
                if (a.kind == 'v' && !bindings.containsKey(a.s))
                    vars.add(F.symbol(a.s));
                else
                    relations.add(a.kind == 'r' ? relation(a) : eval(F.Equal(conv(a), F.C0)));
            }
            return solve(relations, vars);
        }

        IExpr solveRelation(Node n) {
            // Used for an equation or inequality typed on its own line: no unknowns are given, so
            // they are chosen automatically.
            return solve(Collections.singletonList(relation(n)), new ArrayList<IExpr>());
        }

        private IExpr solve(List<IExpr> relations, List<IExpr> vars) {
            if (relations.isEmpty())
                throw new CalcError("Missing equation");
            // Several relations are joined with And. A result that is already true or false is
            // returned as it stands.
            IExpr all = relations.size() == 1 ? relations.get(0) : eval(F.function(S.And, relations.toArray(new IExpr[0])));
            if (all.isTrue() || all.isFalse())
                return all;
            if (vars.isEmpty()) {
                List<String> names = new ArrayList<String>(variables(all));
                // Moves z, then y, then x to the front, so x, y, z come first: [a,x,y,z] becomes
                // [x,y,z,a]. One unknown is taken per relation, so one equation in x and y is
                // solved for x.
                for (String preferred : new String[] { "z", "y", "x" })
                    if (names.remove(preferred))
                        names.add(0, preferred);
                for (int j = 0; j < Math.min(relations.size(), names.size()); j++)
                    vars.add(F.symbol(names.get(j)));
            }
            IExpr varList = F.function(S.List, vars.toArray(new IExpr[0]));
            boolean inequality = false;
            for (IExpr r : relations)
                inequality |= !r.isAST(S.Equal);
            if (inequality) {
                // An inequality needs exactly one unknown. Reduce returning its input counts as
                // failure unless the input is already "variable op constant", as in "x<3".
                if (vars.size() != 1)
                    throw new CalcError("Cannot solve");
                IExpr r = eval(F.Reduce(all, vars.get(0)));
                if (r.equals(all) && !(isRelation(r) && ((IAST) r).arg1().equals(vars.get(0))
                        && variables(((IAST) r).arg2()).isEmpty()))
                    throw new CalcError("Cannot solve");
                return r;
            }
            IExpr result = eval(F.Solve(all, varList));
            if (!result.isList())
                throw new CalcError("Cannot solve");
            List<IExpr> solutions = new ArrayList<IExpr>();
            // Each rule list that fails the domain check is dropped. A list with a single rule is
            // replaced by that rule, so one unknown shows "x=2" rather than a list.
            for (IExpr s : (IAST) result)
                if (inDomains((IAST) s))
                    solutions.add(((IAST) s).argSize() == 1 ? ((IAST) s).arg1() : s);
            if (solutions.isEmpty())
                throw new CalcError("No solution");
            // A single solution that is an empty rule list puts no condition on the unknowns, so
            // it is reported as infinitely many solutions.
            if (solutions.size() == 1 && ((IAST) result).arg1().isList() && ((IAST) ((IAST) result).arg1()).argSize() == 0)
                throw new CalcError("Infinitely many solutions");
            return solutions.size() == 1 ? solutions.get(0) : F.function(S.List, solutions.toArray(new IExpr[0]));
        }

        /** Whether the values of a solution lie in the domains of their variables. */
        private boolean inDomains(IAST solution) {
            // Only one-letter variables with domain 0 to 2 and values free of variables are
            // checked. Their numeric value must be real, integer for domains 0 and 1, and not
            // negative for domain 0. For example, x natural rejects x=-2 and x integer rejects
            // x=1/2.
            for (IExpr rule : solution) {
                IExpr var = ((IAST) rule).arg1(), value = ((IAST) rule).arg2();
                String name = ((ISymbol) var).getSymbolName();
                Integer d = name.length() == 1 ? varDomains.get(name.charAt(0)) : null;
                if (d == null || d >= 3 || !variables(value).isEmpty())
                    continue;
                IExpr n = eval(F.N(value));
                if (!n.isReal())
                    return false;
                if (d < 2 && (eval(F.Rationalize(n)).isInteger() ? d == 0 && n.isNegative() : true))
                    return false;
            }
            return true;
        }

        private IExpr requireMatrix(IExpr m) {
            if (m.isMatrix() == null)
                throw new CalcError("Matrix expected");
            return m;
        }

        private IExpr requireSquare(IExpr m) {
            int[] d = requireMatrix(m).isMatrix();
            if (d[0] != d[1])
                throw new CalcError("Square matrix expected");
            return m;
        }

        private boolean isVector(IExpr m) {
            // A vector here is any matrix with a single row or a single column.
            int[] d = m.isMatrix();
            return d != null && (d[0] == 1 || d[1] == 1);
        }

        private IExpr inverse(IExpr m) {
            // A matrix with determinant zero is rejected before Inverse is called.
            if (eval(F.Det(m)).isZero())
                throw new CalcError("Matrix cannot be inverted");
            return eval(F.Inverse(m));
        }

        /**
         * Indices are 0-based; Symja lists start at 1 because index 0 holds the head.
         */
        private static IExpr cell(IExpr m, int r, int c) {
            return ((IAST) ((IAST) m).get(r + 1)).get(c + 1);
        }

        /** The matrix of cofactors (-1)^(r+c) det(minor). */
        private IExpr cofactors(IExpr m) {
            // A 1×1 matrix has the cofactor matrix {{1}}. Otherwise each entry is the determinant
            // of the minor without row r and column c, negated when r+c is odd.
            int size = ((IAST) m).argSize();
            if (size == 1)
                return F.List(F.List(F.C1));
            IExpr[] rows = new IExpr[size];
            for (int r = 0; r < size; r++) {
                IExpr[] row = new IExpr[size];
                for (int c = 0; c < size; c++) {
                    IExpr[] minor = new IExpr[size - 1];
                    for (int i = 0, mi = 0; i < size; i++) {
                        if (i == r)
                            continue;
                        IExpr[] minorRow = new IExpr[size - 1];
                        for (int j = 0, mj = 0; j < size; j++)
                            if (j != c)
                                minorRow[mj++] = cell(m, i, j);
                        minor[mi++] = F.function(S.List, minorRow);
                    }
                    IExpr det = F.Det(F.function(S.List, minor));
                    row[c] = eval((r + c) % 2 == 0 ? det : F.Negate(det));
                }
                rows[r] = F.function(S.List, row);
            }
            return F.function(S.List, rows);
        }

        /**
         * Gaussian elimination that swaps rows only for a zero pivot: returns {P, L, U}, where U is the row
         * echelon form and P.A = L.U.
         */
        private IExpr[] eliminate(IExpr m) {
            // U starts as a copy of the matrix, L as the identity and perm as the identity order.
            int rows = ((IAST) m).argSize(), cols = ((IAST) ((IAST) m).arg1()).argSize();
            IExpr[][] u = new IExpr[rows][cols];
            IExpr[][] l = new IExpr[rows][rows];
            int[] perm = new int[rows];
            for (int r = 0; r < rows; r++) {
                perm[r] = r;
                for (int c = 0; c < cols; c++)
                    u[r][c] = cell(m, r, c);
                for (int c = 0; c < rows; c++)
                    l[r][c] = r == c ? F.C1 : F.C0;
            }
            for (int pr = 0, pc = 0; pr < rows && pc < cols; pc++) {
                int p = pr;
                // A pivot counts as zero only after Simplify, so symbolic entries that cancel are
                // also skipped. When the whole column is zero, the next column is tried with the
                // same pivot row, which gives the echelon steps.
                while (p < rows && eval(F.Simplify(u[p][pc])).isZero())
                    p++;
                if (p == rows)
                    continue;
                if (p != pr) {
                    IExpr[] t = u[p];
                    u[p] = u[pr];
                    u[pr] = t;
                    int tp = perm[p];
                    perm[p] = perm[pr];
                    perm[pr] = tp;
                    // Only the columns of L filled so far, those before the pivot row, are swapped
                    // along with the rows of U and perm.
                    for (int c = 0; c < pr; c++) {
                        IExpr tl = l[p][c];
                        l[p][c] = l[pr][c];
                        l[pr][c] = tl;
                    }
                }
                for (int r = pr + 1; r < rows; r++) {
                    // Each factor is the entry divided by the pivot, kept as a single fraction. It
                    // is stored in L, and the pivot row times the factor is subtracted from row r
                    // from the pivot column on.
                    IExpr factor = eval(F.Together(F.Times(u[r][pc], F.Power(u[pr][pc], F.CN1))));
                    l[r][pr] = factor;
                    for (int c = pc; c < cols; c++)
                        u[r][c] = eval(F.Together(F.Subtract(u[r][c], F.Times(factor, u[pr][c]))));
                }
                pr++;
            }
            // Row r of P has its 1 in column perm[r], the original row that ended up at position
            // r.
            IExpr[] pRows = new IExpr[rows];
            for (int r = 0; r < rows; r++) {
                IExpr[] row = new IExpr[rows];
                for (int c = 0; c < rows; c++)
                    row[c] = perm[r] == c ? F.C1 : F.C0;
                pRows[r] = F.function(S.List, row);
            }
            return new IExpr[] { F.function(S.List, pRows), table(l), table(u) };
        }

        private static IExpr table(IExpr[][] cells) {
            IExpr[] rows = new IExpr[cells.length];
            for (int r = 0; r < rows.length; r++)
                rows[r] = F.function(S.List, cells[r]);
            return F.function(S.List, rows);
        }

        /** Q and R with A = Q.R and a nonnegative diagonal of R. */
        private IExpr qr(IExpr m) {
            // Symja's two parts are taken apart into cell arrays: the first part transposed into
            // q, the second into r.
            IExpr d = eval(F.QRDecomposition(m));
            if (!d.isList() || ((IAST) d).argSize() != 2)
                throw new CalcError("Cannot decompose");
            IExpr[][] q = rowsOf(eval(F.Transpose(((IAST) d).arg1())));
            IExpr[][] r = rowsOf(((IAST) d).arg2());
            // For each row k of R whose diagonal is a negative real, row k of R and column k of Q
            // are both negated. Their product stays the same, and the diagonal becomes
            // nonnegative.
            for (int k = 0; k < r.length && k < r[k].length; k++) {
                IExpr diagonal = eval(F.N(r[k][k]));
                if (!diagonal.isReal() || !diagonal.isNegative())
                    continue;
                for (int c = 0; c < r[k].length; c++)
                    r[k][c] = eval(F.Negate(r[k][c]));
                for (int c = 0; c < q.length; c++)
                    q[c][k] = eval(F.Negate(q[c][k]));
            }
            return F.binaryAST2(MATRIX_SEQ, table(q), table(r));
        }

        private static IExpr[][] rowsOf(IExpr m) {
            IAST a = (IAST) m;
            IExpr[][] cells = new IExpr[a.argSize()][];
            for (int r = 0; r < cells.length; r++) {
                IAST row = (IAST) a.get(r + 1);
                cells[r] = new IExpr[row.argSize()];
                for (int c = 0; c < cells[r].length; c++)
                    cells[r][c] = row.get(c + 1);
            }
            return cells;
        }
    }

    /** The factor that turns an angle in the trig unit into radians. */
    private static IExpr toRadians() {
        // π/180 for degrees and π/200 for gradians; radians use 1.
        return trigUnit == 1 ? F.Times(S.Pi, F.QQ(1, 180))
                : trigUnit == 2 ? F.Times(S.Pi, F.QQ(1, 200)) : F.C1;
    }

    private static IExpr fromRadians(IExpr angle) {
        // Divides by the factor from toRadians. In degrees π/6 becomes 30, and in radians the
        // angle is returned without evaluation.
        return trigUnit == 0 ? angle : eval(F.Times(angle, F.Power(toRadians(), F.CN1)));
    }

    /** Sin, Cos, Tan, Sec, Csc and Cot: the functions whose argument is an angle in the trig unit. */
    static boolean isTrig(IExpr head) {
        // Writer uses this to convert the arguments of these functions back into the trig unit
        // when writing results.
        return head == S.Sin || head == S.Cos || head == S.Tan || head == S.Sec || head == S.Csc
                || head == S.Cot;
    }

    /** An integer operand of the bit operations. */
    private static BigInteger bigInteger(IExpr e) {
        // Rejects fractions, decimals and symbols, so "2.5 and 3" gives "Integer expected".
        if (!e.isInteger())
            throw new CalcError("Integer expected");
        return ((IRational) e).toBigNumerator();
    }

    // ---------------------------------------------------------------- display language

    /** Writes Symja expressions and input trees in the display language of FormulaParser.buildFormula. */
    private static final class Writer {
        /** Powers of a variable in increasing order (Taylor polynomials). */
        boolean ascending;

        String write(IExpr e) {
            StringBuilder sb = new StringBuilder();
            w(e, sb, 0);
            return sb.toString();
        }

        /** Writes e; ctx is the precedence its place needs: 1 term, 2 factor, 4 base of a power. */
        private void w(IExpr e, StringBuilder sb, int ctx) {
            // Parentheses are added when the expression binds looser than its place needs: a sum
            // (1) as a factor (2) becomes "(x+1)", and a power (3) as the base of a power (4) gets
            // brackets too.
            boolean paren = precedence(e) < ctx;
            if (paren)
                sb.append('(');
            body(e, sb);
            if (paren)
                sb.append(')');
        }

        private int precedence(IExpr e) {
            // A negative number or a complex number with a real part or a negative imaginary part
            // counts as a term (1). A fraction counts as a factor (2), because it is written as
            // @DIV. Other numbers never need brackets (5).
            if (e.isNumber()) {
                if (e.isComplex() || e.isComplexNumeric()) {
                    double re = e.isComplex() ? ((IComplex) e).getRealPart().doubleValue()
                            : ((IComplexNum) e).getRealPart();
                    double im = e.isComplex() ? ((IComplex) e).getImaginaryPart().doubleValue()
                            : ((IComplexNum) e).getImaginaryPart();
                    return re != 0 || im < 0 ? 1 : 2;
                }
                return e.isNegative() ? 1 : e.isFraction() ? 2 : 5;
            }
            if (e.isPlus())
                return 1;
            if (e.isTimes())
                return ((IAST) e).arg1().isNumber() && ((IAST) e).arg1().isNegative() ? 1 : 2;
            // A positive fractional exponent is written as a root, which needs no brackets. A
            // negative one is written as a fraction, which has factor precedence.
            if (e.isPower()) {
                IExpr x = e.exponent();
                if (x.isFraction() && x.isPositive())
                    return 5;
                return x.isNegative() ? 2 : 3;
            }
            if (e.isRuleAST() || isRelation(e))
                return 0;
            return 5;
        }

        private void body(IExpr e, StringBuilder sb) {
            // Integers and fractions are checked before the general number cases, so exact values
            // never go through double.
            if (e.isInteger()) {
                sb.append(integer(((IRational) e).toBigNumerator()));
            } else if (e.isFraction()) {
                IRational r = (IRational) e;
                // In other bases a fraction is written as its integer quotient, which rounds
                // toward zero.
                if (base != 10) {
                    sb.append(integer(r.toBigNumerator().divide(r.toBigDenominator())));
                    return;
                }
                if (r.isNegative())
                    sb.append('-');
                sb.append("@DIV`").append(integer(r.toBigNumerator().abs())).append('`')
                        .append(integer(r.toBigDenominator())).append('`');
            } else if (e instanceof INum) {
                sb.append(decimal(((INum) e).doubleValue()));
            } else if (e.isComplex()) {
                IComplex c = (IComplex) e;
                complex(c.getRealPart(), c.getImaginaryPart(), sb);
            } else if (e.isComplexNumeric()) {
                IComplexNum c = (IComplexNum) e;
                double re = c.getRealPart(), im = c.getImaginaryPart();
                double size = Math.hypot(re, im);
                // A part smaller than 1e-13 of the magnitude is written as 0, so rounding noise
                // such as 1+1e-17i shows as 1.
                complex(Math.abs(re) < size * 1e-13 ? F.C0 : F.num(re), Math.abs(im) < size * 1e-13 ? F.C0 : F.num(im), sb);
            } else if (e.isSymbol()) {
                symbol((ISymbol) e, sb);
            } else if (e.isPlus()) {
                plus((IAST) e, sb);
            } else if (e.isTimes()) {
                times((IAST) e, sb);
            } else if (e.isPower()) {
                power(e.base(), e.exponent(), sb);
            } else if (e.isAST()) {
                ast((IAST) e, sb);
            } else {
                // Anything of another kind is written as a quoted message of Symja's own text.
                sb.append('"').append(e.toString()).append('"');
            }
        }

        private void complex(IExpr re, IExpr im, StringBuilder sb) {
            // Writes a+bi: "+" only between a nonzero real part and a positive imaginary part, and
            // no coefficient when it is 1. 0 is written only when both parts are zero.
            if (!re.isZero())
                w(re, sb, 0);
            if (im.isZero()) {
                if (re.isZero())
                    sb.append('0');
                return;
            }
            if (im.isNegative()) {
                sb.append('-');
                im = eval(F.Negate(im));
            } else if (!re.isZero())
                sb.append('+');
            if (!im.isOne())
                w(im, sb, 2);
            sb.append('i');
        }

        private void symbol(ISymbol s, StringBuilder sb) {
            if (s == S.Pi)
                sb.append('\u03c0');
            else if (s == S.E)
                sb.append('e');
            else if (s == S.Infinity || s == S.ComplexInfinity)
                sb.append('\u221e');
            else if (s == S.True || s == S.False)
                sb.append('"').append(s == S.True ? "true" : "false").append('"');
            else if (s.isBuiltInSymbol())
                sb.append('"').append(s.getSymbolName()).append('"');
            else
                sb.append(s.getSymbolName());
        }

        private void plus(IAST p, StringBuilder sb) {
            List<IExpr> terms = new ArrayList<IExpr>();
            for (IExpr t : p)
                terms.add(t);
            // Constant terms go last, or first when ascending. Other terms are grouped by their
            // joined variable names and then ordered by falling degree, so 3+x+x^2 is written
            // x^2+x+3.
            Collections.sort(terms, new Comparator<IExpr>() {
                public int compare(IExpr a, IExpr b) {
                    String va = String.join("", variables(a)), vb = String.join("", variables(b));
                    if (va.isEmpty() != vb.isEmpty())
                        return va.isEmpty() != ascending ? 1 : -1;
                    int c = va.compareTo(vb);
                    if (c != 0)
                        return c;
                    c = Double.compare(degree(b), degree(a));
                    return ascending ? -c : c;
                }
            });
            for (int j = 0; j < terms.size(); j++) {
                StringBuilder term = new StringBuilder();
                w(terms.get(j), term, 1);
                // A term that begins with '-' gets no '+' before it, so sums read as x-1 rather
                // than x+-1.
                if (j > 0 && term.charAt(0) != '-')
                    sb.append('+');
                sb.append(term);
            }
        }

        private double degree(IExpr e) {
            // Degrees multiply through powers and add across products: x^2·y has degree 3, and
            // built-in symbols such as π have degree 0.
            if (e.isSymbol())
                return e.isBuiltInSymbol() ? 0 : 1;
            if (e.isPower() && e.exponent().isReal())
                return degree(e.base()) * e.exponent().evalDouble();
            if (e.isTimes()) {
                double d = 0;
                for (IExpr f : (IAST) e)
                    d += degree(f);
                return d;
            }
            return 0;
        }

        private void times(IAST t, StringBuilder sb) {
            List<IExpr> num = new ArrayList<IExpr>(), den = new ArrayList<IExpr>();
            boolean negative = false;
            // Negative real factors are made positive, and their signs are combined into one
            // leading minus. Fraction factors (in base 10) are split into numerator and
            // denominator, negative powers move to the denominator, and factors equal to 1 are
            // dropped. (-2/3)·x·y^-1 becomes "-@DIV`2x`3y`".
            for (IExpr f : t) {
                if (f.isReal() && f.isNegative()) {
                    negative = !negative;
                    f = eval(F.Negate(f));
                }
                if (f.isFraction() && base == 10) {
                    IRational r = (IRational) f;
                    if (!r.getNumerator().isOne())
                        num.add(0, r.getNumerator());
                    den.add(0, r.getDenominator());
                } else if (f.isPower() && f.exponent().isReal() && f.exponent().isNegative()) {
                    IExpr x = eval(F.Negate(f.exponent()));
                    den.add(x.isOne() ? f.base() : F.Power(f.base(), x));
                } else if (!f.isOne())
                    num.add(f);
            }
            if (negative)
                sb.append('-');
            if (den.isEmpty()) {
                factors(num, sb);
                return;
            }
            sb.append("@DIV`");
            factors(num, sb);
            sb.append('`');
            factors(den, sb);
            sb.append('`');
        }

        private void factors(List<IExpr> factors, StringBuilder sb) {
            // An empty factor list is written as 1, for example the numerator of 1/x.
            if (factors.isEmpty()) {
                sb.append('1');
                return;
            }
            if (factors.size() == 1) {
                w(factors.get(0), sb, 0);
                return;
            }
            for (int j = 0; j < factors.size(); j++) {
                StringBuilder f = new StringBuilder();
                w(factors.get(j), f, 2);
                char c = f.charAt(0);
                // A '*' is written before a factor that starts with a digit, a hex digit in base
                // 16, '.' or '-', so that 2·3 is not shown as 23.
                if (j > 0 && (c >= '0' && c <= '9' || base == 16 && c >= 'A' && c <= 'F' || c == '.' || c == '-'))
                    sb.append('*');
                sb.append(f);
            }
        }

        private void power(IExpr b, IExpr x, StringBuilder sb) {
            // A decimal exponent is turned into a fraction when Rationalize allows, so x^0.5 is
            // drawn as a square root.
            if (x instanceof INum && eval(F.Rationalize(x)).isRational())
                x = eval(F.Rationalize(x));
            // A positive fraction p/n becomes the n-th root of b^p, with the index left empty for
            // square roots: x^(3/2) is the square root of x to the power 3.
            if (x.isFraction() && x.isPositive()) {
                IRational r = (IRational) x;
                BigInteger n = r.toBigDenominator();
                sb.append("@root`").append(n.intValue() == 2 ? "" : integer(n)).append('`');
                w(r.getNumerator().isOne() ? b : F.Power(b, r.getNumerator()), sb, 0);
                sb.append('`');
            } else if (x.isReal() && x.isNegative()) {
                // A negative exponent becomes 1 over the positive power: x^-2 is
                // @DIV`1`x@EXPON`2``.
                sb.append("@DIV`1`");
                IExpr p = eval(F.Negate(x));
                w(p.isOne() ? b : F.Power(b, p), sb, 0);
                sb.append('`');
            } else {
                w(b, sb, 4);
                sb.append("@EXPON`");
                w(x, sb, 0);
                sb.append('`');
            }
        }

        private void ast(IAST a, StringBuilder sb) {
            IExpr head = a.head();
            if (a.isList()) {
                int[] d = a.isMatrix();
                // A rectangular list of rows with no rules and no nested lists is drawn as a
                // matrix grid. Any other list is written in braces.
                if (d != null && a.isFree(S.Rule) && isGrid(a)) {
                    sb.append("@matrix`").append(d[0]).append('`').append(d[1]).append('`');
                    for (IExpr row : a)
                        for (IExpr c : (IAST) row) {
                            w(c, sb, 0);
                            sb.append('`');
                        }
                    return;
                }
                sb.append('{');
                list(a, sb, ",");
                sb.append('}');
            } else if (head == MATRIX_SEQ) {
                for (IExpr m : a)
                    w(m, sb, 0);
            } else if (a.isRuleAST()) {
                w(a.arg1(), sb, 0);
                sb.append('=');
                w(a.arg2(), sb, 0);
            } else if (a.isAST(S.Inequality)) {
                // Inequality alternates operands and relation heads, so a chain like 1<x≤3 is
                // written back in one piece.
                for (int j = 1; j <= a.argSize(); j++) {
                    if (j % 2 == 1)
                        w(a.get(j), sb, 1);
                    else
                        sb.append(relationSymbol(a.get(j)));
                }
            } else if (isRelation(a) && !a.isAST(S.And) && !a.isAST(S.Or)) {
                for (int j = 1; j <= a.argSize(); j++) {
                    if (j > 1)
                        sb.append(relationSymbol(head));
                    w(a.get(j), sb, 1);
                }
            } else if (a.isAST(S.And) || a.isAST(S.Or)) {
                list(a, sb, a.isAST(S.And) ? "\"and\"" : "\"or\"");
            } else if (head == S.DirectedInfinity) {
                // Infinity with a negative direction is written -∞, and any other direction ∞.
                sb.append(a.argSize() == 1 && a.arg1().isNegative() ? "-\u221e" : "\u221e");
            } else if (head == S.Abs) {
                sb.append('|');
                w(a.arg1(), sb, 0);
                sb.append('|');
            } else if (head == S.Floor || head == S.Ceiling) {
                sb.append(head == S.Floor ? '\u230a' : '\u2308');
                w(a.arg1(), sb, 0);
                sb.append(head == S.Floor ? '\u230b' : '\u2309');
            } else if (head == S.Factorial) {
                w(a.arg1(), sb, 4);
                sb.append('!');
            } else if (head == S.Gamma && a.argSize() == 1) {
                // Gamma(n) is written as (n-1)!, so results that Symja gives as Gamma show as
                // factorials.
                w(eval(F.Subtract(a.arg1(), F.C1)), sb, 4);
                sb.append('!');
            } else if (head == S.Transpose) {
                w(a.arg1(), sb, 4);
                sb.append("@transpose``");
            } else if (head == S.CubeRoot || head == S.Surd) {
                sb.append("@root`").append(head == S.CubeRoot ? "3" : write(a.arg2())).append('`');
                w(a.arg1(), sb, 0);
                sb.append('`');
            } else if (head == S.Log && a.argSize() == 2) {
                sb.append("@log`");
                w(a.arg1(), sb, 0);
                sb.append('`');
                w(a.arg2(), sb, 0);
                sb.append(')');
            } else if (head == S.Mod && a.argSize() == 2) {
                w(a.arg1(), sb, 4);
                sb.append("\"mod\"");
                w(a.arg2(), sb, 4);
            } else {
                String name = displayName(head);
                sb.append('@').append(name).append('(');
                // The argument of a single-argument trig function is written in the trig unit:
                // Sin(π/6) in degrees is shown as sin(30).
                if (a.argSize() == 1 && isTrig(head))
                    w(fromRadians(a.arg1()), sb, 0);
                else
                    list(a, sb, ",");
                sb.append(')');
            }
        }

        private boolean isGrid(IAST a) {
            // A matrix whose cells are themselves lists cannot be drawn as a grid, so it is
            // written with braces.
            for (IExpr row : a)
                for (IExpr c : (IAST) row)
                    if (c.isList())
                        return false;
            return true;
        }

        private void list(IAST a, StringBuilder sb, String separator) {
            for (int j = 1; j <= a.argSize(); j++) {
                if (j > 1)
                    sb.append(separator);
                w(a.get(j), sb, 0);
            }
        }

        private String relationSymbol(IExpr head) {
            if (head == S.Less)
                return "<";
            if (head == S.LessEqual)
                return "\u2264";
            if (head == S.Greater)
                return ">";
            if (head == S.GreaterEqual)
                return "\u2265";
            if (head == S.Unequal)
                return "\u2260";
            // Equal and any unknown head are written as '='.
            return "=";
        }

        /**
         * Symja names whose key name differs; every other head is written in lowercase, so Sin
         * becomes sin.
         */
        private static final String[][] NAMES = { { "ArcSinh", "arsinh" }, { "ArcCosh", "arcosh" },
                { "ArcTanh", "artanh" }, { "Log", "ln" }, { "Conjugate", "conj" }, { "Re", "Re" }, { "Im", "Im" },
                { "Binomial", "nCr" }, { "GCD", "gcd" }, { "LCM", "lcm" }, { "IntegerPart", "trunc" },
                { "Integrate", "int" }, { "D", "diff" } };

        private String displayName(IExpr head) {
            String name = head.isSymbol() ? ((ISymbol) head).getSymbolName() : head.toString();
            for (String[] pair : NAMES)
                if (pair[0].equals(name))
                    return pair[1];
            return name.toLowerCase();
        }

        /** An integer in the current base; in bases 2, 8 and 16 wrapped to the bit depth. */
        private String integer(BigInteger v) {
            // The mask is 2^bitDepth - 1, with a depth below 1 taken as 1. Negative values come
            // out in two's complement, and the digits are uppercase.
            if (base == 10)
                return v.toString();
            BigInteger mask = BigInteger.ONE.shiftLeft(Math.max(1, bitDepth)).subtract(BigInteger.ONE);
            return v.and(mask).toString(base).toUpperCase();
        }

        /** A decimal: an integer in bases 2, 8 and 16, else as decimalText writes it. */
        private String decimal(double d) {
            // NaN makes the whole answer "Undefined", and infinities are written with the ∞
            // symbol.
            if (Double.isNaN(d))
                throw new CalcError("Undefined");
            if (Double.isInfinite(d))
                return d > 0 ? "\u221e" : "-\u221e";
            // In other bases a decimal is cut to its integer part, rounding toward zero, before
            // the bit mask is applied.
            if (base != 10)
                return integer(new BigDecimal(d).toBigInteger());
            return decimalText(d);
        }

        // ------------------------------------------------------------ echo of the input

        /** The parsed input in the display language. */
        String echo(Node n) {
            StringBuilder sb = new StringBuilder();
            echo(n, sb);
            return sb.toString();
        }

        private void echo(Node n, StringBuilder sb) {
            if (n == null)
                return;
            switch (n.kind) {
            case 'n':
                // The digits are echoed as typed, with U+2212 normalized to '-'.
                sb.append(n.s.replace('\u2212', '-'));
                break;
            case 'v':
                sb.append(n.s);
                break;
            case 'k':
                sb.append(n.s.equals("pi") ? "\u03c0" : n.s.equals("inf") ? "\u221e" : n.s);
                break;
            case 'm':
                sb.append('M').append(n.s);
                break;
            case 'A':
                sb.append("\"Ans\"");
                break;
            case 'L':
                sb.append('"').append(n.s).append('"');
                break;
            case 'b':
                echoBinary(n, sb);
                break;
            case 'r':
                for (int j = 0; j < n.k.length; j++) {
                    if (j > 0)
                        sb.append(n.s.charAt(j - 1));
                    echo(n.k[j], sb);
                }
                break;
            case '-':
                sb.append('-');
                echo(n.k[0], sb);
                break;
            case '~':
                sb.append("\"not\"");
                echo(n.k[0], sb);
                break;
            case 'p':
                echo(n.k[0], sb);
                sb.append(n.s.equals("T") ? "@transpose``" : n.s);
                break;
            case 'g':
                // A parenthesized division drops its parentheses, because @DIV draws its own box:
                // "((1)/(3))" echoes as @DIV`1`3`.
                if (n.s.equals("(") && n.k[0].kind == 'b' && n.k[0].s.equals("/")) {
                    echo(n.k[0], sb);
                } else if (n.s.equals("(") || n.s.equals("{")) {
                    sb.append(n.s.equals("(") ? '(' : '{');
                    echoList(n.k, sb);
                    sb.append(n.s.equals("(") ? ')' : '}');
                } else {
                    // "|" is one character and is used on both sides. The floor, ceiling and round
                    // brackets store their opening and closing characters.
                    sb.append(n.s.length() == 1 ? '|' : n.s.charAt(0));
                    echo(n.k[0], sb);
                    sb.append(n.s.length() == 1 ? '|' : n.s.charAt(1));
                }
                break;
            case 'x':
                sb.append("@matrix`").append(n.s.replace(',', '`')).append('`');
                for (Node c : n.k) {
                    echo(c, sb);
                    sb.append('`');
                }
                break;
            case 'I':
                sb.append("@intstart`");
                echo(n.k[0], sb);
                sb.append('`');
                echo(n.k[1], sb);
                sb.append('`');
                echo(n.k[2], sb);
                sb.append('d').append(n.s);
                break;
            case 'D':
                sb.append(n.s.charAt(0));
                for (int j = Integer.parseInt(n.s.substring(1)); j > 0; j--)
                    sb.append('\'');
                sb.append('(');
                echoList(n.k, sb);
                sb.append(')');
                break;
            default:
                echoCall(n, sb);
            }
        }

        private void echoList(Node[] nodes, StringBuilder sb) {
            for (int j = 0; j < nodes.length; j++) {
                if (j > 0)
                    sb.append(',');
                echo(nodes[j], sb);
            }
        }

        /** The contents of a bracket that the layout draws itself (fraction, exponent, root). */
        private void echoInner(Node n, StringBuilder sb) {
            // Removes one layer of parentheses, which the fraction, root and exponent boxes make
            // unnecessary.
            echo(n.kind == 'g' && n.s.equals("(") ? n.k[0] : n, sb);
        }

        private void echoBinary(Node n, StringBuilder sb) {
            String op = n.s;
            Node a = n.k[0], b = n.k[1];
            if (op.equals("/")) {
                sb.append("@DIV`");
                echoInner(a, sb);
                sb.append('`');
                echoInner(b, sb);
                sb.append('`');
                return;
            }
            if (op.equals("^")) {
                // A parenthesized exponent is unwrapped, and an exponent of the form 1/N becomes a
                // root with index N, left empty for 2: "(8)^(1/(3))" echoes as @root`3`8`.
                Node e = b.kind == 'g' && b.s.equals("(") ? b.k[0] : b;
                // (R)^(1/(N)) is how the editor writes a root.
                if (e.kind == 'b' && e.s.equals("/") && e.k[0].kind == 'n' && e.k[0].s.equals("1")) {
                    sb.append("@root`");
                    Node index = e.k[1].kind == 'g' && e.k[1].s.equals("(") ? e.k[1].k[0] : e.k[1];
                    if (!(index.kind == 'n' && index.s.equals("2")))
                        echo(index, sb);
                    sb.append('`');
                    echoInner(a, sb);
                    sb.append('`');
                    return;
                }
                echo(a, sb);
                sb.append("@EXPON`");
                echo(e, sb);
                sb.append('`');
                return;
            }
            echo(a, sb);
            if (op.equals("+") || op.equals("+%"))
                sb.append('+');
            else if (op.equals("-") || op.equals("-%"))
                sb.append('-');
            else if (op.equals("*"))
                sb.append('*');
            else if (op.equals("m"))
                sb.append("\"mod\"");
            else if (op.equals("&"))
                sb.append("\"and\"");
            else if (op.equals("|"))
                sb.append("\"or\"");
            else if (op.equals("x"))
                sb.append("\"xor\"");
            else if (op.equals("."))
                sb.append("\"dotprod\"");
            else if (b.kind == 'n' || b.kind == '-')
                sb.append('*');
            echo(b, sb);
            if (op.endsWith("%"))
                sb.append('%');
        }

        private void echoCall(Node n, StringBuilder sb) {
            String name = n.s;
            // Two-argument log, sqrt, cbrt, two-argument root, four-argument int and det of a
            // literal matrix get their own layouts. The integral is written as limits, body, then
            // d and the variable.
            if (name.equals("log") && n.k.length == 2) {
                sb.append("@log`");
                echo(n.k[0], sb);
                sb.append('`');
                echo(n.k[1], sb);
                sb.append(')');
            } else if (name.equals("sqrt") || name.equals("cbrt") || name.equals("root") && n.k.length == 2) {
                sb.append("@root`");
                if (name.equals("cbrt"))
                    sb.append('3');
                else if (name.equals("root"))
                    echo(n.k[0], sb);
                sb.append('`');
                echo(n.k[n.k.length - 1], sb);
                sb.append('`');
            } else if (name.equals("int") && n.k.length == 4) {
                sb.append("@intstart`");
                echo(n.k[2], sb);
                sb.append('`');
                echo(n.k[3], sb);
                sb.append('`');
                echo(n.k[0], sb);
                sb.append('d');
                echo(n.k[1], sb);
            } else if (name.equals("det") && n.k.length == 1 && n.k[0].kind == 'x') {
                sb.append("@det(");
                echo(n.k[0], sb);
                sb.append(')');
            } else {
                // One-letter names (f, g, h) are written without '@'. Any other name gets the '@'
                // prefix of a display function.
                sb.append(name.length() == 1 ? "" : "@").append(name).append('(');
                echoList(n.k, sb);
                sb.append(')');
            }
        }
    }

    // ---------------------------------------------------------------- graph equations and regression

    public static void setCartesianExpression(int eq, String expr) {
        // Passes the equation text to GraphEngine unchanged; the next three setters do the same
        // for the other graph modes.
        GraphEngine.setCartesianExpression(eq, expr);
    }

    public static void setParametricExpression(int eq, boolean isX, String expr) {
        GraphEngine.setParametricExpression(eq, isX, expr);
    }

    public static void setPolarExpression(int eq, String expr) {
        GraphEngine.setPolarExpression(eq, expr);
    }

    public static void setCartesianAllExpression(int eq, String expr) {
        GraphEngine.setCartesianAllExpression(eq, expr);
    }

    /** Guards the regression state: the fit runs on a background thread (RegressionTask). */
    private static final Object regressionLock = new Object();
    /** 0 linear a+bx, 1 logarithmic b ln(x)+a, 2 exponential Ae^(Bx), 3 power Ax^B, 4 quadratic, 5 cubic. */
    private static int regressionType = 0;
    /** Flat x,y pairs. */
    private static double[] regressionValues = new double[0];
    /** The type of the last fit and its coefficients: a, b for types 0 and 1, A, B for types 2 and 3, lowest power first for 4 and 5; null when there is no fit. */
    private static int fittedType = 0;
    private static double[] fittedCoefficients = null;

    public static void setRegressionType(int type) {
        synchronized (regressionLock) {
            // Types outside 0..5 are taken as linear, as the equation screen shows them.
            regressionType = (type >= 0 && type <= 5) ? type : 0;
        }
    }

    public static void setRegressionValues(double[] xy) {
        synchronized (regressionLock) {
            // Only whole x,y pairs are kept.
            regressionValues = Arrays.copyOf(xy, xy.length & ~1);
        }
    }

    /**
     * Fits the curve of the regression type to the points by least squares and returns its right
     * side in the display language (e.g. "1.5+2x"), or "" when there are too few points for the
     * type. The logarithmic, exponential and power curves are fitted as lines through ln x and ln
     * y, so they use only the points with x > 0 and y > 0 where they take the logarithm.
     */
    public static String regressionCalcEquation() {
        synchronized (regressionLock) {
            int type = regressionType;
            // Linear, logarithmic, exponential and power fits are all straight lines after the log
            // transform, so only the quadratic and cubic types use degree 2 and 3.
            int degree = (type == 4) ? 2 : ((type == 5) ? 3 : 1);
            WeightedObservedPoints points = new WeightedObservedPoints();
            int n = 0;
            for (int i = 0; i < regressionValues.length; i += 2) {
                double x = regressionValues[i];
                double y = regressionValues[i + 1];
                // The logarithmic fit replaces x with ln x, the exponential fit y with ln y, and
                // the power fit both. Points where a logarithm is needed but the value is not
                // positive are skipped and not counted.
                if (type == 1 || type == 3) {
                    if (x <= 0)
                        continue;
                    x = Math.log(x);
                }
                if (type == 2 || type == 3) {
                    if (y <= 0)
                        continue;
                    y = Math.log(y);
                }
                points.add(x, y);
                n++;
            }
            // Clearing the fit first means a failed or too-small fit leaves no curve for the trace
            // and table.
            fittedCoefficients = null;
            // A degree-d polynomial needs at least d+1 points: 2 for a line, 3 for a quadratic and
            // 4 for a cubic.
            if (n <= degree)
                return "";
            double[] c;
            try {
                c = PolynomialCurveFitter.create(degree).fit(points.toList());
            } catch (RuntimeException e) {
                // e.g. all points on one vertical line
                return "";
            }
            // A fit with NaN or infinite coefficients counts as no fit and gives "".
            for (double v : c) {
                if (Double.isNaN(v) || Double.isInfinite(v))
                    return "";
            }
            // The fitted intercept is ln A, so exponentiating it gives the A of Ae^(Bx) and Ax^B.
            if (type == 2 || type == 3)
                c[0] = Math.exp(c[0]);
            // The type and coefficients are stored together, so graphRegressionValue always reads
            // a matching pair.
            fittedType = type;
            fittedCoefficients = c;
            switch (type) {
                case 1:
                    return decimalText(c[1]) + "*@ln(x)" + signedRegressionTerm(c[0], "");
                case 2:
                    return decimalText(c[0]) + "e@EXPON`" + decimalText(c[1]) + "x`";
                case 3:
                    return decimalText(c[0]) + "x@EXPON`" + decimalText(c[1]) + "`";
                case 4:
                    return decimalText(c[2]) + "x@EXPON`2`" + signedRegressionTerm(c[1], "x")
                            + signedRegressionTerm(c[0], "");
                case 5:
                    return decimalText(c[3]) + "x@EXPON`3`" + signedRegressionTerm(c[2], "x@EXPON`2`")
                            + signedRegressionTerm(c[1], "x") + signedRegressionTerm(c[0], "");
                default:
                    // For the coefficients {1.5, 2}, decimalText gives "1.5" and
                    // signedRegressionTerm gives "+2x", so the answer is "1.5+2x".
                    return decimalText(c[0]) + signedRegressionTerm(c[1], "x");
            }
        }
    }

    /** Whether a curve has been fitted, for the regression trace and table. */
    static boolean graphRegressionReady() {
        synchronized (regressionLock) {
            return fittedCoefficients != null;
        }
    }

    /**
     * The value of the last fitted curve at x, for the regression trace and table; NaN when there
     * is no fit or x is outside the curve's domain.
     */
    static double graphRegressionValue(double x) {
        synchronized (regressionLock) {
            // A logarithmic curve gives NaN for x ≤ 0 through Math.log, and a power curve can give
            // NaN for negative x with a non-integer exponent.
            double[] c = fittedCoefficients;
            if (c == null)
                return Double.NaN;
            switch (fittedType) {
                case 1:
                    return c[0] + c[1] * Math.log(x);
                case 2:
                    return c[0] * Math.exp(c[1] * x);
                case 3:
                    return c[0] * Math.pow(x, c[1]);
                default:
                    double y = 0;
                    // Horner's rule from the highest coefficient: with {1, 2, 3}, that is
                    // 1+2x+3x², at x=2 the steps give 3, then 3·2+2 = 8, then 8·2+1 = 17.
                    for (int i = c.length - 1; i >= 0; i--)
                        y = y * x + c[i];
                    return y;
            }
        }
    }

    /**
     * A finite number in base 10 with the set precision, in E notation when scientific or out of range: decimal
     * answers, and the regression's coefficients, which the graph reads in base 10 whatever the calculator's base.
     */
    private static String decimalText(double d) {
        int digits = Math.max(1, precision);
        // new BigDecimal(d) holds the exact binary value, and rounding to the precision removes
        // the noise: 0.1 with 12 digits becomes 0.100000000000 and then 0.1.
        BigDecimal b = new BigDecimal(d).round(new MathContext(digits)).stripTrailingZeros();
        if (b.signum() == 0)
            return "0";
        // The power of ten of the leading digit. For 12345.678 rounded to 4 digits, the unscaled
        // value is 1235 with scale -1, so the exponent is 4-(-1)-1 = 4.
        int exponent = b.precision() - b.scale() - 1;
        // Plain digits are used while the exponent lies between -5 and the precision: 0.0000123
        // stays plain, 0.00000123 becomes 1.23E-6, and 12345.678 at 4 digits becomes 1.235E4.
        if (numericNotation != 1 && exponent >= -5 && exponent < digits)
            return b.toPlainString();
        return b.movePointLeft(exponent).stripTrailingZeros().toPlainString() + "E" + exponent;
    }

    /** "+v" or "-|v|" followed by the term, to continue a sum. */
    private static String signedRegressionTerm(double v, String term) {
        // A negative value is written as '-' and its absolute value, so the sum reads "x-2" and
        // never "x+-2".
        return (v < 0 ? "-" + decimalText(-v) : "+" + decimalText(v)) + term;
    }

    // ---------------------------------------------------------------- tables of values

    /**
     * The table column of a mode-1 equation, as solved by the last solveCartesianTracesForTableY or
     * ForTableX call: [k, then k values per row], row r at start + r * step; counts[eq] = 1 + rows * k.
     */
    public static double[] getCartesianTablePoints(int eq, double start, double step, int rows, boolean xFirst,
            double[] buf, int[] counts) {
        // Passes the request to GraphEngine unchanged; the table methods below do the same for the
        // other modes.
        return GraphEngine.getCartesianTablePoints(eq, start, step, rows, xFirst, buf, counts);
    }

    public static double[] getParametricTablePoints(int eq, double start, double step, int rows, double[] buf,
            int[] counts) {
        return GraphEngine.getParametricTablePoints(eq, start, step, rows, buf, counts);
    }

    public static double[] getPolarTablePoints(int eq, double start, double step, int rows, double[] buf,
            int[] counts) {
        return GraphEngine.getPolarTablePoints(eq, start, step, rows, buf, counts);
    }

    public static double[] getRegressionTablePoints(double start, double step, int rows, double[] buf, int[] counts) {
        return GraphEngine.getRegressionTablePoints(start, step, rows, buf, counts);
    }

    // ---------------------------------------------------------------- graph drawing

    // Each equation is compiled once and sampled for the window of the graph view by GraphEngine.

    public static void solveCartesianTracesForGraph() {
        // The argument 0, 1 or 2 tells GraphEngine.solveCartesianTraces whether the traces are for
        // the graph, the y table or the x table.
        GraphEngine.solveCartesianTraces(0);
    }

    public static void solveCartesianTracesForTableY() {
        GraphEngine.solveCartesianTraces(1);
    }

    public static void solveCartesianTracesForTableX() {
        GraphEngine.solveCartesianTraces(2);
    }

    public static boolean cartesianEqsHaveTrigFunc() {
        // false asks about the mode-1 equations and true about the general equations of
        // setCartesianAllExpression.
        return GraphEngine.haveTrigFunction(false);
    }

    public static boolean cartesianAllEqsHaveTrigFunc() {
        return GraphEngine.haveTrigFunction(true);
    }

    /** Whether a mode-1 equation is traced along x (y = f(x)), else along y (x = g(y)). */
    public static boolean isCartesianTracedAlongX(int eq) {
        return GraphEngine.isCartesianTracedAlongX(eq);
    }

    public static boolean isCartesianAllInequality(int eq) {
        return GraphEngine.isCartesianAllInequality(eq);
    }

    public static void resetCartesianPoints(double xMin, double xRange, int width, double yMax,
            double yRange, int height, boolean logX, boolean logY) {
        // Passes the window, the pixel size and the log-axis flags on to GraphEngine; the other
        // trace and bounds methods below pass their arguments on in the same way.
        GraphEngine.resetCartesianPoints(xMin, xRange, width, yMax, yRange, height, logX, logY);
    }

    public static double[] getCartesianTrace(int eq, double[] buf, int[] lengths) {
        return GraphEngine.getCartesianTrace(eq, buf, lengths);
    }

    public static double[] getCartesianInequality(int eq, double[] buf, int[] counts) {
        return GraphEngine.getCartesianInequality(eq, buf, counts);
    }

    public static boolean testCartesianInequalityPoint(int eq, double px, double py) {
        return GraphEngine.testCartesianInequalityPoint(eq, px, py);
    }

    public static double[] getParametricTrace(int eq, double tMin, double tMax, double tStep,
            double[] buf, int[] lengths) {
        return GraphEngine.getParametricTrace(eq, tMin, tMax, tStep, buf, lengths);
    }

    public static double[] getPolarTrace(int eq, double thetaMin, double thetaMax,
            double thetaStep, double[] buf, int[] lengths) {
        return GraphEngine.getPolarTrace(eq, thetaMin, thetaMax, thetaStep, buf, lengths);
    }

    public static void resetCartesianAllBounds(double xMin, double xRange, int width,
            double yMax, double yRange, int height) {
        GraphEngine.resetCartesianAllBounds(xMin, xRange, width, yMax, yRange, height);
    }

    public static float[] getCartesianAllLines(int eq, int pass, boolean boundary, float[] buf,
            int[] counts) {
        return GraphEngine.getCartesianAllLines(eq, pass, boundary, buf, counts);
    }

    public static void resetRegressionPoints(double xMin, double xRange, int width,
            boolean logX) {
        GraphEngine.resetRegressionPoints(xMin, xRange, width, logX);
    }

    public static double[] getRegressionTrace(double[] buf, int[] lengths) {
        return GraphEngine.getRegressionTrace(buf, lengths);
    }
}

package com.talvovia.calculator;

import org.matheclipse.core.expression.F;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IExpr;
import org.matheclipse.core.interfaces.INumber;
import org.matheclipse.core.interfaces.IRational;
import org.matheclipse.core.interfaces.ISymbol;

import java.util.ArrayList;

/**
 * The graph part of the engine, behind CalcEngIface's graph members. Each equation is read and
 * solved once with Symja, compiled into a tree of numeric nodes, and then sampled for the window
 * of the graph view: traces for modes 1 to 5 (x,y pairs, NaN breaks a line), the inequality
 * groups and point test of mode 1, and the lines of mode 4 by marching squares, finer with each
 * pass. Graph calls come from the UI thread and from the render thread, so they hold LOCK.
 */
final class GraphEngine {

    /**
     * Guards the static tables below. It also guards the re, im and vars fields of compiled nodes,
     * which every evaluation rewrites, so no two threads may evaluate one Function at once.
     */
    private static final Object LOCK = new Object();

    private GraphEngine() {
    }

    // ---------------------------------------------------------------------------------------
    // Compiled expressions: each node computes a complex value into re, im from its children.

    /** Variable slots of the compiled nodes; θ uses the t slot. */
    static final int X = 0;
    static final int Y = 1;
    static final int T = 2;

    /**
     * eval writes the result into the node's own re and im, and a parent reads them right after
     * evaluating the child, so a tree holds one result at a time.
     */
    abstract static class Node {
        double re;
        double im;

        abstract void eval(double[] vars);
    }

    private static final class Const extends Node {
        Const(double re, double im) {
            this.re = re;
            this.im = im;
        }

        @Override
        void eval(double[] vars) {
        }
    }

    private static final class Var extends Node {
        private final int slot;

        Var(int slot) {
            this.slot = slot;
        }

        @Override
        void eval(double[] vars) {
            re = vars[slot];
            im = 0.0;
        }
    }

    private static final class Sum extends Node {
        private final Node[] args;

        Sum(Node[] args) {
            this.args = args;
        }

        @Override
        void eval(double[] vars) {
            double r = 0.0;
            double i = 0.0;
            for (Node a : args) {
                a.eval(vars);
                r += a.re;
                i += a.im;
            }
            re = r;
            im = i;
        }
    }

    private static final class Product extends Node {
        private final Node[] args;

        Product(Node[] args) {
            this.args = args;
        }

        @Override
        void eval(double[] vars) {
            double r = 1.0;
            double i = 0.0;
            for (Node a : args) {
                a.eval(vars);
                // While both factors are real, multiplying as reals stops an infinite factor from
                // spoiling the imaginary part. With r infinite and a = 2, the complex formula
                // gives i = inf*0 + 0*2 = NaN.
                if (a.im == 0.0 && i == 0.0) {
                    r *= a.re;
                } else {
                    double nr = r * a.re - i * a.im;
                    i = r * a.im + i * a.re;
                    r = nr;
                }
            }
            re = r;
            im = i;
        }
    }

    /**
     * A power. A negative real base with a rational exponent of odd denominator takes the real
     * root, so that x^(1/3) is real for x &lt; 0; other non-real cases take the principal value.
     */
    private static final class Pow extends Node {
        private final Node base;
        private final Node exponent;
        private final long numerator;
        private final long denominator;

        Pow(Node base, Node exponent, long numerator, long denominator) {
            this.base = base;
            this.exponent = exponent;
            this.numerator = numerator;
            this.denominator = denominator;
        }

        @Override
        void eval(double[] vars) {
            base.eval(vars);
            exponent.eval(vars);
            double br = base.re;
            double bi = base.im;
            double er = exponent.re;
            double ei = exponent.im;
            if (bi == 0.0 && ei == 0.0) {
                // With a non-negative base or an integral exponent, Math.pow is real and keeps the
                // sign, for example (-2)^3 = -8.
                if (br >= 0.0 || er == Math.rint(er)) {
                    re = Math.pow(br, er);
                    im = 0.0;
                    return;
                }
                // numerator and denominator are the exponent as written when it was a rational,
                // and 0 for any other exponent. 0 is even, so those fall through to the principal
                // value. Example: (-8)^(2/3) gives root 4 with an even numerator, so 4, while
                // (-8)^(1/3) gives -2.
                if (denominator % 2 != 0) {
                    double root = Math.pow(-br, er);
                    re = (numerator % 2 != 0) ? -root : root;
                    im = 0.0;
                    return;
                }
            }
            // Reached with a zero base only for a non-real exponent. A positive real part gives 0,
            // otherwise infinity, where the logarithm below would be minus infinity.
            if (br == 0.0 && bi == 0.0) {
                re = (er > 0.0) ? 0.0 : Double.POSITIVE_INFINITY;
                im = 0.0;
                return;
            }
            // exp(e * log(b))
            double lr = Math.log(Math.hypot(br, bi));
            double li = Math.atan2(bi, br);
            double pr = er * lr - ei * li;
            double pi = er * li + ei * lr;
            double m = Math.exp(pr);
            re = m * Math.cos(pi);
            im = m * Math.sin(pi);
        }
    }

    /**
     * These codes are the indices into UNARY_HEADS, so both lists must keep the same order.
     */
    private static final int SIN = 0, COS = 1, TAN = 2, COT = 3, SEC = 4, CSC = 5, ASIN = 6,
        ACOS = 7, ATAN = 8, ACOT = 9, ASEC = 10, ACSC = 11, SINH = 12, COSH = 13, TANH = 14,
        COTH = 15, SECH = 16, CSCH = 17, ASINH = 18, ACOSH = 19, ATANH = 20, LOG = 21, ABS = 22,
        FLOOR = 23, CEIL = 24, ROUND = 25, TRUNC = 26, FRAC = 27, SIGN = 28, RE = 29, IM = 30,
        CONJ = 31, ARG = 32, GAMMA = 33, FACTORIAL = 34;

    /** A function of one argument. Apart from Log, Abs and the complex parts it needs a real argument. */
    private static final class Unary extends Node {
        private final int op;
        private final Node arg;

        Unary(int op, Node arg) {
            this.op = op;
            this.arg = arg;
        }

        @Override
        void eval(double[] vars) {
            arg.eval(vars);
            double a = arg.re;
            double b = arg.im;
            // Cleared first because the field keeps the last evaluation's value, and only Log and
            // Conjugate set it again.
            im = 0.0;
            switch (op) {
                case LOG:
                    re = Math.log(Math.hypot(a, b));
                    im = Math.atan2(b, a);
                    return;
                case ABS:
                    re = Math.hypot(a, b);
                    return;
                case RE:
                    re = a;
                    return;
                case IM:
                    re = b;
                    return;
                case CONJ:
                    re = a;
                    im = -b;
                    return;
                case ARG:
                    re = Math.atan2(b, a);
                    return;
                default:
                    break;
            }
            // A real function of a non-real argument is NaN, so for example the sine of a complex
            // value draws nothing.
            if (!isReal(a, b)) {
                re = Double.NaN;
                return;
            }
            re = real(op, a);
        }
    }

    private static double real(int op, double a) {
        switch (op) {
            case SIN:
                return Math.sin(a);
            case COS:
                return Math.cos(a);
            case TAN:
                return Math.tan(a);
            case COT:
                return 1.0 / Math.tan(a);
            case SEC:
                return 1.0 / Math.cos(a);
            case CSC:
                return 1.0 / Math.sin(a);
            case ASIN:
                return Math.asin(a);
            case ACOS:
                return Math.acos(a);
            case ATAN:
                return Math.atan(a);
            case ACOT:
                return Math.atan(1.0 / a);
            case ASEC:
                return Math.acos(1.0 / a);
            case ACSC:
                return Math.asin(1.0 / a);
            case SINH:
                return Math.sinh(a);
            case COSH:
                return Math.cosh(a);
            case TANH:
                return Math.tanh(a);
            case COTH:
                return 1.0 / Math.tanh(a);
            case SECH:
                return 1.0 / Math.cosh(a);
            case CSCH:
                return 1.0 / Math.sinh(a);
            case ASINH:
                // Outside their domains these give NaN (acosh below 1, atanh beyond 1) or infinity
                // (atanh at ±1), and the traces break there.
                return Math.log(a + Math.sqrt(a * a + 1.0));
            case ACOSH:
                return Math.log(a + Math.sqrt(a * a - 1.0));
            case ATANH:
                return 0.5 * Math.log((1.0 + a) / (1.0 - a));
            case FLOOR:
                return Math.floor(a);
            case CEIL:
                return Math.ceil(a);
            // Math.rint rounds halves to even: 2.5 gives 2 and 3.5 gives 4.
            case ROUND:
                return Math.rint(a);
            case TRUNC:
                // Truncation goes toward zero, so -2.7 gives -2, and FRAC keeps the sign, so -2.7
                // gives -0.7.
                return (a < 0) ? Math.ceil(a) : Math.floor(a);
            case FRAC:
                return a - ((a < 0) ? Math.ceil(a) : Math.floor(a));
            case SIGN:
                return Math.signum(a);
            case GAMMA:
                return gamma(a);
            case FACTORIAL:
                return gamma(a + 1.0);
            default:
                return Double.NaN;
        }
    }

    /** Lanczos approximation, with the reflection formula below 1/2. */
    private static double gamma(double x) {
        // The reflection Γ(x)Γ(1-x) = π / sin(πx) covers x below 1/2. At 0, -1, -2 and so on the
        // sine is zero or nearly so, and the result is infinite or huge.
        if (x < 0.5) {
            return Math.PI / (Math.sin(Math.PI * x) * gamma(1.0 - x));
        }
        final double[] g = {0.99999999999980993, 676.5203681218851, -1259.1392167224028,
            771.32342877765313, -176.61502916214059, 12.507343278686905,
            -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};
        // The series uses g = 7 and nine coefficients, and t is x + g + 1/2 after the shift.
        // Example: gamma(5) shifts to x = 4 and returns about 24.
        x -= 1.0;
        double a = g[0];
        double t = x + 7.5;
        for (int i = 1; i < 9; i++) {
            a += g[i] / (x + i);
        }
        return Math.sqrt(2.0 * Math.PI) * Math.pow(t, x + 0.5) * Math.exp(-t) * a;
    }

    private static final int LOG_BASE = 0, ATAN2 = 1, MOD = 2, SURD = 3, MAX = 4, MIN = 5;

    /** A real function of two arguments. */
    private static final class Binary extends Node {
        private final int op;
        private final Node a;
        private final Node b;

        Binary(int op, Node a, Node b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        void eval(double[] vars) {
            a.eval(vars);
            b.eval(vars);
            im = 0.0;
            if (!isReal(a.re, a.im) || !isReal(b.re, b.im)) {
                re = Double.NaN;
                return;
            }
            double u = a.re;
            double v = b.re;
            switch (op) {
                case LOG_BASE:
                    // With two arguments Log takes the base first: Log(2, 8) is log 8 / log 2 = 3.
                    re = Math.log(v) / Math.log(u);
                    break;
                case ATAN2:
                    // ArcTan(x, y) is the angle of the point (x, y), so atan2 gets y first.
                    re = Math.atan2(v, u);
                    break;
                case MOD:
                    // Floored modulo takes the sign of the divisor: Mod(-1, 3) = 2. A divisor of 0
                    // gives NaN.
                    re = u - v * Math.floor(u / v);
                    break;
                case SURD:
                    // An odd integer degree gives the real root of a negative: Surd(-8, 3) = -2.
                    // An even degree of a negative gives NaN from Math.pow.
                    re = (u < 0 && Math.rint(v) % 2 != 0) ? -Math.pow(-u, 1.0 / v) : Math.pow(u, 1.0 / v);
                    break;
                case MAX:
                    re = Math.max(u, v);
                    break;
                default:
                    re = Math.min(u, v);
                    break;
            }
        }
    }

    private static boolean isReal(double re, double im) {
        // A relative tolerance for rounding noise: re = 1000 with im = 1e-7 counts as real, as
        // 1e-7 ≤ 1e-6.
        return im == 0.0 || Math.abs(im) <= 1e-9 * Math.max(1.0, Math.abs(re));
    }

    /** Thrown for an expression that cannot be compiled, such as one with an unknown variable. */
    static final class CompileException extends Exception {
        CompileException(String message) {
            super(message);
        }
    }

    /** A compiled expression with its own variable slots. */
    static final class Function {
        private final Node node;
        private final double[] vars = new double[3];

        Function(Node node) {
            this.node = node;
        }

        /** The real value at the given variables, or NaN where it is not real. */
        double value(double x, double y, double t) {
            vars[X] = x;
            vars[Y] = y;
            vars[T] = t;
            node.eval(vars);
            return isReal(node.re, node.im) ? node.re : Double.NaN;
        }
    }

    static Function compile(IExpr expr) throws CompileException {
        return new Function(node(expr));
    }

    private static Node node(IExpr e) throws CompileException {
        // The order is numbers, then graph variables, then any subtree free of variables folded to
        // one constant, so only the parts that hold variables become nodes.
        if (e.isNumber()) {
            INumber n = (INumber) e;
            return new Const(n.reDoubleValue(), n.imDoubleValue());
        }
        if (e.isSymbol()) {
            int slot = slot(e);
            if (slot >= 0) {
                return new Var(slot);
            }
        }
        if (!hasVariable(e)) {
            // Constants such as Pi, E, Degree or Sqrt(2) are evaluated once
            try {
                org.hipparchus.complex.Complex c = e.evalComplex();
                return new Const(c.getReal(), c.getImaginary());
            } catch (RuntimeException ex) {
                throw new CompileException("not numeric: " + e);
            }
        }
        if (!e.isAST()) {
            throw new CompileException("unknown: " + e);
        }

        IAST ast = (IAST) e;
        IExpr head = ast.head();
        int n = ast.argSize();
        if (head == F.Plus || head == F.Times) {
            Node[] args = new Node[n];
            for (int i = 0; i < n; i++) {
                args[i] = node(ast.getAt(i + 1));
            }
            return (head == F.Plus) ? new Sum(args) : new Product(args);
        }
        // p and q stay 0 when the exponent is not a rational, and Pow then treats the denominator
        // as even.
        if (head == F.Power && n == 2) {
            IExpr exponent = ast.getAt(2);
            long p = 0;
            long q = 0;
            if (exponent.isRational()) {
                IRational r = (IRational) exponent;
                p = r.numerator().longValue();
                q = r.denominator().longValue();
            }
            return new Pow(node(ast.getAt(1)), node(exponent), p, q);
        }
        // Two-argument forms are tried before one-argument ones, as Log and ArcTan appear in both.
        if (n == 2) {
            int op = binaryOp(head);
            if (op >= 0) {
                return new Binary(op, node(ast.getAt(1)), node(ast.getAt(2)));
            }
        }
        if (n == 1) {
            if (head == F.Exp) {
                // Base e is positive, so a real exponent always takes the Math.pow path.
                return new Pow(new Const(Math.E, 0.0), node(ast.getAt(1)), 0, 0);
            }
            if (head == F.Sqrt) {
                // 1/2 has an even denominator, so the root of a negative is non-real and its value
                // NaN.
                return new Pow(node(ast.getAt(1)), new Const(0.5, 0.0), 1, 2);
            }
            if (head == F.CubeRoot) {
                // Going through Surd makes the cube root of a negative real: CubeRoot(-27) = -3.
                return new Binary(SURD, node(ast.getAt(1)), new Const(3.0, 0.0));
            }
            int op = unaryOp(head);
            if (op >= 0) {
                return new Unary(op, node(ast.getAt(1)));
            }
        }
        throw new CompileException("unsupported: " + head);
    }

    private static int binaryOp(IExpr head) {
        if (head == F.Log) return LOG_BASE;
        if (head == F.ArcTan) return ATAN2;
        if (head == F.Mod) return MOD;
        if (head == F.Surd) return SURD;
        if (head == F.Max) return MAX;
        if (head == F.Min) return MIN;
        return -1;
    }

    private static final IExpr[] UNARY_HEADS = {F.Sin, F.Cos, F.Tan, F.Cot, F.Sec, F.Csc,
        F.ArcSin, F.ArcCos, F.ArcTan, F.ArcCot, F.ArcSec, F.ArcCsc, F.Sinh, F.Cosh, F.Tanh,
        F.Coth, F.Sech, F.Csch, F.ArcSinh, F.ArcCosh, F.ArcTanh, F.Log, F.Abs, F.Floor,
        F.Ceiling, F.Round, F.IntegerPart, F.FractionalPart, F.Sign, F.Re, F.Im, F.Conjugate,
        F.Arg, F.Gamma, F.Factorial};

    private static int unaryOp(IExpr head) {
        for (int i = 0; i < UNARY_HEADS.length; i++) {
            if (UNARY_HEADS[i] == head) {
                return i;
            }
        }
        return -1;
    }

    /** x, y, t and θ are the graph variables. */
    private static int slot(IExpr symbol) {
        String name = ((ISymbol) symbol).getSymbolName();
        if (name.equals("x")) return X;
        if (name.equals("y")) return Y;
        // θ shares the t slot, so parametric and polar expressions are evaluated the same way.
        if (name.equals("t") || name.equals("\u03b8")) return T;
        return -1;
    }

    private static boolean hasVariable(IExpr e) {
        return !e.isFree(x -> x.isSymbol() && slot(x) >= 0, false);
    }

    // ---------------------------------------------------------------------------------------
    // Equations

    /** Relations, in the order the longer spellings must be tried. */
    private static final String[] RELATIONS = {"<=", ">=", "\u2264", "\u2265", "<", ">", "="};
    private static final int NONE = -1, EQUAL = 6;

    /** One equation: lhs - rhs compared with 0, and for mode 1 its explicit branches. */
    static final class Equation {
        int relation = NONE;
        IExpr difference;
        Function function;
        /** Mode 1: y = f(x) branches when ofY, else x = g(y). */
        Function[] branches = new Function[0];
        boolean ofY = true;
        /** Mode 1: index of the last double of each branch in the last trace, and its side. */
        int[] branchEnds = new int[0];
        int[] branchCodes = new int[0];

        boolean isInequality() {
            return relation != NONE && relation != EQUAL;
        }

        /** Solve for x first: the equation was written as x = ... */
        boolean xFirst;

        /** Whether the inequality holds at the point. */
        boolean holds(double x, double y) {
            return GraphEngine.holds(relation, function.value(x, y, 0.0));
        }

        /** The pixel columns (y = f(x)) or rows (x = g(y)) along which the branches are sampled. */
        int samples(Window w) {
            return ofY ? w.width : w.height;
        }

        /** The branches' argument at pixel column or row i. */
        double arg(Window w, double i) {
            return ofY ? w.pixelToX(i) : w.pixelToY(i);
        }

        /** A branch's value at the argument. */
        double value(Function f, double arg) {
            return f.value(ofY ? arg : 0.0, ofY ? 0.0 : arg, 0.0);
        }
    }

    /**
     * Reads a relation such as "y=x^(2)", "x^(2)+y^(2)<4" or a bare "x^(2)" (read as y = x^(2)).
     * Returns null for an empty text or one that cannot be read.
     */
    static Equation relation(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        Equation eq = new Equation();
        String lhs = "y";
        String rhs = text;
        int depth = 0;
        outer:
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (depth == 0) {
                for (int r = 0; r < RELATIONS.length; r++) {
                    if (text.startsWith(RELATIONS[r], i)) {
                        eq.relation = r;
                        lhs = text.substring(0, i);
                        rhs = text.substring(i + RELATIONS[r].length());
                        break outer;
                    }
                }
            }
        }
        try {
            IExpr left = CalcEngIface.graphExpression(lhs);
            IExpr right = CalcEngIface.graphExpression(rhs);
            if (left == null || right == null) {
                return null;
            }
            // The difference is compared with 0. "x^(2)+y^(2)<4" becomes x^2+y^2-4 < 0, which
            // holds at (0, 0), where it is -4.
            eq.difference = CalcEngIface.graphEvaluate(F.Subtract(left, right));
            eq.function = compile(eq.difference);
            // Only a left side of exactly x makes x = g(y) the first choice in
            // solveCartesianTraces.
            eq.xFirst = lhs.trim().equals("x");
            // Text without a relation is the equation y = text.
            if (eq.relation == NONE) {
                eq.relation = EQUAL;
            }
            return eq;
        } catch (CompileException | RuntimeException e) {
            return null;
        }
    }

    /** A plain expression of t or θ (modes 2 and 3). */
    static Equation expression(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            IExpr e = CalcEngIface.graphExpression(text);
            if (e == null) {
                return null;
            }
            Equation eq = new Equation();
            // No relation is set, so isInequality is false for these.
            eq.difference = CalcEngIface.graphEvaluate(e);
            eq.function = compile(eq.difference);
            return eq;
        } catch (CompileException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Solves lhs - rhs = 0 for y (ofY) or x into explicit branches: linear and quadratic
     * equations in the variable directly from their coefficients, others with Symja's Solve.
     * Returns false when no branch can be stated, or the variable does not occur.
     */
    static boolean solve(Equation eq, boolean ofY) {
        ISymbol variable = F.symbol(ofY ? "y" : "x");
        // Cleared before any early return, so no branch of the other variable survives a failed
        // solve.
        eq.branches = new Function[0];
        eq.ofY = ofY;
        if (eq.difference.isFree(variable)) {
            return false;
        }
        ArrayList<IExpr> values = new ArrayList<IExpr>();
        IExpr c = CalcEngIface.graphEvaluate(F.CoefficientList(eq.difference, variable));
        if (CalcEngIface.graphEvaluate(F.PolynomialQ(eq.difference, variable)).isTrue()
            && c.isList() && (c.argSize() == 2 || c.argSize() == 3)) {
            IExpr c0 = c.getAt(1);
            IExpr c1 = c.getAt(2);
            if (c.argSize() == 2) {
                values.add(F.Times(F.CN1, c0, F.Power(c1, F.CN1)));
            } else {
                IExpr c2 = c.getAt(3);
                IExpr root = F.Sqrt(F.Subtract(F.Sqr(c1), F.Times(F.C4, c2, c0)));
                IExpr half = F.Power(F.Times(F.C2, c2), F.CN1);
                // Example for x^(2)+y^(2)-4 in y: c = {x^2-4, 0, 1}, giving branches
                // -sqrt(16-4x^2)/2 and +sqrt(16-4x^2)/2, the lower one first. For |x| > 2 both are
                // NaN.
                values.add(F.Times(F.Subtract(F.Negate(c1), root), half));
                values.add(F.Times(F.Plus(F.Negate(c1), root), half));
            }
        } else {
            IExpr solutions = CalcEngIface.graphEvaluate(
                F.TimeConstrained(F.Solve(F.Equal(eq.difference, F.C0), variable), F.ZZ(3)));
            if (!solutions.isList()) {
                return false;
            }
            for (int i = 1; i <= solutions.argSize(); i++) {
                IExpr solution = solutions.getAt(i);
                // Only solutions of the form {variable -> value} are kept.
                if (solution.isList() && solution.argSize() == 1 && solution.first().isRuleAST()) {
                    values.add(solution.first().second());
                }
            }
        }

        ArrayList<Function> branches = new ArrayList<Function>();
        for (IExpr value : values) {
            // A value that still holds the variable is implicit and cannot be sampled.
            if (!value.isFree(variable)) {
                continue;
            }
            try {
                branches.add(compile(value));
            } catch (CompileException e) {
                // a branch that cannot be evaluated is left out
            }
        }
        eq.branches = branches.toArray(new Function[branches.size()]);
        return eq.branches.length > 0;
    }

    // ---------------------------------------------------------------------------------------
    // The window of the graph view, mirrored from GraphView.computeScales and xToPixel.

    static final class Window {
        double xMin;
        double xRange;
        int width;
        double yMax;
        double yRange;
        int height;
        boolean logX;
        boolean logY;

        void set(double xMin, double xRange, int width, double yMax, double yRange, int height,
                 boolean logX, boolean logY) {
            this.xMin = xMin;
            this.xRange = xRange;
            this.width = width;
            this.yMax = yMax;
            this.yRange = yRange;
            this.height = height;
            this.logX = logX;
            this.logY = logY;
        }

        boolean same(Window w) {
            return xMin == w.xMin && xRange == w.xRange && width == w.width && yMax == w.yMax
                && yRange == w.yRange && height == w.height && logX == w.logX && logY == w.logY;
        }

        /**
         * Pixel 0 maps to xMin and pixel width-1 to xMin+xRange, so width must be at least 2.
         * Example: xMin -10, xRange 20, width 201 puts pixel 100 at 0. On a log axis the steps are
         * equal ratios and xMin must be positive.
         */
        double pixelToX(double px) {
            if (logX) {
                double a = Math.log10(xMin);
                double b = Math.log10(xMin + xRange);
                return Math.pow(10.0, a + (b - a) * px / (width - 1));
            }
            return xMin + xRange * px / (width - 1);
        }

        /**
         * Pixel 0 is the top row, at yMax, and values fall downward.
         */
        double pixelToY(double py) {
            if (logY) {
                double a = Math.log10(yMax);
                double b = Math.log10(yMax - yRange);
                return Math.pow(10.0, a + (b - a) * py / (height - 1));
            }
            return yMax - yRange * py / (height - 1);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Traces

    /** A growable array of doubles written into the caller's buffer while it is large enough. */
    static final class Trace {
        double[] data;
        int size;

        /**
         * The buffer is used until it is full. The caller must take the returned data, which may
         * be a new array, and read only size doubles.
         */
        Trace(double[] buf) {
            data = (buf == null) ? new double[0] : buf;
        }

        void add(double x, double y) {
            if (size + 2 > data.length) {
                double[] grown = new double[Math.max(64, data.length * 2)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            data[size++] = x;
            data[size++] = y;
        }
    }

    /**
     * Samples each branch of a mode-1 equation once per pixel column (y = f(x)) or row
     * (x = g(y)). Branches are separated by a NaN pair, and so are the two sides of a pole.
     * For an inequality in y the branches shaded below come first: the view joins a later group
     * to the spans by a point test below it, which for a disk must fall outside.
     */
    static double[] cartesianTrace(Equation eq, Window w, double[] buf, int[] lengths, int index) {
        Trace trace = new Trace(buf);
        int samples = eq.samples(w);
        int n = eq.branches.length;
        // Reallocated on each trace. Both arrays are indexed by position in order, not by branch,
        // and cartesianInequality reads them back.
        eq.branchEnds = new int[n];
        eq.branchCodes = new int[n];
        Function[] order = new Function[n];
        int first = 0;
        int last = n - 1;
        for (int b = 0; b < n; b++) {
            int code = eq.isInequality() ? side(eq, eq.branches[b], w) : 0;
            // Code 4 (shade below) fills from the front and all other codes from the back, so the
            // others come out in reverse order. For an equation every code is 0.
            if (code == 4) {
                eq.branchCodes[first] = code;
                order[first++] = eq.branches[b];
            } else {
                eq.branchCodes[last] = code;
                order[last--] = eq.branches[b];
            }
        }

        for (int b = 0; b < n; b++) {
            if (b > 0) {
                trace.add(Double.NaN, Double.NaN);
            }
            Function f = order[b];
            double lastArg = Double.NaN;
            double lastValue = Double.NaN;
            for (int i = 0; i < samples; i++) {
                double arg = eq.arg(w, i);
                double value = eq.value(f, arg);
                // range is the visible span of the axis that the values lie on.
                if (isPole(eq, f, lastArg, lastValue, arg, value, eq.ofY ? w.yRange : w.xRange)) {
                    trace.add(Double.NaN, Double.NaN);
                }
                if (eq.ofY) {
                    trace.add(arg, value);
                } else {
                    trace.add(value, arg);
                }
                lastArg = arg;
                lastValue = value;
            }
            // The index of the y of the branch's last pair, in both orientations.
            eq.branchEnds[b] = trace.size - 1;
        }

        lengths[index] = trace.size;
        return trace.data;
    }

    /**
     * A jump larger than the window whose midpoint value lies outside the two ends is a pole, as
     * in tan(x), and the two sides must not be joined.
     */
    private static boolean isPole(Equation eq, Function f, double a0, double v0, double a1,
                                  double v1, double range) {
        // Example tan(x) with yRange 20: 100 followed by -100 jumps 200 > 20 and the midpoint lies
        // far outside, so a NaN pair goes between them. A steep but continuous jump has its
        // midpoint between the ends and stays joined.
        if (Double.isNaN(v0) || Double.isNaN(v1) || Double.isInfinite(v0) || Double.isInfinite(v1)
            || Math.abs(v1 - v0) <= range) {
            return false;
        }
        double mid = 0.5 * (a0 + a1);
        double vm = eq.value(f, mid);
        return !(vm >= Math.min(v0, v1) && vm <= Math.max(v0, v1));
    }

    /**
     * The shading groups of a mode-1 inequality as triples (v0, v1, code). First the runs of
     * columns (code 5, x from v0 to v1) or rows (code 2, y from v0 down to v1) where no branch
     * is real and the relation holds; then one group per branch of the last trace, whose v1 is the
     * index of the branch's last double: code 3 fills above the curve, 4 below, 0 right, 1 left.
     */
    static double[] cartesianInequality(Equation eq, Window w, int[] counts, int index) {
        if (!eq.isInequality()) {
            counts[index] = 0;
            return new double[0];
        }
        ArrayList<double[]> groups = new ArrayList<double[]>();
        int samples = eq.samples(w);
        int runStart = -1;
        // i runs one past the last sample so that a run reaching the edge is closed.
        for (int i = 0; i <= samples; i++) {
            boolean open = false;
            if (i < samples) {
                double arg = eq.arg(w, i);
                boolean anyReal = false;
                for (Function f : eq.branches) {
                    double v = eq.value(f, arg);
                    if (!Double.isNaN(v)) {
                        anyReal = true;
                        break;
                    }
                }
                open = !anyReal && (eq.ofY ? eq.holds(arg, w.pixelToY((w.height - 1) / 2.0))
                    : eq.holds(w.pixelToX((w.width - 1) / 2.0), arg));
            }
            if (open && runStart < 0) {
                runStart = i;
            } else if (!open && runStart >= 0) {
                if (eq.ofY) {
                    groups.add(new double[] {w.pixelToX(runStart), w.pixelToX(i - 1), 5});
                } else {
                    groups.add(new double[] {w.pixelToY(runStart), w.pixelToY(i - 1), 2});
                }
                runStart = -1;
            }
        }

        // v0 is 0 and unused. v1 comes from branchEnds of the last getCartesianTrace, so the trace
        // must be made first for the same window; the length check covers a trace that was reset.
        for (int b = 0; b < eq.branches.length && b < eq.branchEnds.length; b++) {
            groups.add(new double[] {0, eq.branchEnds[b], eq.branchCodes[b]});
        }

        double[] triples = new double[groups.size() * 3];
        for (int g = 0; g < groups.size(); g++) {
            System.arraycopy(groups.get(g), 0, triples, g * 3, 3);
        }
        // A count of doubles, three per group.
        counts[index] = triples.length;
        return triples;
    }

    /**
     * The side of a branch where the relation holds, tested just off its middle real point (its
     * ends may touch another branch, as a circle's halves do).
     */
    private static int side(Equation eq, Function f, Window w) {
        int samples = eq.samples(w);
        int[] real = new int[samples];
        int count = 0;
        for (int i = 0; i < samples; i++) {
            double arg = eq.arg(w, i);
            double v = eq.value(f, arg);
            if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                real[count++] = i;
            }
        }
        if (count == 0) {
            return eq.ofY ? 3 : 0;
        }
        // The middle real sample keeps away from the ends, where for example a circle's halves
        // meet.
        double arg = eq.arg(w, real[count / 2]);
        double v = eq.value(f, arg);
        if (eq.ofY) {
            // The offset is a thousandth of the range, so yRange 20 tests 0.02 above the curve. On
            // a log axis it is a thousandth of the value instead.
            double d = (w.logY ? Math.abs(v) : w.yRange) * 1e-3;
            return eq.holds(arg, v + d) ? 3 : 4;
        }
        double d = (w.logX ? Math.abs(v) : w.xRange) * 1e-3;
        return eq.holds(v + d, arg) ? 0 : 1;
    }

    /** Parametric and polar traces: one pair per step of t from tMin, and one at tMax. */
    static double[] parametricTrace(Function fx, Function fy, boolean polar, double factor,
                                    double tMin, double tMax, double tStep, double[] buf,
                                    int[] lengths, int index) {
        Trace trace = new Trace(buf);
        if (tStep > 0 && fx != null && (polar || fy != null)) {
            // The last step ends on tMax, so that a full turn closes the curve
            long steps = (long) Math.ceil((tMax - tMin) / tStep - 1e-9);
            for (long k = 0; k <= steps; k++) {
                double t = Math.min(tMin + k * tStep, tMax);
                if (polar) {
                    // r sees θ in the trig unit; factor converts only the angle given to cos and
                    // sin.
                    double r = fx.value(0.0, 0.0, t);
                    double theta = t * factor;
                    trace.add(r * Math.cos(theta), r * Math.sin(theta));
                } else {
                    trace.add(fx.value(0.0, 0.0, t), fy.value(0.0, 0.0, t));
                }
            }
        }
        lengths[index] = trace.size;
        return trace.data;
    }

    // ---------------------------------------------------------------------------------------
    // Mode 4: lines by marching squares on a grid of cell = 8 >> pass pixels.

    /** F sampled on the grid of the last call, kept for the second call of the same pass. */
    static final class Grid {
        int pass = -1;
        final Window window = new Window();
        int cell;
        int columns;
        int rows;
        double[] values;
    }

    /** Returns null when the thread was interrupted. */
    static Grid grid(Equation eq, Grid grid, int pass, Window w) {
        // Reused only for the same pass and an exactly equal window, so the boundary and area of
        // one pass share the samples. setCartesianAllExpression drops it when the equation
        // changes.
        if (grid != null && grid.pass == pass && grid.window.same(w)) {
            return grid;
        }
        // Pass 0 samples every 8th pixel, then every 4th and 2nd, and every pixel from pass 3 on.
        int cell = Math.max(1, 8 >> pass);
        // ceil((width-1)/cell)+1 columns, with the last one clamped to the edge: width 100 and
        // cell 8 give 14 columns, the last at pixel 99 rather than 104.
        int columns = (w.width - 1 + cell - 1) / cell + 1;
        int rows = (w.height - 1 + cell - 1) / cell + 1;
        double[] values = new double[columns * rows];
        for (int j = 0; j < rows; j++) {
            // Only passes after 0 can be cancelled; pass 0 always completes.
            if (pass > 0 && Thread.currentThread().isInterrupted()) {
                return null;
            }
            double y = w.pixelToY(Math.min(j * cell, w.height - 1));
            for (int i = 0; i < columns; i++) {
                double x = w.pixelToX(Math.min(i * cell, w.width - 1));
                values[j * columns + i] = eq.function.value(x, y, 0.0);
            }
        }
        Grid g = new Grid();
        g.pass = pass;
        g.window.set(w.xMin, w.xRange, w.width, w.yMax, w.yRange, w.height, w.logX, w.logY);
        g.cell = cell;
        g.columns = columns;
        g.rows = rows;
        g.values = values;
        return g;
    }

    /** A growable float array for line segments. */
    static final class Lines {
        float[] data;
        int size;

        Lines(float[] buf) {
            data = (buf == null) ? new float[0] : buf;
        }

        void add(float x0, float y0, float x1, float y1) {
            if (size + 4 > data.length) {
                float[] grown = new float[Math.max(64, data.length * 2)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            data[size++] = x0;
            data[size++] = y0;
            data[size++] = x1;
            data[size++] = y1;
        }
    }

    /**
     * The curve lhs = rhs in pixels: in each cell whose corners change sign, the crossings on its
     * edges are joined. A sign change across a pole, where the value in the middle of the edge is
     * larger than at its ends, is no crossing.
     */
    static Lines boundary(Equation eq, Grid g, Window w, Lines lines) {
        int n = g.columns;
        for (int j = 0; j + 1 < g.rows; j++) {
            if (g.pass > 0 && Thread.currentThread().isInterrupted()) {
                return null;
            }
            float y0 = Math.min(j * g.cell, w.height - 1);
            float y1 = Math.min((j + 1) * g.cell, w.height - 1);
            for (int i = 0; i + 1 < n; i++) {
                float x0 = Math.min(i * g.cell, w.width - 1);
                float x1 = Math.min((i + 1) * g.cell, w.width - 1);
                // Corners go clockwise from the top left: a top-left, b top-right, c bottom-right,
                // d bottom-left. Row j+1 is lower on screen.
                double a = g.values[j * n + i];
                double b = g.values[j * n + i + 1];
                double c = g.values[(j + 1) * n + i + 1];
                double d = g.values[(j + 1) * n + i];
                // A cell with an undefined corner draws nothing.
                if (Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(c) || Double.isNaN(d)) {
                    continue;
                }
                // Crossings on the top, right, bottom and left edges
                float[] px = new float[4];
                float[] py = new float[4];
                int found = 0;
                // Zero counts as non-negative, so a value exactly on the curve takes the sign of
                // the positives.
                if ((a < 0) != (b < 0)) {
                    // A pole on any edge drops the whole cell, and continue moves on to the next
                    // cell.
                    if (isEdgePole(eq, w, x0, y0, x1, y0, a, b)) continue;
                    // Linear interpolation: a = -1 and b = 3 put the crossing a quarter of the way
                    // from x0.
                    px[found] = x0 + (float) (a / (a - b)) * (x1 - x0);
                    py[found++] = y0;
                }
                if ((b < 0) != (c < 0)) {
                    if (isEdgePole(eq, w, x1, y0, x1, y1, b, c)) continue;
                    px[found] = x1;
                    py[found++] = y0 + (float) (b / (b - c)) * (y1 - y0);
                }
                if ((c < 0) != (d < 0)) {
                    if (isEdgePole(eq, w, x1, y1, x0, y1, c, d)) continue;
                    px[found] = x1 + (float) (c / (c - d)) * (x0 - x1);
                    py[found++] = y1;
                }
                if ((d < 0) != (a < 0)) {
                    if (isEdgePole(eq, w, x0, y1, x0, y0, d, a)) continue;
                    px[found] = x0;
                    py[found++] = y1 + (float) (d / (d - a)) * (y0 - y1);
                }
                // Sign changes come in pairs, so found is 0, 2 or 4. Four crossings are joined
                // first with second and third with fourth, without sampling the centre.
                if (found >= 2) {
                    lines.add(px[0], py[0], px[1], py[1]);
                }
                if (found == 4) {
                    lines.add(px[2], py[2], px[3], py[3]);
                }
            }
        }
        return lines;
    }

    private static boolean isEdgePole(Equation eq, Window w, float x0, float y0, float x1,
                                      float y1, double a, double b) {
        double m = eq.function.value(w.pixelToX((x0 + x1) / 2.0), w.pixelToY((y0 + y1) / 2.0), 0.0);
        // Example 1/x: ends -2 and 2 with a huge midpoint make a pole. For x itself, ends -2 and 2
        // with 0 midway make a crossing.
        return Double.isNaN(m) || Math.abs(m) > Math.max(Math.abs(a), Math.abs(b));
    }

    /**
     * The area where the inequality holds, as one horizontal line per pixel row: each grid point
     * stands for the cell around it.
     */
    static Lines area(Equation eq, Grid g, Window w, Lines lines) {
        int n = g.columns;
        int half = g.cell / 2;
        for (int j = 0; j < g.rows; j++) {
            if (g.pass > 0 && Thread.currentThread().isInterrupted()) {
                return null;
            }
            // Grid row j covers pixel rows j*cell - half to j*cell - half + cell - 1: cell 8 and j
            // = 2 cover rows 12 to 19, clamped to the view.
            int rowTop = Math.max(0, j * g.cell - half);
            int rowBottom = Math.min(w.height - 1, j * g.cell - half + g.cell - 1);
            int i = 0;
            while (i < n) {
                if (!holds(eq.relation, g.values[j * n + i])) {
                    i++;
                    continue;
                }
                int start = i;
                while (i < n && holds(eq.relation, g.values[j * n + i])) {
                    i++;
                }
                float left = Math.max(0, start * g.cell - half);
                // A run ends half a cell past its last point: cell 8 with last point i-1 = 3 gives
                // right = 28. With cell 1 the line reaches one pixel past the last point, clamped.
                float right = Math.min(w.width - 1, (i - 1) * g.cell - half + g.cell);
                for (int row = rowTop; row <= rowBottom; row++) {
                    lines.add(left, row, right, row);
                }
            }
        }
        return lines;
    }

    /**
     * The codes are RELATIONS indices: 0 and 2 are ≤, 1 and 3 are ≥, 4 is < and 5 is >. Equality
     * and NONE never hold.
     */
    private static boolean holds(int relation, double f) {
        switch (relation) {
            case 0:
            case 2:
                return f <= 0.0;
            case 1:
            case 3:
                return f >= 0.0;
            case 4:
                return f < 0.0;
            case 5:
                return f > 0.0;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // The state behind CalcEngIface's graph members, one slot per equation index.

    private static final int SLOTS = 16;
    /**
     * Equation indices must be below SLOTS.
     */
    private static final Equation[] cartesian = new Equation[SLOTS];
    private static final Equation[] parametricX = new Equation[SLOTS];
    private static final Equation[] parametricY = new Equation[SLOTS];
    private static final Equation[] polar = new Equation[SLOTS];
    private static final Equation[] cartesianAll = new Equation[SLOTS];
    private static final Grid[] grids = new Grid[SLOTS];
    private static final Window cartesianWindow = new Window();
    private static final Window cartesianAllWindow = new Window();
    private static final Window regressionWindow = new Window();

    static void setCartesianExpression(int eq, String expr) {
        // Parsing and compiling run outside LOCK and only the store is locked, so a slow parse
        // does not block graph calls from the other thread.
        Equation e = relation(expr);
        synchronized (LOCK) {
            // The new equation has no branches until solveCartesianTraces runs.
            cartesian[eq] = e;
        }
    }

    static void setParametricExpression(int eq, boolean isX, String expr) {
        Equation e = expression(expr);
        synchronized (LOCK) {
            if (isX) {
                parametricX[eq] = e;
            } else {
                parametricY[eq] = e;
            }
        }
    }

    static void setPolarExpression(int eq, String expr) {
        Equation e = expression(expr);
        synchronized (LOCK) {
            polar[eq] = e;
        }
    }

    static void setCartesianAllExpression(int eq, String expr) {
        Equation e = relation(expr);
        synchronized (LOCK) {
            cartesianAll[eq] = e;
            // Dropped so that a grid of the old equation is not reused for the same pass and
            // window.
            grids[eq] = null;
        }
    }

    /**
     * Mode 1: 0 for the graph, y = f(x) if it can be stated, else x = g(y) (x first for an
     * equation written x = ...); 1 for the table by x, y = f(x) only; 2 for the table by y,
     * x = g(y) only.
     */
    static void solveCartesianTraces(int target) {
        synchronized (LOCK) {
            for (Equation e : cartesian) {
                if (e == null) {
                    continue;
                }
                if (target == 1) {
                    solve(e, true);
                } else if (target == 2) {
                    solve(e, false);
                } else if (!solve(e, !e.xFirst)) {
                    solve(e, e.xFirst);
                }
            }
        }
    }

    static boolean haveTrigFunction(boolean all) {
        synchronized (LOCK) {
            for (Equation e : all ? cartesianAll : cartesian) {
                if (e != null
                    && !e.difference.isFree(x -> x.isAST() && CalcEngIface.isTrig(x.head()), false)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Mode 1: whether the equation is traced along x (y = f(x)), else along y (x = g(y)). */
    static boolean isCartesianTracedAlongX(int eq) {
        synchronized (LOCK) {
            // An unset equation counts as traced along x.
            return cartesian[eq] == null || cartesian[eq].ofY;
        }
    }

    static boolean isCartesianAllInequality(int eq) {
        synchronized (LOCK) {
            return cartesianAll[eq] != null && cartesianAll[eq].isInequality();
        }
    }

    static void resetCartesianPoints(double xMin, double xRange, int width, double yMax,
                                     double yRange, int height, boolean logX, boolean logY) {
        synchronized (LOCK) {
            cartesianWindow.set(xMin, xRange, width, yMax, yRange, height, logX, logY);
        }
    }

    static double[] getCartesianTrace(int eq, double[] buf, int[] lengths) {
        synchronized (LOCK) {
            if (cartesian[eq] == null || cartesianWindow.width < 2 || cartesianWindow.height < 2) {
                lengths[eq] = 0;
                // Clearing the branch data keeps getCartesianInequality from adding groups of a
                // stale trace.
                if (cartesian[eq] != null) {
                    cartesian[eq].branchEnds = new int[0];
                    cartesian[eq].branchCodes = new int[0];
                }
                return buf;
            }
            return cartesianTrace(cartesian[eq], cartesianWindow, buf, lengths, eq);
        }
    }

    static double[] getCartesianInequality(int eq, double[] buf, int[] counts) {
        synchronized (LOCK) {
            if (cartesian[eq] == null || cartesianWindow.width < 2 || cartesianWindow.height < 2) {
                counts[eq] = 0;
                return buf;
            }
            return cartesianInequality(cartesian[eq], cartesianWindow, counts, eq);
        }
    }

    /** px, py are pixels of the last resetCartesianPoints window. */
    static boolean testCartesianInequalityPoint(int eq, double px, double py) {
        synchronized (LOCK) {
            Equation e = cartesian[eq];
            return e != null && e.isInequality()
                && e.holds(cartesianWindow.pixelToX(px), cartesianWindow.pixelToY(py));
        }
    }

    static double[] getParametricTrace(int eq, double tMin, double tMax, double tStep,
                                       double[] buf, int[] lengths) {
        synchronized (LOCK) {
            Equation x = parametricX[eq];
            Equation y = parametricY[eq];
            return parametricTrace(x == null ? null : x.function, y == null ? null : y.function,
                false, 1.0, tMin, tMax, tStep, buf, lengths, eq);
        }
    }

    /** θ runs in the trig unit; the pairs are Cartesian. */
    static double[] getPolarTrace(int eq, double thetaMin, double thetaMax, double thetaStep,
                                  double[] buf, int[] lengths) {
        synchronized (LOCK) {
            int unit = CalcEngIface.graphTrigUnit();
            // π/180 and π/200 turn degrees and gradians into radians; any other unit takes θ as
            // radians.
            double factor = (unit == 1) ? Math.PI / 180.0 : (unit == 2) ? Math.PI / 200.0 : 1.0;
            Equation r = polar[eq];
            return parametricTrace(r == null ? null : r.function, null, true, factor, thetaMin,
                thetaMax, thetaStep, buf, lengths, eq);
        }
    }

    static void resetCartesianAllBounds(double xMin, double xRange, int width, double yMax,
                                        double yRange, int height) {
        synchronized (LOCK) {
            cartesianAllWindow.set(xMin, xRange, width, yMax, yRange, height, false, false);
        }
    }

    /**
     * The pixel segments of a mode-4 equation: the curve when boundary, else the area lines of
     * an inequality. A negative count means the pass was cancelled. Passes after 0 run on the
     * render thread and always get a new array, as the view may be drawing the old one.
     */
    static float[] getCartesianAllLines(int eq, int pass, boolean boundary, float[] buf,
                                        int[] counts) {
        synchronized (LOCK) {
            Equation e = cartesianAll[eq];
            Window w = cartesianAllWindow;
            // Area lines exist only for inequalities.
            if (e == null || w.width < 2 || w.height < 2 || (!boundary && !e.isInequality())) {
                counts[eq] = 0;
                return buf;
            }
            Grid g = grid(e, grids[eq], pass, w);
            if (g == null) {
                // -1 leaves grids[eq] as it was, so the pass can be asked for again.
                counts[eq] = -1;
                return buf;
            }
            grids[eq] = g;
            // Only pass 0 writes into the caller's buffer; later passes start a fresh array.
            Lines lines = new Lines(pass == 0 ? buf : null);
            lines = boundary ? boundary(e, g, w, lines) : area(e, g, w, lines);
            if (lines == null) {
                counts[eq] = -1;
                return buf;
            }
            counts[eq] = lines.size;
            return lines.data;
        }
    }

    static void resetRegressionPoints(double xMin, double xRange, int width, boolean logX) {
        synchronized (LOCK) {
            // Only the x mapping is used, so the y fields stay at 0.
            regressionWindow.set(xMin, xRange, width, 0.0, 0.0, 0, logX, false);
        }
    }

    /** (x, y) of the fitted curve once per pixel column; NaN where it is undefined. */
    static double[] getRegressionTrace(double[] buf, int[] lengths) {
        synchronized (LOCK) {
            Trace trace = new Trace(buf);
            // When the fit is not ready the trace is empty.
            int width = CalcEngIface.graphRegressionReady() ? regressionWindow.width : 0;
            for (int i = 0; i < width; i++) {
                double x = regressionWindow.pixelToX(i);
                trace.add(x, CalcEngIface.graphRegressionValue(x));
            }
            lengths[0] = trace.size;
            return trace.data;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tables: k (the values of a row), then k values for each row r, at start + r * step. The
    // count is 1 + rows * k, or 0 when the equation gives no column.

    /** Mode 1: the y of each branch at x when xFirst, else the x of each branch at y. */
    static double[] getCartesianTablePoints(int eq, double start, double step, int rows,
                                            boolean xFirst, double[] buf, int[] counts) {
        synchronized (LOCK) {
            // The branches must come from the matching solve: solveCartesianTraces(1) for xFirst,
            // else 2. The argument goes only into the X or Y slot.
            Function[] columns = (cartesian[eq] == null) ? new Function[0] : cartesian[eq].branches;
            return table(columns, xFirst ? X : Y, start, step, rows, buf, counts, eq);
        }
    }

    /** Mode 2: x(t) and y(t). */
    static double[] getParametricTablePoints(int eq, double start, double step, int rows,
                                             double[] buf, int[] counts) {
        synchronized (LOCK) {
            Equation x = parametricX[eq];
            Equation y = parametricY[eq];
            Function[] columns = (x == null || y == null) ? new Function[0]
                : new Function[] {x.function, y.function};
            return table(columns, T, start, step, rows, buf, counts, eq);
        }
    }

    /** Mode 3: r(θ), θ in the trig unit. */
    static double[] getPolarTablePoints(int eq, double start, double step, int rows,
                                        double[] buf, int[] counts) {
        synchronized (LOCK) {
            Equation r = polar[eq];
            Function[] columns = (r == null) ? new Function[0] : new Function[] {r.function};
            return table(columns, T, start, step, rows, buf, counts, eq);
        }
    }

    /** Mode 5: the fitted curve at x; writes counts[0]. */
    static double[] getRegressionTablePoints(double start, double step, int rows, double[] buf,
                                             int[] counts) {
        if (!CalcEngIface.graphRegressionReady()) {
            counts[0] = 0;
            return buf;
        }
        // There is a single column, so the first value is k = 1.
        int size = 1 + rows;
        double[] data = (buf != null && buf.length >= size) ? buf : new double[size];
        data[0] = 1;
        for (int r = 0; r < rows; r++) {
            data[1 + r] = CalcEngIface.graphRegressionValue(start + r * step);
        }
        counts[0] = size;
        return data;
    }

    private static double[] table(Function[] columns, int slot, double start, double step,
                                  int rows, double[] buf, int[] counts, int index) {
        int k = columns.length;
        if (k == 0) {
            counts[index] = 0;
            return buf;
        }
        // Example: rows 3 and k 2 give 7 doubles: 2, then (c0, c1) for each row.
        int size = 1 + rows * k;
        double[] data = (buf != null && buf.length >= size) ? buf : new double[size];
        // Only the row's slot is set; the others stay 0.
        double[] vars = new double[3];
        data[0] = k;
        for (int r = 0; r < rows; r++) {
            // Multiplied rather than summed, so rounding does not build up along the rows.
            vars[slot] = start + r * step;
            for (int c = 0; c < k; c++) {
                data[1 + r * k + c] = columns[c].value(vars[X], vars[Y], vars[T]);
            }
        }
        counts[index] = size;
        return data;
    }
}

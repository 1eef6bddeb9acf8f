/*
 * Turns an encoded formula string into a MathRow of display views, with nested views such as
 * DivideView, RootView, ExponentView and MatrixView built from sub-rows. buildFormula either shows
 * every character literally or fills the two static lookup tables and starts parseSequence at
 * index 0. parseSequence walks the string one character at a time, handing digit runs to
 * parseNumber and '@' names to parseFunction, which calls parseSequence again for each
 * backquote-ended operand and so builds the nesting. Every step returns the index where scanning
 * resumes, and callers chain on that index, usually adding one to skip a delimiter. Decimal marks,
 * digit grouping and the argument separator are read from SettingsActivity while parsing.
 */
package com.talvovia.builder;

import android.content.Context;

import com.talvovia.calculator.StringIds;
import com.talvovia.util.ParseResult;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.ArgItem;
import com.talvovia.view.BaseView;
import com.talvovia.view.BracketView;
import com.talvovia.view.DifferentialView;
import com.talvovia.view.DivideView;
import com.talvovia.view.ExponentView;
import com.talvovia.view.IntegralView;
import com.talvovia.view.LogBracketView;
import com.talvovia.view.MathRow;
import com.talvovia.view.MatrixView;
import com.talvovia.view.MemoryView;
import com.talvovia.view.PolynomialDivisionView;
import com.talvovia.view.PunctuationView;
import com.talvovia.view.RootView;
import com.talvovia.view.StringView;
import com.talvovia.view.TransposeView;

import java.util.ArrayList;
import java.util.TreeMap;

// Converts an encoded formula string into a formula composed of MathRow and BaseView objects.

public class FormulaParser {
    // TreeMap is part of the Java Collections framework.
    // The Map in the next statement associates a String description of the function to
    // a numeric code that represents the function.
    static final TreeMap functionCodes = new TreeMap();
    /**
     * Maps the key text in a LOC template's first field to an Android string resource id; filled
     * once by initResourceIds and read only by parseTemplate, where a key that is absent yields
     * empty text.
     */
    private static final TreeMap resourceIds = new TreeMap();

    // *****************************************************************************************
    // This is the method that external classes call when they need to convert a control string
    // to a tree of objects of type MathRow, BaseView, etc.
    // context - context in the Android sense needed for creating and initializing view objects.
    // fn - the encoded formula string.
    // groupLen - specifies the groups of digits that are separated by a comma (or dot)
    // depending on the user preference for the digit grouping.
    // simple - when true, every character of fn is shown as it is.
    public static MathRow buildFormula(Context context, String fn, int groupLen, boolean simple){
        MathRow formula;
        // Simple mode skips all parsing, so a backquote, an '@' or a digit each becomes its own
        // PunctuationView, and the lookup tables are not filled on this path.
        if(simple){
            formula = new MathRow(context);
            int len = fn.length();
            for (int i = 0; i < len; i++)
                formula.addAtEnd(new PunctuationView(context, fn.charAt(i), false));
            return formula;
        }
        // Both tables must be filled before parsing, because parseFunction and parseTemplate read
        // them directly; each init call does nothing once its table is non-empty.
        initFunctionCodes();
        initResourceIds();
        ParseResult pr;
        try {
            // A space terminator never equals ',' or ')', so at the top level commas are drawn as
            // separators and every ')' is drawn; only a backquote or the end of the string stops
            // the scan.
            pr = parseSequence(context, fn, 0, groupLen, ' ');
        } catch (StackOverflowError e) {
            // Each '@' operand nests another parseSequence call, so a deeply nested string can
            // exhaust the stack; the whole formula then becomes an empty row rather than a partial
            // one.
            pr = new ParseResult(0, new MathRow(context));
        }
        // The index in pr.first is dropped, so a top-level backquote ends the formula and any text
        // after it is not shown.
        formula = (MathRow)pr.second;
        return formula;
    }

// **********************************************************************************************
// A sequence continues until we come to its terminator (comma, right parenthesis) or a backquote.
// This method returns the parsed items combined into a MathRow.
// This method works recursively.  When it encounters a function ('@' followed by the name),
// all arguments to the function are returned together as a sub-expression.
// context - context in the Android sense needed for creating and initializing view objects.
// str  The encoded string
// ix  Index into the string pointing to the first character of the sequence
// groupLen  Specifies the digit group size user preference
// terminator The character which signals the end of the sequence
private static ParseResult parseSequence(Context context, String str, int ix, int groupLen, char terminator){
    char c;
    MathRow expr = new MathRow(context);
    // level counts openings since this sequence began, but only when the terminator is ')'; a ')'
    // ends the sequence only when it takes level below zero. Example with terminator ')' on
    // "(x)y)": '(' makes 1, the first ')' makes 0 and is drawn, the second makes -1 and returns
    // pointing at it.
    int level = 0;
    // Running off the end is a normal exit; the returned index then equals the length, or is one
    // past it after a quote that is never closed.
    while(ix < str.length()){
        c = str.charAt(ix);
        switch(c){
            case '\t':
                // A tab adds no view; it only raises the row's spacing level, and several tabs
                // raise it several times.
                expr.increaseSpacingLevel();
                ++ix;
                break;
            case '"':   // Quoted text up to the closing quote
                // With no closing quote, end stops at the length, so the rest of the string
                // becomes the text and ix lands one past the end, which ends the loop.
                int end = ix + 1;
                while(end < str.length() && str.charAt(end) != '"')
                    ++end;
                // The quoted text becomes a single StringView, without the surrounding quotes;
                // "dotprod" stands for the dot product operator.
                String quoted = str.substring(ix + 1, end);
                if(quoted.equals("dotprod"))
                    expr.addAtEnd(new PunctuationView(context, '\u00b7', false));
                else
                    expr.addAtEnd(new StringView(context, quoted));
                // Adding one steps over the closing quote.
                ix = end + 1;
                break;
            case 'M':
                // The single character after 'M' is read as a digit offset from '0'; an 'M' at the
                // very end adds nothing but still advances ix.
                if(++ix < str.length())
                    expr.addAtEnd(new MemoryView(context, str.charAt(ix) - '0'));
                ++ix;
                break;
            case '@':   // Function
                // parseFunction returns the index after everything it consumed; a null view means
                // nothing is added, though the index has still moved.
                ParseResult pr = parseFunction(context, str, ix, groupLen);
                ix = (Integer)pr.first;
                if(pr.second == null)
                    break;
                // A MathRow result, as from ORIG, RESULT or a determinant matrix, is spliced in
                // flat instead of nested.
                if(pr.second instanceof MathRow){
                    MathRow subtree = (MathRow)pr.second;
                    // Children are taken from the front one at a time and detached from the
                    // subtree before joining expr, which keeps their order.
                    while(subtree.childCount() > 0) {
                        BaseView subtreePart = subtree.getChild(0);
                        subtree.removeChild(0);
                        expr.addAtEnd(subtreePart);
                    }
                } else {
                    // While reading up to ')', an ArgItem of kind 0 returned here is counted like
                    // '(' so that its matching ')' does not end this sequence early.
                    if(terminator == ')' && pr.second instanceof ArgItem)
                        if(((ArgItem)(pr.second)).getKind() == 0)
                            ++level;
                    expr.addAtEnd((BaseView)pr.second);
                }
                break;
            case '`':
                // ix is left on the backquote itself; every caller that resumes after it adds one.
                return new ParseResult(ix, expr);  // At end of top list
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
            case '.':
            case 'A': case 'B': case 'C': case 'D':
            case 'E': case 'F':
                // parseNumber consumes the whole run of digits, decimal points and the letters A
                // to F and returns the index of the first other character.
                ix = parseNumber(context, expr, str, ix, groupLen);
                break;
            case '-':
                expr.addAtEnd(new PunctuationView(context, '\u2212', false));
                ix++;
                break;
            case '*':
                expr.addAtEnd(new PunctuationView(context, '\u00d7', false));
                ++ix;
                break;
            case 'd':
                expr.addAtEnd(new DifferentialView(context));
                ++ix;
                break;
            case 'p':   // pi
                expr.addAtEnd(new PunctuationView(context, '\u03c0', false));
                ++ix;
                break;
            case '|':
                // The bar uses family 4 with side 2, so the same view is made whether the bar
                // opens or closes.
                expr.addAtEnd(new BracketView(context, null, 4, 2));
                ++ix;
                break;
            case 'x':   // variable names, f(x), etc.
            case 'y':
            case 'z':
            case 'a':
            case 'b':
            case 'c':
            case 'f':
            case 'g':
            case 'h':
            case 't':
                // Only these ten lowercase letters take this path with the flag set to true; any
                // other letter without its own case, such as 'e' or 'i', reaches the default case
                // with the flag false.
                expr.addAtEnd(new PunctuationView(context, c, true));
                ++ix;
                break;
            case ',':
                // When this sequence reads up to a comma, the comma ends it and is left for the
                // caller; otherwise it is drawn as the separator chosen in settings: 1 gives ';',
                // 2 gives ':', any other value ','.
                if(terminator == c)
                    return new ParseResult(ix, expr);
                int type;
                switch(SettingsActivity.getFuncArgSeparator()){
                    case 1: type = ';'; break;
                    case 2: type = ':'; break;
                    default: type = ',';
                }
                expr.addAtEnd(new PunctuationView(context, type, false));
                ++ix;
                break;
            case '(':
                // Only sequences ending at ')' track nesting; with any other terminator '(' and
                // ')' are simply drawn.
                if(terminator == ')')
                    ++level;
                // The third BracketView argument picks the bracket family (0 parentheses, 1
                // braces, 2 floor, 3 ceiling, 4 the bar) and the fourth its side, 0 for left and 1
                // for right.
                expr.addAtEnd(new BracketView(context, null, 0, 0));
                ++ix;
                break;
            case ')':
                if(terminator == c){
                    --level;
                    // The ending ')' is not added to expr and ix stays on it, so the caller
                    // decides whether to consume it, as the det case does.
                    if(level < 0)
                        return new ParseResult(ix, expr);
                }
                expr.addAtEnd(new BracketView(context, null, 0, 1));
                ++ix;
                break;
                // Next: Braces
            case '{':
                expr.addAtEnd(new BracketView(context, null, 1, 0));
                ++ix;
                break;
            case '}':
                expr.addAtEnd(new BracketView(context, null, 1, 1));
                ++ix;
                break;
                // Left floor function
            case '\u230a':
                expr.addAtEnd(new BracketView(context, null, 2, 0));
                ++ix;
                break;
                // Right floor function
            case '\u230b':
                expr.addAtEnd(new BracketView(context, null, 2, 1));
                ++ix;
                break;
                // Left ceil function
            case '\u2308':
                expr.addAtEnd(new BracketView(context, null, 3, 0));
                ++ix;
                break;
                // Right ceil function
            case '\u2309':
                expr.addAtEnd(new BracketView(context, null, 3, 1));
                ++ix;
                break;
            default:
                // Any character without its own case, including operators such as '+' and '=', is
                // drawn as itself.
                expr.addAtEnd(new PunctuationView(context, c, false));
                ++ix;
        }
    }
    return new ParseResult(ix, expr);
}

// startIndex is the first character of the string composed of digits, letters, and decimal point
// Returns index of first character not part of the number
private static int parseNumber(Context context, MathRow container, String str,
        int startIndex, int groupLen){
    // Comma is the grouping mark for setting 2, which the switch below leaves unchanged.
    int grpSeparator = ',';
    ArrayList itemsList = new ArrayList();
    // decimalIndex marks where digit grouping stops: the first decimal point or, when groupLen is
    // 3, an 'E' that comes before any point; -1 means the run has neither, and grouping then runs
    // to the end of the number.
    int decimalIndex = -1;
    int ix;
    scan:
    for(ix = startIndex; ix < str.length(); ++ix){
        char c = str.charAt(ix);
        switch(c){
            case '.':
                // The encoded decimal point is always '.'; setting 0 keeps it and any other value
                // draws ','.
                int decimalValue = SettingsActivity.getDecimalMark() == 0 ? '.' : ',';
                itemsList.add(new PunctuationView(context, decimalValue, false));
                // Only the first point sets the grouping limit; later points are still drawn.
                if(decimalIndex < 0)
                    decimalIndex = ix;
                break;
            case 'E':
                // With any other groupLen, 'E' does not limit grouping and is grouped like the
                // other characters.
                if(groupLen == 3 && decimalIndex < 0)
                    decimalIndex = ix;
                // fall through: the exponent letter is shown like a digit
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
            case 'A': case 'B': case 'C': case 'D': case 'F':
                itemsList.add(new PunctuationView(context, c, false));
                break;
            default:
                // The labeled break leaves the for loop, not just the switch, with ix on the first
                // character outside the number.
                break scan;  // Next character is not part of number
        }
    }
    switch (SettingsActivity.getDigitGrouping()){
        case 1: grpSeparator = ' '; break;
        case 2: break;
        case 3: grpSeparator = '.'; break;
        // 'n' is a sentinel meaning no grouping, tested before any separator is inserted.
        default: grpSeparator = 'n';  // no grouping
    }
    // Number of digits to the left of the decimal point or exponent sign
    int digitsLeft = (decimalIndex < 0 ? ix : decimalIndex) - startIndex;
    // The list is never empty, since parseSequence calls here only on a character this scan
    // accepts.
    container.addAtEnd((BaseView)itemsList.get(0));  // First character
    for(int i = 1; i < itemsList.size(); ++i){
        // digitsLeft drops by one before each item, so a separator goes before an item when the
        // number of leading characters from it to the limit is a positive multiple of groupLen.
        // Example, "12345" with groupLen 3: digitsLeft goes 4, 3, 2, 1 for items 1 to 4, so a
        // separator precedes '3', giving 12,345; for "1234.5" it precedes '2'. groupLen must not
        // be zero once two characters precede the limit, or the modulo throws.
        if(--digitsLeft > 0 && digitsLeft % groupLen == 0 && grpSeparator != 'n'){
            container.addAtEnd(new PunctuationView(context, grpSeparator, false));
        }
        container.addAtEnd((BaseView)(itemsList.get(i)));
    }
    return ix;
}

// ix points to the '@' that starts the function name; the name ends at '(' or '`'.
private static ParseResult parseFunction(Context context, String str, int ix, int groupLen){
    // The name runs from just after '@' to the first '(' or backquote; i ends on that delimiter
    // and every case below starts at i+1, so the delimiter is skipped whichever one it is.
    int i = ix;
    while(true){
        if(i >= str.length()){
            // No '(' or '`' follows: the name runs to the end of the string.
            i = str.length();
            break;
        }
        char c = str.charAt(i);
        if(c == '(' || c == '`')
            break;
        ++i;
    }
    Integer functionCode;
    String functionName = str.substring(ix + 1, i);
    functionCode = (Integer)functionCodes.get(functionName);

    // A name not in functionCodes becomes a left-bracket label showing the name, and the caller
    // then reads the text after the delimiter as ordinary content.
    if(functionCode == null)
        return parseLabel(context, str, i+1, functionName);
    BaseView result;
    ParseResult pr;
    MathRow m1;
    MathRow m2;
    switch(functionCode){
        case 65620:  // LOC
            return parseTemplate(context, str, i+1, groupLen, 0);
        case 65621: case 65622:  // LOC1, LOC2
            // LOC, LOC1 and LOC2 have consecutive codes, so subtracting the LOC code gives the
            // number of format arguments, 1 or 2 here and 0 in the case above.
            pr = parseTemplate(context, str, i+1, groupLen, functionCode - 65620);
            return pr;
        case 65543:  // log
            // The argument is read up to a backquote; adding one to the returned index steps past
            // that backquote.
            pr = parseSequence(context, str, i+1, groupLen, '`');
            result = new LogBracketView(context, null, (MathRow)(pr.second));
            pr.first = (Integer)pr.first + 1;
            return new ParseResult(pr.first, result);
        case 65585:  // matrix: rows`cols`elements...
            ArrayList elements = new ArrayList();
            // Layout after the delimiter: the row count, a backquote, the column count, a
            // backquote, then rows times columns elements, each ended by its own backquote.
            // Example: "@matrix(2`2`1`0`0`1`" reads the four elements 1, 0, 0 and 1.
            int idx1 = str.indexOf('`', i + 1);  // Find first `
            int idx2 = str.indexOf('`', idx1+1);  // Find second `
            // Both counts must be decimal integers followed by a backquote, or indexOf, substring
            // or Integer.valueOf throws.
            int numRows = Integer.valueOf(str.substring(i+1, idx1));
            int numCols = Integer.valueOf(str.substring(idx1+1, idx2));
            int endIx = numRows * numCols;
            idx1 = idx2 + 1;
            // Each element is a full sequence, so it may contain nested '@' functions; idx1 ends
            // one past the last element's backquote and is the index returned.
            for(int j = 1; j <= endIx; ++j){
                pr = parseSequence(context, str, idx1, groupLen, '`');
                m1 = (MathRow)(pr.second);
                elements.add(m1);
                idx1 = (Integer)pr.first + 1;
            }
            result = new MatrixView(context, numRows, numCols, elements);
            return new ParseResult(idx1, result);
        case 65587:  // det
            // If only parentheses surrounds a matrix member, determinant symbol can replace parentheses.
            pr = parseSequence(context, str, i+1, groupLen, ')');
            int ind2 = (Integer)pr.first;
            boolean matrixIsDeterminant = ind2 < str.length()
                    && str.charAt(ind2) == ')';
            // The determinant form is used only when the argument is exactly one MatrixView not
            // yet marked and a ')' closed it; that ')' is consumed and the row is returned, so the
            // caller splices the matrix in with no label and no ')'.
            if(((MathRow)(pr.second)).childCount() == 1 && matrixIsDeterminant) {
                BaseView bv = ((MathRow) (pr.second)).getChild(0);
                if (bv instanceof MatrixView) {
                    MatrixView matrix = (MatrixView) bv;
                    if (!matrix.isDeterminant()) {
                        matrix.setDeterminant(true);
                        pr.first = (Integer)pr.first + 1;
                        return new ParseResult(pr.first, pr.second);
                    }
                }
            }
            // Otherwise the parsed row is discarded and parsing resumes at i+1, so the caller
            // reads the argument a second time as ordinary content after a "det" label.
            return parseLabel(context, str, i+1, "det");
        case 65617:  // DETFUNC
            // DETFUNC skips the matrix check and always shows the label.
            return parseLabel(context, str, i+1, "det");
        case 247:  // DIV
            // Two operands follow one another, each ended by a backquote, and go to DivideView in
            // the order read; the returned index is past the second backquote.
            pr = parseSequence(context, str, i+1, groupLen, '`');
            m1 = (MathRow)(pr.second);
            pr = parseSequence(context, str, (Integer)pr.first + 1, groupLen, '`');
            m2 = (MathRow)(pr.second);
            result = new DivideView(context, null, m1, m2);
            return new ParseResult((Integer)pr.first+1, result);
        case 94:  // EXPON
            // A single backquote-ended operand becomes the ExponentView's row.
            pr = parseSequence(context, str, i+1, groupLen, '`');
            result = new ExponentView(context, null, (MathRow)(pr.second));
            return new ParseResult((Integer)pr.first+1, result);
        case 65548:  // root
            // Same two-operand layout as DIV, with the operands passed to RootView in the order
            // read.
            pr = parseSequence(context, str, i+1, groupLen, '`');
            m1 = (MathRow)(pr.second);
            pr = parseSequence(context, str, (Integer)pr.first + 1, groupLen, '`');
            m2 = (MathRow)(pr.second);
            result = new RootView(context, null, m1, m2);
            return new ParseResult((Integer)pr.first+1, result);
        case 65618:  // ORIG
            // The row is coloured and returned as a MathRow, so parseSequence splices its children
            // into the enclosing row; ORIG and RESULT differ only in the colour set.
            pr = parseSequence(context, str, i+1, groupLen, '`');
            ((MathRow)(pr.second)).setColor(0xFF228B22);
            return new ParseResult((Integer)pr.first+1, pr.second);
        case 65619:  // RESULT
            pr = parseSequence(context, str, i+1, groupLen, '`');
            ((MathRow)(pr.second)).setColor(0xFF0000CD);
            return new ParseResult((Integer)pr.first+1, pr.second);
        case 65616:  // POLYDIV: rows`cols`elements...
            elements = new ArrayList();
            idx1 = str.indexOf('`', i + 1);  // Find first `
            idx2 = str.indexOf('`', idx1+1);  // Find second `
            numRows = Integer.valueOf(str.substring(i+1, idx1));
            numCols = Integer.valueOf(str.substring(idx1+1, idx2));
            idx1 = idx2 + 1;
            endIx = numRows * numCols;
            // Same layout as the matrix case; the loop takes numRows*numCols-1 elements and the
            // last is read after it, so the totals match for counts of one or more, while a count
            // of zero still reads one element.
            for(int j = 1; j < endIx; ++j){
                pr = parseSequence(context, str, idx1, groupLen, '`');
                m1 = (MathRow)(pr.second);
                elements.add(m1);
                idx1 = (Integer)pr.first + 1;
            }
            pr = parseSequence(context, str, idx1, groupLen, '`');
            m1 = (MathRow)(pr.second);
            elements.add(m1);
            // idx1 ends one past the last element's backquote and is the index returned.
            idx1 = (Integer)pr.first + 1;

            result = new PolynomialDivisionView(context, numRows, numCols, elements);
            return new ParseResult(idx1, result);
        case 65590:  // intstart
            // Same two-operand layout as DIV, with the operands passed to IntegralView in the
            // order read.
            pr = parseSequence(context, str, i+1, groupLen, '`');
            m1 = (MathRow)(pr.second);
            pr = parseSequence(context, str, (Integer)pr.first + 1, groupLen, '`');
            m2 = (MathRow)(pr.second);
            result = new IntegralView(context, null, m1, m2);
            return new ParseResult((Integer)pr.first+1, result);
        case 65614:  // transpose
            // Transpose takes no operand; i+2 skips the delimiter after the name and the one
            // character after it.
            result = new TransposeView(context);
            return new ParseResult(i+2, result);
        default:
            // A code without its own case returns no view; parseSequence adds nothing and resumes
            // at i, so the delimiter is then drawn as an ordinary character.
            return new ParseResult(i, null);
    }
}
// *******************************************************************************
// Shows the title as the label of a left bracket.
private static ParseResult parseLabel(Context context, String str, final int i, final String title){
    // A left parenthesis (family 0, side 0) carrying the title takes the place of the delimiter
    // that parseFunction skipped; the index passes through unchanged.
    BaseView bv = new BracketView(context, title, 0, 0);
    return new ParseResult(i, bv);
}

/**
 * Reads templateCode+1 backquote-ended fields from start: a key looked up in resourceIds, then up
 * to two values formatted into the resource text. Example: "KEY`7`" with templateCode 1 gives the
 * fields KEY and 7 and returns the index after the second backquote. Each field must end in a
 * backquote, or charAt runs past the end and throws.
 */
private static ParseResult parseTemplate(Context context, String str, int start,
        int groupLen, int templateCode) {
    // Backquote-separated fields: the resource key followed by templateCode format arguments
    String[] args = new String[templateCode+1];

    for(int i = 0, end; i <= templateCode; ++i){
        // The loop has an empty body; it only moves end to the next backquote.
        for(end = start; str.charAt(end) != '`'; ++end);
        args[i] = str.substring(start, end);
        start = end + 1;
    }
    Integer stringId = (Integer)resourceIds.get(args[0]);
    String resourceValue;
    // An unknown key gives empty text, and formatting an empty pattern also yields empty text, so
    // only the trailing space is shown.
    if(stringId == null)
        resourceValue = "";
    else
        resourceValue = context.getString(stringId);
    // Code 0 uses the resource text as it is; String.format ignores extra values, but a pattern
    // needing more values than it gets throws.
    switch(templateCode){
        case 1:
            resourceValue = String.format(resourceValue, args[1]);
            break;
        case 2:
            resourceValue = String.format(resourceValue, args[1], args[2]);
            break;
    }
    BaseView bv = new StringView(context, resourceValue + " ");
    // The returned index is just past the last field's backquote, so the caller resumes after the
    // whole template.
    return new ParseResult(start, bv);
}

    /**
     * Fills the name-to-code table on first use; a non-empty table means it is already filled, so
     * repeat calls do nothing. Every code put here has a case in parseFunction, and any name not
     * put here is drawn as a label instead. Being package-visible, it can be called from other
     * classes in this package.
     */
    static void initFunctionCodes(){
        if(functionCodes.isEmpty()){
            functionCodes.put("log", 65543);
            functionCodes.put("root", 65548);
            functionCodes.put("DIV", 247);
            functionCodes.put("EXPON", 94);
            functionCodes.put("matrix", 65585);
            functionCodes.put("det", 65587);
            functionCodes.put("DETFUNC", 65617);
            functionCodes.put("transpose", 65614);

            functionCodes.put("intstart", 65590);
            functionCodes.put("POLYDIV", 65616);
            functionCodes.put("ORIG", 65618);
            functionCodes.put("RESULT", 65619);
            // These three codes must stay consecutive, since parseFunction derives the argument
            // count from the offset to the LOC code.
            functionCodes.put("LOC", 65620);
            functionCodes.put("LOC1", 65621);
            functionCodes.put("LOC2", 65622);
        }
    }

    /**
     * Fills the template-key table once, in the same lazy way; keys are the texts that LOC
     * templates give in their first field, and values are resource ids passed to
     * Context.getString.
     */
    private static void initResourceIds(){
        if(resourceIds.isEmpty()){
            resourceIds.put("DESC_TRIG_IDEN", StringIds.DESC_TRIG_IDEN);
            resourceIds.put("DESC_LOG_IDEN", StringIds.DESC_LOG_IDEN);
            resourceIds.put("DESC_IDEN", StringIds.DESC_IDEN);
            resourceIds.put("INPUT", StringIds.Input);
            resourceIds.put("CLEANUP_INPUT", StringIds.CLEANUP_INPUT);
            resourceIds.put("RESULT", StringIds.RESULT);

            resourceIds.put("ROUND_ERROR_FIX_TO_ZERO", StringIds.ROUND_ERROR_FIX_TO_ZERO);
            resourceIds.put("TWOS_COMPLEMENT", StringIds.TWOS_COMPLEMENT);
            resourceIds.put("MATRIX_SWAP_ROWS", StringIds.MATRIX_SWAP_ROWS);
            resourceIds.put("MATRIX_SUB_MULT_OF_ROW", StringIds.MATRIX_SUB_MULT_OF_ROW);
            resourceIds.put("MATRIX_MULT_SCALAR", StringIds.MATRIX_MULT_SCALAR);
            resourceIds.put("MATRIX_INVERT_FAIL", StringIds.MATRIX_INVERT_FAIL);

            resourceIds.put("LOG_DEF", StringIds.LOG_DEF);
            resourceIds.put("FACTOR_DIFF_TWO_SQUARES", StringIds.FACTOR_DIFF_TWO_SQUARES);
            resourceIds.put("DIFF_OF_CONSTANT", StringIds.DIFF_OF_CONSTANT);
            resourceIds.put("DIFF_OF_VARIABLE", StringIds.DIFF_OF_VARIABLE);
            resourceIds.put("DIFF_OF_ADD", StringIds.DIFF_OF_ADD);
            resourceIds.put("DIFF_OF_MULT_BY_CONST", StringIds.DIFF_OF_MULT_BY_CONST);
            resourceIds.put("DIFF_OF_MULT", StringIds.DIFF_OF_MULT);
            resourceIds.put("DIFF_RECIPROCAL", StringIds.DIFF_RECIPROCAL);
            resourceIds.put("DIFF_OF_DIV", StringIds.DIFF_OF_DIV);
            // DIFF_VAR_TO_INT_PWR and, below, DIFF_INT_PWR_CHAIN_RULE map to the same resource ids
            // as their REAL_PWR counterparts, so each pair shows the same text.
            resourceIds.put("DIFF_VAR_TO_INT_PWR", StringIds.DIFF_VAR_TO_REAL_PWR);
            resourceIds.put("DIFF_VAR_TO_REAL_PWR", StringIds.DIFF_VAR_TO_REAL_PWR);
            resourceIds.put("DIFF_INT_PWR_CHAIN_RULE", StringIds.DIFF_REAL_PWR_CHAIN_RULE);
            resourceIds.put("DIFF_REAL_PWR_CHAIN_RULE", StringIds.DIFF_REAL_PWR_CHAIN_RULE);
            resourceIds.put("DIFF_E_TO_X", StringIds.DIFF_E_TO_X);
            resourceIds.put("DIFF_GENERIC_PWR", StringIds.DIFF_GENERIC_PWR);
            resourceIds.put("DIFF_LN_X", StringIds.DIFF_LN_X);
            resourceIds.put("DIFF_LN_F", StringIds.DIFF_LN_F);
            resourceIds.put("DIFF_LOG_OF_VAR", StringIds.DIFF_LOG_OF_VAR);
            resourceIds.put("DIFF_LOG_USING_CHAIN_RULE", StringIds.DIFF_LOG_USING_CHAIN_RULE);
            resourceIds.put("DIFF_CHAIN_RULE", StringIds.DIFF_CHAIN_RULE);
            resourceIds.put("INTEGRATION_APPROX", StringIds.INTEGRATION_APPROX);
            resourceIds.put("TAYLOR_SERIES", StringIds.TAYLOR_SERIES);

            resourceIds.put("ARG_OF_ZERO", StringIds.ARG_OF_ZERO);
            resourceIds.put("ARG_OF_COMPLEX", StringIds.ARG_OF_COMPLEX);
            resourceIds.put("CONJ_COMPLEX", StringIds.CONJ_COMPLEX);
            resourceIds.put("IM_OF_COMPLEX", StringIds.IM_OF_COMPLEX);
            resourceIds.put("RE_COMPLEX", StringIds.RE_COMPLEX);

            resourceIds.put("ABS_SOLVE", StringIds.ABS_SOLVE);
            resourceIds.put("ABS_OF_ABS", StringIds.ABS_OF_ABS);
            resourceIds.put("ABS_OF_POS_REAL", StringIds.ABS_OF_POS_REAL);
            resourceIds.put("ABS_OF_NEG_REAL", StringIds.ABS_OF_NEG_REAL);
            resourceIds.put("ABS_OF_COMPLEX", StringIds.ABS_OF_COMPLEX);

            resourceIds.put("CEIL_OF_CONSTANT", StringIds.CEIL_OF_CONSTANT);
            resourceIds.put("FACTORIAL_OF_CONSTANT", StringIds.FACTORIAL_OF_CONSTANT);
            resourceIds.put("FLOOR_OF_CONSTANT", StringIds.FLOOR_OF_CONSTANT);
            resourceIds.put("GREATEST_COMMON_DIVISOR", StringIds.GREATEST_COMMON_DIVISOR);
            resourceIds.put("LEAST_COMMON_MULTIPLE", StringIds.LEAST_COMMON_MULTIPLE);
            resourceIds.put("ROUND_OF_CONSTANT", StringIds.ROUND_OF_CONSTANT);
            resourceIds.put("TRUNC_CONSTANT", StringIds.TRUNC_CONSTANT);
            resourceIds.put("ADJ_MATRIX", StringIds.ADJ_MATRIX);
            resourceIds.put("COF_MATRIX", StringIds.COF_MATRIX);
            resourceIds.put("COF_2_BY_2_MATRIX", StringIds.COF_2_BY_2_MATRIX);
            resourceIds.put("DET_MATRIX", StringIds.DET_MATRIX);
            resourceIds.put("DET_2_BY_2_MATRIX", StringIds.DET_2_BY_2_MATRIX);
            resourceIds.put("DET_3_BY_3_MATRIX", StringIds.DET_3_BY_3_MATRIX);
            resourceIds.put("EIGVAL_MATRIX", StringIds.EIGVAL_MATRIX);
            resourceIds.put("EIGVEC_MATRIX", StringIds.EIGVEC_MATRIX);
            resourceIds.put("LUP_MATRIX", StringIds.LUP_MATRIX);
            resourceIds.put("MATRIX_RREF_FOR_INVERSION", StringIds.MATRIX_RREF_FOR_INVERSION);
            resourceIds.put("MATRIX_INVERSE_ZERO_DET", StringIds.MATRIX_INVERSE_ZERO_DET);
            resourceIds.put("MATRIX_INVERSE", StringIds.MATRIX_INVERSE);
            resourceIds.put("NORM_MATRIX", StringIds.NORM_MATRIX);
            resourceIds.put("MATRIX_1_BY_1", StringIds.MATRIX_1_BY_1);
            resourceIds.put("QR_MATRIX", StringIds.QR_MATRIX);
            resourceIds.put("REF_START", StringIds.REF_START);
            resourceIds.put("REF_OF_MATRIX", StringIds.REF_OF_MATRIX);
            resourceIds.put("RREF_START", StringIds.RREF_START);
            resourceIds.put("RREF_OF_MATRIX", StringIds.RREF_OF_MATRIX);
            resourceIds.put("TR_MATRIX", StringIds.TR_MATRIX);
            resourceIds.put("TRANSPOSE_MATRIX", StringIds.TRANSPOSE_MATRIX);
            resourceIds.put("MEM_REPLACE", StringIds.MEM_REPLACE);

            resourceIds.put("FUNC_START_DIFF", StringIds.FUNC_START_DIFF);
            resourceIds.put("FUNC_RESULT_DIFF", StringIds.FUNC_RESULT_DIFF);
            resourceIds.put("FUNC_REPLACE_VARS", StringIds.FUNC_REPLACE_VARS);

            resourceIds.put("ADD_USE_QUADRATIC_EQUATION", StringIds.ADD_USE_QUADRATIC_EQUATION);
            resourceIds.put("ADD_APROX_POLY_SOLVE", StringIds.ADD_APROX_POLY_SOLVE);
            resourceIds.put("ADD_SUB_VALUES", StringIds.ADD_SUB_VALUES);
            resourceIds.put("ADD_USE_CUBIC_FORMULA", StringIds.ADD_USE_CUBIC_FORMULA);
            resourceIds.put("ADD_ZERO", StringIds.ADD_ZERO);
            resourceIds.put("ADD_CONSTANTS", StringIds.ADD_CONSTANTS);
            resourceIds.put("ADD_CONSTANTS_MULT_SAME_VAL", StringIds.ADD_CONSTANTS_MULT_SAME_VAL);
            resourceIds.put("ADD_DIV_EQUAL_DIVISOR", StringIds.ADD_DIV_EQUAL_DIVISOR);
            resourceIds.put("ADD_DIV", StringIds.ADD_DIV);
            resourceIds.put("ADD_LOGS_EQUAL_BASE", StringIds.ADD_LOGS_EQUAL_BASE);
            resourceIds.put("ADD_SUB_LOGS_EQUAL_BASE", StringIds.ADD_SUB_LOGS_EQUAL_BASE);
            resourceIds.put("ADD_MATRIX", StringIds.ADD_MATRIX);
            resourceIds.put("AND_INT", StringIds.AND_INT);
            resourceIds.put("REMOVE_PARENTHESES", StringIds.REMOVE_PARENTHESES);
            resourceIds.put("DIV_MULT_SIDES", StringIds.DIV_MULT_SIDES);
            resourceIds.put("DIV_CANCEL_VALUES", StringIds.DIV_CANCEL_VALUES);
            resourceIds.put("DIV_APART", StringIds.DIV_APART);
            resourceIds.put("DIV_ZERO", StringIds.DIV_ZERO);

            resourceIds.put("DIV_ONE", StringIds.DIV_ONE);
            resourceIds.put("DIV_NEG_ONE", StringIds.DIV_NEG_ONE);
            resourceIds.put("DIV_BY_ZERO", StringIds.DIV_BY_ZERO);
            resourceIds.put("DIV_CONSTANT", StringIds.DIV_CONSTANT);
            resourceIds.put("DIV_INT_SIMP", StringIds.DIV_INT_SIMP);
            resourceIds.put("DIV_DIVIDEND_DIV", StringIds.DIV_DIVIDEND_DIV);
            resourceIds.put("DIV_DIVISOR_DIV", StringIds.DIV_DIVISOR_DIV);
            resourceIds.put("DIV_SAME_VALUES", StringIds.DIV_SAME_VALUES);
            resourceIds.put("DIV_SAME_PWR", StringIds.DIV_SAME_PWR);
            resourceIds.put("DIV_SAME_ROOT", StringIds.DIV_SAME_ROOT);
            resourceIds.put("DIV_MULT_BY_I", StringIds.DIV_MULT_BY_I);
            resourceIds.put("DIV_COMPLEX", StringIds.DIV_COMPLEX);

            resourceIds.put("DIV_EQUAL_BASE_LOGS", StringIds.DIV_EQUAL_BASE_LOGS);
            resourceIds.put("DIV_POLY_LONG_DIV", StringIds.DIV_POLY_LONG_DIV);
            resourceIds.put("DIV_MATRIX", StringIds.DIV_MATRIX);
            resourceIds.put("DIV_MATRIX_SCALAR", StringIds.DIV_MATRIX_SCALAR);
            resourceIds.put("DIV_NEG_TO_DIVIDEND", StringIds.DIV_NEG_TO_DIVIDEND);

            resourceIds.put("DOT_PROD_VECTORS", StringIds.DOT_PROD_VECTORS);

            resourceIds.put("EXPON_RAISE_TO_PWR", StringIds.EXPON_RAISE_TO_PWR);
            resourceIds.put("EXPON_ROOT_SIDES", StringIds.EXPON_ROOT_SIDES);
            resourceIds.put("EXPON_CANCEL_EQUAL_ROOT", StringIds.EXPON_CANCEL_EQUAL_ROOT);
            resourceIds.put("EXPON_EXPAND_MULT_BASE", StringIds.EXPON_EXPAND_MULT_BASE);
            resourceIds.put("EXPON_EXPAND_INT_PWR", StringIds.EXPON_EXPAND_INT_PWR);
            resourceIds.put("EXPON_ONE_PWR", StringIds.EXPON_ONE_PWR);

            resourceIds.put("EXPON_ZERO_PWR", StringIds.EXPON_ZERO_PWR);
            resourceIds.put("EXPON_ONE_BASE", StringIds.EXPON_ONE_BASE);
            resourceIds.put("EXPON_ZERO_TO_NEG", StringIds.EXPON_ZERO_TO_NEG);
            resourceIds.put("EXPON_OF_ZERO", StringIds.EXPON_OF_ZERO);
            resourceIds.put("EXPON_OF_INTS", StringIds.EXPON_OF_INTS);
            resourceIds.put("EXPON_OF_CONSTANTS", StringIds.EXPON_OF_CONSTANTS);
            resourceIds.put("EXPON_NEG_EXPON_TO_DIV", StringIds.EXPON_NEG_EXPON_TO_DIV);
            resourceIds.put("EXPON_TO_ROOT", StringIds.EXPON_TO_ROOT);
            resourceIds.put("EXPON_ROOT_SIMP", StringIds.EXPON_ROOT_SIMP);
            resourceIds.put("EXPON_INVERSE_PWRS", StringIds.EXPON_INVERSE_PWRS);

            resourceIds.put("EXPON_CONST_PWRS", StringIds.EXPON_CONST_PWRS);
            resourceIds.put("EXPON_ABS_TO_EVEN_INT", StringIds.EXPON_ABS_TO_EVEN_INT);
            resourceIds.put("EXPON_PWR_PWR", StringIds.EXPON_PWR_PWR);
            resourceIds.put("EXPON_PWR_ROOT", StringIds.EXPON_PWR_ROOT);
            resourceIds.put("EXPON_EXPAND_DIV_BASE", StringIds.EXPON_EXPAND_DIV_BASE);
            resourceIds.put("EXPON_I_TO_INT", StringIds.EXPON_I_TO_INT);
            resourceIds.put("EXPON_MULT_PWR_SIMP", StringIds.EXPON_MULT_PWR_SIMP);
            resourceIds.put("EXPON_ADD_PWR_SIMP", StringIds.EXPON_ADD_PWR_SIMP);
            resourceIds.put("EXPON_DIV_PWR_EXPAND", StringIds.EXPON_DIV_PWR_EXPAND);
            resourceIds.put("EXPON_E_TO_COMPLEX", StringIds.EXPON_E_TO_COMPLEX);
            resourceIds.put("EXPON_COMPLEX_PWR", StringIds.EXPON_COMPLEX_PWR);
            resourceIds.put("EXPON_MATRIX_TO_INT", StringIds.EXPON_MATRIX_TO_INT);

            resourceIds.put("MOD_INT", StringIds.MOD_INT);
            resourceIds.put("MOD_DEC",StringIds.MOD_DEC);

            resourceIds.put("MULT_DIV_SIDES", StringIds.MULT_DIV_SIDES);
            resourceIds.put("MULT_ZERO", StringIds.MULT_ZERO);
            resourceIds.put("MULT_ONE", StringIds.MULT_ONE);
            resourceIds.put("MULT_INT", StringIds.MULT_INT);
            resourceIds.put("MULT_CONST", StringIds.MULT_CONST);
            resourceIds.put("MULT_NEG_ONE_PERCENT", StringIds.MULT_NEG_ONE_PERCENT);
            resourceIds.put("MULT_ADD_EXPAND", StringIds.MULT_ADD_EXPAND);
            resourceIds.put("MULT_DIV", StringIds.MULT_DIV);
            resourceIds.put("MULT_EXPON_EQUAL_BASE", StringIds.MULT_EXPON_EQUAL_BASE);
            resourceIds.put("MULT_EXPON_EQUAL_PWR", StringIds.MULT_EXPON_EQUAL_PWR);
            resourceIds.put("MULT_EQUAL_ROOTS", StringIds.MULT_EQUAL_ROOTS);
            resourceIds.put("MULT_MATRIX", StringIds.MULT_MATRIX);
            resourceIds.put("MULT_MATRIX_SCALAR", StringIds.MULT_MATRIX_SCALAR);
            resourceIds.put("NOT_INT", StringIds.NOT_INT);
            resourceIds.put("OR_INT", StringIds.OR_INT);
            resourceIds.put("XOR_INT", StringIds.XOR_INT);

            resourceIds.put("NCR_CONST", StringIds.NCR_CONST);
            resourceIds.put("NPR_CONST", StringIds.NPR_CONST);


            resourceIds.put("ACOS_COS_SIDES", StringIds.ACOS_COS_SIDES);
            resourceIds.put("ACOS_COS", StringIds.ACOS_COS);
            resourceIds.put("ACOS_CONST", StringIds.ACOS_CONST);
            resourceIds.put("ACOS_COMPLEX", StringIds.ACOS_COMPLEX);
            resourceIds.put("ARCOSH_COSH_SIDES", StringIds.ARCOSH_COSH_SIDES);
            resourceIds.put("ARCOSH_COSH", StringIds.ARCOSH_COSH);
            resourceIds.put("ARCOSH_DEC", StringIds.ARCOSH_DEC);
            resourceIds.put("ARCOSH_COMPLEX", StringIds.ARCOSH_COMPLEX);
            resourceIds.put("ACOT_COT_SIDES", StringIds.ACOT_COT_SIDES);
            resourceIds.put("ACOT_COT", StringIds.ACOT_COT);
            resourceIds.put("ACOT_CONST", StringIds.ACOT_CONST);
            resourceIds.put("ACOT_COMPLEX", StringIds.ACOT_COMPLEX);
            resourceIds.put("ACSC_CSC_SIDES", StringIds.ACSC_CSC_SIDES);
            resourceIds.put("ACSC_CSC", StringIds.ACSC_CSC);
            resourceIds.put("ACSC_CONST", StringIds.ACSC_CONST);
            resourceIds.put("ACSC_COMPLEX", StringIds.ACSC_COMPLEX);
            resourceIds.put("ASEC_SEC_SIDES", StringIds.ASEC_SEC_SIDES);
            resourceIds.put("ASEC_SEC", StringIds.ASEC_SEC);
            resourceIds.put("ASEC_CONST", StringIds.ASEC_CONST);
            resourceIds.put("ASEC_COMPLEX", StringIds.ASEC_COMPLEX);
            resourceIds.put("ASIN_SIN_SIDES", StringIds.ASIN_SIN_SIDES);
            resourceIds.put("ASIN_SIN", StringIds.ASIN_SIN);
            resourceIds.put("ASIN_CONST", StringIds.ASIN_CONST);
            resourceIds.put("ASIN_COMPLEX", StringIds.ASIN_COMPLEX);
            resourceIds.put("ARSINH_SINH_SIDES", StringIds.ARSINH_SINH_SIDES);
            resourceIds.put("ARSINH_SINH", StringIds.ARSINH_SINH);
            resourceIds.put("ARSINH_DEC", StringIds.ARSINH_DEC);
            resourceIds.put("ARSINH_COMPLEX", StringIds.ARSINH_COMPLEX);
            resourceIds.put("ATAN_TAN_SIDES", StringIds.ATAN_TAN_SIDES);
            resourceIds.put("ATAN_TAN", StringIds.ATAN_TAN);
            resourceIds.put("ATAN_CONST", StringIds.ATAN_CONST);
            resourceIds.put("ATAN_COMPLEX", StringIds.ATAN_COMPLEX);
            resourceIds.put("ARTANH_TANH_SIDES", StringIds.ARTANH_TANH_SIDES);
            resourceIds.put("ARTANH_TANH", StringIds.ARTANH_TANH);
            resourceIds.put("ARTANH_DEC", StringIds.ARTANH_DEC);
            resourceIds.put("ARTANH_COMPLEX", StringIds.ARTANH_COMPLEX);
            resourceIds.put("COS_ACOS_SIDES", StringIds.COS_ACOS_SIDES);
            resourceIds.put("COS_ACOS", StringIds.COS_ACOS);
            resourceIds.put("COS_CONST", StringIds.COS_CONST);
            resourceIds.put("COS_COMPLEX", StringIds.COS_COMPLEX);
            resourceIds.put("COSH_ARCOSH_SIDES", StringIds.COSH_ARCOSH_SIDES);
            resourceIds.put("COSH_ARCOSH", StringIds.COSH_ARCOSH);
            resourceIds.put("COSH_CONST", StringIds.COSH_CONST);
            resourceIds.put("COSH_I", StringIds.COSH_I);
            resourceIds.put("COSH_AI", StringIds.COSH_AI);
            resourceIds.put("COSH_COMPLEX", StringIds.COSH_COMPLEX);
            resourceIds.put("COT_ACOT_SIDES", StringIds.COT_ACOT_SIDES);
            resourceIds.put("COT_ACOT", StringIds.COT_ACOT);
            resourceIds.put("COT_CONST", StringIds.COT_CONST);
            resourceIds.put("COT_COMPLEX", StringIds.COT_COMPLEX);
            resourceIds.put("CSC_ACSC_SIDES", StringIds.CSC_ACSC_SIDES);
            resourceIds.put("CSC_ACSC", StringIds.CSC_ACSC);
            resourceIds.put("CSC_CONST", StringIds.CSC_CONST);
            resourceIds.put("CSC_COMPLEX", StringIds.CSC_COMPLEX);
            resourceIds.put("SEC_ASEC_SIDES", StringIds.SEC_ASEC_SIDES);
            resourceIds.put("SEC_ASEC", StringIds.SEC_ASEC);
            resourceIds.put("SEC_CONST", StringIds.SEC_CONST);
            resourceIds.put("SEC_COMPLEX", StringIds.SEC_COMPLEX);
            resourceIds.put("SIN_ASIN_SIDES", StringIds.SIN_ASIN_SIDES);
            resourceIds.put("SIN_ASIN", StringIds.SIN_ASIN);
            resourceIds.put("SIN_CONST", StringIds.SIN_CONST);
            resourceIds.put("SIN_COMPLEX", StringIds.SIN_COMPLEX);
            resourceIds.put("SINH_ARSINH_SIDES", StringIds.SINH_ARSINH_SIDES);
            resourceIds.put("SINH_ARSINH", StringIds.SINH_ARSINH);
            resourceIds.put("SINH_CONST", StringIds.SINH_CONST);
            resourceIds.put("SINH_I", StringIds.SINH_I);
            resourceIds.put("SINH_AI", StringIds.SINH_AI);
            resourceIds.put("SINH_COMPLEX", StringIds.SINH_COMPLEX);
            resourceIds.put("TAN_ATAN_SIDES", StringIds.TAN_ATAN_SIDES);
            resourceIds.put("TAN_ATAN", StringIds.TAN_ATAN);
            resourceIds.put("TAN_CONST", StringIds.TAN_CONST);
            resourceIds.put("TAN_COMPLEX", StringIds.TAN_COMPLEX);
            resourceIds.put("TANH_ARTANH_SIDES", StringIds.TANH_ARTANH_SIDES);
            resourceIds.put("TANH_ARTANH", StringIds.TANH_ARTANH);
            resourceIds.put("TANH_CONST", StringIds.TANH_CONST);
            resourceIds.put("TANH_I", StringIds.TANH_I);
            resourceIds.put("TANH_AI", StringIds.TANH_AI);
            resourceIds.put("TANH_COMPLEX", StringIds.TANH_COMPLEX);
            resourceIds.put("EXP_EXEC_SET", StringIds.EXP_EXEC_SET);
            resourceIds.put("EXP_SET_ITEM", StringIds.EXP_SET_ITEM);
            resourceIds.put("EXP_SET_ITEM_RESULT", StringIds.EXP_SET_ITEM_RESULT);
            resourceIds.put("EXP_DUP_SET_ITEM", StringIds.EXP_DUP_SET_ITEM);

            resourceIds.put("LOG_BASE_ZERO", StringIds.LOG_BASE_ZERO);
            resourceIds.put("LOG_EQUAL_BASE_CONTENTS", StringIds.LOG_EQUAL_BASE_CONTENTS);
            resourceIds.put("LOG_ONE", StringIds.LOG_ONE);
            resourceIds.put("LOG_ZERO", StringIds.LOG_ZERO);
            resourceIds.put("LOG_DEC", StringIds.LOG_DEC);
            resourceIds.put("LOG_INT_SIMP", StringIds.LOG_INT_SIMP);
            resourceIds.put("LOG_EXPAND_MULT", StringIds.LOG_EXPAND_MULT);
            resourceIds.put("LOG_EXPAND_DIV", StringIds.LOG_EXPAND_DIV);
            resourceIds.put("LOG_MOVE_PWR_OUTSIDE", StringIds.LOG_MOVE_PWR_OUTSIDE);
            resourceIds.put("LOG_LN_COMPLEX", StringIds.LOG_LN_COMPLEX);
            resourceIds.put("LOG_COMPLEX", StringIds.LOG_COMPLEX);

            resourceIds.put("PERCENT_CALC", StringIds.PERCENT_CALC);

            resourceIds.put("ROOT_PWR_BOTH", StringIds.ROOT_PWR_BOTH);
            resourceIds.put("ROOT_EXPAND_MULT", StringIds.ROOT_EXPAND_MULT);
            resourceIds.put("ROOT_ONE_ROOT", StringIds.ROOT_ONE_ROOT);
            resourceIds.put("ROOT_ZERO_ROOT", StringIds.ROOT_ZERO_ROOT);
            resourceIds.put("ROOT_NEG_ZERO", StringIds.ROOT_NEG_ZERO);
            resourceIds.put("ROOT_POS_ZERO", StringIds.ROOT_POS_ZERO);
            resourceIds.put("ROOT_OF_ONE", StringIds.ROOT_OF_ONE);
            resourceIds.put("ROOT_DIV", StringIds.ROOT_DIV);
            resourceIds.put("ROOT_NEG_ROOT", StringIds.ROOT_NEG_ROOT);
            resourceIds.put("ROOT_INT_SIMP", StringIds.ROOT_INT_SIMP);
            resourceIds.put("ROOT_CONST", StringIds.ROOT_CONST);
            resourceIds.put("ROOT_INT_EXPON", StringIds.ROOT_INT_EXPON);
            resourceIds.put("ROOT_DEC_ROOT", StringIds.ROOT_DEC_ROOT);
            resourceIds.put("ROOT_CONST_ROOT_OF_EXPON", StringIds.ROOT_CONST_ROOT_OF_EXPON);
            resourceIds.put("ROOT_CONST_ROOT_OF_CONST_ROOT", StringIds.ROOT_CONST_ROOT_OF_CONST_ROOT);
            resourceIds.put("ROOT_EXPAND_DIV", StringIds.ROOT_EXPAND_DIV);
            resourceIds.put("ROOT_ADD_SIMP", StringIds.ROOT_ADD_SIMP);
            resourceIds.put("ROOT_MULT_SIMP", StringIds.ROOT_MULT_SIMP);

            resourceIds.put("SOLVE_RESULT", StringIds.SOLVE_RESULT);

            resourceIds.put("SOLVE_REMOVE_EXTRANEOUS", StringIds.SOLVE_REMOVE_EXTRANEOUS);
            resourceIds.put("SOLVE_TRY_TO_SOLVE", StringIds.SOLVE_TRY_TO_SOLVE);
            resourceIds.put("SOLVE_REPLACE_VARS", StringIds.SOLVE_REPLACE_VARS);
            resourceIds.put("SOLVE_ADD_RESULT_TO_SET", StringIds.SOLVE_ADD_RESULT_TO_SET);

            resourceIds.put("DIV_EQUAL_VALS", StringIds.DIV_EQUAL_VALS);

            resourceIds.put("CTS_ADD_VALUES", StringIds.CTS_ADD_VALUES);
            resourceIds.put("CTS_FACTOR_PERFECT_SQUARE", StringIds.CTS_FACTOR_PERFECT_SQUARE);
            resourceIds.put("CTS_SQRT_SIDES", StringIds.CTS_SQRT_SIDES);
            resourceIds.put("FACTOR_INT", StringIds.FACTOR_INT);
            resourceIds.put("FACTOR_VALUE", StringIds.FACTOR_VALUE);
            resourceIds.put("FACTOR_DIFF_TWO_CUBES", StringIds.FACTOR_DIFF_TWO_CUBES);
            resourceIds.put("FACTOR_SUM_TWO_CUBES", StringIds.FACTOR_SUM_TWO_CUBES);
            resourceIds.put("FACTOR_QUADRATIC", StringIds.FACTOR_QUADRATIC);
        }
    }
}

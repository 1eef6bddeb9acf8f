/*
 * Answers whether a name is in a fixed, case-sensitive set of reserved words. isReserved first
 * calls populate, which fills the static set with function names, operator keywords, marker names,
 * single letters and two Greek letters, and then tests membership.
 */
package com.talvovia.builder;

import java.util.HashSet;

/**
 * Reserved names.
 */
public class ReservedNames
{
	
	/**
	 * Checked by populate before it adds the names.
	 */
	private static boolean populated = false;

	/**
	 * Reserved words:
	 */
	private static final HashSet reservedNames = new HashSet();
	
	
	// /////////////////////////////////////////////////////////
	//      Access and creation
	// /////////////////////////////////////////////////////////
	/** Accesses the set via lazy-initialization.
	 * @param keyword supply a keyword.
	 * @return true if the keyword is reserved.
	 */
	public static boolean isReserved(String keyword) {
		// The set is filled first so that a lookup never sees it empty.
		populate();
		// Matching is exact: "Re" and "DIV" are reserved but "re" and "div" are not, and a null
		// keyword gives false.
		return reservedNames.contains(keyword);
	}
	
	/**
	 * <B>Filler method.</B> Populates HashSet {@link #reservedNames}.
	 */
	private static void populate() {
		// Adding a name that is already present leaves the set unchanged, so running this block
		// more than once gives the same contents.
		if (!populated) {
			// Function names come first, and each entry is accepted only in the case written here.
			reservedNames.add("log");
			reservedNames.add("ln");
			reservedNames.add("sin");
			reservedNames.add("cos");
			reservedNames.add("tan");
			reservedNames.add("csc");
			reservedNames.add("sec");
			reservedNames.add("cot");
			reservedNames.add("arcsin");
			reservedNames.add("arccos");
			reservedNames.add("arctan");
			reservedNames.add("arccsc");
			reservedNames.add("arcsec");
			reservedNames.add("arccot");
			reservedNames.add("sinh");
			reservedNames.add("cosh");
			reservedNames.add("tanh");
			reservedNames.add("arsinh");
			reservedNames.add("arcosh");
			reservedNames.add("artanh");
			reservedNames.add("solve");
			reservedNames.add("floor");
			reservedNames.add("ceil");
			reservedNames.add("round");
			reservedNames.add("trun");
			reservedNames.add("gcd");
			reservedNames.add("lcm");
			reservedNames.add("arg");
			reservedNames.add("conj");
			reservedNames.add("Re");
			reservedNames.add("Im");
			reservedNames.add("nPr");
			reservedNames.add("nCr");
			reservedNames.add("root");
			reservedNames.add("DIV");
			reservedNames.add("EXPON");
			reservedNames.add("matrix");
			reservedNames.add("adj");
			reservedNames.add("det");
			reservedNames.add("detfunc");
			reservedNames.add("tr");
			reservedNames.add("transpose");
			reservedNames.add("norm");
			reservedNames.add("ref");
			reservedNames.add("rref");
			reservedNames.add("lu");
			reservedNames.add("qr");
			reservedNames.add("cof");
			reservedNames.add("eigval");
			reservedNames.add("eigvec");
			reservedNames.add("diff");
			reservedNames.add("intstart");
			reservedNames.add("int");
			reservedNames.add("f");
			reservedNames.add("g");
			reservedNames.add("h");
			reservedNames.add("POLYDIV");
			reservedNames.add("ORIG");
			reservedNames.add("RESULT");
			reservedNames.add("LOC");
			reservedNames.add("LOC1");
			reservedNames.add("LOC2");
			// Word operators and constants, including dotprod, which DisplayConverter writes as a
			// symbol.
			reservedNames.add("and");
			reservedNames.add("dotprod");
			reservedNames.add("inf");
			reservedNames.add("mod");
			reservedNames.add("not");
			reservedNames.add("nan");
			reservedNames.add("or");
			reservedNames.add("pi");
			reservedNames.add("theta");
			reservedNames.add("xor");
			
			// isReserved is true for these letters and for f, g and h above, but for no other
			// single lowercase letter.
			reservedNames.add("a");
			reservedNames.add("b");
			reservedNames.add("c");
			reservedNames.add("d");
			reservedNames.add("e");
			reservedNames.add("i");
			reservedNames.add("t");
			reservedNames.add("x");
			reservedNames.add("y");
			reservedNames.add("z");
			
			// Greek letters theta and pi:
			reservedNames.add(String.valueOf((char) 952));
			reservedNames.add(String.valueOf((char) 960));
			
			
		}
	}
	
	
	
}

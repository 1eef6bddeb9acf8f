/*
 * Keeps the user's custom expressions and functions in memory, mirrors them into the calculator
 * engine, and persists them as one XML file in the app's private "library" directory. load reads
 * the file and then pushes every definition to the engine. putEntry and removeEntry change a map,
 * update the engine and rewrite the whole file. Import replaces the file from an archive and
 * reloads it, and export copies the file out. Both maps are static, so every caller shares the
 * same state.
 */
package com.talvovia.library;

import android.content.Context;
import android.util.Xml;

import com.talvovia.util.AppContextHolder;
import com.talvovia.builder.LinearConverter;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.filechooser.ArchiveUtils;
import com.talvovia.filechooser.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static class that handles input/output operations for custom keys.
 */
public class LibraryIO {
	
	//Map: name -> entry
	private final static TreeMap expressions = new TreeMap();
	/**
	 * Entries whose args is null go into expressions and all others into functions, each keyed by
	 * name. TreeMap iteration runs in ascending name order, and a repeated name replaces the
	 * earlier entry.
	 */
	private final static TreeMap functions = new TreeMap();
	
	/**
	 * Loads the library xml file and pushes all definitions to the engine
	 */
	public static void load(){
		// The maps must be filled before the push. If the file cannot be read, the push still
		// sends whatever the maps already hold.
		readXml();
		pushToEngine();
	}
	
	/**
	 * Builds parallel arrays whose index i describes the same definition. For example, expressions
	 * {a, b} give expNames ["a","b"] and expBodies holding the linear bodies of a and b in that
	 * order.
	 */
	private static void pushToEngine(){
		final int nExp = expressions.size();
		final int nFunc = functions.size();
		final String[] expNames = new String[nExp];
		final String[] expBodies = new String[nExp];
		final String[] funcNames = new String[nFunc];
		final String[] funcArgs = new String[nFunc];
		final String[] funcBodies = new String[nFunc];		

		//populate arrays for expressions
		int i = 0;
		for(Object o : expressions.entrySet()){
			Map.Entry e = (Map.Entry)o;
			final LibraryEntry entry = (LibraryEntry)e.getValue();
			expNames[i] = (String)e.getKey();
			// Only the engine receives the linear form. The map keeps the raw body, which is what
			// writeXml stores.
			expBodies[i] = LinearConverter.toLinear(entry.body);
			i += 1;
		}
		
		//populate arrays for functions
		i = 0;
		for(Object o : functions.entrySet()){
			Map.Entry e = (Map.Entry)o;
			final LibraryEntry entry = (LibraryEntry)e.getValue();
			funcNames[i] = (String)e.getKey();
			funcArgs[i] = entry.args;
			funcBodies[i] = LinearConverter.toLinear(entry.body);
			i += 1;
		}
		
		CalcEngIface.loadLib(expNames, expBodies, funcNames, funcArgs, funcBodies);
	}
	
	/**
	 * Adds a new entry to the library
	 */
	static boolean addEntry(final LibraryEntry entry){
		// Behaves exactly like putEntry, so adding an existing name overwrites that definition.
		return putEntry(entry);
	}	
	
	/**
	 * Add a new expression or function (or modify it, if it already exists) to the library
	 */
	static boolean putEntry(final LibraryEntry entry){
		// An empty name is rejected before anything changes. A null name would throw here.
		if(entry.name.equals(""))
			return false;
		
		final String linearBody = LinearConverter.toLinear(entry.body);
		
		// The null check alone picks the kind, so an empty args string still counts as a function.
		if(entry.args == null){
			//expression
			expressions.put(entry.name, entry);
			// The engine is updated before the file is written. If the write fails, the map and
			// engine keep the change while the method returns false.
			CalcEngIface.setLibExp(entry.name, linearBody);
		}else{
			//function
			functions.put(entry.name, entry);
			CalcEngIface.setLibFunc(entry.name, entry.args, linearBody);
		}
	
		// The return value reflects only whether the XML file was written.
		return writeXml();
	}
	
	/**
	 * Removes a definition from the library
	 */
	static void removeEntry(final LibraryEntry entry){		
		// The map is chosen by args nullness, so the entry must match the kind it was stored as,
		// or nothing is removed.
		if(entry.args == null){
			expressions.remove(entry.name);
			CalcEngIface.removeLibExp(entry.name);
		}else{
			functions.remove(entry.name);
			CalcEngIface.removeLibFunc(entry.name);
		}
		
		// The write result is ignored, so a failed save leaves the removal only in memory and the
		// engine.
		writeXml();
	}
	
	/**
	 * Dumps the map of definitions to the library xml file
	 */
	private static boolean writeXml(){
		// Context.getDir creates the private directory if needed, so only the file itself may be
		// missing.
		final Context context = AppContextHolder.context;
		final File libraryDir = context.getDir("library", Context.MODE_PRIVATE);
		final File libraryFile = new File(libraryDir, "library.xml");
		
		try {
			// Opening the PrintWriter truncates or creates the file, so each call rewrites the
			// complete library from the maps.
			final PrintWriter writer = new PrintWriter(libraryFile, "UTF-8");
				writer.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				writer.println("<library version=\"0\">");
					// Expressions are written before functions, each in ascending name order, and
					// every text value is escaped.
					for(Object o : expressions.entrySet()){
						final Map.Entry e = (Map.Entry)o;
						final LibraryEntry entry = (LibraryEntry)e.getValue();
						writer.println("\t<exp>");
						writer.println("\t\t<name>" + XmlUtil.escape(entry.name) + "</name>");
						writer.println("\t\t<key_label>" + XmlUtil.escape(entry.keyLabel) + "</key_label>");
						writer.println("\t\t<body>" + XmlUtil.escape(entry.body) + "</body>");
						writer.println("\t</exp>");
					}
										
					for(Object o : functions.entrySet()){
						final Map.Entry e = (Map.Entry)o;
						final LibraryEntry entry = (LibraryEntry)e.getValue();
						writer.println("\t<func>");
						writer.println("\t\t<name>" + XmlUtil.escape(entry.name) + "</name>");
						writer.println("\t\t<key_label>" + XmlUtil.escape(entry.keyLabel) + "</key_label>");
						writer.println("\t\t<args>" + XmlUtil.escape(entry.args) + "</args>");
						writer.println("\t\t<body>" + XmlUtil.escape(entry.body) + "</body>");
						writer.println("\t</func>");
					}					
				writer.println("</library>");
			writer.close();
			
			return true;
		} catch (UnsupportedEncodingException e){
		} catch (FileNotFoundException e) {		
		}
		
		return false;
	}

	/**
	 * Both getters return the live maps, so callers see later changes and share any change they
	 * make.
	 */
	static TreeMap getExpressions(){return expressions;}
	static TreeMap getFunctions(){return functions;}
	
	/**
	 * Read the library xml file.
	 */
	private static void readXml(){
		final Context context = AppContextHolder.context;
		final File libraryDir = context.getDir("library", Context.MODE_PRIVATE);
		final File libraryFile = new File(libraryDir, "library.xml");
		XmlPullParser parser = Xml.newPullParser();
		try {
			FileInputStream file = new FileInputStream(libraryFile);
			try {
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			    parser.setInput(file, null);
			    // Moves to the root element, which must be library, or the exception ends the
			    // read.
			    parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "library");
				// The loop stops at the root's end tag. Non-start events are skipped, and unknown
				// child elements are skipped whole.
				while(parser.next() != XmlPullParser.END_TAG){
					if(parser.getEventType() != XmlPullParser.START_TAG)
						continue;
					final String name = parser.getName();
					// Starts by looking for the entry tag
					if (name.equals("exp")){
						readExpression(parser);
					}else if(name.equals("func")) {
						readFunction(parser);
					}else{
						XmlUtil.skip(parser);
					}
				}
			} finally{
				// The stream is closed even when parsing throws.
				file.close();
			}
		} catch(Exception e){
			// Every failure is only logged, including a missing file on first run or malformed
			// XML. Entries parsed before the error stay in the maps.
			System.out.println("LibraryIO::readLibrary caught xml reading exception");
		}
	}
	
	/**
	 * Child elements may come in any order, and a repeated child overwrites the earlier value.
	 */
	private static void readExpression(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "exp");
		final LibraryEntry entry = new LibraryEntry();
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			final String name = parser.getName();
			if(name.equals("name")){
				entry.name = XmlUtil.readText(parser, "name");
			}else if(name.equals("key_label")){
				entry.keyLabel = XmlUtil.readText(parser, "key_label");
			}else if(name.equals("body")){
				entry.body = XmlUtil.readText(parser, "body");
			}else{
				XmlUtil.skip(parser);
			}
		}
		// An expression missing its name, key label or body is dropped silently.
		if(entry.name != null && entry.keyLabel != null && entry.body != null)
			expressions.put(entry.name, entry);
		// Confirms the loop stopped on this element's own end tag.
		parser.require(XmlPullParser.END_TAG, null, "exp");
	}
	
	private static void readFunction(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "func");
		final LibraryEntry entry = new LibraryEntry();
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			final String name = parser.getName();
			if(name.equals("name")){
				entry.name = XmlUtil.readText(parser, "name");
			}else if(name.equals("key_label")){
				entry.keyLabel = XmlUtil.readText(parser, "key_label");
			}else if(name.equals("args")){
				entry.args = XmlUtil.readText(parser, "args");
			}else if(name.equals("body")){
				entry.body = XmlUtil.readText(parser, "body");
			}else{
				XmlUtil.skip(parser);
			}
		}
		// A function also needs args, unlike an expression.
		if(entry.name != null && entry.keyLabel != null && entry.args != null && entry.body != null)
			functions.put(entry.name, entry);
		parser.require(XmlPullParser.END_TAG, null, "func");
	}
	
	/**
	 * Returns expression names first and function names after them, each group ascending. A name
	 * used in both maps appears twice.
	 */
	public static ArrayList getNames(){
		final ArrayList names = new ArrayList();
		
		for(Object o : expressions.entrySet()){
			Map.Entry e = (Map.Entry)o;
			names.add(e.getKey());
		}
		for(Object o : functions.entrySet()){
			Map.Entry e = (Map.Entry)o;
			names.add(e.getKey());
		}
		
		return names;
	}
	
	public static String getKeyLabel(String name){
		// Expressions are searched first, so they win when a name is used in both maps.
		LibraryEntry entry = (LibraryEntry)expressions.get(name);
		if(entry != null)
			return entry.keyLabel;
		
		entry = (LibraryEntry)functions.get(name);
		if(entry != null)
			return entry.keyLabel;
		
		return null;
	}
	
	public static boolean isFunction(String name){
		// Only the functions map is consulted.
		return functions.containsKey(name);
	}
	
	/**
	 * Called in response to button "export library". Returns the name of
	 * the exported file, or null on failure
	 */
	static String exportLibrary(){
		final File libDir = AppContextHolder.context.getDir("library", Context.MODE_PRIVATE);
		final File libFile = new File(libDir, "library.xml");
		
		// The copy result is passed straight through to the caller.
		return ArchiveUtils.copyToFolder(libFile, "custom_keys.mcl");
	}
	
	/**
	 * Called in response to button "import library"
	 * @return true if success, false otherwise
	 */
	static boolean importLibrary(){
		final File libDir = AppContextHolder.context.getDir("library", Context.MODE_PRIVATE);
		final File libFile = new File(libDir, "library.xml");
		
		// readXml adds to the existing maps without clearing them. Names absent from the restored
		// file therefore stay, the engine receives the merged set, and writeXml rewrites that
		// merged set to the file.
		if(ArchiveUtils.restoreFile(libFile, "custom_keys.mcl")){
			readXml();
			pushToEngine();
			writeXml();
			return true;
		}
		
		return false;
	}
}

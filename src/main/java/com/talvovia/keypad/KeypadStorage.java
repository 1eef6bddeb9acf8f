/*
 * Stores keypad layouts as named files in the app's private keypad directory and reads them back
 * into three key maps: portrait, landscape bottom and landscape side. save writes an XML document
 * whose keypad elements nest pages, rows and keys. load reads that XML through readKeypad,
 * readPage, readRow and readKey or readLibKey, and hands binary files to loadByVersion, which
 * rewrites them as XML and loads again. save, rename, delete and importFromMck bump changeCount
 * through notifyChanged, and the other methods list, export and import files by name.
 */
package com.talvovia.keypad;

import android.content.Context;
import android.util.Xml;

import com.talvovia.util.AppContextHolder;
import com.talvovia.filechooser.ArchiveUtils;
import com.talvovia.filechooser.XmlUtil;
import com.talvovia.library.LibraryIO;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class KeypadStorage {
	static final Object lock = new Object();
	/** Counts the changes of the keypad files; read by KeyMap.currentVersion(). */
	static int changeCount;

	static void notifyChanged() {
		changeCount++;
	}

	/**
	 * Returns false without writing if the name fails validation, and false if the write fails;
	 * listeners are notified only after a successful write.
	 */
	static boolean save(Context context, String name, KeyMap portraitMap, KeyMap landscapeMap, KeyMap sideMap) {
        boolean result = false;

        if (AppContextHolder.isValidName(name)) {
            File dir = context.getDir("keypad", Context.MODE_PRIVATE);

            File file = new File(dir, name);
            try {
                // PrintWriter(File, String) creates or truncates the file, so an existing keypad
                // of the same name is replaced.
                PrintWriter xmlFile = new PrintWriter(file, "UTF-8");

                xmlFile.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                // Version 3 is the format written here; load does not read this attribute back.
                xmlFile.println("<keypads version=\"3\">");

                // The position attribute separates the two landscape keypads: on load, bottom goes
                // to the landscape map and side goes to the side map.
                writeKeypad(xmlFile, portraitMap, "portrait", "bottom");
                writeKeypad(xmlFile, landscapeMap, "landscape", "bottom");
                writeKeypad(xmlFile, sideMap, "landscape", "side");

                xmlFile.println("</keypads>");

                xmlFile.close();
                // PrintWriter keeps write errors, such as a full disk, to itself until asked.
                if (xmlFile.checkError()) {
                    return result;
                }
            } catch (UnsupportedEncodingException e) {
                System.out.println("SaveKeypad UnsupportedEncodingException");
                return result;
            } catch (IOException e) {
                System.out.println("SaveKeypad IOException");
                return result;
            }
            notifyChanged();
            result = true;
        }

        return result;
    }

	private static void writeKeypad(PrintWriter xmlFile, KeyMap keypad, String orientation, String position) {
        // Fractions are written with Float's toString, which Float.parseFloat in readKeypad reads
        // back exactly.
        xmlFile.println("<keypad orientation=\"" + orientation + "\" position=\"" + position + "\" width=\""  + keypad.widthFraction + "\" height=\"" + keypad.heightFraction + "\">");
		
		// Pages are written in the order 2, 0, 1, 3, and each carries its num, so the reader
		// places a page by number, not by position.
		writePage(xmlFile, keypad, 2);
		writePage(xmlFile, keypad, 0);
		writePage(xmlFile, keypad, 1);
		writePage(xmlFile, keypad, 3);
		
		xmlFile.println("</keypad>");
	}
	
	private static void writePage(PrintWriter xmlFile, KeyMap keypad, int pageIndex) {
		KeyCell cell;

		// Null pages are left out, and after loading such a page stays null.
		if (keypad.pages[pageIndex] != null) {
			int pageRows = keypad.rowCounts[pageIndex];
			int pageCols = keypad.colCounts[pageIndex];
			
			xmlFile.println("<page num=\"" + pageIndex + "\" rows=\"" + pageRows + "\" cols=\"" + pageCols + "\">");
			
			for (int r = 0; r < pageRows; r++) {
				xmlFile.println("<row num=\"" + r + "\">");
                for (int c = 0; c < pageCols; c++) {
                    // Every cell within rowCounts and colCounts must be non-null, since writeKey
                    // reads each one.
                    cell = keypad.pages[pageIndex][r][c];
                    writeKey(xmlFile, cell, c);
                }
                xmlFile.println("</row>");
            }
			
			xmlFile.println("</page>");
		}
	}

	private static void writeKey(PrintWriter xmlFile, KeyCell cell, int col) {
        // A lib_key stores its XML-escaped text instead of the code; readLibKey restores code
        // 65623 and rebuilds the label.
        if (cell.code == 65623) {
            String name = XmlUtil.escape(cell.text);
            xmlFile.println("<lib_key col=\"" + col + "\" color=\"" + cell.color + "\">" + name + "</lib_key>");
        } else {
            xmlFile.println("<key col=\"" + col + "\" color=\"" + cell.color + "\">" + cell.code + "</key>");
		}
	}

    /**
     * Returns 0 on success and 1 on a missing file, an unreadable header or any parse error;
     * binary files get the result of loadByVersion instead.
     */
    static int load(Context context, String name, KeyMap portraitMap, KeyMap landscapeMap, KeyMap sideMap) {
        // All three maps are cleared before reading, so on failure they are empty or only partly
        // filled.
        portraitMap.clear();
        landscapeMap.clear();
        sideMap.clear();

        int result = 0;
		
		File dir = context.getDir("keypad", Context.MODE_PRIVATE);
		File file = new File(dir, name);
		FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            System.out.println("SaveKeypad FileNotFoundException");
            return 1;
        }
				
		DataInputStream din = new DataInputStream(in);
		
		try {
            // A file shorter than four bytes makes readInt throw EOFException, which ends the load
            // with 1.
            int magic = din.readInt();
            if (magic == -1011308251) {
                int version = din.readInt();
                // The stream is closed before conversion, since loadByVersion opens the file again
                // itself.
                din.close();
                return loadByVersion(version, context, name, portraitMap, landscapeMap, sideMap);
            }
            din.close();
        } catch (IOException e) {
            System.out.println("LoadKeypad IOException");
            try {
                din.close();
            } catch (IOException closeError) {
                // the read already failed; the load reports that
            }
            return 1;
        }

        // not a binary keypad file: read it as XML
        XmlPullParser parser = Xml.newPullParser();
        try {
            in = new FileInputStream(file);
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                parser.nextTag();

                parser.require(XmlPullParser.START_TAG, null, "keypads");
                // The loop ends at the keypads end tag; any child other than keypad is skipped
                // whole, and text between elements is ignored.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if (tag.equals("keypad")) {
                            readKeypad(parser, portraitMap, landscapeMap, sideMap);
                        } else {
                            XmlUtil.skip(parser);
                        }
                    }
                }
            } finally {
                in.close();
            }

        } catch (Exception e) {
            System.out.println("LibraryIO::loadKeypad caught xml reading exception");
            return 1;
        }

        // if no landscape side keypad was read, set it up with the default width and height
        if (sideMap.pages == null) {
            portraitMap.copyTo(sideMap);
            sideMap.widthFraction = 0.5f;
            sideMap.heightFraction = 0.0f;
        }

        return result;
    }

	/**
	 * Picks the target map from the element's attributes and refills it, so a later keypad element
	 * for the same map replaces the earlier one.
	 */
	private static void readKeypad(XmlPullParser parser, KeyMap portraitMap, KeyMap landscapeMap, KeyMap sideMap) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "keypad");
		
		String orientation = null;
		String position = "bottom";
		float height = 0.35f;
		float width = 0.0f;
		KeyMap keypad = null;
		
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attTag = parser.getAttributeName(i);
			
			if (attTag.equals("orientation")) {
				orientation = parser.getAttributeValue(i);
			} else if(attTag.equals("position")) {
				position = parser.getAttributeValue(i);
			} else if (attTag.equals("height")) {
				height = Float.parseFloat(parser.getAttributeValue(i));
			} else if (attTag.equals("width")) {
				width = Float.parseFloat(parser.getAttributeValue(i));
			}
		}

        // Landscape with any position other than bottom goes to the side map, and every other
        // orientation goes to the portrait map; for example, orientation portrait with position
        // side still fills portraitMap.
        if (orientation.equals("landscape")) {
            if (position.equals("bottom")) {
                keypad = landscapeMap;
            } else {
                keypad = sideMap;
            }
        } else {
            keypad = portraitMap;
        }

		keypad.heightFraction = height;
        keypad.widthFraction = width;
		// Fresh four-page arrays mean that pages not present in this element stay null.
		keypad.pages = new KeyCell[4][][];
		keypad.rowCounts = new int[4];
		keypad.colCounts = new int[4];
		
		
		// Consumes events up to the matching keypad end tag, and readPage consumes each nested
		// page.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				
				if (tag.equals("page")) {
					readPage(parser, keypad);
				} else {
					XmlUtil.skip(parser);
				}
			}
		}
		
		parser.require(XmlPullParser.END_TAG, null, "keypad");
	}
	
	/**
	 * Allocates the page from its attributes before reading rows, defaulting to page 2 with one
	 * row and one column.
	 */
	private static void readPage(XmlPullParser parser, KeyMap keypad) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "page");
		
		int count, pageIndex, rows, columns;
		pageIndex = 2;
		rows = 1;
		columns = 1;
		
		count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attTag = parser.getAttributeName(i);
			
			if (attTag.equals("num")) {
				pageIndex = Integer.parseInt(parser.getAttributeValue(i));
			} else if(attTag.equals("rows")) {
				rows = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attTag.equals("cols")) {
				columns = Integer.parseInt(parser.getAttributeValue(i));
			}
		}
		
		// pageIndex must be 0 to 3, because readKeypad sized these arrays to 4.
		keypad.rowCounts[pageIndex] = rows;
		keypad.colCounts[pageIndex] = columns;
		keypad.pages[pageIndex] = new KeyCell[rows][];
        for (int r = 0; r < rows; r++) {
            keypad.pages[pageIndex][r] = new KeyCell[columns];
            for (int c = 0; c < columns; c++) {
                // Every cell is pre-filled with code 0, so a key the XML leaves out stays code 0
                // rather than null, which writeKey relies on.
                keypad.pages[pageIndex][r][c] = new KeyCell(0, 0);
            }
        }
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				
				if (tag.equals("row")) {
					readRow(parser, keypad, pageIndex);
				} else {
					XmlUtil.skip(parser);
				}
			}
		}
		
		parser.require(XmlPullParser.END_TAG, null, "page");
	}
	
	private static void readRow(XmlPullParser parser, KeyMap keypad, int pageIndex) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "row");
		
		// A row without num fills row 0, and num must be below the page's row count.
		int rIndex = 0;
		
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attTag = parser.getAttributeName(i);
			
			if (attTag.equals("num")) {
				rIndex = Integer.parseInt(parser.getAttributeValue(i));
			}
		}
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				
				// A row holds plain key elements and lib_key elements, and anything else is
				// skipped.
				if (tag.equals("key")) {
					readKey(parser, keypad, pageIndex, rIndex);
				} else if (tag.equals("lib_key")) {
                    readLibKey(parser, keypad, pageIndex, rIndex);
                } else {
					XmlUtil.skip(parser);
				}
			}
		}
		
		parser.require(XmlPullParser.END_TAG, null, "row");
	}
	
	private static void readKey(XmlPullParser parser, KeyMap keypad, int pageIndex, int rIndex) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "key");
		
		int count, cIndex, id, color;
		// A missing col or color means column 0 and colour 0.
		cIndex = color = id = 0;
		
		count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attTag = parser.getAttributeName(i);
			
			if (attTag.equals("col")) {
				cIndex = Integer.parseInt(parser.getAttributeValue(i));
			} else if(attTag.equals("color")) {
				color = Integer.parseInt(parser.getAttributeValue(i));
			}
		}
		
		// The element text is the key code, and the require below checks that the parser then
		// stands on the key end tag.
		id = Integer.parseInt(XmlUtil.readText(parser, "key"));
		
		// This overwrites the pre-filled cell, so a duplicate col in the same row keeps the last
		// value.
		keypad.pages[pageIndex][rIndex][cIndex].code = id;
		keypad.pages[pageIndex][rIndex][cIndex].color = color;
		
		parser.require(XmlPullParser.END_TAG, null, "key");
	}

    private static void readLibKey(XmlPullParser parser, KeyMap keypad, int pageIndex, int rIndex) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "lib_key");

        int count, cIndex, color;
        cIndex = color = 0;

        count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attTag = parser.getAttributeName(i);

            if (attTag.equals("col")) {
                cIndex = Integer.parseInt(parser.getAttributeValue(i));
            } else if(attTag.equals("color")) {
                color = Integer.parseInt(parser.getAttributeValue(i));
            }
        }

        // The name is kept as the cell's text and is also passed to LibraryIO.getKeyLabel to get
        // the displayed label.
        String name = XmlUtil.readText(parser, "lib_key");

        keypad.pages[pageIndex][rIndex][cIndex].text = name;
        keypad.pages[pageIndex][rIndex][cIndex].color = color;
        keypad.pages[pageIndex][rIndex][cIndex].label = LibraryIO.getKeyLabel(name);
        // Code 65623 is what writeKey checks to write the cell back as lib_key.
        keypad.pages[pageIndex][rIndex][cIndex].code = 65623;

        parser.require(XmlPullParser.END_TAG, null, "lib_key");
    }

    // the binary keypad file types (version 1 and 2) are converted to the XML format with 3 keypads:
    // after reading, the keypad is immediately saved in the new format and loaded again
    private static int loadByVersion(int version, Context context, String name, KeyMap portraitMap, KeyMap landscapeMap, KeyMap sideMap) {
        int result;

        // Versions 1 and 2 differ only in their loader. Both build the side map from the portrait
        // map with height fraction 0 and width fraction 0.5, the same defaults load applies to XML
        // files without a side keypad.
        switch (version) {
            case 1:
                // A failed binary read returns the loader's result and leaves the file unchanged.
                if ((result = KeypadLoaderV1.load(context, name, portraitMap, landscapeMap)) != 0) return result;
                portraitMap.copyTo(sideMap);
                sideMap.heightFraction = 0.0f;
                sideMap.widthFraction = 0.5f;
                // save overwrites the binary file with XML under the same name.
                if (!save(context, name, portraitMap, landscapeMap, sideMap)) return 1;
                break;
            case 2:
                if ((result = KeypadLoaderV2.load(context, name, portraitMap, landscapeMap)) != 0) return result;
                portraitMap.copyTo(sideMap);
                sideMap.heightFraction = 0.0f;
                sideMap.widthFraction = 0.5f;
                if (!save(context, name, portraitMap, landscapeMap, sideMap)) return 1;
                break;
            // Any other version number in a file with the binary magic cannot be read and gives 1.
            default:
                return 1;
        }

        // Reloads the file that save just wrote, clearing and refilling all three maps.
        if ((result = load(context, name, portraitMap, landscapeMap, sideMap)) != 0) return result;

        return 0;
    }

	/**
	 * Only toName is validated; the change counter is bumped whenever that check passes, and the
	 * return value is renameTo's result.
	 */
	static boolean rename(Context context, String fromName, String toName) {
        boolean result = false;

        if (AppContextHolder.isValidName(toName)) {
            File dir = context.getDir("keypad", Context.MODE_PRIVATE);
            File from = new File(dir, fromName);
            File to = new File(dir, toName);

            result = from.renameTo(to);
            notifyChanged();
        }

        return result;
    }

    static String[] listKeypads(Context context) {
		File dir = context.getDir("keypad", Context.MODE_PRIVATE);
		
		// Returns plain file names, not paths; File.list returns null if the directory cannot be
		// read.
		return dir.list();
	}
	
	static void delete(Context context, String name) {
		File dir = context.getDir("keypad", Context.MODE_PRIVATE);
		File file = new File(dir, name);

		// The counter is bumped whether or not the file existed.
		file.delete();

		notifyChanged();
	}

	static String exportToMck(Context context, String name) {
		File dir = context.getDir("keypad", Context.MODE_PRIVATE);
		
		File file = new File(dir, name);
		// Export copies the keypad file under its name plus the .mck suffix.
		return ArchiveUtils.copyToFolder(file, name + ".mck");
	}
	
	static boolean importFromMck(Context context, String name) {
		File dir = context.getDir("keypad", Context.MODE_PRIVATE);
		File file = new File(dir, name);

		// Restores the archived copy named name plus .mck to the keypad file named name.
		boolean result = ArchiveUtils.restoreFile(file, name + ".mck");

		notifyChanged();

		return result;
	}

	static String[] listMckFiles() {
		return ArchiveUtils.listSavedNames(".mck");
	}
}

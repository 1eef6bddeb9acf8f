/*
 * Reads a version 1 binary keypad file, which holds a portrait layout and a landscape layout, into
 * two key maps. load checks the header and hands each layout to readLayout, which reads its pages
 * through readPage. It returns 0 on success, 1 if the file is missing, has the wrong magic number
 * or fails to read, and 2 for a version above 1.
 */
package com.talvovia.keypad;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class KeypadLoaderV1 {

    static int load(Context context, String name, KeyMap portraitMap, KeyMap landscapeMap) {
        // Both maps are cleared first, so a failure leaves them empty or only partly filled.
        portraitMap.clear();
        landscapeMap.clear();

        int result = 1;

        File dir = context.getDir("keypad", Context.MODE_PRIVATE);
        File file = new File(dir, name);
        FileInputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            System.out.println("SaveKeypad FileNotFoundException");
            return result;
        }

        DataInputStream din = new DataInputStream(in);

        try {
            int magic = din.readInt();
            if (magic != -1011308251) {
                din.close();
                return result;
            }

            int version = din.readInt();
            // Only versions above 1 are refused; 0 and negative versions are read as version 1.
            if (version > 1) {
                din.close();
                return 2;
            }

            readLayout(din, portraitMap);
            readLayout(din, landscapeMap);

            din.close();
            result = 0;
        } catch (IOException e) {
            System.out.println("SaveKeypad IOException");
            try {
                din.close();
            } catch (IOException closeError) {
                // the read already failed; the load reports that
            }
            return result;
        }

        return result;
    }

    private static void readLayout(DataInputStream din, KeyMap keypad) throws IOException {
        // Fresh arrays are made for all four pages, so pages the file does not list stay null.
        keypad.pages = new KeyCell[4][][];
        keypad.rowCounts = new int[4];
        keypad.colCounts = new int[4];

        keypad.heightFraction = din.readFloat();

        // A layout is a float height fraction, a page count, then that many pages.
        int pageCount = din.readInt();
        for (int pNum = 0; pNum < pageCount; pNum++) {
            readPage(din, keypad);
        }
    }

    private static void readPage(DataInputStream din, KeyMap keypad) throws IOException {
        KeyCell cell;

        // A page header is its index, which must be 0 to 3, then its rows and columns, followed by
        // rows times columns key codes.
        int pIndex = din.readInt();
        int pageRows = din.readInt();
        int pageCols = din.readInt();

        keypad.rowCounts[pIndex] = pageRows;
        keypad.colCounts[pIndex] = pageCols;
        keypad.pages[pIndex] = new KeyCell[pageRows][];

        for (int r = 0; r < pageRows; r++) {
            keypad.pages[pIndex][r] = new KeyCell[pageCols];
            for (int c = 0; c < pageCols; c++) {
                // Version 1 cells carry only a code, so the colour starts at 0 and the code is
                // remapped and normalized here.
                cell = new KeyCell(din.readInt(), 0);

                if (cell.code == 84) {
					cell.code = 65614;
                }

				KeyMap.normalizeKey(cell);

                keypad.pages[pIndex][r][c] = cell;
            }
        }
    }
}

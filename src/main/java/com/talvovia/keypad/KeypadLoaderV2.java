/*
 * Reads a version 2 binary keypad file into a portrait and a landscape key map. It uses the same
 * layout and page structure as version 1, but a colour is stored after each key code. It returns 1
 * when the file is missing, the magic number differs or a read fails, and 0 otherwise.
 */
package com.talvovia.keypad;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class KeypadLoaderV2 {
    static final Object lock = new Object();

    static int load(Context context, String name, KeyMap portraitMap, KeyMap landscapeMap) {
        // The maps are cleared first, so a failed read leaves them empty or only partly filled.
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

            // Layouts are read only for version 2; any other version yields 0 with both maps left
            // empty.
            if (din.readInt() == 2) {
                readLayout(din, portraitMap);
                readLayout(din, landscapeMap);
            }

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
        // All four pages start null, and only pages present in the file are filled.
        keypad.pages = new KeyCell[4][][];
        keypad.rowCounts = new int[4];
        keypad.colCounts = new int[4];

        keypad.heightFraction = din.readFloat();

        int pageCount = din.readInt();
        for (int pNum = 0; pNum < pageCount; pNum++) {
            readPage(din, keypad);
        }
    }

    private static void readPage(DataInputStream din, KeyMap keypad) throws IOException {
        KeyCell cell;

        // pIndex indexes the four-slot arrays directly, so it must be 0 to 3.
        int pIndex = din.readInt();
        int pageRows = din.readInt();
        int pageCols = din.readInt();

        keypad.rowCounts[pIndex] = pageRows;
        keypad.colCounts[pIndex] = pageCols;
        keypad.pages[pIndex] = new KeyCell[pageRows][];

        for (int r = 0; r < pageRows; r++) {
            keypad.pages[pIndex][r] = new KeyCell[pageCols];
            for (int c = 0; c < pageCols; c++) {
                // Each cell is two ints, code then colour; unlike version 1, no normalization is
                // applied here.
                cell = new KeyCell();
                cell.code = din.readInt();
                cell.color = din.readInt();
                if (cell.code == 84) {
                    cell.code = 65614;
                }
                keypad.pages[pIndex][r][c] = cell;
            }
        }
    }
}

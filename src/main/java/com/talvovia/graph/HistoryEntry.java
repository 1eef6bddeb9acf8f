package com.talvovia.graph;

import java.util.LinkedList;

/**
 * One state of one equation row for undo and redo: its display text, the cursor offset in it and
 * the row index. The stacks and the current state of each row are static, so the history outlives
 * the activity.
 */
class HistoryEntry {
    static LinkedList<HistoryEntry> undoStack = new LinkedList<HistoryEntry>();
    static LinkedList<HistoryEntry> redoStack = new LinkedList<HistoryEntry>();
    /**
     * Null until a row state is set.
     */
    static HistoryEntry[] current = null;

    /**
     * Character offset into text.
     */
    int cursor;
    String text;
    /**
     * The equation row the state belongs to.
     */
    int index;
}

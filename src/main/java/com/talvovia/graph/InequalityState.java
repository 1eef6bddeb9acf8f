package com.talvovia.graph;

/**
 * How the current group of an inequality trace combines with the spans of the groups before it.
 * FIRST_EQ opens the spans. A later group starts as UNKNOWN_SECOND_STATE until a point test tells
 * whether its region is joined to the earlier one (OR_EQ) or cut from it (AND_EQ).
 */
enum InequalityState {
    FIRST_EQ,
    /**
     * Stays in this state until a point test decides between OR_EQ and AND_EQ.
     */
    UNKNOWN_SECOND_STATE,
    OR_EQ,
    AND_EQ
}

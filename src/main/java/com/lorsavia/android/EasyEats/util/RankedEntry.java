/*
 * Holds one value with a rank for PriorityPicker to compare. count and startTime are
 * package-private so the picker can update them directly; minCount, rank, lifetime and value are
 * fixed at construction.
 */
package com.lorsavia.android.EasyEats.util;

/**
 * One choice for PriorityPicker. An entry is eligible once it has been offered minCount times
 * since it started; among eligible entries the highest rank wins. With a lifetime, the rank runs
 * out (becomes 0) that many milliseconds after the start, and the picker then starts the entry
 * over with a fresh count.
 */
public class RankedEntry {

    /** Offers since the entry (re)started; PriorityPicker counts them. */
    int count;

    /** When the entry (re)started, 0 while it has not started; set by PriorityPicker. */
    long startTime;

    /** Offers needed before the entry can be picked. */
    final int minCount;

    private final long rank;

    private final long lifetimeMillis;

    private final Object value;

    /** An entry whose rank never runs out. */
    public RankedEntry(Object value, long rank, int minCount) {
        // A lifetime of 0 turns off expiry in getRank.
        this(value, rank, minCount, 0);
    }

    /**
     * @param rank the priority; higher wins, and 0 or less never wins.
     * @param lifetimeMillis how long the rank holds after each start; 0 or less for always.
     */
    public RankedEntry(Object value, long rank, int minCount, long lifetimeMillis) {
        this.value = value;
        this.rank = rank;
        this.minCount = minCount;
        this.lifetimeMillis = lifetimeMillis;
    }

    /** The rank, or 0 once the lifetime since startTime is over. */
    public long getRank() {
        // Expiry needs both a positive lifetime and a start. For example, a lifetime of 60000 and
        // startTime t keep the rank until t + 59999 and give 0 from t + 60000; a startTime of 0
        // always keeps the rank.
        if (lifetimeMillis > 0 && startTime > 0
                && System.currentTimeMillis() - startTime >= lifetimeMillis) {
            return 0;
        }
        return rank;
    }

    public Object getValue() {
        return value;
    }
}

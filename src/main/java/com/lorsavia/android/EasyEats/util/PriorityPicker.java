package com.lorsavia.android.EasyEats.util;

/**
 * Picks the best-ranked entry, counting how often each entry has been offered.
 */
public class PriorityPicker {

    private RankedEntry[] items;

    public PriorityPicker(RankedEntry[] items) {
        this.items = items;
    }

    /**
     * When this is called the count gets adjusted in the internal entries.
     * 
     * @return the item with the best rank.
     */
    public RankedEntry selectBest() {

        // Every entry's count goes up on each call, not only the entry that wins.
        for (RankedEntry item : items) {

            item.count++;

            long rank = item.getRank();

            // Restart the entry when it has not started or its rank has run out
            if (item.startTime == 0 || rank <= 0) {

                item.startTime = System.currentTimeMillis();

                item.count = 1;
            }
        }

        return findBest();
    }

    public RankedEntry findBest() {

        // Returns null when no entry is started, has a positive rank and has reached minCount.
        RankedEntry bestItem = null;
        long bestRank = 0;

        for (RankedEntry item : items) {

            long rank = item.getRank();

            if (item.startTime > 0 && rank > 0 && item.count >= item.minCount) {

                // Strict comparison, so on equal ranks the earlier entry in the array wins.
                if (rank > bestRank) {
                    bestItem = item;
                    bestRank = rank;
                }
            }
        }

        return bestItem;
    }

    public RankedEntry[] getItems() {
        return items;
    }

}

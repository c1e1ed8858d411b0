/*
 * Holds an index with a score and orders items by score alone, ascending, using Integer.compare.
 */
package via.rider.model;

import android.support.annotation.NonNull;

public class RankedItem implements Comparable {
    private int index;
    private int score;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public RankedItem(int index, int score) {
        this.setIndex(index);
        this.setScore(score);
    }

    /**
     * Two items are equal when their scores match, whatever their indexes; e.g. (0, 5) equals (3,
     * 5), matching compareTo returning 0 for them.
     */
    @Override
    public boolean equals(Object o) {

        // self check
        if (this == o)
            return true;
        // type check, also rejects null
        if (!(o instanceof RankedItem))
            return false;
        else {
            RankedItem item = (RankedItem) o;

            if (this.getScore() != item.getScore())
                return false;
        }

        return true;

    }

    @Override
    public int compareTo(@NonNull Object o) {
        if (this == o) {
            return 0;
        }
        // Against any object that is not a RankedItem, this item reports itself as the smaller
        // one.
        if (!(o instanceof RankedItem)) {
            return -1;
        }
        return Integer.compare(this.getScore(), ((RankedItem) o).getScore());
    }
}

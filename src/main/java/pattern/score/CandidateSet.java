/*
 * Holds a candidate's id, its counts array and two result points on row y, one at sourceX and one
 * at modifiedX. Equality and hash code use the id alone.
 */
package pattern.score;

import com.google.zxing.ResultPoint;

public final class CandidateSet {
    private final int id;
    private final int[] counts;
    private final ResultPoint[] points;

    public CandidateSet(int id, int[] counts, int sourceX, int modifiedX, int y) {
        this.id = id;
        // The caller's array is stored as is, and getCounts returns that same array, so a change
        // made through either reference is visible to both.
        this.counts = counts;
        float floatY = y;
        points = new ResultPoint[]{
                new ResultPoint(sourceX, floatY),
                new ResultPoint(modifiedX, floatY)
        };
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;
        if (!(other instanceof CandidateSet)) {
            return false;
        }
        CandidateSet otherSet = (CandidateSet) other;
        // Only the id is compared, so sets with different counts or points but the same id are
        // equal.
        return id == otherSet.id ? true: result;
    }

    public final ResultPoint[] getPoints() {
        return points;
    }

    public final int[] getCounts() {
        return counts;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final int hashCode() {
        return id;
    }
}

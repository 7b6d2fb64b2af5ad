/*
 * An abstract OneDReader that gives subclasses fixed-size scratch arrays through getters: four
 * side counts, eight bin counts, four scores and four score sums, plus even and odd halves of four
 * each. These arrays belong to the instance and are reused between calls. Static helpers adjust a
 * count by score, check bin plausibility, match a histogram against a list and sum an array.
 */
package pattern.score;

import com.google.zxing.NotFoundException;

import com.google.zxing.oned.OneDReader;

public abstract class ScoreBinBase extends OneDReader {
    private final int[] sideCounts = new int[4];
    private final int[] binCounts = new int[8];
    private final float[] scores = new float[4];
    private final float[] scoreSums = new float[4];
    private final int[] evenBins = new int[binCounts.length / 2];
    private final int[] oddBins = new int[binCounts.length / 2];

    protected ScoreBinBase() {
    }

    /**
     * Ties keep the earliest index. scores must be at least as long as counts, and an empty counts
     * array throws on the decrement.
     */
    protected static void decrementMinIndex(int[] counts, float[] scores) {
        int minIndex = 0;
        float min = scores[0];
        for (int i = 1; i < counts.length; i++) {
            if (scores[i] < min) {
                minIndex = i;
                min = scores[i];
            }
        }
        counts[minIndex]--;
    }

    /**
     * As with the decrement, the earliest maximum wins a tie.
     */
    protected static void incrementMaxIndex(int[] counts, float[] scores) {
        int maxIndex = 0;
        float max = scores[0];
        for (int i = 1; i < counts.length; i++) {
            if (scores[i] > max) {
                maxIndex = i;
                max = scores[i];
            }
        }
        counts[maxIndex]++;
    }

    /**
     * Needs at least four bins. Example {40,5,5,5}: leftSum 45 of 55 gives 0.818, which is in
     * range, and 40 < 10*5, so the result is true. An all-zero array gives NaN, which fails both
     * comparisons.
     */
    protected static boolean isRatioPlausible(int[] bins) {
        boolean result = false;

        int leftSum = bins[0] + bins[1];
        float ratio = (float) leftSum / (bins[2] + bins[3] + leftSum);
        if (ratio >= 0.7916667F && ratio <= 0.89285713F) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int bin : bins) {
                if (bin > max) {
                    max = bin;
                }

                if (bin < min) {
                    min = bin;
                }
            }
            // A zero bin makes min 0, so any positive max fails this test.
            if (max < 10 * min) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the first index whose variance is under 0.2, not the closest one, so the order of
     * histogramList decides ties; if none matches, NotFoundException is thrown.
     */
    protected static int findNearestIndex(int[] histogram, int[][] histogramList) throws NotFoundException {
        for (int i = 0; i < histogramList.length; i++) {
            float distance = OneDReader.patternMatchVariance(histogram, histogramList[i], 0.45F);
            if (distance < 0.2F) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * An empty array sums to 0, and overflow wraps.
     */
    protected static int sumOf(int[] ints) {
        int sum = 0;
        for (int anInt : ints) {
            sum += anInt;
        }
        return sum;
    }

    protected final int[] getBinCounts() {
        return binCounts;
    }

    protected final int[] getSideCounts() {
        return sideCounts;
    }

    protected final int[] getOddBins() {
        return oddBins;
    }

    protected final float[] getScoreSums() {
        return scoreSums;
    }

    protected final int[] getEvenBins() {
        return evenBins;
    }

    protected final float[] getScores() {
        return scores;
    }

}

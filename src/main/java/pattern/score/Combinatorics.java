/*
 * Counts width assignments for a row of bars using binomial coefficients in int arithmetic.
 * binomial multiplies the falling product down from total and interleaves the divisions so that
 * intermediate values stay smaller. countCombinations walks the bars except the last and, for each
 * smaller width the bar could take, adds how many ways the remaining total can be split among the
 * following bars, minus the splits that exceed threshold.
 */
package pattern.score;

public final class Combinatorics {

    private static int binomial(int total, int subset) {
        int smaller = total - subset;
        // Reorders the arguments so that smaller is the lesser of subset and total minus subset.
        // Example binomial(5,2): smaller=2, subset=3; the loop gives 5/1=5, then 5*4/2=10, and the
        // result is 10.
        if (smaller > subset) {
            smaller = subset;
            subset = total - subset;
        }

        int result = 1;

        int divisor;
        for (divisor = 1; total > subset; --total) {
            result *= total;
            if (divisor <= smaller) {
                result /= divisor;
                ++divisor;
            }
        }

        while (divisor <= smaller) {
            result /= divisor;
            ++divisor;
        }
        return result;
    }

    public static int countCombinations(int[] counts, int threshold, boolean fromZero) {
        int barCount = counts.length;
        int totalBars = 0;

        for (int count : counts) {
            totalBars += count;
        }
        // Bit mask of the bars currently at their first width
        int zeroCount = 0;

        int result = 0;
        for (int i = 0; i < barCount - 1; i++) {
            int bit = 1 << i;
            zeroCount |= bit;
            int j;
            for (j = 1; j < counts[i]; j++) {
                int zerosToDistribute = totalBars - j;
                int barsLeft = barCount - i;
                int subsetSize = barsLeft - 2;

                // Counts the ways to split zerosToDistribute among the barsLeft-1 following bars
                // when each gets at least one.
                int combinations = binomial(zerosToDistribute - 1, subsetSize);
                if (fromZero && zeroCount == 0 && zerosToDistribute - (barsLeft - 1) >= barsLeft - 1) {
                    combinations -= binomial(zerosToDistribute - barsLeft, subsetSize);
                }

                if (barsLeft - 1 > 1) {
                    int overflow = 0;
                    // Counts the splits in which one following bar is wider than threshold; it is
                    // multiplied by the number of bars that could take that role.
                    for (int width = zerosToDistribute - subsetSize; width > threshold; width--) {
                        overflow += binomial(zerosToDistribute - width - 1, barsLeft - 3);
                    }

                    combinations -= (barCount - 1 - i) * overflow;
                } else if (zerosToDistribute > threshold) {
                    --combinations;
                }

                result += combinations;

                // The mask is zero at the fromZero test only when this is not the first width
                // tried for bar i and every earlier bar had a count above 1.
                zeroCount &= ~bit;
            }

            // j ends at counts[i], or at 1 when counts[i] is 1 or less, so the running total drops
            // by that amount.
            totalBars -= j;

        }

        return result;
    }
}

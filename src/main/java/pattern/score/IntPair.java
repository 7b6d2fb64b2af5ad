/*
 * An immutable pair of ints, equal when both coordinates match.
 */
package pattern.score;

public class IntPair {
    private final int x;
    private final int y;

    public IntPair(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result =false;
        if (!(other instanceof IntPair)) {
            return false;
        }
        IntPair otherIntPair = (IntPair)other;
        return x == otherIntPair.x && y == otherIntPair.y ? true: result;
    }

    public final int getY() {
        return y;
    }

    public final int getX() {
        return x;
    }

    @Override
    public final int hashCode() {
        // XOR is symmetric, so (3,5) and (5,3) both hash to 6 while remaining unequal.
        return x ^ y;
    }

    @Override
    public final String toString() {
        // Renders as x(y), for example 3(5).
        return x + "(" + y + ")";
    }
}

/*
 * Gives each thread its own Random, created on that thread's first get.
 */
package random.source;

import java.util.Random;

public final class RandomHolder extends ThreadLocal {
    RandomHolder() {
    }

    @Override
    public final Object initialValue() {
        return new Random();
    }
}

/*
 * nextInt draws from whatever Random the subclass returns from getRandom on each call.
 */
package random.source;

import java.util.Random;

public abstract class RandomBase extends RandomSource {
    @Override
    public final int nextInt() {
        return this.getRandom().nextInt();
    }

    public abstract Random getRandom();
}

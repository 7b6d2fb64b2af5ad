/*
 * Supplies RandomBase with the calling thread's Random from this instance's own holder, so threads
 * do not share a generator; the cast matches what initialValue creates.
 */
package random.source;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBase {
    private final RandomHolder randomHolder = new RandomHolder();

    @Override
    public final Random getRandom() {
        Object obj = this.randomHolder.get();
        return (Random) obj;
    }
}

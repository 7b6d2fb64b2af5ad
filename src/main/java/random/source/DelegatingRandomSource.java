/*
 * Each call forwards to the shared default source, so an instance holds no state of its own.
 */
package random.source;

import java.io.Serializable;

public final class DelegatingRandomSource extends RandomSource implements Serializable {
    @Override
    public final int nextInt() {
        return RandomSource.getDefaultSource().nextInt();
    }
}

/*
 * An abstract int source with two shared static instances: a delegating one, and a default built
 * by PlatformDefaults when the class initializes. The delegating source reads the default only
 * when it is called.
 */
package random.source;

import platform.PlatformDefaults;

public abstract class RandomSource {
    public static final DelegatingRandomSource DELEGATING = new DelegatingRandomSource();
    private static final RandomSource DEFAULT_SOURCE = PlatformDefaults.INSTANCE.createRandom();

    public final static RandomSource getDefaultSource() {
        return DEFAULT_SOURCE;
    }

    public abstract int nextInt();
}

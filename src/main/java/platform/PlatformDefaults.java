package platform;

import random.source.RandomSource;
import random.source.ThreadLocalRandomSource;

/**
 * The platform's default implementations: a random source with one generator per thread.
 */
public final class PlatformDefaults {

	public static final PlatformDefaults INSTANCE = new PlatformDefaults();

	private PlatformDefaults() {
	}

	public RandomSource createRandom() {
		return new ThreadLocalRandomSource();
	}
}

package runtime;

/**
 * Null-safe checks that compiled code calls.
 */
public final class RuntimeChecks {

	private RuntimeChecks() {
	}

	public static boolean areEqual(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}
}

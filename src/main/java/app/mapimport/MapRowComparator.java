/*
 * Orders map-backed rows by the String stored under a key, ignoring case, ascending or descending;
 * when the two primary values are equal and a secondary key was given, that key's values and
 * direction decide instead.
 */
package app.mapimport;

import java.util.Comparator;
import java.util.Map;

public final class MapRowComparator implements Comparator {

	private final String key;
	private final boolean ascending;
	private final String secondaryKey;
	private final boolean secondaryAscending;

	public MapRowComparator(String key, boolean ascending){
		this.key = key;
		this.ascending = ascending;
		// An empty secondary key turns tie-breaking off.
		this.secondaryKey = "";
		this.secondaryAscending = true;
	}

	public MapRowComparator(String key, boolean ascending, String secondaryKey, boolean secondaryAscending){
		this.key = key;
		this.ascending = ascending;
		this.secondaryKey = secondaryKey;
		this.secondaryAscending = secondaryAscending;
	}

	@Override
	public int compare(Object o1, Object o2) {
		Map<?,?> map1 = (Map<?,?>)o1;
		Map<?,?> map2 = (Map<?,?>)o2;
		String value1 = (String)map1.get(this.key);
		String value2 = (String)map2.get(this.key);
		int result;

		// The equality test is case-sensitive, so "abc" against "ABC" skips the secondary key, and
		// the case-insensitive primary comparison then returns 0.
		if (value1.equals(value2) && !this.secondaryKey.equals("")) {
			value1 = (String)map1.get(this.secondaryKey);
			value2 = (String)map2.get(this.secondaryKey);
			if (this.secondaryAscending) {
				result = value1.compareToIgnoreCase(value2);
			} else {
				result = value2.compareToIgnoreCase(value1);
			}
		} else {
			if (this.ascending) {
				result = value1.compareToIgnoreCase(value2);
			} else {
				result = value2.compareToIgnoreCase(value1);
			}
		}

		return result;

	}

}

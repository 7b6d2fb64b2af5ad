package se.branefen.gpsorientering;

import java.util.Vector;

import app.mapimport.PunchLog;

/** One leg of a race record, made up of logged parts. */
public final class RouteRecord {
	
	/**
	 * Race record this leg belongs to; it supplies each part's track length and decides which leg
	 * is first.
	 */
	final RaceRecord owner;
	public boolean active;

	public boolean valid;

	public boolean marked;

	/** Items making up this leg */
	private Vector<PunchLog> items;
	
	public RouteRecord(RaceRecord owner) {
		this.owner = owner;
		active = false;
		valid = false;
		marked = false;
		items = new Vector<>();
	}
	
	/** Total length of entire leg */
	public final double totalDistance() {
		double length = 0;
		for (PunchLog log: this.items) {
			// Length comes from the owner rather than the part itself; an empty leg gives 0.
			length += this.owner.trackLength(log);
		}
	
		return length;
	}
	
	/** Number of marked parts of leg (i.e. gps lost) */
	public final int countMarked() {
		int sum = 0;
		for (PunchLog l: items)
			if (l.gpsLost)
				sum += 1;
		return sum;
	}
	
	/**
	 * Total duration of entire leg in milliseconds, plus 1 sec for
	 * every leg but the first
	 */
	public final long totalDuration() {
		long sum = 0;
		for (PunchLog log: this.items) {
			// Each part lasts from its first to its last track point, so every part needs at least
			// one Punch or firstElement throws.
			long d = log.punches.firstElement().time;
			sum += log.punches.lastElement().time - d;
		}
		// Identity check: only the owner's first leg skips the extra second. For example, parts of
		// 30 s and 20 s give 51000 ms on any later leg.
		if (this != owner.legs.firstElement())
			sum += 1000; // see comment above
		return sum;
	}

	public final boolean addItem(PunchLog log) {
		return this.items.add(log);
	}
	
	public final Vector getItems() {
		return this.items;
	}
	
}

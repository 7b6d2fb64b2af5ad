/*
 * An IntPair that also records a mutable hit counter and its owning CandidateSet; equality and
 * hashing come from IntPair, so hits and owner are ignored.
 */
package pattern.score;

final class CountedPair extends IntPair {
    private int hits;
    private final CandidateSet owner;

    CountedPair(int x, int y, CandidateSet owner) {
        super(x, y);
        this.owner = owner;
    }

    final int getHits() {
        return hits;
    }

    final CandidateSet getOwner() {
        return owner;
    }

    final void incrementHits() {
        hits++;
    }
}

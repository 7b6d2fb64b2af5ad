package se.branefen.gpsorientering;

/**
 * A candidate match of ResultImportActivity: the course control, the index of the track point
 * that matches it, and how (1 a direct match, 2 an extrapolated one). SortOrderComparator sorts
 * the matches by order, the track point's place in the track.
 */
final class SortItem {
    final int controlIndex;
    final int punchIndex;
    final int matchType;
    final int order;

    SortItem(int controlIndex, int punchIndex, int matchType) {
        this.controlIndex = controlIndex;
        this.punchIndex = punchIndex;
        this.matchType = matchType;
        this.order = punchIndex;
    }
}

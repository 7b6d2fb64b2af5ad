/*
 * Pairs a text label with a time in milliseconds; both fields are public and can be changed after
 * construction.
 */
package se.branefen.gpsorientering;

final class LabeledTimestamp {
    public long timeMillis;
    public String label;

    public LabeledTimestamp(String label, long timeMillis) {
        this.timeMillis = timeMillis;
        this.label = label;
    }
}

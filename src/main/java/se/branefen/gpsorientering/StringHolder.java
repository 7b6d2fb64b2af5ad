/*
 * Wraps one String in a public mutable field.
 */
package se.branefen.gpsorientering;

final class StringHolder {
    public String text;

    public StringHolder(String text) {
        this.text = text;
    }
}

package se.branefen.gpsorientering;

/**
 * Holds a duration split into hours, minutes, seconds and milliseconds, each starting at zero.
 */
final class ElapsedTime {
    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;
    public int millis = 0;
}

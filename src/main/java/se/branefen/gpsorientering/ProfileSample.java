package se.branefen.gpsorientering;

/**
 * One column of ResultProfileActivity's profile: time since the start (ms, lost-GPS time left
 * out), distance run, averaged altitude, speed (km/h) and the leg it belongs to. markerAltitude is
 * the altitude laid between the controls' elevations.
 */
final class ProfileSample {
    final long time;
    final double distance;
    double altitude;
    final double speed;
    final int leg;
    double markerAltitude;

    ProfileSample(long time, double distance, double altitude, double speed, int leg) {
        this.time = time;
        this.distance = distance;
        this.altitude = altitude;
        this.speed = speed;
        this.leg = leg;
    }
}

package se.branefen.gpsorientering;

/**
 * One download that SynchronizeDeviceActivity queues: private or public area, item type (4 map,
 * 8 course, 12 result), whether the user published it (then it goes to the uploaded lists), whether
 * it is a third-party map, the name or code, and the remote path of a result.
 */
final class SyncTask {
    final boolean isPrivate;
    final int type;
    final boolean withRoute;
    final boolean isThirdPartyMap;
    final String name;
    final String remotePath;

    SyncTask(boolean isPrivate, int type, boolean published, boolean isThirdPartyMap, String name, String remotePath) {
        this.isPrivate = isPrivate;
        this.type = type;
        this.withRoute = published;
        this.isThirdPartyMap = isThirdPartyMap;
        this.name = name;
        this.remotePath = remotePath;
    }
}

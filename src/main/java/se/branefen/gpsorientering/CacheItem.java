package se.branefen.gpsorientering;

/**
 * One entry of SharingStore's lists of uploaded and downloaded maps, courses and results: the
 * server code, the name, and the subcode.
 */
public final class CacheItem {
    public String code;
    public String name;
    public String subcode;

    public CacheItem(String code, String name, String subcode) {
        this.code = code;
        this.name = name;
        this.subcode = subcode;
    }
}

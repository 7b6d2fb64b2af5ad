package se.branefen.gpsorientering;

/**
 * One item SharingStore keeps queued for upload to the user's private area: the item type (8
 * course, 12 result), its code, its name and its subcode.
 */
public final class PrivateUploadItem {
    public int type;
    public String code;
    public String name;
    public String subcode;

    public PrivateUploadItem(int type, String code, String name, String subcode) {
        this.type = type;
        this.code = code;
        this.name = name;
        this.subcode = subcode;
    }
}

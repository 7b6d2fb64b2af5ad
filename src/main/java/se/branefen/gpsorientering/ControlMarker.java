/*
 * Holds one map control: its title, code and position, fixed at construction. It also holds
 * display settings that the setters change afterwards.
 */
package se.branefen.gpsorientering;

public final class ControlMarker {
    String title;
    String code;
    double posX;
    double posY;
    int offset = -100000;
    String label = "";
    int sequence = 0;
    int kind = 0;
    double scale = 1000;
    Flags listener = null;


    public ControlMarker(String title, String code, double posX, double posY) {
        this.posX = posX;
        this.posY = posY;
        this.title = title;
        this.code = code;
    }

    public void setKind(int kind) {
        this.kind = kind;
        // Kind 1 is the only kind isPrimary reports as true. Choosing it also puts scale back to
        // 1000, which discards any value set earlier with setScale.
        if (kind == 1)
            scale = 1000;
    }

    public void setListener(Flags listener) {
        this.listener = listener;
    }

    public boolean isPrimary() {
        return kind == 1;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}

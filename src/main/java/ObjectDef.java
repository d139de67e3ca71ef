import javax.microedition.lcdui.Image;

public final class ObjectDef {
    public static byte TYPE_ONE = 1;
    public static byte TYPE_TWO = 2;

    public byte kind;
    public byte variant;
    public int width;
    public int height;
    public boolean solid;
    public int count = 0;
    public String label;

    /**
     * Only the first seven arguments are stored. The second string, the scale bytes and the frames
     * array are accepted and then discarded.
     */
    public ObjectDef(byte kind, byte variant, int width, int height, boolean solid, int count, String label, String ignored, byte scaleX, byte scaleY, Image[] frames) {
        this.kind = kind;
        this.variant = variant;
        this.width = width;
        this.height = height;
        this.solid = solid;
        this.count = count;
        this.label = label;
    }
}

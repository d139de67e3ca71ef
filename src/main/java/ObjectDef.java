/*
 * Stores one definition record. The constructor keeps kind, variant, power, cost, allTargets,
 * minLevel and label, and it ignores the string, the two scale bytes and the image array it is
 * given.
 */
import javax.microedition.lcdui.Image;

public final class ObjectDef {
    public static byte TYPE_ONE = 1;
    public static byte TYPE_TWO = 2;

    public byte kind;
    public byte variant;
    public int power;
    public int cost;
    public boolean allTargets;
    public int minLevel = 0;
    public String label;

    public ObjectDef(byte kind, byte variant, int power, int cost, boolean allTargets, int minLevel, String label, String ignored, byte scaleX, byte scaleY, Image[] frames) {
        this.kind = kind;
        this.variant = variant;
        this.power = power;
        this.cost = cost;
        this.allTargets = allTargets;
        this.minLevel = minLevel;
        this.label = label;
    }
}

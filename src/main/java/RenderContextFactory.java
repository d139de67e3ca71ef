/*
 * Wraps a Graphics in a new RenderContext and sets only its graphics field.
 */
import javax.microedition.lcdui.Graphics;

public final class RenderContextFactory {
    public static RenderContext create(Graphics g) {
        RenderContext ctx = new RenderContext();
        ctx.graphics = g;
        return ctx;
    }
}

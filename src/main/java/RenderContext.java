import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images with a manipulation: 8192 mirrors the image horizontally, anything else draws it
 * as it is.
 */
public final class RenderContext {
    public Graphics graphics;

    /**
     * The whole image is always drawn. The anchor goes to drawRegion unchanged and places the
     * transformed image.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }
}

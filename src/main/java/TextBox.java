import javax.microedition.lcdui.Image;

/**
 * What a person says, with the speaker's face.
 */
public final class TextBox {
    public String text;
    /**
     * The speaker's face. While it is null, drawDialog draws no picture.
     */
    public Image image;

    public TextBox(String text) {
        this.text = text;
    }
}

/*
 * Checks the MIDlet's start-up and title screen: the splash and sound prompt, the six-entry title
 * menu, options, encyclopedia paging, credits, exit, and wrapText's line widths. States 1, 126, 2,
 * 15 and 10 are the splash, the sound prompt, the title, the encyclopedia and the credits;
 * screen.phase tracks the title bar's own pages. Phone.title paints through the splash and prompt,
 * so most tests start at entry 0 of an idle title.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class TitleTest {

    @Test
    public void splashThenSoundPromptTogglesAndOpensTheTitle() {
        GameScreen screen = Phone.screen();
        assertEquals(1, screen.game.state);
        // After 52 frames of splash the game reaches the sound prompt, state 126.
        Phone.paint(screen, 52);
        assertEquals(126, screen.game.state);
        Phone.press(screen, Phone.RIGHT);
        assertTrue(screen.soundOn);
        Phone.press(screen, Phone.LEFT);
        assertFalse(screen.soundOn);
        Phone.press(screen, Phone.FIRE);
        assertEquals(2, screen.game.state);
        assertEquals(0, screen.currentMusic);
    }

    @Test
    public void upAndDownWalkTheSixEntriesRound() {
        GameScreen screen = Phone.title();
        assertEquals(2, screen.phase);
        Phone.press(screen, Phone.UP);
        // UP from entry 0 wraps round to entry 5, the last of six.
        assertEquals(5, screen.selectedIndex);
        // Three DOWNs go 5, 0, 1, 2.
        Phone.press(screen, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, screen.selectedIndex);
        assertEquals(6, ByteTables.sectionNames.length);
    }

    @Test
    public void optionsReopenTheBarOnTheSoundPage() {
        GameScreen screen = Phone.title();
        // The third entry reopens the bar on page 5, after 40 frames for it to open.
        Phone.press(screen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.paint(screen, 40);
        assertEquals(5, screen.phase);
        boolean sound = screen.soundOn;
        Phone.press(screen, Phone.UP);
        assertEquals(!sound, screen.soundOn);
        Phone.press(screen, Phone.FIRE);
        Phone.paint(screen, 40);
        assertEquals(2, screen.phase);
        assertEquals(2, screen.game.state);
    }

    @Test
    public void encyclopediaTurnsPagesAndGoesBack() {
        GameScreen screen = Phone.title();
        // Three UPs from entry 0 reach entry 3, the encyclopedia.
        Phone.press(screen, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(15, screen.game.state);
        // A page shows 170 pixels of lines lineHeight plus one tall, so the text must need more
        // than one page.
        int perPage = 170 / (screen.lineHeight + 1);
        assertTrue(screen.lines.size() > perPage);
        for (int i = 0; i < screen.lines.size(); i++)
            assertTrue(GameScreen.smallFont.stringWidth((String) screen.lines.elementAt(i)) <= 146);
        Phone.press(screen, Phone.RIGHT);
        assertEquals(1, screen.frame);
        // Two LEFTs from page 1 stop at page 0.
        Phone.press(screen, Phone.LEFT, Phone.LEFT);
        assertEquals(0, screen.frame);
        Phone.press(screen, Phone.BACK);
        assertEquals(2, screen.game.state);
        // Leaving frees the encyclopedia's lines.
        assertNull(screen.lines);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheModesWidth() {
        GameScreen screen = Phone.screen();
        String text = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十\n短";
        // Mode 2 wraps at 146 pixels and mode 1 at 122, so the same text breaks sooner in dialog
        // mode.
        GameCore.textMode = 2;
        Vector full = screen.game.wrapText(text);
        GameCore.textMode = 1;
        Vector dialog = screen.game.wrapText(text);
        assertEquals("短", full.lastElement());
        assertTrue(((String) dialog.firstElement()).length() < ((String) full.firstElement()).length());
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < full.size() - 1; i++) {
            String line = (String) full.elementAt(i);
            assertTrue(GameScreen.smallFont.stringWidth(line) <= 146);
            joined.append(line);
        }
        // Wrapped lines, joined, give back the 30 characters before the newline, with nothing lost
        // or added.
        assertEquals(text.substring(0, 30), joined.toString());
        String first = (String) dialog.firstElement();
        assertTrue(GameScreen.smallFont.stringWidth(first) <= 122);
        // The first dialog line is the longest that fits: one more character would exceed 122
        // pixels.
        assertTrue(GameScreen.smallFont.stringWidth(first + text.charAt(first.length())) > 122);
    }

    @Test
    public void aResumedMidletKeepsItsOneGameLoop() {
        Phone.start();
        RPGMidlet midlet = new RPGMidlet();
        midlet.startApp();
        Thread loop = midlet.gameThread;
        // Interrupting the loop and calling startApp again must keep the same thread object.
        loop.interrupt();
        midlet.startApp();
        assertSame(loop, midlet.gameThread);
    }

    @Test
    public void creditsReturnOnAnyKey() {
        GameScreen screen = Phone.title();
        // Two UPs reach entry 4, the credits, state 10.
        Phone.press(screen, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(10, screen.game.state);
        Phone.press(screen, Phone.FIVE);
        assertEquals(2, screen.game.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameScreen screen = Phone.title();
        Field instance = RPGMidlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNotNull(instance.get(null));
        // Entry 5 exits, which clears the MIDlet's static instance.
        Phone.press(screen, Phone.UP, Phone.FIRE);
        assertNull(instance.get(null));
    }
}

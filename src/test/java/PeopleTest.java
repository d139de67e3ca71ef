/*
 * Walks the hero to people on map 1 and checks talking, paging dialog, the companion joining, the
 * scene change it unlocks, and TileMap.findHitTile's hit rules. Movement is 4 pixels a frame, so 4
 * frames of a held key cross one 16-pixel tile. A one-frame hold against a person turns the hero
 * without moving him. Dialog is state 4, and each FIVE press turns one page of three lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PeopleTest {

    /** Walks from the start tile (6, 7) to below the person at (x, 4) and faces him. */
    private static void faceFromBelow(GameScreen screen, int x) {
        Actor hero = screen.game.party[0];
        // Eight frames of UP move 2 tiles, from row 7 to row 5.
        Phone.hold(screen, Phone.UP, 8);
        // Each tile across takes 4 frames, so reaching column 4 from column 6 holds LEFT for 8
        // frames.
        Phone.hold(screen, x < 6 ? Phone.LEFT : Phone.RIGHT, Math.abs(x - hero.posX / 16) * 4);
        // The person's tile blocks the step, so this only turns the hero upward, idle direction 1.
        Phone.hold(screen, Phone.UP, 1);
        assertEquals(x * 16, hero.posX);
        assertEquals(5 * 16, hero.posY);
        assertEquals(1, hero.idleDirection);
    }

    private static int pressesToClose(GameScreen screen) {
        int presses = 0;
        // The cap of 20 presses ends the loop even if the dialog never closes.
        while (screen.game.state == 4 && presses < 20) {
            Phone.press(screen, Phone.FIVE);
            presses++;
        }
        return presses;
    }

    @Test
    public void talkingOpensTheDialogAPageAtATime() {
        GameScreen screen = Phone.newGame();
        // With nobody faced, FIVE leaves the game on the map.
        Phone.press(screen, Phone.FIVE);
        assertEquals(5, screen.game.state);
        faceFromBelow(screen, 4);
        Phone.press(screen, Phone.FIRE);
        assertEquals(4, screen.game.state);
        // wrapText's line width depends on textMode, so the mode the dialog uses is set before
        // counting lines.
        GameCore.textMode = 1;
        int lines = screen.game.wrapText("在下小青，奉師命在此等候師兄。\n妖亂之事我也略知一二，\n就讓我與師兄同行吧！").size();
        // Three lines fit on a page, so (lines + 2) / 3 rounds the page count up: 4 lines take 2
        // presses.
        assertEquals((lines + 2) / 3, pressesToClose(screen));
        assertEquals(5, screen.game.state);
    }

    @Test
    public void theCompanionJoinsOnceAndOpensTheWayToSceneTwo() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        faceFromBelow(screen, 7);
        // The person at column 7 needs the companion's entry done first, so talking there opens
        // nothing.
        Phone.press(screen, Phone.FIVE);
        assertEquals(5, game.state);
        // Twelve frames move 3 tiles left, to column 4, under the companion.
        Phone.hold(screen, Phone.LEFT, 12);
        Phone.hold(screen, Phone.UP, 1);
        Phone.press(screen, Phone.FIVE);
        pressesToClose(screen);
        assertEquals(2, game.memberCount);
        assertEquals(1, game.party[1].slot);
        assertEquals("小青", game.party[1].name);
        for (int i = 0; i < game.party[1].skills.size(); i++)
            assertEquals(13 + i, ((ObjectDef) game.party[1].skills.elementAt(i)).kind);
        // Joining sets the people-table flag that findHitTile checks before the second person can
        // be reached.
        assertEquals(1, ByteTables.people[0][0][9]);
        // Once the flag is set, FIVE leaves no dialog open, so the join is not replayed.
        Phone.press(screen, Phone.FIVE);
        assertEquals(5, game.state);

        Phone.hold(screen, Phone.RIGHT, 12);
        Phone.hold(screen, Phone.UP, 1);
        Phone.press(screen, Phone.FIVE);
        pressesToClose(screen);
        // Once the dialog at column 7 is done, the game enters state 43 for scene 2.
        assertEquals(43, game.state);
        assertEquals(2, game.sceneId);
        Phone.paint(screen, 2);
        assertEquals(1, screen.storyIndex);
        // Paints as many frames as the story text is tall in pixels, lines times lineHeight plus
        // one, and the game then lands on map 11.
        Phone.paint(screen, screen.lines.size() * (screen.lineHeight + 1));
        assertEquals(5, game.state);
        assertEquals(11, game.map.level);
        assertEquals(11 * 16, game.party[0].posX);
        assertEquals(6 * 16, game.party[0].posY);
        assertEquals(4, game.party[0].idleDirection);
    }

    @Test
    public void findHitTileTakesTheFacingSideAndThePrerequisite() {
        GameScreen screen = Phone.newGame();
        TileMap map = screen.game.map;
        // The companion stands at (4, 4); entry 1 at (7, 4) needs entry 0 done.
        assertEquals(0, map.findHitTile(4 * 16, 5 * 16 + 4, 1));
        // The reach in front of the hero is 4 pixels: 5 below the person's tile finds nothing.
        assertEquals(-1, map.findHitTile(4 * 16, 5 * 16 + 5, 1));
        assertEquals(0, map.findHitTile(4 * 16 + 4, 3 * 16, 2));
        assertEquals(0, map.findHitTile(3 * 16, 4 * 16, 8));
        assertEquals(0, map.findHitTile(5 * 16, 4 * 16 - 4, 4));
        // Standing to the right while facing direction 8 misses, because only the side the hero
        // faces counts.
        assertEquals(-1, map.findHitTile(5 * 16, 4 * 16, 8));
        assertEquals(-1, map.findHitTile(7 * 16, 5 * 16, 1));
        ByteTables.people[0][0][9] = 1;
        assertEquals(1, map.findHitTile(7 * 16, 5 * 16, 1));
        // Once the flag is set, entry 0 no longer answers.
        assertEquals(-1, map.findHitTile(4 * 16, 5 * 16, 1));
    }
}

/*
 * Drives a GameScreen through the Phone helper, which presses, holds keys and paints frames, and
 * checks the game's state, map level, hero position, camera scroll and drawn pixels. Each test
 * starts from a fresh screen. Most tests read or poke fields of the game, map and hero directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {

    @Test
    public void newGameTellsTheOpeningThenStandsTheHeroOnMapOne() {
        GameScreen screen = Phone.title();
        Phone.press(screen, Phone.FIRE);
        assertEquals(43, screen.game.state);
        assertEquals(0, screen.game.sceneId);
        assertNotNull(screen.game.cgImage);
        // The paint count is the opening text's line count times lineHeight + 1; afterwards state
        // 5 holds the hero on map 1.
        Phone.paint(screen, screen.lines.size() * (screen.lineHeight + 1));
        assertEquals(5, screen.game.state);
        assertEquals(1, screen.game.map.level);
        assertEquals(6 * 16, screen.game.party[0].posX);
        assertEquals(7 * 16, screen.game.party[0].posY);
        assertEquals(1, screen.game.memberCount);
        assertEquals(1, screen.currentMusic);
    }

    @Test
    public void walkingMovesFourPixelsAFrameAndStopsAtABlockedTile() {
        GameScreen screen = Phone.newGame();
        Actor hero = screen.game.party[0];
        Phone.hold(screen, Phone.RIGHT, 2);
        // Two held frames move 8 pixels, 4 per frame.
        assertEquals(6 * 16 + 8, hero.posX);
        assertEquals(0, hero.direction);
        assertEquals(8, hero.idleDirection);
        Phone.hold(screen, Phone.LEFT, 30);
        // Thirty frames left would cover 120 pixels, but the hero stops at tile column 4, two
        // tiles from the start.
        assertEquals(4 * 16, hero.posX);
        assertEquals(4, hero.idleDirection);
    }

    @Test
    public void doorsLeadBothWaysBetweenMapsOneAndTwo() {
        GameScreen screen = Phone.newGame();
        Actor hero = screen.game.party[0];
        // Sixteen frames right brings the hero to 6 * 16 + 64 = 10 * 16, the column where the
        // return trip ends.
        Phone.hold(screen, Phone.RIGHT, 16);
        Phone.hold(screen, Phone.DOWN, 20);
        assertEquals(11, screen.game.state);
        Phone.paint(screen, 39);
        assertEquals(12, screen.game.state);
        assertEquals(2, screen.game.map.level);
        assertEquals(5 * 16, hero.posX);
        assertEquals(4 * 16, hero.posY);
        assertEquals(2, hero.idleDirection);
        Phone.paint(screen, 38);
        assertEquals(14, screen.game.state);
        Phone.paint(screen, 30);
        assertEquals(5, screen.game.state);
        Phone.hold(screen, Phone.UP, 4);
        // The three paint counts used on the way in cover the whole return trip.
        Phone.paint(screen, 39 + 38 + 30);
        assertEquals(5, screen.game.state);
        assertEquals(1, screen.game.map.level);
        assertEquals(10 * 16, hero.posX);
        assertEquals(11 * 16, hero.posY);
    }

    @Test
    public void passableTilesDependOnTheMapMode() {
        GameScreen screen = Phone.newGame();
        Actor hero = screen.game.party[0];
        TileMap map = screen.game.map;
        // Byte 1 of the three-byte entry for column 7, row 7 (indexed column by mapHeight), the
        // tile right of the hero at (6, 7).
        int right = (7 * map.mapHeight + 7) * 3 + 1;
        // Each case is {mode, tile value, 1 if one step right moves 4 pixels, else 0}; tile 6
        // passes in mode 0 but blocks in mode 2.
        int[][] cases = {{0, 6, 1}, {5, 27, 1}, {2, 6, 0}, {2, 4, 1}, {1, 4, 0}, {1, 0, 1}, {0, 1, 0}};
        for (int i = 0; i < cases.length; i++) {
            map.mode = cases[i][0];
            map.tileData[right] = (byte) cases[i][1];
            hero.posX = 6 * 16;
            hero.direction = 8;
            hero.update();
            assertEquals("mode " + cases[i][0] + " tile " + cases[i][1], 6 * 16 + 4 * cases[i][2], hero.posX);
        }
    }

    @Test
    public void theCameraClampsToTheMapEdgeAndCentresASmallMap() throws Exception {
        GameScreen screen = Phone.newGame();
        TileMap map = screen.game.map;
        map.focusX = 16;
        map.focusY = 15 * 16;
        map.updateCamera();
        assertEquals(0, map.scrollX);
        // Focus on row 15 clamps at the bottom: 256 - 220 = 36.
        assertEquals(16 * 16 - 220, map.scrollY);
        map.focusX = 7 * 16;
        map.updateCamera();
        // Centring on x = 112 subtracts half the 176-pixel width, giving 24.
        assertEquals(7 * 16 - 88, map.scrollX);
        screen.game.loadMap(11);
        // Map 11 is 12 tiles tall, so (192 - 220) / 2 = -14.
        assertEquals((12 * 16 - 220) / 2, screen.game.map.scrollY);
    }

    /** Test maps 12 (mode 1) and 13 (mode 0): 6x6 tiles of ground, and an overlay on tile (0, 0). */
    @Test
    public void aMapSmallerThanTheScreenIsDrawnWholeFromItsFirstTile() throws Exception {
        GameScreen screen = Phone.newGame();
        Image image = Image.createImage(176, 220);
        int[] corner = new int[1];
        // Each case is {map, pixel colour after drawTiles, after drawOverlay}.
        int[][] cases = {{13, 0x308030, 0x205020}, {12, 0x60a040, 0x806020}};
        for (int i = 0; i < cases.length; i++) {
            screen.game.loadMap(cases[i][0]);
            TileMap map = screen.game.map;
            // (96 - 176) / 2 = -40 and (96 - 220) / 2 = -62, so tile (0, 0) lands at screen (40,
            // 62).
            assertEquals(-40, map.scrollX);
            assertEquals(-62, map.scrollY);
            map.drawTiles(image.getGraphics());
            image.getRGB(corner, 0, 1, 40, 62, 1, 1);
            // Masking drops the alpha byte before comparing.
            assertEquals("map " + cases[i][0], cases[i][1], corner[0] & 0xffffff);
            map.drawOverlay(image.getGraphics());
            image.getRGB(corner, 0, 1, 40, 62, 1, 1);
            assertEquals("map " + cases[i][0], cases[i][2], corner[0] & 0xffffff);
        }
    }
}

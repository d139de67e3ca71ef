/*
 * Walks from the start tile to the innkeeper and shopkeeper on map 1 and checks the gold and party
 * changes their menus make. State 41 is the inn prompt, 42 its rest, 127 the shop's top menu, and
 * 6 to 8 the shop's lists and purchase. Gold is read through getGold, and the bag is a Vector of
 * Integer item ids.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopInnTest {

    /** From the start tile to (4, 10), facing the innkeeper at (3, 10). */
    private static void toInnkeeper(GameScreen screen) {
        // Eight frames left reach column 4, and twelve frames down reach row 10.
        Phone.hold(screen, Phone.LEFT, 8);
        Phone.hold(screen, Phone.DOWN, 12);
        // The innkeeper's tile blocks the step, so one frame of LEFT only turns the hero toward
        // him.
        Phone.hold(screen, Phone.LEFT, 1);
        assertEquals(4 * 16, screen.game.party[0].posX);
        assertEquals(10 * 16, screen.game.party[0].posY);
    }

    /** Talks to the shopkeeper at (6, 10) from (5, 10) and closes his words. */
    private static void openShop(GameScreen screen) {
        toInnkeeper(screen);
        // The shopkeeper's tile stops the walk at column 5, one tile short of the 2 that 8 frames
        // would cover.
        Phone.hold(screen, Phone.RIGHT, 8);
        assertEquals(5 * 16, screen.game.party[0].posX);
        // The first FIVE talks and the second closes his words, which opens shop 0's menu.
        Phone.press(screen, Phone.FIVE, Phone.FIVE);
        assertEquals(127, screen.game.state);
        assertEquals(0, screen.game.shopId);
    }

    private static int bagCount(GameCore game, int id) {
        int count = 0;
        for (int i = 0; i < game.party[0].items.size(); i++)
            if (((Integer) game.party[0].items.elementAt(i)).intValue() == id) count++;
        return count;
    }

    @Test
    public void theInnTakesTwentyGoldAndRestoresBothMembers() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        toInnkeeper(screen);
        game.party[0].hp = 5;
        game.party[0].mp = 1;
        // Member 1's MP is lowered while the count is still 1, which shows the inn restores that
        // slot as well.
        game.party[1].mp = 2;
        Phone.press(screen, Phone.FIVE, Phone.FIVE);
        assertEquals(41, game.state);
        // RIGHT then FIRE refuses the stay: back on the map with the 100 gold untouched.
        Phone.press(screen, Phone.RIGHT, Phone.FIRE);
        assertEquals(5, game.state);
        assertEquals(100, game.getGold());
        // BACK also refuses without charging.
        Phone.press(screen, Phone.FIVE, Phone.FIVE, Phone.BACK);
        assertEquals(5, game.state);
        // Accepting runs the rest in state 42 for some frames, then takes 20: 100 becomes 80.
        Phone.press(screen, Phone.FIVE, Phone.FIVE, Phone.FIRE);
        assertEquals(42, game.state);
        Phone.paint(screen, 40);
        assertEquals(5, game.state);
        assertEquals(80, game.getGold());
        assertEquals(game.party[0].maxHp, game.party[0].hp);
        assertEquals(game.party[0].maxMp, game.party[0].mp);
        assertEquals(game.party[1].maxMp, game.party[1].mp);
        // With 19 gold, one less than the price, accepting changes nothing and returns to the map.
        game.party[0].gold = 19;
        Phone.press(screen, Phone.FIVE, Phone.FIVE, Phone.FIRE);
        assertEquals(5, game.state);
        assertEquals(19, game.getGold());
    }

    @Test
    public void buyingPaysOnceAndTooLittleGoldBuysNothing() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        openShop(screen);
        // Two FIREs reach the buy list, and the third starts buying the first item.
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        assertEquals(7, game.state);
        Phone.press(screen, Phone.FIRE);
        assertEquals(8, game.state);
        Phone.paint(screen, 5);
        // Gold goes from 100 to 80, and the bag then holds three of item 0.
        assertEquals(80, game.getGold());
        assertEquals(3, bagCount(game, 0));
        Phone.press(screen, Phone.FIRE);
        assertEquals(6, game.state);
        game.party[0].gold = 19;
        // With 19 gold the same purchase neither takes gold nor adds the item.
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        Phone.paint(screen, 3);
        assertEquals(19, game.getGold());
        assertEquals(3, bagCount(game, 0));
        Phone.press(screen, Phone.FIRE, Phone.BACK, Phone.BACK);
        assertEquals(5, game.state);
    }

    @Test
    public void armsGoOnTheChosenMember() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        game.memberCount = 2;
        openShop(screen);
        // The fourth entry is a weapon, and RIGHT sends it to member 1: weaponIndex 3 on member 1,
        // 80 gold paid, and the bag still at 3.
        Phone.press(screen, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        Phone.paint(screen, 2);
        assertEquals(3, game.party[1].weaponIndex);
        assertEquals(-1, game.party[0].weaponIndex);
        assertEquals(20, game.getGold());
        assertEquals(3, game.party[0].items.size());
        // LEFT picks member 0 again for the next entry, which leaves that member's armor at -1 and
        // gold at 20.
        Phone.press(screen, Phone.FIRE, Phone.LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.paint(screen, 2);
        assertEquals(-1, game.party[0].armorIndex);
        assertEquals(20, game.getGold());
    }

    @Test
    public void sellingTheLastItemEmptiesTheBagAndLeavesTheList() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        openShop(screen);
        // The second top entry switches the shop to selling, shopMode 1.
        Phone.press(screen, Phone.DOWN, Phone.FIRE);
        assertEquals(1, game.shopMode);
        // Selling the third bag entry adds 15 gold, 100 becoming 115, and pulls the cursor back to
        // 1, the new last index.
        Phone.press(screen, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.paint(screen, 3);
        assertEquals(115, game.getGold());
        assertEquals(2, game.party[0].items.size());
        assertEquals(1, game.shopCursor);
        Phone.press(screen, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // The two items left bring in 20 more, to 135, and the empty bag returns to state 6.
        Phone.press(screen, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(game.party[0].items.isEmpty());
        assertEquals(135, game.getGold());
        assertEquals(6, game.state);
        // DOWN from there returns to the shop's top menu.
        Phone.press(screen, Phone.DOWN);
        assertEquals(127, game.state);
    }
}

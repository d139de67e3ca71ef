/*
 * Plays a new game's field menu through Phone key presses and frame paints, then checks GameCore's
 * state code, cursors, party stats and save data after each step. Every test starts from
 * Phone.newGame, which leaves the game in state 5 on map 1. ZERO opens state 61, and the menu's
 * entries lead on to state 62 (items), 63 (skills), or 25 and 64 (save and system). Paints after a
 * confirming press give the effect frames time to run before stats are read. Saves go to the MIDP
 * record store that Phone keeps in memory.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void zeroOpensTheMenuAndBackReturnsToTheMapsTrack() {
        GameScreen screen = Phone.newGame();
        Phone.press(screen, Phone.ZERO);
        assertEquals(61, screen.game.state);
        // From the entry the menu opens on, one UP wraps round to index 4.
        Phone.press(screen, Phone.UP);
        assertEquals(4, screen.game.menuIndex);
        // Clearing the track first proves that BACK itself restarts music 1, rather than the track
        // just surviving the menu.
        screen.currentMusic = -1;
        Phone.press(screen, Phone.BACK);
        assertEquals(5, screen.game.state);
        assertEquals(1, screen.currentMusic);
    }

    @Test
    public void anItemUsedFromTheMenuHealsOnceAndLeavesTheBag() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        // HP is lowered so the heal shows: 10 plus the item's 50 gives the 60 checked below.
        game.party[0].hp = 10;
        // Two DOWNs and FIRE take the menu to its item list, state 62.
        Phone.press(screen, Phone.ZERO, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(62, game.state);
        // The first FIRE picks the first item and the second picks the target, which gives state
        // 9.
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        assertEquals(9, game.state);
        // The heal lands only after some frames are painted, and the bag then holds one item
        // fewer, 2.
        Phone.paint(screen, 5);
        assertEquals(60, game.party[0].hp);
        assertEquals(2, game.party[0].items.size());
        Phone.press(screen, Phone.FIVE);
        assertEquals(62, game.state);
        // With the bag emptied, UP and DOWN must leave itemCursor at 0 and not step off the empty
        // list.
        game.party[0].items.removeAllElements();
        Phone.press(screen, Phone.UP, Phone.DOWN);
        assertEquals(0, game.itemCursor);
    }

    @Test
    public void aHealSkillCostsItsMpAndHealsTheCasterWhileOthersDoNothing() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        Actor hero = game.party[0];
        hero.hp = 10;
        // UP twice from the menu's first entry and FIRE open the skill list, state 63.
        Phone.press(screen, Phone.ZERO, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(63, game.state);
        // The third skill does nothing here, so the screen stays on the list.
        Phone.press(screen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(63, game.state);
        // Back on the first skill, FIRE twice casts it on the caster: HP goes from 10 to 50 and MP
        // drops by 4.
        Phone.press(screen, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        Phone.paint(screen, 5);
        assertEquals(50, hero.hp);
        assertEquals(hero.maxMp - 4, hero.mp);
        Phone.press(screen, Phone.FIRE);
        assertEquals(63, game.state);
    }

    @Test
    public void theSecondMembersSkillsAreListedFromTwelve() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        // A second member is switched on by setting the count directly; HP 1 makes that member's
        // heal visible.
        game.memberCount = 2;
        game.party[1].hp = 1;
        // RIGHT moves the skill list to member 1.
        Phone.press(screen, Phone.ZERO, Phone.UP, Phone.UP, Phone.FIRE, Phone.RIGHT);
        assertEquals(1, game.selectedMember);
        // listSkills gives strings, and member 1's list begins at "12", one entry for each skill.
        assertEquals("12", game.listSkills().firstElement());
        assertEquals(game.party[1].skills.size(), game.listSkills().size());
        // The second listed skill costs 12 MP and heals member 1 from 1 to 41, while member 0
        // stays at full HP.
        Phone.press(screen, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.paint(screen, 2);
        assertEquals(game.party[1].maxMp - 12, game.party[1].mp);
        assertEquals(41, game.party[1].hp);
        assertEquals(game.party[0].maxHp, game.party[0].hp);
    }

    @Test
    public void saveThenLoadGivesBackTheSavedGame() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        // Eight frames of LEFT move the hero 2 tiles, from column 6 to column 4, which load must
        // give back.
        Phone.hold(screen, Phone.LEFT, 8);
        game.memberCount = 2;
        game.party[1].weaponIndex = 3;
        game.party[0].exp = 42;
        // A flag in the people table is set so the check after loading shows that the table is
        // saved too.
        ByteTables.people[0][0][9] = 1;
        Phone.press(screen, Phone.ZERO, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(25, game.state);
        Phone.press(screen, Phone.FIRE);
        assertEquals(64, game.state);
        // After saving, the hero walks away and gold and bag are changed, so every value checked
        // below must come from the save.
        Phone.press(screen, Phone.BACK, Phone.BACK);
        Phone.hold(screen, Phone.DOWN, 8);
        game.party[0].gold = 3;
        game.party[0].items.removeAllElements();
        // The menu's second save entry loads, and the game returns to the map, state 5.
        Phone.press(screen, Phone.ZERO, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(5, game.state);
        assertEquals(1, game.map.level);
        assertEquals(4 * 16, game.party[0].posX);
        assertEquals(7 * 16, game.party[0].posY);
        assertEquals(4, game.party[0].idleDirection);
        assertEquals(100, game.getGold());
        assertEquals(3, game.party[0].items.size());
        assertEquals(42, game.party[0].exp);
        assertEquals(2, game.memberCount);
        assertEquals(3, game.party[1].weaponIndex);
        assertEquals(1, ByteTables.people[0][0][9]);
        assertEquals(1, screen.currentMusic);
    }

    @Test
    public void continueResumesASavedGameInANewRunOrStaysOnTheTitle() throws Exception {
        // Removing the store means the title's continue entry finds nothing to load and stays in
        // state 2.
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // nothing saved yet
        }
        GameScreen screen = Phone.title();
        Phone.press(screen, Phone.DOWN, Phone.FIRE);
        assertEquals(2, screen.game.state);

        GameScreen first = Phone.newGame();
        // Sixteen frames of RIGHT move 4 tiles, from column 6 to 10, at 4 pixels a frame.
        Phone.hold(first, Phone.RIGHT, 16);
        first.game.party[0].level = 7;
        first.game.saveGame();
        // A fresh MIDlet and title screen resume from the stored record alone.
        GameScreen second = Phone.title();
        Phone.press(second, Phone.DOWN, Phone.FIRE);
        assertEquals(5, second.game.state);
        assertEquals(10 * 16, second.game.party[0].posX);
        assertEquals(7, second.game.party[0].level);
        assertEquals(1, second.game.memberCount);
    }

    @Test
    public void systemEntriesSetTheSoundShowTheEncyclopediaAndLeaveForTheTitle() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        // The entries past the save entry set sound, with FIRE twice turning it on and staying on
        // page 64.
        Phone.press(screen, Phone.ZERO, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(screen.soundOn);
        assertEquals(64, game.state);
        Phone.press(screen, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertFalse(screen.soundOn);
        // The next entry opens the encyclopedia, state 15, and BACK returns to the system page,
        // not the title.
        Phone.press(screen, Phone.DOWN, Phone.FIRE);
        assertEquals(15, game.state);
        Phone.press(screen, Phone.BACK);
        assertEquals(64, game.state);
        // The last entry leaves for the title, state 2, with the title's music 0.
        Phone.press(screen, Phone.DOWN, Phone.FIRE);
        assertEquals(2, game.state);
        assertEquals(0, screen.currentMusic);
    }
}

/*
 * Drives a whole GameScreen through the Phone helper, which presses keys and paints frames, to
 * check the battle flow. The tests cover encounters, the damage rule, turn order, skill kinds,
 * items and heals, fleeing, wins, level thresholds, losses and the boss ending. Tests change the
 * static people table, so they depend on a new game or a loss clearing its done column. Assertions
 * about enemies loop over however many startBattle chose, since that number is random.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {

    /** A new game with the given members on map 2, in a battle entered as an encounter enters it. */
    private static GameScreen battle(int members) {
        GameScreen screen = Phone.newGame();
        // Puts the leader on map 2 at tile 5, 4 facing down. prepareMap is called directly instead
        // of waiting for state 11.
        screen.game.warp(2, 2, 1, 5, 4, 2);
        screen.game.prepareMap();
        // Set after the map and before state 120, so startBattle adds this many members.
        screen.game.memberCount = members;
        screen.game.setState((byte) 120);
        Phone.paintUntil(screen, () -> screen.game.state == 50 && screen.game.battleState == 119);
        return screen;
    }

    private static Actor enemy(GameCore game, int i) {
        return (Actor) game.battle.enemies.elementAt(i);
    }

    /**
     * Leaves the first enemy firstHp and the others none, and gives the gold and experience their
     * defeat pays the lone hero: 20 plus 5 a level above him, at least 5, for each enemy.
     */
    private static int[] spoils(GameCore game, int firstHp) {
        int gold = 0, exp = 0;
        for (int i = 0; i < game.battle.enemies.size(); i++) {
            // firstHp 1 ends the battle after one hit; 0 ends it at once. An enemy of level 2
            // against a level-1 hero pays 20 + 5 = 25 experience.
            enemy(game, i).hp = i == 0 ? firstHp : 0;
            gold += enemy(game, i).gold;
            exp += Math.max(5, 20 + 5 * (enemy(game, i).level - game.party[0].level));
        }
        return new int[]{gold, exp};
    }

    @Test
    public void walkingTheFieldMeetsEnemiesButTheTownNever() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        // Starting the counter at 1 makes the later check that it is back at 0 meaningful.
        game.party[0].stepCount = 1;
        Phone.paint(screen, 1500);
        assertEquals(5, game.state);
        Phone.hold(screen, Phone.RIGHT, 16);
        Phone.hold(screen, Phone.DOWN, 20);
        Phone.paintUntil(screen, () -> game.state == 120);
        // The walk must end on map 2, reached through the map 1 door at tile 10, 12.
        assertEquals(2, game.map.level);
        assertEquals(3, screen.currentMusic);
        assertEquals(game.party[0], game.battle.party.elementAt(0));
        assertEquals(1, game.battle.party.size());
        assertTrue(game.battle.enemies.size() >= 1 && game.battle.enemies.size() <= 3);
        for (int i = 0; i < game.battle.enemies.size(); i++) {
            assertEquals(1, enemy(game, i).role);
            // An ordinary enemy's slot is its type, 1 or 2.
            assertTrue(enemy(game, i).slot == 1 || enemy(game, i).slot == 2);
            assertNotNull(enemy(game, i).sprite);
        }
        Phone.paintUntil(screen, () -> game.state == 50 && game.battleState == 119);
        assertEquals(0, game.party[0].stepCount);
    }

    @Test
    public void anAttackTakesAttackLessDefenceAndTheEnemyStrikesBack() {
        GameScreen screen = battle(1);
        GameCore game = screen.game;
        Actor hero = game.party[0];
        Actor target = enemy(game, 0);
        // Fire twice picks the attack command and then its target.
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        assertEquals(101, game.battleState);
        Phone.paintUntil(screen, () -> game.battleState == 106);
        // For example, attack 30 against defence 4 does 26, leaving a 40-hp enemy with 14.
        assertEquals(target.maxHp - (hero.attack - target.defense), target.hp);
        assertEquals(hero.attack - target.defense, hero.lastDamage);
        Phone.paintUntil(screen, () -> game.battleState == 119 && game.battle.playerTurn);
        int taken = 0;
        // Every enemy strikes back once for its attack less the hero's defence: type 1 does 16 -
        // 10 = 6.
        for (int i = 0; i < game.battle.enemies.size(); i++) taken += enemy(game, i).attack - hero.defense;
        assertEquals(hero.maxHp - taken, hero.hp);
    }

    @Test
    public void turnsPassFromMemberToMemberThenToTheEnemies() {
        GameScreen screen = battle(2);
        GameCore game = screen.game;
        assertEquals(2, game.battle.party.size());
        assertEquals(0, game.battle.activeIndex);
        // One enemy with 1000 hp cannot fall, so only a single enemy turn runs between the
        // members' rounds.
        game.battle.enemies.setSize(1);
        enemy(game, 0).hp = enemy(game, 0).maxHp = 1000;
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.battleState == 119);
        assertEquals(1, game.battle.activeIndex);
        assertTrue(game.battle.playerTurn);
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.battleState == 106);
        assertFalse(game.battle.playerTurn);
        Phone.paintUntil(screen, () -> game.battleState == 119 && game.battle.playerTurn);
        assertEquals(0, game.battle.activeIndex);
        assertTrue(game.party[0].active && game.party[1].active);
    }

    @Test
    public void theCompanionsSkillKindLeadsBackToHisOwnList() {
        GameScreen screen = battle(2);
        GameCore game = screen.game;
        Actor companion = game.party[1];
        // With the hero inactive, the first command goes to the companion.
        game.party[0].active = false;
        game.battle.activeIndex = 1;
        Actor target = enemy(game, 0);
        target.hp = target.maxHp = 1000;
        ObjectDef thunder = (ObjectDef) companion.skills.elementAt(3);
        assertEquals(16, thunder.kind);
        // Right and fire open the skill list, three downs reach position 3 (thunder), and fire
        // twice casts it on the target.
        Phone.press(screen, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(103, game.battleState);
        Phone.paintUntil(screen, () -> game.battleState != 103);
        // MP falls from 60 to 52.
        assertEquals(companion.maxMp - thunder.cost, companion.mp);
        assertEquals(1000 - (thunder.power - target.defense), target.hp);
    }

    @Test
    public void itemsAndHealSkillsRestoreTheChosenMember() {
        GameScreen screen = battle(1);
        GameCore game = screen.game;
        Actor hero = game.party[0];
        // Defence 999 keeps the enemies from changing hp, so the heals can be checked exactly.
        hero.defense = 999;
        hero.hp = 10;
        // Left twice selects the item command; item 0 takes hp from 10 to 60 and the bag from 3
        // items to 2.
        Phone.press(screen, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(104, game.battleState);
        Phone.paintUntil(screen, () -> game.battleState == 119 && game.battle.playerTurn);
        assertEquals(60, hero.hp);
        assertEquals(2, hero.items.size());
        // The heal skill adds 40 (60 to 100) and costs 4 MP.
        Phone.press(screen, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(103, game.battleState);
        Phone.paintUntil(screen, () -> game.battleState == 119 && game.battle.playerTurn);
        assertEquals(100, hero.hp);
        assertEquals(hero.maxMp - 4, hero.mp);
    }

    @Test
    public void fleeingEndsAnOrdinaryBattleSoonerOrLater() {
        GameScreen screen = battle(1);
        GameCore game = screen.game;
        game.party[0].defense = 999;
        // Fleeing succeeds only by chance, so up to 30 attempts are made; left and fire choose
        // flee.
        for (int i = 0; i < 30 && game.state == 50; i++) {
            Phone.press(screen, Phone.LEFT, Phone.FIRE);
            Phone.paintUntil(screen, () -> game.state == 5 || game.battleState == 119 && game.battle.playerTurn);
        }
        assertEquals(5, game.state);
        assertNull(game.battle);
        assertEquals(game.party[0].maxHp, game.party[0].hp);
    }

    @Test
    public void aWinPaysGoldAndExperienceAndReturnsToTheMap() {
        GameScreen screen = battle(1);
        GameCore game = screen.game;
        Actor hero = game.party[0];
        int[] spoils = spoils(game, 1);
        int gold = spoils[0], exp = spoils[1];
        // Leaves the hero one point short of passing the threshold after the spoils, so the win
        // brings a level-up (battleState 109).
        hero.exp = hero.expNext - exp + 1;
        int level = hero.level;
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.battleState == 109);
        assertEquals(level + 1, hero.level);
        assertEquals(4, screen.currentMusic);
        Phone.press(screen, Phone.FIRE);
        assertEquals(123, game.battleState);
        Phone.press(screen, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.state == 5);
        // The hero starts with 100 gold.
        assertEquals(100 + gold, game.getGold());
        // Map 2 plays track 2, so it is not a town map.
        assertEquals(2, screen.currentMusic);
        assertNull(game.battle);
    }

    @Test
    public void experienceReachingTheThresholdExactlyStillEndsTheBattleOnce() {
        GameScreen screen = battle(1);
        GameCore game = screen.game;
        Actor hero = game.party[0];
        int[] spoils = spoils(game, 0);
        int gold = spoils[0], exp = spoils[1];
        // Reaching the threshold exactly must not level up, so the battle goes straight to 123
        // without passing 109.
        hero.exp = hero.expNext - exp;
        Phone.paint(screen, 5);
        assertEquals(123, game.battleState);
        assertEquals(1, hero.level);
        assertEquals(100 + gold, game.getGold());
    }

    @Test
    public void levelsComeOnlyPastTheThreshold() {
        GameScreen screen = Phone.newGame();
        Actor hero = screen.game.party[0];
        assertEquals(150, hero.expNext);
        hero.addExp(150);
        assertEquals(1, hero.level);
        hero.addExp(1);
        assertEquals(2, hero.level);
        // The test expects the next threshold to be 351 after the first level.
        assertEquals(151 + 100 + 100, hero.expNext);
        // A level adds 16 attack (30 to 46) and 20 maximum hp (120 to 140), and refills hp.
        assertEquals(30 + 16, hero.attack);
        assertEquals(140, hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void aLossEndsOnTheTitleAndTheNextGameStartsFresh() {
        GameScreen screen = battle(2);
        GameCore game = screen.game;
        // Marked done so the test can check that a loss clears the table again.
        ByteTables.people[0][0][9] = 1;
        for (int i = 0; i < game.battle.enemies.size(); i++) {
            // Attack 999 against unkillable enemies makes both members fall in the first enemy
            // turn.
            enemy(game, i).attack = 999;
            enemy(game, i).hp = enemy(game, i).maxHp = 1000;
        }
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.battleState == 119);
        Phone.press(screen, Phone.FIRE, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.battleState == 107);
        assertEquals(5, screen.currentMusic);
        // Pressing 5 on the defeat screen returns to the title, with the companion dropped and the
        // people flags cleared.
        Phone.press(screen, Phone.FIVE);
        assertEquals(2, game.state);
        assertEquals(0, ByteTables.people[0][0][9]);
        assertEquals(1, game.memberCount);
        Phone.press(screen, Phone.FIRE);
        assertEquals(43, game.state);
        assertEquals(game.party[0].maxHp, game.party[0].hp);
    }

    @Test
    public void theBossBarsFleeingAndHisFallEndsTheStory() {
        GameScreen screen = Phone.newGame();
        GameCore game = screen.game;
        // Map 11 holds the boss, whose event is 5, at tile 8, 6; the leader starts at 11, 6 facing
        // left.
        game.warp(11, 11, 6, 11, 6, 4);
        game.prepareMap();
        game.setState((byte) 5);
        Phone.hold(screen, Phone.LEFT, 10);
        // One press opens the boss's dialog and the next closes its single page, starting the boss
        // battle.
        Phone.press(screen, Phone.FIVE, Phone.FIVE);
        Phone.paintUntil(screen, () -> game.state == 50 && game.battleState == 119);
        Actor boss = enemy(game, 0);
        assertEquals(3, boss.role);
        // Checked 20 times because fleeing from an ordinary battle depends on chance.
        for (int i = 0; i < 20; i++) assertFalse(game.battle.canFlee());
        Phone.press(screen, Phone.LEFT, Phone.FIRE);
        assertEquals(105, game.battleState);
        Phone.paintUntil(screen, () -> game.battleState != 105);
        assertEquals(50, game.state);
        // With the boss at 0 hp the battle ends in a win on the next frames.
        boss.hp = 0;
        Phone.paintUntil(screen, () -> game.battleState == 123 || game.battleState == 109);
        Phone.press(screen, Phone.FIRE);
        Phone.paintUntil(screen, () -> game.state == 43);
        assertEquals(11, game.sceneId);
        // endBattle marks the boss done before playing scene 11.
        assertEquals(1, ByteTables.people[10][0][9]);
        Phone.paintUntil(screen, () -> game.state == 2);
        Phone.paint(screen, 3);
        Phone.press(screen, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(15, game.state);
        assertEquals(0, screen.frame);
        Phone.press(screen, Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // After the ending, a new game can still be started and begins at story scene 0.
        assertEquals(43, game.state);
        assertEquals(0, game.sceneId);
        assertEquals(0, screen.storyIndex);
        assertEquals(1, screen.frame);
    }
}

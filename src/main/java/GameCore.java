/*
 * Runs the game's rules for GameScreen, with a byte state that setState changes. setState also
 * clears the once-per-confirmation flag, and when the state is 120 it builds a battle at once.
 * Walking keys move the leader. Talking pages through wrapped text and then fires the person's
 * event from the people table, which can open the inn or shop, add the companion, play a scene or
 * start the boss battle. warp only records a destination; prepareMap loads it later. The done
 * column of the shared people table is changed here: resetGame clears it, endBattle and turnPage
 * set it, and saveGame and loadGame carry it in a fixed binary layout that both must keep in the
 * same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game's core, created by GameScreen: the screen state, the party, the world, the people, the
 * shop and the inn, the in-game menu, the start and end of battles, and saving. GameScreen draws
 * the states it holds; what it cannot draw itself is drawn here.
 */
public final class GameCore implements ByteTables {

    // Width wrapText breaks at: 1 the dialog box, 2 the full text width.
    public static int textMode = 1;
    /**
     * Shared by checkEncounter and by startBattle, where it picks how many enemies appear and of
     * which type.
     */
    public static Random random = new Random();
    private static boolean locked;

    // Lines a dialog page holds.
    private static final int DIALOG_LINES = 3;

    // What each person of the people table says (column 3) and who says it.
    private static final String[] personLines = {
            "在下小青，奉師命在此等候師兄。\n妖亂之事我也略知一二，\n就讓我與師兄同行吧！",
            "城東古廟近來常有妖氣，\n你們若要查探，\n我這就帶你們前去。",
            "客官要住店嗎？",
            "本店貨真價實，\n客官請隨意挑選。",
            "哈哈哈，又來兩個送死的！"
    };
    /**
     * Indexed by the same people column 3 as personLines, so the two arrays must keep the same
     * length and order.
     */
    private static final String[] personNames = {"小青", "村長", "客棧老闆", "雜貨商", "妖王"};

    // Party members by slot: name, then hp, mp, attack, defence, gold.
    private static final String[] memberNames = {"雲天", "小青"};
    /**
     * setupMember passes column 0 as both current and maximum hp, and column 1 likewise for mp.
     * Only slot 0's gold is ever read, because getGold and trade use party[0].
     */
    private static final int[][] memberStats = {{120, 40, 30, 10, 100}, {100, 60, 24, 8, 0}};

    // Skills by slot: name, then variant, power, MP cost, 1 when it reaches the whole side.
    private static final String[][] skillNames = {
            {"療傷", "回春", "劍氣", "斬擊", "破空斬", "亂舞"},
            {"治癒", "護體", "飛針", "雷擊", "雷暴", "火焰"}
    };
    /**
     * Column 2 is what a cast costs: BattleTest's heal of the hero costs 4 MP and restores 40 hp,
     * from row 0 entry 0.
     */
    private static final int[][][] skillStats = {
            {{2, 40, 4, 0}, {2, 30, 10, 1}, {1, 50, 5, 0}, {1, 70, 8, 0}, {1, 90, 12, 0}, {1, 50, 12, 1}},
            {{2, 50, 5, 0}, {2, 40, 12, 1}, {1, 45, 4, 0}, {1, 70, 8, 0}, {1, 50, 12, 1}, {1, 80, 10, 0}}
    };

    // Enemy types by type - 1: role, name row, hp, mp, level, attack, defence, gold.
    private static final int[][] enemyTypes = {
            {1, 1, 40, 0, 1, 16, 4, 10},
            {1, 2, 60, 0, 2, 19, 6, 18},
            {3, 3, 150, 0, 5, 30, 10, 200}
    };

    /**
     * drawMenu and useSelected treat menuIndex 2 as the item page and 3 as the skill page, so
     * these positions must stay put.
     */
    private static final String[] menuEntries = {"狀態", "裝備", "物品", "技能", "系統"};
    private static final String[] systemEntries = {"儲存進度", "讀取進度", "音效設定", "遊戲百科", "回到標題"};

    public GameScreen screen;
    /**
     * Codes set in this class: 4 dialog, 5 the map, 7 and 8 shop confirmation and result, 11
     * pending warp, 41 inn, 43 picture scene, 61 menu, 120 battle start, 127 shop buy-or-sell
     * choice.
     */
    public byte state = 1;
    public byte battleState = 100;
    public byte returnState = 2;
    public int sceneId;
    /**
     * Built on entering state 120 and set to null by endBattle. useSelected passes it to useSkill
     * from the field menu as well, where it is null.
     */
    public BattleScreen battle;
    public TileMap map;
    /**
     * Both slots are built by newGame; memberCount says how many of them fight, are drawn in the
     * menu and are saved as playing.
     */
    public Actor[] party = new Actor[2];
    public int memberCount = 1;
    public Vector itemDefs = new Vector();
    /**
     * One row per shop id (people column 5); the values are indices into itemDefs.
     */
    public int[][] shopGoods = {{0, 1, 2, 3, 4}};
    public int shopId;
    /**
     * 0 lists shopGoods to buy; any other value lists the leader's bag to sell.
     */
    public int shopMode;
    public int shopCursor;
    /**
     * Which member receives bought equipment; it is shown only when more than one member plays.
     */
    public int memberCursor;
    /**
     * 0 highlights yes in drawShop's confirmation; innChoice works the same way for the inn
     * question.
     */
    public int confirmChoice;
    public int innChoice;
    /**
     * Target of items and heal skills, and whose skills listSkills lists.
     */
    public byte selectedMember;
    public int itemCursor;
    public int skillCursor;
    public int menuCursor;
    public int menuIndex;
    public int systemCursor;
    public boolean confirmed;

    public Image frameTileImage, frameSideImage, frameEdgeImage, frameCornerImage, frameTitleImage;
    public Image mapNameImage, nameBoardImage, iconImage, cgImage, objectImage, markerImageH, markerImageV;
    public Image borderTile, cornerImage, activeCorner, portraitImage, barImage, enemyNameImage, digitImage;
    public Image cursorImage, menuIcons, panelTile, attackIcon, supportIcon, arrowImage;
    public Sprite supportEffect, slashEffect, strikeEffect, screenEffect, blastEffect, waveEffect;

    // Destination of the last warp: map, focus tile x and y, tile x and y, direction.
    private int[] warpTarget;
    private Actor speaker;
    private int talkEntry;
    private Vector dialogLines;
    private int dialogPage;
    // The entry of people whose battle is being fought, or -1.
    private int bossEntry = -1;
    // Set once a trade or a use has been done; cleared by every change of state.
    private boolean acted;
    /**
     * Result text of the last trade or use, redrawn by drawMessage on every later call.
     */
    private String message;

    public GameCore() {
        frameTileImage = loadImage("/images/frameTile.png");
        frameSideImage = loadImage("/images/frameSide.png");
        frameEdgeImage = loadImage("/images/frameEdge.png");
        frameCornerImage = loadImage("/images/frameCorner.png");
        frameTitleImage = loadImage("/images/frameTitle.png");
        mapNameImage = loadImage("/images/mapName.png");
        nameBoardImage = loadImage("/images/nameBoard.png");
        iconImage = loadImage("/images/icon.png");
        objectImage = loadImage("/images/object.png");
        markerImageH = loadImage("/images/markerH.png");
        markerImageV = loadImage("/images/markerV.png");
        borderTile = loadImage("/images/border.png");
        cornerImage = loadImage("/images/corner.png");
        activeCorner = loadImage("/images/activeCorner.png");
        portraitImage = loadImage("/images/portrait.png");
        barImage = loadImage("/images/bar.png");
        enemyNameImage = loadImage("/images/enemyName.png");
        digitImage = loadImage("/images/digit.png");
        cursorImage = loadImage("/images/cursor.png");
        menuIcons = loadImage("/images/menuIcons.png");
        panelTile = loadImage("/images/panel.png");
        attackIcon = loadImage("/images/attackIcon.png");
        supportIcon = loadImage("/images/supportIcon.png");
        arrowImage = loadImage("/images/arrow.png");
        // Effects are placed on party slot 0 or enemy slot 0; BattleScreen translates them.
        supportEffect = createSprite("/images/support.png", 32, 32, 75, 100);
        slashEffect = createSprite("/images/slash.png", 32, 32, 8, 66);
        strikeEffect = createSprite("/images/strike.png", 32, 32, 8, 66);
        screenEffect = createSprite("/images/screen.png", 176, 40, 0, 60);
        blastEffect = createSprite("/images/blast.png", 32, 32, 8, 66);
        waveEffect = createSprite("/images/wave.png", 32, 32, 8, 66);

        // Positions here are the item ids stored in bags, shopGoods, weaponIndex and armorIndex,
        // so new items go at the end. Item 0 restores 50 hp; BattleTest relies on this when it
        // takes the hero from 10 to 60.
        itemDefs.addElement(new Item("金創藥", 2, 50, 0, 0, 0, 20, "生命恢復了"));
        itemDefs.addElement(new Item("靈芝", 2, 0, 30, 0, 0, 30, "內力恢復了"));
        itemDefs.addElement(new Item("大還丹", 2, 150, 50, 0, 0, 80, "生命與內力恢復了"));
        itemDefs.addElement(new Item("青鋼劍", 0, 0, 0, 10, 0, 80, null));
        itemDefs.addElement(new Item("皮甲", 1, 0, 0, 0, 6, 60, null));
    }

    /**
     * A missing or broken image is printed and returned as null, so the constructor carries on
     * with a null field rather than failing.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path + ": " + e);
            return null;
        }
    }

    private static Sprite createSprite(String path, int frameWidth, int frameHeight, int x, int y) {
        Sprite sprite = new Sprite(loadImage(path), frameWidth, frameHeight);
        sprite.setPosition(x, y);
        return sprite;
    }

    /**
     * The sign is not counted: 305 gives 3 (305, 30, 3), 0 gives 1, and -42 gives 2.
     */
    public static int digitCount(int n) {
        int count = 1;
        while ((n /= 10) != 0) count++;
        return count;
    }

    public static boolean isLocked() {
        return locked;
    }

    /**
     * Clearing acted here lets the next trade or useSelected act exactly once. State 120 builds
     * the battle inside this call, so bossEntry must already be set when it is entered.
     */
    public void setState(byte s) {
        state = s;
        acted = false;
        if (s == 120) startBattle();
        GameScreen.needRepaint = true;
    }

    // ---- world ----

    public void resetGame() {
        // The people table is static, so without this a new or loaded game would inherit the done
        // flags of the previous run.
        for (int m = 0; m < people.length; m++)
            for (int i = 0; i < people[m].length; i++) people[m][i][9] = 0;
        memberCount = 1;
        bossEntry = -1;
        menuIndex = systemCursor = itemCursor = skillCursor = selectedMember = 0;
        screen.lines = null;
        screen.frame = 0;
        screen.currentMusic = 0;
    }

    /**
     * Slot 1 is built here but does not play until memberCount becomes 2; the starting bag holds
     * two of item 0 and one of item 1.
     */
    public void newGame() {
        resetGame();
        setupMember(0);
        setupMember(1);
        party[0].items.addElement(new Integer(0));
        party[0].items.addElement(new Integer(0));
        party[0].items.addElement(new Integer(1));
    }

    // Sets up the member of a slot afresh; his skills' kinds are 12 * slot + position + 1.
    private void setupMember(int slot) {
        int[] s = memberStats[slot];
        // The actor keeps the map current at this call; loadMap later rebinds party[0] only.
        Actor a = new Actor(this, map, slot, loadImage("/images/hero.png"), null);
        a.setupUnit(0, memberNames[slot], s[0], s[1], s[0], s[1], 0, false, 1, s[2], s[3], s[4], false);
        for (int i = 0; i < skillNames[slot].length; i++) {
            int[] k = skillStats[slot][i];
            // The kind is also the key listSkills produces. For example, slot 1 position 3 gives
            // 16, the thunder kind BattleTest checks. drawMenu recovers the position with % 12, so
            // a member can hold at most 12 skills before the keys collide.
            a.skills.addElement(new ObjectDef((byte) (12 * slot + i + 1), (byte) k[0], k[1], k[2], k[3] == 1, 1,
                    skillNames[slot][i], null, (byte) 0, (byte) 0, null));
        }
        party[slot] = a;
    }

    /**
     * The tile sheets are named after map.mode, which is known only once the map file has been
     * read, so they are loaded after it. The game back-reference and the leader's map are rebound
     * before the music is chosen.
     */
    public void loadMap(int n) throws Exception {
        map = new TileMap();
        map.loadMap("/maps/map" + n + ".dat", n);
        map.tilesetPrimary = loadImage("/images/tile" + map.mode + "_0.png");
        map.tilesetSecondary = loadImage("/images/tile" + map.mode + "_1.png");
        map.tilesetThird = loadImage("/images/tile" + map.mode + "_2.png");
        map.game = this;
        party[0].map = map;
        playMapTrack();
    }

    // A town (areaType 1) plays track 1, any other map track 2.
    private void playMapTrack() {
        screen.currentMusic = map.areaType == 1 ? 1 : 2;
    }

    /**
     * Nothing is loaded yet; the stored target is used once prepareMap runs, after the state has
     * changed to 11.
     */
    public void warp(int level, int focusX, int focusY, int x, int y, int direction) {
        warpTarget = new int[]{level, focusX, focusY, x, y, direction};
        setState((byte) 11);
    }

    // Loads the map the last warp chose and puts the leader on its tile.
    public void prepareMap() {
        try {
            loadMap(warpTarget[0]);
        } catch (Exception e) {
            System.out.println(e);
        }
        // Tile coordinates become pixels; with 16-pixel tiles, for instance, tile 5 becomes 80.
        map.focusX = warpTarget[1] * map.tileWidth;
        map.focusY = warpTarget[2] * map.tileHeight;
        map.updateCamera();
        party[0].posX = warpTarget[3] * map.tileWidth;
        party[0].posY = warpTarget[4] * map.tileHeight;
        party[0].idleDirection = warpTarget[5];
        // Direction 0 means standing still; the facing survives in idleDirection.
        party[0].direction = 0;
    }

    /**
     * In dialog only fire or 5 is accepted, to turn the page. The digit keys 2, 8, 4, 6, 5 and 0
     * arrive as their character codes 50, 56, 52, 54, 53 and 48. Up, down, left and right set
     * directions 1, 2, 4 and 8.
     */
    public void handleKeyPressed(int key) {
        if (state == 4) {
            if (key == -5 || key == 53) turnPage();
            return;
        }
        switch (key) {
            case -1:
            case 50:
                party[0].direction = 1;
                break;
            case -2:
            case 56:
                party[0].direction = 2;
                break;
            case -3:
            case 52:
                party[0].direction = 4;
                break;
            case -4:
            case 54:
                party[0].direction = 8;
                break;
            case -5:
            case 53:
                talk();
                break;
            case 48:
                setState((byte) 61);
                break;
        }
    }

    /**
     * Any release stops the leader but keeps the last moving direction as the facing that talk
     * uses.
     */
    public void handleKeyReleased(int key) {
        if (party[0].direction != 0) party[0].idleDirection = party[0].direction;
        party[0].direction = 0;
    }

    /**
     * The remainder of nextInt lies strictly between -range and range, and its magnitude is
     * compared to rate. For example, range 100 and rate 10 pass when the magnitude is 0 to 9.
     */
    public boolean checkEncounter(int range, int rate) {
        return Math.abs(random.nextInt() % range) < rate;
    }

    public void playSound(byte note) {
        if (!screen.soundOn) return;
        try {
            // playTone takes a MIDI note (60 is middle C), a duration of 120 ms and volume 80 of
            // 100.
            Manager.playTone(60 + note, 120, 80);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    // ---- people ----

    private void talk() {
        // The person is looked up by the tile the leader faces; a negative result means nobody is
        // there.
        int i = map.findHitTile(party[0].posX, party[0].posY, party[0].idleDirection);
        if (i < 0) return;
        byte[] person = people[map.level - 1][i];
        // Column 4 picks the face picture and column 3 both the line and, below, the speaker's
        // name.
        speaker = new Actor(this, map, i, null, loadImage("/images/face" + person[4] + ".png"), personLines[person[3]]);
        speaker.name = personNames[person[3]];
        talkEntry = i;
        // The text is wrapped once here so that turnPage can count pages against the line count.
        dialogLines = wrapText(speaker.textBox.text);
        dialogPage = 0;
        setState((byte) 4);
    }

    // Shows the next page; after the last one the dialog closes and the person's event happens.
    private void turnPage() {
        // With 7 lines, pages 0, 1 and 2 show 3, 3 and 1 lines; the next press makes dialogPage 3,
        // 9 is not below 7, and the dialog closes.
        dialogPage++;
        if (dialogPage * DIALOG_LINES < dialogLines.size()) return;
        // The map state is set first so that events calling setState below override it; event 0
        // simply returns to the map.
        setState((byte) 5);
        byte[] person = people[map.level - 1][talkEntry];
        switch (person[0]) {
            case 1:
                // The companion is rebuilt afresh, discarding the slot 1 actor made by newGame.
                setupMember(1);
                memberCount = 2;
                person[9] = 1;
                break;
            case 2:
                person[9] = 1;
                startScene(2, "/images/cg/cg3.png");
                break;
            case 3:
                setState((byte) 41);
                break;
            case 4:
                shopId = person[5];
                shopMode = 0;
                shopCursor = 0;
                setState((byte) 127);
                break;
            case 5:
                // Must come before setState(120), which builds the battle and reads bossEntry to
                // choose the boss.
                bossEntry = talkEntry;
                setState((byte) 120);
                break;
        }
    }

    /**
     * Resets the frame counter and loads the scene's picture before entering state 43.
     */
    private void startScene(int id, String picture) {
        sceneId = id;
        cgImage = loadImage(picture);
        screen.frame = 0;
        setState((byte) 43);
    }

    /**
     * Greedy wrapping, one character at a time: a line breaks before the first character that
     * would pass 122 pixels (146 in text mode 2). A newline forces a break and is dropped, so two
     * newlines in a row give an empty line. Empty text yields no lines.
     */
    public Vector wrapText(String text) {
        Vector lines = new Vector();
        Font font = GameScreen.smallFont;
        int width = textMode == 1 ? 122 : 146;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                if (c == '\n') continue;
            }
            line.append(c);
        }
        if (line.length() > 0) lines.addElement(line.toString());
        return lines;
    }

    /**
     * Panel across the bottom 70 pixels of the 220-pixel screen. The name is on the top row in
     * yellow, and at most three lines of the current page follow one row below each other.
     */
    public void drawDialog(Graphics g) {
        int h = GameScreen.smallFont.getHeight();
        drawPanel(g, 0, 150, 176, 70);
        if (speaker.textBox.image != null) g.drawImage(speaker.textBox.image, 4, 156, 0);
        g.setFont(GameScreen.smallFont);
        g.setColor(0xffff00);
        g.drawString(speaker.name, 50, 153, 0);
        g.setColor(0xffffff);
        for (int i = 0; i < DIALOG_LINES && dialogPage * DIALOG_LINES + i < dialogLines.size(); i++)
            g.drawString((String) dialogLines.elementAt(dialogPage * DIALOG_LINES + i), 50, 153 + (i + 1) * h, 0);
    }

    // ---- shop and inn ----

    public int getGold() {
        return party[0].gold;
    }

    private Item itemAt(Vector ids, int i) {
        return (Item) itemDefs.elementAt(((Integer) ids.elementAt(i)).intValue());
    }

    /**
     * State 127 shows only the buy-or-sell choice. Otherwise goods list at full price and bag
     * items sell at half, rounded down (20 gives 10). States 7 and 8 draw their confirmation or
     * result on top.
     */
    public void drawShop(Graphics g) {
        drawPanel(g, 0, 0, 176, 220);
        g.setFont(GameScreen.smallFont);
        int h = GameScreen.smallFont.getHeight() + 2;
        if (state == 127) {
            drawEntries(g, new String[]{"購買", "出售"}, 60, 80, shopMode);
            return;
        }
        Vector names = new Vector();
        if (shopMode == 0) {
            for (int i = 0; i < shopGoods[shopId].length; i++) {
                Item item = (Item) itemDefs.elementAt(shopGoods[shopId][i]);
                names.addElement(item.name + "  " + item.price);
            }
        } else {
            for (int i = 0; i < party[0].items.size(); i++) {
                Item item = itemAt(party[0].items, i);
                names.addElement(item.name + "  " + item.price / 2);
            }
        }
        String[] rows = new String[names.size()];
        names.copyInto(rows);
        drawEntries(g, rows, 10, 10, shopCursor);
        g.setColor(0xffffff);
        g.drawString("金錢 " + getGold(), 10, 200 - h, 0);
        if (memberCount != 1) g.drawString("給 " + party[memberCursor].name, 100, 200 - h, 0);
        if (state == 7) drawChoice(g, "確定嗎？", confirmChoice == 0);
        if (state == 8) drawMessage(g, message);
    }

    // Done once per confirmation: buys or sells the item under the cursor, then shows the result.
    public void trade(int mode) {
        if (!acted) {
            acted = true;
            if (mode == 0) {
                int id = shopGoods[shopId][shopCursor];
                Item item = (Item) itemDefs.elementAt(id);
                if (getGold() < item.price) {
                    message = "金錢不足";
                } else {
                    party[0].gold -= item.price;
                    // Usable items go into the leader's shared bag; equipment replaces the chosen
                    // member's weapon or armour at once.
                    if (item.type == 2) party[0].items.addElement(new Integer(id));
                    else if (item.type == 0) party[memberCursor].weaponIndex = id;
                    else party[memberCursor].armorIndex = id;
                    message = "買下了" + item.name;
                }
            } else {
                Item item = itemAt(party[0].items, shopCursor);
                party[0].items.removeElementAt(shopCursor);
                party[0].gold += item.price / 2;
                // Keeps the cursor on an existing row: selling the last of 3 items from cursor 2
                // moves it to 1; an emptied bag leaves it at 0.
                if (shopCursor > 0 && shopCursor >= party[0].items.size()) shopCursor--;
                message = "賣出了" + item.name;
            }
        }
        // Redrawn on every call, so calls after the first only show the stored message again.
        drawShop(screen.bufferGraphics);
    }

    public void drawInn(Graphics g) {
        drawChoice(g, "住宿一晚要二十兩，住嗎？", innChoice == 0);
    }

    // ---- menus ----

    public void drawMenu(Graphics g, int page) {
        drawPanel(g, 0, 0, 176, 220);
        g.setFont(GameScreen.smallFont);
        int h = GameScreen.smallFont.getHeight() + 2;
        if (page == 0) {
            drawEntries(g, menuEntries, 8, 10, menuIndex);
            g.setColor(0xffffff);
            for (int i = 0; i < memberCount; i++) {
                Actor a = party[i];
                // Each member's block is five rows tall: four lines of stats and a gap.
                int y = 10 + i * 5 * h;
                g.drawString(a.name + "  Lv " + a.level, 70, y, 0);
                g.drawString("HP " + a.hp + "/" + a.maxHp, 70, y + h, 0);
                g.drawString("MP " + a.mp + "/" + a.maxMp, 70, y + 2 * h, 0);
                g.drawString("EXP " + a.exp + "/" + a.expNext, 70, y + 3 * h, 0);
            }
            g.drawString("金錢 " + getGold(), 70, 200 - h, 0);
        } else if (page == 2) {
            String[] rows = new String[party[0].items.size()];
            for (int i = 0; i < rows.length; i++) rows[i] = itemAt(party[0].items, i).name;
            drawEntries(g, rows, 10, 10, itemCursor);
            g.setColor(0xffffff);
            g.drawString("對象 " + party[selectedMember].name, 10, 200 - h, 0);
        } else if (page == 3) {
            Vector list = listSkills();
            String[] rows = new String[list.size()];
            for (int i = 0; i < rows.length; i++) {
                // The stored key is 12 * member + position, so % 12 gives the position in the
                // member's own list.
                int index = Integer.parseInt(list.elementAt(i).toString());
                ObjectDef skill = (ObjectDef) party[selectedMember].skills.elementAt(index % 12);
                rows[i] = skill.label + "  " + skill.cost;
            }
            drawEntries(g, rows, 10, 10, skillCursor);
            g.setColor(0xffffff);
            g.drawString(party[selectedMember].name + "  MP " + party[selectedMember].mp, 10, 200 - h, 0);
        } else {
            drawEntries(g, systemEntries, 50, 40, systemCursor);
        }
    }

    public void drawPopup(Graphics g) {
        drawChoice(g, "確定嗎？", confirmed);
    }

    // The chosen member's learned skills, as indices into his skills plus 12 for the second member.
    public Vector listSkills() {
        Vector list = new Vector();
        Actor a = party[selectedMember];
        for (int i = 0; i < a.skills.size(); i++)
            if (a.level >= ((ObjectDef) a.skills.elementAt(i)).minLevel) list.addElement(String.valueOf(12 * selectedMember + i));
        return list;
    }

    // Done once per confirmation: uses the chosen item or heal skill, then shows its message.
    public void useSelected() {
        if (!acted) {
            acted = true;
            Actor target = party[selectedMember];
            if (menuIndex == 2) {
                // The item comes from the leader's bag whichever member receives it, and the
                // cursor is then clamped as in trade.
                message = party[0].consumeItem(itemCursor, target);
                if (itemCursor > 0 && itemCursor >= party[0].items.size()) itemCursor--;
            } else {
                // The chosen member casts on himself: the skill is found again through listSkills
                // at the cursor.
                message = target.useSkill(Integer.parseInt(listSkills().elementAt(skillCursor).toString()), target, battle);
            }
        }
        drawMenu(screen.bufferGraphics, menuIndex);
        drawMessage(screen.bufferGraphics, message);
    }

    public void drawBox(Graphics g, int x, int y, int w) {
        drawPanel(g, x, y, w, GameScreen.smallFont.getHeight() + 10);
    }

    /**
     * The clip is reset to the whole 176 by 220 screen so that an earlier clip cannot cut the
     * panel. The border is one pixel smaller so it lies inside the fill.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x102850);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // A column of entries with the one under the cursor in yellow behind a marker.
    private static void drawEntries(Graphics g, String[] rows, int x, int y, int cursor) {
        int h = GameScreen.smallFont.getHeight() + 2;
        g.setFont(GameScreen.smallFont);
        for (int i = 0; i < rows.length; i++) {
            g.setColor(i == cursor ? 0xffff00 : 0xffffff);
            g.drawString((i == cursor ? "> " : "  ") + rows[i], x, y + i * h, 0);
        }
    }

    private void drawMessage(Graphics g, String text) {
        drawBox(g, 10, 100, 156);
        g.setColor(0xffffff);
        // Anchor 17 is HCENTER plus TOP, centring the text on x 88, half the screen width.
        g.drawString(text == null ? "" : text, 88, 105, 17);
    }

    // A question with yes and no; yes is highlighted when it is chosen.
    private void drawChoice(Graphics g, String question, boolean yes) {
        int h = GameScreen.smallFont.getHeight();
        drawPanel(g, 10, 90, 156, 2 * h + 20);
        g.setFont(GameScreen.smallFont);
        g.setColor(0xffffff);
        g.drawString(question, 88, 95, 17);
        g.setColor(yes ? 0xffff00 : 0x808080);
        g.drawString("是", 60, 100 + h, 17);
        g.setColor(yes ? 0x808080 : 0xffff00);
        g.drawString("否", 116, 100 + h, 17);
    }

    // ---- battles ----

    // Entering state 120: the playing members against the map's enemies, or the boss.
    private void startBattle() {
        battle = new BattleScreen(this, map.level);
        for (int i = 0; i < memberCount; i++) {
            // Member sprites are placed by slot: slot 0 at 75, 104 and slot 1 at 116, 93.
            party[i].sprite = createSprite("/images/member" + i + ".png", 32, 32, 75 + 41 * i, 104 - 11 * i);
            battle.addFighter(party[i]);
        }
        // A boss fight has exactly one enemy; otherwise 1 + a value from 0 to 2 gives one to
        // three.
        int count = bossEntry >= 0 ? 1 : 1 + Math.abs(random.nextInt() % 3);
        for (int i = 0; i < count; i++) {
            // Type 3 is the boss row of enemyTypes; ordinary encounters pick type 1 or 2.
            int type = bossEntry >= 0 ? 3 : 1 + Math.abs(random.nextInt() % 2);
            int[] t = enemyTypes[type - 1];
            Actor enemy = new Actor(this, map, type, null, null);
            // hp and mp are passed as both current and maximum values; the third value passed to
            // new Actor above is the type, which BattleTest reads back as the enemy's slot.
            enemy.setupUnitAt(t[0], t[1], t[2], t[3], t[2], t[3], 0, false, t[4], t[5], t[6], t[7], false);
            enemy.sprite = createSprite("/images/enemy" + type + ".png", 32, 32, 8, 66);
            battle.addFighter(enemy);
        }
        screen.currentMusic = 3;
    }

    public void endBattle() {
        // Must be worked out before battle is cleared below. A boss win is a boss fight whose
        // targetOrder has emptied.
        boolean bossDown = bossEntry >= 0 && battle.targetOrder.isEmpty();
        // The map track is restored before any closing scene, and bossEntry is reset so the next
        // battle is random.
        playMapTrack();
        if (bossDown) {
            people[map.level - 1][bossEntry][9] = 1;
            startScene(11, "/images/cg/cg4.png");
        }
        bossEntry = -1;
        battle = null;
    }

    // ---- saving ----

    public void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(map.level);
            out.writeInt(party[0].posX);
            out.writeInt(party[0].posY);
            out.writeInt(party[0].idleDirection);
            out.writeInt(memberCount);
            for (int i = 0; i < 2; i++) {
                Actor a = party[i];
                int[] values = {a.hp, a.maxHp, a.mp, a.maxMp, a.exp, a.expNext, a.level, a.attack, a.defense,
                        a.gold, a.weaponIndex, a.armorIndex};
                for (int j = 0; j < values.length; j++) out.writeInt(values[j]);
            }
            out.writeInt(party[0].items.size());
            for (int i = 0; i < party[0].items.size(); i++) out.writeInt(((Integer) party[0].items.elementAt(i)).intValue());
            for (int m = 0; m < people.length; m++)
                for (int i = 0; i < people[m].length; i++) out.writeByte(people[m][i][9]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    // Returns 0 when a saved game was restored, 1 when there is none.
    public int loadGame() {
        byte[] data;
        try {
            // false means the store is not created; a missing store or record throws and gives 1.
            RecordStore store = RecordStore.openRecordStore("save", false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return 1;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Both members are rebuilt first so their skills come from setupMember, and their
            // stats are then overwritten.
            resetGame();
            setupMember(0);
            setupMember(1);
            // The map is loaded before the position is set because loadMap rebinds the leader to
            // the new map.
            loadMap(in.readInt());
            party[0].posX = in.readInt();
            party[0].posY = in.readInt();
            party[0].idleDirection = in.readInt();
            // The camera is centred on the leader, unlike prepareMap, which takes a separate focus
            // tile.
            map.focusX = party[0].posX;
            map.focusY = party[0].posY;
            map.updateCamera();
            memberCount = in.readInt();
            for (int i = 0; i < 2; i++) {
                Actor a = party[i];
                a.hp = in.readInt();
                a.maxHp = in.readInt();
                a.mp = in.readInt();
                a.maxMp = in.readInt();
                a.exp = in.readInt();
                a.expNext = in.readInt();
                a.level = in.readInt();
                a.attack = in.readInt();
                a.defense = in.readInt();
                a.gold = in.readInt();
                a.weaponIndex = in.readInt();
                a.armorIndex = in.readInt();
            }
            // The bag starts empty because setupMember built new actors above.
            for (int i = in.readInt(); i > 0; i--) party[0].items.addElement(new Integer(in.readInt()));
            for (int m = 0; m < people.length; m++)
                for (int i = 0; i < people[m].length; i++) people[m][i][9] = in.readByte();
            return 0;
        } catch (Exception e) {
            System.out.println(e);
            return 1;
        }
    }
}

/**
 * The game's fixed data. The per-map tables are indexed by map number - 1, one row for each map
 * number up to 11; a map with nothing of that kind has an empty row.
 */
public interface ByteTables {

    // Title menu entries: new game, continue, options, encyclopedia, credits, exit.
    String[] sectionNames = {"開始遊戲", "繼續遊戲", "遊戲設定", "遊戲百科", "製作人員", "離開遊戲"};

    // Story scenes 0, 2 and 11.
    String[] storyTexts = {
            "天下大亂，妖孽橫行。\n少年雲天自幼隨師隱居山中，\n一日師父將他喚到跟前，\n命他下山歷練，\n查明妖亂的根源。\n雲天拜別師父，\n踏上了旅途。",
            "小青說，妖亂的源頭\n就在城東的古廟之中。\n兩人連夜趕路，\n來到了古廟門前。",
            "妖王伏誅，\n天下重歸太平。\n雲天與小青回到山中，\n向師父稟明一切。\n\n全劇終"
    };

    // Level-up message: name, words[0], level, words[1]; each gain begins with words[2].
    String[] levelWords = {"升到第", "級", "增加"};

    // Names of the four stats a level-up raises.
    String[] statNames = {"生命", "攻擊", "內力", "防禦"};

    // Objects drawn on each map: tile x, tile y, sheet column (10 is 32 px wide, 99 a marker),
    // sheet row.
    byte[][][] mapObjects = {
            {{4, 4, 1, 1}, {7, 4, 2, 1}, {3, 10, 3, 1}, {6, 10, 4, 1}},
            {{9, 9, 10, 0}},
            {}, {}, {}, {}, {}, {}, {}, {},
            {{8, 6, 5, 1}}
    };

    // Door tiles: -, tile x, tile y, -, destination map, tile x, tile y, direction.
    byte[][][] doors = {
            {{0, 10, 12, 0, 2, 5, 4, 2}},
            {{0, 5, 3, 0, 1, 10, 11, 1}},
            {}, {}, {}, {}, {}, {}, {}, {},
            {}
    };

    // People: event (0 talk, 1 companion joins, 2 story scene 2, 3 inn, 4 shop, 5 boss battle),
    // tile x, tile y, line, face, shop, -, -, entry that must be done first or 99, done.
    byte[][][] people = {
            {{1, 4, 4, 0, 0, 0, 0, 0, 99, 0}, {2, 7, 4, 1, 1, 0, 0, 0, 0, 0},
                    {3, 3, 10, 2, 2, 0, 0, 0, 99, 0}, {4, 6, 10, 3, 3, 0, 0, 0, 99, 0}},
            {},
            {}, {}, {}, {}, {}, {}, {}, {},
            {{5, 8, 6, 4, 4, 0, 0, 0, 99, 0}}
    };

    // Tiles per row of the primary, secondary and third tile sheet of each map mode.
    int[][] tilesPerRow = {{10, 10, 10}, {10, 10, 10}, {10, 10, 10}, {10, 10, 10}, {10, 10, 10}, {10, 10, 10}};

    // Battle frames of each party member: 0 idle, 1 hit, 2 unused, 3 attack, 4 skill, 5 support or
    // item. The target's hit row (enemySequences row 1) must cover the last six frames of row 3.
    int[][][] partySequences = {
            {{0, 0, 1, 1}, {2}, {0}, {3, 3, 4, 4, 4, 5, 5, 5, 3, 3},
                    {6, 6, 6, 6, 7, 7, 7, 7, 6, 6, 6, 6, 7, 7, 7, 7, 6, 6, 6, 6}, {6, 6, 7, 7, 6, 6, 7, 7}},
            {{0, 0, 1, 1}, {2}, {0}, {3, 3, 4, 4, 4, 5, 5, 5, 3, 3},
                    {6, 6, 6, 6, 7, 7, 7, 7, 6, 6, 6, 6, 7, 7, 7, 7, 6, 6, 6, 6}, {6, 6, 7, 7, 6, 6, 7, 7}}
    };

    // Battle frames of each enemy type: 0 idle, 1 hit, 2 attack.
    int[][][] enemySequences = {
            {{0, 0, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 4, 4, 4, 4, 3}},
            {{0, 0, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 4, 4, 4, 4, 3}},
            {{0, 0, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 4, 4, 4, 4, 3}}
    };

    // Effect frames: 0 support (as long as partySequences row 5), 1 strike (row 4 length - 5),
    // 2 slash (row 4 length - 16), 3 screen, 4 blast, 5 wave.
    int[][] effectSequences = {
            {0, 1, 2, 3, 0, 1, 2, 3},
            {0, 0, 1, 1, 2, 2, 3, 3, 0, 0, 1, 1, 2, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3}
    };
}

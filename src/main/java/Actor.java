public final class Actor implements ByteTables
{
    public GameCore g;
    public int role; //0 party, 1 enemy, 3 enemy that bars fleeing
    public int slot;
    public java.lang.String name;
    public TileMap map;
    public int posX; //x position in px
    public int posY; //y position in px
    public int direction; //direction of movement (1 up, 2 down, 4 left, 8 right)
    public boolean active;
    public int hp; //hp current
    public int maxHp; //hp max
    public int mp; //mp current
    public int maxMp; //mp max
    public int exp; //exp current
    public int expNext; //exp to go to next level
    public int level; //current level
    public int attack; //attack power
    public int defense; //defense power
    public int gold; //how much gold the actor carries
    public java.util.Vector items; //list of items the actor has in his possession
    public java.util.Vector skills; //list of unlocked skills of this actor
    public int weaponIndex; //index of the weapon he's using
    public int armorIndex; //index of the armor he's using
    public int accessoryIndex;
    public int frame;
    public javax.microedition.lcdui.Image sheet; //sprite sheet of the actor
    public javax.microedition.lcdui.game.Sprite sprite; //battle sprite
    public javax.microedition.lcdui.Image icon;
    public TextBox textBox;
    public boolean hasBonus = false;
    public int nameIndex;
    public int stepCount; //moves made, read by the encounter check
    public boolean dead;
    public int lastDamage; //damage this actor dealt last
    public static java.lang.String levelUpMessages = ""; //accumulated level-up messages

    public Actor(GameCore core, TileMap m, int s, javax.microedition.lcdui.Image img, javax.microedition.lcdui.Image face, String text)
    {
        items = new java.util.Vector();
        skills = new java.util.Vector();
        // -1 means nothing is equipped, and dealDamage relies on it to skip the item bonus lookup.
        weaponIndex = -1;
        armorIndex = -1;
        accessoryIndex = -1;
        active = false;
        g = core;
        map = m;
        slot = s;
        posX = 0;
        posY = 0;
        sheet = img;
        icon = face;
        textBox = new TextBox(text);
                textBox.image = icon;
    }
    
    /**
     * This constructor leaves textBox null.
     */
    public Actor(GameCore core, TileMap m, int s, javax.microedition.lcdui.Image img, javax.microedition.lcdui.Image iconFace)
    {
        items = new java.util.Vector();
        skills = new java.util.Vector();
        weaponIndex = -1;
        armorIndex = -1;
        accessoryIndex = -1;
        active = false;
        g = core;
        map = m;
        slot = s;
        posX = 0;
        posY = 0;
        sheet = img;
        icon = iconFace;
    }
    
    public final void setupUnit(int r, java.lang.String n, int h, int mp, int mh, int mm, int e, boolean b_, int l, int a, int d, int go, boolean b)
    {
        role = r;
        name = n;
        hp = h;
        this.mp = mp;
        maxHp = mh;
        maxMp = mm;
        exp = e;
        level = l;
        hasBonus = b_;
        attack = a;
        defense = d;
        gold = go;
        // Threshold is relative to the starting exp. For example, level 3 with exp 0 gives 250,
        // and level 15 with exp 0 gives 1700.
        if(level <= 10) expNext = exp + 100 + 50 * level;
        else if(level <= 20) expNext = exp + 200 + 100 * level;
            else expNext = exp + 300 + 150 * level;
    }
    
    public final void setupUnitAt(int r, int n, int h, int mp, int mh, int mm, int e, boolean b_, int l, int a, int d, int go, boolean b)
    {
        role = r;
        // This variant stores n in nameIndex, so name stays unset.
        nameIndex = n;
        hp = h;
        this.mp = mp;
        maxHp = mh;
        maxMp = mm;
        exp = e;
        level = l;
        hasBonus = b_;
        attack = a;
        defense = d;
        gold = go;
        if(level <= 10) expNext = exp + 100 + 50 * level;
        else if(level <= 20) expNext = exp + 200 + 100 * level;
            else expNext = exp + 300 + 150 * level;
    }
    
    private final void levelUp()
    {
        // Level cap: past level 30 no stats are gained and exp is pinned to expNext, which is also
        // what ends the while loop in addExp. Without it that loop would never stop.
        if(level > 30)
        {
            exp = expNext;
            return;
        }
        
        // The bracket is chosen from the level before the increment, so going from 10 to 11 still
        // gives the +16/+20/+15 gains.
        if(level <= 10)
        {
            attack += 16;
            maxHp += 20;
            maxMp += 15;
        }
        else if(level <= 20)
        {
            attack += 20;
            maxHp += 30;
            maxMp += 20;
        }
        else
        {
            attack += 24;
            maxHp += 40;
            maxMp += 25;
        }
        level ++; //level up
        mp = maxMp;
        hp = maxHp;

        // Counted from the current exp with the new level. For example, level 2 with exp 400 needs
        // 400 + 100 + 100 = 600 for the next level.
        if(level <= 10) expNext = exp + 100 + 50 * level;
        else if(level <= 20) expNext = exp + 200 + 100 * level;
            else expNext = exp + 300 + 150 * level;    
        
        // The figures in this message come from role alone, not from the gains applied above. For
        // example, role 1 lists 20, 16, 6 and a fixed 5. Each entry ends with "#" and is appended
        // to the static levelUpMessages shared by all actors.
        java.lang.String s = name+levelWords[0]+level+levelWords[1]+"\n";
        s += levelWords[2]+statNames[0]+(30-role*10)+"\n";
        s += levelWords[2]+statNames[1]+(8+role*8)+"\n";
        s += levelWords[2]+statNames[2]+(8-role*2)+"\n";
        s += levelWords[2]+statNames[3]+5+"\n";
        s += "#";
        levelUpMessages += s;
        g.screen.paused = false;
        g.screen.running = true;
        g.battleState = 109;
    }

    //increase the experience for this actor
    public final void addExp(int i)
    {
        // Strict greater-than, so reaching exactly expNext does not level up. levelUp always sets
        // expNext above the current exp (for non-negative levels), so one call levels up at most
        // once and surplus experience is not carried.
        exp += i;
        while(exp > expNext) levelUp();    
    }

    //consume the item with index i and apply it's effects to actor a
    //return a string which describing the effects of the item consumed
    public final java.lang.String consumeItem(int i, Actor a)
    {
        java.util.Vector usable_items = new java.util.Vector();

        for(int j = 0; j < items.size(); j++)
        {
            // Entries in items are parsed from their string form as indexes into g.itemDefs.
            int item_id = Integer.parseInt(items.elementAt(j).toString());
            Item item = (Item)g.itemDefs.elementAt(item_id);
            if(item.type == 2) usable_items.addElement(new Integer(j));
        }
        
        // i counts only items whose definition has type 2. It is mapped back to that item's
        // position in items. An i outside the usable count
        // throws.
        int position = Integer.parseInt(usable_items.elementAt(i).toString());
        int index = Integer.parseInt(items.elementAt(position).toString());
        Item item = (Item)g.itemDefs.elementAt(index);        
        //gain hp
        a.hp = Math.min(a.hp + item.hpGain, a.maxHp);
        
        //gain mp
        a.mp = Math.min(a.mp + item.mpGain, a.maxMp);
        
        //remove from list
        items.removeElementAt(position);
        return item.message;
    }

    //consume a skill and apply it's effect in battleScreen
    //returns the string containing the skill performed in battle menu, or null if mp is too low
    public final java.lang.String useSkill(int index, Actor a, BattleScreen bs)
    {
        //indices from 12 on map back onto the skill list
        if(index >= 12) index -= 12;
        ObjectDef skill = (ObjectDef)skills.elementAt(index);
        if(mp >= skill.cost)
        {
            mp -= skill.cost;
            if(skill.variant == ObjectDef.TYPE_TWO) //is heal type
            {
                if(!skill.allTargets) 
                    //single target
                    a.hp = Math.min(a.hp + skill.power, a.maxHp);
                else
                {
                    //full party
                    g.party[0].hp = Math.min(g.party[0].hp + skill.power, g.party[0].maxHp);
                    // A group heal touches only party members 0 and 1.
                    g.party[1].hp = Math.min(g.party[1].hp + skill.power, g.party[1].maxHp);
                }
            }
            else //is attack type
            {
                if(skill.allTargets) //full monster group
                    for(int i = 0; i < bs.enemies.size(); i++)
                        dealDamage((Actor)bs.enemies.elementAt(i), skill.power);
                else dealDamage(a, skill.power);
            }
            return skill.label;
        }
        else return null;
    }

    //add an amount of gold to this actor
    public final void addGold(int i)
    {
        gold += i;
    }

    //deal x damage to actor a (if -1, use attack and defense instead)
    public final int dealDamage(Actor a, int x)
    {
        int attackPower = weaponIndex == -1 ? attack : attack + ((Item)g.itemDefs.elementAt(weaponIndex)).attackBonus;
        int defensePower = a.armorIndex == -1 ? a.defense : a.defense + ((Item)g.itemDefs.elementAt(a.armorIndex)).defenseBonus;
        int dmg = 0;
        // Damage never goes below 0, so an attack never heals. hp itself may go negative. For
        // example, attack 30 + weapon 5 against defense 20 + armor 0 deals 15 and returns -15.
        if(x == -1) dmg = attackPower - defensePower <= 0 ? 0 : attackPower - defensePower;
        else dmg = x - defensePower <= 0 ? 0 : x - defensePower;
        a.hp -= dmg;
        lastDamage = dmg;
        return -dmg;
    }

    //move this actor to his next position in map
    private void moveBy(int dX, int dY)
    {
        stepCount++;
        posX += dX;
        posY += dY;    
        // The camera scrolls only if the 176x220 view stays inside the map and the actor was at
        // least half a screen (88 or 110 px) from each edge. This keeps the actor centred except
        // near the borders. The position itself always moves.
        if(map.scrollX + dX >= 0 && map.scrollX + dX + 176 <= map.mapWidth * map.tileWidth
        && posX - dX - 88 >= 0 && posX - dX + 88 <= map.mapWidth * map.tileWidth)
            map.scrollX += dX;
        if(map.scrollY + dY >= 0 && map.scrollY + dY + 220 <= map.mapHeight * map.tileHeight 
        && posY - dY - 110 >= 0 && posY - dY + 110 <= map.mapHeight * map.tileHeight)
            map.scrollY += dY;
    }

    //FACE:
    public int facing;
    //0 = down
    //1 = right
    //2 = left
    //3 = up

    public int idleDirection;
    //1 = up
    //2 = down
    //4 = left
    //8 = right

    //update the actor, using his direction of move to make it in motion
    public int animFrame;
    public int []frameSequence = new int[]{ 0, 0, 1, 1, 0, 0, 2, 2 };
    public final void update()
    {
        animFrame++;
        // animFrame cycles from 0 to 7 over frameSequence.
        animFrame %= frameSequence.length;
        int nextX = posX;
        int nextY = posY;
            switch(direction)
            {
                case 1:
                    // Each update moves 4 px along a single axis. Only the values 1, 2, 4 and 8
                    // move the actor.
                    nextY = posY - 4;
                    facing = 3;
                    break;
                case 2:
                    nextY = posY + 4;
                    facing = 0;
                    break;
                case 4:
                    nextX = posX - 4;
                    facing = 2;
                    break;
                case 8:
                    nextX = posX + 4;
                    facing = 1;
                    break;
                default:
                    break;
            }
            
            // The sprite sheet has 3 frames per facing, so frames 0 to 11 cover the four facings.
            // The idle frames below are the first frame of each facing: up is 9, down 0, left 6
            // and right 3.
            if(direction != 0) frame = facing * 3 + frameSequence[animFrame];
            else
                switch(idleDirection)
                {
                    case 1: frame = 9; break;
                    case 2: frame = 0; break;
                    case 4: frame = 6; break;
                    case 8: frame = 3; break;
                    default: frame = 9; break;
                }
            
            switch(direction)
            {
                case 1:
                    // The bounds test comes first and && short-circuits, so isBlocked never reads
                    // a neighbour outside the map, such as row y - 1 when posY is 0.
                    if(nextY >= 0 && nextY <= (map.mapHeight - 1) * map.tileHeight && !isBlocked())
                        moveBy(0, -4);
                    break;
                case 2:
                    if(nextY >= 0 && nextY <= (map.mapHeight - 1) * map.tileHeight && !isBlocked())
                        moveBy(0, 4);
                    break;
                case 4:
                    if(nextX >= 0 && nextX <= (map.mapWidth - 1) * map.tileWidth && !isBlocked())
                        moveBy(-4, 0);
                    break;
                case 8:
                    if(nextX >= 0 && nextX <= (map.mapWidth - 1) * map.tileWidth && !isBlocked())
                        moveBy(4, 0);
                    break;
                default:
                    break;
            }
            // This runs on every update, even when standing still, so a matching tile fires its
            // sound and effect again each frame.
            checkEvents();
    }
    
    //this will check effects of tiles where the actor walks on
    private void checkEvents()
    {
        int currentX = posX / map.tileWidth;
        int currentY = posY / map.tileHeight;
        // doors is indexed by map.level - 1, so map levels start at 1. Fields [1] and [2] of
        // each entry are tile coordinates compared against the actor's tile.
        for(int i = 0; i < doors[map.level - 1].length; i++)
        {
            if(currentX == doors[map.level - 1][i][1]
            && currentY == doors[map.level - 1][i][2])
            {
                g.playSound((byte) 11);
                g.warp(doors[map.level - 1][i][4],
                doors[map.level - 1][i][5] - 3,
                doors[map.level - 1][i][6] - 3,
                doors[map.level - 1][i][5],
                doors[map.level - 1][i][6],
                doors[map.level - 1][i][7]);
            }
        }
    }

    //returns true if this actor cannot move to next position
    private boolean isBlocked()
    {
        int newX = 0;
        int newY = 0;
        switch(direction)
        {
            case 1: //up
                // The next tile is only tested when the actor is aligned on the grid along the
                // movement axis. Mid-tile the step is already committed, so the method returns
                // false.
                if(posY % map.tileHeight == 0) //aligned on the tile grid
                {
                    // If the actor is aligned on the other axis it covers one tile. Otherwise it
                    // straddles two, and both neighbours must be passable.
                    if(posX % map.tileWidth == 0) //1 tile
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        // tileData holds 3 bytes per cell, stored column by column, and byte +1 is
                        // the one tested here. The cell (x, y) is at x * mapHeight * 3 + y * 3 +
                        // 1.
                        byte t = map.tileData[x * map.mapHeight * 3 + (y - 1) * 3 + 1];
                        // Passable values depend on map mode: modes 0 and 5 allow 0, 6, 12 and 27,
                        // mode 2 allows 0, 4 and 10, and every other mode allows only 0.
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if(t != 0 && t != 6 && t != 12 && t != 27) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if(t != 0 && t != 4 && t != 10) return true;
                        }
                        else //everything else
                        {
                            if(t != 0) return true;
                        }
                    }
                    else //2 tiles
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t1 = map.tileData[x * map.mapHeight * 3 + (y - 1) * 3 + 1];
                        byte t2 = map.tileData[(x + 1) * map.mapHeight * 3 + (y - 1) * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if((t1 != 0 && t1 != 6 && t1 != 12 && t1 != 27) || 
                            (t2 != 0 && t2 != 6 && t2 != 12 && t2 != 27)) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if((t1 != 0 && t1 != 4 && t1 != 10) || 
                            (t2 != 0 && t2 != 4 && t2 != 10)) return true;
                        }
                        else //everything else
                        {
                            if(t1 != 0 || t2 != 0) return true;
                        }
                    }
                }
                else return false;
                break;                

            case 2: //down
                if(posY % map.tileHeight == 0) //aligned on the tile grid
                {
                    if(posX % map.tileWidth == 0) //1 tile
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t = map.tileData[x * map.mapHeight * 3 + (y + 1) * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if(t != 0 && t != 6 && t != 12 && t != 27) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if(t != 0 && t != 4 && t != 10) return true;
                        }
                        else //everything else
                        {
                            if(t != 0) return true;
                        }
                    }
                    else //2 tiles
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t1 = map.tileData[x * map.mapHeight * 3 + (y + 1) * 3 + 1];
                        byte t2 = map.tileData[(x + 1) * map.mapHeight * 3 + (y + 1) * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if((t1 != 0 && t1 != 6 && t1 != 12 && t1 != 27) || 
                            (t2 != 0 && t2 != 6 && t2 != 12 && t2 != 27)) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if((t1 != 0 && t1 != 4 && t1 != 10) || 
                            (t2 != 0 && t2 != 4 && t2 != 10)) return true;
                        }
                        else //everything else
                        {
                            if(t1 != 0 || t2 != 0) return true;
                        }
                    }
                }
                else return false;
                break;
            case 4: //left
                if(posX % map.tileWidth == 0) //aligned on the tile grid
                {
                    if(posY % map.tileHeight == 0) //1 tile
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t = map.tileData[(x - 1) * map.mapHeight * 3 + y * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if(t != 0 && t != 6 && t != 12 && t != 27) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if(t != 0 && t != 4 && t != 10) return true;
                        }
                        else //everything else
                        {
                            if(t != 0) return true;
                        }
                    }
                    else //2 tiles
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t1 = map.tileData[(x - 1) * map.mapHeight * 3 + y * 3 + 1];
                        byte t2 = map.tileData[(x - 1) * map.mapHeight * 3 + (y + 1) * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if((t1 != 0 && t1 != 6 && t1 != 12 && t1 != 27) || 
                            (t2 != 0 && t2 != 6 && t2 != 12 && t2 != 27)) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if((t1 != 0 && t1 != 4 && t1 != 10) || 
                            (t2 != 0 && t2 != 4 && t2 != 10)) return true;
                        }
                        else //everything else
                        {
                            if(t1 != 0 || t2 != 0) return true;
                        }
                    }
                }
                else return false;
                break;
            case 8: //right
                if(posX % map.tileWidth == 0) //aligned on the tile grid
                {
                    if(posY % map.tileHeight == 0) //1 tile
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t = map.tileData[(x + 1) * map.mapHeight * 3 + y * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if(t != 0 && t != 6 && t != 12 && t != 27) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if(t != 0 && t != 4 && t != 10) return true;
                        }
                        else //everything else
                        {
                            if(t != 0) return true;
                        }
                    }
                    else //2 tiles
                    {
                        int x = posX / map.tileWidth;
                        int y = posY / map.tileHeight;
                        byte t1 = map.tileData[(x + 1) * map.mapHeight * 3 + y * 3 + 1];
                        byte t2 = map.tileData[(x + 1) * map.mapHeight * 3 + (y + 1) * 3 + 1];
                        if(map.mode == 0 || map.mode == 5)
                        {
                            if((t1 != 0 && t1 != 6 && t1 != 12 && t1 != 27) || 
                            (t2 != 0 && t2 != 6 && t2 != 12 && t2 != 27)) return true;
                        }
                        else if(map.mode == 2)
                        {
                            if((t1 != 0 && t1 != 4 && t1 != 10) || 
                            (t2 != 0 && t2 != 4 && t2 != 10)) return true;
                        }
                        else //everything else
                        {
                            if(t1 != 0 || t2 != 0) return true;
                        }
                    }
                }
                else return false;
                break;
            default:
                break;
        }
        return false;
    }

    //draw the actor relative to the map scroll
    public final void draw(javax.microedition.lcdui.Graphics g)
    {
        int px = posX - map.scrollX;
        int py = posY - map.scrollY;
        int animIndex = frame;
        if(animIndex < 12) 
        {
            // The clip is one 17x34 cell whose bottom is aligned with the bottom of the actor's
            // tile. The sheet is shifted by 16 px per column and 32 px per row so the chosen frame
            // lands in the clip. Anchor 20 is TOP|LEFT.
            g.setClip(px, py + map.tileHeight - 34, 17, 34);
            g.drawImage(sheet, px - animIndex % 3 * 16, py + map.tileHeight - 34 - animIndex / 3 * 32, 20);
        }
        else
        {
           RenderContext RC = RenderContextFactory.create(g);
            g.setClip(px, py + map.tileHeight - 34, 17, 34);
            if(animIndex == 6) RC.drawImage(sheet, px - 17, py + map.tileHeight - 34, 20, 8192);
            else RC.drawImage(sheet, px, py + map.tileHeight - 34, 20, 8192);
        }
        // The clip is restored to the full 176x220 screen for later drawing.
        g.setClip(0, 0, 176, 220);
    }
}

/*
 * Runs a turn-based battle between up to two party actors and up to three enemies, drawn on a
 * 176×220 screen. The constructor paints a numbered backdrop into an off-screen canvas. addFighter
 * fills the party and enemies vectors and targetOrder, the positions of enemies that can still be
 * picked. Each frame the caller picks paint, animateTurn, animateSkill or animateItemUse by
 * game.battleState; these step partyFrames and enemyFrames through frame tables taken from
 * ByteTables, and on an action's last frame they call applyAction, advanceTurn and resetCursors
 * and write the next battleState. handleKey moves cursors and changes battleState only while
 * playerTurn is true, and checkBattleEnd marks the fallen, prunes targetOrder and hands out gold
 * and experience.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * partySequences, enemySequences and effectSequences come from ByteTables. partySequences is
 * indexed by party slot, then row, then frame. enemySequences is indexed by an enemy's slot minus
 * one, then row, then frame. Row 0 is the idle loop in both.
 */
public final class BattleScreen implements ByteTables 
{
	/**
	 * Builds the 176×220 canvas once. It is filled with the context's default colour, black, and
	 * the backdrop "/images/battlebg" + index + ".png" is drawn 18 px down. index only decides
	 * which backdrop file is read, and every later frame copies this canvas instead of redrawing
	 * the backdrop.
	 */
	public BattleScreen (GameCore core, int index)
    {
        activeIndex = 0;
        activeEnemyIndex = 0;
        enemyTurn = false;
        playerTurn = true;
        targetOrder = null;
        party = null;
        enemies = null;
        actionType = 0;
        currentActor = null;
        actionTarget = -1;
        menuCursor = 0;
        skillCursor = 0;
        itemCursor = 0;
        canvasImage = null;
        backdropImage = null;
        partyCursor = 0;
        targetCursor = 0;
        enemyCursor = 0;
        // advanceTurn fills each entry with 0 or 1 when the enemies' turn starts. There are three
        // entries, matching the limit of three enemies.
        randomRolls = new int[3];
        // Animation frame counters, one per party slot and one per enemy slot. They index the
        // frame sequences in partySequences and enemySequences and are reset to 0 whenever an
        // action starts or ends.
        partyFrames = new int[2];
        enemyFrames = new int[3];
        canvasImage = Image.createImage(176, 220);
        canvasImage.getGraphics().fillRect(0, 0, 176, 220);
        game = core;
        party = new Vector();
        enemies = new Vector();
        targetOrder = new Vector();
        if(backdropImage == null)
        {
            backdropImage = GameCore.loadImage("/images/battlebg" + index + ".png");
        }
        canvasImage.getGraphics().drawImage(backdropImage, 0, 18, 0);
        // Only the canvas copy is kept, so the backdrop image is released right after it is drawn.
        backdropImage = null;
        // resetCursors writes every slot of partyFrames and enemyFrames, so it has to run after
        // both arrays exist.
        resetCursors();
    }

    /**
     * The order of calls fixes each fighter's index, and that index sets where it stands on
     * screen. Role 0 joins the party, up to two, and is marked active so it can act on the first
     * player turn. Roles 1 and 3 join the enemies, up to three, and targetOrder is rebuilt to
     * include them. Any other role, or a fighter past the limit, is dropped without notice.
     */
    public final void addFighter(Actor actor)
    {
        if(actor.role == 0 && party.size() < 2)
        {
            actor.active = true;
            party.addElement(actor);
        }
        if((actor.role == 1 || actor.role == 3) && enemies.size() < 3)
        {
            enemies.addElement(actor);
            rebuildTargetOrder();
        }
    }

    /**
     * Fills targetOrder with Integer objects 0 to enemies.size() - 1, in enemy order, and readers
     * turn them back into ints through toString and parseInt. checkBattleEnd calls this before
     * removing the fallen, so the list it prunes starts complete.
     */
    private void rebuildTargetOrder()
    {
        targetOrder.removeAllElements();
        for(int index = 0; index < enemies.size(); index++)
        {
            targetOrder.addElement(new Integer(index));
        }

    }

    /**
     * Draws the frame under everything else. The canvas goes 6 px down, then twelve 16 px border
     * tiles along the top and bottom (192 px, enough for the 176 px width), then a corner image at
     * each bottom side. While enemyTurn is false, a highlighted corner marks the side of
     * activeIndex. Portraits, enemy bars and names, and the party's bars and numbers follow.
     */
    private void drawBattlefield(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.drawImage(canvasImage, 0, 6, 0);
        for(int col = 0; col < 12; col++)
        {
            g.drawImage(game.borderTile, col * 16, -20, 0);
            g.drawImage(game.borderTile, col * 16, 178, 0);
        }

        g.drawImage(game.cornerImage, -22, 175, 0);
        g.drawImage(game.cornerImage, 146, 175, 0);
        if(!enemyTurn)
        {
            if(activeIndex == 0)
            {
                g.drawImage(game.activeCorner, -22, 175, 0);
            } else
            {
                g.drawImage(game.activeCorner, 146, 175, 0);
            }
        }
        // Both portraits come from one image. The first is clipped to a 20×20 box at x -6. The
        // second is drawn at x 142 but clipped from x 162, so it shows the part of the image 20 px
        // further right.
        g.setClip(-6, 191, 20, 20);
        g.drawImage(game.portraitImage, -6, 191, 0);
        // The second portrait and the second set of bars appear only when memberCount is not 1.
        // party[1] is only read in that case.
        if(game.memberCount != 1)
        {
            g.setClip(162, 191, 20, 20);
            g.drawImage(game.portraitImage, 142, 191, 0);
        }
        // Each enemy gets a 53 px wide column starting at x 8. The bar is drawn twice from
        // barImage: first its top 6 px row in full as the empty bar, then, clipped to the filled
        // width, the image shifted 6 px up so its second row shows as the fill. For example, hp 30
        // of 120 gives 25 percent and a 12 px fill out of 48.
        for(int index = 0; index < enemies.size(); index++)
        {
            Actor actor = (Actor)enemies.elementAt(index);
            // Negative hp is clamped to 0 below. maxHp must not be 0 or the division fails.
            int percent = (actor.hp * 100) / actor.maxHp;
            if(percent < 0)
            {
                percent = 0;
            }
            g.setClip(8 + index * 53, 13, 48, 6);
            g.drawImage(game.barImage, 8 + index * 53, 13, 0);
            g.setClip(8 + index * 53, 13, (48 * percent) / 100, 6);
            g.drawImage(game.barImage, 8 + index * 53, 7, 0);
            g.setClip(8 + index * 53, 1, 48, 11);
            // Names are 11 px rows of enemyNameImage, picked by shifting the image up. Below 24,
            // nameIndex - 1 picks the row; from 24 up, nameIndex - 4 does. For example, nameIndex
            // 5 draws the image at y -43 and shows zero-based row 4, while nameIndex 25 shows
            // zero-based row 21.
            if(actor.nameIndex < 24)
            {
                g.drawImage(game.enemyNameImage, 8 + index * 53, 1 - (actor.nameIndex - 1) * 11, 0);
            } else
            {
                g.drawImage(game.enemyNameImage, 8 + index * 53, 1 - (actor.nameIndex - 4) * 11, 0);
            }
        }

        // The leader's bars use the same two-draw fill as the enemy bars, with the fill row taken
        // 6 px up in barImage for HP and 12 px up for MP. Current and maximum values sit
        // right-aligned on either side of a 7×9 piece cut from digitImage at x 50. The maximum
        // ends at 55 plus 6 px per digit, so 120 ends at x 73. maxHp and maxMp must not be 0.
        int playerHPPercent = (game.party[0].hp * 100) / game.party[0].maxHp;
        g.setClip(32, 193, 48, 6);
        g.drawImage(game.barImage, 32, 193, 0);
        g.setClip(32, 193, (48 * playerHPPercent) / 100, 6);
        g.drawImage(game.barImage, 32, 187, 0);
        drawNumber(game.party[0].hp, 50, 185, -1, game.digitImage, g, true);
        g.setClip(50, 185, 7, 9);
        g.drawImage(game.digitImage, -20, 185, 0);
        drawNumber(game.party[0].maxHp, 55 + GameCore.digitCount(game.party[0].maxHp) * 6, 185, -1, game.digitImage, g, true);
        int playerMPPercent = (game.party[0].mp * 100) / game.party[0].maxMp;
        g.setClip(32, 208, 48, 6);
        g.drawImage(game.barImage, 32, 208, 0);
        g.setClip(32, 208, (48 * playerMPPercent) / 100, 6);
        g.drawImage(game.barImage, 32, 196, 0);
        // MP numbers pass false, so drawNumber takes glyphs from the lower row of digitImage; HP
        // numbers pass true and use the upper row.
        drawNumber(game.party[0].mp, 50, 200, -1, game.digitImage, g, false);
        g.setClip(50, 200, 7, 9);
        g.drawImage(game.digitImage, -20, 200, 0);
        drawNumber(game.party[0].maxMp, 55 + GameCore.digitCount(game.party[0].maxMp) * 6, 200, -1, game.digitImage, g, false);
        // The second member's bars and numbers repeat the leader's layout 64 px further right. The
        // piece of digitImage between its numbers is taken from the same spot in the image.
        if(game.memberCount != 1)
        {
            int partnerHPPercent = (game.party[1].hp * 100) / game.party[1].maxHp;
            g.setClip(96, 193, 48, 6);
            g.drawImage(game.barImage, 96, 193, 0);
            g.setClip(96, 193, (48 * partnerHPPercent) / 100, 6);
            g.drawImage(game.barImage, 96, 187, 0);
            drawNumber(game.party[1].hp, 114, 185, -1, game.digitImage, g, true);
            g.setClip(114, 185, 7, 9);
            g.drawImage(game.digitImage, -20 + 64, 185, 0);
            drawNumber(game.party[1].maxHp, 119 + GameCore.digitCount(game.party[1].maxHp) * 6, 185, -1, game.digitImage, g, true);
            int partnerMPPercent = (game.party[1].mp * 100) / game.party[1].maxMp;
            g.setClip(96, 208, 48, 6);
            g.drawImage(game.barImage, 96, 208, 0);
            g.setClip(96, 208, (48 * partnerMPPercent) / 100, 6);
            g.drawImage(game.barImage, 96, 196, 0);
            drawNumber(game.party[1].mp, 114, 200, -1, game.digitImage, g, false);
            g.setClip(114, 200, 7, 9);
            g.drawImage(game.digitImage, -20 + 64, 200, 0);
            drawNumber(game.party[1].maxMp, 119 + GameCore.digitCount(game.party[1].maxMp) * 6, 200, -1, game.digitImage, g, false);
        }
    }

    // Draws the number right-aligned to x, digit by digit, from a strip of 11 glyphs in two rows.
    private static void drawNumber(int number, int x, int y, int spacing, Image digitImage, Graphics g, boolean clearAbove)
    {
        // Digits are drawn from the last one leftward, and each step moves x left by the glyph
        // width plus spacing, so the -1 used by callers overlaps neighbours by one pixel. Glyph d
        // is cut out by clipping to one cell and shifting the image left by d widths; anchor 20 is
        // Graphics.TOP | LEFT. With 7 px glyphs, 305 at x 50 puts 5 at 44, 0 at 38 and 3 at 32.
        // Zero is drawn as one glyph with its left edge at x, and a negative number draws nothing.
        int digitWidth = digitImage.getWidth() / 11;
        int digitHeight = digitImage.getHeight() / 2;
        if(number == 0)
        {
            g.setClip(x, y, digitWidth, digitHeight);
            if(clearAbove)
            {
                g.drawImage(digitImage, x, y, 20);
            } else
            {
                g.drawImage(digitImage, x, y - digitHeight, 20);
            }
            return;
        }
        for(int digit = 0; number > 0; number /= 10)
        {
            digit = number % 10;
            x -= digitWidth + spacing;
            g.setClip(x, y, digitWidth, digitHeight);
            if(clearAbove)
            {
                g.drawImage(digitImage, x - digit * digitWidth, y, 20);
            } else
            {
                g.drawImage(digitImage, x - digit * digitWidth, y - digitHeight, 20);
            }
        }

    }

    /**
     * paint draws the idle view. After the backdrop, checkBattleEnd runs in every state except
     * 101, 107, 108, 109 and 123. The next test sees any state that call just set, so a battle
     * that ends stops drawing units in the same frame.
     */
    public final void paint(Graphics g) 
    {
        int index;
        drawBattlefield(g);
        if(game.battleState != 101 && game.battleState != 123 && game.battleState != 109 && game.battleState != 108 && game.battleState != 107)
        {
            checkBattleEnd();
        }
        if(game.battleState == 123 || game.battleState == 108 || game.battleState == 107 || game.battleState == 109)
        {
            return;
        }

        // Row 0 of each member's sequence in partySequences is the idle loop. The counter wraps to 0
        // after the last frame.
        for(index = 0; index < party.size(); index++)
        {
            // Each member's counter wraps within its own idle row, so the two members can have
            // rows of different lengths.
            if(partyFrames[index] < partySequences[index][0].length - 1)
            {
                partyFrames[index]++;
            } else
            {
                partyFrames[index] = 0;
            }
            ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][0][partyFrames[index]]);
        }

        // Enemies are stepped and drawn from the last index to the first throughout the class, so
        // the lowest index is painted last and lies on top.
        for(index = enemies.size() - 1; index >= 0; index--)
        {
            Actor enemy = (Actor)enemies.elementAt(index);
            // slot is 1-based here. slot - 1 selects the sequence set in enemySequences, and row 0
            // of that set is the idle loop.
            if(enemyFrames[index] < enemySequences[enemy.slot - 1][0].length - 1)
            {
                enemyFrames[index]++;
            } else
            {
                enemyFrames[index] = 0;
            }
            enemy.sprite.setFrame(enemySequences[enemy.slot - 1][0][enemyFrames[index]]);
        }

        // In this idle view the party is painted first and the enemies over it. The animate
        // methods choose their own order.
        drawUnits(g, true);
        drawUnits(g, false);
        // In state 119 the selector is drawn. On the player's turn it is the command ring with
        // menuCursor's icon lit; otherwise it is a cursor over the active enemy.
        if(game.battleState == 119)
        {
            drawSelector(g, playerTurn ? activeIndex : activeEnemyIndex, playerTurn);
        }
        // While enemyTurn is set, paint moves battleState to 106, whatever it was.
        // drawTargetEffects shows the active enemy's damage in that state.
        if(enemyTurn)
        {
            game.battleState = 106;
        }
    }

    /**
     * The enemy cursor moves 31 px right and 7 px up per index, the same diagonal the enemies are
     * painted along.
     */
    private void drawSelector(Graphics g, int id, boolean isPlayer)
    {
        if(!isPlayer)
        {
            g.setClip(40 + id * 31, 60 - id * 7, 29, 29);
            g.drawImage(game.cursorImage, 40 + id * 31, 60 - id * 7, 0);
        } else
        {
            drawCommandRing(g, menuCursor + 1);
        }
    }

    /**
     * The cursor blinks between two 23 px frames of cursorImage. When frameCount modulo 8 is 0 to
     * 4 the left frame shows; at 5 to 7 the image shifts 23 px left to show the right one. Party
     * slot 1 sits 31 px right of and 7 px above slot 0.
     */
    public final void drawPartyCursor(Graphics g)
    {
        g.setClip(75 + partyCursor * 31, 135 - partyCursor * 7, 23, 23);
        g.drawImage(game.cursorImage, (75 + partyCursor * 31) - (RPGMidlet.frameCount % 8 <= 4 ? 0 : 23), 135 - partyCursor * 7, 20);
    }

    /**
     * While a skill target is picked, a support skill (variant TYPE_TWO) puts the cursor on party
     * slot targetCursor. Any other skill reads targetCursor as a position in targetOrder. For
     * example, with enemies 0 and 2 alive, targetOrder holds 0 and 2, and targetCursor 1 puts the
     * cursor over enemy 2 at x 72, y 86.
     */
    public final void drawActiveCursor(Graphics g)
    {
        if(((ObjectDef)getActionList(0).elementAt(skillCursor)).variant == ObjectDef.TYPE_TWO)
        {
            g.setClip(75 + targetCursor * 31, 135 - targetCursor * 7, 23, 23);
            g.drawImage(game.cursorImage, (75 + targetCursor * 31) - (RPGMidlet.frameCount % 8 <= 4 ? 0 : 23), 135 - targetCursor * 7, 20);
        } else if(targetOrder.size() > 0)
        {
            int target = Integer.parseInt(targetOrder.elementAt(targetCursor).toString());
            g.setClip(10 + target * 31, 100 - target * 7, 23, 23);
            g.drawImage(game.cursorImage, (10 + target * 31) - (RPGMidlet.frameCount % 8 <= 4 ? 0 : 23), 100 - target * 7, 20);
        }
    }

    /**
     * This is the same enemy cursor as the skill case, driven by enemyCursor for a plain attack.
     * Passing false, or an empty targetOrder, draws nothing.
     */
    public final void drawEnemyCursor(Graphics g, boolean draw)
    {
        if(draw && targetOrder.size() > 0)
        {
            int target = Integer.parseInt(targetOrder.elementAt(enemyCursor).toString());
            g.setClip(10 + target * 31, 100 - target * 7, 23, 23);
            g.drawImage(game.cursorImage, (10 + target * 31) - (RPGMidlet.frameCount % 8 <= 4 ? 0 : 23), 100 - target * 7, 20);
        }
    }

    /**
     * Sets up one enemy attack. With two party members, the target is the party entry at the
     * active enemy's roll of 0 or 1; otherwise it is member 0. actionType 0 makes applyAction
     * perform a plain hit when the enemy's animation ends.
     */
    public final void beginTurn()
    {
        actionType = 0;
        currentActor = (Actor)party.elementAt(party.size() >= 2 ? randomRolls[activeEnemyIndex] : 0);
        actionTarget = 0;
    }

    /**
     * Paints one side. The clip is reset before each unit because the bar and number drawing
     * leaves small clips behind. The active member normally stays in place, except in two cases
     * past frame 2: a plain attack in state 101, and, for member 0, a non-support skill in state
     * 103. Then its sprite is painted shifted by the chosen enemy's diagonal offset, so the blow
     * lands on that enemy.
     */
    private void drawUnits(Graphics g, boolean drawAllies)
    {
        if(drawAllies)
        {
            for(int index = 0; index < party.size(); index++)
            {
                g.setClip(0, 0, 176, 220);
                if(index == activeIndex)
                {
                    if(game.battleState == 101 && playerTurn && partyFrames[index] > 2)
                    {
                        int target = Integer.parseInt(targetOrder.elementAt(enemyCursor).toString());
                        g.translate(31 * target, -7 * target);
                        game.party[index].sprite.paint(g);
                        g.translate(-31 * target, 7 * target);
                        continue;
                    }
                    if(game.battleState == 103 && playerTurn && partyFrames[index] > 2 && ((ObjectDef)getActionList(0).elementAt(skillCursor)).variant != ObjectDef.TYPE_TWO)
                    {
                        if(index == 0)
                        {
                            int target = Integer.parseInt(targetOrder.elementAt(targetCursor).toString());
                            g.translate(31 * target, -7 * target);
                            game.party[index].sprite.paint(g);
                            g.translate(-31 * target, 7 * target);
                        } else
                        {
                            game.party[index].sprite.paint(g);
                        }
                        continue;
                    }
                }
                game.party[index].sprite.paint(g);
            }

        } else
        {
            // Enemies share one base position and are spread apart by 31 px right and 7 px up per
            // index. Fallen ones are skipped, and living ones keep their index and so their place.
            for(int index = enemies.size() - 1; index >= 0; index--)
            {
                g.setClip(0, 0, 176, 220);
                Actor enemy = (Actor)enemies.elementAt(index);
                if(enemy.dead)
                {
                    continue;
                }
                g.translate(31 * index, -7 * index);
                enemy.sprite.paint(g);
                g.translate(-31 * index, 7 * index);
                if(game.battleState != 101 && enemyTurn && activeEnemyIndex != index)
                {
                    g.translate(31 * index, -7 * index);
                    enemy.sprite.paint(g);
                    g.translate(-31 * index, 7 * index);
                }
            }

        }
    }

    /**
     * Draws the number for the current action over its target, chosen by battleState. Party slots
     * are offset 41 px right and 11 px up here, not the 31 and 7 used for cursors and enemies.
     * Nothing is drawn in other states, or in state 103 for a skill that is not a support skill.
     */
    private void drawTargetEffects(Graphics g)
    {
        if(game.battleState == 101)
        {
            if(playerTurn)
            {
                int target = Integer.parseInt(targetOrder.elementAt(enemyCursor).toString());
                g.translate(31 * target, -7);
                // The attacker's lastDamage is right-aligned at 12 plus 6 px per digit, so 45 ends
                // at x 24 before the shift over the target.
                drawNumber(game.party[activeIndex].lastDamage, 12 + GameCore.digitCount(game.party[activeIndex].lastDamage) * 6, 80, -1, game.digitImage, g, true);
                g.translate(-31 * target, 7);
            }
        } else if(game.battleState == 106)
        {
            // The slot of the member attacked, chosen in beginTurn, gives the offset.
            int target = currentActor.slot;
            int amount = ((Actor)enemies.elementAt(activeEnemyIndex)).lastDamage;
            g.translate(41 * target, -11 * target);
            drawNumber(amount, 80 + GameCore.digitCount(amount) * 6, 130, -1, game.digitImage, g, true);
            g.translate(-41 * target, 11 * target);
        } else if(game.battleState == 103)
        {
            if(((ObjectDef)getActionList(0).elementAt(skillCursor)).variant == ObjectDef.TYPE_TWO)
            {
                // A support skill for all targets affects both party slots, so the value is drawn
                // at slot 0 and again one slot over.
                if(((ObjectDef)getActionList(0).elementAt(skillCursor)).allTargets)
                {
                    int amount = ((ObjectDef)getActionList(0).elementAt(skillCursor)).power;
                    drawNumber(amount, 80 + GameCore.digitCount(amount) * 6, 130, -1, game.digitImage, g, true);
                    g.translate(41, -11);
                    drawNumber(amount, 80 + GameCore.digitCount(amount) * 6, 130, -1, game.digitImage, g, true);
                    g.translate(-41, 11);
                } else
                {
                    int target = targetCursor;
                    int amount = ((ObjectDef)getActionList(0).elementAt(skillCursor)).power;
                    g.translate(41 * target, -11 * target);
                    drawNumber(amount, 80 + GameCore.digitCount(amount) * 6, 130, -1, game.digitImage, g, true);
                    g.translate(-41 * target, 11 * target);
                }
            }
        } else if(game.battleState == 104)
        {
            int target = partyCursor;
            int hpGain = ((Item)getActionList(1).elementAt(itemCursor)).hpGain;
            int mpGain = ((Item)getActionList(1).elementAt(itemCursor)).mpGain;
            g.translate(41 * target, -11 * target);
            // A product of zero means at least one gain is zero. Then only the non-zero gain is
            // drawn, at y 130, and nothing is drawn if both are zero. With both non-zero, HP goes
            // at y 130 and MP 10 px higher at y 120. For example, 50 HP and 0 MP shows just 50.
            if(hpGain * mpGain == 0)
            {
                if(hpGain != 0)
                {
                    drawNumber(hpGain, 80 + GameCore.digitCount(hpGain) * 6, 130, -1, game.digitImage, g, true);
                }
                if(mpGain != 0)
                {
                    drawNumber(mpGain, 80 + GameCore.digitCount(mpGain) * 6, 130, -1, game.digitImage, g, true);
                }
            } else
            {
                drawNumber(hpGain, 80 + GameCore.digitCount(hpGain) * 6, 130, -1, game.digitImage, g, true);
                drawNumber(mpGain, 80 + GameCore.digitCount(mpGain) * 6, 120, -1, game.digitImage, g, true);
            }
            g.translate(-41 * target, 11 * target);
        }

    }

    /**
     * Runs one frame of a melee attack. isPlayer selects the party attacking the chosen enemy or
     * the active enemy attacking currentActor. The hit is applied once the target's sequence
     * reaches its last frame.
     */
    public final void animateTurn(Graphics g, boolean isPlayer)
    {
        if(isPlayer)
        {
            // The other member idles on row 0. The attacker shows row 3 at its own counter, which
            // only advances near the end of this method.
            for(int index = 0; index < party.size(); index++)
            {
                if(index != activeIndex)
                {
                    if(partyFrames[index] < partySequences[index][0].length - 1)
                    {
                        partyFrames[index]++;
                    } else
                    {
                        partyFrames[index] = 0;
                    }
                    ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][0][partyFrames[index]]);
                } else
                {
                    ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][3][partyFrames[index]]);
                }
            }

            for(int index = enemies.size() - 1; index >= 0; index--)
            {
                Actor enemy = (Actor)enemies.elementAt(index);
                // The targeted enemy keeps idling until the attacker reaches row 3's length minus
                // 6; from then on it plays row 1 from frame 0, one frame per call. For example,
                // with 20 attack frames the hit starts at attack frame 14 and reaches frame 5 by
                // attack frame 19, so row 1 needs at least six entries.
                if(index != Integer.parseInt(targetOrder.elementAt(enemyCursor).toString()) || partyFrames[activeIndex] < (partySequences[activeIndex][3].length - 5) - 1)
                {
                    if(enemyFrames[index] < enemySequences[enemy.slot - 1][0].length - 1)
                    {
                        enemyFrames[index]++;
                    } else
                    {
                        enemyFrames[index] = 0;
                    }
                    enemy.sprite.setFrame(enemySequences[enemy.slot - 1][0][enemyFrames[index]]);
                } else
                {
                    // the hit animation of the target starts with the attack's last frames
                    if(partyFrames[activeIndex] == (partySequences[activeIndex][3].length - 5) - 1)
                    {
                        enemyFrames[index] = 0;
                    }
                    enemy.sprite.setFrame(enemySequences[enemy.slot - 1][1][enemyFrames[index]]);
                    enemyFrames[index]++;
                }
            }

            // Enemies are painted first and the party over them, so the attacker shows on top of
            // its target.
            drawBattlefield(g);
            drawUnits(g, false);
            drawUnits(g, true);
            // The damage number appears from attack frame 6 on.
            if(partyFrames[activeIndex] > 5)
            {
                drawTargetEffects(g);
            }
            if(partyFrames[activeIndex] < partySequences[activeIndex][3].length - 1)
            {
                partyFrames[activeIndex]++;
            } else
            {
                // On the last frame the hit lands on the enemy at targetOrder[enemyCursor],
                // activeIndex moves to the other slot, and advanceTurn decides who goes next.
                // Because the flip comes first, advanceTurn can reset activeIndex to 0 when play
                // later returns to the party. The state then becomes 119 so the second member can
                // choose, or 106 if the battle goes on with the enemies, or 123 with playerTurn
                // restored if it has ended and the state is not 109.
                applyAction((Actor)party.elementAt(activeIndex), (byte)0, -1, (Actor)enemies.elementAt(Integer.parseInt(targetOrder.elementAt(enemyCursor).toString())));
                activeIndex = otherSide();
                advanceTurn();
                resetCursors();
                if(playerTurn)
                {
                    game.battleState = 119;
                } else if(!checkBattleEnd())
                {
                    game.battleState = 106;
                } else if(game.battleState != 109)
                {
                    playerTurn = true;
                    game.battleState = 123;
                }
            }
        } else
        {
            // During an enemy attack, the member in currentActor.slot freezes on the first frame
            // of its row 1 from the enemy's frame 6 on. So slot must equal that member's index in
            // party. The other members idle.
            for(int index = 0; index < party.size(); index++)
            {
                if(index == currentActor.slot && enemyFrames[activeEnemyIndex] >= 6)
                {
                    ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][1][0]);
                    continue;
                }
                if(partyFrames[index] < partySequences[index][0].length - 1)
                {
                    partyFrames[index]++;
                } else
                {
                    partyFrames[index] = 0;
                }
                ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][0][partyFrames[index]]);
            }

            for(int index = enemies.size() - 1; index >= 0; index--)
            {
                Actor enemy = (Actor)enemies.elementAt(index);
                if(index != activeEnemyIndex)
                {
                    if(enemyFrames[index] < enemySequences[enemy.slot - 1][0].length - 1)
                    {
                        enemyFrames[index]++;
                    } else
                    {
                        enemyFrames[index] = 0;
                    }
                    enemy.sprite.setFrame(enemySequences[enemy.slot - 1][0][enemyFrames[index]]);
                } else
                {
                    // The attacking enemy plays its row 2 at its own counter, which advances
                    // below. Other enemies idle.
                    enemy.sprite.setFrame(enemySequences[enemy.slot - 1][2][enemyFrames[index]]);
                }
            }

            drawBattlefield(g);
            drawUnits(g, false);
            drawUnits(g, true);
            if(enemyFrames[activeEnemyIndex] > 5)
            {
                drawTargetEffects(g);
            }
            // On the enemy's last frame, its hit uses actionType and actionTarget from beginTurn
            // against currentActor. Then activeEnemyIndex moves on, and advanceTurn checks whether
            // any living enemy is still active. If one is, enemyTurn stays set and the state is
            // left for the next enemy; otherwise, unless the battle has ended, the command ring
            // returns in state 119.
            if(enemyFrames[activeEnemyIndex] < enemySequences[((Actor)enemies.elementAt(activeEnemyIndex)).slot - 1][2].length - 1)
            {
                enemyFrames[activeEnemyIndex]++;
            } else
            {
                applyAction((Actor)enemies.elementAt(activeEnemyIndex), actionType, actionTarget, currentActor);
                activeEnemyIndex = nextEnemyIndex();
                advanceTurn();
                resetCursors();
                if(enemyTurn)
                {
                    return;
                }
                if(!checkBattleEnd())
                {
                    game.battleState = 119;
                }
            }
        }
    }

    /**
     * Returns the other party slot: 1 for 0, and 0 for anything else. With one member this can
     * give slot 1; advanceTurn sets it back to 0 when play returns to the party.
     */
    public final int otherSide()
    {
        if(activeIndex == 0)
        {
            return 1;
        }
        return 0;
    }

    /**
     * Increments the field itself and returns it. After the last enemy it returns 0 without
     * touching the field, so callers must assign the result. With three enemies it yields 1, 2,
     * then 0, and fallen enemies are not skipped.
     */
    private int nextEnemyIndex()
    {
        if(activeEnemyIndex < enemies.size() - 1)
        {
            return ++activeEnemyIndex;
        } else
        {
            return 0;
        }
    }

    /**
     * Besides drawing the box, this clears active on the member at activeIndex, so the failed
     * attempt uses up that member's action.
     */
    public final void drawFleeFailed(Graphics g)
    {
        game.drawBox(g, 48, 110, 100);
        g.setColor(0xb94e0f);
        g.setFont(GameScreen.smallFont);
        g.drawString("\u9003\u8dD1\u5931\u6557", 63, 115, 0);
        ((Actor)party.elementAt(activeIndex)).active = false;
    }

    /**
     * Draws the four command icons spreading out diagonally from the centre. ringOffset grows 3 px
     * per frame up to 15, so the opening takes five frames. direction is 1-based and selects the
     * highlighted icon.
     */
    private void drawCommandRing(Graphics g, int direction)
    {
        if(ringOffset < 15)
        {
            ringOffset += 3;
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(game.cornerImage, 62, 84, 0);
        // Sign pairs for each icon: as ringOffset grows, index 0 moves up-left, 1 down-left, 2
        // down-right and 3 up-right.
        int directions[][] = {
            {
                -1, -1
            }, {
                -1, 1
            }, {
                1, 1
            }, {
                1, -1
            }
        };
        for(int index = 0; index < 4; index++)
        {
            g.setClip(74 + ringOffset * directions[index][0], 96 + ringOffset * directions[index][1], 29, 29);
            // menuIcons holds 29 px icons side by side, reached by shifting the image left 29 px
            // per index. The lit icon is drawn from the top row. The rest are drawn 29 px higher
            // so the second row falls inside the clip. With ringOffset 15, icon 2 sits in a clip
            // at x 89, y 111.
            if(index == direction - 1)
            {
                g.drawImage(game.menuIcons, (74 - 29 * index) + ringOffset * directions[index][0], 96 + ringOffset * directions[index][1], 0);
            } else
            {
                g.drawImage(game.menuIcons, (74 - 29 * index) + ringOffset * directions[index][0], 67 + ringOffset * directions[index][1], 0);
            }
        }

    }

    /**
     * Runs one frame of a skill. Support skills (variant TYPE_TWO) animate the chosen party
     * member; all other skills animate the active member against the enemies. The skill is applied
     * on the last frame.
     */
    public final void animateSkill(Graphics g)
    {
        if(((ObjectDef)getActionList(0).elementAt(skillCursor)).variant == ObjectDef.TYPE_TWO)
        {
            for(int index = 0; index < party.size(); index++)
            {
                // For a support skill, the target member plays row 5 at its own counter. The
                // caster, when it is a different member, keeps idling.
                if(index != targetCursor)
                {
                    if(partyFrames[index] < partySequences[index][0].length - 1)
                    {
                        partyFrames[index]++;
                    } else
                    {
                        partyFrames[index] = 0;
                    }
                    ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][0][partyFrames[index]]);
                } else
                {
                    ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][5][partyFrames[index]]);
                }
            }

            for(int index = enemies.size() - 1; index >= 0; index--)
            {
                Actor enemy = (Actor)enemies.elementAt(index);
                if(enemyFrames[index] < enemySequences[enemy.slot - 1][0].length - 1)
                {
                    enemyFrames[index]++;
                } else
                {
                    enemyFrames[index] = 0;
                }
                enemy.sprite.setFrame(enemySequences[enemy.slot - 1][0][enemyFrames[index]]);
            }

            drawBattlefield(g);
            drawUnits(g, true);
            drawUnits(g, false);
            // The support effect follows the target member's row 5 counter, so effectSequences[0] must
            // be at least as long as that row.
            game.supportEffect.setFrame(effectSequences[0][partyFrames[targetCursor]]);
            g.translate(41 * targetCursor, -11 * targetCursor);
            game.supportEffect.paint(g);
            g.translate(-41 * targetCursor, 11 * targetCursor);
            if(((ObjectDef)getActionList(0).elementAt(skillCursor)).allTargets)
            {
                g.translate(41, -11);
                game.supportEffect.paint(g);
                g.translate(-41, 11);
            }
            drawTargetEffects(g);
            // The skill lands when the target's row 5 ends, with kind - 1 passed as the level.
            // Here advanceTurn runs before activeIndex flips. The state becomes 119 while the
            // party still has a member to act, and 106 to start the enemies otherwise.
            if(partyFrames[targetCursor] < partySequences[targetCursor][5].length - 1)
            {
                partyFrames[targetCursor]++;
            } else
            {
                applyAction((Actor)party.elementAt(activeIndex), (byte)2, ((ObjectDef)getActionList(0).elementAt(skillCursor)).kind - 1, (Actor)party.elementAt(targetCursor));
                advanceTurn();
                resetCursors();
                activeIndex = otherSide();
                if(playerTurn)
                {
                    game.battleState = 119;
                } else
                {
                    game.battleState = 106;
                }
            }
            return;
        }
        // In the attack path, the caster plays row 4 while every other unit idles, and the enemies
        // are painted before the party.
        for(int index = 0; index < party.size(); index++)
        {
            if(index != activeIndex)
            {
                if(partyFrames[index] < partySequences[index][0].length - 1)
                {
                    partyFrames[index]++;
                } else
                {
                    partyFrames[index] = 0;
                }
                ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][0][partyFrames[index]]);
            } else
            {
                ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][4][partyFrames[index]]);
            }
        }

        for(int index = enemies.size() - 1; index >= 0; index--)
        {
            Actor enemy = (Actor)enemies.elementAt(index);
            if(enemyFrames[index] < enemySequences[enemy.slot - 1][0].length - 1)
            {
                enemyFrames[index]++;
            } else
            {
                enemyFrames[index] = 0;
            }
            enemy.sprite.setFrame(enemySequences[enemy.slot - 1][0][enemyFrames[index]]);
        }

        drawBattlefield(g);
        drawUnits(g, false);
        drawUnits(g, true);
        byte kind = ((ObjectDef)getActionList(0).elementAt(skillCursor)).kind;
        int target = Integer.parseInt(targetOrder.elementAt(targetCursor).toString());
        // skill kinds pick the effect sprite and whether it hits one target or the whole row
        switch(kind)
        {
        default:
            break;

        case 4:
        case 5:
        case 10:
        case 11:
        case 12:
        // Slash kinds start their effect at caster frame 16, so caster frame f shows effect frame
        // f - 16. Row 4 must therefore stay within 16 frames past the length of
        // effectSequences[2]. The sprite is pulled 10 px left over the target.
        if(partyFrames[activeIndex] > 15)
        {
            game.slashEffect.setFrame(effectSequences[2][partyFrames[activeIndex] - 16]);
            g.translate(31 * target, -7 * target);
            g.translate(-10, 0);
            game.slashEffect.paint(g);
            g.translate(10, 0);
            g.translate(-31 * target, 7 * target);
        }
        break;

        case 7:
        case 16:
        if(partyFrames[activeIndex] > 4)
        {
            // Strike kinds start at caster frame 5 and show effect frame f - 5 over the single
            // target.
            game.strikeEffect.setFrame(effectSequences[1][partyFrames[activeIndex] - 5]);
            g.translate(31 * target, -7 * target);
            game.strikeEffect.paint(g);
            g.translate(-31 * target, 7 * target);
        }
        break;

        case 6:
        case 8:
        case 17:
        // These kinds paint the strike at all three enemy positions, no matter how many enemies
        // remain.
        if(partyFrames[activeIndex] > 4)
        {
            game.strikeEffect.setFrame(effectSequences[1][partyFrames[activeIndex] - 5]);
            game.strikeEffect.paint(g);
            g.translate(31, -7);
            game.strikeEffect.paint(g);
            g.translate(-31, 7);
            g.translate(62, -14);
            game.strikeEffect.paint(g);
            g.translate(-62, 14);
        }
        break;

        case 9:
        case 20:
        // Looping effects take the caster frame modulo their row length, so they repeat for any
        // length of row 4. For example, frame 14 with a 6-frame row shows frame 2.
        game.screenEffect.setFrame(effectSequences[3][partyFrames[activeIndex] % effectSequences[3].length]);
        game.screenEffect.paint(g);
        break;

        case 18:
        case 21:
        game.blastEffect.setFrame(effectSequences[4][partyFrames[activeIndex] % effectSequences[4].length]);
        g.translate(31 * target, -7 * target);
        game.blastEffect.paint(g);
        g.translate(-31 * target, 7 * target);
        break;

        case 19:
        case 22:
        game.waveEffect.setFrame(effectSequences[5][partyFrames[activeIndex] % effectSequences[5].length]);
        g.translate(31 * target, -7 * target);
        game.waveEffect.paint(g);
        g.translate(-31 * target, 7 * target);
        break;

        // Kinds 23 and 24 paint the looping blast or wave at all three enemy positions instead of
        // over the target.
        case 23:
        game.blastEffect.setFrame(effectSequences[4][partyFrames[activeIndex] % effectSequences[4].length]);
        game.blastEffect.paint(g);
        g.translate(31, -7);
        game.blastEffect.paint(g);
        g.translate(-31, 7);
        g.translate(62, -14);
        game.blastEffect.paint(g);
        g.translate(-62, 14);
        break;

        case 24:
        game.waveEffect.setFrame(effectSequences[5][partyFrames[activeIndex] % effectSequences[5].length]);
        game.waveEffect.paint(g);
        g.translate(31, -7);
        game.waveEffect.paint(g);
        g.translate(-31, 7);
        g.translate(62, -14);
        game.waveEffect.paint(g);
        g.translate(-62, 14);
        break;
        }
        drawTargetEffects(g);
        // When row 4 ends, the skill is applied to the enemy at targetOrder[targetCursor], and
        // useSkill also receives this screen. If the party's turn is over and the battle goes on,
        // state 119 is written, and paint changes it to 106 because enemyTurn is true.
        if(partyFrames[activeIndex] < partySequences[activeIndex][4].length - 1)
        {
            partyFrames[activeIndex]++;
        } else
        {
            applyAction((Actor)party.elementAt(activeIndex), (byte)2, ((ObjectDef)getActionList(0).elementAt(skillCursor)).kind - 1, (Actor)enemies.elementAt(Integer.parseInt(targetOrder.elementAt(targetCursor).toString())));
            activeIndex = otherSide();
            advanceTurn();
            resetCursors();
            if(playerTurn)
            {
                game.battleState = 119;
            } else if(!checkBattleEnd())
            {
                game.battleState = 119;
            } else if(game.battleState != 109)
            {
                playerTurn = true;
                game.battleState = 123;
            }
        }
    }

    /**
     * Uses an item from the first member's list on the party member at partyCursor. The active
     * member plays row 5, and the support effect over the target follows the same counter. The
     * item is applied when row 5 ends.
     */
    public final void animateItemUse(Graphics g)
    {
        for(int index = 0; index < party.size(); index++)
        {
            if(index != activeIndex)
            {
                if(partyFrames[index] < partySequences[index][0].length - 1)
                {
                    partyFrames[index]++;
                } else
                {
                    partyFrames[index] = 0;
                }
                ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][0][partyFrames[index]]);
            } else
            {
                ((Actor)party.elementAt(index)).sprite.setFrame(partySequences[index][5][partyFrames[index]]);
            }
        }

        for(int index = enemies.size() - 1; index >= 0; index--)
        {
            Actor enemy = (Actor)enemies.elementAt(index);
            if(enemyFrames[index] < enemySequences[enemy.slot - 1][0].length - 1)
            {
                enemyFrames[index]++;
            } else
            {
                enemyFrames[index] = 0;
            }
            enemy.sprite.setFrame(enemySequences[enemy.slot - 1][0][enemyFrames[index]]);
        }

        drawBattlefield(g);
        drawUnits(g, true);
        drawUnits(g, false);
        game.supportEffect.setFrame(effectSequences[0][partyFrames[activeIndex]]);
        g.translate(41 * partyCursor, -11 * partyCursor);
        game.supportEffect.paint(g);
        g.translate(-41 * partyCursor, 11 * partyCursor);
        drawTargetEffects(g);
        if(partyFrames[activeIndex] < partySequences[activeIndex][5].length - 1)
        {
            partyFrames[activeIndex]++;
        } else
        {
            // Member 0 is passed as the user because the usable items are read from its list, and
            // itemCursor is a position in that filtered list. applyAction then marks the member at
            // activeIndex as having acted.
            applyAction((Actor)party.elementAt(0), (byte)3, itemCursor, (Actor)party.elementAt(partyCursor));
            activeIndex = otherSide();
            advanceTurn();
            resetCursors();
            if(playerTurn)
            {
                game.battleState = 119;
            } else
            {
                System.out.println("BATTLE_ENEMY_ATTACK");
                game.battleState = 106;
            }
        }
    }

    /**
     * Carries out one action of type 0 (plain hit), 2 (skill) or 3 (item) and marks who has acted;
     * type 1 and unknown types change nothing. level arrives as -1, kind - 1 or the item position.
     * Skill and item results are kept in message.
     */
    private void applyAction(Actor actor, byte actionType, int level, Actor target)
    {
        switch(actionType)
        {
        case 0:
            actor.dealDamage(target, -1);
            actor.active = false;
            break;

        case 3:
            message = actor.consumeItem(level, target);
            ((Actor)party.elementAt(activeIndex)).active = false;
            break;

        case 2:
            message = actor.useSkill(level, target, this);
            actor.active = false;
            break;

        case 1:
        default:
            break;
        }
    }

    /**
     * Clears all cursors and all five frame counters; the counts match the arrays of two and
     * three. slideX and ringOffset are left as they are.
     */
    public final void resetCursors()
    {
        menuCursor = 0;
        skillCursor = 0;
        itemCursor = 0;
        partyCursor = 0;
        targetCursor = 0;
        enemyCursor = 0;
        partyFrames[0] = 0;
        partyFrames[1] = 0;
        enemyFrames[0] = 0;
        enemyFrames[1] = 0;
        enemyFrames[2] = 0;
    }

    /**
     * Clears only the frame counters and keeps enemyCursor, which the plain attack still needs to
     * find its target.
     */
    private void resetFrames()
    {
        partyFrames[0] = 0;
        partyFrames[1] = 0;
        enemyFrames[0] = 0;
        enemyFrames[1] = 0;
        enemyFrames[2] = 0;
    }

    // Hands the turn to the other side once nobody on the current side is ready to act.
    public final void advanceTurn()
    {
        if(playerTurn)
        {
            System.out.println("size = " + party.size());
            for(int index = 0; index < party.size(); index++)
            {
                Actor ally = (Actor)party.elementAt(index);
                if(ally.active)
                {
                    System.out.println("here");
                    return;
                }
            }

            // With no member left to act, every enemy is made active, fallen ones included. The
            // enemy-side check below then ignores the fallen.
            for(int index = 0; index < enemies.size(); index++)
            {
                Actor enemy = (Actor)enemies.elementAt(index);
                enemy.active = true;
            }

            activeEnemyIndex = 0;
            playerTurn = false;
            enemyTurn = true;
            for(int index = 0; index < randomRolls.length; index++)
            {
                // nextInt() % 2 is -1, 0 or 1, so abs gives 0 or 1, which is a party slot.
                randomRolls[index] = Math.abs(GameCore.random.nextInt() % 2);
            }

            return;
        }
        for(int index = 0; index < enemies.size(); index++)
        {
            Actor enemy = (Actor)enemies.elementAt(index);
            if(enemy.active && !enemy.dead)
            {
                return;
            }
        }

        // Once no living enemy is left to act, the members are made active again and the turn
        // starts at slot 0.
        for(int index = 0; index < party.size(); index++)
        {
            Actor ally = (Actor)party.elementAt(index);
            ally.active = true;
        }

        activeIndex = 0;
        enemyTurn = false;
        playerTurn = true;
    }

    /**
     * Runs the end-of-battle check. It is synchronized and rebuilds targetOrder first, so removals
     * always start from the full list.
     */
    private synchronized boolean checkBattleEnd()
    {
        rebuildTargetOrder();
        // A single party member with hp at or below zero ends the battle at once. It is marked
        // dead, music 5 is chosen, the state becomes 107, and the enemies are not examined.
        for(int index = 0; index < party.size(); index++)
        {
            Actor ally = (Actor)party.elementAt(index);
            if(ally.hp <= 0)
            {
                ally.dead = true;
                game.screen.currentMusic = 5;
                game.battleState = 107;
                return true;
            }
        }

        // Walking from the last enemy down keeps removeElementAt(index) on that same enemy's
        // entry, because only higher positions have been removed so far. For example, with enemies
        // 0 and 2 fallen, 2 is removed first and 0 second, leaving [1].
        for(int index = enemies.size() - 1; index >= 0; index--)
        {
            Actor enemy = (Actor)enemies.elementAt(index);
            if(enemy.hp <= 0)
            {
                enemy.dead = true;
                enemy.active = false;
                targetOrder.removeElementAt(index);
            }
        }

        if(targetOrder.size() == 0)
        {
            // Each enemy is worth 20 exp plus 5 per level above the first member, and never less
            // than 5. Level 3 against level 5 gives 10, and level 1 against level 5 gives 5. Every
            // member receives the full gold total, not a share.
            boolean bwin = true;
            int totalExp = 0;
            gainedGold = 0;
            for(int i = 0; i < enemies.size(); i++)
            {
                Actor enemy = (Actor)enemies.elementAt(i);
                int exp = 20 + 5 * (enemy.level - ((Actor)party.elementAt(0)).level);
                totalExp += exp > 5 ? exp : 5;
                // gainedGold adds up the enemies' gold and is later shown as the gold earned.
                gainedGold += enemy.gold;
            }

            System.out.println("totleExp=" + totalExp);
            for(int index = 0; index < party.size(); index++)
            {
                Actor ally = (Actor)party.elementAt(index);
                ally.addGold(gainedGold);
                System.out.println("EXP=" + ally.exp);
                System.out.println("maxEXP=" + ally.expNext);
                // Exp is split evenly with integer division, so 25 over two members gives 12 each.
                // A member who passes expNext here levels up, so the level-up screen comes first.
                if(ally.exp + totalExp / party.size() > ally.expNext)
                {
                    bwin = false;
                }
                ally.addExp(totalExp / party.size());
            }

            // State 123 follows only when nobody levels up and the state is not 109. Otherwise the
            // state is left as it is.
            if(bwin && game.battleState != 109)
            {
                game.battleState = 123;
            }
            // The result screens take keys only on the player's turn, whichever side won.
            playerTurn = true;
            game.screen.currentMusic = 4;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Slides a panel in from the left. slideX grows 40 per call and stops at 202 (0, 40, ..., 200,
     * 202), so it settles on the sixth call from 0. The list is drawn only after that.
     */
    public final void drawSkillMenu(Graphics g)
    {
        if(slideX < 202)
        {
            slideX += 40;
        }
        if(slideX > 202)
        {
            slideX = 202;
        }
        g.setClip(0, 0, 176, 220);
        for(int i = 0; i < 12; i++)
        {
            g.drawImage(game.panelTile, i * 16 - 202 + slideX, 84, 0);
        }

        g.drawImage(game.cornerImage, -52 + slideX, 84, 0);
        g.drawImage(game.cornerImage, -228 + slideX, 84, 0);
        if(slideX == 202)
        {
            g.setFont(GameScreen.smallFont);
            g.setColor(0xffffff);
            // t is the gap that fits two text rows and three equal gaps into the 52 px panel. With
            // a 14 px font, t is 8 and the rows start at y 92 and 114.
            int t = (52 - GameScreen.smallFont.getHeight() * 2) / 3;
            if(!(getActionList(0)).isEmpty())
            {
                // Skills show two per page, and skillCursor / 2 * 2 is the first entry of the
                // page; cursor 3 shows entries 2 and 3 with the arrow on the second row. An entry
                // costing more than the active member's mp is drawn red. Variant TYPE_ONE gets the
                // attack icon, and any other variant gets the support icon.
                for(int i = 0; i < 2; i++)
                {
                    if(i + (skillCursor / 2) * 2 < getActionList(0).size())
                    {
                        if(((ObjectDef)getActionList(0).elementAt(i + (skillCursor / 2) * 2)).cost > game.party[activeIndex].mp)
                        {
                            g.setColor(0xff0000);
                        }
                        if(((ObjectDef)getActionList(0).elementAt(i + (skillCursor / 2) * 2)).variant == ObjectDef.TYPE_ONE)
                        {
                            g.drawImage(game.attackIcon, 100, 84 + t + i * (GameScreen.smallFont.getHeight() + t), 0);
                        } else
                        {
                            g.drawImage(game.supportIcon, 100, 84 + t + i * (GameScreen.smallFont.getHeight() + t), 0);
                        }
                        g.drawString(((ObjectDef)getActionList(0).elementAt(i + (skillCursor / 2) * 2)).label, 30, 84 + t + i * (GameScreen.smallFont.getHeight() + t), 0);
                        g.drawString(String.valueOf(((ObjectDef)getActionList(0)
                                        .elementAt(i + (skillCursor / 2) * 2)).cost), 120, 84 + t + i * (GameScreen.smallFont.getHeight() + t), 0);
                        g.setColor(0xffffff);
                    }
                }

                g.setClip(140, 86 + t + skillCursor % 2 * (GameScreen.smallFont.getHeight() + t), 5, 9);
                g.drawImage(game.arrowImage, 140, 86 + t + skillCursor % 2 * (GameScreen.smallFont.getHeight() + t), 0);
            } else
            {
                // With no usable skills, a single centred string replaces the list.
                g.drawString("\u7121", 88, (220 - GameScreen.smallFont.getHeight()) / 2, 17);
            }
        }
    }

    /**
     * Uses the same sliding panel and two-per-page layout as the skill menu, listing item names
     * from getActionList(1). The arrow is drawn even when the list is empty.
     */
    public final void drawItemMenu(Graphics g)
    {
        if(slideX < 202)
        {
            slideX += 40;
        }
        if(slideX > 202)
        {
            slideX = 202;
        }
        g.setClip(0, 0, 176, 220);
        for(int i = 0; i < 12; i++)
        {
            g.drawImage(game.panelTile, i * 16 - 202 + slideX, 84, 0);
        }

        g.drawImage(game.cornerImage, -52 + slideX, 84, 0);
        g.drawImage(game.cornerImage, -228 + slideX, 84, 0);
        if(slideX == 202)
        {
            g.setFont(GameScreen.smallFont);
            g.setColor(0xffffff);
            int t = (52 - GameScreen.smallFont.getHeight() * 2) / 3;
            for(int i = 0; i < 2; i++)
            {
                if(i + (itemCursor / 2) * 2 < getActionList(1).size())
                {
                    g.drawString(((Item)getActionList(1).elementAt(i + (itemCursor / 2) * 2)).name, 30, 84 + t + i * (GameScreen.smallFont.getHeight() + t), 0);
                }
            }

            g.setClip(130, 86 + t + itemCursor % 2 * (GameScreen.smallFont.getHeight() + t), 5, 9);
            g.drawImage(game.arrowImage, 130, 86 + t + itemCursor % 2 * (GameScreen.smallFont.getHeight() + t), 0);
        }
    }

    /**
     * Uses the same sliding panel and shows one centred string once it has settled. needRepaint is
     * set on every call, including after the slide ends.
     */
    public final void drawLevelUp(Graphics g)
    {
        if(slideX < 202)
        {
            slideX += 40;
        }
        if(slideX > 202)
        {
            slideX = 202;
        }
        g.setClip(0, 0, 176, 220);
        for(int i = 0; i < 12; i++)
        {
            g.drawImage(game.panelTile, i * 16 - 202 + slideX, 84, 0);
        }

        g.drawImage(game.cornerImage, -52 + slideX, 84, 0);
        g.drawImage(game.cornerImage, -228 + slideX, 84, 0);
        g.setFont(GameScreen.smallFont);
        if(slideX == 202)
        {
            g.setColor(0xffffff);
            g.drawString("\u5347\u7D1A", 88, 110 - GameScreen.smallFont.getHeight() / 2, 17);
        }
        GameScreen.needRepaint = true;
    }

    /**
     * Uses the same panel and shows gainedGold between two strings.
     */
    public final void drawGoldGained(Graphics g)
    {
        if(slideX < 202)
        {
            slideX += 40;
        }
        if(slideX > 202)
        {
            slideX = 202;
        }
        g.setClip(0, 0, 176, 220);
        for(int i = 0; i < 12; i++)
        {
            g.drawImage(game.panelTile, i * 16 - 202 + slideX, 84, 0);
        }

        g.drawImage(game.cornerImage, -52 + slideX, 84, 0);
        g.drawImage(game.cornerImage, -228 + slideX, 84, 0);
        g.setFont(GameScreen.smallFont);
        if(slideX == 202)
        {
            g.setColor(0xffffff);
            g.drawString("\u5F97\u5230" + gainedGold + "\u5169", 88, 110 - GameScreen.smallFont.getHeight() / 2, 17);
        }
        GameScreen.needRepaint = true;
    }

    /**
     * Only acts on the player's turn. state is the battle state. Keys come as negative soft or
     * navigation codes or as digit key codes: 2 and 8 for up and down, 4 and 6 for left and right,
     * 5 for select, and # or -7 for back.
     */
    public final void handleKey(GameCore core, byte state, int key)
    {
        if(!playerTurn)
        {
            return;
        }
        switch(state)
        {
        // In states 105, 109 and 123 any key acts: 105 sets the screen's fleeTimer to 2001, 109
        // moves to 123, and 123 moves to 108.
        case 105:
            core.screen.fleeTimer = 2001;
            break;

        case 109:
            core.battleState = 123;
            break;

        // On the command ring, left and right cycle menuCursor through 0 to 3 with wrap-around.
        // Select leads to 116, 110, 111 or 105 by position. slideX is zeroed before 110 and 111 so
        // their panel slides in again.
        case 119:
            switch(key)
            {
            case -3:
            case 52:
                if(menuCursor > 0)
                {
                    menuCursor--;
                } else
                {
                    menuCursor = 3;
                }
                break;

            case -4:
            case 54:
                if(menuCursor < 3)
                {
                    menuCursor++;
                } else
                {
                    menuCursor = 0;
                }
                break;

            case 55:
            case 56:
            default:
                break;

            case -5:
            case 53:
                if(menuCursor == 0)
                {
                    core.battleState = 116;
                } else if(menuCursor == 1)
                {
                    slideX = 0;
                    core.battleState = 110;
                } else if(menuCursor == 2)
                {
                    slideX = 0;
                    core.battleState = 111;
                } else if(menuCursor == 3)
                {
                    core.battleState = 105;
                }
                break;
            }
            break;

        // Up and down cycle skillCursor over the learned-skill list with wrap-around; an empty
        // list leaves it at 0. Back clears the cursors and returns to 119, as it does in every
        // menu state below.
        case 110:
            switch(key)
            {
            case -1:
            case 50:
                if(skillCursor > 0)
                {
                    skillCursor--;
                } else if(getActionList(0).size() > 0)
                {
                    skillCursor = getActionList(0).size() - 1;
                }
                break;

            case -2:
            case 56:
                if(skillCursor < getActionList(0).size() - 1)
                {
                    skillCursor++;
                } else
                {
                    skillCursor = 0;
                }
                break;

            case -5:
            case 53:
                if(getActionList(0).size() > 0)
                {
                    // Selecting a skill the member cannot afford does nothing. A skill for all
                    // targets goes straight to casting, and any other skill goes to target choice
                    // first.
                    if(((ObjectDef)getActionList(0).elementAt(skillCursor)).cost <= core.party[activeIndex].mp)
                    {
                        if(getActionList(0).size() > 0)
                        {
                            if(((ObjectDef)getActionList(0).elementAt(skillCursor)).allTargets)
                            {
                                resetCursors();
                                core.battleState = 103;
                            } else
                            {
                                core.battleState = 117;
                            }
                        } else
                        {
                            resetCursors();
                            core.battleState = 119;
                        }
                    }
                }
                break;

            case -7:
            case 35:
                resetCursors();
                core.battleState = 119;
                break;
            }
            break;

        // For a skill target, left and right toggle targetCursor between the two party slots when
        // the skill is a support skill and there are two members; otherwise they cycle through
        // targetOrder. Select queues music 1 if none is playing and moves to 103, or returns to
        // 119 when no enemy remains.
        case 117:
            switch(key)
            {
            case -3:
            case 52:
                if(((ObjectDef)getActionList(0).elementAt(skillCursor)).variant == ObjectDef.TYPE_TWO)
                {
                    if(core.memberCount != 1)
                    {
                        targetCursor = targetCursor != 0 ? 0 : 1;
                    }
                } else if(targetCursor > 0)
                {
                    targetCursor--;
                } else
                {
                    targetCursor = targetOrder.size() - 1;
                }
                break;

            case -4:
            case 54:
                if(((ObjectDef)getActionList(0).elementAt(skillCursor)).variant == ObjectDef.TYPE_TWO)
                {
                    if(core.memberCount != 1)
                    {
                        targetCursor = targetCursor != 1 ? 1 : 0;
                    }
                } else if(targetCursor < targetOrder.size() - 1)
                {
                    targetCursor++;
                } else
                {
                    targetCursor = 0;
                }
                break;

            case -5:
            case 53:
                if(targetOrder.size() > 0)
                {
                    if(((ObjectDef)getActionList(0).elementAt(skillCursor)).variant == ObjectDef.TYPE_TWO)
                    {
                        if(core.screen.currentMusic == -1)
                        {
                            core.screen.pendingMusic = 1;
                        }
                    } else if(core.screen.currentMusic == -1)
                    {
                        core.screen.pendingMusic = 1;
                    }
                    core.battleState = 103;
                } else
                {
                    resetCursors();
                    core.battleState = 119;
                }
                break;

            case 0:
            case 51:
            case 55:
            case 56:
            case 57:
            default:
                break;

            case -7:
            case 35:
                resetCursors();
                core.battleState = 119;
                break;
            }
            break;

        // For a plain attack, enemyCursor cycles through targetOrder. Select queues music 2 if
        // none is playing, clears only the frame counters so enemyCursor survives, and moves to
        // 101.
        case 116:
            switch(key)
            {
            case -3:
            case 52:
                if(enemyCursor > 0)
                {
                    enemyCursor--;
                } else
                {
                    enemyCursor = targetOrder.size() - 1;
                }
                break;

            case -4:
            case 54:
                if(enemyCursor < targetOrder.size() - 1)
                {
                    enemyCursor++;
                } else
                {
                    enemyCursor = 0;
                }
                break;

            case 55:
            case 56:
            default:
                break;

            case -5:
            case 53:
                if(targetOrder.size() > 0)
                {
                    if(core.screen.currentMusic == -1)
                    {
                        core.screen.pendingMusic = 2;
                    }
                    resetFrames();
                    core.battleState = 101;
                } else
                {
                    resetCursors();
                    core.battleState = 119;
                }
                break;

            case -7:
            case 35:
                resetCursors();
                core.battleState = 119;
                break;
            }
            break;

        // When choosing who receives an item, every direction toggles partyCursor between 0 and 1
        // with two members, and holds it at 0 with one. Select moves to 104 while any enemy
        // remains in targetOrder, which is read while holding its lock.
        case 118:
            switch(key)
            {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if(party.size() == 1)
                {
                    partyCursor = 0;
                } else
                {
                    partyCursor = partyCursor != 1 ? 1 : 0;
                }
                break;

            case 51:
            case 55:
            case 57:
            default:
                break;

            case -5:
            case 53:
                synchronized(targetOrder)
                {
                    if(targetOrder.size() > 0)
                    {
                        core.battleState = 104;
                    } else
                    {
                        resetCursors();
                        core.battleState = 119;
                    }
                }
                break;

            case -7:
            case 35:
                resetCursors();
                core.battleState = 119;
                break;
            }
            break;

        // In the item list, up and down cycle itemCursor with wrap-around. Select with any usable
        // item moves to 118 to pick who receives it.
        case 111:
            switch(key)
            {
            default:
                break;

            case -1:
            case 50:
                if(itemCursor > 0)
                {
                    itemCursor--;
                } else if(getActionList(1).size() > 0)
                {
                    itemCursor = getActionList(1).size() - 1;
                }
                break;

            case -2:
            case 56:
                if(itemCursor < getActionList(1).size() - 1)
                {
                    itemCursor++;
                } else
                {
                    itemCursor = 0;
                }
                break;

            case -5:
            case 53:
                if(getActionList(1).size() > 0)
                {
                    core.battleState = 118;
                } else
                {
                    resetCursors();
                    core.battleState = 119;
                }
                break;

            case -7:
            case 35:
                resetCursors();
                core.battleState = 119;
                break;
            }
            break;

        case 123:
            System.out.println("press win");
            core.battleState = 108;
            break;
        }
    }

    /**
     * The party never gets away from an enemy of role 3. Otherwise there is a one-in-three
     * chance, since abs(nextInt() % 3) is 0, 1 or 2.
     */
    public final boolean canFlee()
    {
        // The check covers fallen enemies too, since it reads role without looking at dead.
        for(int i = 0; i < enemies.size(); i++)
        {
            Actor enemy = (Actor)enemies.elementAt(i);
            if(enemy.role == 3)
            {
                return false;
            }
        }

        if(Math.abs(GameCore.random.nextInt() % 3) == 0)
        {
            return true;
        }
        return false;
    }

    // type 0: skills the active member has learned; otherwise the usable items of the first member
    private Vector getActionList(int type)
    {
        // A new list is built on every call, and the menus, cursors and animations call this
        // several times a frame. Cursor values are positions in this filtered list, not in
        // actor.skills or actor.items. For example, with skills of minLevel 1, 5 and 3 at level 4,
        // the list holds the first and third, and skillCursor 1 means the third.
        Vector list = new Vector();
        if(type == 0) {
            Actor actor = (Actor)party.elementAt(activeIndex);
            for (int i = 0; i < actor.skills.size(); i++) {
                ObjectDef skill = (ObjectDef) actor.skills.elementAt(i);
                if (actor.level >= skill.minLevel) {
                    list.addElement(skill);
                }
            }
        } else {
            Actor actor = (Actor)party.elementAt(0);
            for(int i = 0; i < ((Actor)party.elementAt(0)).items.size(); i++)
            {
                // Each entry of items is turned into an int through toString and parseInt and used
                // as an index into game.itemDefs. Only definitions of type 2 are offered.
                Item item1 = (Item)game.itemDefs.elementAt(Integer.parseInt(actor.items.elementAt(i).toString()));
                if(item1.type == 2)
                {
                    list.addElement(item1);
                }
            }
        }

        return list;
    }

    /**
     * Party slot now choosing or acting. otherSide flips it after each action, and advanceTurn
     * sets it to 0 when the party's turn begins.
     */
    public int activeIndex;
    /**
     * Index into enemies, not into targetOrder, of the attacking enemy. It is set to 0 when the
     * enemies' turn begins.
     */
    public int activeEnemyIndex;
    /**
     * advanceTurn keeps enemyTurn and playerTurn opposite. checkBattleEnd sets playerTurn without
     * clearing enemyTurn.
     */
    public boolean enemyTurn;
    public boolean playerTurn;
    // indices into enemies of the enemies still alive
    public volatile Vector targetOrder;
    public Vector party;
    public Vector enemies;
    /**
     * actionType and actionTarget are what the active enemy passes to applyAction; beginTurn sets
     * them to 0.
     */
    public byte actionType;
    /**
     * The party member the active enemy attacks, picked by beginTurn.
     */
    public Actor currentActor;
    public int actionTarget;
    public GameCore game;
    /**
     * Position 0 to 3 in the command ring.
     */
    public int menuCursor;
    public int skillCursor;
    public int itemCursor;
    public Image canvasImage;
    public Image backdropImage;
    /**
     * Party slot that receives an item.
     */
    public int partyCursor;
    /**
     * Party slot for a support skill, otherwise a position in targetOrder.
     */
    public int targetCursor;
    /**
     * Position in targetOrder of the enemy chosen for a plain attack.
     */
    public int enemyCursor;
    // party member each enemy attacks this round
    public int randomRolls[];
    public int partyFrames[];
    public int enemyFrames[];
    /**
     * Spread of the command ring, grown 3 px per frame up to 15.
     */
    public int ringOffset;
    /**
     * Text returned by the last skill or item used.
     */
    public String message;
    public int gainedGold;
    /**
     * Slide position of the menu panels, from 0 to 202. handleKey zeroes it before opening the
     * skill and item menus.
     */
    public int slideX;
}

/*
 * Renders every screen of the game on a full-screen canvas. Each paint() call draws the frame for
 * game.state into a 176x220 off-screen buffer, then draws a tiled border around it and copies the
 * buffer to (32, 71). keyPressed and keyReleased route keys by the same state value. They move
 * cursors and call setState on the shared GameCore, reading and writing its party, map, battle and
 * cursor fields directly. The wipes, place-name banner, night screen and story scroll share one
 * frame counter and reset it to 0 when they hand over to the next state. Key handlers set the
 * music fields, and updateMusic, run first in every paint, starts, swaps or stops the two MIDI
 * players to match.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The unqualified sectionNames and storyTexts tables used by the title menu and story screens come
 * through the ByteTables interface. CommandListener lets commandAction receive commands from the
 * LCDUI list and forms.
 */
public final class GameScreen extends FullCanvas implements ByteTables, CommandListener {

    /**
     * First help line shown in state 13. The down key raises it without a limit, and drawHelpText
     * clamps it to the last line before drawing.
     */
    public int menuScroll = 0;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static flag that most draw paths and keyPressed set to true to ask for another frame; no
     * code in this class ever sets it back to false.
     */
    public static boolean needRepaint = true;
    public List mainMenu = null;
    /**
     * Off-screen 176x220 image that every state draws into; paint copies it onto the canvas at
     * (32, 71), inside the hole left by drawBorder.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    public Command okCommand = null;
    public Command backCommand = null;
    public Form soundForm = null;
    public Form helpForm = null;
    public Form infoForm = null;
    public ChoiceGroup soundChoice = null;
    /**
     * soundOn gates the background track in updateMusic and musicOn gates the one-shot effect
     * player. The sound screen and commandAction flip both together, while state 16 and the
     * confirm box in state 65 change them one at a time.
     */
    public boolean soundOn = false;
    public boolean musicOn = false;
    private Player musicPlayer;
    private Player effectPlayer;
    /**
     * Index i of musicFiles is background track i, selected through currentMusic; effectFiles is
     * indexed by pendingMusic. Both are loaded from the /midi/ resource folder as audio/midi.
     */
    private String[] musicFiles = {"mainMenu.mid", "normal1.mid", "normal2.mid", "BattleBack.mid", "Win.mid", "Lost.mid", "ClossGame.mid"};
    private String[] effectFiles = {"dialog.mid", "FireMagic.mid", "Attack.mid", "besure.mid"};
    /**
     * currentMusic selects the background track, with -1 meaning none. lastMusic is the track
     * whose player was last started, so updateMusic rebuilds the player only when the two differ.
     * pendingMusic is a one-shot effect index that is cleared to -1 once the effect plays.
     */
    public int currentMusic = -1;
    private int lastMusic = -1;
    public int pendingMusic = -1;
    /**
     * offsetY lifts the title logo in phase 0. alpha is the visible width in pixels of the title
     * menu bar as it opens and closes; it is not a transparency.
     */
    public int offsetY;
    public int alpha;
    /**
     * Title menu phases: 0 the logo rises, 1 the bar opens, 2 the section list, 3 the bar closes,
     * 4 the bar reopens, 5 the sound toggle. nextPhase records whether phase 2 or 5 was left, so
     * that phase 4 opens into the other one.
     */
    public int phase;
    public int nextPhase;
    /**
     * Index into sectionNames for the title menu. It also picks the 16-pixel column of
     * menuImages[2] tiled into the bar and the 20-pixel cell of menuImages[1] drawn at the bar's
     * ends.
     */
    public int selectedIndex;
    public Image barImage;
    public Image arrowImage;
    public Graphics barGraphics;
    public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * True selects the left box of the save choice in state 25, which is the only one that saves.
     */
    public boolean optionFlag = true;
    /**
     * Shared animation counter. The wipes, place-name banner, night screen and story scroll count
     * it up and reset it to 0 when they hand over, and each of them assumes it starts at 0. State
     * 15 uses it as the page index instead.
     */
    public int frame = 0;
    /**
     * Wrapped text lines shared by the paged reader (state 15) and the story scroll. null tells
     * drawShadowedText to wrap the story text again.
     */
    public Vector lines = null;
    /**
     * Each text row below takes lineHeight + 1 pixels.
     */
    public int lineHeight = smallFont.getHeight();
    /**
     * Horizontal shift of the after-battle line wipe, running from 0 to 14 in steps of 2.
     */
    public int scrollX = 0;
    public Image logoImage = null;
    public Image backgroundImage = null;
    /**
     * menuImages are loaded when the splash ends. Entry 0 is drawn at both edges of the title bar,
     * 1 is a strip of 20-pixel icons, and 2 is a strip of 16-pixel bar tiles.
     */
    public Image[] menuImages = new Image[3];
    public int animFrame = 0;
    /**
     * drawSplash fills the screen and swaps in the title images only while this is 1; no code in
     * this class changes it.
     */
    public int splashState = 1;
    /**
     * Slide offset of the game-over panel; it grows 40 pixels per frame and is capped at 202.
     */
    public int slideX;
    public int fleeTimer = 0;
    public int storyIndex;
    /**
     * Last index chosen in the mainMenu list.
     */
    public int selectedItem = 0;
    /**
     * Holds the game state and data that this screen shares. loadResources sets game.screen back
     * to this instance.
     */
    public GameCore game;
    public boolean paused;
    public boolean running;

    /**
     * If loadResources throws, the buffer is never created and the error is only printed.
     */
    public GameScreen() {
        try {
            loadResources();
            this.buffer = Image.createImage(176, 220);
            this.bufferGraphics = this.buffer.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadResources() throws Exception {
        // Gives the new GameCore a link back to this screen.
        this.game = new GameCore();
        this.game.screen = this;
    }

    /**
     * Draws state 126, shown right after the splash: a caption and the current soundOn setting,
     * flanked by two arrows. The caption strings are fixed text.
     */
    private void drawSoundMenu(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setFont(smallFont);
        g.setColor(16777215);
        g.drawString("音效", 88, 80, 17);
        g.drawString(soundOn ? "開啟" : "關閉", 88, 120, 17);

        // Centres the 23-pixel arrow on the text row that starts at y 120. With a 13-pixel font,
        // imgY = 120 - (23 - 13) / 2 = 115.
        int imgY = 120 - (23 - this.textFont.getHeight()) / 2;
        g.setClip(44, imgY, 14, 23);
        g.drawImage(this.arrowImage, 44, imgY, 20);
        // The arrow image holds two 14-pixel frames side by side. The left clip shows columns
        // 0-13, drawn at x 44. Drawing at x 104 under a clip that starts at 118 shows columns
        // 14-27.
        g.setClip(118, imgY, 14, 23);
        g.drawImage(this.arrowImage, 104, imgY, 20);
    }

    /**
     * Draws the title background and logo, then advances the phase machine by one step per call.
     * Each animating phase sets needRepaint so the animation keeps running, while the steady
     * phases 2 and 5 wait for keyPressed.
     */
    private void drawTitleMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(this.backgroundImage, (176 - this.backgroundImage.getWidth()) / 2, (220 - this.backgroundImage.getHeight()) / 2, 20);
        g.drawImage(this.logoImage, (176 - this.logoImage.getWidth()) / 2, (220 - this.logoImage.getHeight()) / 2 - this.offsetY, 20);

        switch (this.phase) {
            case 0:
                // The logo rises 4 pixels per frame. Phase 1 starts when offsetY reaches exactly
                // 60, 15 frames after 0, so the equality test relies on offsetY starting at a
                // multiple of 4.
                this.offsetY += 4;
                if (this.offsetY == 60) {
                    this.phase = 1;
                }
                needRepaint = true;
                break;

            case 1:
                // Each of the eight 16-pixel strips of barImage is drawn with menu2 shifted so
                // that its clip shows columns selectedIndex*16 to selectedIndex*16+15. The bar
                // therefore repeats one tile picked by selectedIndex; with selectedIndex 2, every
                // strip shows columns 32-47.
                for (int i = 0; i < 8; i++) {
                    this.barGraphics.setClip(i * 16, 0, 16, 33);
                    this.barGraphics.drawImage(this.menuImages[2], i * 16 - this.selectedIndex * 16, 0, 0);
                }

                // The bar is revealed from the centre, with only alpha pixels visible. For
                // example, alpha 40 shows x 68 to 107.
                g.setClip((176 - this.alpha) / 2, 156, this.alpha, 33);
                g.drawImage(this.barImage, (176 - this.alpha) / 2, 156, 0);
                g.setClip(0, 0, 176, 220);

                // With anchor 17 (top, horizontal centre), menu0 is centred on each edge of the
                // opening, so the two pieces move apart as alpha grows.
                g.drawImage(this.menuImages[0], (176 - this.alpha) / 2, 146, 17);
                g.drawImage(this.menuImages[0], (176 + this.alpha) / 2, 146, 17);
                // alpha grows by 8 per frame and reaches 120 after 15 frames from 0; the menu then
                // becomes steady in phase 2.
                this.alpha += 8;
                if (this.alpha >= 120) {
                    this.phase = 2;
                }
                needRepaint = true;
                break;

            case 2:
                for (int i = 0; i < 8; i++) {
                    this.barGraphics.setClip(i * 16, 0, 16, 33);
                    this.barGraphics.drawImage(this.menuImages[2], i * 16 - this.selectedIndex * 16, 0, 0);
                }

                g.setClip((176 - this.alpha) / 2, 156, this.alpha, 33);
                g.drawImage(this.barImage, (176 - this.alpha) / 2, 156, 0);
                g.setClip(0, 0, 176, 220);

                g.drawImage(this.menuImages[0], (176 - this.alpha) / 2, 146, 17);
                g.drawImage(this.menuImages[0], (176 + this.alpha) / 2, 146, 17);

                // Index 0 has no icon. Index n draws cell n-1 of the 20-pixel icon strip, centred
                // on each bar edge; for example, index 3 shifts the strip 40 pixels left to show
                // its columns 40-59.
                if (this.selectedIndex > 0) {
                    g.setClip((176 - this.alpha) / 2 - 10, 162, 20, 20);
                    g.drawImage(this.menuImages[1], (176 - this.alpha) / 2 - 10 - 20 * (this.selectedIndex - 1), 162, 20);

                    g.setClip((176 + this.alpha) / 2 - 10, 162, 20, 20);
                    g.drawImage(this.menuImages[1], (176 + this.alpha) / 2 - 10 - 20 * (this.selectedIndex - 1), 162, 20);

                    g.setClip(0, 0, 176, 220);
                }

                g.setColor(16777215);
                g.setFont(smallFont);
                // The name is centred in the 52-pixel band that starts at y 146. With a 13-pixel
                // font it starts at 146 + 19 = 165.
                g.drawString(sectionNames[this.selectedIndex], 88, 146 + (52 - this.textFont.getHeight()) / 2, 17);
                break;

            case 3:
                for (int i = 0; i < 8; i++) {
                    this.barGraphics.setClip(i * 16, 0, 16, 33);
                    this.barGraphics.drawImage(this.menuImages[2], i * 16 - this.selectedIndex * 16, 0, 0);
                }

                g.setClip((176 - this.alpha) / 2, 156, this.alpha, 33);
                g.drawImage(this.barImage, (176 - this.alpha) / 2, 156, 0);
                g.setClip(0, 0, 176, 220);

                g.drawImage(this.menuImages[0], (176 - this.alpha) / 2, 146, 17);
                g.drawImage(this.menuImages[0], (176 + this.alpha) / 2, 146, 17);
                // Closing stops only once alpha goes below 0. Starting from 120, it reaches -8
                // after 16 frames and phase 4 begins.
                this.alpha -= 8;
                if (this.alpha < 0) {
                    this.phase = 4;
                }
                needRepaint = true;
                break;

            case 4:
                for (int i = 0; i < 8; i++) {
                    this.barGraphics.setClip(i * 16, 0, 16, 33);
                    this.barGraphics.drawImage(this.menuImages[2], i * 16 - this.selectedIndex * 16, 0, 0);
                }

                g.setClip((176 - this.alpha) / 2, 156, this.alpha, 33);
                g.drawImage(this.barImage, (176 - this.alpha) / 2, 156, 0);
                g.setClip(0, 0, 176, 220);

                g.drawImage(this.menuImages[0], (176 - this.alpha) / 2, 146, 17);
                g.drawImage(this.menuImages[0], (176 + this.alpha) / 2, 146, 17);
                this.alpha += 8;
                if (this.alpha >= 120) {
                    // Once the bar has reopened, nextPhase picks the target. Closing from the list
                    // (nextPhase 2) opens the sound toggle, and closing from the sound toggle
                    // (nextPhase 5) returns to the list.
                    if (this.nextPhase == 2) {
                        this.phase = 5;
                    } else if (this.nextPhase == 5) {
                        this.phase = 2;
                    }
                }
                needRepaint = true;
                break;

            case 5:
                for (int i = 0; i < 8; i++) {
                    this.barGraphics.setClip(i * 16, 0, 16, 33);
                    this.barGraphics.drawImage(this.menuImages[2], i * 16 - this.selectedIndex * 16, 0, 0);
                }

                g.setClip((176 - this.alpha) / 2, 156, this.alpha, 33);
                g.drawImage(this.barImage, (176 - this.alpha) / 2, 156, 0);
                g.setClip(0, 0, 176, 220);

                g.drawImage(this.menuImages[0], (176 - this.alpha) / 2, 146, 17);
                g.drawImage(this.menuImages[0], (176 + this.alpha) / 2, 146, 17);

                if (this.selectedIndex > 0) {
                    g.setClip((176 - this.alpha) / 2 - 10, 162, 20, 20);
                    g.drawImage(this.menuImages[1], (176 - this.alpha) / 2 - 10 - 20 * (this.selectedIndex - 1), 162, 20);

                    g.setClip((176 + this.alpha) / 2 - 10, 162, 20, 20);
                    g.drawImage(this.menuImages[1], (176 + this.alpha) / 2 - 10 - 20 * (this.selectedIndex - 1), 162, 20);

                    g.setClip(0, 0, 176, 220);
                }

                g.setColor(16777215);
                // Phase 5 shows the sound caption with an on or off mark in place of the section
                // name; keyPressed flips soundOn while this phase shows.
                g.drawString("音效  " + (this.soundOn ? "開" : "關"), 88, 146 + (52 - this.textFont.getHeight()) / 2, 17);
                break;

            default:
                break;
        }
    }

    /**
     * Draws the two 29x29 boxes of the save choice over whatever the buffer already holds. Both
     * come from iconImage at sheet x 203 and 174: drawing at y 66 under a clip at 95 shows the
     * plain boxes from sheet y 29, and drawing at 95 shows the highlighted ones from sheet y 0.
     */
    private void drawSaveChoice(Graphics g) {
        g.setClip(38, 95, 29, 29);
        g.drawImage(this.game.iconImage, -165, 66, 0);
        g.setClip(109, 95, 29, 29);
        g.drawImage(this.game.iconImage, -65, 66, 0);

        // Only the box selected by optionFlag is redrawn with its highlighted cell.
        if (this.optionFlag) {
            g.setClip(38, 95, 29, 29);
            g.drawImage(this.game.iconImage, -165, 95, 0);
        } else {
            g.setClip(109, 95, 29, 29);
            g.drawImage(this.game.iconImage, -65, 95, 0);
        }
    }

    /**
     * Shows one page of lines, with frame holding the page index. A page fits 170 / (lineHeight +
     * 1) rows; with lineHeight 13 that is 12 rows, drawn from y 30 in 14-pixel steps.
     */
    private void drawPagedText(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);

        // The page count rounds up. 30 lines at 12 per page give 30 / 12 + 1 = 3 pages, while 24
        // lines divide evenly and give 2.
        if (this.lines.size() % (170 / (this.lineHeight + 1)) != 0) {
            g.drawString((this.frame + 1) + "/" + (1 + this.lines.size() / (170 / (this.lineHeight + 1))), 88, 2, 17);
        } else {
            g.drawString((this.frame + 1) + "/" + (0 + this.lines.size() / (170 / (this.lineHeight + 1))), 88, 2, 17);
        }

        for (int i = 0; i < 170 / (this.lineHeight + 1); i++) {
            // The last page may be short, so rows past the end of lines are skipped.
            if (i + this.frame * (170 / (this.lineHeight + 1)) < this.lines.size()) {
                g.drawString((String) this.lines.elementAt(i + this.frame * (170 / (this.lineHeight + 1))), 15, 30 + i * (this.lineHeight + 1), 0);
            }
        }
    }

    /**
     * Covers the screen with ten 18-pixel black columns, 180 pixels in all, enough for 176. They
     * start two frames apart and widen by 1 pixel per frame, so column i begins once frame passes
     * 2i and is full 18 frames later. Nothing else draws in state 11, so each fill adds to the
     * previous ones.
     */
    private void fadeOutWipe(Graphics g) {
        g.setColor(0);

        for (int i = 0; i < 10; i++) {
            if (this.frame - i * 2 > 0) {
                if (this.frame - i * 2 > 18) {
                    g.fillRect(i * 18, 0, 18, 220);
                } else {
                    g.fillRect(i * 18, 0, this.frame - i * 2, 220);
                }
            }
        }

        this.frame++;

        // frame - 20 > 18 first holds at frame 39 after the increment; the last column (i = 9) has
        // been full since frame 36. The next map is then prepared and state 12 fades it in.
        if (this.frame - 20 > 18) {
            this.frame = 0;
            this.game.prepareMap();
            this.game.setState((byte) 12);
        }
        needRepaint = true;
    }

    /**
     * Reverse of fadeOutWipe, drawn over the freshly painted world. Each column's black strip
     * keeps its right edge at the end of its slot while its left edge moves right by 1 pixel per
     * frame, so the columns open from left to right, two frames apart.
     */
    private void fadeInWipe(Graphics g) {
        g.setColor(0);

        for (int i = 0; i < 10; i++) {
            if (18 - (this.frame - i * 2) > 0) {
                g.fillRect(i * 18 + (this.frame - i * 2), 0, 18 - (this.frame - i * 2), 220);
            }
        }

        this.frame++;

        // The wipe ends at frame 38; column 9 has already shrunk to nothing at frame 36. Control
        // then passes to state 14 for the place-name banner.
        if (18 - (this.frame - 20) <= 0) {
            this.frame = 0;
            this.game.setState((byte) 14);
        }
        needRepaint = true;
    }

    /**
     * Over the world, slides the name board in from the right and brings two copies of the 49x13
     * map name together from both sides over frames 0 to 20. It then holds the name still until
     * frame 30 and returns to the world state 5.
     */
    private void drawPlaceName(Graphics g) {
        g.setClip(0, 0, 176, 220);

        if (this.frame <= 20) {
            // The board's x is 176 - frame*352/25, about 14 pixels per frame; frame 10 gives 176 -
            // 140 = 36.
            g.drawImage(this.game.nameBoardImage, 176 - (this.frame * 352) / 25, 110, 0);

            // The two name copies start 40 pixels either side of x 63 and close in by 2 pixels per
            // frame. At frame 0 they sit at x 103 and 23, and at frame 20 both are at 63.
            g.setClip(63 + (20 - this.frame) * 2, 96, 49, 13);

            // mapNameImage is a column of 13-pixel names, and y is chosen so that one row lands in
            // the clip at y 96. By default, level n shows row n-1, at y 96 - 13*(n-1). The listed
            // levels reuse another level's row: level 10 uses 31, the default for level 6, and
            // levels 16 and 17 use -21, which is row 9, the default for level 10.
            if ((this.game.map.level == 6) || (this.game.map.level == 7) || (this.game.map.level == 8) || (this.game.map.level == 9) || (this.game.map.level == 13) || (this.game.map.level == 14) || (this.game.map.level == 15)) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, -8, 0);
            } else if (this.game.map.level == 10) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 31, 0);
            } else if (this.game.map.level == 11) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 70, 0);
            } else if (this.game.map.level == 12) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 18, 0);
            } else if ((this.game.map.level == 16) || (this.game.map.level == 17)) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, -21, 0);
            } else if (this.game.map.level == 18) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 5, 0);
            } else if (this.game.map.level == 52) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 57, 0);
            } else if (this.game.map.level == 53) {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 44, 0);
            } else {
                g.drawImage(this.game.mapNameImage, 63 + (20 - this.frame) * 2, 96 - 13 * (this.game.map.level - 1), 0);
            }

            g.setClip(63 - (20 - this.frame) * 2, 96, 49, 13);

            if ((this.game.map.level == 6) || (this.game.map.level == 7) || (this.game.map.level == 8) || (this.game.map.level == 9) || (this.game.map.level == 13) || (this.game.map.level == 14) || (this.game.map.level == 15)) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, -8, 0);
            } else if (this.game.map.level == 10) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 31, 0);
            } else if (this.game.map.level == 11) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 70, 0);
            } else if (this.game.map.level == 12) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 18, 0);
            } else if ((this.game.map.level == 16) || (this.game.map.level == 17)) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, -21, 0);
            } else if (this.game.map.level == 18) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 5, 0);
            } else if (this.game.map.level == 52) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 57, 0);
            } else if (this.game.map.level == 53) {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 44, 0);
            } else {
                g.drawImage(this.game.mapNameImage, 63 - (20 - this.frame) * 2, 96 - 13 * (this.game.map.level - 1), 0);
            }
        } else {
            // After frame 20, the name is drawn once at the meeting point, using the same row
            // selection.
            g.setClip(63, 96, 49, 13);

            if ((this.game.map.level == 6) || (this.game.map.level == 7) || (this.game.map.level == 8) || (this.game.map.level == 9) || (this.game.map.level == 13) || (this.game.map.level == 14) || (this.game.map.level == 15)) {
                g.drawImage(this.game.mapNameImage, 63, -8, 0);
            } else if (this.game.map.level == 10) {
                g.drawImage(this.game.mapNameImage, 63, 31, 0);
            } else if (this.game.map.level == 11) {
                g.drawImage(this.game.mapNameImage, 63, 70, 0);
            } else if (this.game.map.level == 12) {
                g.drawImage(this.game.mapNameImage, 63, 18, 0);
            } else if ((this.game.map.level == 16) || (this.game.map.level == 17)) {
                g.drawImage(this.game.mapNameImage, 63, -21, 0);
            } else if (this.game.map.level == 18) {
                g.drawImage(this.game.mapNameImage, 63, 5, 0);
            } else if (this.game.map.level == 52) {
                g.drawImage(this.game.mapNameImage, 63, 57, 0);
            } else if (this.game.map.level == 53) {
                g.drawImage(this.game.mapNameImage, 63, 44, 0);
            } else {
                g.drawImage(this.game.mapNameImage, 63, 96 - 13 * (this.game.map.level - 1), 0);
            }
        }

        this.frame++;
        if (this.frame >= 30) {
            this.frame = 0;
            this.game.setState((byte) 5);
        }
        needRepaint = true;
    }

    /**
     * Holds the night message for 40 frames, then takes 20 gold from party[0] and restores the HP
     * and MP of both members before returning to state 5. The inn handler enters state 42 only
     * when getGold() is at least 20.
     */
    private void drawNightPassed(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.drawString("一夜過後", 88, 95, 17);
        this.frame += 1;

        if (this.frame >= 40) {
            this.game.party[0].gold -= 20;

            for (int i = 0; i < 2; i++) {
                this.game.party[i].hp = this.game.party[i].maxHp;
                this.game.party[i].mp = this.game.party[i].maxMp;
            }

            this.frame = 0;
            this.game.setState((byte) 5);
        }
        needRepaint = true;
    }

    /**
     * Shows the scene's CG picture and scrolls its text up by 1 pixel per frame. When the whole
     * text has passed, it runs the scene's end steps and goes to the world state 5.
     */
    private void drawStory(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);

        g.drawImage(this.game.cgImage, (176 - this.game.cgImage.getWidth()) / 2, (176 - this.game.cgImage.getWidth()) / 2, 0);

        g.setColor(16777215);

        // storyIndex picks the storyTexts entry. Scene 0 keeps the 0 set by the key handler that
        // started it.
        if (this.game.sceneId == 2) {
            this.storyIndex = 1;
        } else if (this.game.sceneId == 11) {
            this.storyIndex = 2;
        }

        drawShadowedText(g, this.storyIndex);

        this.frame += 1;
        // The scroll ends after lines.size() rows of lineHeight + 1 pixels; 20 lines with a
        // 13-pixel font take 280 frames.
        if (this.frame >= this.lines.size() * (this.lineHeight + 1)) {
            switch (this.game.sceneId) {
                case 0:
                    // Scene 0 loads the first map and places party[0] at the map's focus point
                    // with its animation and step counters cleared. A failed load is only printed.
                    try {
                        this.game.loadMap(1);
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    this.game.party[0].animFrame = 0;
                    this.game.party[0].stepCount = 0;
                    this.game.party[0].posX = this.game.map.focusX;
                    this.game.party[0].posY = this.game.map.focusY;
                    break;
                case 2:
                    // Scene 2 warps with fixed arguments and prepares the new map before the world
                    // resumes.
                    this.game.warp(11, 11, 6, 11, 6, 4);
                    this.game.prepareMap();
                    break;
                // Scene 11 returns to the title, with lines and frame cleared like the other
                // scenes.
                case 11:
                    this.frame = 0;
                    this.lines = null;
                    this.game.setState((byte) 2);
                    needRepaint = true;
                    return;
            }

            this.frame = 0;
            // lines is emptied and dropped, so the next story or paged text wraps its own text.
            this.lines.removeAllElements();
            this.lines = null;
            this.game.setState((byte) 5);
        }
        needRepaint = true;
    }

    /**
     * Wraps storyTexts[storyIndex] once, setting GameCore.textMode to 2 during the wrap and back
     * to 1 after. It then draws the same six scrolled rows four times under nested clips, each 3
     * pixels smaller at top and bottom, in grey levels 15, 31 and 47 and finally white. Each pass
     * overdraws the inner band, so rows are dark at the edges of the 142-222 band and white inside
     * 151-213.
     */
    private void drawShadowedText(Graphics g, int storyIndex) {
        g.setFont(smallFont);

        if (this.lines == null) {
            GameCore.textMode = 2;
            this.lines = this.game.wrapText(storyTexts[storyIndex]);
            GameCore.textMode = 1;
        }

        g.setClip(0, 142, 176, 80);
        g.setColor(15, 15, 15);

        for (int i = 0; i < 6; i++) {
            if (i + this.frame / (this.lineHeight + 1) < this.lines.size()) {
                g.drawString((String) this.lines.elementAt(i + this.frame / (this.lineHeight + 1)), 88, 142 + i * (this.lineHeight + 1) - this.frame % (this.lineHeight + 1), 17);
            }
        }

        g.setClip(0, 145, 176, 74);
        g.setColor(31, 31, 31);
        for (int i = 0; i < 6; i++) {
            if (i + this.frame / (this.lineHeight + 1) < this.lines.size()) {
                g.drawString((String) this.lines.elementAt(i + this.frame / (this.lineHeight + 1)), 88, 142 + i * (this.lineHeight + 1) - this.frame % (this.lineHeight + 1), 17);
            }
        }

        g.setClip(0, 148, 176, 68);
        g.setColor(47, 47, 47);
        for (int i = 0; i < 6; i++) {
            if (i + this.frame / (this.lineHeight + 1) < this.lines.size()) {
                g.drawString((String) this.lines.elementAt(i + this.frame / (this.lineHeight + 1)), 88, 142 + i * (this.lineHeight + 1) - this.frame % (this.lineHeight + 1), 17);
            }
        }

        g.setClip(0, 151, 176, 62);
        g.setColor(255, 255, 255);
        for (int i = 0; i < 6; i++) {
            if (i + this.frame / (this.lineHeight + 1) < this.lines.size())
                g.drawString((String) this.lines.elementAt(i + this.frame / (this.lineHeight + 1)), 88, 142 + i * (this.lineHeight + 1) - this.frame % (this.lineHeight + 1), 17);
        }
    }

    /**
     * Encounter transition. Each call draws 30 nested black outlines inset from frame to frame +
     * 29, then frame jumps by 30. Since nothing clears the buffer in this state, the black fills
     * in from the edge over frames 0, 30 and 60. At 90 the method sets battleState 100 and
     * switches to battle state 50.
     */
    private void drawRectTransition(Graphics g) {
        g.setColor(0);

        if (this.frame <= 88) {
            for (int i = 0; i < 30; i++) {
                g.drawRect(i + this.frame, i + this.frame, 176 - (this.frame + i) * 2, 220 - (this.frame + i) * 2);
            }
            this.frame += 30;
        } else {
            this.frame = 0;
            this.game.battleState = 100;
            this.game.setState((byte) 50);
        }
        needRepaint = true;
    }

    /**
     * After a battle, draws 13 two-pixel vertical lines at i*176/12 (0, 14, 29 and so on), shifted
     * right by 2 pixels per frame. Over 8 frames (scrollX 0 to 14) each line sweeps 16 pixels,
     * enough to cover the 14- to 15-pixel gaps. The world state then returns and endBattle runs.
     */
    private void drawLineWipe(Graphics g) {
        g.setColor(0);

        if (this.scrollX <= 14) {
            for (int i = 0; i <= 12; i++) {
                g.drawLine(i * 176 / 12 + this.scrollX, 0, i * 176 / 12 + this.scrollX, 220);
                g.drawLine(i * 176 / 12 + this.scrollX + 1, 0, i * 176 / 12 + this.scrollX + 1, 220);
            }
            this.scrollX += 2;
        } else {
            this.scrollX = 0;
            this.game.setState((byte) 5);
            this.game.endBattle();
        }
        needRepaint = true;
    }

    /**
     * While splashState is 1, the white screen and the first logo show until animFrame passes 50,
     * which takes 51 frames. The title images are then loaded, logoImage is replaced by the title
     * logo, and state 126 begins.
     */
    private void drawSplash(Graphics g) {
        if (this.splashState == 1) {
            fillScreen(g, 16777215);
            if (this.logoImage == null) {
                this.logoImage = GameCore.loadImage("/images/bbmf.png");
            }
        }
        g.drawImage(this.logoImage, (176 - this.logoImage.getWidth()) / 2, (220 - this.logoImage.getHeight()) / 2, 20);

        this.animFrame += 1;

        if (this.animFrame > 50) {
            this.animFrame = 0;
            if (this.splashState == 1) {
                this.logoImage = GameCore.loadImage("/images/logo.png");
                this.backgroundImage = GameCore.loadImage("/images/bk.png");
                this.arrowImage = GameCore.loadImage("/images/musicArrow.png");
                this.game.setState((byte) 126);
                this.menuImages[0] = GameCore.loadImage("/images/menu0.png");
                this.menuImages[1] = GameCore.loadImage("/images/menu1.png");
                this.menuImages[2] = GameCore.loadImage("/images/menu2.png");
                // 124x33 off-screen bar that drawTitleMenu fills from the menu2 strip before
                // clipping it to the opening width.
                this.barImage = Image.createImage(124, 33);
                this.barGraphics = this.barImage.getGraphics();
            }
        }
        needRepaint = true;
    }

    /**
     * Slides a 12-tile panel in from the left by 40 pixels per frame. slideX goes 40, 80 and on to
     * 200, then 240 is capped at 202, so the slide takes six calls. At 202 the tiles sit at x 0,
     * 16 and on to 176, the corners at 150 and -26, and the message appears centred on y 110.
     */
    private void drawGameOver(Graphics g) {
        if (this.slideX < 202)
            this.slideX += 40;
        if (this.slideX > 202) {
            this.slideX = 202;
        }

        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < 12; i++) {
            g.drawImage(this.game.panelTile, -202 + i * 16 + this.slideX, 84, 0);
        }
        g.drawImage(this.game.cornerImage, -52 + this.slideX, 84, 0);
        g.drawImage(this.game.cornerImage, -228 + this.slideX, 84, 0);
        g.setFont(smallFont);

        if (this.slideX == 202) {
            g.setColor(16777215);
            g.drawString("大俠請重新來過", 88, 110 - smallFont.getHeight() / 2, 17);
        }
    }

    /**
     * Wraps the fixed help text on every call, clamps menuScroll to the last line, and draws lines
     * from menuScroll in 15-pixel steps from y 0. The loop stops once the next row would pass 220,
     * so at most 14 rows show, the last at y 195.
     */
    private void drawHelpText(Graphics g) {
        fillScreen(g, 0);
        drawGradient(g);
        g.setColor(16777215);

        Vector helpLines = this.game.wrapText("\n操作指南\n左键--确定\n右键--取消\n方向鍵--方向\n0 --状态\n5 --对话");
        if (this.menuScroll >= helpLines.size()) {
            this.menuScroll = helpLines.size() - 1;
        }

        for (int i = this.menuScroll; i < helpLines.size(); i++) {
            g.drawString((String) helpLines.elementAt(i), 0, 15 * (i - this.menuScroll), 0);
            if ((i - this.menuScroll + 2) * 15 > 220)
                break;
        }
    }

    /**
     * Splits the fixed credits string at each newline and centres each piece, starting one row
     * above y 110. With a 13-pixel font, row 0 is at 95 and row 1 at 110.
     */
    private void drawCredits(Graphics g) {
        fillScreen(g, 0);
        drawGradient(g);
        g.setColor(16777215);
        String credits = "星辰遊戲工作室\n2008製作發行";

        int count = 0;
        while (!credits.equals("")) {
            String line;
            int newlineIndex = credits.indexOf("\n");
            if (newlineIndex == -1) {
                line = credits;
                credits = "";
            } else {
                line = credits.substring(0, newlineIndex);
                if (newlineIndex + 2 == credits.length()) {
                    credits = "";
                } else {
                    credits = credits.substring(newlineIndex + 1);
                }
            }

            g.drawString(line, 88, 110 + (count - 1) * (this.textFont.getHeight() + 2), 17);
            count++;
        }
    }

    /**
     * Runs the music update, renders the current state into the buffer, then draws the border and
     * copies the buffer. Any exception is printed and the rest of the frame is skipped.
     */
    public final void paint(Graphics g) {
        try {
            updateMusic();

            // A state missing from this switch leaves the buffer as it was; only the border and
            // the old buffer are drawn again.
            switch (this.game.state) {
                case 1:
                    drawSplash(this.bufferGraphics);
                    break;

                case 4:
                    drawWorld(this.bufferGraphics);
                    this.game.drawDialog(this.bufferGraphics);
                    break;

                case 5:
                    // Before the world is drawn, a downed member brings both members back to full
                    // HP.
                    if ((this.game.party[0].hp <= 0) || (this.game.party[1].hp <= 0)) {
                        this.game.party[0].hp = this.game.party[0].maxHp;
                        this.game.party[1].hp = this.game.party[1].maxHp;
                    }
                    drawWorld(this.bufferGraphics);

                    // Random encounters happen only on areaType 0 maps other than level 18, once
                    // party[0] has taken a step. The map's encounterRates entry for the level is
                    // the second argument. A hit clears the step count and starts the rectangle
                    // transition in state 120.
                    if ((this.game.map.areaType == 0) && (this.game.map.level != 18) && (this.game.party[0].stepCount != 0) && (this.game.checkEncounter(250, this.game.map.encounterRates[this.game.map.level]))) {
                        this.game.party[0].stepCount = 0;
                        this.game.setState((byte) 120);
                        needRepaint = true;
                    }
                    needRepaint = true;
                    break;

                case 6:
                case 7:
                case 127:
                    this.game.drawShop(this.bufferGraphics);
                    break;

                case 8:
                    // Shop trades (state 8) and item use (state 9) run from paint; keyPressed is
                    // what leaves those states.
                    this.game.trade(this.game.shopMode);
                    break;

                case 9:
                    this.game.useSelected();
                    needRepaint = true;
                    break;

                case 13:
                    drawHelpText(this.bufferGraphics);
                    break;

                case 2:
                    drawTitleMenu(this.bufferGraphics);
                    break;

                case 14:
                    drawWorld(this.bufferGraphics);
                    drawPlaceName(this.bufferGraphics);
                    break;

                case 65:
                    this.game.drawMenu(this.bufferGraphics, this.game.menuIndex);
                    this.game.drawPopup(this.bufferGraphics);
                    break;

                case -125:
                    drawGameOver(this.bufferGraphics);
                    break;

                case 10:
                    drawCredits(this.bufferGraphics);
                    break;

                case 41:
                    drawWorld(this.bufferGraphics);
                    this.game.drawInn(this.bufferGraphics);
                    needRepaint = true;
                    break;

                case 16:
                    this.game.drawPopup(this.bufferGraphics);
                    break;

                case 15:
                    drawPagedText(this.bufferGraphics);
                    break;

                case 11:
                    fadeOutWipe(this.bufferGraphics);
                    break;

                case 12:
                    drawWorld(this.bufferGraphics);
                    fadeInWipe(this.bufferGraphics);
                    break;

                case 126:
                    drawSoundMenu(this.bufferGraphics);
                    break;

                case 42:
                    drawNightPassed(this.bufferGraphics);
                    break;

                case 43:
                    drawStory(this.bufferGraphics);
                    break;

                case 20:
                case 25:
                    drawSaveChoice(this.bufferGraphics);
                    break;

                case 50:
                    // battleState selects the battle sub-screen. Most cases paint the battle scene
                    // first and then overlay a menu, cursor or message.
                    switch (this.game.battleState) {
                        case 104:
                            this.game.battle.animateItemUse(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 103:
                            this.game.battle.animateSkill(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 105:
                            needRepaint = true;

                            // Escape is checked once. If it fails, fleeTimer counts up 100 per
                            // frame to 2000, which shows the failure message for 20 frames before
                            // the turn passes to the other side.
                            if (this.fleeTimer <= 0) {
                                if (this.game.battle.canFlee()) {
                                    // A successful escape ends the battle at once. The break
                                    // leaves the battleState switch, so the failure drawing below
                                    // is skipped.
                                    this.game.endBattle();
                                    this.game.battleState = 100;
                                    this.game.setState((byte) 5);
                                    break;
                                }
                                this.fleeTimer = 1;
                            }

                            if ((this.fleeTimer > 0) && (this.fleeTimer <= 2000)) {
                                this.fleeTimer += 100;
                                this.game.battle.drawFleeFailed(this.bufferGraphics);
                            }

                            if (this.fleeTimer > 2000) {
                                this.game.battleState = 119;
                                this.fleeTimer = 0;
                                // After the failure message, the turn goes to otherSide() and the
                                // cursors reset before state 119 repaints the battle.
                                this.game.battle.activeIndex = this.game.battle.otherSide();
                                this.game.battle.advanceTurn();
                                this.game.battle.resetCursors();
                            }
                            break;

                        case 106:
                            int size = this.game.battle.enemies.size();

                            if (this.game.battle.activeEnemyIndex < size) {
                                Actor enemy = (Actor) this.game.battle.enemies.elementAt(this.game.battle.activeEnemyIndex);

                                // Defeated enemies skip their turn.
                                if (enemy.dead) {
                                    enemy.active = false;
                                    this.game.battle.activeEnemyIndex += 1;

                                    this.game.battleState = 119;
                                    needRepaint = true;
                                    return;
                                }

                                // beginTurn and animateTurn handle this enemy's action. If
                                // activeEnemyIndex then equals the enemy count, it wraps back to
                                // 0.
                                this.game.battle.beginTurn();
                                this.game.battle.animateTurn(this.bufferGraphics, false);

                                if (this.game.battle.activeEnemyIndex == size) {
                                    this.game.battle.activeEnemyIndex = 0;
                                }
                            }
                            needRepaint = true;
                            break;

                        case 123:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawGoldGained(this.bufferGraphics);
                            break;

                        case 107:
                            drawGameOver(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 108:
                            drawLineWipe(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 110:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawSkillMenu(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 111:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawItemMenu(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 109:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawLevelUp(this.bufferGraphics);
                            break;

                        case 116:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawEnemyCursor(this.bufferGraphics, true);
                            needRepaint = true;
                            break;

                        case 118:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawPartyCursor(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 117:
                            this.game.battle.paint(this.bufferGraphics);
                            this.game.battle.drawActiveCursor(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 100:
                            // State 100 is set when a battle starts and after an escape; it moves
                            // straight on to 119, the plain battle scene.
                            this.game.battleState = 119;
                            needRepaint = true;
                            break;

                        case 119:
                            this.game.battle.paint(this.bufferGraphics);
                            needRepaint = true;
                            break;

                        case 101:
                            // Case 101 animates only while battle.playerTurn is true; otherwise
                            // nothing is drawn this frame.
                            if (this.game.battle.playerTurn) {
                                this.game.battle.animateTurn(this.bufferGraphics, true);
                            }
                            needRepaint = true;
                            break;
                    }

                    break;

                case 60:
                case 62:
                    // States 60 to 64 draw GameCore menus with a fixed menu number, while state 65
                    // draws the menu chosen by menuIndex under the confirm popup.
                    this.game.drawMenu(this.bufferGraphics, 2);
                    break;

                case 61:
                    this.game.drawMenu(this.bufferGraphics, 0);
                    break;

                case 63:
                    this.game.drawMenu(this.bufferGraphics, 3);
                    break;

                case 64:
                    this.game.drawMenu(this.bufferGraphics, 4);
                    break;

                case 120:
                    drawRectTransition(this.bufferGraphics);
                    break;

                default:
                    break;
            }
            // The border is drawn straight onto the canvas every frame, and the buffer is placed
            // over the 176x220 hole at (32, 71).
            drawBorder(g);
            g.drawImage(this.buffer, 32, 71, 0);
        } catch (Exception ex) {
            System.out.println("paint Error:" + ex);
        }
    }

    // Decorative frame drawn around the 176x220 game area.
    private void drawBorder(Graphics g) {
        // Tiles the whole canvas with 24-pixel background tiles first; the later strips and
        // corners are drawn over them.
        g.setClip(0, 0, getWidth(), getHeight());

        for (int i = 0; i < getWidth() / 24 + 1; i++) {
            for (int j = 0; j < getHeight() / 24 + 1; j++) {
                g.drawImage(this.game.frameTileImage, i * 24, j * 24, 0);
            }
        }

        // The side strips flank the game area. x 24-31 and 208-215 sit just outside 32-207, and
        // 0-7 and 232-239 mark the outer edges. The right-hand clips show columns 8-15 of
        // frameSideImage, and the left-hand clips show columns 0-7.
        for (int i = 0; i < getHeight() / 24 + 1; i++) {
            g.setClip(0, i * 24, 8, 24);
            g.drawImage(this.game.frameSideImage, 0, i * 24, 0);
            g.setClip(24, i * 24, 8, 24);
            g.drawImage(this.game.frameSideImage, 24, i * 24, 0);
            g.setClip(208, i * 24, 8, 24);
            g.drawImage(this.game.frameSideImage, 200, i * 24, 0);
            g.setClip(232, i * 24, 8, 24);
            g.drawImage(this.game.frameSideImage, 224, i * 24, 0);
        }

        for (int i = 0; i < getWidth() / 24 + 1; i++) {
            g.setClip(i * 24, 0, 24, 8);
            g.drawImage(this.game.frameEdgeImage, i * 24, 0, 0);

            // The strip at y 63-70 sits just above the game area, which starts at 71. The strips
            // clipped at y 291 and 312 are drawn 8 pixels higher, so they show rows 8-15 of
            // frameEdgeImage below the area and at the bottom edge.
            g.setClip(i * 24, 63, 24, 8);
            g.drawImage(this.game.frameEdgeImage, i * 24, 63, 0);

            g.setClip(i * 24, 291, 24, 8);
            g.drawImage(this.game.frameEdgeImage, i * 24, 283, 0);

            g.setClip(i * 24, 312, 24, 8);
            g.drawImage(this.game.frameEdgeImage, i * 24, 304, 0);
        }

        g.setClip(0, 0, getWidth(), getHeight());

        // Corners are drawn 20 pixels beyond the top and left edges, and at width - 32 and height
        // - 32 for the right and bottom ones.
        g.drawImage(this.game.frameCornerImage, -20, -20, 0);
        g.drawImage(this.game.frameCornerImage, getWidth() - 52 + 20, -20, 0);
        g.drawImage(this.game.frameCornerImage, -20, getHeight() - 52 + 20, 0);
        g.drawImage(this.game.frameCornerImage, getWidth() - 52 + 20, getHeight() - 52 + 20, 0);
        g.drawImage(this.game.frameTitleImage, getWidth() / 2, 3, 17);
    }

    /**
     * Points party[0] at the current map and updates it. It then draws tiles, objects and overlay
     * in that order, so objects sit above the tiles and the overlay above both.
     */
    private void drawWorld(Graphics g) {
        this.game.party[0].map = this.game.map;
        this.game.party[0].update();
        this.game.map.drawTiles(g);
        this.game.map.drawObjects(g);
        this.game.map.drawOverlay(g);
        needRepaint = true;
    }

    /**
     * Handles commands from the LCDUI list and forms. The main list maps its selected index to a
     * state, and the sound form sets both sound flags from soundChoice (0 on, 1 off). Every back
     * or OK on a form returns to the title (state 2), and the display is always set back to this
     * canvas afterwards.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d == this.mainMenu) {
            if (c == List.SELECT_COMMAND) {
                this.selectedItem = this.mainMenu.getSelectedIndex();
                switch (this.selectedItem) {
                    case 0:
                        try {
                            // A failed map load is swallowed, and the world state starts anyway.
                            this.game.loadMap(1);
                            this.game.party[0].animFrame = 0;
                            this.game.party[0].stepCount = 0;
                            this.game.party[0].posX = this.game.map.focusX;
                            this.game.party[0].posY = this.game.map.focusY;
                        } catch (Exception e) {
                        }
                        this.game.setState((byte) 5);
                        break;

                    case 1:
                        this.game.loadGame();
                        this.game.setState((byte) 5);
                        break;

                    case 2:
                        this.game.setState((byte) 13);
                        break;

                    case 3:
                        this.game.setState((byte) 15);
                        break;

                    case 4:
                        this.game.setState((byte) 10);
                        break;

                    case 5:
                        RPGMidlet.quit();
                }

            }

        } else if (d == this.infoForm) {
            if (c == this.backCommand) {
                this.game.setState((byte) 2);
            }
        } else if (d == this.soundForm) {
            if (c == this.okCommand) {
                if (this.soundChoice.getSelectedIndex() == 0) {
                    this.soundOn = true;
                    this.musicOn = true;
                } else if (this.soundChoice.getSelectedIndex() == 1) {
                    this.soundOn = false;
                    this.musicOn = false;
                }
                this.game.setState((byte) 2);
            } else if (c == this.backCommand) {
                this.game.setState((byte) 2);
            }
        } else if (d == this.helpForm) {
            if (c == this.backCommand) {
                this.game.setState((byte) 2);
            }

        }

        RPGMidlet.display.setCurrent(this);
    }

    /**
     * Only the world and its two entry effects (states 5, 12 and 14) pass key releases to
     * GameCore; other states ignore them.
     */
    public final void keyReleased(int key) {
        switch (this.game.state) {
            case 5:
            case 12:
            case 14:
                this.game.handleKeyReleased(key);
                break;

            default:
                break;
        }
    }

    /**
     * Routes each key by game.state. Each action accepts a negative device code or a digit
     * character: -1 or '2' (50) move up, -2 or '8' (56) down, -3 or '4' (52) left, -4 or '6' (54)
     * right, -5 or '5' (53) select, and -7 or -11 go back. The method ends by setting needRepaint,
     * except on its early returns.
     */
    public final void keyPressed(int key) {
        switch (this.game.state) {
            // Any key on the game-over screen returns to the title and ends the battle.
            case -125:
                this.game.setState((byte) 2);
                this.game.endBattle();
                needRepaint = true;
                break;

            case 2:
                switch (key) {
                    case -1:
                    case 50:
                        // Up steps back through the sections: with six names, (i + 5) % 6 is i - 1
                        // wrapped, so 0 becomes 5. In phase 5, up and down just flip soundOn, and
                        // during the animated phases these keys do nothing.
                        if (this.phase == 2) {
                            this.selectedIndex = (this.selectedIndex + 5) % sectionNames.length;
                        }
                        if (this.phase == 5) {
                            this.soundOn = (!this.soundOn);
                        }
                        break;

                    case -2:
                    case 56:
                        if (this.phase == 2) {
                            this.selectedIndex = (this.selectedIndex + 1) % sectionNames.length;
                        }
                        if (this.phase == 5) {
                            this.soundOn = (!this.soundOn);
                        }

                        break;

                    case -5:
                    case 53:
                        if (this.phase == 2) {
                            switch (this.selectedIndex) {
                                // New game loads the first CG, resets the game, and starts story
                                // scene 0 with storyIndex 0, which drawStory keeps for scene 0.
                                case 0:
                                    try {
                                        this.game.cgImage = Image.createImage("/images/cg/cg2.png");
                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                    }
                                    this.game.newGame();
                                    this.game.sceneId = 0;
                                    this.game.setState((byte) 43);
                                    this.storyIndex = 0;
                                    break;

                                case 1:
                                    this.selectedIndex = 0;

                                    // Continue enters the world only when loadGame returns 0;
                                    // otherwise the title stays.
                                    if (this.game.loadGame() == 0) {
                                        this.game.setState((byte) 5);
                                    }
                                    break;

                                case 2:
                                    // Closes the bar and reopens it as the sound toggle, because
                                    // phase 4 sees nextPhase 2.
                                    this.nextPhase = 2;
                                    this.phase = 3;
                                    break;

                                case 3:
                                    // Wraps a long fixed text for the paged reader with textMode
                                    // 2, then restores 1. Closing the reader returns to
                                    // returnState 2, the title.
                                    this.game.returnState = 2;
                                    GameCore.textMode = 2;
                                    this.lines = this.game.wrapText("\u540d\u4eba\u5217\u50b3:            \u8af8\u845b\u4eae\uff0c\u5b57\u5b54\u660e\uff0c\u865f\u81e5\u9f8d\uff0c\u8f49\u4e16\u8d64\u795e\uff0c\u6f22\u9748\u5e1d\u5149\u548c\u56db\u5e74\uff08\u897f\u5143181\u5e74\uff09\u751f\u65bc\u7405\u740a\u90e1\u967d\u90fd\u7e23\u8af8\u845b\u671b\u65cf\u3002\u5176\u4eba\u8eab\u9ad8\u516b\u5c3a\uff0c\u5afa\u719f\u97dc\u7565\uff0c\u591a\u8b00\u5584\u65b7\uff0c\u9577\u65bc\u5de7\u601d\uff0c\u516c\u8a8d\u667a\u6167\u7684\u5316\u8eab\u3002\u5b98\u81f3\u8700\u570b\u4e1e\u76f8\uff0c\u62dc\u6b66\u9109\u4faf\uff0c\u65bc\u897f\u5143234\u5e74\u75c5\u5352\u3002      \u96f6\u5152\uff0c\u8056\u9b54\u6559\u96d9\u8056\u5973\u4e4b\u4e00\uff0c\u81f3\u5c0f\u88ab\u8a13\u7df4\u548c\u64cd\u7e31\uff0c\u517c\u5177\u5584\u826f\u8207\u51b7\u8840\u7684\u96d9\u91cd\u6027\u683c\u3002      \u5289\u8868\uff0c\u5b57\u666f\u5347\uff0c\u59ff\u8c8c\u6eab\u5049\uff0c\u5b98\u62dc\u834a\u5dde\u523a\u53f2\uff0c\u5c01\u6210\u6b66\u4faf\u3002\u7528\u84af\u6c0f\u5144\u5f1f\u3001\u8521\u7441\u7b49\u4eba\u70ba\u8f14\u3002\u6cbb\u7406\u834a\u5dde\u6069\u5a01\u4e26\u8457\uff0c\u842c\u91cc\u8085\u6e05\uff0c\u53c8\u958b\u7d93\u7acb\u5b78\uff0c\u611b\u6c11\u990a\u58eb\uff0c\u7136\u7acb\u610f\u81ea\u5b88\uff0c\u800c\u7121\u56db\u65b9\u4e4b\u5fd7\u3002     \u53f8\u99ac\u5fbd\uff0c\u5b57\u5fb7\u64cd\uff0c\u677e\u5f62\u9db4\u9aa8\uff0c\u9053\u8c8c\u975e\u5e38\uff0c\u4e14\u7434\u85dd\u751a\u9ad8\uff0c\u4e00\u751f\u6e05\u96c5\u5584\u77e5\u4eba\uff0c\u6642\u4eba\u7a31\u4e4b\u70ba\u6c34\u93e1\u5148\u751f\uff0c\u8207\u8056\u9b54\u6559\u9817\u6709\u6df5\u6e90\u3002             \u5c71\u6d77\u65e5\u8a8c:           \u8c6b\u7ae0\u90e1\uff0c\u90e1\u6cbb\u5357\u660c\uff0c\u8d1b\u6c34\u7531\u5357\u5317\u6d41\u8cab\uff0c\u7269\u83ef\u5929\u5bf6\uff0c\u4eba\u5091\u5730\u9748\uff0c\u70ba\u6587\u7ae0\u7bc0\u7fa9\u4e4b\u90a6\uff0c\u7136\u4e82\u4e16\u591a\u532a\u76dc\u548c\u5996\u5b7d\u3002   \u9686\u4e2d\u5c71\uff0c\u8af8\u845b\u81e5\u9f8d\u8eac\u8015\u4e4b\u5730\uff0c\u4f4d\u65bc\u8944\u967d\u57ce\u897f\u4e8c\u5341\u88e1\uff0c\u5c71\u96c5\u6c34\u6e05\uff0c\u5730\u5766\u6797\u8302\uff0c\u733f\u9db4\u76f8\u89aa\u800c\u677e\u67cf\u4ea4\u7fe0\uff0c\u679c\u7136\u907f\u4e16\u7684\u597d\u53bb\u8655\u3002    \u8944\u967d\uff0c\u834a\u5dde\u7267\u5289\u8868\u6cbb\u6240\uff0c\u5c45\u6f22\u6c34\u4e2d\u6e38\uff0c\u79e6\u5dba\u5927\u5df4\u5c71\u9918\u8108\uff0c\u70ba\u5175\u7565\u91cd\u93ae\u3002 \u8056\u9b54\u6559\uff0c\u539f\u540d\u8056\u6559\uff0c\u4e00\u500b\u4e0d\u70ba\u4e16\u4eba\u6240\u77e5\u7684\u79d8\u5bc6\u7d44\u7e54\uff0c\u76ee\u6a19\u4e0d\u660e\uff0c\u6210\u54e1\u6975\u5176\u7a00\u5c11\uff0c\u56e0\u4e0d\u660e\u539f\u56e0\u96c6\u9ad4\u58ae\u843d\u5f8c\u5728\u51e1\u9593\u6380\u8d77\u4e86\u4e00\u5834\u8165\u98a8\u8840\u96e8\u3002\u5728\u83ef\u590f\u5404\u5730\u8a2d\u6709\u8056\u9b54\u6bbf\u591a\u8655\u3002");
                                    GameCore.textMode = 1;
                                    this.game.setState((byte) 15);
                                    break;

                                case 4:
                                    this.game.setState((byte) 10);
                                    break;

                                case 5:
                                    RPGMidlet.quit();
                            }
                        }
                        // Selecting in the sound toggle closes the bar and reopens the section
                        // list.
                        if (this.phase == 5) {
                            this.nextPhase = 5;
                            this.phase = 3;
                        }
                        needRepaint = true;
                }
                break;

            case 62:
                switch (key) {
                    case -7:
                    case -11:
                        this.game.setState((byte) 61);
                        break;

                    case -3:
                    case 52:
                        // With only one member, left and right do nothing; with two, they flip
                        // selectedMember between 0 and 1.
                        if (this.game.memberCount != 1) {
                            this.game.selectedMember = ((byte) (this.game.selectedMember == 0 ? 1 : 0));
                        }
                        break;

                    case -4:
                    case 54:
                        if (this.game.memberCount != 1) {
                            this.game.selectedMember = ((byte) (this.game.selectedMember == 0 ? 1 : 0));
                        }
                        break;

                    case -1:
                    case 50:
                        // Adding size-1 before the modulo steps back with wrap-around. An empty
                        // bag has nothing to step through, and its size would divide by zero.
                        if (this.game.party[0].items.size() == 0) break;
                        this.game.itemCursor = (this.game.itemCursor + this.game.party[0].items.size() - 1);
                        this.game.itemCursor %= this.game.party[0].items.size();
                        break;

                    case -2:
                    case 56:
                        if (this.game.party[0].items.size() == 0) break;
                        this.game.itemCursor += 1;
                        this.game.itemCursor %= this.game.party[0].items.size();
                        break;

                    case -5:
                    case 53:
                        // Select opens the confirm box (state 65) for the current item with
                        // confirmed set to true; from there, cancel returns to state 62.
                        this.game.confirmed = true;
                        this.game.returnState = 62;
                        this.game.setState((byte) 65);
                        break;
                }
                break;

            case 41:
                switch (key) {
                    case -3:
                    case 52:
                        // innChoice toggles between 0 and 1, and choice 0 is the stay option
                        // handled below.
                        this.game.innChoice = this.game.innChoice == 0 ? 1 : 0;
                        break;

                    case -4:
                    case 54:
                        this.game.innChoice = this.game.innChoice == 0 ? 1 : 0;
                        break;

                    case -7:
                    case -11:
                        this.game.setState((byte) 5);
                        this.game.innChoice = 0;
                        break;

                    case -5:
                    case 53:
                        if (this.game.innChoice == 0) {
                            // Staying needs at least the 20 gold that drawNightPassed takes.
                            // Otherwise, or on choice 1, the player returns to the world, and
                            // innChoice is reset for the next visit.
                            if (this.game.getGold() >= 20) {
                                game.setState((byte) 42);
                            } else {
                                this.game.setState((byte) 5);
                            }
                        } else {
                            this.game.setState((byte) 5);
                        }
                        this.game.innChoice = 0;
                }
                break;

            // Any key skips the story and runs the same scene-end steps as drawStory.
            case 43:
                switch (this.game.sceneId) {
                    case 0:
                        try {
                            this.game.loadMap(1);
                        } catch (Exception e) {
                            System.out.println(e);
                        }

                        this.game.party[0].animFrame = 0;
                        this.game.party[0].stepCount = 0;
                        this.game.party[0].posX = this.game.map.focusX;
                        this.game.party[0].posY = this.game.map.focusY;
                        break;

                    case 2:
                        this.game.warp(11, 11, 6, 11, 6, 4);
                        this.game.prepareMap();
                        break;

                    case 11:
                        this.frame = 0;
                        this.lines = null;
                        this.game.setState((byte) 2);
                        needRepaint = true;
                        return;
                }

                this.frame = 0;
                this.lines.removeAllElements();
                this.lines = null;
                this.game.setState((byte) 5);
                break;

            case 4:
            case 5:
                this.game.handleKeyPressed(key);
                break;

            case 15:
                switch (key) {
                    case -7:
                    case -11:
                        // Closing the reader empties lines and returns to whichever state opened
                        // it.
                        this.lines.removeAllElements();
                        this.lines = null;
                        this.game.setState(this.game.returnState);
                        break;

                    case -3:
                    case 52:
                        if (this.frame > 0) {
                            this.frame -= 1;
                        }
                        break;

                    case -4:
                    case 54:
                        // Right moves to the next page using the same page count as drawPagedText,
                        // so frame stays below the number of pages.
                        if (this.lines.size() % (170 / (this.lineHeight + 1)) != 0) {
                            if (this.frame + 1 < 1 + this.lines.size() / (170 / (this.lineHeight + 1))) {
                                this.frame += 1;
                            }
                        } else if (this.frame + 1 < this.lines.size() / (170 / (this.lineHeight + 1))) {
                            this.frame += 1;
                        }

                }
                break;

            case 20:
                switch (key) {
                    case -5:
                    case 53:
                        this.game.setState((byte) 5);
                        needRepaint = true;
                }
                break;

            case 16:
                switch (key) {
                    case -1:
                    case 50:
                    case -2:
                    case 56:
                        // In state 16, up or down toggles soundOn when skillCursor is 2 and
                        // musicOn when it is 3; other rows ignore these keys.
                        if (this.game.skillCursor == 2) {
                            this.soundOn = (!this.soundOn);
                        } else if (this.game.skillCursor == 3) {
                            this.musicOn = (!this.musicOn);
                        }

                        break;

                    case -5:
                    case 53:
                        this.game.setState(this.game.returnState);
                }
                break;

            case 13:
                switch (key) {
                    case -1:
                        if (this.menuScroll > 0) {
                            this.menuScroll -= 1;
                        }
                        break;

                    case -2:
                        // Down has no limit here; drawHelpText pulls menuScroll back to the last
                        // line when it draws.
                        this.menuScroll += 1;
                        break;

                    case -7:
                    case -11:
                        this.game.setState((byte) 2);
                        break;
                }

                needRepaint = true;
                break;

            case 10:
                this.game.setState((byte) 2);
                needRepaint = true;
                break;

            case 9:
                this.game.setState(this.game.returnState);
                break;

            case 6:
                // Mode 1 with an empty bag has nothing to list, so the shop falls back to the mode
                // choice in state 127 before reading the key.
                if ((this.game.shopMode == 1) && (this.game.party[0].items.isEmpty())) {
                    this.game.shopCursor = 0;
                    this.game.setState((byte) 127);
                    return;
                }
                switch (key) {
                    case -3:
                    case 52:
                        // With two members, memberCursor wraps between 0 and 1 in either
                        // direction.
                        if (this.game.memberCount != 1) {
                            if (this.game.memberCursor > 0) {
                                this.game.memberCursor -= 1;
                            } else {
                                this.game.memberCursor = 1;
                            }
                        }
                        break;

                    case -4:
                    case 54:
                        if (this.game.memberCount != 1) {
                            if (this.game.memberCursor < 1) {
                                this.game.memberCursor += 1;
                            } else {
                                this.game.memberCursor = 0;
                            }
                        }
                        break;

                    case -1:
                    case 50:
                        if (this.game.shopCursor > 0) {
                            this.game.shopCursor -= 1;
                        }
                        break;

                    case -2:
                    case 56:
                        // The cursor is bounded by the list being shown: the shop's goods in mode
                        // 0, or party[0]'s items in mode 1.
                        if (this.game.shopMode == 0) {
                            if (this.game.shopCursor < this.game.shopGoods[this.game.shopId].length - 1) {
                                this.game.shopCursor += 1;
                            }
                        } else if (this.game.shopCursor < this.game.party[0].items.size() - 1) {
                            this.game.shopCursor += 1;
                        }
                        break;

                    case -7:
                    case -11:
                        this.game.shopCursor = 0;
                        this.game.setState((byte) 127);
                        break;

                    case -5:
                    case 53:
                        this.game.setState((byte) 7);
                }

                needRepaint = true;
                break;

            case 7:
                switch (key) {
                    case -3:
                    case -4:
                    case 52:
                    case 54:
                        // Left or right flips confirmChoice. On select, 0 runs the trade in state
                        // 8 and 1 returns to the list, as does back.
                        this.game.confirmChoice = this.game.confirmChoice == 0 ? 1 : 0;
                        break;

                    case -7:
                    case -11:
                        this.game.setState((byte) 6);
                        break;

                    case -5:
                    case 53:
                        this.game.setState(this.game.confirmChoice == 0 ? (byte) 8 : (byte) 6);
                }

                needRepaint = true;
                break;

            case 127:
                switch (key) {
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Up and down toggle shopMode between the shop's goods (0) and the party's
                        // items (1). Select opens the list in state 6, and back leaves to the
                        // world with the mode reset to 0.
                        this.game.shopMode = this.game.shopMode == 0 ? 1 : 0;
                        break;

                    case -7:
                    case -11:
                        if (this.game.state != 127) {
                            this.game.setState((byte) 127);
                            break;
                        }
                        this.game.shopMode = 0;
                        this.game.setState((byte) 5);
                        break;

                    case -5:
                    case 53:
                        this.game.setState((byte) 6);
                }
                break;

            case 8:
                switch (key) {
                    case -5:
                    case 53:
                        this.game.setState((byte) 6);
                }

                needRepaint = true;
                break;

            case 25:
                switch (key) {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        this.optionFlag = (!this.optionFlag);
                        break;

                    case -5:
                    case 53:
                        // Only the left box saves. If no background track is selected, effect 0 is
                        // queued for updateMusic. Either way, the state then returns to
                        // returnState.
                        if (this.optionFlag) {
                            if (this.currentMusic == -1) {
                                this.pendingMusic = 0;
                            }
                            this.game.saveGame();
                        }

                        this.game.setState(this.game.returnState);
                        needRepaint = true;
                }
                break;

            case 63:
                switch (key) {
                    case -2:
                    case 56:
                        this.game.skillCursor += 1;
                        // skillCursor wraps over listSkills(). Up adds size - 1 before the modulo,
                        // so 0 becomes size - 1.
                        this.game.skillCursor %= this.game.listSkills().size();
                        break;

                    case -1:
                    case 50:
                        this.game.skillCursor = (this.game.skillCursor + this.game.listSkills().size() - 1);
                        this.game.skillCursor %= this.game.listSkills().size();
                        break;

                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        if (this.game.memberCount != 1) {
                            this.game.selectedMember = ((byte) (this.game.selectedMember == 0 ? 1 : 0));
                        }
                        break;

                    case -5:
                    case 53:
                        if (!GameCore.isLocked()) {
                            this.game.confirmed = true;
                            this.game.returnState = 63;

                            // listSkills() holds skill indices as text; parsing one gives the
                            // combined index used below.
                            int i = Integer.parseInt(this.game.listSkills().elementAt(this.game.skillCursor).toString());

                            // Indices from 12 on belong to the second party member.
                            ObjectDef skill;
                            if (i < 12) {
                                skill = (ObjectDef) this.game.party[0].skills.elementAt(i);
                            } else {
                                skill = (ObjectDef) this.game.party[1].skills.elementAt(i - 12);
                            }

                            // Only TYPE_TWO entries whose cost fits the caster's MP open the
                            // confirm box. Anything else is ignored.
                            if (skill.variant == ObjectDef.TYPE_TWO) {
                                if ((i < 12) && (skill.cost <= this.game.party[0].mp)) {
                                    this.game.setState((byte) 65);
                                } else if ((i >= 12) && (skill.cost <= this.game.party[1].mp)) {
                                    this.game.setState((byte) 65);
                                }
                            }

                        }

                        break;

                    case -7:
                    case -11:
                        this.game.setState((byte) 61);

                }
                break;

            case 60:
                switch (key) {
                    case -2:
                    case 56:
                        // While GameCore.isLocked() is true, up and down only reset memberCursor;
                        // otherwise menuCursor flips between 0 and 1.
                        if (GameCore.isLocked()) {
                            this.game.memberCursor = 0;
                        } else if (this.game.menuCursor < 1) {
                            this.game.menuCursor += 1;
                        } else {
                            this.game.menuCursor = 0;
                        }

                        break;

                    case -1:
                    case 50:
                        if (GameCore.isLocked()) {
                            this.game.memberCursor = 0;
                        } else if (this.game.menuCursor > 0) {
                            this.game.menuCursor -= 1;
                        } else {
                            this.game.menuCursor = 1;
                        }

                        break;

                    case -5:
                    case 53:
                        this.game.setState((byte) 62);
                        break;

                    case -7:
                    case -11:
                        this.game.setState((byte) 61);
                        break;
                }
                break;

            case 61:
                switch (key) {
                    case -1:
                    case 50:
                        // menuIndex cycles over five entries, and adding 4 before the mod 5 steps
                        // back, so 0 becomes 4.
                        this.game.menuIndex = (this.game.menuIndex + 4);
                        this.game.menuIndex %= 5;
                        break;

                    case -2:
                    case 56:
                        this.game.menuIndex = (this.game.menuIndex + 1);
                        this.game.menuIndex %= 5;
                        break;

                    case -7:
                    case -11:
                        // Closing the menu selects track 1 on areaType 1 maps and track 2
                        // elsewhere, then returns to the world.
                        this.game.menuIndex = 0;
                        if (this.game.map.areaType == 1)
                            this.currentMusic = 1;
                        else {
                            this.currentMusic = 2;
                        }
                        this.game.setState((byte) 5);
                        break;

                    case -5:
                    case 53:
                        // Only entries 2, 3 and 4 open a sub-menu; select does nothing on 0 and 1.
                        switch (this.game.menuIndex) {
                            case 3:
                                this.game.setState((byte) 63);
                                break;

                            case 2:
                                this.game.setState((byte) 62);
                                break;

                            case 4:
                                this.game.setState((byte) 64);
                                break;
                        }

                }
                break;

            case 64:
                switch (key) {
                    case -1:
                    case 50:
                        this.game.systemCursor = (this.game.systemCursor + 4);
                        this.game.systemCursor %= 5;
                        break;

                    case -2:
                    case 56:
                        this.game.systemCursor += 1;
                        this.game.systemCursor %= 5;
                        break;

                    case -7:
                    case -11:
                        this.game.systemCursor = 0;
                        this.game.setState((byte) 61);
                        break;

                    case -5:
                    case 53:
                        switch (this.game.systemCursor) {
                            case 4:
                                // Quit to title selects track 0, resets the menu cursors and moves
                                // the title selection back to index 0.
                                this.currentMusic = 0;
                                this.game.menuIndex = 0;
                                this.game.systemCursor = 0;
                                this.game.setState((byte) 2);
                                this.selectedIndex = 0;
                                needRepaint = true;
                                break;

                            case 0:
                                try {
                                    // Save queues effect 3 when no track is selected, preselects
                                    // the saving box, and opens the save choice, which returns to
                                    // state 64.
                                    if (this.currentMusic == -1)
                                        this.pendingMusic = 3;
                                    this.optionFlag = true;
                                    this.game.returnState = 64;
                                    this.game.setState((byte) 25);
                                    break;
                                } catch (Exception e) {
                                    break;
                                }
                            case 1:
                                // Entries 1 and 2 both open the confirm box, and state 65 tells
                                // them apart by systemCursor.
                                this.game.confirmed = true;
                                this.game.returnState = 64;
                                this.game.setState((byte) 65);
                                break;

                            case 2:
                                this.game.confirmed = true;
                                this.game.returnState = 64;
                                this.game.setState((byte) 65);
                                break;

                            case 3:
                                this.game.returnState = 64;
                                // Opens the same fixed text as the title's reader, but closing it
                                // returns to state 64.
                                GameCore.textMode = 2;
                                this.lines = this.game.wrapText("\u540d\u4eba\u5217\u50b3:            \u8af8\u845b\u4eae\uff0c\u5b57\u5b54\u660e\uff0c\u865f\u81e5\u9f8d\uff0c\u8f49\u4e16\u8d64\u795e\uff0c\u6f22\u9748\u5e1d\u5149\u548c\u56db\u5e74\uff08\u897f\u5143181\u5e74\uff09\u751f\u65bc\u7405\u740a\u90e1\u967d\u90fd\u7e23\u8af8\u845b\u671b\u65cf\u3002\u5176\u4eba\u8eab\u9ad8\u516b\u5c3a\uff0c\u5afa\u719f\u97dc\u7565\uff0c\u591a\u8b00\u5584\u65b7\uff0c\u9577\u65bc\u5de7\u601d\uff0c\u516c\u8a8d\u667a\u6167\u7684\u5316\u8eab\u3002\u5b98\u81f3\u8700\u570b\u4e1e\u76f8\uff0c\u62dc\u6b66\u9109\u4faf\uff0c\u65bc\u897f\u5143234\u5e74\u75c5\u5352\u3002      \u96f6\u5152\uff0c\u8056\u9b54\u6559\u96d9\u8056\u5973\u4e4b\u4e00\uff0c\u81f3\u5c0f\u88ab\u8a13\u7df4\u548c\u64cd\u7e31\uff0c\u517c\u5177\u5584\u826f\u8207\u51b7\u8840\u7684\u96d9\u91cd\u6027\u683c\u3002      \u5289\u8868\uff0c\u5b57\u666f\u5347\uff0c\u59ff\u8c8c\u6eab\u5049\uff0c\u5b98\u62dc\u834a\u5dde\u523a\u53f2\uff0c\u5c01\u6210\u6b66\u4faf\u3002\u7528\u84af\u6c0f\u5144\u5f1f\u3001\u8521\u7441\u7b49\u4eba\u70ba\u8f14\u3002\u6cbb\u7406\u834a\u5dde\u6069\u5a01\u4e26\u8457\uff0c\u842c\u91cc\u8085\u6e05\uff0c\u53c8\u958b\u7d93\u7acb\u5b78\uff0c\u611b\u6c11\u990a\u58eb\uff0c\u7136\u7acb\u610f\u81ea\u5b88\uff0c\u800c\u7121\u56db\u65b9\u4e4b\u5fd7\u3002     \u53f8\u99ac\u5fbd\uff0c\u5b57\u5fb7\u64cd\uff0c\u677e\u5f62\u9db4\u9aa8\uff0c\u9053\u8c8c\u975e\u5e38\uff0c\u4e14\u7434\u85dd\u751a\u9ad8\uff0c\u4e00\u751f\u6e05\u96c5\u5584\u77e5\u4eba\uff0c\u6642\u4eba\u7a31\u4e4b\u70ba\u6c34\u93e1\u5148\u751f\uff0c\u8207\u8056\u9b54\u6559\u9817\u6709\u6df5\u6e90\u3002             \u5c71\u6d77\u65e5\u8a8c:           \u8c6b\u7ae0\u90e1\uff0c\u90e1\u6cbb\u5357\u660c\uff0c\u8d1b\u6c34\u7531\u5357\u5317\u6d41\u8cab\uff0c\u7269\u83ef\u5929\u5bf6\uff0c\u4eba\u5091\u5730\u9748\uff0c\u70ba\u6587\u7ae0\u7bc0\u7fa9\u4e4b\u90a6\uff0c\u7136\u4e82\u4e16\u591a\u532a\u76dc\u548c\u5996\u5b7d\u3002   \u9686\u4e2d\u5c71\uff0c\u8af8\u845b\u81e5\u9f8d\u8eac\u8015\u4e4b\u5730\uff0c\u4f4d\u65bc\u8944\u967d\u57ce\u897f\u4e8c\u5341\u88e1\uff0c\u5c71\u96c5\u6c34\u6e05\uff0c\u5730\u5766\u6797\u8302\uff0c\u733f\u9db4\u76f8\u89aa\u800c\u677e\u67cf\u4ea4\u7fe0\uff0c\u679c\u7136\u907f\u4e16\u7684\u597d\u53bb\u8655\u3002    \u8944\u967d\uff0c\u834a\u5dde\u7267\u5289\u8868\u6cbb\u6240\uff0c\u5c45\u6f22\u6c34\u4e2d\u6e38\uff0c\u79e6\u5dba\u5927\u5df4\u5c71\u9918\u8108\uff0c\u70ba\u5175\u7565\u91cd\u93ae\u3002 \u8056\u9b54\u6559\uff0c\u539f\u540d\u8056\u6559\uff0c\u4e00\u500b\u4e0d\u70ba\u4e16\u4eba\u6240\u77e5\u7684\u79d8\u5bc6\u7d44\u7e54\uff0c\u76ee\u6a19\u4e0d\u660e\uff0c\u6210\u54e1\u6975\u5176\u7a00\u5c11\uff0c\u56e0\u4e0d\u660e\u539f\u56e0\u96c6\u9ad4\u58ae\u843d\u5f8c\u5728\u51e1\u9593\u6380\u8d77\u4e86\u4e00\u5834\u8165\u98a8\u8840\u96e8\u3002\u5728\u83ef\u590f\u5404\u5730\u8a2d\u6709\u8056\u9b54\u6bbf\u591a\u8655\u3002");
                                GameCore.textMode = 1;
                                this.game.setState((byte) 15);
                        }

                }
                break;

            case 65:
                switch (key) {
                    case -3:
                    case -4:
                    case 52:
                    case 54:
                        // Left or right flips the yes/no answer held in confirmed.
                        this.game.confirmed = (!this.game.confirmed);
                        break;

                    case -5:
                    case 53:
                        if (this.game.confirmed) {
                            // menuIndex 2 or 3 means the box came from the item or skill menu, so
                            // a yes goes to state 9, where paint runs useSelected. This test comes
                            // first, so it takes precedence over systemCursor.
                            if ((this.game.menuIndex == 3) || (this.game.menuIndex == 2)) {
                                this.game.state = 9;

                            } else if (this.game.systemCursor == 1) {
                                // systemCursor 1 loads the saved game. On result 0, the menus
                                // reset, the track for the map's areaType is chosen, and the world
                                // starts. Any other yes, from systemCursor 2, turns soundOn on.
                                if (this.game.loadGame() == 0) {
                                    this.game.menuIndex = 0;
                                    this.game.systemCursor = 0;
                                    if (this.game.map.areaType == 1)
                                        this.currentMusic = 1;
                                    else {
                                        this.currentMusic = 2;
                                    }
                                    this.game.setState((byte) 5);
                                }
                            } else {
                                this.soundOn = true;
                                this.game.setState(this.game.returnState);
                            }
                        } else {
                            // A no on system entry 2 turns soundOn off, and every no returns to
                            // returnState.
                            if ((this.game.menuIndex == 4) && (this.game.systemCursor == 2)) {
                                this.soundOn = false;
                            }
                            this.game.setState(this.game.returnState);
                        }
                        break;

                    case -7:
                    case -11:
                        this.game.setState(this.game.returnState);
                        break;
                }
                break;

            case 50:
                // On the battle game-over screen (107), any key goes to the title and resets the
                // game. Otherwise the key is passed to the battle object along with the current
                // battleState.
                if (this.game.battleState == 107) {
                    this.game.setState((byte) 2);
                    this.game.endBattle();
                    this.game.resetGame();
                    needRepaint = true;
                    return;
                }
                this.game.battle.handleKey(this.game, this.game.battleState, key);
                needRepaint = true;
                break;

            case 126:
                switch (key) {
                    case -5:
                    case 53:
                        this.game.setState((byte) 2);
                        // Leaving the sound screen selects track 0, which updateMusic starts on
                        // the next paint if soundOn is set.
                        this.currentMusic = 0;
                        break;

                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Both flags flip together here, so this one setting covers both music and
                        // effects.
                        this.soundOn = !this.soundOn;
                        this.musicOn = !this.musicOn;
                        break;
                }
                break;

            default:
                break;
        }

        needRepaint = true;
    }

    /**
     * Fills a canvas-sized rectangle from (0, 0) with the given 0xRRGGBB colour.
     */
    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Paints 23 bands, each 10 pixels high, from y 0 to 220. Red rises from 95, green rises from 0
     * and blue falls from 110, reaching (205, 220, 0) in the band at 220, which lies below the
     * buffer.
     */
    private static void drawGradient(Graphics g) {
        for (int i = 0; i <= 220; i += 10) {
            g.setColor(95 + i / 2, i, 110 - i / 2);
            g.fillRect(0, i, 176, 10);
        }
    }

    private void loadEffectMusic(int index) {
        // index is a position in effectFiles. An out-of-range index throws, and updateMusic's
        // catch absorbs it.
        this.effectPlayer = createPlayer("/midi/" + this.effectFiles[index], "audio/midi");
    }

    private void loadBgm(int index) {
        // index is a position in musicFiles. An out-of-range index throws, and updateMusic's catch
        // absorbs it.
        this.musicPlayer = createPlayer("/midi/" + this.musicFiles[index], "audio/midi");
    }

    /**
     * Returns null, and closes the stream, when the stream cannot be turned into a player. Callers
     * then fail on realize() and rely on their own catch blocks.
     */
    private Player createPlayer(String path, String type) {
        InputStream is = getClass().getResourceAsStream(path);
        Player player = null;
        try {
            player = Manager.createPlayer(is, type);
            return player;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException ex) {
        }
        return null;
    }

    // Starts or stops the effect and background players to match the current settings.
    private void updateMusic() {
        // An effect plays only when one is pending, musicOn is set and no background track is
        // selected; the previous effect player is closed first. A successful start returns early,
        // so the background music is left alone that frame. On failure, pendingMusic stays set and
        // the next paint tries again.
        if ((this.pendingMusic > -1) && (this.musicOn) && (this.currentMusic == -1)) {
            try {
                if (this.effectPlayer != null) {
                    this.effectPlayer.stop();
                    this.effectPlayer.close();
                }

                loadEffectMusic(this.pendingMusic);
                this.effectPlayer.realize();
                this.effectPlayer.prefetch();

                // A loop count of 1 plays the effect once.
                this.effectPlayer.setLoopCount(1);

                this.effectPlayer.start();
                this.pendingMusic = -1;
                return;
            } catch (Exception ex) {
                return;
            }
        } else if ((!this.musicOn) && (this.effectPlayer != null)) {
            try {
                this.effectPlayer.stop();
                this.effectPlayer.close();
                this.effectPlayer = null;
            } catch (Exception ex) {
            }

        }

        // Background music needs soundOn and a selected track. A change of currentMusic replaces
        // the player, loops it forever (loop count -1) and records lastMusic, so later frames
        // leave it alone. A failure leaves lastMusic unchanged, so the swap is retried on the next
        // paint.
        if ((this.soundOn) && (this.currentMusic != -1)) {
            if ((this.currentMusic != this.lastMusic) && (this.currentMusic > -1)) {
                try {
                    if (this.musicPlayer != null) {
                        this.musicPlayer.stop();
                        this.musicPlayer.close();
                    }

                    loadBgm(this.currentMusic);
                    this.musicPlayer.realize();

                    this.musicPlayer.prefetch();

                    this.musicPlayer.setLoopCount(-1);

                    this.musicPlayer.start();
                    this.lastMusic = this.currentMusic;
                    return;
                } catch (Exception ex) {}
            } else if (this.currentMusic > -1) {
                try {
                    // Same track but no player, as after soundOn was turned off and on again: the
                    // player is rebuilt without touching lastMusic.
                    if (this.musicPlayer == null) {
                        loadBgm(this.currentMusic);
                        this.musicPlayer.realize();

                        this.musicPlayer.prefetch();

                        this.musicPlayer.setLoopCount(-1);

                        this.musicPlayer.start();
                    }
                } catch (Exception ex) {
                }
            }
        } else if (this.musicPlayer != null)
            try {
                // With sound off or no track selected, the player is stopped, closed and dropped,
                // so a later frame can rebuild it.
                this.musicPlayer.stop();
                this.musicPlayer.close();
                this.musicPlayer = null;
            } catch (Exception ex) {
            }
    }
}

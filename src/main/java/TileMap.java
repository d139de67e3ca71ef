/*
 * Holds one map level and draws it on a 176x220 screen. loadMap reads a map resource into the
 * size, tile, focus, scroll, mode and cell fields, then calls updateCamera, which replaces the
 * header's scroll offsets with ones placed around the focus point. drawTiles clears the screen to
 * black and paints cell layers one and two. drawObjects paints the level's table objects and slots
 * the first party member in by row, and drawOverlay paints layer three. Neither of those two
 * clears, so they add on top. Every per-level table lookup, findHitTile included, uses level - 1.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements ByteTables {

    /**
     * Read from the header byte that follows the scroll tile, as a value from 0 to 255.
     */
    public int areaType;
    /**
     * Header byte after areaType. It picks the tilesPerRow row for all three layers, the
     * bounds-check style in drawTiles and which second-layer tile ids drawTiles skips.
     */
    public int mode;

    public int[] encounterRates = new int[]{
            0, 0, 1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4
    };

    static {
        Image.createImage(176, 220);
    }

    /**
     * Sheet for layer one, which is byte 0 of each cell. loadMap does not set it, so it must be
     * assigned before drawTiles runs.
     */
    public Image tilesetPrimary;
    /**
     * Sheet for layer two, which is byte 1 of each cell. drawTiles draws it over layer one in the
     * same screen cell.
     */
    public Image tilesetSecondary;
    /**
     * Sheet for layer three, which is byte 2 of each cell. Only drawOverlay reads it.
     */
    public Image tilesetThird;
    /**
     * Map size in tiles. Each is read from one unsigned header byte, so it ranges from 0 to 255.
     */
    public int mapWidth, mapHeight;
    /**
     * Tile size in pixels. It must be nonzero, because loadMap and every draw loop divide by it.
     */
    public int tileWidth, tileHeight;
    /**
     * Pixel position of the screen's top-left corner within the map. It is negative when the map
     * is smaller than the screen and updateCamera centres it.
     */
    public int scrollX = 0, scrollY = 0;
    /**
     * Point in map pixels that updateCamera keeps in view. It is loaded as a tile index times the
     * tile size.
     */
    public int focusX, focusY;
    /**
     * Whole tiles that fit across and down the screen. The draw loops go one column and two rows
     * past these counts, so partly visible tiles at the edges are covered too.
     */
    public int viewCols, viewRows;
    /**
     * Column-major cells, three bytes each, for layers one, two and three. Cell (column c, row r)
     * starts at (c * mapHeight + r) * 3.
     */
    public byte[] tileData;
    /**
     * 1-based level number, used as level - 1 into the ByteTables people and mapObjects arrays.
     */
    public int level;
    /**
     * Supplies party[0], objectImage, markerImageH and markerImageV to drawObjects, so it must be
     * set before that method runs.
     */
    public GameCore game;

    /**
     * Starts empty, with tileData null and tile sizes 0. loadMap must therefore run before any
     * draw method or updateCamera.
     */
    public TileMap() {
        mapWidth = 0;
        mapHeight = 0;
        tileData = null;
        scrollX = 0;
        scrollY = 0;
        Image.createImage(176, 220);
        level = 0;
    }

    /**
     * Looks for a people entry of the current level that lies next to (x, y) in direction dir
     * (8, 4, 1 or 2) within 4 pixels and has column 9 equal to 0. Returns its index only if column
     * 8 is 99 or names an entry whose column 9 is 1, else -1. The level must be 1 or higher,
     * because level 0 indexes row -1.
     */
    public final int findHitTile(int x, int y, int dir) {
        // Columns 1 and 2 of a people row hold its tile column and row. Multiplying them by the
        // tile size gives the pixel edges used below.
        for (int i = 0; i < ByteTables.people[level - 1].length; i++) {
            // dir 8 needs the entry's left edge 0 to 4 pixels right of the mover's right edge, and
            // dir 4 needs the mover's left edge 0 to 4 pixels right of the entry's right edge. dir
            // 1 needs the mover's top 0 to 4 below the entry's bottom, and dir 2 needs the entry's
            // top 0 to 4 below the mover's bottom. The other axis must match within 4 pixels.
            // Example with 16-pixel tiles: an entry at column 5 (x 80) and a mover at x 62 give 80
            // - 78 = 2, a hit for dir 8.
            if (((ByteTables.people[level - 1][i][1] * tileWidth - (x + tileWidth) <= 4
                    && ByteTables.people[level - 1][i][1] * tileWidth - (x + tileWidth) >= 0
                    && Math.abs(ByteTables.people[level - 1][i][2] * tileHeight - y) <= 4
                    && dir == 8)
                    || (x - (ByteTables.people[level - 1][i][1] + 1) * tileWidth <= 4
                    && x - (ByteTables.people[level - 1][i][1] + 1) * tileWidth >= 0
                    && Math.abs(ByteTables.people[level - 1][i][2] * tileHeight - y) <= 4
                    && dir == 4)
                    || (Math.abs(x - ByteTables.people[level - 1][i][1] * tileWidth) <= 4
                    && y - (ByteTables.people[level - 1][i][2] + 1) * tileHeight <= 4
                    && y - (ByteTables.people[level - 1][i][2] + 1) * tileHeight >= 0
                    && dir == 1)
                    || (Math.abs(x - ByteTables.people[level - 1][i][1] * tileWidth) <= 4
                    && ByteTables.people[level - 1][i][2] * tileHeight - (y + tileHeight) <= 4
                    && ByteTables.people[level - 1][i][2] * tileHeight - (y + tileHeight) >= 0
                    && dir == 2))
                    && ByteTables.people[level - 1][i][9] == 0) {
                // Any value other than 99 is used as a row index into the same level's people
                // table, so it must be a valid index there.
                int destTag = ByteTables.people[level - 1][i][8];
                if (destTag == 99) return i;
                if (ByteTables.people[level - 1][destTag][9] == 1) return i;
            }
        }
        // Also the result when the level has no people rows or no row matches the direction.
        return -1;
    }

    /**
     * Reads the map header one byte at a time in a fixed order, so the reads must not be
     * reordered. The bytes are: catalog id, width, height, tile size, focus tile, scroll tile,
     * areaType, mode, and two skipped bytes. Then come width*height*3 tile bytes.
     */
    public final void loadMap(String resName, int lvl) throws Exception {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resName));
        // The catalog id byte is read only to move the stream past it, and its value is not kept.
        byte[] catalogId = new byte[1];
        dis.read(catalogId, 0, 1);
        level = lvl;

        byte[] bMapW = new byte[1];
        byte[] bMapH = new byte[1];
        dis.read(bMapW, 0, 1);
        dis.read(bMapH, 0, 1);
        // With len 1, readLittleEndian yields the byte as 0 to 255. A stored 0xC8 gives 200, not
        // -56.
        mapWidth = readLittleEndian(bMapW, 0, 1);
        mapHeight = readLittleEndian(bMapH, 0, 1);
        System.out.println("width = " + mapWidth);
        System.out.println("height = " + mapHeight);

        byte[] bTW = new byte[1];
        byte[] bTH = new byte[1];
        dis.read(bTW, 0, 1);
        dis.read(bTH, 0, 1);
        tileWidth = readLittleEndian(bTW, 0, 1);
        tileHeight = readLittleEndian(bTH, 0, 1);

        byte[] bTX = new byte[1];
        byte[] bTY = new byte[1];
        dis.read(bTX, 0, 1);
        dis.read(bTY, 0, 1);
        // Focus and scroll are stored as tile indices and turned into pixels. For example, tile 4
        // with 16-pixel tiles gives 64.
        focusX = readLittleEndian(bTX, 0, 1) * tileWidth;
        focusY = readLittleEndian(bTY, 0, 1) * tileHeight;

        byte[] bSX = new byte[1];
        byte[] bSY = new byte[1];
        dis.read(bSX, 0, 1);
        dis.read(bSY, 0, 1);
        // updateCamera at the end of loadMap overwrites both of these scroll values in every case.
        scrollX = readLittleEndian(bSX, 0, 1) * tileWidth;
        scrollY = readLittleEndian(bSY, 0, 1) * tileHeight;

        byte[] bFlag = new byte[1];
        dis.read(bFlag, 0, 1);
        areaType = readLittleEndian(bFlag, 0, 1);
        dis.read(bFlag, 0, 1);
        mode = readLittleEndian(bFlag, 0, 1);
        // The next two header bytes are read into bFlag and dropped. This keeps the stream aligned
        // so the tile data starts at the right byte.
        dis.read(bFlag, 0, 1);
        dis.read(bFlag, 0, 1);

        // Integer division, so 16-pixel tiles give 11 columns (176 / 16) and 13 rows (220 / 16).
        viewCols = 176 / tileWidth;
        viewRows = 220 / tileHeight;

        // readFully needs exactly width * height * 3 more bytes and throws EOFException if the
        // resource holds fewer.
        tileData = new byte[mapWidth * mapHeight * 3];
        dis.readFully(tileData, 0, mapWidth * mapHeight * 3);
        dis.close();
        // This must come after the size, tile and focus reads, because the camera is derived from
        // all of them.
        updateCamera();
    }

    /**
     * Combines len bytes with bytes[off] as the least significant, masking each to 0 to 255 first.
     * For example, {0x34, 0x12} with len 2 becomes 0x12, then 0x1200, then 0x1234.
     */
    private static int readLittleEndian(byte[] bytes, int off, int len) {
        int value = 0;
        int k = len - 1;
        for (; k >= 0; k--) {
            value += bytes[off + k] & 255;
            if (k > 0) value <<= 8;
        }
        return value;
    }

    /**
     * Clears the screen to black, then walks viewCols + 1 columns by viewRows + 2 rows of screen
     * cells starting at map tile (scrollX / tileWidth, scrollY / tileHeight). For each cell it
     * draws layer one and then layer two.
     */
    public final void drawTiles(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        for (int i = 0; i < viewCols + 1; i++) {
            for (int j = 0; j < viewRows + 2; j++) {
                // Column-major index of the map cell under screen cell (i, j). With mapHeight 20
                // and scroll tile (2, 3), screen cell (0, 0) reads from (2 * 20 + 3) * 3 = 129.
                int ti = (i + scrollX / tileWidth) * mapHeight * 3 + (j + scrollY / tileHeight) * 3;
                // Only mode 1 skips cells outside the map bounds. Other modes check only the array
                // range, so a column past the map height would wrap into the next column's data.
                if (mode == 1) {
                    if (ti >= tileData.length ||
                            (i + scrollX / tileWidth < 0 || i + scrollX / tileWidth >= mapWidth)
                            || (j + scrollY / tileHeight < 0 || j + scrollY / tileHeight >= mapHeight)) continue;
                    // Bytes are signed, so a stored 0x80 reads as -128, and (byte)(-129) wraps to
                    // 127, which draws tile 127. Only a stored 0 counts as empty.
                    int tileId = tileData[ti];
                    int tileId2 = tileData[ti + 1];
                    int tileId22;
                    // A stored 0 becomes -1 (empty). The tile id picks a cell in a sheet that is
                    // tilesPerRow[mode][0] tiles wide. For example, id 13 in a 10-wide sheet is
                    // column 3, row 1.
                    if ((tileId22 = (byte) (tileId - 1)) != -1) {
                        // The clip covers exactly one screen cell, shifted by the scroll remainder
                        // so the grid moves pixel by pixel rather than a tile at a time.
                        g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                        // The whole sheet is offset so the chosen tile's column and row land under
                        // the clipped cell. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(tilesetPrimary,
                                i * tileWidth - tileId22 % ByteTables.tilesPerRow[mode][0] * tileWidth - scrollX % tileWidth,
                                j * tileHeight - tileId22 / ByteTables.tilesPerRow[mode][0] * tileHeight - scrollY % tileHeight,
                                20);
                    }
                    byte tileId2b;
                    if ((tileId2b = (byte) (tileId2 - 1)) != -1) {
                        switch (mode) {
                            case 1:
                                // In mode 1 a second-layer id of 60 (stored byte 61) is left
                                // undrawn, so the first layer shows through.
                                if (tileId2b != 60) {
                                    g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                    g.drawImage(tilesetSecondary,
                                            i * tileWidth - tileId2b % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                            j * tileHeight - tileId2b / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                            20);
                                    g.setClip(0, 0, 176, 220);
                                }
                                break;
                            case 2:
                                if (tileId2b != 7 && tileId2b != 15) {
                                    g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                    g.drawImage(tilesetSecondary,
                                            i * tileWidth - tileId2b % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                            j * tileHeight - tileId2b / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                            20);
                                    g.setClip(0, 0, 176, 220);
                                }
                                break;
                            case 3:
                                if (tileId2b != 47) {
                                    g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                    g.drawImage(tilesetSecondary,
                                            i * tileWidth - tileId2b % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                            j * tileHeight - tileId2b / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                            20);
                                    g.setClip(0, 0, 176, 220);
                                }
                                break;
                            case 4:
                                if (tileId2b != 33) {
                                    g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                    g.drawImage(tilesetSecondary,
                                            i * tileWidth - tileId2b % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                            j * tileHeight - tileId2b / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                            20);
                                    g.setClip(0, 0, 176, 220);
                                }
                                break;
                            case 0:
                            case 5:
                                if (tileId2b != 17) {
                                    g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                    g.drawImage(tilesetSecondary,
                                            i * tileWidth - tileId2b % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                            j * tileHeight - tileId2b / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                            20);
                                    g.setClip(0, 0, 176, 220);
                                }
                                break;
                        }
                    }
                } else {
                    // Only ti is range-checked. ti+1 is assumed to be in range because every cell
                    // has three bytes. A map smaller than the screen gives a negative ti.
                    if (ti >= 0 && ti < tileData.length) {
                        // Only bytes 0 and 1 are read here. Byte 2 of the cell is drawn later by
                        // drawOverlay.
                        int bg = tileData[ti];
                        int fg = tileData[ti + 1];
                        byte frameIdx;
                        // Same sheet lookup as the mode 1 branch, using row mode of tilesPerRow,
                        // whose entry must be nonzero because the id is divided by it.
                        if ((frameIdx = (byte) (bg - 1)) != -1) {
                            g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                            g.drawImage(tilesetPrimary,
                                    i * tileWidth - frameIdx % ByteTables.tilesPerRow[mode][0] * tileWidth - scrollX % tileWidth,
                                    j * tileHeight - frameIdx / ByteTables.tilesPerRow[mode][0] * tileHeight - scrollY % tileHeight,
                                    20);
                        }
                        byte frameIdxFg;
                        if ((frameIdxFg = (byte) (fg - 1)) != -1) {
                            // Each stored id minus one is compared with a per-mode skip value: 7
                            // and 15 in mode 2, 47 in mode 3, 33 in mode 4, and 17 in modes 0 and
                            // 5. A mode with no case draws no second layer.
                            switch (mode) {
                                case 1:
                                    if (frameIdxFg != 60) {
                                        g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                        g.drawImage(tilesetSecondary,
                                                i * tileWidth - frameIdxFg % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                                j * tileHeight - frameIdxFg / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                                20);
                                        g.setClip(0, 0, 176, 220);
                                    }
                                    break;
                                case 2:
                                    if (frameIdxFg != 7 && frameIdxFg != 15) {
                                        g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                        g.drawImage(tilesetSecondary,
                                                i * tileWidth - frameIdxFg % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                                j * tileHeight - frameIdxFg / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                                20);
                                        g.setClip(0, 0, 176, 220);
                                    }
                                    break;
                                case 3:
                                    if (frameIdxFg != 47) {
                                        g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                        g.drawImage(tilesetSecondary,
                                                i * tileWidth - frameIdxFg % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                                j * tileHeight - frameIdxFg / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                                20);
                                        g.setClip(0, 0, 176, 220);
                                    }
                                    break;
                                case 4:
                                    if (frameIdxFg != 33) {
                                        g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                        g.drawImage(tilesetSecondary,
                                                i * tileWidth - frameIdxFg % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                                j * tileHeight - frameIdxFg / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                                20);
                                        g.setClip(0, 0, 176, 220);
                                    }
                                    break;
                                case 0:
                                case 5:
                                    if (frameIdxFg != 17) {
                                        g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                                        g.drawImage(tilesetSecondary,
                                                i * tileWidth - frameIdxFg % ByteTables.tilesPerRow[mode][1] * tileWidth - scrollX % tileWidth,
                                                j * tileHeight - frameIdxFg / ByteTables.tilesPerRow[mode][1] * tileHeight - scrollY % tileHeight,
                                                20);
                                        g.setClip(0, 0, 176, 220);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws layer three over what is already on screen and does not clear it. It walks the same
     * cells as drawTiles and applies the mode 1 bounds checks whatever the mode. A cell is skipped
     * only when its stored byte is 0.
     */
    public final void drawOverlay(Graphics g) {
        for (int i = 0; i < viewCols + 1; i++) {
            for (int j = 0; j < viewRows + 2; j++) {
                int ti = (i + scrollX / tileWidth) * mapHeight * 3 + (j + scrollY / tileHeight) * 3;
                // A negative ti passes this test. The map-bounds test below catches it, and any
                // cell inside the bounds keeps ti + 2 at most width * height * 3 - 1.
                if (ti >= tileData.length) continue;
                if (i + scrollX / tileWidth < 0 || i + scrollX / tileWidth >= mapWidth
                        || j + scrollY / tileHeight < 0 || j + scrollY / tileHeight >= mapHeight) continue;
                int fgC = tileData[ti + 2];
                byte fgCol;
                if ((fgCol = (byte) (fgC - 1)) == -1) continue;
                g.setClip(i * tileWidth - scrollX % tileWidth, j * tileHeight - scrollY % tileHeight, tileWidth, tileHeight);
                g.drawImage(tilesetThird,
                        i * tileWidth - fgCol % ByteTables.tilesPerRow[mode][2] * tileWidth - scrollX % tileWidth,
                        j * tileHeight - fgCol / ByteTables.tilesPerRow[mode][2] * tileHeight - scrollY % tileHeight,
                        20);
                g.setClip(0, 0, 176, 220);
            }
        }
    }

    /**
     * Draws the level's objects in table order and inserts the player once, before the first
     * object whose row y in pixels is at or below the player's posY. This gives simple depth
     * ordering, so it relies on the table being sorted by row. If no object qualifies, the player
     * is drawn last.
     */
    public final void drawObjects(Graphics g) {
        boolean playerDrawn = false;
        int i = 0;
        for (int count = ByteTables.mapObjects[level - 1].length; i < count; i++) {
            // Columns 0 and 1 give the object's tile position. Subtracting the scroll turns it
            // into screen pixels.
            int ix = ByteTables.mapObjects[level - 1][i][0] * tileWidth - scrollX;
            int iy = ByteTables.mapObjects[level - 1][i][1] * tileHeight - scrollY;
            // posY is compared with the object's row edge in map pixels, with no scroll
            // subtracted.
            if (!playerDrawn && game.party[0].posY <= ByteTables.mapObjects[level - 1][i][1] * tileHeight) {
                game.party[0].draw(g);
                playerDrawn = true;
            }
            // Column 2 picks the frame column: 10 and 99 are special, and any other value shows a
            // 16x32 frame at x column2 * 16 in objectImage, sitting on the tile's bottom edge.
            // Column 3 shifts the sheet by 32 rows per unit, so 0 shows the sheet's second
            // 32-pixel row and 1 shows the first.
            if (ByteTables.mapObjects[level - 1][i][2] != 10 && ByteTables.mapObjects[level - 1][i][2] != 99) {
                // A failed draw is printed with the err1 prefix and skipped, so the remaining
                // objects and the player are still drawn.
                try {
                    g.setClip(ix, iy + tileHeight - 32, 16, 32);
                    g.drawImage(game.objectImage,
                            ix - ByteTables.mapObjects[level - 1][i][2] * 16,
                            iy + tileHeight - 64 + ByteTables.mapObjects[level - 1][i][3] * 32, 20);
                    g.setClip(0, 0, 176, 220);
                } catch (Exception ex) {
                    System.out.println("err1:" + ex);
                }
            } else if (ByteTables.mapObjects[level - 1][i][2] == 10) {
                // Value 10 uses the same sheet position but a 32-pixel-wide clip. It therefore
                // shows frame columns 10 and 11 side by side, covering sheet x 160 to 191.
                g.setClip(ix, iy + tileHeight - 32, 32, 32);
                g.drawImage(game.objectImage,
                        ix - ByteTables.mapObjects[level - 1][i][2] * 16,
                        iy + tileHeight - 64 + ByteTables.mapObjects[level - 1][i][3] * 32, 20);
                g.setClip(0, 0, 176, 220);
            } else if (ByteTables.mapObjects[level - 1][i][2] == 99) {
                // Value 99 draws two 9x5 halves above and below the cell from markerImageH when
                // column 3 is 1, and otherwise two 5x9 halves left and right from markerImageV.
                // When frameCount % 8 is 5, 6 or 7, each half moves 2 pixels out instead of 1,
                // which makes the marker pulse.
                if (ByteTables.mapObjects[level - 1][i][3] == 1) {
                    g.setClip(ix + 3, iy + 3 + ((RPGMidlet.frameCount % 8) > 4 ? -2 : -1), 9, 5);
                    g.drawImage(game.markerImageH, ix + 3, iy + 3 + ((RPGMidlet.frameCount % 8) > 4 ? -2 : -1), 20);
                    g.setClip(ix + 3, iy + 3 + 4 + ((RPGMidlet.frameCount % 8) > 4 ? 2 : 1), 9, 5);
                    // The image is drawn 9 pixels left of the lower clip, so its second
                    // 9-pixel-wide piece shows there.
                    g.drawImage(game.markerImageH, ix + 3 - 9, iy + 3 + 4 + ((RPGMidlet.frameCount % 8) > 4 ? 2 : 1), 20);
                    g.setClip(0, 0, 176, 220);
                } else {
                    g.setClip(ix + 3 + ((RPGMidlet.frameCount % 8) > 4 ? -2 : -1), iy + 3, 5, 9);
                    g.drawImage(game.markerImageV, ix + 3 + ((RPGMidlet.frameCount % 8) > 4 ? -2 : -1), iy + 3, 20);
                    g.setClip(ix + 3 + 4 + ((RPGMidlet.frameCount % 8) > 4 ? 2 : 1), iy + 3, 5, 9);
                    // The image is placed 5 pixels left of the right-hand clip, so its second
                    // 5-pixel-wide piece shows there.
                    g.drawImage(game.markerImageV, ix + 3 + 4 - 5 + ((RPGMidlet.frameCount % 8) > 4 ? 2 : 1), iy + 3, 20);
                    g.setClip(0, 0, 176, 220);
                }
            }
        }
        if (!playerDrawn) {
            game.party[0].draw(g);
        }
    }

    /**
     * ofsX is the distance from the focus to the nearer map edge, positive when the right edge is
     * nearer. With a 320-pixel map, focusX 160 gives -160, which is more than 88, so scrollX = 72.
     * focusX 300 gives 20, so scrollX is clamped to 320 - 176 = 144. A 128-pixel map always gets
     * (128 - 176) / 2 = -24, centring it.
     */
    public final void updateCamera() {
        // Centre the view on the focus point, clamped to the map edges
        int ofsX = focusX > mapWidth * tileWidth - focusX ? mapWidth * tileWidth - focusX : -focusX;
        // Vertical version using half the screen height, 110. With a 480-pixel map and focusY 40,
        // ofsY is -40, so scrollY is clamped to 0. Any map 220 pixels or shorter is centred with a
        // scrollY of zero or below.
        int ofsY = focusY > mapHeight * tileHeight - focusY ? mapHeight * tileHeight - focusY : -focusY;
        if (Math.abs(ofsX) > 88) scrollX = focusX - 88;
        else if (mapWidth * tileWidth > 176) scrollX = ofsX > 0 ? mapWidth * tileWidth - 176 : 0;
        else scrollX = (mapWidth * tileWidth - 176) / 2;
        if (Math.abs(ofsY) > 110) scrollY = focusY - 110;
        else if (mapHeight * tileHeight > 220) scrollY = ofsY > 0 ? mapHeight * tileHeight - 220 : 0;
        else scrollY = (mapHeight * tileHeight - 220) / 2;
    }
}

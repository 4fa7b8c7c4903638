/*
 * Keeps the level grid as a floor byte and a blocked flag per cell, stored row by row at index y *
 * mapWidth + x. init hands over the shared sprite array, the layout table, the view rectangle and
 * the map size, then Game.buildMap makes the arrays; fill writes rectangles and sets dirty. paint
 * redraws the cached floor image only when dirty, then draws each sprite as a box sized by its
 * layout row, scrolling so that sprite 0 stays centred.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a level: its floor, its blocked cells, and the view that draws them with the
 * sprites.
 */
public final class MapRenderer {
    static final int CELL = 16;
    private static final int[] FLOOR_COLOURS = {0xD8C8A0, 0xA8C8E0, 0xC0E0A8, 0xE0B8B8};

    /**
     * Set by every change to floor or blocked; paint rebuilds floorImage and then clears it.
     */
    static boolean dirty;
    static int mapWidth;
    static int mapHeight;
    static byte[] floor;
    static boolean[] blocked;

    private static SpriteObject[] sprites;
    /**
     * One row per sprite type; entries 2 and 3 are its width and height in cells.
     */
    private static int[][] layout;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int originX;
    private static int originY;
    private static Image floorImage;

    static void init(SpriteObject[] sprites, int[][] layout, int x, int y, int width, int height,
                     int mapWidth, int mapHeight) {
        MapRenderer.sprites = sprites;
        MapRenderer.layout = layout;
        viewLeft = x;
        viewTop = y;
        viewWidth = width;
        viewHeight = height;
        MapRenderer.mapWidth = mapWidth;
        MapRenderer.mapHeight = mapHeight;
    }

    /** The floor of a region. */
    static void addRegion(int left, int top, int right, int bottom, int value, int region) {
        fill(left, top, right, bottom, value, false);
    }

    /** Marks an area with its flag. */
    static void setRegion(int left, int top, int right, int bottom, int flag) {
        fill(left, top, right, bottom, flag, false);
    }

    /** Blocks an area (value 1) or frees it (0). */
    static void fillRegion(int left, int top, int right, int bottom, int value) {
        fill(left, top, right, bottom, -1, value != 0);
    }

    /**
     * Bounds are inclusive and clipped to the map, so parts outside are skipped; a negative value
     * writes block into blocked, any other writes its low byte into floor.
     */
    private static void fill(int left, int top, int right, int bottom, int value, boolean block) {
        for(int y = Math.max(0, top); y <= Math.min(bottom, mapHeight - 1); y++) {
            for(int x = Math.max(0, left); x <= Math.min(right, mapWidth - 1); x++) {
                if(value < 0) {
                    blocked[y * mapWidth + x] = block;
                } else {
                    floor[y * mapWidth + x] = (byte)value;
                }
            }
        }
        dirty = true;
    }

    /** The cells of sprite index become blocked. */
    static void place(int index) {
        SpriteObject sprite = sprites[index];
        int[] size = layout[sprite.attrs[0]];
        // A 2 by 1 sprite at (3, 4) blocks cells (3, 4) and (4, 4).
        fill(sprite.x, sprite.y, sprite.x + size[2] - 1, sprite.y + size[3] - 1, -1, true);
    }

    static boolean isFree(int x, int y) {
        // Cells outside the map count as not free, so the map edge stops movement.
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && !blocked[y * mapWidth + x];
    }

    /** The view back to the origin. */
    static void reset() {
        originX = 0;
        originY = 0;
    }

    /** Draws the floor and count sprites, the view following the first. */
    static void paint(Graphics g, int count, int target) {
        if(dirty || floorImage == null) {
            // At least 1 by 1 pixel, since createImage rejects a zero size for an empty map.
            floorImage = Image.createImage(Math.max(1, mapWidth * CELL), Math.max(1, mapHeight * CELL));
            Graphics fg = floorImage.getGraphics();
            for(int cell = 0; cell < floor.length; cell++) {
                int x = cell % mapWidth * CELL;
                int y = cell / mapWidth * CELL;
                // Only the low two bits of a floor value pick its colour; e.g. 5 gives the second
                // colour.
                fg.setColor(blocked[cell] ? 0x605040 : FLOOR_COLOURS[floor[cell] & 3]);
                fg.fillRect(x, y, CELL, CELL);
                fg.setColor(0x908070);
                fg.drawRect(x, y, CELL, CELL);
            }
            dirty = false;
        }
        if(count > 0) {
            originX = follow(sprites[0].x, mapWidth, viewWidth);
            originY = follow(sprites[0].y, mapHeight, viewHeight);
        }
        int left = viewLeft - originX;
        int top = viewTop - originY;
        g.drawImage(floorImage, left, top, Graphics.TOP | Graphics.LEFT);
        for(int index = 0; index < count; index++) {
            SpriteObject sprite = sprites[index];
            int[] size = layout[sprite.attrs[0]];
            int x = left + sprite.x * CELL + 2;
            int y = top + sprite.y * CELL + 2;
            // The player (type 0) is blue, done entities green, other type-27 entities orange and
            // the rest brown; each box sits 2 pixels inside its cells.
            g.setColor(sprite.attrs[0] == 0 ? 0x2040E0 : sprite.state == 4 ? 0x40A040 : sprite.attrs[0] == 27 ? 0xE08020 : 0x806050);
            g.fillRect(x, y, size[2] * CELL - 4, size[3] * CELL - 4);
            if(index == target) {
                g.setColor(0xFF0000);
                g.drawRect(x - 2, y - 2, size[2] * CELL, size[3] * CELL);
            }
        }
    }

    /**
     * Scroll offset in pixels that centres the cell, clamped between 0 and the map size minus the
     * view; e.g. cell 10 in a 30-cell map with a 176-pixel view gives 10 * 16 + 8 - 88 = 80.
     */
    private static int follow(int cell, int cells, int view) {
        int max = Math.max(0, cells * CELL - view);
        return Math.max(0, Math.min(max, cell * CELL + CELL / 2 - view / 2));
    }
}

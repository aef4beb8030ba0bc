import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frame's draw queue, the images by id and the collision helpers. The draw calls only queue
 * an entry with its depth; GameView.paint sorts order[0..count) by depths and hands each entry to
 * render. Boxes are {x, y, width, height} with y at the bottom: they reach height pixels up from y.
 */
public final class Renderer {

    private static final byte IMAGE = 0;
    private static final byte RECT = 1;
    private static final byte LINE = 3;
    private static final byte TEXT = 4;

    // The visible tiles of a 240x320 view (17 x 22) and every sprite of a busy frame.
    private static final int CAPACITY = 2048;

    public static int count;
    public static int[] order = new int[CAPACITY];
    public static int[] depths = new int[CAPACITY];
    private static final int[][] entries = new int[CAPACITY][10];
    private static final String[] texts = new String[CAPACITY];

    // Images 0-99 by number, 100 + j the tile with id j.
    private static final Image[] images = new Image[164];
    private static String[] labels;

    // Transform 0 none, 1 mirrored left-right, 2 mirrored top-bottom, 3 turned half round.
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    private static int[] queue(int kind, int depth) {
        order[count] = count;
        depths[count] = depth;
        int[] e = entries[count++];
        e[0] = kind;
        return e;
    }

    /** A region {sx, sy, w, h} of image img, placed by anchor at (x, y). */
    public static void drawSprite(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        int[] e = queue(IMAGE, depth);
        e[1] = img; e[2] = x; e[3] = y; e[4] = sx; e[5] = sy; e[6] = w; e[7] = h; e[8] = anchor; e[9] = transform;
    }

    public static void drawSprite(int img, int x, int y, int anchor, byte transform, int depth) {
        Image i = getImage(img);
        drawSprite(img, x, y, 0, 0, i.getWidth(), i.getHeight(), anchor, transform, depth);
    }

    public static void drawSprite(int img, int x, int y, byte[] region, int anchor, byte transform, int depth) {
        drawSprite(img, x, y, region[0], region[1], region[2], region[3], anchor, transform, depth);
    }

    public static void drawSprite(int img, int x, int y, short[] region, int anchor, byte transform, int depth) {
        drawSprite(img, x, y, region[0], region[1], region[2], region[3], anchor, transform, depth);
    }

    /** A line from (x1, y1) to (x2, y2); kind is 3. */
    public static void drawSprite(byte kind, int x1, int y1, int x2, int y2, int anchor, int colour, int depth) {
        int[] e = queue(LINE, depth);
        e[1] = x1; e[2] = y1; e[3] = x2; e[4] = y2; e[5] = colour;
    }

    /** A rectangle, filled or outlined, placed by anchor; kind is 1. */
    public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int colour, int depth) {
        int[] e = queue(RECT, depth);
        e[1] = x; e[2] = y; e[3] = w; e[4] = h; e[5] = fill ? 1 : 0; e[6] = anchor; e[7] = colour;
    }

    /** A string in the font that paint set; kind is 4. */
    public static void drawText(byte kind, String text, int x, int y, int anchor, int colour, int depth) {
        int[] e = queue(TEXT, depth);
        e[1] = x; e[2] = y; e[3] = anchor; e[4] = colour;
        texts[count - 1] = text;
    }

    public static void render(Graphics g, int i) {
        int[] e = entries[i];
        switch (e[0]) {
        case IMAGE:
            // A region of width or height 0 or less draws nothing (an empty health bar).
            if (e[6] > 0 && e[7] > 0) {
                g.drawRegion(getImage(e[1]), e[4], e[5], e[6], e[7], TRANSFORMS[e[9] & 3], e[2], e[3], e[8]);
            }
            break;
        case RECT:
            int x = e[1], y = e[2], w = e[3], h = e[4];
            if ((e[6] & Graphics.RIGHT) != 0) x -= w;
            else if ((e[6] & Graphics.HCENTER) != 0) x -= w / 2;
            if ((e[6] & Graphics.BOTTOM) != 0) y -= h;
            else if ((e[6] & Graphics.VCENTER) != 0) y -= h / 2;
            g.setColor(e[7]);
            if (e[5] != 0) g.fillRect(x, y, w, h);
            else g.drawRect(x, y, w, h);
            break;
        case LINE:
            g.setColor(e[5]);
            g.drawLine(e[1], e[2], e[3], e[4]);
            break;
        case TEXT:
            g.setColor(e[4]);
            g.drawString(texts[i], e[1], e[2], e[3]);
            break;
        }
    }

    /** The image with this id, loaded from the jar the first time and kept. */
    public static Image getImage(int id) {
        if (images[id] == null) {
            String name = id >= 100 ? "/tiles/" + labels[id - 100] + ".png" : "/img/" + id + ".png";
            try {
                images[id] = Image.createImage(name);
            } catch (IOException e) {
                throw new RuntimeException("missing image " + name);
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    public static void clear() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /** Tile j of the map is drawn as image 100 + j, the resource that names[j] names. The map kind is not used. */
    public static void loadLabels(String[] names, int kind) {
        labels = names;
    }

    /** Whether two boxes overlap. */
    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay - ah < by && by - bh < ay;
    }

    /** Whether the point (px, py) lies in the box. */
    public static boolean intersects(int px, int py, int bx, int by, int bw, int bh) {
        return px >= bx && px < bx + bw && py > by - bh && py <= by;
    }

    public static boolean hasFlag(short flags, byte bit) {
        return (flags & (1 << bit)) != 0;
    }

    public static int unsigned(byte b) {
        return b & 0xFF;
    }
}

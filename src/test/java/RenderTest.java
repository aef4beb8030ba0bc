/*
 * Stops the frame loop and paints the game view into a 240 by 320 image by hand. It then checks
 * single pixels against the placeholder colours: the health bar's length, the draw order of the
 * player and the HUD, and the credits corners. It also calls the Renderer's box and flag helpers
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The draw queue seen on the screen: the frame loop is stopped and the test paints the view into
 * an image as the host would, then reads its pixels (the placeholders' plain colours).
 */
public class RenderTest {

    /**
     * Plain RGB values; paint() strips the alpha byte before pixels are compared with these.
     */
    private static final int HUD = 0x3C3C3C, HEALTH = 0xE61E1E, PLAYER = 0x1E5AFF, CORNER = 0xB4B4B4;

    private static Image screen;

    @BeforeClass
    public static void stage() throws InterruptedException {
        Emu.start();
        Emu.play(0);
        // With running cleared only the test paints, and the sleep gives the loop time to stop
        // before the image exists.
        Emu.set("GameMIDlet.instance.running", false);
        Thread.sleep(300);
        screen = Image.createImage(240, 320);
    }

    private static int[] paint() {
        Emu.call("GameView.instance", "paint", screen.getGraphics());
        int[] px = new int[240 * 320];
        screen.getRGB(px, 0, 240, 0, 0, 240, 320);
        // getRGB yields ARGB, so masking to 24 bits lets pixels equal the constants; pixel (x, y)
        // sits at index y * 240 + x.
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    @Test
    public void theHealthBarShrinksWithHealthAndIsGoneAtZero() {
        Emu.set("GameView.state", 7);
        Emu.set("GameView.instance.session.player.health", 10);
        // Row 315 crosses the bar. At health 10 column 70 is red; at 5 it shows the HUD while
        // column 30 is still red; at 0 even column 10 is HUD.
        assertEquals(HEALTH, paint()[315 * 240 + 70]);
        Emu.set("GameView.instance.session.player.health", 5);
        int[] px = paint();
        assertEquals(HUD, px[315 * 240 + 70]);
        assertEquals(HEALTH, px[315 * 240 + 30]);
        Emu.set("GameView.instance.session.player.health", 0);
        assertEquals(HUD, paint()[315 * 240 + 10]);
    }

    @Test
    public void sortedByDepthTheHudCoversTheStageAndSpritesCoverTiles() {
        Emu.set("GameView.state", 7);
        Emu.set("GameView.instance.session.player.health", 10);
        Emu.set("GameView.instance.session.player.x", 117 * 16);
        Emu.set("GameView.instance.session.player.y", 287);
        Emu.call("GameView.instance.session.player", "setState", (byte) 9);
        for (int i = 0; i < 30; i++) paint(); // the camera moves at most 100 px a frame
        int[] px = paint();
        // The screen column 9 px right of the player's x and, on the next line, the row 20 px
        // above its y, both after subtracting the scroll.
        int sx = 117 * 16 + 9 - Emu.num("LevelMap.scrollX");
        int sy = 287 - 20 - Emu.num("LevelMap.scrollY");
        assertEquals("the player over the ladder", PLAYER, px[sy * 240 + sx]);
        assertEquals("the HUD over the floor", HUD, px[300 * 240 + 100]);
    }

    @Test
    public void theCreditsFrameHasItsFourCorners() {
        Emu.set("GameView.state", 6);
        int[] px = paint();
        assertEquals(CORNER, px[1 * 240 + 1]);
        assertEquals(CORNER, px[1 * 240 + 238]);
        assertEquals(CORNER, px[318 * 240 + 1]);
        assertEquals(CORNER, px[318 * 240 + 238]);
        Emu.set("GameView.state", 7);
    }

    /**
     * Two boxes, each given as x, y, width, height, where y is the bottom row and the box reaches
     * up from it.
     */
    private static boolean meet(int... box) {
        return (Boolean) Emu.call("Renderer", "intersects", box[0], box[1], box[2], box[3], box[4], box[5], box[6], box[7]);
    }

    private static boolean inside(int... p) {
        return (Boolean) Emu.call("Renderer", "intersects", p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    @Test
    public void boxesReachUpFromTheirY() {
        assertTrue("a shot at y-32 meets an enemy on the same floor", meet(100, 287, 20, 42, 90, 287 - 32, 12, 3));
        assertFalse("a box wholly above does not", meet(100, 287, 20, 42, 100, 287 - 42, 12, 3));
        assertFalse("boxes side by side do not", meet(100, 287, 20, 42, 120, 287, 20, 42));
        // Box x 100, y 100, 10 wide and 20 high. Its bottom row 100 counts, row 80 above that
        // height does not, and neither does column 110 past its width.
        assertTrue("a box's bottom row is inside", inside(105, 100, 100, 100, 10, 20));
        assertFalse("the row above its top is not", inside(105, 80, 100, 100, 10, 20));
        assertFalse("nor the column right of it", inside(110, 90, 100, 100, 10, 20));
        assertTrue("tile flag 15 is the sign bit", (Boolean) Emu.call("Renderer", "hasFlag", (short) 0x8000, (byte) 15));
    }
}

/*
 * Follows the path between stages through Emu: reaching the exit, the stage number kept for
 * continue, and the menu reached on death. Each step is checked by the GameView state it leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Between stages: the exit zone, the saved stage that "continue" loads, and death's continue menu. */
public class FlowTest {

    private static final String SCENE = "GameView.instance.session.";

    @BeforeClass
    public static void boot() {
        Emu.start();
        Emu.toMenu();
    }

    @Test
    public void theExitEndsTheStageSavesTheNextAndContinueLoadsIt() {
        Emu.play(0);
        Emu.place(2380, 287);
        // Placing the player at 2380 brings state 15 at once; loading (1) and then play (7)
        // follow, now on stage 1.
        assertEquals(15, Emu.state());
        assertTrue(Emu.until("GameView.state", 1, 40));
        assertTrue(Emu.until("GameView.state", 7, 80));
        assertEquals(1, Emu.num(SCENE + "stage"));
        Emu.key(Emu.SOFT_LEFT);
        Emu.set("GameView.selection", 3);
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.state());
        // The stage is set back to 0 so the later check shows that continue, menu row 1, loaded
        // the saved 1 and not the current value.
        Emu.set(SCENE + "stage", 0);
        Emu.set("GameView.selection", 1);
        Emu.key(Emu.FIRE);
        assertEquals(1, Emu.state());
        assertEquals("continue loads the saved stage", 1, Emu.num(SCENE + "stage"));
        assertTrue(Emu.until("GameView.state", 7, 80));
    }

    @Test
    public void deathLeadsToTheContinueMenuWhichRestartsTheStage() {
        Emu.play(3);
        Emu.set(SCENE + "player.health", 0);
        assertTrue(Emu.until("GameView.state", 15, 20));
        assertTrue(Emu.until("GameView.state", 8, 40));
        // DOWN then UP leaves the cursor on the first row, whose FIRE restarts stage 3 with health
        // 10.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertEquals(1, Emu.state());
        assertTrue(Emu.until("GameView.state", 7, 80));
        assertEquals(3, Emu.num(SCENE + "stage"));
        assertEquals(10, Emu.player("health"));
    }
}

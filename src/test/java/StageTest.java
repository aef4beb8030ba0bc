/*
 * Plays stages in one shared session, puts the player beside an object, and presses keys or lets
 * frames pass. It confirms each effect by reading scene arrays by index or the view state. Tests
 * on the same stage keep whatever earlier tests changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** What stages 1, 2, 4 and 7 hold: throwables, the gate, springs, switched platforms, the stage 1 mover, the boss and the guardian. */
public class StageTest {

    private static final String SCENE = "GameView.instance.session.";

    @BeforeClass
    public static void boot() {
        Emu.start();
    }

    private static void stage(int n) {
        // Restarts only when not already playing stage n in state 7, so consecutive tests on one
        // stage share its switches and objects.
        if (Emu.state() != 7 || Emu.num(SCENE + "stage") != n) Emu.play(n);
    }

    /**
     * True if any entry of GameScene.animations, an int array, holds the given type at index 3.
     */
    private static boolean animationOfType(int type) {
        Vector v = (Vector) Emu.get("GameScene.animations");
        for (int i = 0; i < v.size(); i++) {
            if (((int[]) v.elementAt(i))[3] == type) return true;
        }
        return false;
    }

    @Test
    public void aThrowableIsPickedUpThrownAndBreaksOnAWall() {
        stage(2);
        Emu.place(760, 383);
        Emu.set(SCENE + "player.facingLeft", false);
        Emu.key(Emu.FIRE);
        assertEquals(1, Emu.num("GameScene.throwables.0.3"));
        boolean broke = false;
        // Looks for a type 6 animation before each of up to 400 steps.
        for (int i = 0; i < 400 && !broke; i++) {
            broke = animationOfType(6);
            Emu.pause();
        }
        assertTrue("the throw breaks on the step ahead", broke);
    }

    @Test
    public void theGateSwitchOpensTheGate() {
        stage(2);
        assertTrue((Boolean) Emu.call("GameScene", "isGateBlocked", 2740, 380));
        Emu.place(2635, 143);
        Emu.hold(Emu.FIRE, 3);
        Emu.frames(8);
        assertEquals(2, Emu.num("GameScene.gates.0.2"));
        Emu.place(2700, 383);
        Emu.hold(Emu.RIGHT, 20);
        // After twenty frames of walking right from 2700, the player must be past x 2770, beyond
        // the point reported blocked at 2740.
        assertTrue("the open gate lets the player through", Emu.player("x") > 2770);
    }

    @Test
    public void aSpringBouncesThePlayerToItsPartner() {
        stage(4);
        Emu.place(1480, 447);
        Emu.key(Emu.UP);
        assertTrue(Emu.until("GameView.instance.session.player.x", 189, 40));
        assertTrue(Emu.until("GameView.instance.session.player.y", 383, 40));
    }

    @Test
    public void aSwitchMakesItsPlatformsSolid() {
        stage(4);
        Emu.place(800, 250);
        Emu.frames(4);
        // Before the switch, four frames from y 250 end below 260. Once platform 11's field 2 is
        // 0, the same drop stops at 255.
        assertTrue("open platforms let the player fall", Emu.player("y") > 260);
        Emu.place(1040, 431);
        Emu.hold(Emu.FIRE, 3);
        Emu.frames(4);
        assertEquals(0, Emu.num("GameScene.platforms.11.2"));
        Emu.place(800, 250);
        Emu.frames(4);
        assertEquals(255, Emu.player("y"));
    }

    @Test
    public void theSidewaysMoverCarriesThePlayerBothWaysWithoutDropping() {
        stage(1);
        // Starts 10 px inside mover 0 and checks y 271 on every one of 70 frames; the message
        // names the frame that dropped.
        Emu.place(Emu.num(SCENE + "camera.movers.0.0") + 10, 271);
        for (int i = 0; i < 70; i++) {
            Emu.frames(1);
            assertEquals("frame " + i, 271, Emu.player("y"));
        }
    }

    /** Waits for a lobbed bomb to land, stands before it and knocks it back. */
    private static void knockBackABomb() {
        Vector bombs = (Vector) Emu.get("GameScene.bossBullets");
        // Waits up to 120 frames for the first bomb's field 4 to equal 1, then stands 23 px (18 +
        // 5) left of its x, facing right.
        for (int i = 0; i < 120 && (bombs.isEmpty() || ((int[]) bombs.elementAt(0))[4] != 1); i++) Emu.frames(1);
        int[] bomb = (int[]) bombs.elementAt(0);
        Emu.place(bomb[0] - 18 - 5, 287);
        Emu.set(SCENE + "player.facingLeft", false);
        Emu.hold(Emu.FIRE, 3);
        Emu.frames(8);
    }

    @Test
    public void bombsKnockedBackBeatTheBossWhichLeavesAndEndsTheStage() {
        stage(1);
        Emu.set(SCENE + "player.maxHealth", 1000);
        Emu.set(SCENE + "player.health", 1000);
        knockBackABomb();
        assertEquals(5, Emu.num(SCENE + "boss.4"));
        // After one knock-back, boss field 4 reads 5. Set to 1, the next knock-back turns boss
        // field 2 to 1, then state 15, then state 1 on stage 2.
        Emu.set(SCENE + "boss.4", 1);
        knockBackABomb();
        assertEquals(1, Emu.num(SCENE + "boss.2"));
        assertTrue(Emu.until("GameView.state", 15, 60));
        assertTrue(Emu.until("GameView.state", 1, 40));
        assertEquals(2, Emu.num(SCENE + "stage"));
    }

    @Test
    public void aMannedTurretHitsTheGuardianWhichSinksAndTheGameEnds() {
        stage(7);
        Emu.set(SCENE + "player.cooldown", 1000);
        Emu.place(155, 191);
        Emu.key(Emu.FIRE);
        assertEquals(38, Emu.player("state"));
        // Puts the guardian 60 px beyond the player's x + 9, which is 224, with fields 2 to 4
        // preset so the turret shot lands. The second turret repeats this at 369.
        Emu.set(SCENE + "guardian.0", 155 + 9 + 60);
        Emu.set(SCENE + "guardian.2", 2);
        Emu.set(SCENE + "guardian.3", 0);
        Emu.set(SCENE + "guardian.4", 2);
        Emu.key(Emu.FIRE);
        Emu.frames(3);
        assertEquals(1, Emu.num(SCENE + "guardian.4"));
        assertEquals("the turret is spent", 0, Emu.num(SCENE + "turrets.1.2"));
        Emu.place(300, 191);
        Emu.key(Emu.FIRE);
        Emu.set(SCENE + "guardian.0", 300 + 9 + 60);
        Emu.set(SCENE + "guardian.2", 2);
        Emu.set(SCENE + "guardian.3", 0);
        Emu.key(Emu.FIRE);
        Emu.frames(3);
        assertEquals(4, Emu.num(SCENE + "guardian.2"));
        assertTrue(Emu.until("GameView.state", 18, 40));
        assertTrue(Emu.until("GameView.state", 2, 60));
        assertFalse(Emu.state() == 18);
    }
}

/*
 * Checks each enemy kind on stage 0. Enemy 0 is remade through its own loadCharacter and setState
 * and the player is placed beside it. Health, state and position are then read back through Emu
 * while frames run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The five enemy kinds on stage 0: their attacks, walking, hurt and death. */
public class EnemyTest {

    private static final String ENEMY = "GameView.instance.session.enemies.0.";

    @BeforeClass
    public static void stage() {
        Emu.start();
        Emu.play(0);
        // Enemy 1 goes to x 0 with no health, so only enemy 0 can hurt or block the player.
        Emu.set("GameView.instance.session.enemies.1.x", 0);
        Emu.set("GameView.instance.session.enemies.1.health", 0);
    }

    /** Enemy 0 made anew as a standing enemy of the kind, as the stage's loader makes it. */
    private static void spawn(int x, int type) {
        Emu.call("GameView.instance.session.enemies.0", "loadCharacter", x, 290, type);
        Emu.call("GameView.instance.session.enemies.0", "setState", (byte) 0);
        // Blink and cooldown are zeroed so the new enemy can act at once instead of carrying over
        // the last test's values.
        Emu.set(ENEMY + "blinkCounter", 0);
        Emu.set(ENEMY + "cooldown", 0);
    }

    /** An enemy of the kind gap pixels right of the player, facing it; returns the health the player loses. */
    private static int attack(int type, int gap) {
        // Starting from 100 makes the loss the return value: 97 left gives 3.
        Emu.set("GameView.instance.session.player.maxHealth", 100);
        Emu.set("GameView.instance.session.player.health", 100);
        Emu.set("GameView.instance.session.player.cooldown", 0);
        Emu.place(1200, 287);
        Emu.set("GameView.instance.session.player.facingLeft", false);
        spawn(1200 + 18 + gap, type);
        Emu.set(ENEMY + "facingLeft", true);
        // Waits at most 60 frames for the first loss of health, so an enemy that never hits
        // returns 0 instead of hanging.
        for (int i = 0; i < 60 && Emu.player("health") == 100; i++) Emu.frames(1);
        return 100 - Emu.player("health");
    }

    @Test
    public void theCopAndTheAlienShoot() {
        assertEquals(1, attack(0, 60));
        assertEquals(1, attack(2, 60));
    }

    @Test
    public void theBikerHitsCloseByOnItsFrameSeven() {
        assertEquals(2, attack(1, 4));
    }

    @Test
    public void theElectroLightningHitsFromAfar() {
        assertEquals(1, attack(3, 60));
    }

    @Test
    public void theBeardFiresAHeavyShot() {
        assertEquals(3, attack(4, 60));
    }

    @Test
    public void walkersTurnOrStopAtAWall() {
        Emu.place(100, 287);
        spawn(760, 3);
        Emu.set(ENEMY + "facingLeft", true);
        Emu.call("GameView.instance.session.enemies.0", "setState", (byte) 1);
        Emu.frames(15);
        // The electro enemy walking left from 760 must face right within 15 frames, while the cop
        // from the same spot must end in state 7 at x 720 or beyond.
        assertEquals("the electro enemy turns at the step", 0, Emu.num(ENEMY + "facingLeft"));
        spawn(760, 0);
        Emu.set(ENEMY + "facingLeft", true);
        Emu.call("GameView.instance.session.enemies.0", "setState", (byte) 1);
        for (int i = 0; i < 15 && Emu.num(ENEMY + "state") != 7; i++) Emu.frames(1);
        assertEquals("the cop stops at the step", 7, Emu.num(ENEMY + "state"));
        assertTrue(Emu.num(ENEMY + "x") >= 720);
    }

    @Test
    public void hurtThenDeadThenGone() {
        Emu.place(100, 287);
        spawn(900, 4);
        Emu.call("GameView.instance.session.enemies.0", "takeDamage", 3);
        Emu.frames(1);
        // Damage 3 puts the beard kind in state 5 after one frame; 5 more damage three frames
        // later ends in state 3 with blinkCounter past 10 after 15 frames.
        assertEquals(5, Emu.num(ENEMY + "state"));
        Emu.frames(3);
        Emu.call("GameView.instance.session.enemies.0", "takeDamage", 5);
        Emu.frames(15);
        assertEquals(3, Emu.num(ENEMY + "state"));
        assertTrue(Emu.num(ENEMY + "blinkCounter") > 10);
    }
}

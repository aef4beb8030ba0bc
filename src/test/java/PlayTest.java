/*
 * Plays stage 0, reached by a real new game from the main menu. The player is moved with Emu.place
 * and keys are held for set numbers of frames. The tests then assert on the player's state,
 * position, health and lane charges, on pickups and traps, and on the music players. All tests
 * share one running stage, so each places the player and resets the fields it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0 through the main menu's new game: moving, climbing, fighting and picking up. */
public class PlayTest {

    private static final String PLAYER = "GameView.instance.session.player.";

    @BeforeClass
    public static void newGame() {
        Emu.start();
        Emu.toMenu();
        Emu.key(Emu.FIRE);
        assertEquals(1, Emu.state());
        assertTrue(Emu.until("GameView.state", 10, 80));
        // The check that currentTrack minus 1 is 0 means the game music, track 1, plays once
        // loading ends.
        assertEquals(0, Emu.num("SoundManager.currentTrack") - 1);
        // FIRE is pressed up to 40 times to leave waiting state 10; after that, play (7) is
        // required.
        for (int i = 0; i < 40 && Emu.state() == 10; i++) Emu.key(Emu.FIRE);
        assertEquals(7, Emu.state());
    }

    @Test
    public void walkStopsOnReleaseAndTheCameraFollows() {
        Emu.place(300, 287);
        Emu.press(Emu.RIGHT);
        Emu.frames(15);
        assertEquals(21, Emu.player("state"));
        Emu.release(Emu.RIGHT);
        Emu.frames(2);
        assertEquals(9, Emu.player("state"));
        int x = Emu.player("x");
        assertTrue(x > 360);
        // Example: x 370 gives scrollX 279, that is x + 9 - 100.
        assertEquals("facing right keeps 140 px of view ahead", x + 9 - 100, Emu.num("LevelMap.scrollX"));
    }

    @Test
    public void jumpRisesAndLandsOnTheFloor() {
        Emu.place(200, 287);
        Emu.key(Emu.UP);
        assertTrue(Emu.player("y") < 287);
        Emu.frames(15);
        assertEquals(287, Emu.player("y"));
    }

    @Test
    public void crouchThenRollForward() {
        Emu.place(200, 287);
        Emu.key(Emu.DOWN);
        assertEquals(4, Emu.player("state"));
        // Crouching (state 4) lowers the height to 30; the roll must then carry x past 250 within
        // ten frames.
        assertEquals(30, Emu.player("height"));
        Emu.key(Emu.RIGHT);
        Emu.frames(8);
        assertTrue(Emu.player("x") > 250);
    }

    @Test
    public void fallOffTheStepBackToTheFloor() {
        // y 255 is the step's top, the height the climb test reaches; walking right off it for 6
        // frames must land the player on 287 within 10 more.
        Emu.place(700, 255);
        Emu.hold(Emu.RIGHT, 6);
        Emu.frames(10);
        assertEquals(287, Emu.player("y"));
    }

    @Test
    public void climbTheLedgeStep() {
        Emu.place(600, 287);
        Emu.hold(Emu.RIGHT, 5);
        Emu.key(Emu.UP);
        Emu.frames(6);
        // From 600, five frames of walking right reach the step; UP then lifts the feet to 255 and
        // x to at least 639.
        assertEquals(255, Emu.player("y"));
        assertTrue(Emu.player("x") >= 639);
    }

    @Test
    public void ladderUpThenDown() {
        // UP here starts the ladder state 20. Forty frames up reach above y 176, and forty frames
        // down return to the floor and standing state 9.
        Emu.place(117 * 16 + 8 - 9, 287);
        Emu.key(Emu.UP);
        assertEquals(20, Emu.player("state"));
        Emu.hold(Emu.UP, 40);
        assertTrue(Emu.player("y") < 176);
        Emu.hold(Emu.DOWN, 40);
        assertEquals(287, Emu.player("y"));
        assertEquals(9, Emu.player("state"));
    }

    private static final String SCENE = "GameView.instance.session.";

    /** Puts enemy 0 idle at x on the floor, facing the player, and the others far away. */
    private static void enemyAt(int x, int type) {
        Emu.call(SCENE + "enemies.0", "loadCharacter", x, 290, type);
        Emu.set(SCENE + "enemies.0.facingLeft", true);
        Emu.set(SCENE + "enemies.1.x", 0);
        Emu.set(SCENE + "enemies.1.health", 0);
    }

    @Test
    public void meleeNextToAnEnemyKnocksItDown() {
        Emu.place(470, 287);
        Emu.set(PLAYER + "facingLeft", false);
        enemyAt(470 + 18 + 4, 0);
        // A hold of 3 frames, a release frame and 4 more frames, eight in all, must leave the cop
        // at a 4-pixel gap with health 2.
        Emu.hold(Emu.FIRE, 3);
        Emu.frames(4);
        assertEquals(2, Emu.num(SCENE + "enemies.0.health"));
    }

    @Test
    public void shotsHitAnEnemyOnTheSameFloorAndSpendLaneCharge() {
        Emu.place(300, 287);
        Emu.set(PLAYER + "facingLeft", false);
        enemyAt(300 + 120, 0);
        // A cooldown of 1000 keeps the enemy from acting while the first burst only has to spend
        // lane 1's 5 charges.
        Emu.set(SCENE + "enemies.0.cooldown", 1000);
        Emu.set(PLAYER + "lane", 1);
        Emu.set("Player.laneCharges.1", 5);
        Emu.hold(Emu.FIRE, 12);
        assertTrue(Emu.num("Player.laneCharges.1") < 5);
        Emu.set(SCENE + "enemies.0.cooldown", 0);
        Emu.hold(Emu.FIRE, 8);
        Emu.frames(8);
        assertTrue(Emu.num(SCENE + "enemies.0.health") < 3);
        Object enemies = Emu.get(SCENE + "enemies");
        // With enemies set to null, 10 frames of fire must still spend more than one charge; the
        // table is put back for the later tests.
        Emu.set(SCENE + "enemies", null);
        Emu.set(PLAYER + "lane", 1);
        Emu.set("Player.laneCharges.1", 5);
        Emu.hold(Emu.FIRE, 10);
        Emu.set(SCENE + "enemies", enemies);
        assertTrue("a stage without an enemy table keeps shooting", Emu.num("Player.laneCharges.1") < 4);
    }

    @Test
    public void crouchedAndLadderShootingAndTheLaneSwitch() {
        Emu.set(PLAYER + "lane", 0);
        Emu.place(200, 287);
        Emu.key(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.frames(2);
        assertEquals(33, Emu.player("state"));
        Emu.release(Emu.FIRE);
        Emu.frames(6);
        Emu.place(117 * 16 + 8 - 9, 287);
        Emu.key(Emu.UP);
        Emu.hold(Emu.UP, 4);
        Emu.press(Emu.FIRE);
        Emu.frames(2);
        assertEquals(34, Emu.player("state"));
        Emu.release(Emu.FIRE);
        Emu.frames(6);
        Emu.place(200, 287);
        Emu.set("Player.laneCharges.2", 30);
        Emu.set("Player.laneCharges.1", 0);
        Emu.set("Player.laneCharges.3", 0);
        // With lanes 1 and 3 empty and lane 2 at 30, STAR must select lane 2.
        Emu.key(Emu.STAR);
        assertEquals(2, Emu.player("lane"));
    }

    @Test
    public void pickUpsRefillEnergyChargeALaneAndCountCoins() {
        // Entry 3 of each of the seven pickups is zeroed so that all can be taken again, whatever
        // earlier tests took. The same is done for pickup 1 before its second visit.
        for (int i = 0; i < 7; i++) Emu.set("GameScene.pickups." + i + ".3", 0);
        Emu.set(PLAYER + "health", 4);
        Emu.place(300, 287);
        // Health 4 refills to 10 at 300. At 560, lane 1 goes from 0 to 30 and becomes the current
        // lane, and at 800 one coin is added.
        assertEquals(10, Emu.player("health"));
        Emu.set("Player.laneCharges.1", 0);
        Emu.place(560, 287);
        assertEquals(30, Emu.num("Player.laneCharges.1"));
        assertEquals(1, Emu.player("lane"));
        int coins = Emu.num(SCENE + "coins");
        Emu.place(800, 287);
        assertEquals(coins + 1, Emu.num(SCENE + "coins"));
        Emu.set("GameScene.pickups.1.3", 0);
        Emu.set("Player.laneCharges.1", 99);
        Emu.place(560, 287);
        assertEquals("a full lane stays full", 99, Emu.num("Player.laneCharges.1"));
    }

    @Test
    public void trapsBlastWhenTouched() {
        Emu.set(PLAYER + "health", 10);
        Emu.set(PLAYER + "cooldown", 0);
        Emu.place(2095, 287);
        // Touching the trap at 2095 sets trap 1's entry 3 to 3 at once and costs health within 2
        // frames. Trap 0, reached from 1945 to 1800, shows 1 first and 3 twelve frames later.
        assertEquals(3, Emu.num(SCENE + "traps.1.3"));
        Emu.frames(2);
        assertTrue(Emu.player("health") < 10);
        Emu.place(1945, 287);
        Emu.place(1800, 287);
        assertEquals(1, Emu.num(SCENE + "traps.0.3"));
        Emu.frames(12);
        assertEquals(3, Emu.num(SCENE + "traps.0.3"));
    }

    @Test
    public void theMovingPlatformCarriesThePlayer() {
        // The player is placed 10 pixels into mover 0 and 1 pixel above its y. After 30 frames the
        // feet must sit within 6 of that height, yet must have moved.
        Emu.place(Emu.num(SCENE + "camera.movers.0.0") + 10, Emu.num(SCENE + "camera.movers.0.1") - 1);
        int y = Emu.player("y");
        Emu.frames(30);
        assertEquals(Emu.num(SCENE + "camera.movers.0.1") - 1, Emu.player("y"), 6);
        assertTrue(Emu.player("y") != y);
    }

    @Test
    public void aSolidPropBlocks() {
        Emu.place(1590, 95);
        Emu.hold(Emu.LEFT, 10);
        // From 1590 at y 95, ten frames of LEFT must leave x at 1568 or more, at the same height.
        assertTrue(Emu.player("x") >= 1568);
        assertEquals(95, Emu.player("y"));
    }

    @Test
    public void pauseAndOptionsResume() {
        Emu.place(200, 287);
        Emu.key(Emu.SOFT_RIGHT);
        // SOFT_RIGHT pauses (state 9) and stops track 1; a second SOFT_RIGHT resumes play and the
        // music. SOFT_LEFT then opens state 3, which FIRE leaves.
        assertEquals(9, Emu.state());
        assertTrue(MenuTest.track(1).getState() != javax.microedition.media.Player.STARTED);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(7, Emu.state());
        assertEquals(javax.microedition.media.Player.STARTED, MenuTest.track(1).getState());
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(3, Emu.state());
        Emu.key(Emu.FIRE);
        assertEquals(7, Emu.state());
    }

    @Test
    public void anInterruptionWaitsForAKeyAndRestartsTheMusic() {
        Display display = Display.getDisplay(Emu.midlet);
        Object view = display.getCurrent();
        // Showing another Displayable puts the game in state 50, and it stays there after the view
        // returns. The first key, here DOWN, resumes play and restarts track 1.
        display.setCurrent(new Form("call"));
        Emu.frames(3);
        assertEquals(50, Emu.state());
        display.setCurrent((javax.microedition.lcdui.Displayable) view);
        Emu.frames(3);
        assertEquals(50, Emu.state());
        assertTrue(MenuTest.track(1).getState() != javax.microedition.media.Player.STARTED);
        Emu.key(Emu.DOWN);
        assertEquals(7, Emu.state());
        assertEquals(javax.microedition.media.Player.STARTED, MenuTest.track(1).getState());
    }
}

/*
 * Drives the screens before play by setting GameView's state and selection directly, pressing keys
 * through Emu and checking the state reached. SoundManager's private players are read to see which
 * music runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens before play: the start chain, the main menu and what it opens, and the music. */
public class MenuTest {

    @BeforeClass
    public static void boot() {
        Emu.start();
        Emu.toMenu();
    }

    /**
     * The tracks array is private and is read by reflection; Player.getState tells STARTED from
     * stopped.
     */
    static Player track(int n) {
        return (Player) Array.get(Emu.get("SoundManager.tracks"), n);
    }

    private static void menu(int row) {
        // Jumping straight to state 2 and a row, then waiting one frame, keeps each test free of
        // whatever screen the last test left.
        Emu.set("GameView.state", 2);
        Emu.set("GameView.selection", row);
        Emu.frames(1);
    }

    @Test
    public void menuCursorWrapsOverSevenRows() {
        menu(0);
        Emu.key(Emu.UP);
        // Seven rows, 0 to 6: UP from 0 wraps to 6, and DOWN from 6 wraps back to 0.
        assertEquals(6, Emu.num("GameView.selection"));
        Emu.key(Emu.DOWN);
        assertEquals(0, Emu.num("GameView.selection"));
    }

    @Test
    public void helpTurnsThreePagesAndGoesBack() {
        menu(2);
        Emu.key(Emu.FIRE);
        assertEquals(5, Emu.state());
        // Three RIGHT presses from page 0 stop at page 2, so the last page does not wrap.
        for (int i = 0; i < 3; i++) Emu.key(Emu.RIGHT);
        assertEquals(2, Emu.num("GameView.selection"));
        Emu.key(Emu.LEFT);
        assertEquals(1, Emu.num("GameView.selection"));
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.state());
    }

    @Test
    public void settingsTurnTheMusicOffAndOn() {
        Emu.set("SoundManager.enabled", true);
        Emu.call("SoundManager", "play", 0);
        menu(4);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.state());
        // In settings (state 4) each FIRE flips SoundManager.enabled: off stops track 0, and on
        // again starts it.
        Emu.key(Emu.FIRE);
        assertFalse((Boolean) Emu.get("SoundManager.enabled"));
        assertTrue(track(0).getState() != Player.STARTED);
        Emu.key(Emu.FIRE);
        assertEquals(Player.STARTED, track(0).getState());
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.state());
    }

    @Test
    public void noSoundPlaysNothingUntilSettingsTurnItOn() {
        Emu.call("SoundManager", "stop");
        Emu.set("SoundManager.currentTrack", -1);
        Emu.set("GameView.state", 19);
        Emu.key(Emu.SOFT_RIGHT);
        assertFalse((Boolean) Emu.get("SoundManager.enabled"));
        // With sound refused at the prompt (state 19 answered by SOFT_RIGHT), play returns before
        // stopping anything or recording the track, so currentTrack stays -1.
        Emu.call("SoundManager", "play", 0);
        assertEquals(-1, Emu.num("SoundManager.currentTrack"));
        assertTrue(track(0).getState() != Player.STARTED);
    }

    @Test
    public void creditsShowAndGoBack() {
        menu(5);
        Emu.key(Emu.FIRE);
        assertEquals(6, Emu.state());
        Emu.frames(2);
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.state());
    }

    @Test
    public void exitScreenGoesBackToTheMenuOrOnToTheLastScreen() {
        menu(6);
        Emu.key(Emu.FIRE);
        assertEquals(20, Emu.state());
        Emu.frames(2);
        // From the exit screen SOFT_LEFT returns to the menu, and SOFT_RIGHT leads to state 21, by
        // which point the logo is loaded.
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(2, Emu.state());
        menu(6);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(21, Emu.state());
        assertNotNull(Emu.get("TouchTitleScreen.logo"));
        Emu.frames(2);
    }
}

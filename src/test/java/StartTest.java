/*
 * Walks start-up from state 19 through the sound prompt and two logos that advance without input,
 * to the title with music and then menu state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void startLeadsFromTheSoundPromptThroughBothLogosToTheMenuWithMusic() {
        Emu.start();
        assertEquals(19, Emu.state());
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(-3, Emu.state());
        assertTrue("the second logo follows the first by itself", Emu.until("GameView.state", -1, 30));
        assertTrue("the title follows the second logo by itself", Emu.until("GameView.state", 0, 30));
        // The title must have started track 0: both the current track index and the player's
        // STARTED state are checked.
        assertEquals(0, Emu.num("SoundManager.currentTrack"));
        assertEquals(Player.STARTED, MenuTest.track(0).getState());
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.state());
    }

}

/*
 * Captures standard output to see whether the headless host printed the link, first from a menu
 * entry and then from a soft key on a later screen. It then presses SOFT_RIGHT and checks that the
 * frame loop stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The more-games link (the headless host prints the URL it is asked to open and answers false) and quitting. */
public class QuitTest {

    /**
     * Advances at most 100 frames, one per miss, until the captured text contains the link. It
     * searches the whole buffer, so anything printed earlier also counts.
     */
    private static boolean linkRequested(ByteArrayOutputStream out) {
        for (int i = 0; i < 100; i++) {
            if (out.toString().contains((String) Emu.get("TouchTitleScreen.LINK"))) return true;
            Emu.frames(1);
        }
        return false;
    }

    @Test
    public void linkFromTheMenuAndTheLastScreenThenQuit() {
        Emu.start();
        Emu.toMenu();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Emu.set("GameView.selection", 3);
            Emu.key(Emu.FIRE);
            assertTrue(linkRequested(out));
            assertEquals("the platform needs no quit, so the menu stays", 2, Emu.state());
            // Empties the buffer so the second check needs a fresh print.
            out.reset();
            Emu.set("GameView.selection", 6);
            Emu.key(Emu.FIRE);
            Emu.key(Emu.SOFT_RIGHT);
            assertEquals(21, Emu.state());
            Emu.key(Emu.SOFT_LEFT);
            assertTrue(linkRequested(out));
        } finally {
            System.setOut(old);
        }
        // Waits up to 3000 ms for the running flag to clear, yielding between reads.
        Emu.press(Emu.SOFT_RIGHT);
        long end = System.currentTimeMillis() + 3000;
        while ((Boolean) Emu.get("GameMIDlet.instance.running") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertFalse("the frame loop ends with the MIDlet", (Boolean) Emu.get("GameMIDlet.instance.running"));
    }
}

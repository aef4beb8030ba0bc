import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.io.ConnectionNotFoundException;

/** The exit screen (state 20), the last screen with the studio's logo (state 21) and the link to more games. */
public final class TouchTitleScreen {

    public static final String LINK = "http://studio.example/games";

    public static Image logo;

    public static void drawScreen(Graphics g, boolean last) {
        // The logo is no numbered image, so it and the background go straight to g, under the queue.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (last) {
            if (logo != null) {
                g.drawImage(logo, 120, 140, Graphics.HCENTER | Graphics.VCENTER);
            }
            Renderer.drawText((byte) 4, "Больше игр", 10, 314, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 1);
            Renderer.drawText((byte) 4, "Выход", 230, 314, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 1);
        } else {
            Renderer.drawText((byte) 4, "Выйти из игры?", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            Renderer.drawText((byte) 4, "Назад", 10, 314, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 1);
            Renderer.drawText((byte) 4, "Далее", 230, 314, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 1);
        }
    }

    /** Asks the platform to open the link; true when the MIDlet must quit first. */
    public static boolean openLink() {
        try {
            return GameMIDlet.instance.platformRequest(LINK);
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }
}

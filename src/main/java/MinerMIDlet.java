/*
 * Hosts the game canvas: starting shows it and starts its frame loop, while pausing or destroying
 * stops the loop, and exitGame stops it before telling the platform the app is done.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MinerMIDlet extends MIDlet {
    private GameCanvas game = new GameCanvas(this, Display.getDisplay(this));

    public void startApp() {
        Display.getDisplay(this).setCurrent(game);
        game.startLoop();
    }

    public void pauseApp() {
        game.stopLoop();
    }

    public void destroyApp(boolean unconditional) {
        game.stopLoop();
    }

    void exitGame() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Returns null when loading raises an IOException.
     */
    static Image loadImage(String resource) {
        Image image = null;
        try
        {
            image = Image.createImage(resource);
        }
        catch (IOException e) {}

        return image;
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MinerMIDlet once per test JVM in MicroEmulator's headless mode, then stops its frame loop
 * so that tests drive the canvas frame by frame, as GameCanvas.run does.
 */
final class Emulator {
    static GameCanvas canvas;
    static GameBoard world;
    static Image screen;

    static synchronized void start() throws Exception {
        if (canvas != null) return;
        Headless.main(new String[] {"--appclassloader", "system", "MinerMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (canvas == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            else
                Thread.sleep(50);
        }
        world = (GameBoard) get(canvas, "world");
        // The loop has run once it leaves the intro setup state; then the tests take over.
        while (world.stateCode == -20 && System.currentTimeMillis() < end) Thread.sleep(20);
        canvas.stopLoop();
        Thread.sleep(300);
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /** One frame of the loop: the private updateState, then paint. */
    static void frame() throws Exception {
        Method update = GameCanvas.class.getDeclaredMethod("updateState");
        update.setAccessible(true);
        update.invoke(canvas);
        canvas.paint(screen.getGraphics());
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) frame();
    }

    /** Holds a key for one frame and releases it. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

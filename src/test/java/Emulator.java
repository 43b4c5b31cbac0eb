import java.io.ByteArrayInputStream;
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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, STAR = 42, SOFT_LEFT = -6,
        SOFT_RIGHT = -7;
    /** Board characters and the terrain and cell each stands for; S is the miner's start. */
    private static final String KINDS = "#.S:*ubsmEoBM";
    private static final int[] CELLS = {0, 0, 0, 1, 2, 11, 19, 27, 35, 43, 48, 50, 100};

    private static Method updateState;
    static GameCanvas canvas;
    static GameBoard world;
    static Image screen;

    static synchronized GameBoard start() throws Exception {
        if (canvas != null) return world;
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
        updateState = GameCanvas.class.getDeclaredMethod("updateState");
        updateState.setAccessible(true);
        // The loop has run once it leaves the intro setup state; then the tests take over.
        while (world.stateCode == -20 && System.currentTimeMillis() < end) Thread.sleep(20);
        canvas.stopLoop();
        Thread.sleep(300);
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        return world;
    }

    /** One frame of the loop: the private updateState, then paint. */
    static void frame() throws Exception {
        updateState.invoke(canvas);
        canvas.paint(screen.getGraphics());
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) frame();
    }

    /** Runs frames until the game is in the given state, at most the given number. */
    static void until(int stateCode, int most) throws Exception {
        for (int i = 0; i < most && world.stateCode != stateCode; i++) frame();
    }

    /** Holds a key for one frame, then lets one frame pass with it released. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Opens the menu as the game does after the intro, with the cursor on New game. */
    static void menu() throws Exception {
        world.stateCode = -2;
        until(0, 30);
        frame();
        world.menuIndex = 0;
    }

    /** Sets a board, as rows of KINDS, into the running game and plays it past the ready phase. */
    static void play(String... rows) throws Exception {
        byte[] data = new byte[2 * rows.length * rows[0].length() + 4];
        int i = 0;
        data[i++] = (byte) rows[0].length();
        data[i++] = (byte) rows.length;
        for (int layer = 0; layer < 2; layer++)
            for (int col = 0; col < rows[0].length(); col++)
                for (String row : rows) {
                    char kind = row.charAt(col);
                    data[i++] = (byte) (layer == 0 ? (kind == '#' ? 0 : 3) : CELLS[KINDS.indexOf(kind)]);
                }
        for (int row = 0; row < rows.length; row++)
            if (rows[row].indexOf('S') >= 0) {
                data[i++] = (byte) rows[row].indexOf('S');
                data[i] = (byte) row;
            }
        world.resetLevel();
        Method load = GameBoard.class.getDeclaredMethod("loadBoard", java.io.InputStream.class);
        load.setAccessible(true);
        load.invoke(world, new ByteArrayInputStream(data));
        world.stateCode = 4;
        world.frameTimer = 31;
        frame();
    }

    /** Holds a direction key until the miner has gone the given cells, or would have. */
    static void walk(int keyCode, int cells) throws Exception {
        canvas.keyPressed(keyCode);
        frames(cells * 12 / world.player.step);
        canvas.keyReleased(keyCode);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, canvas.offsetX + x, canvas.offsetY + y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}

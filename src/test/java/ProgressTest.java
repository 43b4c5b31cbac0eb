/*
 * Checks stored progress and the last level. Values saved through saveSettings are read back by a
 * newly built GameBoard, and Continue (menu item 1) opens that level with those lives. The exit of
 * level 21 leads to an end scene (state 12) instead of the next level, and a key returns to the
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    static final int END = 0x8C6428;
    GameBoard world;

    @Before
    public void start() throws Exception {
        world = Emulator.start();
    }

    @Test
    public void continueOpensTheStoredLevelWithTheStoredLivesAfterARestartToo() throws Exception {
        world.settings[0] = 7;
        world.settings[1] = 2;
        world.saveSettings();
        // A new GameBoard reads the saved bytes, which stands in for a restart of the game.
        GameBoard restarted = new GameBoard();
        assertEquals(7, restarted.settings[0]);
        assertEquals(2, restarted.settings[1]);
        Emulator.menu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.until(3, 20);
        assertEquals(3, world.stateCode);
        assertEquals(7, world.level);
        assertEquals(2, world.player.lives);
    }

    @Test
    public void theExitOfLevel21LeadsToTheEndSceneAndAKeyToTheMenu() throws Exception {
        // Reaching the exit on level 21 must lead to state 9 or later rather than the next level;
        // the end scene's colour is then checked at the centre.
        world.level = 21;
        Emulator.play(
            "#####",
            "#S*E#",
            "#:::#",
            "#####");
        Emulator.walk(Emulator.RIGHT, 2);
        assertTrue("not the next level", world.stateCode >= 9);
        Emulator.until(12, 40);
        assertEquals(12, world.stateCode);
        Emulator.frame();
        assertEquals(END, Emulator.pixel(64, 64));
        Emulator.press(Emulator.FIRE);
        Emulator.until(0, 40);
        assertEquals(0, world.stateCode);
    }
}

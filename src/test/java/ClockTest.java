/*
 * Checks the level timer and the pause on a small board loaded by Emulator.play. The first test
 * sets frameTimer directly and reads back timeCounter and screen pixels, showing that the bar on
 * screen gets shorter and that the miner dies when time runs out. The second test shows that STAR
 * is ignored early in a level. Once STAR pauses the game, the timer and the miner's movement both
 * freeze until STAR is pressed again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ClockTest {
    /**
     * Emulator.pixel masks each read to 24-bit RGB, so these colours carry no alpha byte.
     */
    static final int BAR = 0x00C8C8, TIME = 0xFF8080, PAUSE = 0x80FFFF;
    GameBoard world;

    @Before
    public void start() throws Exception {
        // Emulator.start reuses one running game for every test. Emulator.play then replaces the
        // board, sets state 4 and frameTimer 31, and runs one frame.
        world = Emulator.start();
        Emulator.play(
            "#####",
            "#S..#",
            "#:::#",
            "#####");
    }

    @Test
    public void theBarShrinksAndAtItsEndTheMinerDiesWithTheTimeOverlay() throws Exception {
        assertEquals(BAR, Emulator.pixel(124, 4));
        world.frameTimer = 1200;
        Emulator.frame();
        assertEquals(30, world.timeCounter);
        // The far end of the bar at x 124 is no longer drawn, while x 90 still is.
        assertFalse(BAR == Emulator.pixel(124, 4));
        assertEquals(BAR, Emulator.pixel(90, 4));
        // The miner is still alive 9 frames after 2310 and dead 2 frames later, which pins the
        // time limit within two frames.
        world.frameTimer = 2310;
        Emulator.frames(9);
        assertTrue(world.player.alive);
        Emulator.frames(2);
        assertFalse(world.player.alive);
        assertEquals(TIME, Emulator.pixel(39, 62));
    }

    @Test
    public void starPausesAndResumesAndTheRightSoftKeyLeavesForTheMenu() throws Exception {
        world.frameTimer = 20;
        Emulator.press(Emulator.STAR);
        // With frameTimer at 20, the STAR press is not honoured.
        assertFalse("not in the first 30 frames", world.paused);
        world.frameTimer = 40;
        Emulator.press(Emulator.STAR);
        assertTrue(world.paused);
        assertEquals(PAUSE, Emulator.pixel(47, 62));
        short time = world.frameTimer;
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(time, world.frameTimer);
        // The miner starts in column 1, and a column is 12 wide, so posX 12 means the walk did not
        // move him.
        assertEquals(12, world.player.posX);
        Emulator.press(Emulator.STAR);
        assertFalse(world.paused);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(24, world.player.posX);
        Emulator.press(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT leaves the level; up to 30 frames are allowed for the game to reach state 0.
        Emulator.until(0, 30);
        assertEquals(0, world.stateCode);
    }
}

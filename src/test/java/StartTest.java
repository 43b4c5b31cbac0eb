/*
 * Sets the state back to -20 to replay the intro, then counts frames until the menu opens. With no
 * key pressed, that takes more than 80 frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introShowsThenTheMenuOpensAfter80Frames() throws Exception {
        GameBoard world = Emulator.start();
        world.stateCode = -20;
        Emulator.frames(3);
        assertTrue("intro", world.stateCode >= -19 && world.stateCode <= -18);
        int frames = 0;
        while (world.stateCode != 0 && frames++ < 200) Emulator.frame();
        assertEquals(0, world.stateCode);
        assertTrue("no key, so the timer ran out: " + frames, frames > 80);
    }
}

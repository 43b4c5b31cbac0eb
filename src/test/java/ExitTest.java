/*
 * Opens the menu, moves the cursor down three times to the fourth item and presses FIRE. The test
 * then expects state 99 and no current MinerMIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitInTheMenuEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.menu();
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(99, Emulator.world.stateCode);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MinerMIDlet);
    }
}

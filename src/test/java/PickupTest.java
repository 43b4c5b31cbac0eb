/*
 * Walks the miner right over the four pickups in turn and checks the effect of each. 'b' turns the
 * bomb below into a rock, 'u' sets stepDirection to -1 so the rock rises, 's' raises the step to
 * 3, and 'm' removes the monster and leaves a gem. The miner ends in column 5 (posX 60).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    @Test
    public void theFourPickupsStopBombsTurnGravitySpeedUpAndTurnMonstersToGems() throws Exception {
        GameBoard world = Emulator.start();
        Emulator.play(
            "#######",
            "#Sbusm#",
            "#B::::#",
            "#:::M:#",
            "#######");
        Emulator.walk(Emulator.RIGHT, 1);
        assertTrue("the bomb is a rock", world.cells[1][2] == 48 || world.cells[1][2] == 49);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(-1, world.stepDirection);
        Emulator.frames(6);
        assertTrue("the rock fell up", world.cells[1][1] >= 48);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(3, world.player.step);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(60, world.player.posX);
        assertFalse(((Actor[]) Emulator.get(world, "enemies"))[0].active);
        assertTrue(world.cells[4][3] >= 2 && world.cells[4][3] <= 10);
        assertEquals(1, world.gemCount);
        assertTrue(world.player.alive);
    }
}

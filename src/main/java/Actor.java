/**
 * Holds a sprite's position, facing, animation frame and active and hit flags.
 */
public class Actor {
    public short x = 0;
    public short y = 0;
    public boolean active = false;
    public byte direction = 0;
    public byte frame = 0;
    public boolean hit = false;
}

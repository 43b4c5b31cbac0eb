/**
 * Plain holder of game values; every field is public and starts at zero or false.
 */
public class Actor {
    public short coins = 0;
    public short highScore = 0;
    public boolean paused = false;
    public byte level = 0;
    public byte stage = 0;
    public boolean muted = false;
}

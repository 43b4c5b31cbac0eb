import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of 12x12 tiles drawn by frame index.
 *
 */
public class SpriteSheet implements SpriteIndex {
    private Image image;

    /* initialize image dependent on resource string */

    public SpriteSheet(String resource) {image = MinerMIDlet.loadImage(resource);}

    /**
     * Frame n sits 12n pixels into the strip, so frame 3 starts at pixel 36. The clip shows one
     * cell, then resets to the 128 square.
     */
    public void draw(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, SPRITE_SIZE_12, SPRITE_SIZE_12);
        g.drawImage(image, x - SPRITE_SIZE_12 * frame, y, 0);
        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }
}

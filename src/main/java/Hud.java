/*
 * Draws numbers and a level label from the font strip. Each glyph is shown through a clip window 6
 * pixels wide and 7 high, with the strip shifted left by 6 pixels per digit value so only that
 * glyph shows. Every draw ends by resetting the clip to the full 128-pixel screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers with the bitmap font.
 * 
 */
public class Hud implements SpriteIndex {
    private Image fontImage;

    public Hud() {fontImage = MinerMIDlet.loadImage("/font1.png");}

    /**
     * Hundreds and tens appear only once the number reaches 100 or 10, unless alwaysShow is set.
     * For example, 47 draws 4 at x and 7 at x+6, while with alwaysShow it draws 0, 4 and 7 at x,
     * x+6 and x+12.
     */
    public void drawNumber(int x, int y, int number, Graphics g, boolean alwaysShow) {
        int showOffsetX = 0;
        int showHundreds = 0;

        if ((number >= 100) || alwaysShow)
        {
            showHundreds = number / 100;
            g.setClip(x + showOffsetX, y, SPRITE_SIZE_12 / 2, SPRITE_SIZE_10 - 3);
            g.drawImage(fontImage, x + showOffsetX - SPRITE_SIZE_12 / 2 * showHundreds, y, 0);
            showOffsetX += SPRITE_SIZE_12 / 2;
        }

        if ((number >= 10) || alwaysShow)
        {
            // Taking off the hundreds keeps this digit between 0 and 9, so 347 gives 34 - 30 = 4.
            int showTens = (number / 10) - (showHundreds * 10);
            g.setClip(x + showOffsetX, y, SPRITE_SIZE_12 / 2, SPRITE_SIZE_10 - 3);
            g.drawImage(fontImage, x + showOffsetX - SPRITE_SIZE_12 / 2 * showTens, y, 0);
            showOffsetX += SPRITE_SIZE_12 / 2;
        }

        int ones = number - (number / 10) * 10;
        g.setClip(x + showOffsetX, y, SPRITE_SIZE_12 / 2, SPRITE_SIZE_10 - 3);
        g.drawImage(fontImage, x + showOffsetX - SPRITE_SIZE_12 / 2 * ones, y, 0);
        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }

    /**
     * Draws a 26-pixel label cut from the strip starting 60 pixels in, then two digits from x+26.
     * For example, 12 draws glyph 1 at x+26 and glyph 2 at x+32.
     */
    public void drawLevel(int x, int y, int number, Graphics g) {
        g.setClip(x, y, SPRITE_SIZE_12 * 2 + SMALL_STEP_2, SPRITE_SIZE_10 - 3);
        g.drawImage(fontImage, x - SPRITE_SIZE_12 * 5, y, 0);
        g.setClip(x + SPRITE_SIZE_12 * 2 + SMALL_STEP_2, y, SPRITE_SIZE_12 / 2, SPRITE_SIZE_10 - 3);
        g.drawImage(fontImage, x - SPRITE_SIZE_12 * 5, y, 0);

        g.setClip(x + SPRITE_SIZE_12 * 2 + SMALL_STEP_2, y, SPRITE_SIZE_12 / 2, SPRITE_SIZE_10 - 3);
        g.drawImage(fontImage, x + SPRITE_SIZE_12 * 2 + SMALL_STEP_2 - SPRITE_SIZE_12 / 2 * (number / 10), y, 0);
        g.setClip(x + SPRITE_SIZE_12 * 2 + SMALL_STEP_2 + SPRITE_SIZE_12 / 2, y, SPRITE_SIZE_12 / 2, SPRITE_SIZE_10 - 3);
        int ones = number - (number / 10) * 10;
        g.drawImage(fontImage, x + SPRITE_SIZE_12 * 2 + SMALL_STEP_2 + SPRITE_SIZE_12 / 2 - SPRITE_SIZE_12 / 2 * ones, y, 0);

        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }
}

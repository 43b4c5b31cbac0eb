import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main character controlled by the local user.
 *
 */
public class Player implements SpriteIndex {
    private Image image;
    public byte animFrame = 0;  // animation frame, 0 to 7
    public byte dir = 3;    // direction: 0 left, 1 right, 2 up, 3 down
    public short posX = 36; // horizontal pixel position
    public short posY = 36; // vertical pixel position
    public byte lives = 3;
    public byte step = 2;   // pixels moved per step
    public boolean alive = true;
    public boolean movingLeft = false;
    public boolean movingRight = false;
    public boolean movingUp = false;
    public boolean movingDown = false;
    public boolean firing = false;
    public short tileX = 0;         // column nearest to the actor position
    public short tileY = 0;         // row nearest to the actor position
    public short cellX = 0;         // column of actor left edge
    public short cellY = 0;         // row of actor top edge
    public short offsetX = 0;       // horizontal offset within current cell
    public short offsetY = 0;       // vertical offset within current cell

    /* load the player sprite sheet */

    public Player() {image = MinerMIDlet.loadImage("/chlap.png");}

    /* update position in game board grid */

    public void updateGridPosition()
    {
        // Adding 6, half a cell, rounds to the nearest cell: posX 43 gives tileX 4, but cellX 3
        // and offsetX 7.
        tileX = (short) ((posX + 6) / SPRITE_SIZE_12);
        tileY = (short) ((posY + 6) / SPRITE_SIZE_12);
        cellX = (short) (posX / SPRITE_SIZE_12);
        cellY = (short) (posY / SPRITE_SIZE_12);
        offsetX = (short) (posX % SPRITE_SIZE_12);
        offsetY = (short) (posY % SPRITE_SIZE_12);
    }

    /* draw player image at current location */

    public void draw(Graphics g, int x, int y) {
        int row = 0;

        // animFrame runs 0 to 7, so animFrame / 2 is 0 to 3, and the sheet rows used go 0, 1, 0, 2.
        switch (animFrame / 2)
        {
            case 1: row = 1; break;

            case 3: row = 2;
        }

        // The clip shows one 12-pixel cell, and the image is shifted so the wanted cell lands at
        // x, y. The clip is then reset to the 128 square.
        g.setClip(x, y, SPRITE_SIZE_12, SPRITE_SIZE_12);

        // Alive picks the column by dir and the row by animFrame, while dead uses column 4.
        if (alive)
            g.drawImage(image, x - SPRITE_SIZE_12 * dir, y - SPRITE_SIZE_12 * row, 0);
        else
            g.drawImage(image, x - SPRITE_SIZE_12 * 4, y - SPRITE_SIZE_12 * (animFrame / 2), 0);

        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }

    /* update animation frame and position in specified direction */

    public void move(byte newDir) {
        /* update direction and animation frame */

        dir = newDir;
        // animFrame wraps from 7 back to 0 on every call.
        if (++animFrame > 7) animFrame = 0;

        /* move by the specified number of pixels */

        switch (newDir)
        {
            // A direction outside 0 to 3 changes dir but moves nowhere.
            case 0:
            posX -= step;
            break;

            case 1:
            posX += step;
            break;

            case 2:
            posY -= step;
            break;

            case 3:
            posY += step;
        }
    }
}

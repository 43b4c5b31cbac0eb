/**
 * Shared constants for the classes that implement it, which use the names unqualified. They
 * include the 80 ms frame period of the canvas loop, the 128-pixel square play area, the 12-pixel
 * tile and sprite size used for clip windows, other pixel sizes, and the TILE_FRAMES table of
 * frame indices.
 */
public interface SpriteIndex {
    short FRAME_MS = 80;
    short SCREEN_SIZE = 128;
    short TILE_AREA = 128;

    // constants

    byte SPRITE_SIZE_12 = 12;
    byte SPRITE_SIZE_11 = 11;
    byte SPRITE_SIZE_10 = 10;
    byte SPRITE_SIZE_18 = 18;
    byte SPRITE_SIZE_18B = 18;
    byte SMALL_STEP = 2;
    byte SIZE_25 = 25;
    byte SIZE_10B = 10;
    byte SIZE_21 = 21;
    byte SMALL_STEP_2 = 2;
    byte SIZE_7 = 7;
    byte SIZE_8 = 8;
    byte SIZE_10C = 10;
    byte SIZE_11B = 11;
    byte SIZE_18C = 18;
    byte SIZE_19 = 19;
    byte SIZE_26 = 26;
    byte SIZE_27 = 27;
    byte SIZE_34 = 34;
    byte SIZE_35 = 35;
    byte SIZE_42 = 42;
    byte SIZE_43 = 43;
    byte SIZE_47 = 47;
    byte SIZE_48 = 48;
    byte SIZE_49 = 49;
    byte SIZE_50 = 50;
    byte SIZE_54 = 54;
    byte SIZE_55 = 55;
    byte SIZE_59 = 59;

    // sprite maps

    byte[] TILE_FRAMES =
        {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 4, 5, 6, 7, 8, 5, 9, 1, 4, 5,
         6, 7, 8, 5, 9, 2, 4, 5, 6, 7, 8, 5, 9, 3, 4, 5, 6, 7, 8, 5, 9, 9,
         10, 11, 12, 0, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 0};
}

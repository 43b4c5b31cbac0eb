/*
 * Runs a tile-based board game on two 18x18 byte layers, terrain and cells, plus a boolean
 * reserved layer that stops two moving objects from claiming the same cell. resetLevel picks the
 * tileset and creates the 216x216 backBuffer, and loadLevel then reads a level resource and paints
 * every cell into that buffer, so the two must run in that order. Each frame, updateGame moves the
 * player, animates cells and turns loose objects into particle actors. updateParticles carries
 * those actors until they land back in cells, updateEnemies walks and removes the enemy actors,
 * and drawGame blits the scrolled buffer with actors, player and panel over it. The update methods
 * only write stateCode to ask for another screen and leave the switch to their caller.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implementing SpriteIndex gives the drawing code direct access to TILE_FRAMES and SCREEN_SIZE.
 */
public class GameBoard implements SpriteIndex {
    private DeviceControl deviceControl;
    private Random random = new Random();
    /**
     * Holds whichever picture the current state needs. The menu, options and flash screens draw it
     * full size, while drawGame places it as an overlay at 49,60, 45,60 or 37,60 depending on why
     * it is shown.
     */
    public Image screenImage;
    /**
     * A strip of 9 px frames side by side, cut out one at a time by drawCursor.
     */
    public Image cursorImage;
    private Image panelImage;
    private Image barImage;
    /**
     * Per-level terrain sheet chosen in resetLevel. Frame 3 is repainted wherever a cell is
     * emptied, and loadLevel draws each terrain value as the frame of that number.
     */
    private SpriteSheet tileset;
    /**
     * Draws every cell value outside 11..42 through TILE_FRAMES, and frame 20 over each cell that
     * explodeNeighbors sets to 55.
     */
    private SpriteSheet effectSheet;
    /**
     * Used by drawCell only for cell values 11..42.
     */
    private SpriteSheet objectSheet;
    /**
     * Its frames are picked in drawGame from each enemy's frame counter halved.
     */
    private SpriteSheet enemySheet;
    public Player player;
    public Hud hud;
    /**
     * Marks cells already claimed as destinations by moving particles, and every movement test
     * refuses a reserved cell so two objects are not sent into one cell. A particle releases its
     * cell when it moves on or lands, and the whole layer is cleared by resetLevel and when
     * stepDirection flips.
     */
    public boolean[][] reserved;
    /**
     * Background layer indexed [col][row]. The player may enter values of passableMin or more, and
     * enemies need 3 or more. Objects and particles move only into cells whose terrain is exactly
     * 3.
     */
    public byte[][] terrain;
    /**
     * Object layer indexed [col][row]: 0 empty, 1 cleared when walked on, 2..10 counted by
     * countGems, 11..42 four animated groups drawn from objectSheet, 43..47 end the board when
     * entered, 48..54 kill on contact and fall, and 55..59 an explosion countdown. Value 100 in
     * level data is turned into an enemy on load.
     */
    public byte[][] cells;
    /**
     * Board number. It selects the tileset in groups of four and names the level resource, and at
     * 21 it turns the board-complete code 5 into 9.
     */
    public byte level = 0;
    /**
     * Pixel offset of the view into backBuffer, moved 2 px per frame by the follow code in
     * updateGame and loadBoard.
     */
    public short scrollX = 0;
    public short scrollY = 0;
    /**
     * Written by the update methods to request another screen: 1, -5, -9 and 99 from the menu, -7
     * from options, 13 and -17 from updateEvents, and -3, 5, 7 and 9 from updateGame. drawFlash
     * reads the -19..-17 band.
     */
    public byte stateCode = 0;
    /**
     * Count of collectable cells left. loadBoard counts only value 2, pickups decrement it, and
     * countGems recounts 2..10. It drives blockedLimit and is drawn at 33,2.
     */
    public short gemCount = 0;
    /**
     * Frame counter reset by resetLevel and by any key on the menu. The code compares it with 30,
     * 31, 80, 120 and 200 to time the overlays, the start of play, the events screen, gem recounts
     * and the help screen.
     */
    public short frameTimer = 0;
    /**
     * Read by drawGame to slide the level label in, hold it, and drop it out of view.
     */
    public short introOffset = 0;
    /**
     * Above 57 it kills the living player, and the time bar in drawGame shows 59 minus this many
     * columns.
     */
    public int timeCounter = 0;
    /**
     * Side of the transition squares: 9 when fully closed and -1 when fully open. Each transition
     * method moves it one step per call, and the other one starts from where it stopped.
     */
    public byte transitionSize = 9;
    public boolean cleared = false;
    /**
     * Board size in cells, read from level data. It must stay within the 18x18 arrays.
     */
    public byte width = 18;
    public byte height = 18;
    /**
     * A value of +1 makes objects fall toward higher rows and -1 toward lower rows. It is the row
     * offset in every fall test and the sign of a falling particle's vertical step.
     */
    public byte stepDirection = 1; // initial cascade direction
    /**
     * Blink counters for the cursors, stepped by updateBlinks. They are 0 at rest and 1..4 during
     * a blink, and the value is passed to drawCursor as the frame.
     */
    public byte menuBlink = 0;
    public byte soundBlink = 0;
    public byte exitBlink = 0;
    /**
     * Selected item, 0..3 on the main menu; the options screen acts only on item 0.
     */
    public byte menuIndex = 0;
    /**
     * Input latch shared by the menu and options screens. It is set when a key has acted and
     * cleared only when up, down, fire, select and quit are all released.
     */
    public boolean moved = false;
    /**
     * True while help.png is in screenImage. It hides the menu cursor and makes the next key
     * restore the splash.
     */
    public boolean helpShown = false;
    /**
     * Holds the whole board at 12 px per cell. Updates repaint only changed cells into it, and
     * drawGame blits it with the scroll offset.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    private Sound sound = null;
    /**
     * Key states written by the caller and read each frame. updateMenu uses left, right, pause and
     * menu only in its any-key test.
     */
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean upPressed = false;
    public boolean downPressed = false;
    public boolean fireHeld = false;
    public boolean selectHeld = false;
    public boolean quitHeld = false;
    public boolean menuHeld = false;
    public boolean pauseHeld = false;
    public boolean paused = false;
    /**
     * Set when a pause press has toggled the pause, and cleared only once pause is released, so a
     * held key toggles once.
     */
    public boolean pauseLatched = false;
    /**
     * Twenty-five objects in flight. A slot is free while inactive, and frame holds the cell value
     * the object carries.
     */
    private Actor[] particles;
    /**
     * Up to ten enemies. frame counts the walk animation and, once the enemy is hit, the time
     * until removal.
     */
    private Actor[] enemies;
    /**
     * Lowest terrain value the player may enter. resetLevel sets it to 3.
     */
    byte passableMin = 3;
    /**
     * Cells at or above this value stop the player: 43 keeps 43..47 closed, and 47 admits 43..46
     * once gemCount is 0. For example, with blockedLimit 47 a cell holding 45 passes the < test.
     */
    byte blockedLimit = 43;
    /**
     * Defaults used when no record exists; the stored record replaces them. Of its entries the
     * code here reads only index 2, where 1 means sound on and 0 off.
     */
    byte[] settings = {1, 3, 1, 1};
    RecordStore saveStore = null;
    /**
     * Each array is passed unchanged to playSound, which hands it to the Sound object with type 1.
     */
    private static final byte[] gemSound = {2,74,58,64,4,0,9,36,-126,117,48,-64,0};  // gem pickup sound
    private static final byte[] powerSound = {2,74,58,-128,64,0,-13,72,34,-61,76,53,2,-84,34,-64,0};  // power activated sound
    private static final byte[] crushSound = {2,74,58,-128,64,1,82,72,45,2,113,73,24,32,-44,18,114,0,0};  // crush sound
    private static final byte[] deathSound = {2,74,58,-128,64,0,-46,-56,49,3,-112,35,18,-80,0};  // death sound
    private static final byte[] hitSound = {2,74,58,64,4,0,11,28,102,6,32,90,4,-56,0};  // hit sound
    public static final byte[] gameOverSound = {2,74,58,64,4,0,-109,28,77,-120,39,4,-109,98,9,-63,36,
        -40,89,-120,39,4,-111,98,9,-63,37,24,77,-120,39,4,-109,98,9,-63,
        36,-40,89,-120,39,4,-111,98,9,-63,37,24,97,-120,49,4,-104,98,12,
        65,38,24,109,-120,49,4,-106,98,12,65,38,88,97,-120,45,4,-106,98,
        11,65,37,-104,101,-120,45,4,-109,98,11,65,37,24,0};
    public static final byte[] titleSound = {2,74,58,64,4,0,95,40,97,6,24,89,-123,24,89,-122,32,90,4,
        88,89,6,16,89,4,-48,97,-122,88,109,-122,88,98,6,96,97,5,24,89,6,
        24,101,-123,-112,101,6,16,97,-123,-104,81,-123,-104,98,5,-96,69,
        -123,-112,97,5,-112,77,5,24,89,-122,24,81,-123,-112,-125,104,73,
        16,0,0};
    /**
     * Reads the settings record, allocates the fixed-size layers and actor pools, and loads the
     * images shared by every screen. backBuffer stays null until resetLevel.
     */
    public GameBoard() {
        // Sets device light 0 to level 100 as the game starts.
        DeviceControl.setLights(0, 100);
        try {
            // Opening with true creates the store on first run, and a new store gets the defaults
            // as its first record, id 1, which saveSettings later overwrites. Any failure leaves
            // the defaults in place.
            this.saveStore = RecordStore.openRecordStore("01save_array", true);
            if (this.saveStore.getNumRecords() == 0) {
                this.saveStore.addRecord(this.settings, 0, this.settings.length);
            } else {
                // The stored record replaces the default array, so settings.length follows the
                // stored record.
                this.settings = this.saveStore.getRecord(1);
            }
            this.saveStore.closeRecordStore();
        } catch (Exception e) {
        }
        // The layers are always 18x18; width and height only limit how much of them the loops use.
        this.terrain = new byte[18][18];
        this.cells = new byte[18][18];
        this.reserved = new boolean[18][18];
        this.particles = new Actor[25];
        // Every pool slot holds an inactive Actor from the start, so the update loops never meet
        // null.
        byte i = 0;
        while (i < 25) {
            this.particles[i] = new Actor();  // initialize empty slot
            ++i;
        }
        this.enemies = new Actor[10];
        byte j = 0;
        while (j < 10) {
            this.enemies[j] = new Actor();  // initialize empty slot
            ++j;
        }
        this.screenImage = MinerMIDlet.loadImage("/splash.png");
        this.cursorImage = MinerMIDlet.loadImage("/vyber.png");
        this.panelImage = MinerMIDlet.loadImage("/panel.png");
        this.barImage = MinerMIDlet.loadImage("/bar.png");
        this.effectSheet = new SpriteSheet("/veci2.png");
        this.objectSheet = new SpriteSheet("/veci.png");
        this.enemySheet = new SpriteSheet("/priserka.png");
        this.player = new Player();
        this.hud = new Hud();
        this.backBuffer = null;
        this.backGraphics = null;
    }
    /**
     * Overwrites record 1 with settings. The record must already exist, which the constructor
     * ensures on first run, and any failure is ignored.
     */
    public void saveSettings() {
        try {
            this.saveStore = RecordStore.openRecordStore("01save_array", true);
            this.saveStore.setRecord(1, this.settings, 0, this.settings.length);
            this.saveStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    /**
     * Does nothing while settings[2] is not 1. One Sound object is reused: a sound already playing
     * is stopped and re-initialised with the new data, so each call cuts off the previous one.
     * Effects pass 1 as loops, and updateOptions starts titleSound with 0.
     */
    public void playSound(final byte[] data, final int loops) {
        if (this.settings[2] == 1) {
            if (this.sound == null) {
                this.sound = new Sound(data, 1);
                this.sound.setGain(255);
                this.sound.init(data, 1);
                this.sound.play(loops);
            } else {
                this.sound.stop();
                this.sound.init(data, 1);
                this.sound.play(loops);
            }
        }
    }
    /**
     * Stops the sound only when getState returns 0, the same state updateOptions checks before
     * stopping it.
     */
    public void stopSound() {
        if (this.sound != null && this.sound.getState() == 0) {
            this.sound.stop();
        }
    }
    /**
     * Clears per-board state and loads the tileset for the level. It empties every actor slot and
     * reservation, loads ready.png and creates a fresh 216x216 backBuffer (18 cells of 12 px).
     * level, lives, gemCount and timeCounter are left as they are.
     */
    public void resetLevel() {
        this.frameTimer = 0;
        this.introOffset = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.leftPressed = false;
        this.rightPressed = false;
        this.upPressed = false;
        this.downPressed = false;
        this.fireHeld = false;
        this.selectHeld = false;
        this.quitHeld = false;
        this.menuHeld = false;
        this.pauseHeld = false;
        this.paused = false;
        this.cleared = false;
        // These undo what collecting cells changes during play: blockedLimit, the fall direction
        // and the player's speed of 3.
        this.passableMin = 3;
        this.blockedLimit = 43;
        this.stepDirection = 1;
        this.player.step = 2;
        this.tileset = null;
        // Tilesets change every four levels: 0..4 use zem1, 5..8 zem2, and so on up to 17..20
        // zem5, while anything above 20 uses zem6. Level 7, for example, gets zem2.
        if (this.level <= 4) {
            this.tileset = new SpriteSheet("/zem1.png");
        } else if (this.level > 4 && this.level <= 8) {
            this.tileset = new SpriteSheet("/zem2.png");
        } else if (this.level > 8 && this.level <= 12) {
            this.tileset = new SpriteSheet("/zem3.png");
        } else if (this.level > 12 && this.level <= 16) {
            this.tileset = new SpriteSheet("/zem4.png");
        } else if (this.level > 16 && this.level <= 20) {
            this.tileset = new SpriteSheet("/zem5.png");
        } else {
            this.tileset = new SpriteSheet("/zem6.png");
        }
        for (byte i = 0; i < 25; ++i) {
            this.particles[i].active = false;
        }
        for (byte i = 0; i < 10; ++i) {
            this.enemies[i].active = false;
        }
        for (int col = 0; col < 18; ++col) {
            for (int row = 0; row < 18; ++row) {
                this.reserved[col][row] = false;
            }
        }
        this.screenImage = null;
        this.screenImage = MinerMIDlet.loadImage("/ready.png");
        this.backGraphics = null;
        this.backBuffer = null;
        this.backBuffer = Image.createImage(216, 216);
        this.backGraphics = this.backBuffer.getGraphics();
    }
    /**
     * Masking the sign bit keeps the result in 0..bound-1. bound must be positive.
     */
    private int nextRandom(final int bound) {
        return (this.random.nextInt() & Integer.MAX_VALUE) % bound;  // non-negative modulo
    }
    /**
     * Takes the first inactive slot. When slots 0..23 are all busy, the search stops at 24 and
     * that slot is reused as it is.
     */
    private void spawnParticle(final short x, final short y, final byte direction, final byte frame) {
        int slot;
        for (slot = 0; this.particles[slot].active && slot < 24; ++slot) {
        }
        this.particles[slot].active = true;
        this.particles[slot].x = x;
        this.particles[slot].y = y;
        this.particles[slot].direction = direction;
        this.particles[slot].frame = frame;
    }
    /**
     * Uses the same slot search over the ten enemies, stopping at 9. The random starting frame
     * 0..7 keeps enemies from animating in step.
     */
    private void spawnEnemy(final short x, final short y, final byte direction) {
        int slot;
        for (slot = 0; this.enemies[slot].active && slot < 9; ++slot) {
        }
        this.enemies[slot].active = true;
        this.enemies[slot].x = x;
        this.enemies[slot].y = y;
        this.enemies[slot].direction = direction;
        this.enemies[slot].frame = (byte)this.nextRandom(8);
        this.enemies[slot].hit = false;
    }
    /**
     * Counts every cell holding 2..10 within width x height. Callers set blockedLimit to 43
     * beforehand and raise it to 47 when the count is 0.
     */
    private void countGems() {
        this.gemCount = 0;
        for (int col = 0; col < this.width; ++col) {
            for (int row = 0; row < this.height; ++row) {
                if (this.cells[col][row] >= 2 && this.cells[col][row] <= 10) {
                    ++this.gemCount;
                }
            }
        }
    }
    /**
     * Each counter is 0 at rest, and a 1-in-40 roll per call starts it at 1. It then advances to 4
     * and, on passing 4, returns to 0, so a blink shows frames 1..4 over four calls. The start
     * test follows the reset, so a new blink can begin in the same call.
     */
    public void updateBlinks() {
        if (this.menuBlink > 0) {
            ++this.menuBlink;  // advance blink animation
            if (this.menuBlink > 4) {
                this.menuBlink = 0;  // reset blink
            }
        }
        if (this.menuBlink == 0 && this.nextRandom(40) == 0) {
            this.menuBlink = 1;  // start new blink
        }
        if (this.soundBlink > 0) {
            ++this.soundBlink;  // advance blink animation
            if (this.soundBlink > 4) {
                this.soundBlink = 0;  // reset blink
            }
        }
        if (this.soundBlink == 0 && this.nextRandom(40) == 0) {
            this.soundBlink = 1;  // start new blink
        }
        if (this.exitBlink > 0) {
            ++this.exitBlink;  // advance blink animation
            if (this.exitBlink > 4) {
                this.exitBlink = 0;  // reset blink
            }
        }
        if (this.exitBlink == 0 && this.nextRandom(40) == 0) {
            this.exitBlink = 1;  // start new blink
        }
    }
    /**
     * Any key resets frameTimer. If help.png is showing, the key brings the splash back and sets
     * moved so the same press does not also select. Up and down move menuIndex within 0..3, and a
     * confirm key on items 0..3 writes 1, -5, -9 or 99 to stateCode.
     */
    public void updateMenu() {
        // moved latches input. It clears only when up, down, fire, select and quit are all
        // released, so a held key acts once.
        if (!this.upPressed && !this.downPressed && !this.fireHeld && !this.selectHeld && !this.quitHeld) {
            this.moved = false;
        }
        if (this.upPressed || this.downPressed || this.leftPressed || this.rightPressed || this.selectHeld || this.quitHeld || this.fireHeld || this.pauseHeld || this.menuHeld) {
            this.frameTimer = 0;
            if (this.helpShown) {
                this.moved = true;
                this.screenImage = null;
                this.screenImage = MinerMIDlet.loadImage("/splash.png");
                this.helpShown = false;
            }
        }
        if (!this.moved && this.upPressed && this.menuIndex > 0) {
            --this.menuIndex;
            this.moved = true;
        }
        if (!this.moved && this.downPressed && this.menuIndex < 3) {
            ++this.menuIndex;
            this.moved = true;
        }
        if (!this.moved && this.menuIndex == 0 && (this.fireHeld || this.selectHeld || this.quitHeld)) {
            this.moved = true;
            this.stateCode = 1;
        } else if (!this.moved && this.menuIndex == 1 && (this.fireHeld || this.selectHeld || this.quitHeld)) {
            this.stateCode = -5;
            this.moved = true;
        } else if (!this.moved && this.menuIndex == 2 && (this.fireHeld || this.selectHeld || this.quitHeld)) {
            this.moved = true;
            this.stateCode = -9;
        } else if (!this.moved && this.menuIndex == 3 && (this.fireHeld || this.selectHeld || this.quitHeld)) {
            this.stateCode = 99;
        }
        // The test is == 200, so help appears once per idle spell; any key resets frameTimer and
        // starts the count again.
        if (this.frameTimer == 200 && !this.helpShown) {
            this.screenImage = null;
            this.screenImage = MinerMIDlet.loadImage("/help.png");
            this.helpShown = true;
        }
    }
    /**
     * Quit leaves with -7 after saving settings and bringing the sound into line with the setting.
     * A sound in state 0 is stopped when sound is off, and titleSound starts when sound is on and
     * none is in state 0. Fire or select on item 0 toggles settings[2], and the moved latch makes
     * one press toggle once.
     */
    public void updateOptions() {
        if (!this.upPressed && !this.downPressed && !this.fireHeld && !this.selectHeld && !this.quitHeld) {
            this.moved = false;  // allow input again
        }
        if (this.quitHeld) {
            this.stateCode = -7;
            this.moved = true;
            this.saveSettings();
            this.frameTimer = 0;
            if (this.settings[2] == 0 && this.sound != null && this.sound.getState() == 0) {
                this.sound.stop();
            } else if (this.settings[2] == 1 && (this.sound == null || this.sound.getState() != 0)) {
                this.playSound(GameBoard.titleSound, 0);
            }
        }
        if (!this.moved && this.menuIndex == 0 && (this.fireHeld || this.selectHeld)) {
            this.moved = true;
            if (this.settings[2] == 0) {
                this.settings[2] = 1;  // toggle sound
            } else {
                this.settings[2] = 0;  // toggle sound
            }
        }
    }
    /**
     * In state -18, any key or more than 80 frames moves to -17; in any other state a key sets 13.
     * The first test never produces -18, so at most one change happens per call.
     */
    public void updateEvents() {
        if (this.stateCode != -18 && (this.fireHeld || this.selectHeld || this.quitHeld || this.upPressed || this.downPressed || this.leftPressed || this.rightPressed)) {
            this.stateCode = 13;
        }
        if (this.stateCode == -18 && (this.fireHeld || this.selectHeld || this.quitHeld || this.upPressed || this.downPressed || this.leftPressed || this.rightPressed || this.frameTimer > 80)) {
            this.stateCode = -17;
        }
    }
    /**
     * Runs one game frame: pause toggling, then cell physics and animation drawn straight into
     * backBuffer. Outside pause and after the first 30 frames it also handles player movement,
     * camera follow, pickups, the exit and death tests, and a periodic gem recount. Falling and
     * sliding objects are handed to particles here and finished in updateParticles.
     */
    public void updateGame() {
        if (!this.pauseHeld) {
            this.pauseLatched = false;
        }
        // Unpausing reloads over.png, so the death overlay picture is back in screenImage.
        if (!this.pauseLatched && this.pauseHeld && this.frameTimer > 30) {
            this.paused = !this.paused;
            this.pauseLatched = true;
            if (this.paused) {
                this.screenImage = null;
                this.screenImage = MinerMIDlet.loadImage("/pause.png");
            } else {
                this.screenImage = null;
                this.screenImage = MinerMIDlet.loadImage("/over.png");
            }
        }
        // Held quit writes -3 on every frame, paused or not.
        if (this.quitHeld) {
            this.stateCode = -3;
        }
        // From frame 31 screenImage switches from ready.png to over.png; drawGame shows the ready
        // overlay only below frame 30.
        if (this.frameTimer == 31) {
            this.screenImage = null;
            this.screenImage = MinerMIDlet.loadImage("/over.png");
        }
        for (byte col = 0; col < this.width; ++col) {
            for (byte row = 0; row < this.height; ++row) {
                // An object moves only when its cell holds 2..7, 11..42 or 48..54, it is not on
                // the player's tile, and the player is grid-aligned with both offsets 0. A moved
                // object is erased to tileset frame 3, handed to a particle carrying its value,
                // and its destination is reserved so later cells in this same scan cannot claim
                // it. Neighbours are read without bounds checks, so movable objects must not sit
                // on the board's outer ring.
                if ((this.cells[col][row] >= 48 && this.cells[col][row] <= 54 || this.cells[col][row] >= 2 && this.cells[col][row] <= 7 || this.cells[col][row] >= 11 && this.cells[col][row] <= 42) && (col != this.player.tileX || row != this.player.tileY) && this.player.offsetX == 0 && this.player.offsetY == 0) {
                    // Falling needs the next cell in stepDirection to be empty (0) or exploding
                    // (55 and up), with terrain 3, unreserved and not under the player. For
                    // example, a 50 at column 5, row 3 with stepDirection 1 and an empty cell at
                    // 5,4 becomes a direction-3 particle at pixel 60,36 and reserves 5,4.
                    if ((this.cells[col][row + this.stepDirection] == 0 || this.cells[col][row + this.stepDirection] >= 55) && this.terrain[col][row + this.stepDirection] == 3 && !this.reserved[col][row + this.stepDirection] && (col != this.player.tileX || row + this.stepDirection != this.player.tileY)) {
                        this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                        this.spawnParticle((short)(col * 12), (short)(row * 12), (byte)3, this.cells[col][row]);  // falling particle
                        this.cells[col][row] = 0;
                        this.reserved[col][row + this.stepDirection] = true;
                    } else if ((this.cells[col - 1][row] == 0 || this.cells[col - 1][row] >= 55) && this.terrain[col - 1][row] == 3 && !this.reserved[col - 1][row] && ((this.cells[col - 1][row + this.stepDirection] == 0 || this.cells[col - 1][row + this.stepDirection] >= 55) && this.terrain[col - 1][row + this.stepDirection] == 3 && !this.reserved[col - 1][row + this.stepDirection] && (this.cells[col][row + this.stepDirection] >= 48 || this.cells[col][row + this.stepDirection] >= 2 && this.cells[col][row + this.stepDirection] <= 42 || this.terrain[col][row + this.stepDirection] < 3) && (col - 1 != this.player.tileX || row + this.stepDirection != this.player.tileY) && (col - 1 != this.player.tileX || row != this.player.tileY) || this.cells[col][row] >= 48 && this.player.posY / 12 == row && (this.player.posX - 1) / 12 == col && this.leftPressed)) {
                        this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                        this.spawnParticle((short)(col * 12), (short)(row * 12), (byte)0, this.cells[col][row]);  // falling particle
                        this.cells[col][row] = 0;
                        this.reserved[col - 1][row] = true;
                    } else if ((this.cells[col + 1][row] == 0 || this.cells[col + 1][row] >= 55) && this.terrain[col + 1][row] == 3 && !this.reserved[col + 1][row] && ((this.cells[col + 1][row + this.stepDirection] == 0 || this.cells[col + 1][row + this.stepDirection] >= 55) && this.terrain[col + 1][row + this.stepDirection] == 3 && !this.reserved[col + 1][row + this.stepDirection] && (this.cells[col][row + this.stepDirection] >= 48 || this.cells[col][row + this.stepDirection] >= 2 && this.cells[col][row + this.stepDirection] <= 42 || this.terrain[col][row + this.stepDirection] < 3) && (col + 1 != this.player.tileX || row + this.stepDirection != this.player.tileY) && (col + 1 != this.player.tileX || row != this.player.tileY) || this.cells[col][row] >= 48 && this.player.posY / 12 == row && (this.player.posX + 12) / 12 == col && this.rightPressed)) {
                        this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                        this.spawnParticle((short)(col * 12), (short)(row * 12), (byte)1, this.cells[col][row]);  // falling particle
                        this.cells[col][row] = 0;
                        this.reserved[col + 1][row] = true;
                    }
                }
                // Cells 55..59 advance one step per call and are cleared once they pass 59, so an
                // explosion that starts at 55 lasts five calls. drawCell is called with 60 just
                // before the clear, so TILE_FRAMES needs an entry at that index.
                if (this.cells[col][row] >= 55 && this.cells[col][row] <= 59) {
                    ++this.cells[col][row];
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                    if (this.cells[col][row] > 59) {
                        this.cells[col][row] = 0;  // clear cell after explosion animation
                        this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    }
                }
                // Values 8, 9 and 10 step once per call across the whole board and then wrap to 2.
                // A cell set to 8 by an enemy's death therefore becomes a movable value-2 cell
                // after three calls; until then the movement test leaves it alone.
                if (this.cells[col][row] >= 8 && this.cells[col][row] <= 10) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 10) {
                        this.cells[col][row] = 2;  // loop gem cell animation
                    }
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
            }
        }
        // The remaining animations run only for the 11 columns and 10 rows starting at the scroll
        // position. For example, width 18 caps scrollX at 88, so columns 7..17 are visited, and
        // height 18 caps scrollY at 98, giving rows 8..17.
        for (int col = this.scrollX / 12; col <= this.scrollX / 12 + 11 - 1; ++col) {
            for (int row = this.scrollY / 12; row <= this.scrollY / 12 + 10 - 1; ++row) {
                // Cells 3..7 play one pass and wrap to 2, and a resting 2 starts a new pass with a
                // 1-in-120 chance per call. The start test runs after the advance, so a cell that
                // just wrapped can restart at once.
                if (this.cells[col][row] > 2 && this.cells[col][row] <= 7) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 7) {
                        this.cells[col][row] = 2;  // loop gem cell animation
                    }
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] == 2 && this.nextRandom(120) == 0) {
                    this.cells[col][row] = 3;
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                // The four groups based at 11, 19, 27 and 35 work alike. The base value rests
                // until a 1-in-80 roll moves it to base+1, and it then advances each call through
                // base+7 before wrapping to the base. Unlike the 2..7 and exit animations, tileset
                // frame 3 is repainted under each step.
                if (this.cells[col][row] > 11 && this.cells[col][row] <= 18) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 18) {
                        this.cells[col][row] = 11;  // loop object animation
                    }
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] == 11 && this.nextRandom(80) == 0) {
                    this.cells[col][row] = 12;
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] > 19 && this.cells[col][row] <= 26) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 26) {
                        this.cells[col][row] = 19;  // loop object animation
                    }
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] == 19 && this.nextRandom(80) == 0) {
                    this.cells[col][row] = 20;
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] > 27 && this.cells[col][row] <= 34) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 34) {
                        this.cells[col][row] = 27;  // loop object animation
                    }
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] == 27 && this.nextRandom(80) == 0) {
                    this.cells[col][row] = 28;
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] > 35 && this.cells[col][row] <= 42) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 42) {
                        this.cells[col][row] = 35;  // loop object animation
                    }
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] == 35 && this.nextRandom(80) == 0) {
                    this.cells[col][row] = 36;
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                // A 43 cycles through 43..46 continuously once gemCount is 0. While cells remain
                // to collect, only the 1-in-80 roll below starts a single pass, because 44..46
                // keep advancing whatever gemCount is. Reaching 47 wraps straight back to 43, so
                // this loop never leaves 47 in a cell.
                if ((this.gemCount == 0 && this.cells[col][row] == 43) || (this.cells[col][row] > 43 && this.cells[col][row] < 47)) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] == 47) {
                        this.cells[col][row] = 43;  // loop exit animation
                    }
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                if (this.cells[col][row] == 43 && this.nextRandom(80) == 0) {
                    this.cells[col][row] = 44;
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                // Only 50..54 animate; 48 and 49 stay still, which the conversion on collecting
                // 19..26 relies on.
                if (this.cells[col][row] >= 50 && this.cells[col][row] <= 54) {
                    ++this.cells[col][row];
                    if (this.cells[col][row] > 54) {
                        this.cells[col][row] = 50;  // loop falling object animation
                    }
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
            }
        }
        // Player handling waits for the first 30 frames and stops while paused; the cell
        // animations above keep running during pause.
        if (!this.paused && this.frameTimer > 30) {
            // A dead player can continue only after the death pose reaches frame 5. With lives
            // below 1, the same keys give -3 instead of 7.
            if (!this.player.alive && (this.fireHeld || this.selectHeld || this.quitHeld) && this.player.animFrame == 5) {
                this.stateCode = 7;
                if (this.player.lives < 1) {
                    this.stateCode = -3;
                }
            }
            // The left and right flags clear only when offsetX is 0, and up and down only when
            // offsetY is 0. A new axis cannot start while the other is still set, so turns happen
            // only on grid alignment.
            if (this.player.offsetX == 0 && this.player.movingLeft) {
                this.player.movingLeft = false;
            }
            if (this.player.offsetX == 0 && this.player.movingRight) {
                this.player.movingRight = false;
            }
            if (this.player.offsetY == 0 && this.player.movingUp) {
                this.player.movingUp = false;
            }
            if (this.player.offsetY == 0 && this.player.movingDown) {
                this.player.movingDown = false;
            }
            if (this.leftPressed && !this.player.movingUp && !this.player.movingDown) {
                this.player.movingLeft = true;
            }
            if (this.rightPressed && !this.player.movingUp && !this.player.movingDown) {
                this.player.movingRight = true;
            }
            if (this.upPressed && !this.player.movingLeft && !this.player.movingRight) {
                this.player.movingUp = true;
            }
            if (this.downPressed && !this.player.movingLeft && !this.player.movingRight) {
                this.player.movingDown = true;
            }
            this.player.firing = this.fireHeld;
            if (this.player.alive) {
                // The left key moves toward column-1. Both cells covered by the player's leading
                // edge must have terrain of at least passableMin and a cell below blockedLimit.
                // For example, posX 24 gives (24+11)/12-1 = 1.
                if (this.player.movingLeft && this.terrain[(this.player.posX + 12 - 1) / 12 - 1][this.player.cellY] >= this.passableMin && this.terrain[(this.player.posX + 12 - 1) / 12 - 1][(this.player.posY + 12 - 1) / 12] >= this.passableMin && this.cells[(this.player.posX + 12 - 1) / 12 - 1][this.player.cellY] < this.blockedLimit && this.cells[(this.player.posX + 12 - 1) / 12 - 1][(this.player.posY + 12 - 1) / 12] < this.blockedLimit) {
                    // Only the first matching direction in the order left, right, up, down moves
                    // the player this frame.
                    this.player.move((byte)0);
                } else if (this.player.movingRight && this.terrain[this.player.cellX + 1][this.player.cellY] >= this.passableMin && this.terrain[this.player.cellX + 1][(this.player.posY + 12 - 1) / 12] >= this.passableMin && this.cells[this.player.cellX + 1][this.player.cellY] < this.blockedLimit && this.cells[this.player.cellX + 1][(this.player.posY + 12 - 1) / 12] < this.blockedLimit) {
                    // Right and down test the cell just past cellX or cellY, while left and up use
                    // (pos+11)/12-1. In each case the second test uses the row or column of the
                    // player's far edge, so both cells overlapped mid-step must be open.
                    this.player.move((byte)1);
                } else if (this.player.movingUp && this.terrain[this.player.cellX][(this.player.posY + 12 - 1) / 12 - 1] >= this.passableMin && this.terrain[(this.player.posX + 12 - 1) / 12][(this.player.posY + 12 - 1) / 12 - 1] >= this.passableMin && this.cells[this.player.cellX][(this.player.posY + 12 - 1) / 12 - 1] < this.blockedLimit && this.cells[(this.player.posX + 12 - 1) / 12][(this.player.posY + 12 - 1) / 12 - 1] < this.blockedLimit) {
                    this.player.move((byte)2);
                } else if (this.player.movingDown && this.terrain[this.player.cellX][this.player.cellY + 1] >= this.passableMin && this.terrain[(this.player.posX + 12 - 1) / 12][this.player.cellY + 1] >= this.passableMin && this.cells[this.player.cellX][this.player.cellY + 1] < this.blockedLimit && this.cells[(this.player.posX + 12 - 1) / 12][this.player.cellY + 1] < this.blockedLimit) {
                    this.player.move((byte)3);
                } else {
                    this.player.animFrame = 0;  // reset walk animation
                }
            } else {
                // When dead, the walk code is skipped and animFrame climbs to 5, the value the
                // continue test above waits for.
                ++this.player.animFrame;
                if (this.player.animFrame > 5) {
                    this.player.animFrame = 5;  // hold death pose
                }
            }
            // The camera follows with a dead zone: more than 70 px right of scrollX scrolls right
            // 2 px, and less than 46 px scrolls left. The right limit is width*12-132+4, which is
            // 88 for width 18, and the bottom limit height*12-120+2 is 98 for height 18. Boards 11
            // wide or 10 high do not scroll on that axis.
            if (this.width > 11) {
                if (this.player.posX - this.scrollX > 70 && this.scrollX < this.width * 12 - 132 + 4) {
                    this.scrollX += 2;
                }
                if (this.player.posX - this.scrollX < 46 && this.scrollX > 0) {
                    this.scrollX -= 2;
                }
            }
            if (this.height > 10) {
                if (this.player.posY - this.scrollY > 70 && this.scrollY < this.height * 12 - 120 + 2) {
                    this.scrollY += 2;
                }
                if (this.player.posY - this.scrollY < 46 && this.scrollY > 0) {
                    this.scrollY -= 2;
                }
            }
            // Stepping onto any cell 1..42 consumes it. The range checks below add effects, and
            // the cell is then cleared to 0 with floor frame 3 drawn; value 1 has no effect beyond
            // being cleared.
            if (this.player.alive && this.cells[this.player.tileX][this.player.tileY] > 0 && this.cells[this.player.tileX][this.player.tileY] < 43) {
                if (this.cells[this.player.tileX][this.player.tileY] >= 2 && this.cells[this.player.tileX][this.player.tileY] <= 10) {
                    // gemCount is clamped at 0, and on reaching 0 blockedLimit 47 lets the
                    // movement tests accept cells 43..46.
                    --this.gemCount;
                    if (this.gemCount < 0) {
                        this.gemCount = 0;
                    }
                    if (this.gemCount == 0) {
                        this.blockedLimit = 47;
                    }
                    this.playSound(GameBoard.gemSound, 1);
                }
                if (this.cells[this.player.tileX][this.player.tileY] >= 11 && this.cells[this.player.tileX][this.player.tileY] <= 18) {
                    // Flips every later fall toward lower rows, including particles already
                    // falling, since updateParticles reads stepDirection each step. All
                    // reservations are dropped because they were made for the old direction.
                    this.stepDirection = -1;  // cascade upward first
                    for (int col = 0; col < this.width; ++col) {
                        for (int row = 0; row < this.height; ++row) {
                            this.reserved[col][row] = false;
                        }
                    }
                    this.playSound(GameBoard.powerSound, 1);
                }
                if (this.cells[this.player.tileX][this.player.tileY] >= 19 && this.cells[this.player.tileX][this.player.tileY] <= 26) {
                    // Every animating 50..54 cell becomes 48 or 49 at random. These no longer
                    // animate, and updateParticles does not explode them on landing, though they
                    // still kill on contact and still fall.
                    for (int col = 0; col < this.width; ++col) {
                        for (int row = 0; row < this.height; ++row) {
                            if (this.cells[col][row] >= 50 && this.cells[col][row] <= 54) {
                                this.cells[col][row] = (byte)(48 + this.nextRandom(2));  // randomize object
                                this.tileset.draw(this.backGraphics, col * 12, row * 12, 3);
                                this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                            }
                        }
                    }
                    this.playSound(GameBoard.powerSound, 1);
                }
                if (this.cells[this.player.tileX][this.player.tileY] >= 27 && this.cells[this.player.tileX][this.player.tileY] <= 34) {
                    // Speed becomes 3, and rounding posX and posY down to multiples of 3 keeps
                    // them able to land on multiples of 12. For example, a posY of 26 becomes 24.
                    this.player.step = 3;
                    if (this.player.posX % 3 != 0) {
                        this.player.posX -= this.player.posX % 3;  // align player to speed 3
                    }
                    if (this.player.posY % 3 != 0) {
                        this.player.posY -= this.player.posY % 3;  // align player to speed 3
                    }
                    this.playSound(GameBoard.powerSound, 1);
                }
                if (this.cells[this.player.tileX][this.player.tileY] >= 35 && this.cells[this.player.tileX][this.player.tileY] <= 42) {
                    // Every active enemy is removed and leaves value 8 at the cell under its
                    // centre, which later becomes a value-2 cell. blockedLimit drops back to 43
                    // before countGems, so the exit stays open only if the recount finds nothing.
                    for (byte i = 0; i < 10; ++i) {
                        if (this.enemies[i].active) {
                            this.enemies[i].active = false;
                            this.cells[(this.enemies[i].x + 6) / 12][(this.enemies[i].y + 6) / 12] = 8;
                            this.drawCell(this.backGraphics, (this.enemies[i].x + 6) / 12 * 12, (this.enemies[i].y + 6) / 12 * 12, 8);
                        }
                    }
                    this.blockedLimit = 43;
                    this.countGems();
                    if (this.gemCount == 0) {
                        this.blockedLimit = 47;
                    }
                    this.playSound(GameBoard.powerSound, 1);
                }
                this.cells[this.player.tileX][this.player.tileY] = 0;  // clear collected cell
                this.tileset.draw(this.backGraphics, this.player.tileX * 12, this.player.tileY * 12, 3);
            }
            // Standing on 43..47 asks for the next board with 5, or with 9 when level is 21. This
            // test does not require the player to be alive.
            if (this.cells[this.player.tileX][this.player.tileY] >= 43 && this.cells[this.player.tileX][this.player.tileY] <= 47) {
                this.stateCode = 5;
                if (this.level == 21) {
                    this.stateCode = 9;
                }
            }
            // Any cell holding 48..59 under a living player kills it. hitSound plays when lives is
            // below 1 and deathSound otherwise.
            if (this.player.alive && this.cells[this.player.tileX][this.player.tileY] >= 48 && this.cells[this.player.tileX][this.player.tileY] <= 59) {
                this.player.alive = false;
                this.player.animFrame = 0;
                if (this.player.lives < 1) {
                    this.playSound(GameBoard.hitSound, 1);
                } else {
                    this.playSound(GameBoard.deathSound, 1);
                }
            }
            // A timeCounter above 57 kills the player once and loads time.png. drawGame shows it
            // at 37,60 because its death overlay test also accepts timeCounter above 57.
            if (this.player.alive && this.timeCounter > 57) {
                this.player.alive = false;
                this.player.animFrame = 0;
                this.playSound(GameBoard.hitSound, 1);
                this.screenImage = null;
                this.screenImage = MinerMIDlet.loadImage("/time.png");
            }
            // Every 120th frame gemCount is recounted from the board, the first time at 120
            // because this block needs frameTimer above 30. This picks up cells destroyed by
            // explosions or added by dying enemies, and blockedLimit follows the result.
            if (this.frameTimer % 120 == 0) {
                this.blockedLimit = 43;
                this.countGems();
                if (this.gemCount == 0) {
                    this.blockedLimit = 47;
                }
            }
        }
    }
    /**
     * Turns each of the four neighbours that has terrain 3 and does not hold 43..47 into explosion
     * value 55, drawing floor frame 3 and effect frame 20 over it. A neighbour that held 50..54
     * spreads the blast by recursion. It is set to 55 before the recursive call, so it is not
     * triggered again and the chain ends. Anything else there, including collectable cells, is
     * simply replaced.
     */
    private void explodeNeighbors(final int col, final int row) {
        if (this.terrain[col - 1][row] == 3 && (this.cells[col - 1][row] < 43 || this.cells[col - 1][row] > 47)) {
            if (this.cells[col - 1][row] >= 50 && this.cells[col - 1][row] <= 54) {
                this.cells[col - 1][row] = 55;
                this.explodeNeighbors(col - 1, row);
            } else {
                this.cells[col - 1][row] = 55;
            }
            this.tileset.draw(this.backGraphics, (col - 1) * 12, row * 12, 3);
            this.effectSheet.draw(this.backGraphics, (col - 1) * 12, row * 12, 20);
        }
        if (this.terrain[col + 1][row] == 3 && (this.cells[col + 1][row] < 43 || this.cells[col + 1][row] > 47)) {
            if (this.cells[col + 1][row] >= 50 && this.cells[col + 1][row] <= 54) {
                this.cells[col + 1][row] = 55;
                this.explodeNeighbors(col + 1, row);
            } else {
                this.cells[col + 1][row] = 55;  // start explosion animation
            }
            this.tileset.draw(this.backGraphics, (col + 1) * 12, row * 12, 3);
            this.effectSheet.draw(this.backGraphics, (col + 1) * 12, row * 12, 20);
        }
        if (this.terrain[col][row - 1] == 3 && (this.cells[col][row - 1] < 43 || this.cells[col][row - 1] > 47)) {
            if (this.cells[col][row - 1] >= 50 && this.cells[col][row - 1] <= 54) {
                this.cells[col][row - 1] = 55;
                this.explodeNeighbors(col, row - 1);
            } else {
                this.cells[col][row - 1] = 55;  // start explosion animation
            }
            this.tileset.draw(this.backGraphics, col * 12, (row - 1) * 12, 3);
            this.effectSheet.draw(this.backGraphics, col * 12, (row - 1) * 12, 20);
        }
        if (this.terrain[col][row + 1] == 3 && (this.cells[col][row + 1] < 43 || this.cells[col][row + 1] > 47)) {
            if (this.cells[col][row + 1] >= 50 && this.cells[col][row + 1] <= 54) {
                this.cells[col][row + 1] = 55;
                this.explodeNeighbors(col, row + 1);
            } else {
                this.cells[col][row + 1] = 55;  // start explosion animation
            }
            this.tileset.draw(this.backGraphics, col * 12, (row + 1) * 12, 3);
            this.effectSheet.draw(this.backGraphics, col * 12, (row + 1) * 12, 20);
        }
    }
    /**
     * Moves each active particle 3 px per call in its direction and cycles its frame through the
     * same groups used for cells. Once x and y are both multiples of 12, which with 3 px steps
     * happens every fourth call, the particle is handled. It either keeps falling in
     * stepDirection, moving its reservation ahead, or lands back into the cell. It then checks a
     * small overlap against the player and every enemy.
     */
    public void updateParticles() {
        for (byte i = 0; i < 25; ++i) {
            if (this.particles[i].active) {
                switch (this.particles[i].direction) {  // movement direction
                    case 0: {
                        this.particles[i].x -= 3;
                        break;
                    }
                    case 1: {
                        this.particles[i].x += 3;
                        break;
                    }
                    case 2: {
                        this.particles[i].y -= 3;
                        break;
                    }
                    case 3: {
                        this.particles[i].y += 3 * this.stepDirection;  // fall step
                        break;
                    }
                }
                // col and row are taken after the move and used only once the particle is aligned.
                final int col = this.particles[i].x / 12;
                final int row = this.particles[i].y / 12;
                if (this.particles[i].frame >= 50 && this.particles[i].frame <= 54) {
                    ++this.particles[i].frame;
                    if (this.particles[i].frame > 54) {
                        this.particles[i].frame = 50;  // loop object animation
                    }
                }
                if (this.particles[i].frame > 11 && this.particles[i].frame <= 18) {
                    ++this.particles[i].frame;
                    if (this.particles[i].frame > 18) {
                        this.particles[i].frame = 11;  // loop object animation
                    }
                }
                if (this.particles[i].frame > 19 && this.particles[i].frame <= 26) {
                    ++this.particles[i].frame;
                    if (this.particles[i].frame > 26) {
                        this.particles[i].frame = 19;  // loop object animation
                    }
                }
                if (this.particles[i].frame > 27 && this.particles[i].frame <= 34) {
                    ++this.particles[i].frame;
                    if (this.particles[i].frame > 34) {
                        this.particles[i].frame = 27;  // loop object animation
                    }
                }
                if (this.particles[i].frame > 35 && this.particles[i].frame <= 42) {
                    ++this.particles[i].frame;
                    if (this.particles[i].frame > 42) {
                        this.particles[i].frame = 35;  // loop object animation
                    }
                }
                if (this.particles[i].x % 12 == 0 && this.particles[i].y % 12 == 0) {
                    // A particle that slid sideways starts falling at its first aligned cell if
                    // the cell beyond it in stepDirection is free. Sliding objects therefore move
                    // one cell across and then either drop or stop.
                    if ((this.cells[col][row + this.stepDirection] == 0 || this.cells[col][row + this.stepDirection] > 54) && this.terrain[col][row + this.stepDirection] == 3 && !this.reserved[col][row + this.stepDirection]) {
                        this.particles[i].direction = 3;
                        this.reserved[col][row] = false;
                        this.reserved[col][row + this.stepDirection] = true;
                    } else {
                        // A falling particle whose frame is 50..54 explodes where it lands, with
                        // crushSound; any other landing writes its frame back. For example, a
                        // falling 52 stopped at column 5, row 4 sets that cell to 55 along with
                        // each eligible neighbour.
                        if (this.particles[i].direction == 3 && this.particles[i].frame >= 50 && this.particles[i].frame <= 54) {
                            this.cells[col][row] = 55;  // start explosion animation
                            this.playSound(GameBoard.crushSound, 1);
                            this.explodeNeighbors(col, row);
                        } else {
                            this.cells[col][row] = this.particles[i].frame;  // restore static cell
                        }
                        this.reserved[col][row] = false;
                        this.particles[i].active = false;
                        this.tileset.draw(this.backGraphics, this.particles[i].x, this.particles[i].y, 3);
                        this.drawCell(this.backGraphics, this.particles[i].x, this.particles[i].y, this.particles[i].frame);
                        // A falling particle that lands on a 50..54 cell also sets that cell to 55
                        // and explodes around it, whatever the particle's own value.
                        if (this.particles[i].direction == 3 && this.cells[col][row + this.stepDirection] >= 50 && this.cells[col][row + this.stepDirection] <= 54) {
                            this.cells[col][row + this.stepDirection] = 55;  // start explosion animation
                            this.playSound(GameBoard.crushSound, 1);
                            this.explodeNeighbors(col, row + this.stepDirection);
                            this.drawCell(this.backGraphics, this.particles[i].x, this.particles[i].y + 12 * this.stepDirection, this.cells[col][row + this.stepDirection]);
                        }
                    }
                }
                // A hit needs both pixel differences within -5..5. The player dies with the same
                // sound choice as updateGame.
                if (this.player.alive && this.particles[i].x - this.player.posX < 6 && this.particles[i].x - this.player.posX > -6 && this.particles[i].y - this.player.posY < 6 && this.particles[i].y - this.player.posY > -6) {
                    this.player.alive = false;
                    this.player.animFrame = 0;
                    if (this.player.lives < 1) {
                        this.playSound(GameBoard.hitSound, 1);
                    } else {
                        this.playSound(GameBoard.deathSound, 1);
                    }
                }
                // Particles only mark enemies as hit; updateEnemies removes them later.
                for (byte j = 0; j < 10; ++j) {
                    if (this.enemies[j].active && this.particles[i].x - this.enemies[j].x < 6 && this.particles[i].x - this.enemies[j].x > -6 && this.particles[i].y - this.enemies[j].y < 6 && this.particles[i].y - this.enemies[j].y > -6) {
                        this.enemies[j].hit = true;
                    }
                }
            }
        }
    }
    /**
     * Advances every active enemy's frame, chooses a direction at grid alignment, moves it 2 px,
     * and resolves crushing, contact with the player and death. Steps start from multiples of 12,
     * so an enemy reaches the next cell after six calls. The method returns at once while paused.
     */
    public void updateEnemies() {
        if (this.paused) {
            return;
        }
        for (byte i = 0; i < 10; ++i) {
            if (this.enemies[i].active) {
                // An unhit enemy cycles frames 0..7; a hit one keeps counting and is removed once
                // past 13.
                ++this.enemies[i].frame;
                if (!this.enemies[i].hit && this.enemies[i].frame > 7) {
                    this.enemies[i].frame = 0;
                }
                // col and row are used only at alignment, where they equal the centre cell.
                // centerCol and centerRow round to the nearest cell for the crush and death tests.
                final int col = this.enemies[i].x / 12;
                final int row = this.enemies[i].y / 12;
                int centerCol = (this.enemies[i].x + 6) / 12;
                int centerRow = (this.enemies[i].y + 6) / 12;
                if (this.enemies[i].x % 12 == 0 && this.enemies[i].y % 12 == 0) {
                    // At each cell there is a 1-in-8 chance of a new random direction. The loop
                    // below then re-rolls until the chosen neighbour has terrain 3 or more and an
                    // empty cell.
                    if (this.nextRandom(8) == 0) {
                        this.enemies[i].direction = (byte)this.nextRandom(4);  // turn direction
                    }
                    while (true) {
                        boolean canMove = true;
                        switch (this.enemies[i].direction) {
                            case 0: {
                                if (this.terrain[col - 1][row] < 3 || this.cells[col - 1][row] > 0) {
                                    canMove = false;
                                }
                                break;
                            }
                            case 1: {
                                if (this.terrain[col + 1][row] < 3 || this.cells[col + 1][row] > 0) {
                                    canMove = false;
                                }
                                break;
                            }
                            case 2: {
                                if (this.terrain[col][row - 1] < 3 || this.cells[col][row - 1] > 0) {
                                    canMove = false;
                                }
                                break;
                            }
                            case 3: {
                                if (this.terrain[col][row + 1] < 3 || this.cells[col][row + 1] > 0) {
                                    canMove = false;
                                }
                                break;
                            }
                            case 4: {
                                canMove = false;
                                break;
                            }
                        }
                        if (!canMove) {
                            this.enemies[i].direction = (byte)this.nextRandom(4);  // turn direction
                            // When all four neighbours are blocked, the loop accepts direction 4,
                            // which the move switch ignores, so the enemy stands still; without
                            // this the loop could not end.
                            if ((this.terrain[col - 1][row] < 3 || this.cells[col - 1][row] > 0) && (this.terrain[col + 1][row] < 3 || this.cells[col + 1][row] > 0) && (this.terrain[col][row - 1] < 3 || this.cells[col][row - 1] > 0) && (this.terrain[col][row + 1] < 3 || this.cells[col][row + 1] > 0)) {
                                canMove = true;
                                this.enemies[i].direction = 4;
                            }
                        }
                        if (canMove) {
                            break;
                        }
                    }
                }
                if (!this.enemies[i].hit) {
                    switch (this.enemies[i].direction) {  // movement direction
                        case 0: {
                            this.enemies[i].x -= 2;
                            break;
                        }
                        case 1: {
                            this.enemies[i].x += 2;
                            break;
                        }
                        case 2: {
                            this.enemies[i].y -= 2;
                            break;
                        }
                        case 3: {
                            this.enemies[i].y += 2;
                            break;
                        }
                    }
                }
                // An enemy whose centre cell holds 2..59 is marked hit, whether that cell holds a
                // landed object, a collectable cell or an explosion.
                if (this.cells[centerCol][centerRow] >= 2 && this.cells[centerCol][centerRow] <= 59) {
                    this.enemies[i].hit = true;
                }
                // Only unhit enemies kill the player, using the same box test that particles use.
                if (!this.enemies[i].hit && this.player.alive && this.enemies[i].x - this.player.posX < 6 && this.enemies[i].x - this.player.posX > -6 && this.enemies[i].y - this.player.posY < 6 && this.enemies[i].y - this.player.posY > -6) {
                    this.player.alive = false;
                    this.player.animFrame = 0;
                    if (this.player.lives < 1) {
                        this.playSound(GameBoard.hitSound, 1);
                    } else {
                        this.playSound(GameBoard.deathSound, 1);
                    }
                }
                // A dying enemy sets to 8 each cell of the 3x3 block around its centre that has
                // terrain 3, a value below 2 and no reservation; these animate into value-2 cells.
                // The recount then updates gemCount and blockedLimit. For example, an enemy hit at
                // frame 6 is removed on the eighth later call, when frame reaches 14.
                if (this.enemies[i].hit && this.enemies[i].frame > 13) {
                    this.enemies[i].active = false;
                    for (int dx = -1; dx < 2; ++dx) {
                        for (int dy = -1; dy < 2; ++dy) {
                            if (this.terrain[centerCol + dx][centerRow + dy] == 3 && this.cells[centerCol + dx][centerRow + dy] < 2 && !this.reserved[centerCol + dx][centerRow + dy]) {
                                this.cells[centerCol + dx][centerRow + dy] = 8;
                                this.tileset.draw(this.backGraphics, (centerCol + dx) * 12, (centerRow + dy) * 12, 3);
                                this.drawCell(this.backGraphics, (centerCol + dx) * 12, (centerRow + dy) * 12, this.cells[centerCol + dx][centerRow + dy]);
                            }
                        }
                    }
                    this.blockedLimit = 43;
                    this.countGems();
                    if (this.gemCount == 0) {
                        this.blockedLimit = 47;
                    }
                }
            }
        }
    }
    /**
     * cursorImage is a strip of 9 px cells. For example, frame 3 is drawn at x-27 inside a 9x9
     * clip.
     */
    public void drawCursor(final Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 9, 9);  // clip to one frame
        graphics.drawImage(this.cursorImage, x - 9 * frame, y, 0);
        // Restores the full-screen clip so later drawing is not cut to the cursor cell.
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }
    /**
     * Cells 11..42 come from objectSheet and every other value from effectSheet, both through
     * TILE_FRAMES, so tile must be a valid index into that table.
     */
    public void drawCell(final Graphics graphics, int x, int y, int tile) {
        if (tile >= 11 && tile <= 42) {
            this.objectSheet.draw(graphics, x, y, SpriteIndex.TILE_FRAMES[tile]);
        } else {
            this.effectSheet.draw(graphics, x, y, SpriteIndex.TILE_FRAMES[tile]);
        }
    }
    /**
     * The cursor beside item menuIndex uses menuBlink as its frame, so it shows frame 0 except
     * during a blink. No cursor is drawn while help.png is shown.
     */
    public void drawMenu(final Graphics graphics) {
        graphics.drawImage(this.screenImage, 0, 0, 0);
        if (!this.helpShown) {
            if (this.menuIndex == 0) {
                this.drawCursor(graphics, 5, 53, this.menuBlink);
            } else if (this.menuIndex == 1) {
                this.drawCursor(graphics, 4, 70, this.menuBlink);
            } else if (this.menuIndex == 2) {
                this.drawCursor(graphics, 6, 84, this.menuBlink);
            } else {
                this.drawCursor(graphics, 4, 100, this.menuBlink);
            }
        }
    }
    /**
     * The cursor at 60,66 appears only while settings[2] is 1 and blinks with soundBlink; the item
     * cursor at 4,66 appears only for menuIndex 0.
     */
    public void drawOptions(final Graphics graphics) {
        graphics.drawImage(this.screenImage, 0, 0, 0);
        if (this.settings[2] == 1) {
            this.drawCursor(graphics, 60, 66, this.soundBlink);
        }
        if (this.menuIndex == 0) {
            this.drawCursor(graphics, 4, 66, this.menuBlink);
        }
    }
    public void drawFlash(final Graphics graphics) {
        // stateCode -19, -18 and -17 draw screenImage at 16,45 on a white screen; any other code
        // draws it at the origin.
        if (this.stateCode > -20 && this.stateCode < -16) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
            graphics.drawImage(this.screenImage, 16, 45, 0);
        } else {
            graphics.drawImage(this.screenImage, 0, 0, 0);
        }
    }
    public void drawGame(final Graphics graphics) {
        // The board is drawn 11 px down, leaving the top strip for panelImage, and every actor
        // uses the same minus-scroll, plus-11 offset.
        graphics.drawImage(this.backBuffer, -this.scrollX, -this.scrollY + 11, 0);
        for (byte i = 0; i < 25; ++i) {
            if (this.particles[i].active) {
                this.drawCell(graphics, this.particles[i].x - this.scrollX, this.particles[i].y - this.scrollY + 11, this.particles[i].frame);
            }
        }
        for (byte i = 0; i < 10; ++i) {
            if (this.enemies[i].active) {
                // Enemy frames map to sheet frames by halving. Unhit frames 0..7 give 0,1,2,1, a
                // back-and-forth walk, and hit frames 8..13 give 3, 4 and 5.
                final int frame = this.enemies[i].frame / 2;
                if (frame < 3) {
                    this.enemySheet.draw(graphics, this.enemies[i].x - this.scrollX, this.enemies[i].y - this.scrollY + 11, frame);
                } else if (frame == 3) {
                    this.enemySheet.draw(graphics, this.enemies[i].x - this.scrollX, this.enemies[i].y - this.scrollY + 11, 1);
                } else {
                    this.enemySheet.draw(graphics, this.enemies[i].x - this.scrollX, this.enemies[i].y - this.scrollY + 11, frame - 1);
                }
            }
        }
        this.player.draw(graphics, this.player.posX - this.scrollX, this.player.posY - this.scrollY + 11);
        graphics.drawImage(this.panelImage, 0, 0, 0);
        // The time bar shrinks as timeCounter grows. Its first 59-timeCounter columns are shown
        // from x 66, and column 58 of barImage is copied to x 124-timeCounter as an end cap. For
        // example, timeCounter 10 shows columns 0..48 at x 66..114 and puts the cap at x 114.
        graphics.setClip(66, 2, 59 - this.timeCounter, 6);
        graphics.drawImage(this.barImage, 66, 2, 0);
        graphics.setClip(125 - this.timeCounter - 1, 2, 1, 6);
        graphics.drawImage(this.barImage, 66 - this.timeCounter, 2, 0);
        graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        this.hud.drawNumber(33, 2, this.gemCount, graphics, true);
        this.hud.drawNumber(15, 2, this.player.lives, graphics, false);
        // The level label slides in from x -44 while introOffset runs 0..45, holds at x 2 until
        // 99, and moves down one pixel per step from 100 to 109. From 110 on it is not drawn.
        if (this.introOffset < 46) {
            this.hud.drawLevel(-44 + this.introOffset, 119, this.level, graphics);
        } else if (this.introOffset >= 46 && this.introOffset < 100) {
            this.hud.drawLevel(2, 119, this.level, graphics);
        } else if (this.introOffset >= 100 && this.introOffset < 110) {
            this.hud.drawLevel(2, 119 + (this.introOffset - 100), this.level, graphics);
        }
        // The overlays below share screenImage, which holds ready.png before frame 31, pause.png
        // while paused, and otherwise over.png, or time.png after time runs out.
        if (!this.player.alive && (this.timeCounter > 57 || this.player.lives < 1)) {
            graphics.drawImage(this.screenImage, 37, 60, 0);
        }
        if (this.paused) {
            graphics.drawImage(this.screenImage, 45, 60, 0);
        }
        if (this.frameTimer < 30) {
            graphics.drawImage(this.screenImage, 49, 60, 0);
        }
    }
    /**
     * Covers the screen with a 16x16 grid of black squares placed 8 px apart, each transitionSize
     * on a side. The size grows by 1 per call until 9, when the method returns true, and a side of
     * 9 overlaps the next square by one pixel so no gaps remain. Called with transitionSize
     * already 9, it draws full black and returns true at once.
     */
    public boolean drawCloseTransition(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        for (short col = 0; col < 16; ++col) {
            for (short row = 0; row < 16; ++row) {
                graphics.fillRect(col * 8, row * 8, this.transitionSize, this.transitionSize);
            }
        }
        if (this.transitionSize < 9) {
            ++this.transitionSize;
        }
        if (this.transitionSize == 9) {
            return true;
        }
        return false;
    }
    /**
     * Each square hugs the lower-right corner of its 8 px cell and shrinks by 1 per call, and true
     * is returned once the size reaches -1. Sizes of 0 and below draw nothing, since fillRect
     * ignores non-positive sizes.
     */
    public boolean drawOpenTransition(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        for (short col = 0; col < 16; ++col) {
            for (short row = 0; row < 16; ++row) {
                graphics.fillRect(col * 8 + 8 - this.transitionSize, row * 8 + 8 - this.transitionSize, this.transitionSize, this.transitionSize);
            }
        }
        if (this.transitionSize > -1) {
            --this.transitionSize;
        }
        if (this.transitionSize == -1) {
            return true;
        }
        return false;
    }
    /**
     * Reads one board in this order: width and height bytes, width*height terrain bytes, then as
     * many cell bytes, both column by column, and finally the player's start column and row. width
     * and height must be at most 18, since the arrays are not resized. On IOException the board is
     * left partly filled and the stack trace is printed.
     */
    private void loadBoard(final InputStream stream) {
        try {
            this.gemCount = 0;
            this.width = (byte)stream.read();  // level width
            this.height = (byte)stream.read();  // level height
            for (int col = 0; col < this.width; ++col) {
                for (int row = 0; row < this.height; ++row) {
                    this.terrain[col][row] = (byte)stream.read();  // background tile
                }
            }
            for (int col = 0; col < this.width; ++col) {
                for (int row = 0; row < this.height; ++row) {
                    this.cells[col][row] = (byte)stream.read();  // object cell
                    // Only value 2 is counted here; other collectable values in level data are
                    // included at the first countGems call.
                    if (this.cells[col][row] == 2) {
                        ++this.gemCount;
                    }
                    // Value 100 marks an enemy start: the cell becomes empty and an enemy facing
                    // direction 0 is spawned at the cell's pixel position.
                    if (this.cells[col][row] == 100) {
                        this.cells[col][row] = 0;
                        this.spawnEnemy((short)(col * 12), (short)(row * 12), (byte)0);
                    }
                }
            }
            // Start positions are whole cells; for example, column 5 gives posX 60.
            this.player.posX = (short)(stream.read() * 12);  // start column
            this.player.posY = (short)(stream.read() * 12);  // start row
            this.player.dir = 3;
            this.player.alive = true;
            // Boards exactly 11 wide or 10 high fit the view and get a fixed 2 px offset. The
            // follow code below needs more than 11 or 10, so they never scroll.
            if (this.width == 11) {
                this.scrollX = 2;
            }
            if (this.height == 10) {
                this.scrollY = 2;
            }
            // The follow rule runs once here and then 60 more times, moving the camera up to 122
            // px per axis so play starts with the view near the player.
            if (this.width > 11) {
                if (this.player.posX - this.scrollX > 70 && this.scrollX < this.width * 12 - 132 + 4) {
                    this.scrollX += 2;
                }
                if (this.player.posX - this.scrollX < 46 && this.scrollX > 0) {
                    this.scrollX -= 2;
                }
            }
            if (this.height > 10) {
                if (this.player.posY - this.scrollY > 70 && this.scrollY < this.height * 12 - 120 + 2) {
                    this.scrollY += 2;
                }
                if (this.player.posY - this.scrollY < 46 && this.scrollY > 0) {
                    this.scrollY -= 2;
                }
            }
            for (int step = 0; step < 60; ++step) {
                if (this.width > 11) {
                    if (this.player.posX - this.scrollX > 70 && this.scrollX < this.width * 12 - 132 + 4) {
                        this.scrollX += 2;
                    }
                    if (this.player.posX - this.scrollX < 46 && this.scrollX > 0) {
                        this.scrollX -= 2;
                    }
                }
                if (this.height > 10) {
                    if (this.player.posY - this.scrollY > 70 && this.scrollY < this.height * 12 - 120 + 2) {
                        this.scrollY += 2;
                    }
                    if (this.player.posY - this.scrollY < 46 && this.scrollY > 0) {
                        this.scrollY -= 2;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void loadLevel() {
        InputStream stream = null;
        try {
            // Level resources are named by number; for example, level 3 loads /3.bec.
            stream = this.getClass().getResourceAsStream("/" + this.level + ".bec");
            if (stream != null) {
                this.loadBoard(stream);
                stream.close();
            } else {
                // When the resource is missing, only this message is printed, and the previous
                // board contents are painted below.
                System.out.println("Could not find the game board for level " + this.level);
            }
        } catch (IOException e) {
        }
        // Paints the whole board into backBuffer once; later updates redraw only cells that
        // change. This needs the tileset and backGraphics that resetLevel creates.
        for (byte col = 0; col < this.width; ++col) {
            for (byte row = 0; row < this.height; ++row) {
                this.tileset.draw(this.backGraphics, col * 12, row * 12, this.terrain[col][row]);
                if (this.cells[col][row] > 1) {
                    this.drawCell(this.backGraphics, col * 12, row * 12, this.cells[col][row]);
                }
                // Value 1 is drawn as tileset frame 4 rather than through drawCell.
                if (this.cells[col][row] == 1) {
                    this.tileset.draw(this.backGraphics, col * 12, row * 12, 4);
                }
            }
        }
    }
}

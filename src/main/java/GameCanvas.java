import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the frame loop, handles keys and draws the screen for the current game state.
 * 
 */
public class GameCanvas extends FullCanvas implements Runnable, SpriteIndex {
    private MinerMIDlet midlet;
    private Display display;
    private volatile Thread thread = null;
    private GameBoard world;
    short offsetX;
    short offsetY;
    short width;
    short height;

    public GameCanvas(MinerMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        this.world = new GameBoard();
        this.width = (short) getWidth();
        this.height = (short) getHeight();
        // Centres the 128-pixel play area: a 176-pixel-wide screen gives (176 - 128) / 2 = 24.
        // Screens smaller than 128 give negative offsets.
        this.offsetX = (short) ((getWidth() - SCREEN_SIZE) / 2);
        this.offsetY = (short) ((getHeight() - SCREEN_SIZE) / 2);
        this.world.level = 1;
        this.world.player.lives = 3;
        this.world.resetLevel();
        this.world.loadLevel();
        // The first paint runs the intro setup state, which loads the intro image.
        this.world.stateCode = -20;
    }

    /* start or resume the game animation */

    public synchronized void startLoop() {
        // Each call starts a new thread. A thread it replaces leaves its loop at its next check,
        // because the field no longer names it.
        thread = new Thread(this);
        thread.start();
    }

    /* stop the game animation */

    public synchronized void stopLoop() {
        // Clearing the field ends the loop. No notify is sent, so the thread stops after its
        // current frame wait, at most 80 ms later.
        thread = null;
    }

    /* thread to run the game animation */

    public void run() {
        Thread currentThread = Thread.currentThread();
        try
        {
            // Only the thread most recently started by startLoop keeps running.
            while (currentThread == thread)
            {
                /* repaint display */

                long startTime = System.currentTimeMillis();

                // State is advanced first, then serviceRepaints blocks until paint has run, so
                // each frame is updated and drawn once, in that order.
                updateState();
                repaint(0, 0, width, height);
                serviceRepaints();

                /* delay for timing reasons */

                long elapsed = System.currentTimeMillis() - startTime;
                // Waits out the rest of the 80 ms frame, so a 30 ms frame waits 50 ms. wait needs
                // this object's monitor, hence the synchronized block. Slow frames only yield.
                if (elapsed < FRAME_MS)
                    synchronized(this) {wait(FRAME_MS - elapsed);}
                else
                    Thread.yield();
            }
        }
        catch (InterruptedException e) {}
    }

    /* update state, called before repaint */

    private void updateState() {
        /* increase time counter */

        if ((world.frameTimer < 2320) && ((world.player.alive && !world.paused) ||
        (world.stateCode == 0))) world.frameTimer++;

        /* set game time */

        world.timeCounter = world.frameTimer / 40;

        /* advance intro counter */

        if (world.introOffset < 3000) world.introOffset++;
    }

    /* keyboard handler; -1 to -4 are the arrow keys, -6 and -7 the soft keys */

    public void keyPressed(int keyCode) {
        // Number keys and arrow codes set the same flags, and each flag stays true until the
        // matching release clears it.
        switch (keyCode)
        {
            case KEY_NUM2: case -1:
            world.upPressed = true;
            break;

            case KEY_NUM4: case -3:
            world.leftPressed = true;
            break;

            case KEY_NUM6: case -4:
            world.rightPressed = true;
            break;

            case KEY_NUM8: case -2:
            world.downPressed = true;
            break;

            case KEY_NUM5:
            world.fireHeld = true;
            break;

            case KEY_STAR:
            world.pauseHeld = true;
            break;

            case KEY_POUND:
            world.menuHeld = true;
            break;

            case -6:
            world.selectHeld = true;
            break;

            case -7:
            world.quitHeld = true;
        }
    }

    /**
     * Must mirror keyPressed case for case, or a flag set there is never cleared.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode)
        {
            case KEY_NUM2: case -1:
            world.upPressed = false;
            break;

            case KEY_NUM4: case -3:
            world.leftPressed = false;
            break;

            case KEY_NUM6: case -4:
            world.rightPressed = false;
            break;

            case KEY_NUM8: case -2:
            world.downPressed = false;
            break;

            case KEY_NUM5:
            world.fireHeld = false;
            break;

            case KEY_STAR:
            world.pauseHeld = false;
            break;

            case KEY_POUND:
            world.menuHeld = false;
            break;

            case -6:
            world.selectHeld = false;
            break;

            case -7:
            world.quitHeld = false;
        }
    }

    /* repaint display after handling user input and updating state */

    public void paint(Graphics g) {
        g.translate(offsetX, offsetY);

        /* update state for current game action */

        switch (world.stateCode)
        {
            // Steps through numbered states. "stateCode ++" moves to the next number, so the intro
            // runs -20, -19, -18, menu setup runs -2, -1, 0 and settings runs -9, -8. Renumbering
            // must keep these runs adjacent.
            case 0:
            /* main menu, wait for user action */

            world.updateMenu();
            world.updateBlinks();
            world.drawMenu(g);
            break;

            case 1:
            /* menu close transition, then start a new game */

            world.drawMenu(g);

            // Transition draws return true once finished, and the state advances only then.
            if (world.drawCloseTransition(g)) {world.stateCode ++;}
            break;

            case 2:
            /* set up a new game from level 1 */

            world.level = 1;
            // A new game always starts at level 1 with 3 lives, the same values the constructor
            // sets.
            world.player.lives = 3;
            world.resetLevel();
            world.loadLevel();
            world.stateCode ++;
            world.stopSound();
            break;

            case 3:
            /* play game open transition */

            world.drawGame(g);

            if (world.drawOpenTransition(g)) {world.stateCode ++;}
            break;

            case 4:
            /* update and play the game */

            world.player.updateGridPosition();
            world.updateParticles();
            world.updateGame();
            world.updateEnemies();
            world.drawGame(g);
            break;

            case 5:
            /* game close transition, then next level */

            world.drawGame(g);

            if (world.drawCloseTransition(g)) {world.stateCode ++;}
            break;

            case 6:
            /* advance to the next level and save progress */

            if (world.level < 21) world.level++;
            // Level stops at 21. Level and lives are stored before the board is rebuilt, so a
            // later continue resumes here.
            world.settings[0] = world.level;
            world.settings[1] = world.player.lives;
            world.saveSettings();
            world.resetLevel();
            world.loadLevel();
            // Goes straight to the open transition, skipping the new-game setup in state 2.
            world.stateCode = 3;
            break;

            case 7:
            /* game close transition, then restart the level */

            world.drawGame(g);

            if (world.drawCloseTransition(g)) {world.stateCode ++;}
            break;

            case 8:
            /* decrease player lives and restart the level */

            if (world.player.lives > 0) world.player.lives--;
            // Lives were lowered just above but never below 0, and the level number is kept.
            world.resetLevel();
            world.loadLevel();
            world.stateCode = 3;
            break;

            case 9:
            /* game close transition, then end scene */

            world.drawGame(g);

            if (world.drawCloseTransition(g)) {world.stateCode ++;}
            break;

            case 10:
            /* load game end scene */

            world.backGraphics = null;
            // Old images are released before the end image loads, so they can be reclaimed first.
            // loadImage may leave screenImage null.
            world.backBuffer = null;
            world.screenImage = null;
            world.screenImage = MinerMIDlet.loadImage("/end.png");
            world.stateCode ++;
            world.playSound(GameBoard.gameOverSound, 0);
            break;

            case 11:
            /* play game end scene open transition */

            world.drawFlash(g);

            if (world.drawOpenTransition(g)) {world.stateCode ++;}
            break;

            case 12:
            /* wait for user action on game end scene */

            world.drawFlash(g);
            world.updateEvents();
            break;

            case 13:
            /* game end scene close transition and back to menu setup */

            world.drawFlash(g);

            // Ends at menu setup, which reloads the splash image.
            if (world.drawCloseTransition(g)) {world.stateCode = -2;}
            break;

            case -1:
            /* menu open transition */

            world.drawMenu(g);

            if (world.drawOpenTransition(g)) {world.stateCode = 0;}
            break;

            case -2:
            /* menu scene setup */

            world.backGraphics = null;
            // Same release-then-load order as the end scene, and the frame timer restarts for the
            // menu.
            world.backBuffer = null;
            world.screenImage = null;
            world.screenImage = MinerMIDlet.loadImage("/splash.png");
            world.stateCode ++;
            world.frameTimer = 0;
            world.playSound(GameBoard.titleSound, 0);
            break;

            case -3:
            /* game close transition, then back to menu */

            world.drawGame(g);

            if (world.drawCloseTransition(g)) {world.stateCode = -2;}
            break;

            case -4:
            /* continue from the saved level */

            world.screenImage = null;
            world.screenImage = MinerMIDlet.loadImage("/over.png");
            // Restores the level and lives kept in settings, as state 6 writes them.
            world.level = world.settings[0];
            world.player.lives = world.settings[1];
            world.resetLevel();
            world.loadLevel();
            world.stateCode = 3;
            world.stopSound();
            break;

            case -5:
            /* menu close transition, then continue saved game */

            world.drawMenu(g);

            if (world.drawCloseTransition(g)) {world.stateCode = -4;}
            break;

            case -7:
            /* back to main menu */

            world.menuIndex = 2;
            world.screenImage = null;
            world.screenImage = MinerMIDlet.loadImage("/splash.png");
            // Returns to the menu wait state without the open transition.
            world.stateCode = 0;
            break;

            case -8:
            /* wait for user action on settings menu */

            world.updateOptions();
            world.updateBlinks();
            world.drawOptions(g);
            break;

            case -9:
            /* settings menu setup */

            world.menuIndex = 0;
            world.screenImage = null;
            world.screenImage = MinerMIDlet.loadImage("/settings.png");
            world.stateCode ++;
            break;

            case -17:
            /* intro scene close transition, then menu setup */

            world.drawFlash(g);

            if (world.drawCloseTransition(g)) {world.stateCode = -2;}
            break;

            case -18:
            /* wait for user action on intro scene */

            world.drawFlash(g);
            world.updateEvents();
            break;

            case -19:
            /* play intro scene open transition */

            world.drawFlash(g);

            if (world.drawOpenTransition(g)) {world.stateCode ++;}
            break;

            case -20:
            /* intro scene setup */

            world.frameTimer = 0;
            world.screenImage = null;
            world.screenImage = MinerMIDlet.loadImage("/l.png");
            world.stateCode ++;
            break;

            case 99:
            /* exit the game */

            world.stopSound();
            // exitGame stops the loop and then notifies destruction. As the last case, this needs
            // no break.
            midlet.exitGame();
        }

        /* clear area out of view */

        if ((offsetX > 0) || (offsetY > 0))
        {
            // Blacks out the margins around the centred play area. This is skipped when neither
            // offset is positive.
            g.translate(-offsetX, -offsetY);
            g.setClip(0, 0, width, height);
            g.setColor(0x000000);
            g.fillRect(0, 0, offsetX, height);
            g.fillRect(width - offsetX, 0, width, height);
            g.fillRect(offsetX, 0, width - offsetX, offsetY);
            g.fillRect(offsetX, height - offsetY, width - offsetX, height);
        }
    }
}

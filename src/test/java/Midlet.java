import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts MMDPMidlet in MicroEmulator's headless launcher and drives it by keys, as the tests of
 * the jobs do.
 */
final class Midlet
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** A key that is neither a game action nor a soft key: it pauses and selects. */
    static final int OTHER = 48;

    private Midlet()
    {
    }

    /** Launches the MIDlet and waits for the title screen. */
    static void launch() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MMDPMidlet"});
        awaitScreen(10);
    }

    /** Launches the MIDlet and opens the main menu from the title screen. */
    static void launchToMenu() throws Exception
    {
        launch();
        press(OTHER);
        awaitScreen(27);
    }

    /**
     * Starts a new game from the menu (pausing a running one first) and waits until the level
     * banner's edges are gone and the keys move the player.
     */
    static void newGame(boolean easy) throws Exception
    {
        if (GameCanvas.g_screen == 28)
        {
            press(OTHER);
            awaitScreen(27);
        }
        select(easy ? 1 : 2);
        awaitScreen(28);
        await("the level banner's edges", () -> !((GameCanvas) current()).hasEdges(), 5000);
        frames(2);
    }

    /** Starts a new easy game with a score and lets its last life run out of time: game over. */
    static void gameOver(int score) throws Exception
    {
        newGame(true);
        MMDPMidlet.score = score;
        MMDPMidlet.lives = 1;
        MMDPMidlet.timeLeft = 1;
        awaitScreen(30);
    }

    /** Moves the menu selection to an entry by UP and DOWN, then selects it. */
    static void select(int entry) throws Exception
    {
        moveTo(entry);
        press(FIRE);
    }

    /** Moves the menu selection to an entry by UP and DOWN. */
    static void moveTo(int entry) throws Exception
    {
        while (MMDPMidlet.menuSelection != entry)
        {
            int before = MMDPMidlet.menuSelection;
            press(MMDPMidlet.menuSelection < entry ? DOWN : UP);
            if (MMDPMidlet.menuSelection == before)
            {
                throw new AssertionError("menu entry " + entry + " cannot be reached");
            }
        }
    }

    /** Puts the player at a place of the level. */
    static void placePlayer(int x, int y)
    {
        MMDPMidlet.playerX = (short) x;
        MMDPMidlet.playerY = (short) y;
    }

    /**
     * Beats the boss of the current level: the player stands left of it and jumps into it until
     * the stats screen shows, coming back there after each lost life.
     */
    static void clearLevel() throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.g_screen == 28 && System.currentTimeMillis() < end)
        {
            if (MMDPMidlet.playerX < 400)
            {
                placePlayer(440, 128);
            }
            press(FIRE);
            frames(10);
        }
        awaitScreen(29);
    }

    /** Reads record 1 of one of the MIDlet's record stores. */
    static java.io.DataInputStream record(String store) throws Exception
    {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    /** A field of the MIDlet that it keeps to itself, for the rules that show nowhere else. */
    static Object field(String name)
    {
        try
        {
            java.lang.reflect.Field field = MMDPMidlet.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return MMDPMidlet.display.getCurrent();
    }

    static void keyDown(int code)
    {
        display().keyPressed(code);
    }

    static void keyUp(int code)
    {
        display().keyReleased(code);
    }

    /** Presses and releases a key, giving the game loop two frames to see it. */
    static void press(int code) throws InterruptedException
    {
        hold(code, 2);
        frames(1);
    }

    /** Holds a key for a number of frames. */
    static void hold(int code, int frameCount) throws InterruptedException
    {
        keyDown(code);
        frames(frameCount);
        keyUp(code);
    }

    static void frames(int count) throws InterruptedException
    {
        Thread.sleep(60L * count);
    }

    /** Waits for a screen, and for the frame that switched to it to end. */
    static void awaitScreen(int screen) throws InterruptedException
    {
        await("screen " + screen, () -> GameCanvas.g_screen == screen, 15000);
        frames(2);
    }

    interface Condition
    {
        boolean holds();
    }

    static void await(String what, Condition condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.g_screen + ")");
            }
            Thread.sleep(20);
        }
    }
}

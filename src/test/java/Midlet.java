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
        keyDown(code);
        frames(2);
        keyUp(code);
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

    static void awaitScreen(int screen) throws InterruptedException
    {
        await("screen " + screen, () -> GameCanvas.g_screen == screen, 15000);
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

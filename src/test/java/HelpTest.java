/*
 * Opens help from menu entry 4 and turns its two pages with the soft key and the arrows. RIGHT
 * past the second page, LEFT on the first and any other key all return to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
    /**
     * Assumes the selection rests on help; FIRE opens screen 32 at page 0.
     */
    private static void openHelp() throws Exception
    {
        Midlet.press(Midlet.FIRE);
        Midlet.awaitScreen(32);
        assertEquals(0, GameCanvas.g_menuIndex);
    }

    @Test
    public void helpPagesTurnAndReturnToTheMenu() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.moveTo(4);
        assertEquals(4, MMDPMidlet.menuSelection);
        openHelp();
        Midlet.press(Midlet.SOFT_LEFT);
        assertEquals(1, GameCanvas.g_menuIndex);
        Midlet.press(Midlet.LEFT);
        assertEquals(0, GameCanvas.g_menuIndex);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        Midlet.awaitScreen(27);
        // LEFT on the first page and any other key leave too.
        openHelp();
        Midlet.press(Midlet.LEFT);
        Midlet.awaitScreen(27);
        openHelp();
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(27);
    }
}

/*
 * Walks the menu with UP and DOWN right after launch. The selection starts on 1 because Resume (0)
 * is disabled, DOWN skips the disabled Continue (3), and the first and last flags mark that 1 and
 * 6 cannot be passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuNavigationTest
{
    /**
     * Checks the selected entry and both end flags together after each step.
     */
    private static void expect(int index, boolean first, boolean last)
    {
        assertEquals(index, MMDPMidlet.menuSelection);
        assertEquals(first, MMDPMidlet.atFirstMenu);
        assertEquals(last, MMDPMidlet.atLastMenu);
    }

    @Test
    public void upAndDownSkipTheDisabledResumeAndContinueEntries() throws Exception
    {
        Midlet.launchToMenu();
        expect(1, true, false);
        Midlet.press(Midlet.UP);
        expect(1, true, false);
        Midlet.press(Midlet.DOWN);
        expect(2, false, false);
        Midlet.press(Midlet.DOWN);
        expect(4, false, false);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        expect(6, false, true);
        Midlet.press(Midlet.DOWN);
        expect(6, false, true);
        // Three UPs from 6 reach 2: first 5, then 4, then 2 with 3 skipped.
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.UP);
        expect(2, false, false);
        assertFalse(MMDPMidlet.menuEnabled[0] || MMDPMidlet.menuEnabled[3]);
        assertTrue(GameCanvas.g_screen == 27);
    }
}

/*
 * Hides the canvas behind a form, as an incoming call would, and checks that the game goes to
 * screen 1. Once the canvas is shown again, the game returns to the menu, where keys still work on
 * the same canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SuspensionTest
{
    @Test
    public void hidingAndShowingTheCanvasLandsOnTheMenu() throws Exception
    {
        Midlet.launchToMenu();
        Displayable canvas = Midlet.current();
        // A call hides the game.
        MMDPMidlet.display.setCurrent(new Form("Incoming call"));
        Midlet.awaitScreen(1);
        MMDPMidlet.display.setCurrent(canvas);
        Midlet.awaitScreen(27);
        Midlet.press(Midlet.DOWN);
        assertEquals(2, MMDPMidlet.menuSelection);
        assertTrue(Midlet.current() == canvas);
    }
}

/*
 * Opens the name form from menu entry 5 and answers it through MicroEmulator's command dispatch.
 * It then reads record 1 of store 1pH, which holds the default best of 1000 followed by the name.
 * OK saves the typed name, Cancel leaves both the player's name and the stored one unchanged, and
 * either answer returns to the menu canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class NameEntryTest
{
    /**
     * Waits for the form to replace the canvas as the current displayable before handing it back.
     */
    private static NetworkForm openForm() throws Exception
    {
        Midlet.press(Midlet.FIRE);
        Midlet.await("name form", () -> Midlet.current() instanceof NetworkForm, 5000);
        return (NetworkForm) Midlet.current();
    }

    private static void answer(NetworkForm form, String name, boolean ok) throws Exception
    {
        NetworkForm.g_nameField.setString(name);
        // The cancel command is not reachable directly, so it is read by reflection; the OK
        // command is read as a plain static field.
        Field cancel = NetworkForm.class.getDeclaredField("g_cancel_command");
        cancel.setAccessible(true);
        Midlet.display().commandAction(ok ? NetworkForm.g_ok_command : (Command) cancel.get(null), form);
    }

    private static String storedName() throws Exception
    {
        DataInputStream in = Midlet.record("1pH");
        assertEquals(1000, in.readInt());
        return in.readUTF();
    }

    @Test
    public void okStoresTheNameWithTheHighScoreAndCancelKeepsIt() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.moveTo(5);
        assertEquals(5, MMDPMidlet.menuSelection);
        NetworkForm form = openForm();
        assertEquals("mayhem", NetworkForm.g_nameField.getString());
        answer(form, "tester", true);
        Midlet.await("the canvas", () -> Midlet.current() instanceof GameCanvas, 5000);
        assertEquals("tester", storedName());

        form = openForm();
        assertEquals("tester", NetworkForm.g_nameField.getString());
        answer(form, "other", false);
        Midlet.await("the canvas", () -> Midlet.current() instanceof GameCanvas, 5000);
        assertEquals("tester", MMDPMidlet.playerName);
        assertEquals("tester", storedName());
        assertTrue(GameCanvas.g_screen == 27);
    }
}

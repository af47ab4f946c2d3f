/*
 * Selects the last menu entry, 6, and waits up to five seconds until MicroEmulator no longer
 * reports this MIDlet as current.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.moveTo(6);
        assertEquals(6, MMDPMidlet.menuSelection);
        // The MIDlet is gone before the key comes up.
        Midlet.keyDown(Midlet.FIRE);
        Midlet.await("the MIDlet to be destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MMDPMidlet), 5000);
    }
}

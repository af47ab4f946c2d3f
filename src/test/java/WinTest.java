/*
 * Plays an easy game through levels 0 to 2, answering each stats screen with a key. After the
 * third level the key leads to the winner screen: play ends, Resume and Continue are disabled, and
 * the saved level byte becomes -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class WinTest
{
    @Test
    public void clearingTheThirdLevelShowsTheWinnerScreenAndClearsTheSavedGame() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.newGame(true);
        for (int level = 0; level < 2; level++)
        {
            Midlet.clearLevel();
            Midlet.press(Midlet.OTHER);
            Midlet.awaitScreen(28);
        }
        assertEquals(2, MMDPMidlet.level);
        Midlet.clearLevel();
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(31);
        assertFalse(MMDPMidlet.playing || MMDPMidlet.menuEnabled[0] || MMDPMidlet.menuEnabled[3]);
        DataInputStream in = Midlet.record("1pL");
        in.readBoolean();
        assertEquals(-1, in.readByte());
    }
}

/*
 * Ends an easy game at 4321, above the default best of 1000. It checks the new-score flag, the
 * shown best, and record 1 of store 1pH: the score, then a name that is still empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTest
{
    @Test
    public void aScoreAboveTheBestIsStoredWithTheNameAndFlaggedNew() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.gameOver(4321);
        assertTrue(MMDPMidlet.newHighScore);
        assertEquals(4321, GameCanvas.g_highScore);
        DataInputStream in = Midlet.record("1pH");
        assertEquals(4321, in.readInt());
        assertEquals("", in.readUTF());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest
{
    @Test
    public void aScoreAboveTheBestIsStoredWithTheNameAndFlaggedNew() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.newGame(true);
        MMDPMidlet.score = 4321;
        MMDPMidlet.lives = 1;
        MMDPMidlet.timeLeft = 1;
        Midlet.awaitScreen(30);
        assertTrue(MMDPMidlet.newHighScore);
        assertEquals(4321, GameCanvas.g_score);
        RecordStore rs = RecordStore.openRecordStore("1pH", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(4321, in.readInt());
        assertEquals("", in.readUTF());
    }
}

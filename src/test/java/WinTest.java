import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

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
        RecordStore rs = RecordStore.openRecordStore("1pL", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.readBoolean();
        assertEquals(-1, in.readByte());
    }
}

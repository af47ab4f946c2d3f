/*
 * Checks the end of a hard level one: the stats-screen bonus, the score with the boss, the game
 * saved in store 1pL, and that a key then starts the second level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class ClearLevelTest
{
    @Test
    public void beatingTheBossShowsTheStatsSavesAndAKeyStartsLevelTwo() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.newGame(false);
        Midlet.clearLevel();
        int bonus = GameCanvas.g_levelBonus;
        // Coins times 100, time left times the best combo, and 250 a life.
        assertEquals(MMDPMidlet.coins * 100 + MMDPMidlet.timeLeft * MMDPMidlet.bestCombo + MMDPMidlet.lives * 250, bonus);
        // The boss is worth 5000.
        assertTrue(MMDPMidlet.score >= 5000 + bonus);

        // The record was written in a hard game, so its leading boolean is false. The byte 0 is
        // the level just cleared, and Continue goes on from it to level 1.
        DataInputStream in = Midlet.record("1pL");
        assertEquals(false, in.readBoolean());
        assertEquals(0, in.readByte());
        assertEquals(MMDPMidlet.lives, in.readByte());
        assertEquals(MMDPMidlet.score, in.readInt());

        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(28);
        assertEquals(1, MMDPMidlet.level);
    }
}

/*
 * Starts an easy and then a hard game from the menu. Each starts with three lives and its level's
 * time; the easy one is also checked for level index 0, score 0 and start x 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void easyAndHardGamesStartLevelOneWithThreeLivesAndTheLevelsTime() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.newGame(true);
        assertTrue(MMDPMidlet.easyMode);
        assertEquals(0, MMDPMidlet.level);
        assertEquals(3, MMDPMidlet.lives);
        assertEquals(0, MMDPMidlet.score);
        // Level 1 gives 120 s; easy mode adds 10 s for it.
        assertTrue(MMDPMidlet.timeLeft > 125 && MMDPMidlet.timeLeft <= 130);
        assertEquals(24, MMDPMidlet.playerX);

        Midlet.newGame(false);
        assertFalse(MMDPMidlet.easyMode);
        assertEquals(3, MMDPMidlet.lives);
        assertTrue(MMDPMidlet.timeLeft > 115 && MMDPMidlet.timeLeft <= 120);
    }
}

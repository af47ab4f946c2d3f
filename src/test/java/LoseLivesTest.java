/*
 * Lets the clock run out three times in an easy game. Each time costs one life; each of the first
 * two respawns the player at x 24 with energy 6, and the last leads to game over, from which a key
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseLivesTest
{
    @Test
    public void runningOutOfTimeCostsALifeAndTheLastOneEndsTheGame() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.newGame(true);
        Midlet.hold(Midlet.RIGHT, 8);
        for (int lives = 2; lives >= 0; lives--)
        {
            MMDPMidlet.timeLeft = 1;
            final int left = lives;
            Midlet.await("a lost life", () -> MMDPMidlet.lives == left, 5000);
            if (lives > 0)
            {
                // The player comes back at the start with the level's time and full energy.
                Midlet.await("the respawn", () -> MMDPMidlet.timeLeft > 100, 10000);
                assertEquals(24, MMDPMidlet.playerX);
                assertEquals((byte) 6, Midlet.field("energy"));
            }
        }
        Midlet.awaitScreen(30);
        // Game over ends play and keeps Resume, entry 0, disabled.
        assertTrue(!MMDPMidlet.playing && !MMDPMidlet.menuEnabled[0]);
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(27);
    }
}

/*
 * Clears a hard level one, which saves it, then starts an easy game and changes its score. It then
 * checks that Continue, disabled at launch and enabled after the save, restores the next level,
 * the saved lives and score, and hard mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueStartsTheLevelAfterTheSavedOneWithItsLivesScoreAndDifficulty() throws Exception
    {
        Midlet.launchToMenu();
        assertFalse(MMDPMidlet.menuEnabled[3]);
        Midlet.newGame(false);
        Midlet.clearLevel();
        byte lives = MMDPMidlet.lives;
        int score = MMDPMidlet.score;
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(28);
        // A new easy game elsewhere changes nothing of what was saved.
        Midlet.newGame(true);
        MMDPMidlet.score = 77;
        // Pausing the easy game brings back the menu, where entry 3, Continue, is now enabled.
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(27);
        assertTrue(MMDPMidlet.menuEnabled[3]);
        Midlet.select(3);
        Midlet.awaitScreen(28);
        assertEquals(1, MMDPMidlet.level);
        assertEquals(lives, MMDPMidlet.lives);
        assertEquals(score, MMDPMidlet.score);
        assertFalse(MMDPMidlet.easyMode);
    }
}

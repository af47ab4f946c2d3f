/*
 * Pauses an easy game with a key that is not a game action, waits on the menu, then resumes from
 * entry 0. It checks that the player's x, the clock and the view offset are as they were.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseResumeTest
{
    @Test
    public void anotherKeyPausesToTheMenuAndResumeReturnsToTheSameMoment() throws Exception
    {
        Midlet.launchToMenu();
        Midlet.newGame(true);
        Midlet.hold(Midlet.RIGHT, 10);
        Midlet.frames(15);
        short x = MMDPMidlet.playerX;
        int viewX = TileMap.offsetX;
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(27);
        // The clock is read once the menu shows; the 30 frames of waiting that follow prove it
        // stays frozen there.
        short time = MMDPMidlet.timeLeft;
        assertTrue(MMDPMidlet.menuEnabled[0]);
        assertEquals(0, MMDPMidlet.menuSelection);
        Midlet.frames(30);
        Midlet.press(Midlet.FIRE);
        Midlet.awaitScreen(28);
        assertEquals(x, MMDPMidlet.playerX);
        assertEquals(time, MMDPMidlet.timeLeft);
        assertEquals(viewX, TileMap.offsetX);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoThenTitleThenTheMenuOverTheLevelOneMapWithTheDefaultHighScore() throws Exception
    {
        Midlet.launch();
        assertTrue(Midlet.current() instanceof GameCanvas);
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(27);
        assertEquals(1000, GameCanvas.g_highScore);
        // The backdrop is the first map of /tm, level 1, scrolling along its border.
        assertEquals(64, TileMap.mapWidth);
        int scroll = TileMap.offsetX;
        Midlet.frames(5);
        assertTrue(TileMap.offsetX > scroll);
    }
}

/*
 * Covers three ways a score post can end: accepted, refused for its password, and no listener on
 * the port. Each test sets up a fresh local ScoreServer on a free port, or none, and points the
 * JVM's HTTP proxy there. It ends an easy game at 1000 above the best so that the score counts as
 * new, then reads ScoreSubmitter's status on screen 42. The MIDlet is launched once for the whole
 * class, and any server still running is stopped after the last test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Leaving game over after a new high score posts it to the score server stand-in, which the
 * game reaches through the JVM's HTTP proxy setting.
 */
public class OnlineScoreTest
{
    private static ScoreServer server;

    @BeforeClass
    public static void launch() throws Exception
    {
        Midlet.launchToMenu();
    }

    @AfterClass
    public static void stopServer()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    private static void pointAt(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Ends a game with a new high score, leaves game over with a key and returns the status shown. */
    private static int submitNewHighScore(int score) throws Exception
    {
        Midlet.gameOver(score);
        assertTrue(MMDPMidlet.newHighScore);
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(42);
        int status = ScoreSubmitter.status;
        Midlet.press(Midlet.OTHER);
        Midlet.awaitScreen(27);
        return status;
    }

    private static void restartServer(String password) throws Exception
    {
        stopServer();
        server = new ScoreServer(0, password);
        pointAt(server.port());
    }

    @Test
    public void theStandInAcceptsTheNameAndScore() throws Exception
    {
        restartServer("SERVICE_PASSWORD");
        // The status is the reply's leading three digits as a number: 000 gives 0 here, and 004
        // gives 4 in the next test.
        int score = GameCanvas.g_highScore + 1000;
        assertEquals(0, submitNewHighScore(score));
        assertEquals(200, ScoreSubmitter.responseCode);
        assertEquals(1, server.kept().size());
        assertEquals("mayhem", server.kept().get(0).name);
        assertEquals(score, server.kept().get(0).score);
    }

    @Test
    public void anotherPasswordIsRefused() throws Exception
    {
        restartServer("another password");
        assertEquals(Integer.parseInt(ScoreServer.BAD_PASSWORD), submitNewHighScore(GameCanvas.g_highScore + 1000));
        assertTrue(server.kept().isEmpty());
    }

    @Test
    public void noServerGivesMinusFour() throws Exception
    {
        stopServer();
        server = null;
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            // Binding port 0 picks a free port, and closing the socket at once leaves nothing
            // listening there, so the post cannot connect.
            port = socket.getLocalPort();
        }
        pointAt(port);
        assertEquals(-4, submitNewHighScore(GameCanvas.g_highScore + 1000));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving, jumping, dropping, pickups, enemies, the checkpoint and the extra life of level 1. */
public class PlayTest
{
    @BeforeClass
    public static void launch() throws Exception
    {
        Midlet.launchToMenu();
    }

    /** The highest point (smallest Y) of a jump from where the player stands. */
    private static int jumpTop() throws Exception
    {
        int top = MMDPMidlet.playerY;
        Midlet.keyDown(Midlet.FIRE);
        for (int i = 0; i < 70; i++)
        {
            Thread.sleep(15);
            top = Math.min(top, MMDPMidlet.playerY);
        }
        Midlet.keyUp(Midlet.FIRE);
        return top;
    }

    @Test
    public void walkingAndJumpingMoveThePlayerAndTheCeilingStopsTheJump() throws Exception
    {
        Midlet.newGame(true);
        int free = jumpTop();
        assertTrue(free <= 128 - 48);
        Midlet.await("the landing", () -> MMDPMidlet.playerY == 128, 3000);
        // The low ceiling, rows 10 and 11, ends the jump short of its free height.
        Midlet.placePlayer(72, 128);
        Midlet.frames(3);
        int top = jumpTop();
        assertTrue(top > free && top >= 80);
        Midlet.hold(Midlet.RIGHT, 5);
        assertTrue(MMDPMidlet.playerX > 72);
    }

    @Test
    public void downDropsThroughAPlatformThatCarriesThePlayer() throws Exception
    {
        Midlet.newGame(true);
        Midlet.placePlayer(200, 88);
        Midlet.frames(10);
        assertEquals(88, MMDPMidlet.playerY);
        Midlet.hold(Midlet.DOWN, 8);
        Midlet.frames(15);
        assertEquals(128, MMDPMidlet.playerY);
    }

    @Test
    public void pickupsRaiseTheCoins() throws Exception
    {
        Midlet.newGame(true);
        Midlet.hold(Midlet.RIGHT, 30);
        Midlet.frames(20);
        assertEquals(3, MMDPMidlet.coins);
    }

    /**
     * Jumps into the patrol that walks between 250 and 294 on the floor until its hit points drop
     * below a mark, then puts the player back near the start, where it cannot hit the patrol again.
     */
    private static void jumpIntoThePatrolUntil(int hitPoints) throws Exception
    {
        short[] hp = (short[]) Midlet.field("entityHp");
        long end = System.currentTimeMillis() + 20000;
        while (hp[0] >= hitPoints && System.currentTimeMillis() < end)
        {
            Midlet.placePlayer(240, 128);
            Midlet.keyDown(Midlet.RIGHT);
            Midlet.keyDown(Midlet.FIRE);
            for (int i = 0; i < 50 && hp[0] >= hitPoints; i++)
            {
                Thread.sleep(10);
            }
            Midlet.keyUp(Midlet.FIRE);
            Midlet.keyUp(Midlet.RIGHT);
        }
        Midlet.placePlayer(24, 128);
        assertTrue(hp[0] < hitPoints);
    }

    @Test
    public void jumpingIntoAnEnemyHitsItAndEachHitCostsACoin() throws Exception
    {
        Midlet.newGame(true);
        short[] hp = (short[]) Midlet.field("entityHp");
        assertEquals(3, hp[0]);
        // With no coins a hit deals 1.
        jumpIntoThePatrolUntil(3);
        assertEquals(2, hp[0]);
        assertEquals(0, MMDPMidlet.coins);
        // Landing ends the combo, so the next hit of the same patrol starts a new streak.
        Midlet.await("the landing", () -> (Short) Midlet.field("combo") == 0, 5000);
        // With coins the first hit of a streak deals 2, and costs a coin. The patrol gets its
        // hit points back so that this hit does not defeat it: its dropped coins could be picked
        // up before they are counted.
        hp[0] = 3;
        MMDPMidlet.coins = 5;
        jumpIntoThePatrolUntil(3);
        assertEquals(1, hp[0]);
        assertEquals(4, MMDPMidlet.coins);
        jumpIntoThePatrolUntil(1);
        assertTrue(MMDPMidlet.score >= 100);
        Midlet.frames(20);
        assertTrue(MMDPMidlet.bestCombo >= 1);
    }

    @Test
    public void theCheckpointBecomesTheRespawnPointTheExtraLifeAddsALifeAndAShotCostsEnergy() throws Exception
    {
        Midlet.newGame(true);
        Midlet.placePlayer(290, 128);
        Midlet.frames(10);
        Midlet.placePlayer(325, 128);
        Midlet.await("the extra life", () -> MMDPMidlet.lives == 4, 3000);
        assertEquals((byte) 9, Midlet.field("energy"));
        // The shooter at 360 fires along the floor.
        Midlet.await("a shot's hit", () -> (Byte) Midlet.field("energy") < 9, 8000);
        MMDPMidlet.timeLeft = 1;
        Midlet.await("a lost life", () -> MMDPMidlet.lives == 3, 5000);
        Midlet.await("the respawn", () -> MMDPMidlet.timeLeft > 100, 10000);
        // The checkpoint sprite is 23 px wide, the player 27: it stands 4 px to the left.
        assertEquals(296, MMDPMidlet.playerX);
    }
}

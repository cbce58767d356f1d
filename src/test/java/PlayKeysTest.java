import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The player on level 0, walked through the MIDlet by the shipped scripts: rolling from one
 * direction key to the next keeps the player walking in the direction still held, whether the new
 * key is pressed first, the newer key is let go first or both change in one frame.
 */
public final class PlayKeysTest {

    @Test
    public void playerWalksInTheDirectionStillHeld() throws Exception {
        Emulator.toMainMenu(new String[0]);
        LevelEndTest.toPlay();
        GameCanvas canvas = (GameCanvas) Emulator.current();
        // up to the top wall, then right along it: clear of the two triggers
        canvas.keyPressed('2');
        Thread.sleep(1000);
        canvas.keyPressed('6');
        canvas.keyReleased('2');
        assertArrayEquals("right once 2 is let go for 6", new int[] { 1, 0 }, heading());
        Thread.sleep(1000);
        canvas.keyPressed('8');
        assertArrayEquals("down while 6 and 8 are held", new int[] { 0, 1 }, heading());
        canvas.keyReleased('8');
        assertArrayEquals("right again while 6 is held", new int[] { 1, 0 }, heading());
        synchronized (GameScreen.gameInstance) {
            canvas.keyPressed('8');
            canvas.keyReleased('6');
        }
        assertArrayEquals("down after 6 -> 8 in one frame", new int[] { 0, 1 }, heading());
        canvas.keyReleased('8');
        assertArrayEquals("still", new int[] { 0, 0 }, heading());
    }

    /** The signs of the player's move over 300 ms, after a frame has taken the keys. */
    private static int[] heading() throws Exception {
        SpriteEntryPool player = SpriteEntryPool.getEntry(1);
        Thread.sleep(100);
        int x = player.posX;
        int y = player.posY;
        Thread.sleep(300);
        return new int[] { Integer.signum(player.posX - x), Integer.signum(player.posY - y) };
    }
}

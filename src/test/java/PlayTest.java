import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays level 0 through the MIDlet: its start (end strings, loading caption, intro text, dialog),
 * the play on it (keys move and fire, walls stop, the enemy shoots back) and its end, won by the
 * trigger on the right, with the progress written and the menu that goes on to level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class PlayTest {

    @Test
    public void a_levelStartsWithBriefingLoadingAndIntro() throws Exception {
        Emulator.toMainMenu(new String[0]);
        long end = System.currentTimeMillis() + 15000;
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.keyPressed('5');
        boolean loading = false;
        // state 101 waits a frame at least for the loading worker, whose flag (levelLoading) can
        // clear before the state is even set, so only the state is looked for
        while (Emulator.gameState() != 102 && System.currentTimeMillis() < end)
            loading |= Emulator.gameState() == 101;
        canvas.keyReleased('5');
        assertTrue("the level loaded in state 101", loading);
        assertEquals("Loading...", Emulator.field("caption"));
        assertEquals("Mission", new String((char[]) Emulator.field("headerText")));
        assertEquals(Boolean.TRUE, Emulator.field("introFlag"));
        assertEquals(Integer.valueOf(0), Emulator.field("levelIndex"));
        Thread.sleep(300);
        Emulator.press('5');
        assertEquals("the confirm key ends the intro", Boolean.FALSE, Emulator.field("introFlag"));
        assertEquals("the level's script opens a dialog", Boolean.TRUE, Emulator.field("dialogActive"));
        Emulator.press('5');
        assertEquals(Boolean.FALSE, Emulator.field("dialogActive"));
        assertEquals(102, Emulator.gameState());
    }

    @Test
    public void b_keysMoveAndFireWallsStopAndTheEnemyShootsBack() throws Exception {
        SpriteEntryPool player = SpriteEntryPool.getEntry(1);
        SpriteEntryPool enemy = SpriteEntryPool.getEntry(2);
        assertEquals(14, player.getActorType());
        assertEquals(15, enemy.getActorType());
        hold('4', 1500);
        assertEquals("the wall at x 16 stops the player's left edge", 16 + 6, player.posX >> 10);
        int aim = enemy.slotOfKey(4);
        assertEquals("the enemy targets the player", 1, SpriteEntryPool.states[aim + 5]);
        assertTrue("the enemy fired", SpriteEntryPool.states[enemy.slotOfKey(13) + 8] > 0);
        SpriteEntryPool gun = SpriteEntryPool.getEntry(SpriteEntryPool.states[player.slotOfKey(3) + 2]);
        hold('5', 1500);
        assertTrue("the player's held gun fired", SpriteEntryPool.states[gun.slotOfKey(13) + 8] > 0);
        assertEquals("the enemy was killed and freed", -1, enemy.getActorType());
        assertEquals("the health HUD shows", Boolean.TRUE, Emulator.field("hudVisible"));
    }

    @Test
    public void c_triggerWinsWritesProgressAndGoesOn() throws Exception {
        assertEquals(-1, Emulator.progress());
        long end = System.currentTimeMillis() + 5000;
        Emulator.walkWhilePlaying('6', end);
        assertEquals("won", 109, Emulator.gameState());
        while (Emulator.gameState() == 109 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(104, Emulator.gameState());
        assertEquals(Integer.valueOf(13), Emulator.field("currentMenu"));
        assertEquals("progress of level 0 written", 0, Emulator.progress());
        Emulator.press('5');
        while (Emulator.gameState() != 102 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(Integer.valueOf(1), Emulator.field("levelIndex"));
    }

    /** Holds a key down on the canvas for the given time. */
    private static void hold(int key, long millis) throws Exception {
        GameCanvas canvas = (GameCanvas) Emulator.current();
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }
}

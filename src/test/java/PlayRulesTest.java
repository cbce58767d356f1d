/*
 * Runs GameScreen's component logic straight from the test, after loadGameData has loaded the
 * tables, with no frame loop involved. Actors come from SpriteEntryPool.acquire, and components
 * are added to them as a script would add them. Each component's state is a run of ints in the
 * shared states array, at the base returned by assignKey. Each test then calls dispatchComponent,
 * or private GameScreen methods through reflection, and reads the effect back from those offsets.
 * Positions are fixed point, with 1024 units to a pixel (x << 10).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play rests on, run on GameScreen's component code with the shipped game tables
 * loaded: collision push-back and blocked axes, contact once per touch, weapon clip and reload,
 * health capped at its maximum, the camera kept inside the world and panned one step a frame, the
 * node table's 40 nodes and reference counts, components past their entries, and a group whose
 * data fails to read.
 */
public final class PlayRulesTest {

    /**
     * These are the actor type ids used here, plus the value stored in the mover's collision
     * entry.
     */
    private static final int PLAYER = 14, ENEMY = 15, UNSCRIPTED = 30, BODY = 37;
    /**
     * s is the pool's shared component state array. Every base returned by component() indexes
     * into it.
     */
    private static int[] s;

    @BeforeClass
    public static void loadTables() throws Exception {
        call("loadGameData");
        s = SpriteEntryPool.states;
        // animation 1: a 16 x 16 box around the actor, used as bounds by both actors below
        SpriteAnimator[] animations = (SpriteAnimator[]) Emulator.field("animations");
        // Slot 0 of animations is what the tests use as animation 1. The box runs -8..8 on both
        // axes, so each actor is 16 pixels wide around its x.
        animations[0].hitBounds = new int[] { -8, -8, 8, 8, 16, 16 };
    }

    @Test
    public void collisionPushesBackBlocksTheAxisAndSignalsOncePerTouch() throws Exception {
        SpriteEntryPool mover = actor(PLAYER, 0, new short[] { BODY, 0, 0 });
        SpriteEntryPool other = actor(ENEMY, 30, new short[] { -1, 0, 0 });
        int move = component(mover, 8, new short[] { 64, 0, 0 });
        int body = mover.slotOfKey(5);
        int otherBody = other.slotOfKey(5);
        // Moving from 0 to 20 px puts the mover's box at 12..28, overlapping the enemy's box at
        // 22..38. It must be pushed back to x 14 px or less, and x stays blocked while y does not.
        step(mover, move, body, 0, 20);
        assertEquals("contact with the enemy", other.getSlot(), s[body + 4]);
        assertTrue("pushed back out of it", (mover.posX >> 10) + 8 <= 30 - 8 && mover.posX > 0);
        assertEquals("x blocked", 1, s[move + 6]);
        assertEquals("y free", 0, s[move + 7]);

        // This value of the enemy's collision entry makes it passable. Clearing the touch flag
        // lets the next step count as a new contact.
        s[otherBody + 2] = 1;
        s[body + 6] = 0;
        step(mover, move, body, 0, 20);
        assertEquals("a passable actor is entered", 20 << 10, mover.posX);
        assertEquals(other.getSlot(), s[body + 4]);
        assertEquals("touching", 1, s[body + 6]);
        // A box at 12..32 still overlaps, so contact is not reported again while the touch flag
        // holds. At 60 px the box is at 52..68, clear of the enemy, and the flag drops.
        step(mover, move, body, 20, 24);
        assertEquals("no second contact while still touching", -1, s[body + 4]);
        assertEquals(1, s[body + 6]);
        step(mover, move, body, 24, 60);
        assertEquals("the touch ended", 0, s[body + 6]);
    }

    @Test
    public void weaponEmptiesItsClipThenReloads() throws Exception {
        SpriteEntryPool shooter = actor(ENEMY, 200, new short[] { -1, 0, 0 });
        component(shooter, 4, new short[] { PLAYER, -1, 0, 20 });
        // every 50 ticks, reload 100, clip 2, damage 10, shot type 20
        int weapon = component(shooter, 13, new short[] { 50, 100, 2, 10, 20 });
        s[weapon + 9] = 1;
        ((short[]) Emulator.field("tickTimers"))[13] = 60;
        int[] shots = new int[4];
        // The weapon entry's offset 8 is read after each of four dispatches. It reaches the clip
        // of 2, holds through the reload, then returns to 0.
        for (int i = 0; i < 4; i++) {
            GameScreen.dispatchComponent(0, shooter, 13, weapon, 0, 0, null);
            shots[i] = s[weapon + 8];
        }
        assertEquals("one shot a period up to the clip of 2", 1, shots[0]);
        assertEquals(2, shots[1]);
        assertEquals("an empty clip reloads", 2, shots[2]);
        assertEquals("reloaded after its time", 0, shots[3]);
    }

    @Test
    public void healthRegeneratesUpToItsMaximumOnly() throws Exception {
        SpriteEntryPool actor = actor(PLAYER, 300, new short[] { -1, 0, 0 });
        // health 95 of 100, regenerates 20 / 2 a time, hit from any side, no effect
        int health = component(actor, 11, new short[] { 95, 100, 20, -1, 0 });
        // Worked case: 95 plus 20 / 2 is 105, capped at the maximum of 100. A second regeneration
        // leaves it at 100.
        s[health + 6] = 500;
        ((short[]) Emulator.field("tickTimers"))[11] = 60;
        GameScreen.dispatchComponent(0, actor, 11, health, 0, 0, null);
        assertEquals(100, s[health + 1]);
        s[health + 6] = 500;
        GameScreen.dispatchComponent(0, actor, 11, health, 0, 0, null);
        assertEquals(100, s[health + 1]);
    }

    @Test
    public void cameraStaysInsideTheWorld() throws Exception {
        set("bufferWidth", 240);
        set("bufferHeight", 320);
        set("worldWidth", 480);
        set("worldHeight", 640);
        int[] focus = (int[]) Emulator.field("cameraFocus");
        // Each case holds focus x, focus y, expected left and expected top. The view is centred on
        // the focus, 120 and 160 pixels back, then clamped to 0..240 and 0..320, the world size
        // minus the buffer. For example, 300 - 120 gives 180, and 1000 clamps to 240.
        int[][] cases = { { 0, 0, 0, 0 }, { 300, 400, 180, 240 }, { 1000, 1000, 240, 320 } };
        for (int i = 0; i < cases.length; i++) {
            focus[0] = cases[i][0] << 10;
            focus[1] = cases[i][1] << 10;
            call("clampOrigin");
            assertEquals(cases[i][2], GameScreen.viewLeft);
            assertEquals(cases[i][3], GameScreen.viewTop);
        }
    }

    @Test
    public void cameraOffsetPansOneStepAFrame() throws Exception {
        int[] offset = (int[]) Emulator.field("panPosition");
        int[] target = (int[]) Emulator.field("panTarget");
        int[] delta = (int[]) Emulator.field("delta");
        offset[0] = offset[1] = target[1] = delta[1] = 0;
        target[0] = 1 << 20;
        delta[0] = 1024;
        int full = 4096;
        set("panSpeedLimit", full);
        set("panSpeed", full);
        // Aligning the drawn view with the clamped origin leaves only the pan offset to change
        // during the frame.
        call("clampOrigin");
        set("drawnViewX", GameScreen.viewLeft);
        set("drawnViewY", GameScreen.viewTop);
        int actors = SpriteEntryPool.highWater;
        // no actor runs, so only the offset moves: one step of full speed at 1024 ticks
        SpriteEntryPool.highWater = 0;
        // highWater is restored even if the frame throws, so later tests see the pool's actors
        // again.
        try {
            call("updateGame", 2048);
        } finally {
            SpriteEntryPool.highWater = actors;
        }
        assertEquals(full, offset[0]);
    }

    @Test
    public void nodeTableHoldsFortyNodesAndCountsTheirReferencesBackDown() throws Exception {
        int first = ((Integer) Emulator.field("activeCount")).intValue();
        // With activeCount nodes already used, 41 - first actors give one more than a 40-node
        // table can take. The last actor is refused with -1.
        SpriteEntryPool[] actors = new SpriteEntryPool[41 - first];
        for (int i = 0; i < actors.length; i++)
            actors[i] = SpriteEntryPool.acquire(UNSCRIPTED, 0, 0, (byte) -1, (byte) 0);
        for (int i = 0; i < actors.length - 1; i++)
            assertEquals(first + i, call("addNode", actors[i]));
        assertEquals("a full table adds none", -1, call("addNode", actors[actors.length - 1]));
        short[] refs = (short[]) Emulator.field("typeNodeRefs");
        // Nodes are freed from the newest down to index 1. The type's reference then names only
        // actors[0], and freeing that one clears it to -1.
        for (int i = actors.length - 2; i > 0; i--)
            call("freeNode", call("slotOf", actors[i].getSlot()));
        assertEquals("one node left names its id", actors[0].getSlot(), refs[UNSCRIPTED]);
        call("freeNode", call("slotOf", actors[0].getSlot()));
        assertEquals("none left", -1, refs[UNSCRIPTED]);
        // Only the refused actor is released back to the pool.
        SpriteEntryPool.release(actors[actors.length - 1]);
    }

    @Test
    public void aComponentWithNoEntryLeftIsNotAdded() throws Exception {
        // component 0 has five entries
        SpriteEntryPool[] actors = new SpriteEntryPool[6];
        for (int i = 0; i < 6; i++) {
            actors[i] = SpriteEntryPool.acquire(UNSCRIPTED, 0, 0, (byte) -1, (byte) 0);
            actors[i].setActivated(true);
            if (i < 5)
                component(actors[i], 0, new short[0]);
        }
        // With its five entries taken, a sixth assignKey returns -1. No slot is keyed, the setup
        // phase does not lock the actor, and a tick must still run without failing.
        assertEquals(-1, component(actors[5], 0, new short[0]));
        assertEquals(-1, actors[5].slotOfKey(0));
        assertFalse("its setup did not run", actors[5].locked);
        actors[5].tickComponents(60);
    }

    @Test
    public void aGroupWhoseDataFailsToReadIsSkippedAndLeftUnloaded() throws Exception {
        call("loadHeader");
        set("requestCount", 0);
        call("enqueue", 2, 0);
        // group 2's data cut short after its frame count
        ((Hashtable) Emulator.field("cache")).put(new Integer(587661712 + 2), new byte[] { 0, 1 });
        call("flushRequests");
        assertEquals("the queue is emptied", 0, Emulator.field("requestCount"));
        assertEquals(Boolean.FALSE, Emulator.field("showLoading"));
        assertFalse("read again on a later request", ((boolean[]) Emulator.field("groupLoaded"))[2]);
    }

    /** An active actor of the type at x (px), y 0, with collision (5) of the given values. */
    private static SpriteEntryPool actor(int type, int x, short[] collision) throws Exception {
        // Positions are stored in fixed point, 1024 units per pixel.
        SpriteEntryPool actor = SpriteEntryPool.acquire(type, x << 10, 0, (byte) -1, (byte) 0);
        actor.setActivated(true);
        s[component(actor, 5, collision) + 5] = 1;
        return actor;
    }

    /** Adds a component as a script command does: its entry, then phase 1 with its values. */
    private static int component(SpriteEntryPool actor, int type, short[] values) {
        int base = actor.assignKey(type);
        // Phase 1 is the component's setup, which takes the given values. Phase 0, used elsewhere,
        // is the per-tick update.
        GameScreen.dispatchComponent(1, actor, type, base, 0, 0, values);
        return base;
    }

    /** One collision tick of a move from x0 to x1 (px). */
    private static void step(SpriteEntryPool mover, int move, int body, int x0, int x1) {
        // The move component's offsets 8 and 9 hold the position before the move. The actor's
        // position is then set to where it moves to, and the collision tick resolves between the
        // two.
        s[move + 8] = x0 << 10;
        s[move + 9] = 0;
        mover.setPosX(x1 << 10);
        GameScreen.dispatchComponent(0, mover, 5, body, 0, 0, null);
    }

    /**
     * Matches the first declared method with this name and argument count, without checking
     * parameter types, and invokes it as static. Boxed Integers unwrap for int parameters.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : GameScreen.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes a static int field of GameScreen by name, private ones included.
     */
    private static void set(String name, int value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }
}

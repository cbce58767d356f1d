import javax.microedition.lcdui.Graphics;

/**
 * Pool of sprite entries plus one shared key buffer. Each entry owns a sorted run of keys in slot
 * order, so growing or shrinking one entry shifts the ranges of every later slot.
 */
public final class SpriteEntryPool
{


	public static int MAX_SLOTS;
	public static int MAX_KEYS;
	public static int slotCount;
	// Written into GameScreen statics by its static block
	public static int BASE_VALUE;
	public static int UNIT_VALUE;
	public static int STEP_VALUE;
	// Keys of all entries, shared; each entry owns the range [rangeStart, rangeEnd), -1 marks free space
	private static byte[] keys;
	private static short[] keySlots;
	/**
	 * Per-slot state: -32767 means unused, 0 means in use, 1 means dirty (set by markSlotDirty).
	 */
	public static int[] states;
	/**
	 * One past the highest slot handed out by acquire since the last reset; release does not lower
	 * it.
	 */
	public static int highWater;
	public static SpriteEntryPool[] pool;

	static 
	{
		MAX_SLOTS = 64;
		MAX_KEYS = 512;
		BASE_VALUE = 0;
		UNIT_VALUE = 1024;
		STEP_VALUE = 1024;
	}

	/**
	 * 70 entries, one per node id. The key buffer holds the 474 component entries plus 2 x 17
	 * spare cells for dropComponentGroup, which parks up to 17 keys at the tail and slides past them.
	 */
	public static void initPool()
	{
		slotCount = 70;
		pool = new SpriteEntryPool[70];
		keys = new byte[508];
		keySlots = new short[508];
		states = new int[GameScreen.totalSectionSize];
		resetPool();
	}

	/**
	 * Entries are reused rather than reallocated, so references held elsewhere stay valid across a
	 * reset.
	 */
	public static void resetPool()
	{
		for (int i = 0; i < GameScreen.totalSectionSize; i++)
			states[i] = -32767;

		for (int i = 0; i < keys.length; i++)
			keys[i] = -1;

		for (int i = 0; i < slotCount; i++)
		{
			if (pool[i] == null)
				pool[i] = new SpriteEntryPool();

			pool[i].initFields();
		}

		highWater = 0;
	}

	public static final int[] getStates()
	{
		return states;
	}

	public static final int getPoolSize()
	{
		return slotCount;
	}

	public static final SpriteEntryPool getEntry(int slot)
	{
		if (slot == -1)
			return null;
		return pool[slot];
	}

	/**
	 * Takes the first entry whose actorType is -1 and returns null when all 70 are taken. The actorType
	 * is stored as a short.
	 */
	public static final SpriteEntryPool acquire(int handle, int posX, int posY, byte kind, byte layer)
	{
		SpriteEntryPool E = null;
		for (int i = 0; i < slotCount; i++)
		{
			if ((E = pool[i]).actorType == -1)
			{
				E.posX = posX;
				E.posY = posY;
				E.actorType = (short)handle;
				E.slot = (short)i;
				E.activated = false;
				E.visible = true;
				E.locked = false;
				E.layerIndex = kind;
				E.transformFlags = layer;
				if (kind != -1)
					E.visible = GameScreen.getObject(kind).active;
				
				if (highWater <= i)
					highWater = i + 1;
				
				return E;
			}
		}

		return null;
	}

	/**
	 * Both key groups are compacted, so every key of the entry is returned and announced through
	 * dispatch code 2 before it is marked free.
	 */
	public static void release(SpriteEntryPool e)
	{
		e.actorType = -1;
		e.dropComponentGroup(false);
		e.dropComponentGroup(true);
		e.activated = false;
		e.visible = false;
		e.paused = false;
		e.finished = false;
		e.locked = false;
		e.layerIndex = -1;
		e.halfHeight = 0;
		e.halfWidth = 0;
	}

	public int		posX;
	public int		posY;

	public boolean	activated;

	public boolean	visible;

	private boolean	paused;

	public boolean	finished;

	public boolean	locked;

	public boolean	grounded;

	public short actorType;
	private short rangeStart;
	private short rangeEnd;

	public short slot;

	/**
	 * Indexed by key id 0..17; -1 means the key has no slot cached.
	 */
	public short[] slotByKey = new short[18];

	public byte layerIndex;
	public short halfWidth;
	public short halfHeight;
	public byte transformFlags;

	public SpriteEntryPool()
	{
		initFields();
	}

	private final void initFields()
	{
		posX = 0;
		posY = 0;
		activated = false;
		visible = false;
		paused = false;
		finished = false;
		locked = false;
		actorType = -1;
		rangeStart = 0;
		rangeEnd = 0;
		slot = -1;

		for (int i = 0; i < slotByKey.length; i++)
			slotByKey[i] = -1;

		layerIndex = -1;
		halfHeight = 0;
		halfWidth = 0;
		transformFlags = 0;
	}

	public final int getActorType()
	{
		return actorType;
	}

	public final void setActorType(int handle)
	{
		this.actorType = (short)handle;
	}

	public final int getSlot()
	{
		return slot;
	}

	public final int getPosX()
	{
		return posX;
	}

	public final int getPosY()
	{
		return posY;
	}

	public final byte getLayerIndex()
	{
		return layerIndex;
	}

	public final boolean isActivated()
	{
		return activated;
	}

	public final boolean isVisible()
	{
		return visible;
	}

	public final boolean isPaused()
	{
		return paused;
	}

	public final void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void markFinished()
	{
		finished = true;
	}

	public final boolean isLocked()
	{
		return locked;
	}

	public final void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public final void setPosX(int posX)
	{
		this.posX = posX;
	}

	public final void setPosY(int posY)
	{
		this.posY = posY;
	}

	public final void setActivated(boolean flipped)
	{
		this.activated = flipped;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final int slotOfKey(int keyId)
	{
		return slotByKey[keyId];
	}

	/** Base of the drawn component (type 17), or -1. */
	public final int getAnimationSlot()
	{
		return slotByKey[17];
	}

	public final int lookupSlot(int keyId)
	{
		return assignKey(keyId);
	}

	public final void removeKey(int keyId)
	{
		unbindKey(keyId);
	}

	public final void dropDrawnComponents()
	{
		dropComponentGroup(true);
	}

	public final int getSlotFor(int keyId)
	{
		return slotByKey[keyId];
	}

	/**
	 * Draw-order key: entries with a lower value are painted first.
	 */
	public final int getDepth()
	{
		return posY;
	}

	public final int getCenterX()
	{
		return posX;
	}

	public final int getCenterY()
	{
		return posY;
	}

	/**
	 * Returns the slot bound to keyId, inserting the key in sorted position if needed, and marks
	 * that slot in use. Example: range [4,7) holds keys 2,5,9; assigning 6 inserts at cell 6, the
	 * cells become 2,5,6,9, the range becomes [4,8), and every later entry's range moves up by
	 * one.
	 */
	public final int assignKey(int keyId)
	{
		int result;
		if ((result = slotByKey[keyId]) != -1)
		{
			states[result] = 0;
			return result;
		}

		// A key whose allocation fails is not inserted, and -1 comes back as for a missing key.
		short free = (short)GameScreen.findFreeEntry(keyId);
		if (free == -1)
		{
			System.out.println("Error");
			return -1;
		}

		int pos = rangeStart;
		short end = rangeEnd;
		int insertAt;

		while (true)
		{
			byte currentKey = keys[pos];

			// A match past the range end belongs to a later entry, so it must not count.
			if (keyId == currentKey && pos < end)
			{
				states[result = keySlots[pos]] = 0;
				return result;
			}

			if (currentKey == -1)
			{
				insertAt = pos;
				break;
			}

			// Insert before a larger key, or at the end of this range when that cell is already
			// owned by the next entry.
			if (keyId < currentKey || end == pos)
			{
				insertAt = pos;

				// find the next free cell and shift everything up by one
				while (keys[++pos] != -1)
					continue;

				// Shifting from the free cell downward keeps every later entry's keys in order.
				for (int k = pos; k > insertAt; --k)
				{
					keys[k] = keys[k - 1];
					keySlots[k] = keySlots[k - 1];
				}

				keys[insertAt] = -1;
				break;
			}

			++pos;
		}

		keys[insertAt] = (byte)keyId;
		keySlots[insertAt] = free;

		// The insert took a cell at or beyond the old end, so this range and all later ranges grow
		// by one.
		if (pos >= end)
		{
			// the following entries' ranges move up by one
			for (int k = slot + 1; k < slotCount; ++k)
			{
				SpriteEntryPool entry = pool[k];
				entry.rangeEnd++;
				entry.rangeStart++;
			}

			this.rangeEnd++;
		}

		states[result = keySlots[insertAt]] = 0;
		slotByKey[keyId] = (short)result;
		return result;
	}

	public final void unbindKey(int keyId)
	{
		int iter = rangeStart;
		short end = rangeEnd;
		int hit = -1;
		if (slotByKey[keyId] == -1)
			return;
		
		slotByKey[keyId] = -1;

		while (iter < end)
		{
			byte currentKey;
			if ((currentKey = keys[iter]) == keyId)
			{
				hit = iter;
				break;
			}

			// Keys in a range are sorted, so a larger key means keyId is absent.
			if (currentKey > keyId)
				return;
			

			++iter;
		}

		if (hit == -1)
			return;
		
		byte hitKey = keys[hit];
		short remSlot = keySlots[hit];

		// Closes the gap by pulling every cell down one, up to the first free cell.
		while (hit < keys.length - 1)
		{
			byte hitKeyNext = keys[hit + 1];
			if (keys[hit] == -1)
				break;

			keys[hit] = hitKeyNext;
			keySlots[hit] = keySlots[hit + 1];
			++hit;
		}

		// The last cell has no successor to copy from, so it is freed explicitly.
		keys[keys.length - 1] = -1;

		for (int k = slot + 1; k < slotCount; ++k)
		{
			SpriteEntryPool entry = pool[k];
			entry.rangeEnd--;
			entry.rangeStart--;
		}

		this.rangeEnd--;
		states[remSlot] = -32767;
		GameScreen.dispatchComponent(2, this, hitKey, remSlot, 0, 0, null);
	}

	public final void markSlotDirty(int keyId)
	{
		short dirty;
		if ((dirty = slotByKey[keyId]) != -1)
			states[dirty] = 1;
		
	}

	public final void dropTickedComponents()
	{
		dropComponentGroup(false);
	}

	// Removes all keys of this entry below 17, or from 17 on when compactTop is set
	private final void dropComponentGroup(boolean compactTop)
	{
		int iter = rangeStart;
		short end = rangeEnd;
		int scanStart = iter;
		int count = 0;
		// Low group is keys 0..16 and top group is key 17, matching the 18-entry slotByKey.
		int start = compactTop ? 17 : 0;
		int stop = compactTop ? 18 : 17;

		for (int clr = start; clr < stop; clr++)
			slotByKey[clr] = -1;

		// In sorted order low keys lead the range and top keys trail it, so the scan can stop at
		// the first top key when clearing the low group.
		while (iter < end)
		{
			byte key = keys[iter];
			if (compactTop && key >= 17 || !compactTop && key < 17)
			{
				count++;
			}
			else if (key >= 17)
			{
				break;
			}

			++iter;
		}

		// Example: range [10,16) with two top keys starts the removed block at cell 14.
		if (compactTop)
			scanStart = end - count;

		if (count == 0)
			return;

		// park the removed keys at the tail of the buffer
		int parkAt = keys.length - 1;

		// Removed keys are copied down from the last cell, which assumes the tail of the buffer has
		// count free cells.
		for (int hh = 0; hh < count; hh++)
		{
			keySlots[parkAt] = keySlots[scanStart + hh];
			keys[parkAt] = keys[scanStart + hh];
			parkAt--;
		}

		int parkedStart = parkAt + 1;

		// Slides the cells after the removed block left until the parked area or a free cell is
		// reached.
		for (int i = scanStart + count; i < parkedStart; i++)
		{
			byte key = keys[i];
			if (keys[scanStart] == -1)
				break;
			keys[scanStart] = (byte)key;
			keySlots[scanStart] = keySlots[i];
			scanStart++;
		}

		this.rangeEnd -= count;
		for (int i = slot + 1; i < slotCount; i++)
		{
			SpriteEntryPool curPool = pool[i];
			SpriteEntryPool curPoolCopy = curPool;
			curPool.rangeEnd -= count;
			curPoolCopy.rangeStart -= count;
		}

		// Ranges are already updated when each removed key is announced with dispatch code 2 and
		// its parked cell is freed.
		for (int pin = 0; pin < count; pin++)
		{
			short slot = keySlots[parkedStart + pin];
			states[slot] = -32767;
			GameScreen.dispatchComponent(2, this, keys[parkedStart + pin], slot, 0, 0, null);
			keys[parkedStart + pin] = -1;
		}

	}

	public final void tickComponents(int tickStep)
	{
		runComponents(tickStep, null, false);
	}

	public final void draw(Graphics graphics)
	{
		runComponents(0, graphics, true);
	}

	public static final void applyToActor(int actorSlot, int value)
	{
		int idx = -1;
		if ((idx = GameScreen.slotOf(actorSlot)) != -1)
			GameScreen.applyToNode(idx, value);
	}

	/**
	 * Walks this entry's keys from highest to lowest. Drawing uses visible and key 17 (code 3);
	 * otherwise it uses activated and keys 0..16 (code 0).
	 */
	public void runComponents(int tickStep, Graphics graphics, boolean isDraw)
	{
		boolean canDraw;
		if (isDraw)
		{
			canDraw = visible;
		}
		else
		{
			canDraw = activated;
		}

		int i;
		short lowBound;
		int idx;
		if (canDraw)
		{
			i = 1;
			lowBound = rangeStart;
			idx = rangeEnd - 1;

			if (!isDraw)
			{
				while (idx >= lowBound)
				{
					byte key;
					if ((key = keys[idx]) == -1)
						return;

					if (key < 17)
						GameScreen.dispatchComponent(0, this, key, keySlots[idx], tickStep, 0, null);

					i++;
					// Range bounds are reread after every dispatch, so the walk follows any range
					// change a handler makes.
					lowBound = rangeStart;
					idx = rangeEnd - i;
				}

				return;
			}

			while (idx >= lowBound)
			{
				byte key;
				if ((key = keys[idx]) == -1)
					return;

				if (key >= 17)
					GameScreen.dispatchComponent(3, this, key, keySlots[idx], 0, 0, graphics);

				i++;
				lowBound = rangeStart;
				idx = rangeEnd - i;
			}
		}
	}

}

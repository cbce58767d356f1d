/*
 * Plays a frame sequence taken from GameScreen tables and renders its current frame as a set of
 * parts, each either a sprite or a filled rectangle. play loads the per-frame durations, sums them
 * into totalLength and rewinds to the first frame. advance then moves elapsed time, stepping
 * frameCursor each time elapsed crosses end, and wraps or stops at the last frame. paintFrame
 * hands each part of the current frame, possibly swapped through the variant's table, to
 * paintPart, whose pass bits choose drawing, overlap testing, bounds growth or marker search. The
 * static graphics field is set only while paint or paintBounds runs.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator
{

	int	sequenceId;
	int	variant;
	int	sequenceIndex;
	private int			flags;
	int					offsetX;
	int					offsetY;
	boolean				hiddenPartsOnly;
	/**
	 * Row of GameScreen.sequenceDurations for the current sequence, held by reference rather than
	 * copied.
	 */
	int[]				durations;
	private boolean looping;
	/**
	 * +1 plays forward and -1 plays backward.
	 */
	private int direction;
	private int elapsed;
	private int prevEnd;
	/**
	 * Time at which the current frame ends in the travel direction; prevEnd is where it began.
	 * With durations {3,5} going forward, frame 0 has prevEnd 0 and end 3, and frame 1 has prevEnd
	 * 3 and end 8.
	 */
	private int end;
	private int frameCount;
	private int frameCursor;
	private int totalLength;
	public boolean		unpainted		= false;
	public int[]		bounds			= new int[6];
	public int[]		hitBounds		= bounds;
	private static Graphics graphics;
	/**
	 * Slots 0..3 hold the query rectangle as x, y, width and height; pass 2 writes the overlapping
	 * part's id into slot 4.
	 */
	private static int[] hitResult;

	public SpriteAnimator()
	{
		this (0, 0);
	}

	private SpriteAnimator(int sequenceId, int variant)
	{
		setSequenceAndVariant(0, 0);
	}

	public final void setSequenceAndVariant(int sequenceId, int variant)
	{
		this.sequenceId = sequenceId;
		this.variant = variant;
	}

	public final void setPosition(int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final void setSequenceIndex(int idx)
	{
		// Keeps the current looping mode and flags and restarts from the first frame.
		play(idx, looping, flags);
	}

	public final void restart()
	{
		play(0, true, flags);
	}

	public final void play(int sequenceIndex, boolean looping, int flags)
	{
		this.sequenceIndex = sequenceIndex;
		durations = GameScreen.sequenceDurations[sequenceId][sequenceIndex];
		frameCount = durations.length;
		totalLength = 0;

		for (int i = 0; i < frameCount; i++)
			totalLength += durations[i];

		this.looping = looping;
		// Rewinds to frame 0 with elapsed 0, playing forward.
		seekTo(1);
		this.flags = flags;
	}

	public final boolean advance(int amount)
	{
		// A finished non-looping sequence or a zero step leaves time unchanged, but unpainted is
		// still set below.
		if (!isComplete() && amount != 0)
		{
			elapsed += direction * amount;
			// Loops so that one large step can cross several frames.
			while (direction > 0 && elapsed >= end || direction < 0 && elapsed <= end)
			{
				if (frameCursor == (direction > 0 ? frameCount - 1 : 0))
				{
					if (looping)
					{
						// With totalLength 8 and elapsed 9 on the last frame, elapsed becomes 1
						// and the cursor returns to frame 0, whose end of 3 stops the loop.
						elapsed -= direction * totalLength;
						resetCursor(direction);
						continue;
					}

					// Clamps to the sequence's end, so isComplete holds from here on and later
					// calls return false.
					elapsed = direction > 0 ? (int)totalLength : 0;
					return true;
				}

				frameCursor += direction;
				prevEnd = end;
				end += direction * durations[frameCursor];
			}
		}

		unpainted = true;
		return false;
	}

	public final void paint(Graphics graphics)
	{
		SpriteAnimator.graphics = graphics;
		paintFrame(1);
		SpriteAnimator.graphics = null;
	}

	public final void paintBounds(Graphics graphics, boolean updateBounds)
	{
		if (!updateBounds)
		{
			SpriteAnimator.graphics = graphics;
			paintFrame(1);
			SpriteAnimator.graphics = null;
		}
		else
		{
			// Extreme starting values let the first part replace all four edges.
			bounds[0] = 2147483647;
			bounds[1] = 2147483647;
			bounds[2] = -2147483648;
			bounds[3] = -2147483648;
			SpriteAnimator.graphics = graphics;
			paintFrame(5);
			SpriteAnimator.graphics = null;
			bounds[0] -= offsetX;
			bounds[1] -= offsetY;
			bounds[2] -= offsetX;
			bounds[3] -= offsetY;
			// The size counts both edges, so a left edge of 10 and a right edge of 20 give 11.
			bounds[4] = bounds[2] - bounds[0] + 1;
			bounds[5] = bounds[3] - bounds[1] + 1;
		}
	}

	public final void paintAt(Graphics graphics, int dx, int dy)
	{
		// Shifts the origin only for this paint and restores it afterwards.
		offsetX += dx;
		offsetY += dy;
		paint(graphics);
		offsetX -= dx;
		offsetY -= dy;
	}

	public final void computeBounds()
	{
		bounds[0] = 2147483647;
		bounds[1] = 2147483647;
		bounds[2] = -2147483648;
		bounds[3] = -2147483648;
		// Pass 4 alone needs no Graphics and leaves unpainted as it is.
		paintFrame(4);
		bounds[0] -= offsetX;
		bounds[1] -= offsetY;
		bounds[2] -= offsetX;
		bounds[3] -= offsetY;
		// Unlike paintBounds, the size here is right minus left without the extra 1.
		bounds[4] = bounds[2] - bounds[0];
		bounds[5] = bounds[3] - bounds[1];
	}

	/**
	 * On success the rectangle is left in GameScreen.boundX/boundY/boundWidth/boundHeight.
	 */
	public final boolean hitTest()
	{
		GameScreen.markerFound = false;
		paintFrame(8);
		return GameScreen.markerFound;
	}

	public final void resetBounds()
	{
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = 0;
		bounds[3] = 0;
		bounds[4] = 0;
		bounds[5] = 0;
		hitBounds = bounds;
		seekTo(direction);
	}

	public final void reverse()
	{
		seekTo(-1 * direction);
		int swap = prevEnd;
		prevEnd = end;
		end = swap;
		direction = -direction;
	}

	public final boolean isComplete()
	{
		// Only a non-looping sequence completes, and only when it rests exactly on the end of the
		// final frame in its direction.
		return !looping && frameCursor == (direction > 0 ? frameCount - 1 : 0) && elapsed == end;
	}

	public final int getTotalLength()
	{
		return totalLength;
	}

	public final void setTotalLength(int totalLength)
	{
		// Changes the length that advance wraps by and clamps to, while the durations stay as they
		// are.
		this.totalLength = totalLength;
	}

	// pass bits: 1 draw, 2 overlap test, 4 grow bounds, 8 marker hit test
	private void paintFrame(int pass)
	{
		short part = GameScreen.sequenceFrames[sequenceId][sequenceIndex][frameCursor];
		short[] valueIds = null;
		int origin = 0;
		byte map = -1;
		// variant -1 means no map. Block 0 of a part set's ids holds the ids themselves, so only a
		// variant from 1 on, whose block holds each part's index in the key table, is mapped.
		if (variant > 0 && (map = GameScreen.layerSwapTables[sequenceId][variant]) != -1)
		{
			valueIds = GameScreen.swapTargetIds[map];
		}

		byte[] counts = GameScreen.partSetSizes[sequenceId];
		short[][] partIds = GameScreen.partSetSprites[sequenceId];
		int[][] partOffsets = GameScreen.partSetOffsets[sequenceId];
		for (int n = 0; n >= 0; n--)
		{
			short partSet = part;
			short[] ids = partIds[partSet];
			int[] offs = partOffsets[partSet];

			if (map == -1)
			{
				for (int p = counts[partSet] - 1; p >= 0; p--)
				{
					short frameId = ids[p];
					int packed = offs[p];
					// The high 16 bits carry x and the low 16 bits, sign-extended by the short
					// cast, carry y; 0x0003FFFE gives x 3 and y -2.
					paintPart(pass, frameId, origin + (packed >> 16), origin + (short)packed);
				}

			}
			else
				for (int p = counts[partSet] - 1; p >= 0; p--)
				{
					short frameId = ids[p];
					int packed = offs[p];
					int dx = origin + (packed >> 16);
					int dy = origin + (short)packed;
					// the part's index in the key table, -1 when the variant keeps the part
					int index = ids[variant * counts[partSet] + p];
					if (index == -1)
						paintPart(pass, frameId, dx, dy);
					else
						paintPart(pass, valueIds[index], dx, dy);
				}

		}

	}

	private void paintPart(int pass, int spriteId, int x, int y)
	{
		boolean isSprite;
		int width;
		int height;
		GameScreen source = null;
		if (isSprite = GameScreen.isSprite(spriteId))
		{
			// null while the sprite's group is not loaded; the part is then left out
			if ((source = GameScreen.getSprite(spriteId, false)) == null)
				return;
			// Bit 4 of the sprite's transform swaps the image's width and height.
			if ((GameScreen.getSpriteTransform(spriteId) & 4) == 0)
			{
				width = source.getImageWidth();
				height = source.getImageHeight();
			}
			else
			{
				width = source.getImageHeight();
				height = source.getImageWidth();
			}
		}
		else
		{
			// ids from 236 on are plain rectangles
			int index = spriteId - 236;
			width = GameScreen.rectWidths[index];
			height = GameScreen.rectHeights[index];
			if (index == 16)
				width = 232;
		}
		// Mirrors around the origin. A part at x 5 that is 10 wide moves to -15, so its right edge
		// sits at -5. The axis swap is applied after both mirrors.
		if ((flags & 2) != 0)
			x = -(x + width);
		if ((flags & 1) != 0)
			y = -(y + height);
		if ((flags & 4) != 0)
		{
			int swap = x;
			x = y;
			y = swap;
			int swapSize = width;
			width = height;
			height = swapSize;
		}
		// The offset is added after the flips, so they act about the animator's origin.
		int drawX = x += offsetX;
		int drawY = y += offsetY;
		// Drawing takes precedence over passes 2 and 8, while bit 4 is checked on its own and can
		// combine with any of them.
		if ((pass & 1) > 0)
		{
			if (isSprite)
			{
				if (source.image != null)
					source.draw(graphics, drawX, drawY, GameScreen.combineTransforms(flags, GameScreen.getSpriteTransform(spriteId)));
			}
			else
			{
				int fillColor;
				// A colour of -1 marks a rectangle that is never filled.
				if ((fillColor = GameScreen.rectColors[spriteId - 236]) != -1)
				{
					graphics.setColor(fillColor);
					graphics.fillRect(drawX, drawY, width, height);
				}
			}
		}
		else if ((pass & 2) > 0)
		{
			if (!hiddenPartsOnly || GameScreen.isUnfilledRect(spriteId))
			{
				int hitX = hitResult[0];
				int hitY = hitResult[1];
				int hitW = hitResult[2];
				int hitH = hitResult[3];
				// Edges that only touch do not count. Each overlap overwrites slot 4, so the last
				// matching part wins.
				if (hitX + hitW > drawX && hitX < drawX + width && hitY + hitH > drawY && hitY < drawY + height)
					hitResult[4] = spriteId;
			}
		}
		else if ((pass & 8) > 0)
		{
			int color = !isSprite ? GameScreen.rectColors[spriteId - 236] : 0;
			// Only rectangles carry a marker.
			if (!isSprite && (!hiddenPartsOnly || color == -1) && GameScreen.markerId == GameScreen.rectMarkers[spriteId - 236])
			{
				GameScreen.boundX = drawX - offsetX;
				GameScreen.boundY = drawY - offsetY;
				GameScreen.boundWidth = width;
				GameScreen.boundHeight = height;
				GameScreen.markerFound = true;
				// Returns before bounds growth and before unpainted is cleared.
				return;
			}
		}
		if ((pass & 4) > 0)
		{
			bounds[0] = drawX >= bounds[0] ? bounds[0] : drawX;
			bounds[2] = drawX + width >= bounds[2] ? drawX + width : bounds[2];
			bounds[1] = drawY >= bounds[1] ? bounds[1] : drawY;
			bounds[3] = drawY + height >= bounds[3] ? drawY + height : bounds[3];
		}
		// Every pass except pure bounds growth clears unpainted, including a hit test that found
		// nothing.
		if (pass != 4)
			unpainted = false;
	}

	private void seekTo(int dir)
	{
		resetCursor(dir);
		// Elapsed starts where the first frame in the travel direction begins, which is 0 forward
		// and totalLength backward.
		elapsed = prevEnd;
		direction = dir;
	}

	private void resetCursor(int dir)
	{
		// Any dir other than 1 positions the cursor at the last frame.
		if (dir == 1)
		{
			frameCursor = 0;
			prevEnd = 0;
			end = durations[0];
		}
		else
		{
			frameCursor = frameCount - 1;
			prevEnd = totalLength;
			end = totalLength - durations[frameCount - 1];
		}
	}

	static 
	{
		// One query buffer is shared by all animators.
		hitResult = new int[5];
	}
}

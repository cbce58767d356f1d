import javax.microedition.lcdui.Image;

public final class GameScreen {
    private Image image;
    private static int activeCount;
    private static boolean initialized = false;
    private static short[] renderKeys;
    private static short[] renderState;
    public static short[] frameTable;
    public static int activeMode;
    private static byte[] byteBuffer0;
    private static int camX;
    private static int camY;
    private static int scrollX;
    private static int topY;
    private static int endY;
    private static int offsetX;
    private static int offsetY;
    private static int level;
    private static int stage;
    private static int counter = 0;
    private static boolean enabled = true;
    private static int effectFlags;
    private static int bufferHeight;
    private static int bufferWidth;
    private static Behavior[] behaviors;
    public static int animType;
    public static boolean isSelected;
    public static int boundX;
    public static int boundY;
    public static int boundWidth;
    public static int boundHeight;
    private static byte[] touched;
    private static Animation2[] animations;
    public static int tileSize;
    private static int[] vecAccum;
    private static int[] hitScratch;
    private static int[] vecLine;
    private static int[] vecRay;
    private static int[] facingDelta;
    private static int[] facingAxis;

    private static void setSegmentIndex(int slot, int value) {
        Actor.attrs[slot + 5] = value;
    }

    /**
     * Offsets are relative to a segment's base in Actor.attrs. One offset can mean different
     * things per segment kind; +9 is also the speed written by initSprite.
     */
    private static void setDrawWidth(int slot, int value) {
        Actor.attrs[slot + 8] = value;
    }

    private static void setDrawHeight(int slot, int value) {
        Actor.attrs[slot + 9] = value;
    }

    /**
     * Records start (+1,+2) and target (+3,+4), then derives speed (+9) and distance (+10).
     * Attribute +5 times tileSize is the divisor, so both must be nonzero.
     */
    private static void initSprite(int slot, Actor actor, int x, int y) {
        int startX = actor.posX;
        int startY = actor.posY;

        Actor.attrs[slot + 1] = startX;
        Actor.attrs[slot + 2] = startY;
        Actor.attrs[slot + 3] = x;
        Actor.attrs[slot + 4] = y;

        int length = Actor.attrs[slot + 5] * tileSize;

        int[] delta = new int[2];
        delta[0] = startX - x;
        delta[1] = startY - y;
        int distance = vecLength(delta);
        // Keeps the stored distance at least 1 when start and target coincide.
        distance = Math.max(distance, 1);
        // speed in 10-bit fixed point
        int speed = (distance << 10) / length;
        Actor.attrs[slot + 9] = speed;
        Actor.attrs[slot + 10] = distance;

        int segmentsIndex = actor.linkedIndex();
        if (Actor.attrs[slot + 7] == 1 && segmentsIndex != -1) {
            int typeIndex = Actor.attrs[segmentsIndex + 5];
            // Cache indices are 1-based, so entry k lives at animations[k - 1].
            Animation2 animation = animations[typeIndex - 1];
            int[] weights = animation.weights;
            int weightTotal = animation.totalWeight();

            int total = 0;

            // rescale the frame weights so they add up to the new speed
            for (int i = 0; i < weights.length; i++) {
                // Integer division truncates, so the sum can fall short of speed. For example,
                // {1,1,1} with speed 1024 gives 341 each, a total of 1023. That is why the real
                // sum is stored rather than speed. weightTotal must be nonzero.
                weights[i] = weights[i] * speed / weightTotal;
                total += weights[i];
            }
            animation.setTotal(total);
        }
    }

    private static void setPosX(int slot, int value) {
        Actor.attrs[slot + 1] = value;
    }

    private static void setPosY(int slot, int value) {
        Actor.attrs[slot + 2] = value;
    }

    private static int getDrawWidth(int slot) {
        return Actor.attrs[slot + 8];
    }

    private static void setClipWidth(int slot, int value) {
        Actor.attrs[slot + 8] = value;
    }

    private static void setClipHeight(int slot, int value) {
        Actor.attrs[slot + 9] = value;
    }

    /**
     * Rebuilds the sprite only when the angle index changed or force is set. A cache hit reuses
     * the entry and leaves +1 untouched.
     */
    private static void applyPathFrame(Actor actor, int slot, int angleIndex, boolean force) {
        if (angleIndex != Actor.attrs[slot + 1] || force) {
            int segments = actor.linkedIndex();
            if (segments == -1) {
                return;
            }

            boolean addNew = true;
            int index;

            if (Actor.attrs[segments + 4] == 1) {
                int kind = Actor.attrs[segments + 1];
                int srcY = Actor.attrs[segments + 2];
                int srcX = angleIndex;
                int found = -1;

                // reuse a cached animation with the same kind and frame source
                for (int i = 0; i < 40; i++) {
                    Animation2 animation = animations[i];
                    if (animation.kind == kind && animation.srcY == srcY && animation.srcX == srcX) {
                        touched[i] = 1;
                        // Stored as i + 1 so that -1 can still mean "not found".
                        found = i + 1;
                        break;
                    }
                }

                index = found;
                if (found == -1) {
                    index = allocSlot();
                } else {
                    addNew = false;
                }

                setPathCacheIndex(segments, index);
                setFrameOffset(index, kind, srcY);
            } else {
                index = Actor.attrs[segments + 5];
            }

            if (addNew) {
                int height = Actor.attrs[slot + 4];
                boolean flip = Actor.attrs[slot + 2] == 1;
                animations[index - 1].setup(angleIndex, flip, height);

                // Positions are 10-bit fixed point. The arithmetic shift floors, so negative
                // positions round down.
                int tileX = actor.posX >> 10;
                int tileY = actor.posY >> 10;
                Animation2 animation = animations[index - 1];
                animation.setOffset(tileX, tileY);
                animation.reset();

                animType = 1;
                animation.prepare();
                // isSelected and the bound fields are read right after prepare(), so they must
                // reflect that call.
                if (!isSelected) {
                    animation.reset();
                    animation.cachedBounds = animation.bounds;
                } else {
                    // Layout: min x, min y, max x, max y, width, height.
                    animation.cachedBounds = new int[6];
                    animation.cachedBounds[0] = boundX;
                    animation.cachedBounds[1] = boundY;
                    animation.cachedBounds[2] = boundX + boundWidth;
                    animation.cachedBounds[3] = boundY + boundHeight;
                    animation.cachedBounds[4] = boundWidth;
                    animation.cachedBounds[5] = boundHeight;
                }

                int minX = animations[index - 1].bounds[0];
                int maxX = animations[index - 1].bounds[2];
                // Extent is the larger absolute edge. Bounds -12..30 give 30. The short cast
                // truncates values above 32767.
                actor.extentX = (short) Math.max(Math.abs(minX), Math.abs(maxX));

                int minY = animations[index - 1].bounds[1];
                int maxY = animations[index - 1].bounds[3];
                actor.extentY = (short) Math.max(Math.abs(minY), Math.abs(maxY));

                Actor.attrs[slot + 1] = angleIndex;
            }
        }
    }

    private static void refreshSprite(Actor actor, int slot) {
        applyPathFrame(actor, slot, Actor.attrs[slot + 1], true);
    }

    private static void setFacing(int slot, int value) {
        Actor.attrs[slot + 3] = value;
    }

    /**
     * Returns the closest candidate id or -1. The shared scratch vectors are overwritten on every
     * call.
     */
    private static int findNearestTarget(Actor source, boolean grounded, int primaryHash, int secondaryHash, int maxDist, int losMode) {
        int sourceKey = source.key();
        short nearestId = -1;
        int best = maxDist;

        vecLine[0] = source.posX;
        vecLine[1] = source.posY;
        // With one hash, or secondary -1, only primary matches count.
        boolean single = primaryHash == secondaryHash || secondaryHash == -1;
        for (int s = 0; s < activeCount; s++) {
            Actor candidate = Actor.get(activeActorKey(s));
            short linkId = candidate.linkId;
            if (candidate.id == sourceKey || candidate.removed) {
                continue;
            }
            if (candidate.grounded != grounded) {
                continue;
            }
            int matched = 0;
            if (isLinkedTo(linkId, primaryHash)) {
                matched = 1;
            } else if (!single && isLinkedTo(linkId, secondaryHash)) {
                matched = 2;
            }
            if (matched <= 0) {
                continue;
            }
            vecRay[0] = candidate.posX;
            vecRay[1] = candidate.posY;
            vecAccum[0] = Math.abs(vecRay[0] - source.posX);
            vecAccum[1] = Math.abs(vecRay[1] - source.posY);
            // The per-axis box test rejects far candidates before the costlier vecLength.
            if (vecAccum[0] >= maxDist || vecAccum[1] >= maxDist) {
                continue;
            }
            // a primary match outranks any secondary match found so far
            if (!single && matched == 1) {
                // The first primary match resets the best distance and stops secondary matching,
                // so a primary target wins even when farther. The box limit still applies.
                best = Integer.MAX_VALUE;
                single = true;
            }
            int dist = vecLength(vecAccum);
            // dist >= 0 drops lengths that overflowed to negative. A nonzero losMode also requires
            // findHit to report no hit.
            if (dist >= 0 && dist < best && (losMode == 0 || findHit(vecLine, vecRay, hitScratch) == 0)) {
                nearestId = candidate.id;
                best = dist;
            }
        }
        return nearestId;
    }

    private static void steerTowardTarget(Actor actor, int slot) {
        short actorId = actor.id;
        int carrierSlot = actor.attrIndex(6);
        boolean grounded;
        // A carried actor takes the grounded flag of its carrier.
        if (carrierSlot != -1) {
            grounded = Actor.actors[Actor.attrs[carrierSlot + 5]].grounded;
        } else {
            grounded = actor.grounded;
        }

        int bestKey;
        // Ranged search applies only to actors not ready that have a range set. Otherwise any
        // distance is allowed, but only ready candidates qualify.
        if (!actor.ready && Actor.attrs[slot + 4] != -1) {
            bestKey = findNearestTarget(actor, grounded, Actor.attrs[slot + 1], Actor.attrs[slot + 2], Actor.attrs[slot + 4], Actor.attrs[slot + 3]);
        } else {
            int primaryHash = Actor.attrs[slot + 1];
            int preferredHash = Actor.attrs[slot + 2];
            int losMode = Actor.attrs[slot + 3];
            int key = actor.key();
            short nearestKey = -1;
            int nearestDist = Integer.MAX_VALUE;

            vecLine[0] = actor.posX;
            vecLine[1] = actor.posY;
            boolean single = primaryHash == preferredHash || preferredHash == -1;
            for (int s = 0; s < activeCount; s++) {
                Actor a = Actor.get(activeActorKey(s));
                short linkId = a.linkId;
                if (a.id == key || a.removed) {
                    continue;
                }
                if (a.grounded != grounded) {
                    continue;
                }
                int matched = 0;
                if (isLinkedTo(linkId, primaryHash)) {
                    matched = 1;
                } else if (!single && isLinkedTo(linkId, preferredHash)) {
                    matched = 2;
                }
                if (matched <= 0 || !a.ready) {
                    continue;
                }
                if (!single && matched == 1) {
                    nearestDist = Integer.MAX_VALUE;
                    single = true;
                }
                vecRay[0] = a.posX;
                vecRay[1] = a.posY;
                vecAccum[0] = vecRay[0] - actor.posX;
                vecAccum[1] = vecRay[1] - actor.posY;
                int len = vecLength(vecAccum);
                if (len >= 0 && len < nearestDist && (losMode == 0 || findHit(vecLine, vecRay, hitScratch) == 0)) {
                    nearestKey = a.id;
                    nearestDist = len;
                }
            }
            bestKey = nearestKey;
        }

        // Slot events fire only on a change: 142 when a target is gained, 143 when it is lost.
        if (bestKey != Actor.attrs[slot + 5]) {
            setTargetId(slot, bestKey);
            if (bestKey != -1) {
                applyToSlot(actorId, 142);
            } else {
                applyToSlot(actorId, 143);
            }
        }
        if (bestKey == -1) {
            return;
        }
        // Carrier flag +4 == 1 keeps the target but suppresses turning.
        if (carrierSlot != -1 && Actor.attrs[carrierSlot + 4] == 1) {
            return;
        }

        Actor target = Actor.actors[bestKey];

        int baseVal = actor.posX;
        int baseVal2 = actor.posY;
        int tx = target.posX;
        int ty = target.posY;

        facingDelta[0] = baseVal - tx;
        facingDelta[1] = baseVal2 - ty;

        facingAxis[0] = 0;
        // Reference axis is (0, 1.0) in 10-bit fixed point.
        facingAxis[1] = 1 << 10;

        // A zero delta has no direction, so the angle is left as is.
        if (facingDelta[0] != 0 || facingDelta[1] != 0) {
            // Mirroring by the side of x turns the angle into a full 0..360 heading.
            int angle = facingDelta[0] > 0 ? 360 - angleBetween(facingDelta, facingAxis) : angleBetween(facingDelta, facingAxis);
            int curAngle = getAngle(slot);
            if (angle != curAngle) {
                int moveSegmentSlot = actor.attrIndex(9);
                if (moveSegmentSlot != -1) {
                    // The move segment is updated before the new angle is stored.
                    updateMove(actor, moveSegmentSlot, angle);
                }
                setAngle(slot, angle);
            }
        }
    }

    private static void setTargetId(int slot, int value) {
        Actor.attrs[slot + 5] = value;
    }

    private static int getAngle(int slot) {
        return Actor.attrs[slot + 6];
    }

    private static void setAngle(int slot, int value) {
        Actor.attrs[slot + 6] = value;
    }

    private static void setPathCacheIndex(int slot, int value) {
        Actor.attrs[slot + 5] = value;
    }
}

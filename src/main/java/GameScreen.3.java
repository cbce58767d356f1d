import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state, together with the dispatcher that runs component phases and scripted actions
 * for actors. Positions are in world units with 10 fractional bits, and angles are in degrees from
 * 0 to 360.
 */
public final class GameScreen {
  private Image image;
  private static short[] charWidths;
  private static int activeCount;
  private static int lastCount;
  private static boolean initialized = false;
  private static boolean dirty = false;
  private static short[] frameIndex;
  private static short[] frameH;
  private static short[] angleTable2;
  public static short[] frameTable;
  private static short[] heightMap;
  public static int selectedIndex;
  private static byte[] componentSizes;
  private static short[] altSteps;
  private static short[] flagTable;
  private static byte[] tickModes;
  private static short cameraX2 = 0;
  private static short cameraY2 = 0;
  private static int baseScale = ((GameScreen) null).tileSize << 2 << 10;
  private static int baseId = ((GameScreen) null).baseScale;
  private static int bufferSize = 512;
  private static int[] frameTimes = new int[8];
  private static byte defaultByte = -1;
  private static byte drawMode = 0;
  private static int scrollX;
  private static int scrollY;
  private static int bgWidth;
  private static int bgHeight;
  private static int camX;
  private static int camY;
  private static int cachedPixelX;
  private static int actorCount;
  private static int bulletCount;
  private static int cachedTileY;
  private static int offsetX;
  private static int offsetY;
  private static int level;
  private static int stage;
  private static int cameraX;
  private static int cameraY;
  private static int[] cursorVel = new int[2];
  private static int[] boundsBuffer = new int[2];
  private static int counter = 0;
  private static boolean enabled = true;
  public static Display display;
  private static int screenHeight;
  private static int screenWidth;
  private static int centerX;
  public static int frameCounter = 0;
  public static boolean debugMode2 = true;
  private static int[] itemCounts;
  private static int boxState;
  private static boolean boxActive;
  private static boolean confirmPending;
  private static int boxFill;
  private static int boxBorder;
  private static boolean boxVisible;
  private static int ammo;
  private static int boxY;
  private static int animFrame;
  private static int animTarget;
  private static int cursorState;
  static boolean checkFlag;
  private static int depthA;
  private static int cursorStep2;
  private static Animation2 activeEffect;
  private static int cursorLimit;
  private static boolean fadeActive;
  private static boolean hasSelection;
  private static int actionTarget;
  private static Animation[] behaviors;
  private static String caption;
  private static boolean[][] keyFlags;
  public static int boundX;
  public static int boundY;
  private static byte[] slotUsed;
  private static Animation2[] animations;
  private static int markCount;
  private static byte[] lookupBytes;
  public static int tileSize;
  private static int bandHeight;
  private static int[] colorsA;
  private static int[] colorsB;
  private static int[] colorsC;
  private static int[] colorsD;
  private static int[] colorsE;
  private static int[] colorsF;
  private static int[] colorsG;
  private static int[] colorsH;
  private static int[] pointA;
  private static int[] pointB;
  private static int[] pointC;
  private static int[] deltaVec;
  private static int[] scratchE;
  private static int[] resultDist;
  private static int[] angleVec;

  // phase 0 ticks a component, 3 draws it, 1 initialises it, 2 releases it; any other phase runs an action
  public static final void dispatchComponent(int phase, Actor actor, int type, int base, int reserved, int offset, Object data) {
    // A component ticks only while its slot 0 is 0 and its type's tick mode is not 1. Mode 2 takes
    // its step from altSteps, and other modes from flagTable.
    if (phase == 0) {
      if (Actor.attrs[base] == 0 && tickModes[type] != 1) {
        short step;
        if (tickModes[type] == 2) {
          step = altSteps[type];
        } else {
          step = flagTable[type];
        }
        switch (type) {
        case 0:
          addRef2(actor, true);
          return;

        case 1: {
          int actorId = actor.getId();
          int leaderId;
          if ((leaderId = getCurrentSlot()) == actorId) {
            if (drawMode == 0) {
              drawMode = 1;
              // The first time this actor becomes the leader, baseId is taken from attrs[base + 4]
              // but never goes below baseScale.
              if ((baseId = Actor.attrs[base + 4]) < baseScale) {
                baseId = baseScale;
              }
            }
            int dx = Actor.attrs[base + 1];
            int dy = Actor.attrs[base + 2];
            int targetX;
            int targetY;
            if (drawMode == 1) {
              targetX = dx + actor.posX;
              targetY = dy + actor.posY;
            } else {
              int moveLink;
              if ((moveLink = Actor.get(leaderId).getLink(8)) == -1) {
                setTarget(dx, dy, true);
                return;
              }
              // look ahead along the leader's movement direction
              int lead = Actor.attrs[base + 3] * Actor.attrs[moveLink + 1] >> 10;
              targetX = dx + (lead * Actor.attrs[moveLink + 4] >> 10);
              targetY = dy + (lead * Actor.attrs[moveLink + 5] >> 10);
              // If the look-ahead produces no offset, the target is left as it was.
              if (targetX == Actor.attrs[base + 1] && targetY == Actor.attrs[base + 2]) {
                return;
              }
            }
            setTarget(targetX, targetY, false);
          }
          return;
        }

        case 2:
          return;

        case 3: {
          if (Actor.attrs[base + 1] == 1 && Actor.attrs[base + 2] != -1) {
            Actor held;
            int attachLink;
            if ((attachLink = (held = Actor.actors[Actor.attrs[base + 2]]).getLink(6)) != -1) {
              if (Actor.attrs[attachLink + 1] == 1) {
                held.setX(actor.posX + Actor.attrs[attachLink + 2]);
                held.setY(actor.posY + Actor.attrs[attachLink + 3]);
              }
              if (Actor.attrs[attachLink + 4] == 1) {
                return;
              }
            }
            int spriteLink = actor.getLink(7);
            int moveLink = actor.getLink(8);
            if (spriteLink != -1 && moveLink != -1) {
              int angleLink = actor.getLink(9);
              int heldAngleLink = held.getLink(9);
              if (angleLink != -1 && heldAngleLink != -1) {
                int moveAngle = Actor.attrs[moveLink + 2];
                int heldAngle = Actor.attrs[heldAngleLink + 1];
                int diff;
                // When the move angle is 0 and the held angle is past 180, the difference wraps
                // instead of being taken directly. For example, a held angle of 350 gives 10, not
                // -350.
                if ((diff = moveAngle == 0 && heldAngle > 180 ? 360 - heldAngle : moveAngle - heldAngle) > 90) {
                  // A turn of more than 90 degrees either way flips the sprite and faces the
                  // opposite direction. A move angle of 30 gives 210 on both branches, and 90
                  // gives 270.
                  int reversed = moveAngle >= 180 ? moveAngle - 180 : 360 + (moveAngle - 180);
                  setFacing(spriteLink, 1);
                  applyEntry(actor, angleLink, reversed);
                  return;
                }
                if (diff < -90) {
                  int reversed = moveAngle < 180 ? moveAngle + 180 : moveAngle + 180 - 360;
                  setFacing(spriteLink, 1);
                  applyEntry(actor, angleLink, reversed);
                  return;
                }
                setFacing(spriteLink, 0);
                applyEntry(actor, angleLink, moveAngle);
              }
            }
          }
          return;
        }

        case 4:
          steerTowardTarget(actor, base);
          return;

        case 5: {
          int actorId = actor.getId();
          int moveLink = actor.getLink(8);
          int group = Actor.attrs[base + 1];
          if (moveLink != -1 && Actor.attrs[base + 5] != -1 && Actor.attrs[moveLink + 1] > 0) {
            colorsC[0] = Actor.attrs[moveLink + 8];
            colorsC[1] = Actor.attrs[moveLink + 9];
            colorsD[0] = actor.posX;
            colorsD[1] = actor.posY;
            fillScaledBounds(Actor.attrs[base + 5], colorsE);
            int blockedX = 0;
            int blockedY = 0;
            int touching = 0;
            int areaResult = 0;
            if (Actor.attrs[base + 3] == 1) {
              int result = 0;
              // The scan stops at the first active mode-3 behaviour whose apply returns more than
              // 0. A return of 2 blocks both axes.
              for (int n = 0; n < behaviors.length && (behaviors[n].mode != 3 || !behaviors[n].active
                  || (result = behaviors[n].apply(colorsC, colorsD, colorsE, colorsB)) <= 0); n++) {
              }
              areaResult = result;
              if (result > 0) {
                actor.setX(colorsD[0]);
                actor.setY(colorsD[1]);
                if (areaResult == 2) {
                  blockedY = 1;
                  blockedX = 1;
                }
              }
            }
            // The contact direction is cleared first and then set to the index of the last actor
            // hit this tick.
            setDirection(base, -1);
            if (group != -1) {
              boolean push = Actor.attrs[base + 2] != 1;
              for (int n = 0; n < Actor.count; n++) {
                Actor other;
                int otherType = (other = Actor.get(n)).getType();
                // An actor of kind 14 collides only with other actors that are paused.
                if (other.alive && n != actorId && (actor.kind != 14 || other.paused) && isLinkedTo(otherType, group)) {
                  colorsA[1] = 0;
                  colorsA[0] = 0;
                  int contact = 0;
                  int boundsLink;
                  int boundsId;
                  if ((boundsLink = other.getLink(5)) != -1 && (boundsId = Actor.attrs[boundsLink + 5]) != -1) {
                    boolean passable = Actor.attrs[boundsLink + 2] == 1;
                    colorsF[0] = other.posX;
                    colorsF[1] = other.posY;
                    colorsG[0] = colorsF[0];
                    colorsG[1] = colorsF[1];
                    fillScaledBounds(boundsId, colorsH);
                    int otherMoveLink;
                    if ((otherMoveLink = other.getLink(8)) != -1) {
                      colorsF[0] = Actor.attrs[otherMoveLink + 8];
                      colorsF[1] = Actor.attrs[otherMoveLink + 9];
                    }
                    if (rectsOverlap(colorsE, colorsD, colorsH, colorsG)) {
                      contact = 1;
                      // swept test: entry and exit times of the relative motion on each axis
                      cursorVel[0] = colorsG[0] - colorsF[0] - (colorsD[0] - colorsC[0]);
                      cursorVel[1] = colorsG[1] - colorsF[1] - (colorsD[1] - colorsC[1]);
                      colorsA[1] = Integer.MIN_VALUE;
                      colorsA[0] = Integer.MIN_VALUE;
                      boundsBuffer[1] = Integer.MAX_VALUE;
                      boundsBuffer[0] = Integer.MAX_VALUE;
                      for (int axis = 0; axis < 2; axis++) {
                        // Entry time is the fraction of the step, out of 1024, at which the near
                        // edges meet. With this actor's right edge at 0, the other's left edge at
                        // 2048 and a move of 4096 against a still target, the relative motion is
                        // -4096 and entry is (-2048 << 10) / -4096 = 512, halfway through the
                        // step.
                        if (colorsC[axis] + colorsE[axis + 2] < colorsF[axis] + colorsH[axis]
                            && cursorVel[axis] < 0) {
                          colorsA[axis] = (colorsC[axis] + colorsE[axis + 2]
                              - (colorsF[axis] + colorsH[axis]) << 10) / cursorVel[axis];
                        } else if (colorsF[axis] + colorsH[axis + 2] < colorsC[axis] + colorsE[axis]
                            && cursorVel[axis] > 0) {
                          colorsA[axis] = (colorsC[axis] + colorsE[axis]
                              - (colorsF[axis] + colorsH[axis + 2]) << 10) / cursorVel[axis];
                        }
                        // Exit time is computed the same way from the far edges. An axis with no
                        // relative motion toward the other keeps the MIN_VALUE entry and MAX_VALUE
                        // exit set above.
                        if (colorsF[axis] + colorsH[axis + 2] > colorsC[axis] + colorsE[axis]
                            && cursorVel[axis] < 0) {
                          boundsBuffer[axis] = (colorsC[axis] + colorsE[axis]
                              - (colorsF[axis] + colorsH[axis + 2]) << 10) / cursorVel[axis];
                        } else if (colorsC[axis] + colorsE[axis + 2] > colorsF[axis] + colorsH[axis]
                            && cursorVel[axis] > 0) {
                          boundsBuffer[axis] = (colorsC[axis] + colorsE[axis + 2]
                              - (colorsF[axis] + colorsH[axis]) << 10) / cursorVel[axis];
                        }
                      }
                      // The two boxes touch only between the later of the axis entries and the
                      // earlier of the axis exits. If neither axis produced an entry, colorsB[0]
                      // stays MIN_VALUE and the pair counts as overlapping without a swept hit, so
                      // contact remains 1.
                      colorsB[0] = Math.max(colorsA[0], colorsA[1]);
                      colorsB[1] = Math.min(boundsBuffer[0], boundsBuffer[1]);
                      // An axis that never entered is moved to MAX_VALUE so it always compares as
                      // the later axis. Contact then becomes 2 when axis 0 entered first, 3 when
                      // axis 1 did, and 4 when both entered at the same time.
                      if (colorsA[0] == Integer.MIN_VALUE) {
                        colorsA[0] = Integer.MAX_VALUE;
                      }
                      if (colorsA[1] == Integer.MIN_VALUE) {
                        colorsA[1] = Integer.MAX_VALUE;
                      }
                      if (colorsB[0] != Integer.MIN_VALUE && colorsB[0] <= colorsB[1]) {
                        if (colorsA[0] == colorsA[1]) {
                          contact = 4;
                        } else if (colorsA[0] < colorsA[1]) {
                          contact = 2;
                        } else {
                          contact = 3;
                        }
                        colorsA[1] = 0;
                        colorsA[0] = 0;
                        // A passable bounds component still raises the contact events below but
                        // leaves colorsA at 0, so the position is not rewound and no blocked flag
                        // is set.
                        if (!passable) {
                          if (contact == 2 || contact == 4) {
                            colorsA[0] = 1;
                          }
                          if (contact == 3 || contact == 4) {
                            colorsA[1] = 1;
                          }
                          if (push) {
                            // move back to just before the moment of contact
                            int fraction = colorsB[0];
                            // Backs off 128/1024, an eighth of the step, before the contact time.
                            // A hit at 512 becomes 384, which puts the actor 37.5% of the way
                            // along its move. When one axis entered later, only the other axis is
                            // rewound, so the actor can still slide along the surface.
                            fraction -= 128;
                            if (colorsA[0] == colorsA[1]) {
                              colorsD[0] = colorsC[0] + ((colorsD[0] - colorsC[0]) * fraction >> 10);
                              colorsD[1] = colorsC[1] + ((colorsD[1] - colorsC[1]) * fraction >> 10);
                            } else if (colorsA[0] > colorsA[1]) {
                              colorsD[0] = colorsC[0] + ((colorsD[0] - colorsC[0]) * fraction >> 10);
                            } else {
                              colorsD[1] = colorsC[1] + ((colorsD[1] - colorsC[1]) * fraction >> 10);
                            }
                          }
                        }
                      }
                    }
                  }
                  if (contact > 1) {
                    setDirection(base, n);
                    if (colorsA[0] != 0 || colorsA[1] != 0) {
                      actor.setX(colorsD[0]);
                      actor.setY(colorsD[1]);
                      // areaResult holds the last value returned by a mode-3 behaviour's apply, or
                      // 0 if none ran. When that value is non-zero, any blocking contact marks
                      // both axes as blocked.
                      if (areaResult == 0) {
                        blockedX |= colorsA[0];
                        blockedY |= colorsA[1];
                      } else {
                        blockedY = 1;
                        blockedX = 1;
                      }
                    }
                    if (contact == 2 || contact == 4) {
                      applyToSlot(n, 62);
                      applyToSlot(actorId, 60);
                    }
                    if (contact == 3 || contact == 4) {
                      applyToSlot(n, 63);
                      applyToSlot(actorId, 61);
                    }
                  }
                  // The timer in this component works as a touching flag. Event 64 fires once when
                  // contact starts, and event 65 fires once after a whole pass with no contact.
                  if (contact > 0) {
                    if (getTimer(base) == 0) {
                      applyToSlot(actorId, 64);
                      setTimer(base, 1);
                    }
                    touching = 1;
                  }
                }
              }
              if (getTimer(base) == 1 && touching == 0) {
                applyToSlot(actorId, 65);
                setTimer(base, 0);
              }
            }
            // These flags are read by the move component (type 8) on its next tick: a 0 there lets
            // it record the old position, and a 1 leaves the stored position unchanged. This is
            // why the collision pass has to finish before the move step reads them.
            Actor.attrs[moveLink + 6] = blockedX;
            Actor.attrs[moveLink + 7] = blockedY;
          }
          return;
        }

        case 6: {
          int parentId;
          if ((parentId = Actor.attrs[base + 5]) != -1) {
            Actor parent = Actor.get(parentId);
            if (Actor.attrs[base + 1] == 1 && parentId != -1) {
              actor.setX(parent.posX + Actor.attrs[base + 2]);
              actor.setY(parent.posY + Actor.attrs[base + 3]);
            }
            if (Actor.attrs[base + 4] == 1) {
              int angleLink = actor.getLink(9);
              int parentAngleLink = parent.getLink(9);
              if (angleLink != -1 && parentAngleLink != -1) {
                applyEntry(actor, angleLink, Actor.attrs[parentAngleLink + 1]);
              }
            }
          }
          return;
        }

        case 7: {
          short animLink = actor.links[17];
          int animId = -1;
          if (animLink != -1) {
            animId = Actor.attrs[animLink + 5];
          }
          // Animation ids are 1-based, so the slot is id - 1. When attrs[animLink + 4] is 1, a
          // finished animation stops advancing.
          if (animId != -1 && (Actor.attrs[animLink + 4] != 1 || !animations[animId - 1].done)) {
            animations[animId - 1].advance(step);
            // Completion sets flag 7 and sends event 59 to this actor's node.
            if (animations[animId - 1].isDone()) {
              actor.setFlag(7);
              applyToNode(slotOf(actor.getId()), 59);
            }
            if (!actor.paused && Actor.attrs[animLink + 3] == 1) {
              // Positions carry 10 fractional bits. Shifting right by 10 and subtracting the
              // camera gives pixel coordinates on the screen.
              int screenX = (actor.posX >> 10) - cameraX2;
              int screenY = (actor.posY >> 10) - cameraY2;
              Animation2 anim;
              (anim = animations[animId - 1]).setOffset(screenX, screenY);
              anim.update();
            }
          }
          return;
        }

        case 8: {
          int speed;
          // Speed is scaled by this tick's step and then by the direction components, all in
          // 1/1024 units. Speed 4096, step 512 and direction x 1024 give stepX = 2048.
          int stepX = (speed = Actor.attrs[base + 1] * step >> 10) * Actor.attrs[base + 4] >> 10;
          int stepY = speed * Actor.attrs[base + 5] >> 10;
          int oldX = actor.posX;
          int oldY = actor.posY;
          int newX = oldX + stepX;
          int newY = oldY + stepY;
          if (Actor.attrs[base + 6] == 0) {
            setPosX(base, oldX);
          }
          if (Actor.attrs[base + 7] == 0) {
            setPosY(base, oldY);
          }
          actor.setX(newX);
          actor.setY(newY);
          return;
        }

        case 9:
          return;

        case 10: {
          // When the countdown reaches 0 or less, flag 10 is set and event attrs[base + 2] + 57 is
          // raised. The state also changes to 10 when attrs[base + 3] is 1.
          int remaining = Actor.attrs[base + 1] - step;
          Actor.attrs[base + 1] = remaining;
          if (remaining <= 0) {
            actor.setFlag(10);
            applyToSlot(actor.getId(), Actor.attrs[base + 2] + 57);
            if (Actor.attrs[base + 3] == 1) {
              actor.setState(10);
            }
          }
          return;
        }

        case 11: {
          int value;
          // Regeneration runs only while the value is strictly between 0 and the maximum in
          // attrs[base + 2]. Each time the timer passes 512, the value grows by attrs[base + 3],
          // which phase 1 has halved, and is capped at the maximum. For example, 95 plus 10 with a
          // maximum of 100 gives 100.
          if ((value = Actor.attrs[base + 1]) > 0 && value < Actor.attrs[base + 2]) {
            int timer;
            if ((timer = Actor.attrs[base + 6] + step) > 512) {
              int next;
              if ((next = value + Actor.attrs[base + 3]) > Actor.attrs[base + 2]) {
                next = Actor.attrs[base + 2];
              }
              setRemaining(base, next);
              timer = 0;
            }
            setWaitTimer(base, timer);
          }
          return;
        }

        case 12:
          return;

        case 13: {
          int actorId = actor.getId();
          int shots;
          // Once the shot count reaches the clip size in attrs[base + 3], the component only
          // counts reload time. When that time passes attrs[base + 2], the count is cleared and
          // event 149 is sent.
          if ((shots = getClipIndex(base)) > Actor.attrs[base + 3] - 1) {
            int reload;
            if ((reload = Actor.attrs[base + 7] + step) > Actor.attrs[base + 2]) {
              reload = 0;
              setClipWidth(base, 0);
              applyToSlot(actorId, 149);
            }
            Actor.attrs[base + 7] = reload;
            return;
          }
          if (Actor.attrs[base + 9] == 1) {
            int timer;
            int aimLink;
            if ((timer = Actor.attrs[base + 6] + step) > Actor.attrs[base + 1] && (aimLink = actor.getLink(4)) != -1) {
              int targetId = Actor.attrs[aimLink + 5];
              int aimAngle = getClipY(aimLink);
              // The shot counter advances on every firing. A shot actor is spawned only on every
              // third one (0, 3, 6, and so on), and only if the shooter is paused. The hit and its
              // event are applied on every firing.
              boolean spawnShot = shots % 3 == 0;
              Actor shooter = actor;
              if (targetId != -1) {
                pointA[0] = shooter.posX;
                pointA[1] = shooter.posY;
                int boundsLink;
                if ((boundsLink = shooter.getTarget()) != -1 && usesBoundOffset(Actor.attrs[boundsLink + 5])) {
                  pointA[0] += boundX << 10;
                  pointA[1] += boundY << 10;
                }
                int attachLink;
                if ((attachLink = shooter.getLink(6)) != -1) {
                  shooter = Actor.get(Actor.attrs[attachLink + 5]);
                }
                Actor target = Actor.get(targetId);
                pointB[0] = target.posX;
                pointB[1] = target.posY;
                int shotType = Actor.attrs[base + 5];
                boolean crossing = false;
                int railId = -1;
                int shooterRail = shooter.getLink(15);
                int targetRail = target.getLink(15);
                if (shooterRail != -1) {
                  railId = Actor.attrs[shooterRail + 3];
                }
                // A target on an active rail, hit with shot type 29, is tested against group 33
                // instead of 36. If the shooter and the target share the same rail cover, that
                // cover is no longer excluded as a blocker.
                if (targetRail != -1 && Actor.attrs[targetRail + 1] == 1) {
                  crossing = shotType == 29;
                  if (railId == Actor.attrs[targetRail + 3]) {
                    railId = -1;
                  }
                }
                int group = crossing ? 33 : 36;
                int shooterId = shooter.getId();
                short blockerId = -1;
                int heldId = -1;
                int parentId = -1;
                // Distances from computeMinOffset are fractions of the segment from shooter to
                // target, out of 1024. Only blockers at 1024 or less count. On a tie, the later
                // actor in the list wins.
                int nearest = 1024;
                int holdLink;
                if ((holdLink = shooter.getLink(3)) != -1) {
                  heldId = Actor.attrs[holdLink + 2];
                }
                int parentLink;
                if ((parentLink = shooter.getLink(6)) != -1) {
                  parentId = Actor.attrs[parentLink + 5];
                }
                // find the nearest actor on the line of fire
                for (int n = 0; n < activeCount; n++) {
                  Actor other;
                  int otherBounds;
                  int otherBoundsId;
                  if ((other = Actor.get(nodeId(n))).nodeIndex != shooterId && other.nodeIndex != heldId
                      && other.nodeIndex != parentId && other.nodeIndex != railId
                      && isLinkedTo(other.getType(), group)
                      && (otherBounds = other.getLink(5)) != -1 && Actor.attrs[otherBounds + 2] != 1
                      && (otherBoundsId = Actor.attrs[otherBounds + 5]) != -1) {
                    pointC[0] = other.posX;
                    pointC[1] = other.posY;
                    fillScaledBounds(otherBoundsId, angleVec);
                    int distance;
                    if ((distance = computeMinOffset(pointA, pointB, pointC, angleVec, resultDist)) <= nearest) {
                      blockerId = other.nodeIndex;
                      nearest = distance;
                    }
                  }
                }
                resultDist[0] = nearest;
                if (blockerId != -1) {
                  deltaVec[0] = pointA[0] - pointB[0];
                  deltaVec[1] = pointA[1] - pointB[1];
                  Actor hit = Actor.get(blockerId);
                  if (spawnShot && shooter.paused) {
                    if (blockerId != targetId) {
                      // The shot is shortened to end at the blocker. For example, nearest = 512
                      // places the end point halfway to the target.
                      pointB[0] = pointA[0] + ((pointB[0] - pointA[0]) * resultDist[0] >> 10);
                      pointB[1] = pointA[1] + ((pointB[1] - pointA[1]) * resultDist[0] >> 10);
                    }
                    Actor shot;
                    (shot = Actor.create(shotType, pointA[0], pointA[1], shooter.extra, (byte) 0)).setActive(true);
                    addNode(shot);
                    int pathLink;
                    if ((pathLink = shot.getLink(14)) != -1) {
                      scratchE[0] = 0;
                      scratchE[1] = 1024;
                      if (deltaVec[0] > 0) {
                        angleBetween(deltaVec, scratchE);
                      } else {
                        angleBetween(deltaVec, scratchE);
                      }
                      setPathFrame(pathLink, shot, pointB[0], pointB[1]);
                    }
                    int shotAngleLink;
                    if ((shotAngleLink = shot.getLink(9)) != -1) {
                      applyEntry(shot, shotAngleLink, aimAngle);
                    }
                  }
                  int hitLink;
                  if ((hitLink = hit.getLink(11)) != -1) {
                    moveTowards(hit, hitLink, Actor.attrs[base + 4], shotType == 29 ? 0 : 1);
                  }
                  // Event 153 is sent when the shooter lies at a greater x than the target, and
                  // 151 otherwise.
                  int event = deltaVec[0] > 0 ? 153 : 151;
                  applyToSlot(hit.getId(), event);
                }
              }
              timer = 0;
              shots++;
              setClipWidth(base, shots);
            }
            Actor.attrs[base + 6] = timer;
            // Event 148 tells the actor that the clip has just run out.
            if (shots > Actor.attrs[base + 3] - 1) {
              applyToSlot(actorId, 148);
            }
          }
          return;
        }

        case 14: {
          int elapsed = Actor.attrs[base + 8] + step;
          Actor.attrs[base + 8] = elapsed;
          int duration = Actor.attrs[base + 9];
          // Travel is speed times tileSize times elapsed, kept in world units.
          long travelled = Actor.attrs[base + 5] * tileSize * elapsed >> 10;
          int startX = Actor.attrs[base + 1];
          int startY = Actor.attrs[base + 2];
          int endX = Actor.attrs[base + 3];
          int endY = Actor.attrs[base + 4];
          int distance = Actor.attrs[base + 10];
          // attrs[base + 10] is the full path length and must be non-zero, otherwise the division
          // throws.
          long moveX = travelled * (endX - startX) / distance;
          long moveY = travelled * (endY - startY) / distance;
          int x = startX + (int) moveX;
          int y = startY + (int) moveY;
          int lift = 0;
          if (Actor.attrs[base + 6] == 1) {
            // arc height peaks halfway through the flight
            lift = (elapsed > duration >> 1 ? duration - elapsed : elapsed) * 24576 / (duration >> 1);
          }
          actor.setX(x);
          actor.setY(y - lift);
          // Past the duration, the actor is snapped exactly to the end point. This drops any
          // rounding error and any remaining lift, and event 173 announces the landing.
          if (elapsed > duration) {
            actor.setX(Actor.attrs[base + 3]);
            actor.setY(Actor.attrs[base + 4]);
            actor.setState(14);
            applyToSlot(actor.getId(), 173);
          }
          return;
        }

        case 15:
          return;

        case 16: {
          int hitsLink;
          if ((hitsLink = actor.getLink(11)) != -1) {
            depthA = Actor.attrs[hitsLink + 2];
            cursorLimit = 10;
            int health;
            // The health display is the health divided into tenths of the maximum, rounded up.
            // Health 25 with a maximum of 100 gives 2 and then 3, because 25 % 10 is not 0. The
            // maximum in depthA must be non-zero.
            cursorLimit = (health = Actor.attrs[hitsLink + 1]) * 10 / depthA;
            if (health % 10 != 0) {
              cursorLimit++;
            }
          }
          int holdLink;
          int heldId;
          if ((holdLink = actor.getLink(3)) != -1 && (heldId = Actor.attrs[holdLink + 2]) != -1) {
            Actor held = Actor.get(heldId);
            int weaponLink;
            if ((weaponLink = held.getLink(13)) != -1) {
              int shotType = Actor.attrs[weaponLink + 5];
              activeEffect.variant = shotType == 29 ? 1 : 2;
              fadeActive = true;
            }
          }
          break;
        }

        default:
          break;
        }
        return;
      }
      return;
    }

    if (phase == 3) {
      if (Actor.attrs[base] != 0) {
        return;
      }
      switch (type) {
      case 17: {
        Graphics graphics = (Graphics) data;
        int screenX = (actor.posX >> 10) - cameraX2;
        int screenY = (actor.posY >> 10) - cameraY2;
        if (actor.paused) {
          int animId = Actor.attrs[base + 5];
          int flip = Actor.attrs[base + 3];
          Animation2 anim;
          (anim = animations[animId - 1]).setOffset(screenX, screenY);
          anim.draw(graphics, flip == 1);
        }
        break;
      }

      default:
        break;
      }
      return;
    }

    if (phase == 1) {
      // componentSizes holds each type's total size at [type] and the count of parameters it is
      // given at [type + 18]. Slot 0 at base is the enabled marker, so copying starts at 1.
      byte paramCount = componentSizes[type + 17 + 1];
      int[] attrs = Actor.getScratch();
      // copy the given parameters; -32767 marks a parameter as unset
      for (int n = 1; n < paramCount; n++) {
        short value;
        // -32767 means "not given": the parameter keeps its current value, and a value that is
        // also unset becomes 0.
        if ((value = ((short[]) data)[offset + n - 1]) != -32767) {
          attrs[n + base] = value;
        } else if (attrs[n + base] == -32767) {
          attrs[n + base] = 0;
        }
      }
      switch (type) {
      case 0:
        actor.markDead(true);
        break;

      case 1: {
        // Offsets are given in tiles and stored in world units, tileSize across and bandHeight
        // down.
        Actor.attrs[base + 1] *= tileSize;
        Actor.attrs[base + 2] *= bandHeight;
        Actor.attrs[base + 4] *= tileSize;
        byte followIndex = -1;
        // frameTimes is a follow list of up to 8 ids, and defaultByte is the index of its last
        // entry, with -1 meaning empty. The first actor added becomes the leader and sets the
        // camera target at once.
        if (defaultByte < 7) {
          boolean listed = false;
          for (byte n = 0; n < 8; n++) {
            if (frameTimes[n] == actor.nodeIndex) {
              listed = true;
              break;
            }
          }
          if (!listed) {
            if (defaultByte == -1) {
              drawMode = 1;
            }
            frameTimes[++defaultByte] = actor.getId();
            followIndex = defaultByte;
          }
        }
        if (followIndex == 0) {
          setTarget(actor.posX + Actor.attrs[base + 1], actor.posY + Actor.attrs[base + 2], true);
        }
        break;
      }

      case 2:
        actor.setFlag(2);
        break;

      case 4:
        setAngle(base, -1);
        setTargetId(base, -1);
        Actor.attrs[base + 4] *= tileSize;
        steerTowardTarget(actor, base);
        break;

      case 5: {
        int boundsLink;
        if ((boundsLink = actor.getTarget()) != -1) {
          setSpeed(base, Actor.attrs[boundsLink + 5]);
          break;
        }
        setSpeed(base, -1);
        break;
      }

      case 7:
        refreshSprite(actor, base);
        break;

      case 8:
        setPosX(base, actor.posX);
        setPosY(base, actor.posY);
        setVelocity(base, Actor.attrs[base + 1] * tileSize);
        faceTarget(actor, base, 0);
        break;

      case 9: {
        int angle = Actor.attrs[base + 1];
        setAngleValue(base, -1);
        applyEntry(actor, base, angle);
        actor.setFlag(9);
        break;
      }

      case 11:
        Actor.attrs[base + 3] = Actor.attrs[base + 3] / 2;
        break;

      case 12:
        actor.setFlag(12);
        break;

      case 15:
        setDistance(base, -1);
        setTargetId2(base, -1);
        actor.setFlag(15);
        break;

      case 17: {
        if (Actor.attrs[base + 4] == 0) {
          int animId;
          if ((animId = Actor.attrs[base + 5]) == 0 || animId == -32767) {
            animId = allocSlot();
            setPathCacheIndex(base, animId);
          }
          int row = Actor.attrs[base + 1];
          int column = Actor.attrs[base + 2];
          if (row == 0 && !keyFlags[0][column]) {
            // On row 0, a column whose key flag is off is mapped to its opposite, swapping 0 with
            // 2 and 1 with 3.
            column = column > 1 ? column - 2 : column + 2;
          }
          setFrameOffset(animId, row, column);
        }
        break;
      }

      default:
        break;
      }
      // Attributes past the given parameters that are still unset are cleared to 0.
      byte size = componentSizes[type];
      for (int n = paramCount; n < size; n++) {
        if (Actor.attrs[n + base] == -32767) {
          Actor.attrs[n + base] = 0;
        }
      }
      return;
    }

    if (phase == 2) {
      switch (type) {
      case 1: {
        int actorId = actor.getId();
        // Removing an entry shifts the rest of the list down. If the leader is removed, the follow
        // mode resets, the next entry gets event 147, and actionTarget is cleared.
        for (byte n = 0; n < 8; n++) {
          if (frameTimes[n] == actorId) {
            frameTimes[n] = -1;
            for (byte m = n; m < 7; m++) {
              frameTimes[m] = frameTimes[m + 1];
            }
            defaultByte--;
            if (n == 0) {
              drawMode = 0;
              if (defaultByte > -1) {
                applyToSlot(frameTimes[0], 147);
              }
              actionTarget = -1;
            }
          }
        }
        break;
      }

      case 2:
        actor.markDead(true);
        break;

      case 17: {
        int animId = Actor.attrs[base + 5];
        if (Actor.attrs[base + 4] == 0) {
          Animation2 anim;
          (anim = animations[animId - 1]).reset();
          anim.setPosition(0, 0);
          anim.finish();
          // Clearing slotUsed lets allocSlot hand this animation out again.
          slotUsed[animId - 1] = 0;
        }
        setPathCacheIndex(base, -32767);
        break;
      }

      default:
        break;
      }
      byte size = componentSizes[type];
      // Every attribute except the enabled marker is reset to the unset marker, so the next
      // initialisation treats them as not given.
      for (int n = 1; n < size; n++) {
        Actor.attrs[n + base] = -32767;
      }
      return;
    }

    switch (type) {
    case 18:
      return;

    case 19:
      actor.setActive(((short[]) data)[offset] == 1);
      return;

    case 20: {
      short[] params = (short[]) data;
      short group = params[offset];
      int boundsLink = actor.getLink(5);
      int boundsId;
      if (boundsLink != -1 && (boundsId = Actor.attrs[boundsLink + 5]) != -1) {
        int[] area = getScaledBounds(boundsId);
        int[] origin = {actor.posX, actor.posY};
        int[] otherArea = new int[4];
        int[] otherOrigin = new int[2];
        for (int n = 0; n < Actor.actorCount; n++) {
          Actor other;
          if ((other = Actor.get(n)).kind != -1 && isLinkedTo(other.kind, group)) {
            otherOrigin[0] = other.posX;
            otherOrigin[1] = other.posY;
            int otherBounds;
            if ((otherBounds = other.getTarget()) != -1) {
              fillScaledBounds(Actor.attrs[otherBounds + 5], otherArea);
            }
            if (rectsOverlap(area, origin, otherArea, otherOrigin)) {
              addNode(other);
            }
          }
        }
      }
      return;
    }

    case 21: {
      short[] params = (short[]) data;
      short first = params[offset + 1];
      short second = params[offset + 2];
      short third = params[offset + 3];
      short confirm = params[offset + 5];
      itemCounts[0] = first;
      itemCounts[1] = -1;
      itemCounts[2] = -1;
      boxState = 0;
      boxActive = true;
      boxFill = 4605510;
      boxBorder = 10855845;
      ammo = 10;
      animFrame = screenWidth - 20;
      animTarget = screenHeight - 20;
      boxVisible = true;
      // This always resolves to 10, because animTarget is screenHeight - 20.
      boxY = screenHeight - (animTarget + 10);
      setRunning(first, false);
      itemCounts[0] = first;
      itemCounts[1] = second;
      itemCounts[2] = third;
      boxState = 0;
      confirmPending = confirm != 0;
      return;
    }

    case 22: {
      int aimLink;
      if ((aimLink = actor.getLink(4)) != -1) {
        if (Actor.attrs[aimLink + 5] != -1) {
          applyToSlot(actor.nodeIndex, 142);
          return;
        }
        applyToSlot(actor.nodeIndex, 143);
      }
      return;
    }

    case 23: {
      short[] params = (short[]) data;
      short speed = params[offset];
      short angle = params[offset + 1];
      short mode = params[offset + 2];
      int moveLink;
      if ((moveLink = actor.getLink(8)) != -1) {
        if (speed != -1) {
          setVelocity(moveLink, speed * tileSize);
        }
        if (angle != -1) {
          faceTarget(actor, moveLink, angle);
        }
        setAnimMode(moveLink, mode);
      }
      return;
    }

    case 24: {
      short[] params = (short[]) data;
      short angle = params[offset];
      short spin = params[offset + 1];
      short flag = params[offset + 2];
      int angleLink;
      if ((angleLink = actor.getLink(9)) != -1) {
        Actor.attrs[angleLink + 3] = flag;
        if (angle != -1) {
          applyEntry(actor, angleLink, angle);
        }
        if (spin != -1) {
          int spriteLink;
          if ((spriteLink = actor.getLink(7)) != -1) {
            Actor.attrs[angleLink + 2] = spin;
            moveTowards2(actor, spriteLink, spin + computeDirection(angleLink, Actor.attrs[angleLink + 1]), false);
          }
        }
      }
      return;
    }

    case 25: {
      short[] params = (short[]) data;
      short attachX = params[offset];
      short attachY = params[offset + 1];
      short mode = params[offset + 2];
      int attachLink;
      if ((attachLink = actor.getLink(6)) != -1) {
        setAttachX(attachLink, attachX);
        setAttachY(attachLink, attachY);
        setAttachMode(attachLink, mode);
        if (mode == 1) {
          int parentId = Actor.attrs[attachLink + 5];
          Actor parent;
          int parentMoveLink = (parent = Actor.get(parentId)).getLink(8);
          int angleLink = actor.getLink(9);
          if (parentMoveLink != -1 && angleLink != -1) {
            faceTarget(parent, parentMoveLink, Actor.attrs[parentMoveLink + 2]);
            applyEntry(actor, angleLink, Actor.attrs[parentMoveLink + 2]);
          }
          return;
        }
        int angleLink = actor.getLink(9);
        int aimLink = actor.getLink(4);
        int aimAngle;
        if (angleLink != -1 && aimLink != -1 && (aimAngle = getClipY(aimLink)) > -1) {
          applyEntry(actor, angleLink, aimAngle);
        }
      }
      return;
    }

    case 26: {
      int holdLink;
      Actor held;
      if ((holdLink = actor.getLink(3)) != -1
          && getObject((held = Actor.get(Actor.attrs[holdLink + 2])).getLayer()).isReady()) {
        held.setVisible(false);
      }
      return;
    }

    case 27: {
      int holdLink;
      Actor held;
      if ((holdLink = actor.getLink(3)) != -1
          && getObject((held = Actor.get(Actor.attrs[holdLink + 2])).getLayer()).isReady()) {
        held.setVisible(true);
      }
      return;
    }

    case 28: {
      short[] params = (short[]) data;
      short flag = params[offset];
      int holdLink;
      if ((holdLink = actor.getLink(3)) != -1) {
        setHoldFlag(holdLink, flag);
      }
      return;
    }

    case 29: {
      int weaponLink;
      if ((weaponLink = actor.getLink(13)) != -1) {
        setClipHeight(weaponLink, 1);
        // Event 148 is raised at once if the clip is already empty.
        if (getClipIndex(weaponLink) > Actor.attrs[weaponLink + 3] - 1) {
          applyToSlot(actor.nodeIndex, 148);
        }
      }
      return;
    }

    case 30: {
      int weaponLink;
      if ((weaponLink = actor.getLink(13)) != -1) {
        setClipHeight(weaponLink, 0);
      }
      return;
    }

    case 31:
      freeNode(slotOf(actor.getId()));
      return;

    case 32: {
      int holdLink;
      if ((holdLink = actor.getLink(3)) != -1) {
        freeNode(slotOf(Actor.attrs[holdLink + 2]));
        actor.setState(3);
      }
      return;
    }

    case 33:
      cursorState = 108;
      return;

    case 34:
      cursorState = 109;
      return;

    case 35: {
      short[] params = (short[]) data;
      short axis = params[offset];
      int railLink;
      int boundsLink;
      if ((railLink = actor.getLink(15)) != -1 && (boundsLink = actor.getLink(5)) != -1) {
        int otherId;
        Actor other = Actor.get(otherId = Actor.attrs[boundsLink + 4]);
        if (otherId != -1 && isLinkedTo(other.getType(), 35)) {
          setTargetId2(railLink, otherId);
          Actor.attrs[railLink + 2] = axis;
          // The stored distance is the absolute gap along the chosen axis, in world units.
          setDistance(railLink, Math.abs(axis == 1 ? other.posY - actor.posY : other.posX - actor.posX));
        }
      }
      return;
    }

    case 36: {
      int railLink;
      int otherId;
      if ((railLink = actor.getLink(15)) != -1 && (otherId = Actor.attrs[railLink + 3]) != -1) {
        Actor other = Actor.actors[otherId];
        int axis = Actor.attrs[railLink + 2];
        int boundsLink = actor.getLink(5);
        int otherBoundsLink = other.getLink(5);
        if (boundsLink != -1 && otherBoundsLink != -1) {
          int boundsId = Actor.attrs[boundsLink + 5];
          int otherBoundsId = Actor.attrs[otherBoundsLink + 5];
          int x = actor.posX >> 10;
          int y = actor.posY >> 10;
          int otherX = other.posX >> 10;
          int otherY = other.posY >> 10;
          if (axis == 1) {
            int gap = other.posY - actor.posY;
            // The link holds when the gap along the rail axis is within the stored distance plus
            // 128, and the two boxes overlap on the other axis. A hold sends event 156. Any
            // failure clears the status and the partner and sends event 157.
            if (Math.abs(gap) <= Actor.attrs[railLink + 4] + 128
                && getLeft(boundsId) + x <= getRight(otherBoundsId) + otherX
                && getRight(boundsId) + x >= getLeft(otherBoundsId) + otherX) {
              setStatus(railLink, 1);
              applyToSlot(actor.getId(), 156);
              return;
            }
          } else {
            int gap = other.posX - actor.posX;
            if (Math.abs(gap) <= Actor.attrs[railLink + 4] + 128
                && getTop(boundsId) + y <= getBottom(otherBoundsId) + otherY
                && getBottom(boundsId) + y >= getTop(otherBoundsId) + otherY) {
              setStatus(railLink, 1);
              applyToSlot(actor.getId(), 156);
              return;
            }
          }
        }
      }
      setStatus(railLink, 0);
      setTargetId2(railLink, -1);
      applyToSlot(actor.getId(), 157);
      return;
    }

    case 37: {
      int railLink;
      if ((railLink = actor.getLink(15)) != -1) {
        setStatus(railLink, 0);
      }
      return;
    }

    case 38: {
      short[] params = (short[]) data;
      short state = params[offset];
      int slot;
      if ((slot = slotOf(actor.getId())) != -1) {
        releaseNode(slot);
        releaseSlot(slot);
        setNodeState(slot, state);
        removeRef(slot, state);
      }
      return;
    }

    case 39: {
      short[] params = (short[]) data;
      short state = params[offset];
      short clear = params[offset + 1];
      int slot;
      if ((slot = slotOf(actor.getId())) != -1) {
        if (clear == 1) {
          releaseNode(slot);
        }
        // shift the node's state history one place and put the new state first
        int first;
        // Each node owns 16 entries in charWidths, starting at slot << 4. Entry 0 is the node's
        // kind, and entries 3 to 15 are a 13-long state history. For slot 2, entries 35 to 46 move
        // up one place to 36 to 47, and the new state goes into 35.
        for (int n = (first = (slot << 4) + 3) + 13 - 1; n > first; n--) {
          charWidths[n] = charWidths[n - 1];
        }
        charWidths[first] = state;
        removeRef(slot, state);
      }
      return;
    }

    case 40: {
      short[] params = (short[]) data;
      short keep = params[offset];
      int slot;
      if ((slot = slotOf(actor.getId())) != -1) {
        releaseNode(slot);
        releaseSlot(slot);
        if (popFirstLink(slot) == -1) {
          freeNode(slot);
          return;
        }
        if (keep != 0) {
          removeRef(slot, getFirstLink(slot));
        }
      }
      return;
    }

    case 41: {
      short[] params = (short[]) data;
      short range = params[offset];
      short group = params[offset + 1];
      int moveLink;
      int targetId;
      if ((moveLink = actor.getLink(8)) != -1
          && (targetId = findTarget(actor, actor.linkBase, group, -1, range * tileSize, 0)) != -1) {
        Actor target = Actor.actors[targetId];
        int[] from = {actor.posX, actor.posY};
        int[] to = {target.posX, target.posY};
        int boundsLink;
        int boundsId;
        if ((boundsLink = target.getLink(5)) != -1 && (boundsId = Actor.attrs[boundsLink + 5]) != -1) {
          int[] box = getScaledBounds(boundsId);
          box[0] += to[0];
          box[1] += to[1];
          box[2] += to[0];
          box[3] += to[1];
          int major = 0;
          int minor = 1;
          int[] edge = {0, 0, 0, 0};
          // The major axis is the longer side of the target's box.
          if (box[2] - box[0] < box[3] - box[1]) {
            major = 1;
            minor = 0;
          }
          // pick the side of the box that faces this actor
          if (from[major] > box[major] && from[major] < box[major + 2]) {
            edge[major] = box[major];
            edge[major + 2] = box[major + 2];
            if (from[minor] < box[minor]) {
              int side = box[minor];
              edge[minor + 2] = side;
              edge[minor] = side;
            } else {
              int side = box[minor + 2];
              edge[minor + 2] = side;
              edge[minor] = side;
            }
          } else {
            edge[minor] = box[minor];
            edge[minor + 2] = box[minor + 2];
            if (from[major] < box[major]) {
              int side = box[major];
              edge[major + 2] = side;
              edge[major] = side;
            } else {
              int side = box[major + 2];
              edge[major + 2] = side;
              edge[major] = side;
            }
          }
          // nearest point on that side
          int[] segment = {edge[2] - edge[0], edge[3] - edge[1]};
          int[] relative = {from[0] - edge[0], from[1] - edge[1]};
          long projection;
          // The point is projected onto the chosen edge and clamped to its ends. ratio is the
          // position along the edge, out of 1024.
          if ((projection = dotProductLong(relative, segment)) <= 0L) {
            to[0] = edge[0];
            to[1] = edge[1];
          } else {
            long lengthSquared = dotProductLong(segment, segment);
            if (projection >= lengthSquared) {
              to[0] = edge[2];
              to[1] = edge[3];
            } else {
              int ratio = (int) ((projection << 10) / lengthSquared);
              to[0] = edge[0] + ((edge[2] - edge[0]) * ratio >> 10);
              to[1] = edge[1] + ((edge[3] - edge[1]) * ratio >> 10);
            }
          }
        }
        int[] direction = {from[0] - to[0], from[1] - to[1]};
        int[] up = {0, 1024};
        // angleBetween measures against straight up, and a positive x turns that into a
        // full-circle angle by taking 360 minus the result.
        int angle = direction[0] > 0 ? 360 - angleBetween(direction, up) : angleBetween(direction, up);
        applyToSlot(actor.getId(), 159);
        // The animation mode is cleared only while facing the target and then put back, so the
        // actor turns without changing its mode.
        int animMode = Actor.attrs[moveLink + 3];
        setAnimMode(moveLink, 0);
        faceTarget(actor, moveLink, angle);
        setAnimMode(moveLink, animMode);
        return;
      }
      applyToSlot(actor.getId(), 160);
      return;
    }

    case 42: {
      short[] params = (short[]) data;
      short event = params[offset];
      short group = params[offset + 1];
      int boundsLink = actor.getLink(5);
      int boundsId;
      if (boundsLink != -1 && (boundsId = Actor.attrs[boundsLink + 5]) != -1) {
        int[] area = getScaledBounds(boundsId);
        int[] center = {actor.getCenterX(), actor.getCenterY()};
        int[] otherArea = new int[4];
        int[] otherCenter = new int[2];
        int node = getFirstNode(group);
        while (node != -1) {
          while (true) {
            int memberId;
            if ((memberId = nodeId(node)) != actor.nodeIndex && isLinkedTo(charWidths[node << 4], group)) {
              Actor other = Actor.get(memberId);
              otherCenter[0] = other.getCenterX();
              otherCenter[1] = other.getCenterY();
              int otherBounds;
              if ((otherBounds = other.getTarget()) != -1) {
                fillScaledBounds(Actor.attrs[otherBounds + 5], otherArea);
              }
              if (rectsOverlap(area, center, otherArea, otherCenter)) {
                applyToNode(node, event + 57);
              }
            }
            int nextId = nodeId(node);
            if (memberId == nextId || nextId == -1) {
              node = findNextSlot(group, node);
              break;
            }
          }
        }
      }
      return;
    }

    case 43: {
      short[] params = (short[]) data;
      short event = params[offset];
      short group = params[offset + 1];
      short rangeX = params[offset + 2];
      short rangeY = params[offset + 3];
      int maxX = rangeX * tileSize;
      int maxY = rangeY * bandHeight;
      int x = actor.posX;
      int y = actor.posY;
      for (int n = 0; n < Actor.actorCount; n++) {
        Actor other;
        short kind;
        if (n != actor.nodeIndex && (kind = (other = Actor.get(n)).kind) != -1 && isLinkedTo(kind, group)) {
          int otherX = other.posX;
          int otherY = other.posY;
          // Ranges are given in tiles and bands and compared as strict limits on each axis
          // separately.
          if (Math.abs(x - otherX) < maxX && Math.abs(y - otherY) < maxY) {
            applyToNode(slotOf(n), event + 57);
          }
        }
      }
      return;
    }

    case 44: {
      short[] params = (short[]) data;
      short event = params[offset];
      short source = params[offset + 1];
      int targetId = -1;
      if (source == 2) {
        int attachLink;
        if ((attachLink = actor.getLink(6)) != -1) {
          targetId = Actor.attrs[attachLink + 5];
        }
      } else if (source == 1) {
        int holdLink;
        if ((holdLink = actor.getLink(3)) != -1) {
          targetId = Actor.attrs[holdLink + 2];
        }
      } else {
        targetId = actor.nodeIndex;
      }
      int slot;
      if ((slot = slotOf(targetId)) != -1) {
        applyToNode(slot, event + 57);
      }
      return;
    }

    case 45: {
      short[] params = (short[]) data;
      short event = params[offset];
      short group = params[offset + 1];
      int node = getFirstNode(group);
      while (node != -1) {
        while (true) {
          int memberId = nodeId(node);
          if (isLinkedTo(charWidths[node << 4], group) && actor.nodeIndex != memberId) {
            applyToNode(node, event + 57);
          }
          int nextId = nodeId(node);
          if (memberId == nextId || nextId == -1) {
            node = findNextSlot(group, node);
            break;
          }
        }
      }
      return;
    }

    case 46:
      actor.setState(((short[]) data)[offset]);
      return;

    case 47: {
      short[] params = (short[]) data;
      short objectId = params[offset];
      boolean flag = params[offset + 1] == 1;
      Animation object;
      switch ((object = getObject(objectId)).mode) {
      case 1:
        object.setLooping(flag);
        break;

      case 2:
        object.setStopped(flag);
        return;

      case 3:
        object.setHidden(flag);
        return;

      default:
        break;
      }
      return;
    }

    case 48: {
      short[] params = (short[]) data;
      short kind = params[offset];
      short x = params[offset + 1];
      short y = params[offset + 2];
      short layer = params[offset + 4];
      short active = params[offset + 5];
      Actor spawned;
      addNode(spawned = Actor.create(kind, x, y, (byte) layer, (byte) 0));
      spawned.setActive(active == 1);
      return;
    }

    case 49: {
      short[] params = (short[]) data;
      short kind = params[offset];
      short dx = params[offset + 2];
      short dy = params[offset + 3];
      short active = params[offset + 4];
      short attach = params[offset + 5];
      short hold = params[offset + 6];
      short attachMode = params[offset + 7];
      int spawnDx = dx * tileSize;
      int spawnDy = dy * bandHeight;
      Actor spawned;
      (spawned = Actor.create(kind, actor.posX + spawnDx, actor.posY + spawnDy, actor.getLayer(), (byte) 0))
          .setActive(active == 1);
      addNode(spawned);
      if (attach == 1) {
        if (spawned.nodeIndex < actor.nodeIndex) {
          spawned.setX(addRef2(spawned, false));
        }
        int attachLink;
        setAttachX(attachLink = spawned.allocLink(6), spawnDx);
        setAttachY(attachLink, spawnDy);
        setAttachMode(attachLink, attachMode);
        markActive(attachLink);
        setAttachParent(attachLink, actor.getId());
        if (hold == 1) {
          int holdLink;
          setHeldActor(holdLink = actor.allocLink(3), spawned.getId());
          setHoldFlag(holdLink, 1);
        }
      }
      return;
    }

    case 50: {
      short[] params = (short[]) data;
      short kind = params[offset];
      int slot = slotOf(actor.getId());
      if (slot != -1) {
        int memberId = nodeId(slot);
        detachFromGroup(charWidths[slot << 4]);
        linkSlot(kind, memberId);
        charWidths[slot << 4] = kind;
        Actor.get(memberId).setKind(kind);
      }
      return;
    }

    case 51: {
      short[] params = (short[]) data;
      short first = params[offset];
      short second = params[offset + 1];
      // Only pairs whose first value is below 7 are recorded. A pair that is already listed is not
      // added a second time.
      if (first < 7) {
        for (int n = 0; n < markCount; n++) {
          int index = n << 1;
          if (lookupBytes[index] == first && lookupBytes[index + 1] == second) {
            return;
          }
        }
        int index = markCount << 1;
        lookupBytes[index] = (byte) first;
        lookupBytes[index + 1] = (byte) second;
        markCount++;
        return;
      }
      return;
    }

    case 52: {
      short[] params = (short[]) data;
      short fromSelf = params[offset];
      actionTarget = fromSelf == 1 ? actor.getId() : getCurrentSlot();
      return;
    }

    case 53: {
      int holdLink;
      Actor held;
      int aimLink;
      int targetId;
      // Spawning a marker requires cursorStep2 to be above 0, and action 56 decrements it.
      if (cursorStep2 > 0 && (holdLink = actor.getLink(3)) != -1
          && (aimLink = (held = Actor.get(Actor.attrs[holdLink + 2])).getLink(4)) != -1
          && (targetId = Actor.attrs[aimLink + 5]) != -1) {
        Actor target;
        int x = (target = Actor.get(targetId)).posX;
        int y = target.posY;
        int boundsLink;
        if ((boundsLink = target.getTarget()) != -1) {
          y += getBottom(Actor.attrs[boundsLink + 5]) << 10;
        }
        Actor marker;
        addNode(marker = Actor.create(31, x, y, actor.getLayer(), (byte) 0));
        int newHoldLink;
        setHeldActor(newHoldLink = held.allocLink(3), marker.getId());
        setHoldFlag(newHoldLink, 0);
        applyToSlot(actor.getId(), 168);
      }
      return;
    }

    case 54: {
      short[] params = (short[]) data;
      short kind = params[offset];
      int x = actor.posX;
      int y = actor.posY;
      int boundsLink;
      if ((boundsLink = actor.getTarget()) != -1 && usesBoundOffset(Actor.attrs[boundsLink + 5])) {
        x += boundX << 10;
        y += boundY << 10;
      }
      // the first active behaviour of mode 2 gives the layer
      byte layer;
      int n = 0;
      while (true) {
        if (n >= behaviors.length) {
          layer = -1;
          break;
        }
        if (behaviors[n].mode == 2 && behaviors[n].active) {
          layer = (byte) n;
          break;
        }
        n++;
      }
      Actor spawned;
      addNode(spawned = Actor.create(kind, x, y, layer, (byte) 0));
      int pathLink;
      int aimLink;
      int targetId;
      if ((pathLink = spawned.getLink(14)) != -1 && (aimLink = actor.getLink(4)) != -1
          && (targetId = Actor.attrs[aimLink + 5]) != -1) {
        Actor target = Actor.get(targetId);
        setPathFrame(pathLink, spawned, target.getCenterX(), target.getCenterY());
      }
      return;
    }

    case 55: {
      short[] params = (short[]) data;
      short range = params[offset];
      short group = params[offset + 1];
      short push = params[offset + 2];
      short ignoreRail = params[offset + 3];
      int actorId = actor.getId();
      int[] delta = new int[2];
      int maxDistance = range * tileSize;
      for (int n = 0; n < Actor.actorCount; n++) {
        Actor other;
        int otherType;
        if (n != actorId && (otherType = (other = Actor.get(n)).getType()) != -1 && n != actorId
            && !other.isRemoved() && isLinkedTo(otherType, group)) {
          delta[0] = actor.posX - other.posX;
          delta[1] = actor.posY - other.posY;
          int distance;
          int hitLink;
          if ((distance = vectorLength(delta)) >= 0 && distance < maxDistance && (hitLink = other.getLink(11)) != -1) {
            int railLink;
            if (ignoreRail != 1 && (railLink = other.getLink(15)) != -1 && Actor.attrs[railLink + 1] == 1) {
              int[] from = {actor.posX, actor.posY};
              int[] to = {other.posX, other.posY};
              int coverId;
              if ((coverId = Actor.attrs[railLink + 3]) != -1 && slotOf(coverId) != -1) {
                Actor cover;
                int coverBoundsLink = (cover = Actor.get(coverId)).getLink(5);
                int coverBoundsId = Actor.attrs[coverBoundsLink + 5];
                int[] hit = new int[2];
                // skip actors shielded by their cover
                if (computeMinOffset(from, to, new int[]{cover.posX, cover.posY}, getScaledBounds(coverBoundsId), hit) <= 1024) {
                  continue;
                }
              }
            }
            moveTowards(other, hitLink, push, ignoreRail);
            int event = 153;
            // At zero distance there is no direction, so the hit defaults to event 153. Otherwise
            // angles past 180 give 153 and the rest give 151.
            if (distance != 0) {
              int[] up = {0, 1024};
              event = (delta[0] > 0 ? 360 - angleBetween(delta, up) : angleBetween(delta, up)) > 180 ? 153 : 151;
            }
            applyToSlot(other.getId(), event);
          }
        }
      }
      return;
    }

    case 56:
      cursorStep2--;
      break;

    default:
      break;
    }
  }
}

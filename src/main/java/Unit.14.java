final class Unit implements GameConstants {
   Unit next;
   int subState = 0;
   private static boolean suspended = false;
   static int unitCount;
   static boolean dirty;
   public static boolean frozen = false;
   int kind = -1;
   int id;
   int flags;
   int posX;
   int posY;
   int velXBackup;
   int velYBackup;
   private int priority;
   int anchorX = 0;
   int anchorY = 0;
   int[] bounds;
   int[] params;
   private int depth;
   int spriteIndex = -1;
   private int timer = 0;
   private int anchor = 0;
   int phase = 0;
   private int cooldown;
   int drawX;
   int drawY;
   int color;
   static FrameSource[] sprites = null;
   static FrameSource[] sprites2 = null;
   SoundManager sprite;
   private int direction;
   int velX;
   int velY;
   int state;
   int health;
   public static final int[][] DIRECTIONS;
   private static byte[] sharedData;
   public static Unit firstUnit;
   public static Unit lastUnit;
   int stateFlags = 0;
   private static int[][] unitTable;
   public static boolean updateLocked;
   private Unit linked = null;
   private static int[] scratchPoint;
   private static int[] scratchRect;
   public static boolean ghostRespawning;
   public static Unit[] actorList;
   private int[] path = null;
   private SoundManager overlay;
   private short[] frameData = null;
   private byte[] rawData = null;
   private int idleTimer = 0;
   private Unit partner = null;
   public int[] hits = null;
   private static boolean spawnBlocked;
   static int frameCounter;
   private static Unit hoverTarget;
   private static int trackTick;
   private static Unit cachedHead;
   private static int[] cacheKeys;
   private static int alarmTimer;
   private int[] boundsCache = null;

   private boolean selectTarget(boolean mustFilter) {
      Unit nearest = null;
      hoverTarget = null;
      int nearestTime = Integer.MAX_VALUE;
      int[] hitBounds = getHitBounds();
      computeBounds();
      int[] screenRect;
      (screenRect = new int[4])[0] = anchorX + boundsCache[0];
      screenRect[1] = anchorY + boundsCache[1];
      screenRect[2] = screenRect[0] + boundsCache[2];
      screenRect[3] = screenRect[1] + boundsCache[3];

      // sweep against every solid unit and keep the earliest hit
      for(Unit other = firstUnit; other != null; other = other.next) {
         if((other.stateFlags & 8) != 0 && (other.stateFlags & 1) == 0 && (other.kind == 1 || other.kind == 2 && other.spriteIndex == 26 || other.kind == 2 && other.spriteIndex == 3 || other.kind == 8 || other.kind == 6 || other.kind == 11 || other.kind == 12 || other.kind == 14 || other.kind == 7) && other != this) {
            Unit stun = other;
            int damageDir;
            switch(other.kind) {
            case 1:
               damageDir = 1;
               break;
            case 2:
               if(stun.spriteIndex != 26 && stun.spriteIndex != 3) {
                  damageDir = 0;
                  break;
               }

               damageDir = 1;
               break;
            case 6:
               if(stun.health > 0) {
                  damageDir = 1;
                  break;
               }

               damageDir = 0;
               break;
            case 7:
            case 14:
               damageDir = 1;
               break;
            case 8:
               // Kind 8 only collides when its anchor is a multiple of 4.
               damageDir = stun.anchor % 4 == 0 ? 1 : 0;
               break;
            case 11:
               if(stun.health > 0) {
                  damageDir = 1;
                  break;
               }

               damageDir = 0;
               break;
            case 12:
               damageDir = 1;
               break;
            default:
               damageDir = 0;
               break;
            }

            // On level 6, kind 6 units with a higher priority are skipped unless this unit is kind
            // 7.
            if(damageDir != 0 && (other.kind != 6 || other.priority <= priority || kind == 7 || Game.levelCounter != 6)) {
               // Units with this flag also record hover when their screen rectangles overlap,
               // whether or not the sweep hits.
               if((other.stateFlags & 4194304) != 0) {
                  other.computeBounds();
                  int[] otherRect;
                  (otherRect = new int[4])[0] = other.anchorX + other.boundsCache[0];
                  otherRect[1] = other.anchorY + other.boundsCache[1];
                  otherRect[2] = otherRect[0] + other.boundsCache[2];
                  otherRect[3] = otherRect[1] + other.boundsCache[3];
                  if(rectsOverlap(screenRect, otherRect)) {
                     hoverTarget = other;
                  }
               }

               int time;
               // Only non-negative sweep times count, and only strictly earlier ones replace the
               // current hit, so ties keep the earlier unit in list order.
               if((time = Game.sweepTime(other.getHitBounds(), hitBounds, Game.normalizeVelocity(velX, velY))) >= 0 && time < nearestTime) {
                  // A kind 12 trigger hit by the main unit never becomes the nearest hit; it only
                  // fires once while params[2] is 0.
                  if(other.kind == 12 && this == Game.gameData) {
                     Unit trigger = other;
                     if(other.params[2] == 0) {
                        dirty = true;
                        trigger.params[2] = 1;
                        // frameCounter is saved and restored so the triggered command cannot
                        // change it; the dirty flag tells whether the command cleared it.
                        int savedCounter = frameCounter;
                        Game.runCommand(133, trigger.params[0], trigger.params[1], trigger.params[3], -1);
                        frameCounter = savedCounter;
                        // If the command cleared dirty, the trigger is re-armed so it can fire
                        // again.
                        if(!dirty) {
                           trigger.params[2] = 0;
                           if(Game.currentScene != null) {
                              Game.currentScene = Game.lookupString(258);
                              if(frameCounter == 0) {
                                 frameCounter = GameConstants.timeout;
                              }
                           }
                        } else if(Game.currentScene != null) {
                           frameCounter = GameConstants.timeout;
                        }
                     }
                  } else {
                     nearestTime = time;
                     nearest = other;
                  }
               }
            }
         }
      }

      if(nearest == null) {
         return false;
      }

      boolean blocked;
      // The low byte of params[1] selects the blocking rule: only a higher priority kind 6 blocks,
      // otherwise any different priority does.
      if((Game.gameData2.params[1] & 255) != 0) {
         blocked = nearest.kind == 6 && nearest.priority > priority;
      } else {
         blocked = nearest.kind == 6 && nearest.priority != priority;
      }

      if(blocked) {
         return false;
      }

      if(nearest.kind == 6 && kind == 5) {
         nearest.stateFlags |= 134217728;
         ghostRespawning = false;
      }

      if(nearest.kind == 6 && kind == 5 && state == 138) {
         nearest.applyDamage(99999);
         ghostRespawning = false;
      }

      if(kind == 7 && nearest.kind == 1 && nearest.spriteIndex == 1) {
         applyDamage(99999);
      } else if(kind == 7 && nearest.kind != 6) {
         applyDamage(99999);
      }

      // In state 138 the main unit reports the hit without moving or taking damage from kind 17.
      if(this == Game.gameData && state == 138) {
         return true;
      }

      if(this == Game.gameData && nearest.kind == 17) {
         applyDamage(99999);
      }

      if((Game.gameData2.params[1] & 255) != 0 && (nearest.kind == 6 || nearest.kind == 8 && nearest.params[1] == 1)) {
         collideWith(nearest, 3);
         if(nearest.kind == 8) {
            applyDamage(200);
         }
      }

      int[] moved = new int[4];
      // The sweep time carries 16 fraction bits, so velocity times time is shifted down by 16;
      // velX 512 with time 32768 moves 256.
      int offsetX = velX * nearestTime >> 16;
      moved[0] = hitBounds[0] + offsetX;
      moved[2] = hitBounds[2] + offsetX;
      int offsetY = velY * nearestTime >> 16;
      moved[1] = hitBounds[1] + offsetY;
      moved[3] = hitBounds[3] + offsetY;
      posX += moved[0] - hitBounds[0];
      posY += moved[1] - hitBounds[1];
      int[] newBounds = getHitBounds();
      if(nearest.kind == 6 && (newBounds[0] >= nearest.bounds[0] && newBounds[0] <= nearest.bounds[2] && newBounds[0] >= nearest.bounds[1] && newBounds[0] <= nearest.bounds[3] || newBounds[1] >= nearest.bounds[0] && newBounds[1] <= nearest.bounds[2] && newBounds[1] >= nearest.bounds[1] && newBounds[1] <= nearest.bounds[3] || newBounds[2] >= nearest.bounds[0] && newBounds[2] <= nearest.bounds[2] && newBounds[2] >= nearest.bounds[1] && newBounds[2] <= nearest.bounds[3] || newBounds[3] >= nearest.bounds[0] && newBounds[3] <= nearest.bounds[2] && newBounds[3] >= nearest.bounds[1] && newBounds[3] <= nearest.bounds[3])) {
         return false;
      }

      if(nearest.kind != 12 && (Game.gameData2.params[1] & 255) == 0) {
         resetCounters();
      }

      return true;
   }

   public final void stepFrame(int delta, int dir) {
      // A kind 11 or 6 unit with no health only plays animations with a non-zero delta.
      if(kind != 11 && kind != 6 || delta != 0 || health > 0) {
         int anim;
         // Directions 0 to 4 use their own animation; 5 to 7 reuse 3 to 1 mirrored by bit 1, so
         // direction 6 plays delta + 2 flipped.
         if(direction < 5) {
            anim = delta + direction;
            flags = Game.bitClear(flags, 1);
         } else {
            anim = delta + (8 - direction);
            flags = Game.bitOr(flags, 1);
         }

         sprite.anchor = flags;
         sprite.play(anim, dir);
         idleTimer = Game.frameCount2;
      }
   }

   private boolean isFrameAt(int frame) {
      if(kind == 6) {
         // Kind 6 sequences come in blocks of 5, so any sequence from frame to frame + 4 matches.
         if(sprite.getSequence() >= frame && sprite.getSequence() < frame + 5) {
            return true;
         } else {
            return false;
         }
      } else if(sprite.getSequence() == frame) {
         return true;
      } else {
         return false;
      }
   }

   private void advanceFrame(int frame, int playMode) {
      // Halving the direction gives 0 to 3; values 2 and 3 become 0 and 1 flipped, so direction 6
      // plays frame + 1 mirrored.
      int delta = direction / 2;
      // Frame 37 has its own straight down and straight up frames (38 and 37) and leaves the flip
      // bit unchanged.
      if(frame == 37) {
         if(direction == 4) {
            ++frame;
            sprite.play(frame, 1);
            return;
         }

         if(direction == 0) {
            sprite.play(frame, 1);
            return;
         }
      }

      if(delta > 1) {
         delta -= 2;
         flags |= 1;
      } else {
         flags &= -2;
      }

      sprite.play(frame + delta, 1);
   }

   private void setFrameIndex(int idx, int mode) {
      int delta;
      // Unlike advanceFrame, only direction 6 or 7 flips here; directions 4 and 5 play idx + 2
      // unflipped.
      if((delta = direction / 2) > 2) {
         delta -= 2;
         flags |= 1;
      } else {
         flags &= -2;
      }

      sprite.play(idx + delta, 1);
   }

   private static boolean isActive(Unit u) {
      if(u == null) {
         return false;
      } else if((u.stateFlags & 8) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void setActive(Unit u, boolean active) {
      if(u != null) {
         if(active) {
            u.stateFlags |= 8;
         } else {
            u.stateFlags &= -9;
         }

      }
   }

   /**
    * deathP chooses exact distance; otherwise a cheaper approximation is used.
    */
   private int distanceTo(int atX, int atY, boolean deathP) {
      return deathP?Game.exactDistance(new int[]{atX, atY}, new int[]{posX, posY}):Game.approxDistance(new int[]{atX, atY}, new int[]{posX, posY});
   }

   private void applyDamage(int damage) {
      // Kind 11 only takes a hit at least as large as its health, so it dies in one hit or not at
      // all.
      if(kind == 11 && damage < health) {
         return;
      }

      if(kind == 6 && Game.gameData.params[7] == 1) {
         // Damage is quadrupled, e.g. 25 becomes 100.
         damage <<= 2;
      }

      if(kind == 5) {
         if(Game.inputLocked || Game.invulnerableTime > 0 || Game.transitionActive || Game.cinematicActive) {
            return;
         }

         if(this == Game.gameData && (state == 138 || state == 145 || state == 146)) {
            return;
         }

         if(id == Game.playerId) {
            if(Game.difficulty != 3) {
               Game.invulnerableTime = 0 * Game.frameDelta;
            } else {
               Game.invulnerableTime = 0;
            }

            Game.hurtFlashTime = 50;
         }
      }

      if(kind == 7) {
         return;
      }

      Unit victim = this;
      boolean vulnerable;
      // Kinds 5, 6 and 11 are always vulnerable; kinds 8, 1 and 2 only when their stun parameter
      // is 1.
      if(kind != 5 && victim.kind != 6 && victim.kind != 11 && (victim.kind != 8 || victim.params[0] != 1) && (victim.kind != 1 || victim.params[2] != 1) && (victim.kind != 2 || victim.params[3] != 1)) {
         if(victim.kind == 8 && damage >= 0) {
            victim.stateFlags |= 16;
         }

         vulnerable = false;
      } else {
         vulnerable = true;
      }

      if(!vulnerable) {
         return;
      }

      // Units at 0 health ignore further damage, and health is clamped at 0.
      if(health > 0) {
         health -= damage;
         if(health <= 0) {
            health = 0;
            Unit dying = this;
            switch(kind) {
            case 1:
               if(dying.params[2] == 1) {
                  if(dying.params[1] == 1) {
                     // Positions carry 8 fraction bits, so 2048 spawns the actor 8 whole units
                     // above the dying one.
                     spawnActor(dying.posX, dying.posY - 2048, 1, true);
                  }

                  dying.clearStun();
               }
               break;
            case 2:
               if(dying.params[3] == 1) {
                  if(dying.params[2] == 1) {
                     spawnActor(dying.posX, dying.posY, 1, true);
                  }

                  dying.clearStun();
               }
               break;
            case 8:
               if(dying.params[0] == 1) {
                  if(dying.params[1] == 1) {
                     spawnActor(dying.posX, dying.posY - 2048, 1, false);
                  }

                  dying.clearStun();
               }
               break;
            default:
               break;
            }
         }

         if(damage >= 0) {
            stateFlags |= 16;
         }
      }
   }

   private int getAttackRange() {
      // The range is halved while in state 2 with a partner.
      return state == 2 && partner != null?50:100;
   }

   private static void trackTarget(Unit candidate) {
      // A cached -5 target is only replaced by another -5, a cached 5 only by the player or -5,
      // and a cached 6 only by kind 5 or 6.
      if(cachedHead == null || cachedHead.kind != -5 || candidate.kind == -5) {
         if(cachedHead == null || cachedHead.kind != 5 || candidate.kind == 5 && candidate.id == Game.playerId || candidate.kind == -5) {
            if(cachedHead == null || cachedHead.kind != 6 || candidate.kind == 5 || candidate.kind == 6) {
               if(cacheKeys == null) {
                  cacheKeys = new int[2];
               }

               cachedHead = candidate;
               Game.copyPair(cacheKeys, new int[]{cachedHead.posX, cachedHead.posY});
               alarmTimer = trackTick;
               Unit unit = firstUnit;
               // around the player, trigger nearby switch units
               if(cachedHead == Game.gameData || cachedHead.kind == -5) {
                  int[] area;
                  (area = new int[4])[0] = cachedHead.posX - 4096;
                  area[1] = cachedHead.posY - 4096;
                  area[2] = cachedHead.posX + 4096;
                  area[3] = cachedHead.posY + 4096;

                  for(; unit != null; unit = unit.next) {
                     // Switches are not triggered in modes 1 and 2.
                     if(unit.kind == 4 && unit.params[0] == 7 && (unit.flags & 4096) != 0 && rectsOverlap(area, unit.bounds) && Game.mode != 2 && Game.mode != 1) {
                        runAction(unit);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Clearing bit 8 removes the unit from collision sweeps, which require that bit.
    */
   private void clearStun() {
      health = 0;
      stateFlags &= -9;
   }

   public final void spawnShot(Unit who, int x, int y, int typeAndFlags, boolean gravity) {
      // No shot is spawned more than 10 pixels outside the view.
      if(anchorY + 10 < 0 || anchorY - 10 > Game.viewHeight || anchorX + 10 < 0 || anchorX - 10 > Game.viewWidth) {
         return;
      }

      Unit shot;
      if(typeAndFlags == -2) {
         // At most 4 shots of type -2 exist; spawnCount counts them.
         if(Game.spawnCount >= 4) {
            return;
         }

         ++Game.spawnCount;
         (shot = spawnUnit(new int[]{-100, 0, (x >> 8) + Game.randomRange(-20, 20), (y >> 8) + Game.randomRange(-20, 20), 1, 2}, 0)).initByType();
         shot.sprite.play(-1, 1);
         shot.sprite.play(shot.anchor, 1);
         shot.stateFlags |= 131072;
      } else {
         int layer;
         // A shot spawned below its source goes on layer 0 with depth -10; otherwise it uses layer
         // 10.
         if(who != null && who.posY < y) {
            layer = 0;
         } else {
            layer = 10;
         }

         if(gravity) {
            x += Game.randomRange(-6, 6) << 8;
            y += Game.randomRange(-6, 6) << 8;
         }

         // 4096 raises the shot 16 whole units.
         y -= 4096;
         (shot = spawnUnit(new int[]{2, 0, x >> 8, y >> 8, 5, 268435460, typeAndFlags, 1, layer, 0}, 0)).initByType();
         shot.sprite.play(-1, 1);
         shot.sprite.play(shot.anchor, 1);
         shot.updateScreenPos();
         shot.stateFlags |= 131072;
         if(layer == 0) {
            shot.depth = -10;
         }

         if(who != null) {
            // Kinds 17 and 11 take frames from sprites, all others from sprites2.
            FrameSource source = who.kind != 17 && who.kind != 11?sprites2[who.spriteIndex]:sprites[who.spriteIndex];
            SoundManager whoSprite = who.sprite;
            if(who.kind == 5) {
               shot.color = 14990860;
            } else if(who.kind == 11) {
               shot.color = 16751616;
            } else {
               shot.color = 16504327;
            }

            int frame = source.resolveFrame(whoSprite.getSequence(), whoSprite.getFrame());
            int offsetX = source.getOffsetX(frame, 2);
            int offsetY = source.getOffsetY(frame, 2);
            // A mirrored source sprite mirrors the horizontal offset.
            int mirroredX = (whoSprite.anchor & 1) != 0?-offsetX:offsetX;
            shot.cooldown = 4;
            shot.drawX = who.anchorX + mirroredX;
            shot.drawY = who.anchorY + offsetY;
         }
      }

   }

   private void resetPosition2() {
      this.posX = hits[0];
      this.posY = hits[1];
      this.resetCounters();
      this.stepFrame(kind == 5?1:0, -1);
      this.stateFlags &= -513;
      // The count never goes below 0, and the cinematic ends once no targets are left.
      if(Game.activeTargets > 0) {
         --Game.activeTargets;
      }

      if(Game.activeTargets <= 0) {
         Game.cinematicActive = false;
         Game.activeTargets = 0;
      }

   }

   /**
    * Each kind keeps its offset in different params slots, and restoreOffset must read the same
    * slots; other kinds are left unchanged.
    */
   private void saveOffset(Unit source) {
      if(source != null) {
         if(kind == 6) {
            this.params[8] = this.posX - source.posX;
            this.params[9] = this.posY - source.posY;
         } else if(kind == 1) {
            this.params[6] = this.posX - source.posX;
            this.params[7] = this.posY - source.posY;
         } else if(kind == 2) {
            this.params[7] = this.posX - source.posX;
            this.params[8] = this.posY - source.posY;
         }

      }
   }

   private void restoreOffset(Unit sourceUnit) {
      if(sourceUnit != null) {
         if(kind == 6) {
            this.posX = sourceUnit.posX + this.params[8];
            this.posY = sourceUnit.posY + this.params[9];
         } else if(kind == 1) {
            this.posX = sourceUnit.posX + this.params[6];
            this.posY = sourceUnit.posY + this.params[7];
         } else if(kind == 2) {
            this.posX = sourceUnit.posX + this.params[7];
            this.posY = sourceUnit.posY + this.params[8];
         }

      }
   }

   /**
    * This returns the unit's own cache, which the next call overwrites; it is null when there is
    * no sprite.
    */
   private int[] computeBounds() {
      if(sprite == null) {
         return null;
      } else {
         if(boundsCache == null) {
            boundsCache = new int[4];
         }

         int[] rect = new int[4];
         sprite.getFrameSource().fillBounds(rect, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
         // convert corners to width and height
         rect[2] -= rect[0];
         rect[3] -= rect[1];
         this.boundsCache[0] = rect[0];
         this.boundsCache[1] = rect[1];
         this.boundsCache[2] = rect[2];
         this.boundsCache[3] = rect[3];
         return this.boundsCache;
      }
   }

   static {
      // Each entry is a unit step for one of 8 directions, scaled by 256, starting at up (negative
      // y) and turning clockwise; diagonals use 181 because 256 / √2 ≈ 181.
      DIRECTIONS = new int[][]{{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
   }
}

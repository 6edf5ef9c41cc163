import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameController extends Canvas implements GameConstants, Runnable {

   public static int currentScreen;
   private static int currentEntry;
   private static int frameTimer;
   private static int loadCount;
   private static int progress;
   private static int progressMax;
   private static int pendingLevel;
   private static boolean busy;
   private static boolean busy2;
   private static boolean paused;
   private static boolean paused2;
   private static String labelText;
   public static int mapWidth;
   public static int mapHeight;
   private static int cursorX;
   private static int cursorY;
   private static boolean fireHeld;
   private static int leftIconX;
   private static int rightIconX;
   private static boolean hardMode;
   private static int[] bufferTwo;
   private static int[] frameTimes;
   private static int[][] animFrames;
   private static int[] levelFlags;
   private static int[] armorFlags;
   public static final int[] colorTable;
   private static int[][] levelTable;
   private static int cinematicTrackCount;
   private static short[] cinematicTrackIds;
   private static byte[] byteTable;
   private static int threadCount;
   private static short[] tileOffsets;
   private static byte[] byteTable2;
   private static boolean[] cinematicTrackActive;
   private static int[] tileGroup;
   private static byte[] keyStates;
   private static byte[] keyTimers;
   private static int[] loopStart;
   private static int[] scriptOffset;
   private static int[] scriptEnd;
   private static int[] moveDx;
   private static int[] moveDy;
   private static Unit[] sprites2;
   private static Unit[] actors;
   private static int elapsed;
   private static long startTime;
   private static long elapsedTime;
   private static boolean menuOpen;
   public static byte[] saveData;
   private static byte[] imageData;
   private static boolean dataLoaded;
   public static boolean soundOn;
   public static boolean musicOn;
   public static long frameCounter;
   public static boolean initialized;
   private static int cursorIndex;
   private static Image[] images;
   public static FrameSource[] sprites;
   private static FrameSource currentSprite;
   private static byte[] moveData;
   public static SoundManager map;
   private static boolean commitPending;
   private static boolean cutsceneDone;
   public static boolean hasBlood;
   private static boolean hasCheats;
   public static boolean exitRequested;
   private static boolean dataChanged;
   private static int[] playerPosition;
   public static int bestTime;
   public static int viewWidth;
   public static int viewHeight;
   private static int viewX;
   private static int viewY;
   public static int levelCounter;
   public static Unit cameraSprite;
   public static Unit gameData;
   public static Unit cameraTarget;
   public static Unit gameData2;
   public static int stageIndex;
   public static byte[] saveBytes;
   private static int[] lastPosition;
   private static int bonusTimer;
   private static int bonusCount;
   private static String infoText;
   private static String hintText;
   public static int activeTargets;
   public static int moveCount;
   public static SoundManager actorA;
   private static SoundManager actorB;
   private static int selectedSlot;
   private static boolean choiceMode;
   private static boolean choiceDone;
   private static String[] levelNames;
   private static int[] levelTimes;
   private static int[] levelTargets;
   static boolean cinematicActive;
   private static int itemIconIndex;
   private static int colCounter;
   private static int[] spawnTable;
   private static MIDlet midlet;
   private static Hashtable resourceCache;
   private static Random random;
   private static InputStream dataStream;
   private static byte[][] levelData2;

   /**
    * A level is requested only when both busy flags are set. Key states are cleared either way.
    * The return value says whether a request was made.
    */
   private static boolean finishPending() {
      if (busy && busy2) {
         requestLevel(pendingLevel);
         busy = false;
         pendingLevel = -1;
         clearKeyStates();
         return true;
      } else {
         clearKeyStates();
         return false;
      }
   }

   private static void loadScriptData(byte[] data) {
      // The pool is created once and kept across level loads.
      if (Unit.pool == null) {
         Unit.pool = new Unit[15];
      }

      int offset = 0;
      cameraSprite = Unit.createUnit(new int[]{3, -1, 0, 0, 0});
      Unit.createUnit(new int[]{-2, -3, 0, 0, 0});

      // each record: 16-bit little-endian values, the fifth one holding the record's extra length
      while(offset < data.length) {
         // The length field is bytes 8 and 9, the fifth value, plus 5 for the five header values.
         // An extra length of 3 makes an 8-value record and advances offset by 16 bytes. Data must
         // end on a record boundary or the read runs past the array.
         int length = ((data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255) + 5;
         int[] values = new int[length];

         for(int i = 0; i < length; ++i) {
            values[i] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
            offset += 2;
         }

         Unit.createUnit(values);
      }

      // gameData is dereferenced here. The level-load step sets it to null just before calling
      // this method.
      gameData.heldItem = Unit.findById(stageIndex);
   }

   /**
    * Runs one loading step per call, chosen by loadCount and progress. loadCount 0 is startup, 1
    * loads a level, and 2 or 3 unloads one. A step number with no case does nothing but still
    * counts. After the step, progress advances. Once it reaches progressMax, busy2 is set and the
    * end-of-load work below runs once.
    */
   private void runStepAction() {
      String property;
      if (loadCount == 0) {
         switch(progressMax == progressMax ? progress : progress) {
         case 1:
            initAudio(false);
            property = "";

            try {
               // getAppProperty returns null when the property is absent. Both flags are only ever
               // set to true by a value of exactly "1".
               property = ((MIDlet)GloftGRFS.instance).getAppProperty("HAS-BLOOD");
            } catch (Exception e) {
               hasBlood = false;
            }

            if (property != null && property.compareTo("1") == 0) {
               hasBlood = true;
            }

            property = "";

            try {
               property = ((MIDlet)GloftGRFS.instance).getAppProperty("HAS-CHEATS");
            } catch (Exception e) {
               hasCheats = false;
            }

            if (property != null && property.compareTo("1") == 0) {
               hasCheats = true;
            }
            break;
         case 2:
            loadArchive("/2");
            break;
         case 3:
            // The null checks keep sprites already loaded by an earlier pass.
            if (sprites[2] == null) {
               sprites[2] = loadSprite(3, 127);
            }

            if (sprites[3] == null) {
               sprites[3] = loadSprite(2, 127);
            }
            break;
         case 4: {
            // This needs both sprites from step 3. Object 0 goes to sprites[3] and object 1 to
            // sprites[2].
            short[] shorts = (short[])readObject(0);
            sprites[3].setShorts(shorts);
            shorts = (short[])readObject(1);
            sprites[2].setShorts(shorts);
            break;
         }
         case 5:
            closeStream();
            System.gc();

            try {
               String path = "/0";
               // levelData2 is read only once. The current stream is saved and restored so the
               // archive opened by the caller stays current.
               if (levelData2 == null) {
                  InputStream saved = dataStream;
                  dataStream = openStream(path);
                  int count;
                  levelData2 = new byte[count = readByte()][];

                  for(int i = 0; i < count; ++i) {
                     int length = readByte();
                     levelData2[i] = new byte[length];
                     readFully(levelData2[i], 0, length);
                  }

                  try {
                     dataStream.close();
                  } catch (Exception e) {
                  }

                  dataStream = saved;
               }

               SoundManager.init(19);
               SoundManager.setMasterVolume(100);

               // Sounds 4 to 18 are loaded into the 19 slots set up above. Any exception ends the
               // rest of this setup silently, and the step still counts as done.
               for(int i = 4; i < 19; ++i) {
                  SoundManager.playSound("/3", i, levelTable[i][3] == 1);
               }
            } catch (Exception e) {
            }
            break;
         case 6:
            if (images[0] == null) {
               loadArchive("/6");
               byte[] bytes = readEntry(0);
               images[0] = Image.createImage(bytes, 0, bytes.length);
               closeStream();
               System.gc();
            }
            break;
         case 7:
            // Every entry resets to -1 first, so indices not listed below stay -1.
            for(int i = 0; i < Unit.iconTable.length; ++i) {
               Unit.iconTable[i] = -1;
            }

            Unit.iconTable[4] = 0;
            Unit.iconTable[3] = 8;
            Unit.iconTable[1] = 4;
            Unit.iconTable[2] = 12;
            Unit.iconTable[12] = 0;
            Unit.iconTable[10] = 8;
            Unit.iconTable[8] = 4;
            Unit.iconTable[14] = 12;
            Unit.iconTable[9] = 2;
            Unit.iconTable[7] = 6;
            Unit.iconTable[13] = 10;
            Unit.iconTable[15] = 14;
            loadArchive("/5");
            break;
         case 8:
            sprites[4] = loadSprite(0, 1);
            break;
         case 10:
            sprites[6] = loadSprite(2, 1);
            break;
         case 11:
            sprites[7] = loadSprite(3, 1);
            break;
         case 12:
            sprites[8] = loadSprite(4, 1);
            break;
         case 13:
            if (sprites[9] == null) {
               sprites[9] = loadSprite(5, 1);
            }
            break;
         case 16:
            sprites[12] = loadSprite(8, 1);
            break;
         case 17:
            sprites[13] = loadSprite(9, 1);
            break;
         case 18:
            sprites[14] = loadSprite(10, 1);
            break;
         case 20:
            closeStream();
            System.gc();
            loadArchive("/10");
            Unit.sprites = new FrameSource[31];
            Unit.sprites[2] = loadSprite(2, 1);
            Unit.sprites[21] = loadSprite(21, 1);
            break;
         case 21:
            closeStream();
            System.gc();
            actorA = new SoundManager(sprites[9], 0, 0);
            actorA.play(15, -1);
            actorB = new SoundManager(sprites[9], 88, 104);
            new SoundManager(sprites[9], 88, 104).play(22, -1);
            new SoundManager(sprites[6], 0, 0).play(6, -1);
            map = new SoundManager(sprites[6], 0, 0);
            map.play(0, -1);
            // This jumps ahead. The increment after the switch makes the next step 24, so steps 22
            // and 23 never run.
            progress = 23;
            break;
         case 26:
            DeviceInfo.init(GloftGRFS.instance, this);
            spawnTable = new int[]{0, 21, 32, 23, 24, 25, 0, 0, 21, 0, 23, 25, 24, 0, 32, 0, 0, 0, 25, 26, 0, 0, 0, 0, 0};
         }
      } else if (loadCount == 1) {
         switch(progress) {
         case 0: {
            if (commitPending) {
               commitRequest();
               commitPending = false;
            }

            try {
               SoundManager.releaseSound(4);
            } catch (Exception e) {
            }

            // This releases the sound of the previously selected entry before the new level's
            // sound is entered.
            int previousTrack = levelTimes[cursorIndex];

            try {
               SoundManager.releaseSound(previousTrack);
            } catch (Exception e) {
            }

            enterLevel(levelTimes[levelCounter]);
            saveBytes[53] = 0;
            saveBytes[54] = 0;
            Unit.initArrays();
            break;
         }
         case 1:
            loadArchive(levelNames[levelCounter]);
            gameData = null;
            loadScriptData(readEntry(4));
            closeStream();
            System.gc();
            break;
         case 2: {
            loadArchive("/9");
            currentSprite = loadSprite(gameData2.params[0], levelTargets[levelCounter]);
            // Example: bit = 12 (binary 1100) selects frame 2. If bit is 0 the loop body never
            // runs and no frame is selected.
            int bit = levelTargets[levelCounter];

            // select the frame of the lowest set bit
            for(int bitN = 0; bit >> bitN != 0; ++bitN) {
               if ((bit >> bitN & 1) != 0) {
                  currentSprite.selectFrame(bitN);
                  break;
               }
            }

            closeStream();
            System.gc();
            break;
         }
         case 3: {
            loadArchive(levelNames[levelCounter]);
            viewWidth = 176;
            viewHeight = 208;
            // This is the view centre in 8.8 fixed point: 176 >> 1 = 88, and 88 << 8 = 22528. For
            // 208 it is 104 << 8 = 26624.
            viewX = viewWidth >> 1 << 8;
            viewY = viewHeight >> 1 << 8;
            SoundManager.initLayers();
            int layerFlag = 0;
            if ((gameData2.params[1] & 255) != 0) {
               layerFlag = 1;
            }

            SoundManager.setupLayer(1, readEntry(0), readEntry(1), readEntry(2), currentSprite, true, layerFlag, layerFlag);
            SoundManager.setScroll(0, 0);
            mapWidth = SoundManager.getMapWidth();
            mapHeight = SoundManager.getMapHeight();
            SoundManager.setupLayer(0, readEntry(6), readEntry(7), null, currentSprite, false, 0, 0);
            byte[] packed = readEntry(3);
            moveData = new byte[packed.length << 1];
            int out = 0;

            // two 4-bit tile attributes per byte, high nibble first
            for(int i = 0; i < packed.length; ++i) {
               // The shift sign-extends negative bytes, and the mask keeps only the nibble. For
               // example, 0xA3 gives 10, then 3.
               moveData[out++] = (byte)(packed[i] >> 4 & 15);
               moveData[out++] = (byte)(packed[i] & 15);
            }

            int width = mapWidth;
            int height = mapHeight;
            imageData = new byte[(height + 1) * (width + 1)];

            for(int x = 0; x < width; ++x) {
               for(int y = 0; y < height; ++y) {
                  int tile = SoundManager.tileAt(0, x, y);
                  // Tile 255 is treated as attribute 0. Attributes 15 and 6 map to 16, and 12 maps
                  // to 64. Attribute 1 maps to 13 only on level 7. Every other value is kept as
                  // is.
                  byte attribute = tile == 255 ? 0 : moveData[tile];
                  if (attribute == 15) {
                     imageData[y * width + x] = 16;
                  } else if (attribute == 12) {
                     imageData[y * width + x] = 64;
                  } else if (attribute == 6) {
                     imageData[y * width + x] = 16;
                  } else if (levelCounter == 7 && attribute == 1) {
                     imageData[y * width + x] = 13;
                  } else {
                     imageData[y * width + x] = tile == 255 ? 0 : moveData[tile];
                  }
               }
            }

            // The grid is handed to saveData, and imageData is dropped so only one reference
            // remains.
            saveData = imageData;
            imageData = null;
            SoundManager.resetLayer(0);
            Unit.initStatics();
            break;
         }
         case 4: {
            byte[] data = readEntry(5);
            threadCount = 0;
            short pos = 1;
            // Entry 5 layout: one byte gives the track count. Each track then has a 16-bit
            // little-endian id and a one-byte thread count. Two tracks take a 1 + 2 * 3 = 7 byte
            // header. pos is a short, so offsets must stay below 32768.
            cinematicTrackIds = new short[cinematicTrackCount = data[0] & 255];
            byteTable = new byte[cinematicTrackCount];

            for(int i = 0; i < cinematicTrackCount; ++i) {
               cinematicTrackIds[i] = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
               short countPos = (short)(pos + 2);
               pos = (short)(countPos + 1);
               byteTable[i] = data[countPos];
               threadCount += byteTable[i];
            }

            // One extra slot holds the end offset written after the loop. Thread i's script
            // therefore spans tileOffsets[i] to tileOffsets[i + 1].
            tileOffsets = new short[threadCount + 1];
            cinematicTrackActive = new boolean[threadCount];
            tileGroup = new int[threadCount];
            keyStates = new byte[threadCount];
            keyTimers = new byte[threadCount];
            loopStart = new int[threadCount];
            scriptOffset = new int[threadCount];
            scriptEnd = new int[threadCount];
            moveDx = new int[threadCount];
            moveDy = new int[threadCount];
            sprites2 = new Unit[threadCount];
            actors = new Unit[threadCount];
            byteTable2 = data;
            int thread = 0;

            for(int track = 0; track < cinematicTrackCount; ++track) {
               for(int j = 0; j < byteTable[track]; ++j) {
                  tileOffsets[thread] = pos;
                  byte type = data[pos];
                  keyStates[thread] = type;
                  keyTimers[thread] = data[pos + 1];
                  pos = (short)(pos + 2);
                  // Types 2 and 3 carry two more header bytes before the step count.
                  if (type == 2 || type == 3) {
                     pos = (short)(pos + 2);
                  }

                  short stepCount = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos = (short)(pos + 2);

                  for(int step = 0; step < stepCount; ++step) {
                     // Each step starts with two bytes that are skipped, then a one-byte operation
                     // count.
                     pos = (short)(pos + 2);
                     byte opCount = data[pos];
                     pos = (short)(pos + 1);

                     // skip the operands of each script opcode
                     for(int op = 0; op < opCount; ++op) {
                        byte opcode = data[pos];
                        ++pos;
                        // Each case skips that opcode's operand bytes. The sizes must match the
                        // data exactly, because an opcode not listed here consumes no operand
                        // bytes. Any mismatch shifts the start offset of every later thread.
                        switch(opcode) {
                        case 11:
                           pos = (short)(pos + 4);
                           break;
                        case 12:
                           pos = (short)(pos + 4);
                           break;
                        case 13:
                           pos = (short)(pos + 5);
                           break;
                        case 21:
                           pos = (short)(pos + 4);
                           break;
                        case 22:
                           ++pos;
                           break;
                        case 23:
                        case 24:
                           pos = (short)(pos + 4);
                           break;
                        case 31:
                        case 34:
                           pos = (short)(pos + 4);
                           break;
                        case 32:
                           pos = (short)(pos + 2);
                           break;
                        case 35:
                        case 39:
                        case 60:
                        case 61:
                        case 66:
                        case 71:
                        case 78:
                        case 82:
                        case 83:
                        case 84:
                           pos = (short)(pos + 6);
                           break;
                        case 36:
                        case 57:
                        case 59:
                        case 63:
                        case 86:
                           pos = (short)(pos + 8);
                           break;
                        case 37:
                        case 54:
                        case 62:
                        case 65:
                        case 69:
                        case 70:
                        case 85:
                           pos = (short)(pos + 2);
                           break;
                        case 38:
                        case 41:
                        case 43:
                        case 44:
                        case 50:
                        case 51:
                        case 52:
                        case 56:
                        case 58:
                        case 64:
                        case 67:
                        case 68:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                        case 79:
                        case 80:
                           pos = (short)(pos + 4);
                           break;
                        case 42:
                           ++pos;
                           break;
                        case 53:
                           pos = (short)(pos + 2);
                           break;
                        case 55:
                           pos = (short)(pos + 10);
                        }
                     }
                  }

                  ++thread;
               }
            }

            tileOffsets[threadCount] = pos;
            closeStream();
            System.gc();
            break;
         }
         case 5:
            closeStream();
            System.gc();
            loadArchive("/11");
            StringBuffer charStep = new StringBuffer();
            charStep.append("load char sprite step ").append(progress - 5);
            // Steps 5 and 6 load char sprites 0 and 1, with step 6 handled in the default branch.
            // Step 6 relies on the archive opened at step 5 still being open. The same holds for
            // object steps 8 to 37 and mmap step 39.
            Unit.loadCharSprites(progress - 5);
            break;
         case 7:
            loadArchive("/10");
            StringBuffer objStep = new StringBuffer();
            objStep.append("load obj sprite step ").append(progress - 7);
            Unit.loadObjectSprites(progress - 7);
            break;
         case 38:
            StringBuffer mmapStep = new StringBuffer();
            mmapStep.append("load char mmap step ").append(progress - 38);
            Unit.loadCharMmap(progress - 38);
            break;
         case 40:
            Unit.initLevel();
            resetSession();
            elapsedTime = 0L;
            startTime = 0L;
            menuOpen = false;
            bonusTimer = 0;
            bonusCount = 0;
            infoText = null;
            selectedSlot = 0;
            choiceDone = false;
            choiceMode = false;
            elapsed = 0;
            cinematicActive = false;
            activeTargets = 0;
            break;
         case 41:
            try {
               StringBuffer levelLabel = new StringBuffer();
               levelLabel.append("Lev : ").append(levelCounter);
               appendTable(new StringBuffer().append("/").append(getLocaleCode((byte)armorFlags[0])).toString(), 1, 2 + levelCounter);
            } catch (Exception e) {
            }

            lastPosition = new int[2];
            cameraTarget = gameData;
            itemIconIndex = 1;
            colCounter = 4;
            bestTime = Integer.MAX_VALUE;
            moveCount = 0;
            setMode(0);
            break;
         default:
            // Only progress 39 falls in this range. Step 38 is handled by its own case.
            if (progress > 38 && progress < 40) {
               StringBuffer step = new StringBuffer();
               step.append("load char mmap step ").append(progress - 38);
               Unit.loadCharMmap(progress - 38);
            } else if (progress > 7 && progress < 38) {
               StringBuffer step = new StringBuffer();
               step.append("load obj sprite step ").append(progress - 7);
               Unit.loadObjectSprites(progress - 7);
            } else if (progress > 5 && progress < 7) {
               StringBuffer step = new StringBuffer();
               step.append("*load char sprite step ").append(progress - 5);
               Unit.loadCharSprites(progress - 5);
            }
         }
      } else if (loadCount == 2 || loadCount == 3) {
         // Pending levels 6, 7 and 24 reload the menu resources after unloading.
         boolean reloadMenu = pendingLevel == 6 || pendingLevel == 7;
         if (pendingLevel == 24) {
            reloadMenu = true;
         }

         switch(progress) {
         case 0:
            try {
               Unit.clearUnits();
               sprites2 = null;
               actors = null;
               Unit.clearCaches();
            } catch (Exception e) {
            }
            break;
         case 1:
            Unit.releaseArrays();
            break;
         case 2:
            currentSprite.release();
            currentSprite = null;
            SoundManager.resetLayer(1);
            // loadCount 3 continues straight into a level load. progress -1 becomes 0 after the
            // increment below, so the next call starts level step 0.
            if (loadCount == 3) {
               loadCount = 1;
               progress = -1;
            }

            lastPosition = null;
            if (reloadMenu) {
               if (images[1] == null) {
                  loadArchive("/6");
                  byte[] bytes = readEntry(1);
                  images[1] = Image.createImage(bytes, 0, bytes.length);
                  closeStream();
                  System.gc();
               }

               enterLevel(4);
            }
            break;
         case 3:
            if (reloadMenu) {
               loadArchive("/5");
               sprites[15] = loadSprite(11, 1);
               closeStream();
               System.gc();
               loadArchive("/10");
               Unit.sprites = new FrameSource[31];
               Unit.sprites[2] = loadSprite(2, 1);
               closeStream();
               System.gc();
               cutsceneDone = true;
               initialized = false;
            }
         }
      }

      // busy2 is tested first, so once it is set progress stops advancing and the end-of-load
      // block cannot run again.
      if (!busy2 && ++progress >= progressMax) {
         busy2 = true;
         // There are four endings. A changed-data load restores state. A later level reloads saved
         // progress. Level 0 only saves limits. Any other load type zeroes the player position.
         if (loadCount == 1 && dataChanged) {
            restoreState();
         } else if (loadCount == 1 && !dataChanged && levelCounter > 0) {
            try {
               loadProgress();
               if (gameData != null) {
                  // The seed is rebuilt big-endian from saveBytes 41 to 44. For example, bytes 0,
                  // 1, 2, 3 give 65536 + 512 + 3 = 66051.
                  applySeed((saveBytes[41] & 255) << 24 | (saveBytes[42] & 255) << 16 | (saveBytes[43] & 255) << 8 | saveBytes[44] & 255);
                  // baseValues[0] indexes maxValues. A result of zero or below falls back to table
                  // value (5, 3).
                  gameData.baseValues[2] = Unit.maxValues[gameData.baseValues[0]];
                  if (gameData.baseValues[2] <= 0) {
                     gameData.baseValues[2] = Unit.getTableValue(5, 3);
                  }

                  gameData.counters[1] = Unit.maxValues[gameData.counters[0]];
                  // counters 3 and 4 are cleared only when the restored maximum is positive.
                  if (gameData.counters[1] > 0) {
                     gameData.counters[4] = 0;
                     gameData.counters[3] = 0;
                  }
               }
            } catch (Exception e) {
            }

            // This assigns the array reference, so cellBuffer and maxValues are then the same
            // array. Unit.ready is set even if the restore above threw.
            Unit.cellBuffer = Unit.maxValues;
            Unit.ready = true;
            Unit.saveLimits();
         } else if (loadCount == 1 && !dataChanged && levelCounter == 0) {
            Unit.saveLimits();
         } else {
            playerPosition[0] = 0;
            playerPosition[1] = 0;
         }

         System.gc();
         saveBytes[53] = 0;
      }

   }

   /**
    * Reads the given entry from the currently open archive. An empty entry yields null instead of
    * a FrameSource.
    */
   static FrameSource loadSprite(int index, int flags) {
      FrameSource source = new FrameSource();
      byte[] bytes = readEntry(index);
      if (bytes.length > 0) {
         source.load(bytes, 0);
         return source;
      } else {
         return null;
      }
   }

   /**
    * cursorX takes y and cursorY takes x. A value of -2 on either selects icons 16 and 15, and any
    * other value selects 17 and 18. A -1 leaves that side's icon unchanged. Entry 6 outside hard
    * mode uses icon 19 on the right.
    */
   private static void setKeyMapping(int x, int y, boolean fire) {
      cursorX = y;
      cursorY = x;
      if (cursorX == -2 || cursorY == -2) {
         if (cursorX != -1) {
            leftIconX = 16;
         }

         if (cursorY != -1) {
            rightIconX = 15;
         }

         fireHeld = fire;
      } else {
         if (cursorX != -1) {
            leftIconX = 17;
         }

         if (cursorY != -1) {
            rightIconX = 18;
            if (currentEntry == 6 && !hardMode) {
               rightIconX = 19;
            }
         }

         fireHeld = fire;
      }

   }

}

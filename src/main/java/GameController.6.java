import javax.microedition.lcdui.Canvas;

public final class GameController extends Canvas implements GameConstants, Runnable {
   private static boolean flagU;
   public static int countJ;
   private static int[] sectorTableE;
   private static int[] bufferTwo;
   private static boolean active;
   private static int[] frameTimes;
   private static int[] activeTriggerPriority;
   private static int threadCount;
   private static byte[] byteTable2;
   private static boolean[] cinematicTrackActive;
   private static int[] tileGroup;
   /**
    * Per-track mode: 1 for camera, 2 for sprites2 and 3 for actors.
    */
   private static byte[] keyStates;
   /**
    * Per-track bits: 1 enables interpolation between key frames, and 2 loops the track when it
    * ends.
    */
   private static byte[] keyTimers;
   private static int[] loopStart;
   /**
    * Byte offset of each track's next key-frame record in byteTable2, or -1 once the track has
    * ended.
    */
   private static int[] scriptOffset;
   private static int[] scriptEnd;
   /**
    * Per-frame fixed-point steps towards the next key frame. They are reset to 0 each time a key
    * frame runs.
    */
   private static int[] moveDx;
   private static int[] moveDy;
   private static Unit[] sprites2;
   private static Unit[] actors;
   private static int cinematicFrameCount;
   private static int cinematicFrameBase;
   private static byte[] imageData;
   public static boolean cinematicRunning;
   private static boolean bgDrawn;
   public static int flagBits;
   public static String currentScene;
   public static int scrollX;
   public static int viewWidth;
   public static int viewHeight;
   public static Unit cameraSprite;
   private static boolean conditionResult;

   // Advances one cinematic track by a frame; returns true once the track has no more commands.
   private static boolean stepThread(int index) {
      // scriptOffset of -1 marks a finished track, and the call only reports completion.
      if (scriptOffset[index] == -1) {
         return true;
      } else {
         // tileGroup counts frames since the track started and is raised before the key-frame
         // test.
         tileGroup[index]++;
         // A key-frame record starts with a little-endian signed 16-bit frame number, followed by
         // a 1-byte command count. Each command is then a 1-byte opcode followed by its arguments.
         short targetFrame = (short)((byteTable2[scriptOffset[index] + 1] & 255) << 8 | byteTable2[scriptOffset[index]] & 255);
         // This is an exact match, so key frames must carry strictly increasing frame numbers. A
         // record whose frame is at or below the current count is never run, and the track stalls
         // on it.
         if (tileGroup[index] == targetFrame) {
            int pos = scriptOffset[index] + 2;
            short arg1;
            int arg2;
            int arg3;
            int arg4;
            int arg5;

            // Every opcode must advance pos by exactly its argument size. Otherwise the next
            // opcode is read from the middle of an argument.
            for (int commandCount = byteTable2[pos++] & 255; commandCount > 0; commandCount--) {
               switch (byteTable2[pos++] & 255) {
                  case 11:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     // The y value gets 18 added before it becomes the scroll target.
                     arg2 += 18;
                     SoundManager.setScroll(arg1, arg2);

                     // The camera is read back from SoundManager rather than taken from the
                     // arguments, so it matches the scroll actually held there.
                     cameraSprite.posX = SoundManager.getScrollX() << 8;
                     cameraSprite.posY = SoundManager.getScrollY() << 8;
                     break;
                  case 12:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     // The point is placed at the view centre, with 36 pixels taken off the height
                     // first. For example, a 240x320 view scrolls to (x - 120, y - 142).
                     SoundManager.setScroll(arg1 - viewWidth / 2, arg2 - (viewHeight - 36 >> 1));

                     cameraSprite.posX = SoundManager.getScrollX() << 8;
                     cameraSprite.posY = SoundManager.getScrollY() << 8;
                     break;
                  case 13:
                     // Arguments are skipped without effect, only to keep pos aligned with the
                     // next opcode.
                     pos++;
                     pos += 2;
                     pos += 2;
                     break;
                  case 21:
                     if (sprites2[index] != null) {
                        arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                        pos += 2;
                        arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                        pos += 2;
                        // Script coordinates are whole pixels. Positions are stored shifted left 8
                        // as fixed point.
                        sprites2[index].posX = arg1 << 8;
                        sprites2[index].posY = arg2 << 8;
                     }
                     break;
                  case 22:
                     if (sprites2[index].sprite != null) {
                        int animation = byteTable2[pos++] & 255;
                        sprites2[index].sprite.play(animation, -1);
                     }
                     break;
                  case 23:
                     // Flag words are little-endian 32-bit values.
                     arg2 = (byteTable2[pos + 3] & 255) << 24
                             | (byteTable2[pos + 2] & 255) << 16
                             | (byteTable2[pos + 1] & 255) << 8
                             | byteTable2[pos] & 255;
                     pos += 4;
                     // With bit 0x800000 set, bit 1 of stateFlags is also raised. In every case,
                     // flags is replaced by the whole word rather than OR-ed into it.
                     if ((arg2 & 0x800000) != 0) {
                        sprites2[index].stateFlags |= 1;
                     }
                     sprites2[index].flags = arg2;
                     break;
                  case 24:
                     arg2 = (byteTable2[pos + 3] & 255) << 24
                             | (byteTable2[pos + 2] & 255) << 16
                             | (byteTable2[pos + 1] & 255) << 8
                             | byteTable2[pos] & 255;
                     pos += 4;
                     // Bit 0x800000 also clears bit 1 of stateFlags. The remaining bits are
                     // cleared from flags.
                     if ((arg2 & 0x800000) != 0) {
                        sprites2[index].stateFlags &= ~1;
                     }

                     sprites2[index].flags &= arg2 ^ -1;
                     break;
                  case 31:
                     // Two shorts are consumed without effect to stay aligned.
                     pos += 2;
                     pos += 2;
                     break;
                  case 32:
                     // One short is consumed without effect to stay aligned.
                     pos += 2;
                     break;
                  case 34:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     updateUnit(arg1, arg2, -1);
                     break;
                  case 35:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     updateUnit(arg1, arg2, arg3);
                     break;
                  case 36:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     // The fourth short is read past but not used.
                     pos += 2;
                     updateUnit(arg1, arg2, arg3);
                     break;
                  case 37:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(arg1, -1, -1, -1, -1);
                     break;
                  case 38:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(arg1, arg2, -1, -1, -1);
                     break;
                  case 39:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(arg1, arg2, arg3, -1, -1);
                     break;
                  case 41:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     actors[index].posX = arg1 << 8;
                     actors[index].posY = arg2 << 8;
                     break;
                  case 42:
                     arg2 = byteTable2[pos++] & 255;
                     if (actors[index] != null && actors[index].sprite != null) {
                        actors[index].sprite.play(arg2, -1);
                     }
                     break;
                  case 43:
                     arg2 = (byteTable2[pos + 3] & 255) << 24
                             | (byteTable2[pos + 2] & 255) << 16
                             | (byteTable2[pos + 1] & 255) << 8
                             | byteTable2[pos] & 255;
                     pos += 4;
                     // For actors, bit 0x800000 sends the change to stateFlags only, and flags
                     // stays untouched. Otherwise the bits are OR-ed into flags.
                     if ((arg2 & 0x800000) != 0) {
                        actors[index].stateFlags |= 1;
                     } else {
                        actors[index].flags |= arg2;
                     }
                     break;
                  case 44:
                     arg2 = (byteTable2[pos + 3] & 255) << 24
                             | (byteTable2[pos + 2] & 255) << 16
                             | (byteTable2[pos + 1] & 255) << 8
                             | byteTable2[pos] & 255;
                     pos += 4;
                     // This mirrors opcode 43. Bit 0x800000 clears bit 1 of stateFlags; any other
                     // word clears its bits from flags.
                     if ((arg2 & 0x800000) != 0) {
                        actors[index].stateFlags &= ~1;
                     } else {
                        actors[index].flags &= ~arg2;
                     }
                     break;
                  case 50:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     // Opcodes 50 to 86 map to fixed runCommand ids, passing the script shorts as
                     // arguments and -1 for unused slots.
                     runCommand(100, arg1, arg2, -1, -1);
                     break;
                  case 51:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(104, arg1, arg2, -1, -1);
                     break;
                  case 52:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(105, arg1, arg2, -1, -1);
                     break;
                  case 53:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(103, arg1, -1, -1, -1);
                     break;
                  case 54:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(106, arg1, -1, -1, -1);
                     break;
                  case 55:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg4 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg5 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(104, arg1, arg2, -1, -1);
                     // The order is fixed: 104 with the first pair, then 105 with the fourth and
                     // fifth shorts, then 106 with the third.
                     runCommand(105, arg4, arg5, -1, -1);
                     runCommand(106, arg3, -1, -1, -1);
                     break;
                  case 56:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(107, arg1, arg2, -1, -1);
                     break;
                  case 57:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg4 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     // This runs only after a condition has set conditionResult to true. The four
                     // shorts are consumed either way.
                     if (conditionResult) {
                        runCommand(arg1, arg2, arg3, arg4, -1);
                     }
                     break;
                  case 58:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(109, arg1, arg2, -1, -1);
                     break;
                  case 59:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg4 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     // This is the inverse of opcode 57: 110 runs only when conditionResult is
                     // false.
                     if (!conditionResult) {
                        runCommand(110, arg1, arg2, arg3, arg4);
                     }
                     break;
                  case 60:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(111, arg1, arg2, arg3, -1);
                     break;
                  case 61:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(112, arg1, arg2, arg3, -1);
                     break;
                  case 62:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(113, arg1, -1, -1, -1);
                     break;
                  case 63:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg4 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(arg1, arg2, arg3, arg4, -1);
                     break;
                  case 64:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(116, arg1, arg2, -1, -1);
                     break;
                  case 65:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(117, arg1, -1, -1, -1);
                     break;
                  case 66:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(119, arg1, arg2, arg3, -1);
                     break;
                  case 67:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(120, arg1, arg2, -1, -1);
                     break;
                  case 68:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(122, arg1, arg2, -1, -1);
                     break;
                  case 69:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(126, arg1, -1, -1, -1);
                     break;
                  case 70:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(127, arg1, -1, -1, -1);
                     break;
                  case 71:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(128, arg1, arg2, arg3, -1);
                     break;
                  case 72:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(129, arg1, arg2, -1, -1);
                     break;
                  case 73:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(130, arg1, arg2, -1, -1);
                     break;
                  case 74:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(131, arg1, arg2, -1, -1);
                     break;
                  case 75:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(132, arg1, arg2, -1, -1);
                     break;
                  case 76:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(133, arg1, arg2, -1, -1);
                  case 77:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(134, arg1, arg2, -1, -1);
                  case 78:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(135, arg1, arg2 * 12 / 12, arg3 * 12 / 12, -1);
                     break;
                  case 79:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(136, arg1, arg2, -1, -1);
                     break;
                  case 80:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(138, arg1, arg2, -1, -1);
                     break;
                  case 82:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(141, arg1, arg2, arg3, -1);
                     break;
                  case 83:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(148, arg1, arg2, arg3, -1);
                     break;
                  case 84:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(149, arg1, arg2, arg3, -1);
                     break;
                  case 85:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(151, arg1, -1, -1, -1);
                     break;
                  case 86:
                     arg1 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg2 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg3 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     arg4 = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
                     pos += 2;
                     runCommand(161, arg1, arg2, arg3, arg4);
               }
            }

            // Deltas are cleared first, so a next key frame that does not match the track's mode
            // leaves the object standing still.
            moveDx[index] = 0;
            moveDy[index] = 0;
            // loopStart keeps the record that just ran, and pos now points at the next record.
            loopStart[index] = scriptOffset[index];
            // Reaching scriptEnd marks the track finished. The call still returns false, so the
            // end is reported one call later, when scriptOffset is already -1.
            if (pos >= scriptEnd[index]) {
               scriptOffset[index] = -1;
            } else {
               scriptOffset[index] = pos;
               int currentFrame = tileGroup[index];
               short nextFrame = (short)((byteTable2[pos + 1] & 255) << 8 | byteTable2[pos] & 255);
               // Per-frame step towards the position set by the next key frame
               switch (keyStates[index]) {
                  case 1:
                     // Only the first command of the next key frame is looked at: its opcode is at
                     // pos + 3, after the 2-byte frame number and the 1-byte command count. Its
                     // two shorts are at pos + 4 and pos + 6.
                     if (byteTable2[pos + 3] == 11) {
                        arg1 = (short)((byteTable2[pos + 4 + 1] & 255) << 8 | byteTable2[pos + 4] & 255);
                        arg2 = (short)((byteTable2[pos + 6 + 1] & 255) << 8 | byteTable2[pos + 6] & 255);
                        // The same +18 and centring offsets as opcodes 11 and 12 must be applied
                        // here. Otherwise the interpolated path ends somewhere other than where
                        // the key frame then snaps the camera.
                        arg2 += 18;
                        // Both operands are in 8-bit fixed point, so the quotient is a per-frame
                        // step. For example, moving from scroll 100 to 140 with the next key frame
                        // 10 frames away passes 10240 and 2560.
                        moveDx[index] = divFixed((arg1 - SoundManager.getScrollX() << 8), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed((arg2 - SoundManager.getScrollY() << 8), (nextFrame - currentFrame << 8));
                     } else if (byteTable2[pos + 3] == 12) {
                        arg2 = (short)((byteTable2[pos + 4 + 1] & 255) << 8 | byteTable2[pos + 4] & 255) - viewWidth / 2;
                        arg3 = (short)((byteTable2[pos + 6 + 1] & 255) << 8 | byteTable2[pos + 6] & 255) - (viewHeight - 36 >> 1);
                        moveDx[index] = divFixed((arg2 - SoundManager.getScrollX() << 8), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed((arg3 - SoundManager.getScrollY() << 8), (nextFrame - currentFrame << 8));
                     }
                     break;
                  case 2:
                     if (byteTable2[pos + 3] == 21) {
                        arg1 = (short)((byteTable2[pos + 4 + 1] & 255) << 8 | byteTable2[pos + 4] & 255);
                        arg2 = (short)((byteTable2[pos + 6 + 1] & 255) << 8 | byteTable2[pos + 6] & 255);
                        moveDx[index] = divFixed(((arg1 << 8) - sprites2[index].posX), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed(((arg2 << 8) - sprites2[index].posY), (nextFrame - currentFrame << 8));
                     }
                     break;
                  case 3:
                     if (byteTable2[pos + 3] == 41) {
                        arg1 = (short)((byteTable2[pos + 4 + 1] & 255) << 8 | byteTable2[pos + 4] & 255);
                        arg2 = (short)((byteTable2[pos + 6 + 1] & 255) << 8 | byteTable2[pos + 6] & 255);
                        moveDx[index] = divFixed(((arg1 << 8) - actors[index].posX), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed(((arg2 << 8) - actors[index].posY), (nextFrame - currentFrame << 8));
                     }
               }
            }
         } else if ((keyTimers[index] & 1) != 0) {
            switch (keyStates[index]) {
               case 1:
                  cameraSprite.posX = (SoundManager.getScrollX() << 8) + moveDx[index];
                  cameraSprite.posY = (SoundManager.getScrollY() << 8) + moveDy[index];
                  // Scroll is set in whole pixels and then read back, so the fractional part of
                  // the step is lost every frame. A step of 384 (1.5 px) moves the camera only 1
                  // px per frame.
                  SoundManager.setScroll(cameraSprite.posX >> 8, cameraSprite.posY >> 8);

                  cameraSprite.posX = SoundManager.getScrollX() << 8;
                  cameraSprite.posY = SoundManager.getScrollY() << 8;
                  break;
               case 2:
                  if (sprites2[index] != null) {
                     sprites2[index].posX += moveDx[index];
                     sprites2[index].posY += moveDy[index];
                     // Only sprites2 entries refresh their screen position here. Actors are moved
                     // in fixed point alone.
                     sprites2[index].updateScreenPos();
                  }
                  break;
               case 3:
                  actors[index].posX += moveDx[index];
                  actors[index].posY += moveDy[index];
                  break;
            }
         }

         return false;
      }
   }

   /**
    * Steps every active cinematic track once per call, then restarts or stops the tracks that have
    * finished.
    */
   private static void updateThreads() {
      for (int i = 0; i < threadCount; i++) {
         if (cinematicTrackActive[i]) {
            // Tracks whose index falls inside [cinematicFrameBase, cinematicFrameBase +
            // cinematicFrameCount) are not stepped here.
            if (i < cinematicFrameBase || i >= cinematicFrameBase + cinematicFrameCount) {
               if (stepThread(i)) {
                  // Bit 2 of keyTimers makes a finished track start over. Without it, the track is
                  // stopped.
                  if ((keyTimers[i] & 2) != 0) {
                     playCinematic(i, true);
                  } else {
                     stopCinematic(i);
                     new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
                  }
               }
            }
         }
      }
   }

}

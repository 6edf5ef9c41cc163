import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends Canvas implements GameConstants, Runnable {
   private static int gameState;
   private static boolean pendingFlag;
   private static boolean activeFlag;
   private static boolean doneFlag;
   private static String statusText;
   private static int leftSoftKey;
   private static int rightSoftKey;
   private static boolean softKeyBarVisible;
   private static int leftSoftKeyFrame;
   private static int rightSoftKeyFrame;
   private static boolean messageVisible;
   private static int messageType;
   private static int messageTextId;
   private static String messageText;
   private static int messageDuration;
   private static boolean messageOption;
   private static int messageTimeLeft;
   private static int messageBoxY;
   private static int[] savedSelections;
   private static int[] menuItems;
   private static int menuSelection;
   private static int menuScroll;
   private static int menuItemCount;
   private static int menuVisibleRows;
   private static int firstOptionValue;
   private static int secondOptionValue;
   private static int optionValueIndex;
   private static int menuCursorX;
   private static int cursorX;
   private static int cursorY;
   private static int secondCursorX;
   private static int secondCursorY;
   private static int thirdCursorX;
   private static int thirdCursorY;
   private static int slotTopRight;
   private static int slotMiddleLeft;
   private static int slotMiddleRight;
   private static int slotBottomLeft;
   private static int slotBottomRight;
   private static int[] mainMenuItems;
   private static int[][] levelTable;
   private static int[] optionLabels;
   private static int[] optionValues;
   private static int[] listData;
   private static int[] frameData;
   private static int[] layoutData;
   private static int[] stepData;
   public static final int[] SHARED_VALUES;
   private static boolean[] flagTable;
   private static int[] extraData;
   private static boolean inGameMenu;
   private static boolean unlockAll;
   private static Image[] images;
   public static Sprite[] sprites;
   private static Sprite activeSprite;
   private static String currentText;
   public static boolean isPaused;
   private static int marqueeOffset;
   private static SoundManager soundManager;
   public static Unit activeUnit;
   public static byte[] saveBytes;
   private static boolean repaintNeeded;
   private static int maxScroll;
   public static Graphics graphics = null;
   static int frameTime;
   private static long lastKeyTime;

   private static void drawSoftKeys() {
      if(softKeyBarVisible) {
         // Opaque black (ARGB 0xFF000000) for the bar, 20 pixels tall along the bottom edge,
         // ending at y 208.
         graphics.setColor(-16777216);
         fillRectOnScreen(0, 188, 176, 20);
      }

      // Nothing is drawn until sprites[3] is loaded.
      if(sprites[3] != null) {
         sprites[3].selectPalette(0);
         if(leftSoftKey != -1) {
            // A value of -1 hides the key. A value of -2 draws it in the bottom-left corner, only
            // when the low byte of activeUnit.params[1] is zero and play is not running outside
            // the in-game menu. Any other value is drawn at the centre point 88,104.
            if(leftSoftKey == -2) {
               if((activeUnit.params[1] & 255) == 0 && (!isPlaying() || inGameMenu)) {
                  sprites[9].drawFrame(graphics, leftSoftKeyFrame, 0, 208, 0);
               }
               if(isPlaying() && !inGameMenu) {}
            } else {
               sprites[9].drawFrame(graphics, leftSoftKeyFrame, 88, 104, 0);
            }
         }

         if(rightSoftKey != -1) {
            if(rightSoftKey == -2) {
               // The right key, -2, is drawn at the bottom-right corner, 176,208.
               sprites[9].drawFrame(graphics, rightSoftKeyFrame, 176, 208, 0);
               if(isPlaying() && !inGameMenu) {
                  return;
               }
            } else {
               sprites[9].drawFrame(graphics, rightSoftKeyFrame, 88, 104, 0);
            }
         }
      }

   }

   private static void showMessage(int textId) {
      messageType = 0;
      messageTextId = textId;
      messageText = lookupString(textId);
      messageBoxY = 148;
      currentText = messageText;
      // Measured at once so the message box can size itself from the last measured text.
      sprites[3].measureString(currentText);
      repaintNeeded = true;
      messageVisible = true;
   }

   private static void showMessage(int textId, int duration, boolean option) {
      messageType = 1;
      messageOption = option;
      messageTextId = textId;
      messageText = lookupString(textId);
      messageDuration = duration;
      // A type 1 message counts messageTimeLeft down from duration; type 0 sets no timer.
      messageTimeLeft = duration;
      messageBoxY = 148;
      currentText = messageText;
      sprites[3].measureString(currentText);
      repaintNeeded = true;
      messageVisible = true;
   }

   /**
    * Copies into menuItems, which must hold at least items.length entries. A negative menuId
    * always starts at entry 0; otherwise the selection saved for that menu is restored.
    */
   private static void setItems(int menuId, int[] items, int visibleRows) {
      menuItemCount = items.length;

      for(int i = 0; i < menuItemCount; ++i) {
         menuItems[i] = items[i];
      }

      int rows = visibleRows;
      int menu = menuId;
      menuScroll = 0;
      menuVisibleRows = rows;
      // restore the selection last used in this menu
      if((menuSelection = menu < 0 ? 0 : savedSelections[menu]) > menuItemCount) {
         menuSelection = 0;
      }

      if(menuSelection > menuVisibleRows - 1) {
         menuScroll = menuSelection - (menuVisibleRows - 1);
      }

   }

   private static void loadMainMenu() {
      setItems(0, mainMenuItems, 6);
      marqueeOffset = 0;
      // Exactly one of entries 72 and 42 is removed, depending on saveBytes[56] and unlockAll.
      if(!unlockAll) {
         if(saveBytes[56] == 0) {
            removeItem(72, true);
         } else {
            removeItem(42, true);
         }
      } else {
         removeItem(42, true);
      }

      // Link entries are removed when the device lacks that link, so later navigation never lands
      // on them.
      if(!DeviceInfo.hasPrimaryLink()) {
         removeItem(46, true);
      }

      if(!DeviceInfo.hasSecondaryLink()) {
         removeItem(265, true);
      }

   }

   private static void initLevelMenu() {
      menuItemCount = 0;

      // the first level not yet reached limits the list
      for(int i = 0; i < 7; ++i) {
         // The list ends at the first level whose save byte is zero, and that level is included.
         // If every byte is set, the count stays 0 unless saveBytes[34] or unlockAll raises it to
         // 7.
         if(saveBytes[levelTable[i][1]] == 0) {
            menuItemCount = i + 1;
            break;
         }
      }

      if(saveBytes[34] != 0 || unlockAll) {
         maxScroll = 0;
         menuItemCount = 7;
      }

      // This is the index of the last playable level. drawLevelMenu uses it as the level shown
      // before the highlighted one.
      maxScroll = menuItemCount - 1;
      // Starts the selection two entries above the last one, clamped at 0. For example, 5 levels
      // give 2.
      if((menuSelection = menuItemCount - 3) < 0) {
         menuSelection = 0;
      }

      if(unlockAll) {
         menuSelection = 0;
         maxScroll = -1;
      }

   }

   // Marks an entry as disabled (high bit); with remove set, the entry is also dropped from the list.
   private static void removeItem(int item, boolean remove) {
      boolean removed = false;

      for(int i = 0; i < menuItemCount; ++i) {
         if(menuItems[i] == item) {
            menuItems[i] |= Integer.MIN_VALUE;
            if(remove) {
               removed = true;
            }
         }

         if(removed) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      // Without remove, the entry stays in place with the high bit set. It is then drawn with
      // palette 5 and skipped by every navigation loop.
      if(removed) {
         --menuItemCount;
         if(menuSelection > menuItemCount) {
            menuSelection = 0;
         }

         // Keeps the selection on the last visible row. For example, selection 7 with 6 visible
         // rows gives scroll 2.
         if(menuSelection > menuVisibleRows - 1) {
            menuScroll = menuSelection - (menuVisibleRows - 1);
         }

      }
   }

   private static void handleMenuKeys() {
      int key;
      // Skips disabled entries in both directions. If every entry is disabled, the loop never
      // ends.
      if((key = findReleasedKey()) == 1 || key == 8) {
         setRepeatDelay(17);

         do {
            if(--menuSelection < menuScroll) {
               --menuScroll;
            }

            // Wraps to the last entry and scrolls so that it sits on the last row. For example, 9
            // items with 6 rows give scroll 3.
            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

      if(key == 2 || key == 14) {
         setRepeatDelay(17);

         do {
            if(++menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            // Going down past the last entry wraps to the top.
            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

   }

   private static void drawMenu(Graphics g, int centerY, int style, boolean flag) {
      int font;
      if(images[1] != null) {
         font = 2;
      } else {
         font = 3;
      }

      cursorX = -1;
      cursorY = -1;
      // Centres the visible rows, spaced 20 apart, on centerY. For example, 5 rows around 104
      // start at 104 - 40 = 64.
      int y = centerY - (((menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows) - 1) * 20 >> 1);
      // In state 8 the first row is placed from anchor set 90 instead.
      if(gameState == 8) {
         y = sprites[9].getPointY(90, 3) + 104;
      }

      for(int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
         int index;
         if((index = (menuScroll + row) % menuItemCount) >= 0) {
            // The mask keeps the low 28 bits, so the disabled high bit never reaches the string
            // lookup.
            String text = lookupString(menuItems[index] & 268435455);
            // The uppercase form is measured because that is what gets drawn. lastTextWidth and
            // lastTextHeight report only the most recent measureString call.
            sprites[font].measureString(text.toUpperCase());
            int textWidth = Sprite.lastTextWidth();
            int textHeight = Sprite.lastTextHeight() + 1;
            if((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               sprites[font].selectPalette(5);
            } else if(row + menuScroll == menuSelection) {
               sprites[font].selectPalette(0);
            } else {
               sprites[font].selectPalette(4);
            }

            if(row + menuScroll == menuSelection) {
               int cursorFrame = 150;
               switch(style) {
                  case 1:
                     cursorFrame = 151;
                     break;
                  default:
                     break;
               }

               cursorX = menuCursorX + 1;
               cursorY = y - 1 - (textHeight >> 1);
               if(images[1] != null) {
                  // A menu of exactly three entries uses anchor set 97 and one shared cursor
                  // frame. Other menus use a highlight frame per entry, index + 80.
                  if(menuItemCount == 3) {
                     int px = 88 + sprites[9].getPointX(97, index);
                     int py = 104 + sprites[9].getPointY(97, index);
                     sprites[9].drawFrame(graphics, 149, px, py, 0, 0, 0);
                  } else {
                     sprites[9].drawFrame(graphics, index + 80, 88, 104, 0);
                  }
               } else {
                  sprites[9].drawFrame(graphics, cursorFrame, 88, y, 3);
               }
            }

            boolean scrolling = false;
            int savedPalette = sprites[font].getPalette();
            if(style == 3) {
               if(images[1] != null) {
                  if(menuItemCount == 3) {
                     int px = 88 + sprites[9].getPointX(97, index);
                     int py = 104 + sprites[9].getPointY(97, index);
                     sprites[font].drawString(g, text.toUpperCase(), px, py, 3);
                  } else {
                     int px = 88 + sprites[9].getPointX(76, index);
                     int py = 104 + sprites[9].getPointY(76, index);
                     sprites[font].drawString(g, text.toUpperCase(), px, py, 3);
                  }
               } else {
                  sprites[font].drawString(g, text.toUpperCase(), 88, y, 3);
               }
            } else {
               if(menuItems[index] != 46 && menuItems[index] != 47 && menuItems[index] != 48) {
                  if(menuItems[index] == 265) {
                     sprites[font].selectPalette(2);
                  }
               } else {
                  scrolling = true;
                  sprites[font].selectPalette(2);
               }

               // advance the scrolling text of link entries
               if(scrolling) {
                  marqueeOffset -= 40 * frameTime >> 10;
                  if(10 + marqueeOffset + textWidth + 30 < 154) {
                     marqueeOffset = 30;
                  }
               }

               if(images[1] != null) {
                  if(menuItemCount == 3) {
                     int px = 88 + sprites[9].getPointX(97, index);
                     int py = 104 + sprites[9].getPointY(97, index);
                     sprites[font].drawString(g, text.toUpperCase(), px, py, 3);
                  } else {
                     int px = 88 + sprites[9].getPointX(76, index);
                     int py = 104 + sprites[9].getPointY(76, index);
                     int wrapWidth = sprites[9].getFrameWidth(82) - 20;
                     short[] lines = sprites[2].wrapText(text.toUpperCase(), wrapWidth, 0);
                     sprites[2].drawWrappedString(g, text.toUpperCase(), lines, px, py, 0, 2, 3);
                  }
               } else {
                  sprites[font].drawString(g, text.toUpperCase(), 88, y, 3);
               }
            }

            // Restores the palette so the per-row choice does not carry into the next row.
            sprites[font].setPalette(savedPalette);
         }

         y += 20;
      }

   }

   private static void drawSimpleMenu(Graphics g, int centerY) {
      // This is the same centring as drawMenu: (rows - 1) * 10 equals (rows - 1) * 20 / 2.
      int y = centerY - ((menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows) - 1) * 10;

      for(int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
         int index;
         if((index = (menuScroll + row) % menuItemCount) >= 0) {
            String text = lookupString(menuItems[index] & 268435455);
            sprites[2].measureString(text.toUpperCase());
            if(row + menuScroll == menuSelection) {
               sprites[9].drawFrame(graphics, 147, 88, y, 3);
            }

            if(index == menuSelection) {
               sprites[2].selectPalette(0);
            } else {
               sprites[2].selectPalette(4);
            }

            sprites[2].drawString(g, text.toUpperCase(), 88, y, 3);
         }

         y += 20;
      }

   }

   private static void drawLevelMenu(Graphics g) {
      int first;
      int last;
      if(maxScroll == 0) {
         first = 1;
         last = 2;
      } else if(maxScroll == 6) {
         first = 0;
         last = 1;
      } else {
         first = 0;
         last = 2;
      }

      // Shows up to three labels with the highlighted level, maxScroll + 1, in the middle slot. At
      // maxScroll 0 the empty first slot is left out. At 6 the third slot is left out, since 7 is
      // the last level.
      for(int slot = first; slot <= last; ++slot) {
         int level = maxScroll + slot;
         String label = new StringBuffer().append(lookupString(108)).append(" ").append(level).toString();
         if(level == maxScroll + 1) {
            sprites[2].selectPalette(0);
            int cursorPosX = 88 + sprites[9].getPointX(97, 1);
            int cursorPosY = 104 + sprites[9].getPointY(97, 1);
            sprites[9].drawFrame(graphics, 149, cursorPosX, cursorPosY, 0, 0, 0);
         } else if(level >= menuItemCount + 1) {
            sprites[2].selectPalette(5);
         } else {
            sprites[2].selectPalette(4);
         }

         int px = 88 + sprites[9].getPointX(97, slot);
         int py = 104 + sprites[9].getPointY(97, slot);
         sprites[2].drawString(g, label, px, py, 3);
      }

   }

   /**
    * Each value indexes optionValues: 1 when its save byte is zero, 0 otherwise.
    */
   private static void initOptions() {
      menuSelection = 0;
      if(saveBytes[8] == 0) {
         firstOptionValue = 1;
      } else {
         firstOptionValue = 0;
      }

      if(saveBytes[7] == 0) {
         secondOptionValue = 1;
         return;
      }

      secondOptionValue = 0;
   }

   private static void drawOptions() {
      int y = sprites[9].getPointY(90, 2) + 104;
      menuCursorX = 87;

      int font;
      if(images[1] != null) {
         font = 2;
      } else {
         font = 3;
      }

      lookupString(optionLabels[0]);
      lookupString(optionLabels[1]);
      lookupString(optionValues[0]);
      lookupString(optionValues[1]);
      int labelWidth = 0;
      int valueWidth = 0;
      int lineHeight = 0;
      // The separator width is part of the total used to centre the two columns.
      sprites[font].measureString(" : ");
      int separatorWidth = Sprite.lastTextWidth();

      for(int i = 0; i <= menuItemCount - 1; ++i) {
         sprites[font].measureString(lookupString(optionLabels[i]));
         int width = Sprite.lastTextWidth();
         lineHeight = Sprite.lastTextHeight();
         labelWidth = labelWidth < width ? width : labelWidth;
      }

      for(int i = 0; i < optionValues.length; ++i) {
         sprites[font].measureString(lookupString(optionValues[i]));
         int width = Sprite.lastTextWidth();
         valueWidth = valueWidth < width ? width : valueWidth;
      }

      // Subtraction binds before the shift, so this is (176 - total) / 2. For example, a total of
      // 120 gives x = 28.
      int x = 176 - (labelWidth + valueWidth + separatorWidth) >> 1;

      for(int i = 0; i <= menuItemCount - 1; ++i) {
         if(i == menuSelection) {
            sprites[font].selectPalette(0);
            if(images[1] != null) {
               int py = 104 + sprites[9].getPointY(100, i);
               sprites[9].drawFrame(graphics, 149, menuCursorX + 1, py, 0);
            } else {
               sprites[9].drawFrame(graphics, 150, menuCursorX + 1, y, 0);
            }
         } else {
            sprites[font].selectPalette(4);
         }

         if(i == 0) {
            optionValueIndex = firstOptionValue;
         } else {
            optionValueIndex = secondOptionValue;
         }

         // With images[1], the label is drawn above the anchor point and the value below it, each
         // offset by the height of the last measured label.
         if(images[1] != null) {
            int px = 88 + sprites[9].getPointX(100, i);
            int py = 104 + sprites[9].getPointY(100, i);
            sprites[font].drawString(graphics, lookupString(optionLabels[i]), px, py - lineHeight, 3);
            sprites[font].drawString(graphics, lookupString(optionValues[optionValueIndex]), px, py + lineHeight, 3);
         } else {
            // Values start at x + labelWidth, so every " : " lines up after the widest label.
            sprites[font].drawString(graphics, lookupString(optionLabels[i]), x, y, 6);
            sprites[font].drawString(graphics, new StringBuffer().append(" : ").append(lookupString(optionValues[optionValueIndex])).toString(), x + labelWidth, y, 6);
         }

         y += 28;
      }

   }

   private static void drawGridMenu(Graphics g, int centerY) {
      // All three cursor positions are reset each frame. Only entry 46 sets them again, so they
      // stay -1 when it is absent.
      cursorX = -1;
      cursorY = -1;
      secondCursorX = -1;
      secondCursorY = -1;
      thirdCursorX = -1;
      thirdCursorY = -1;

      for(int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
         int index;
         if((index = (menuScroll + row) % menuItemCount) >= 0) {
            String text = lookupString(menuItems[index] & 268435455);
            sprites[2].measureString(text);
            if((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               sprites[2].selectPalette(5);
            } else if(row + menuScroll == menuSelection) {
               sprites[2].selectPalette(0);
            } else {
               sprites[2].selectPalette(4);
            }

            int px = 88 + sprites[9].getPointX(76, index);
            int py = 104 + sprites[9].getPointY(76, index);
            boolean isLink = false;
            // Link entries always use palette 2, which overrides the selected and disabled
            // palettes chosen above.
            if(menuItems[index] == 46 || menuItems[index] == 265) {
               isLink = true;
               sprites[2].selectPalette(2);
            }

            if(row + menuScroll == menuSelection) {
               if(isLink) {
                  if(menuItems[index] == 46) {
                     if(DeviceInfo.hasSecondaryLink()) {
                        sprites[9].drawFrame(graphics, 85, 88, 104, 0);
                     } else {
                        sprites[9].drawFrame(graphics, 84, 88, 104, 0);
                     }
                  }

                  if(menuItems[index] == 265 && DeviceInfo.hasSecondaryLink()) {
                     sprites[9].drawFrame(graphics, 86, 88, 104, 0);
                  }
               } else {
                  sprites[9].drawFrame(graphics, index + 80, 88, 104, 0);
               }
            }

            // Entry 46 draws no text itself, since px and py become -1. Only its three cursor
            // points are set, taken from anchor set 78 with the secondary link and from 77
            // otherwise.
            if(isLink) {
               if(menuItems[index] == 46) {
                  px = -1;
                  py = -1;
                  if(DeviceInfo.hasSecondaryLink()) {
                     cursorX = 88 + sprites[9].getPointX(78, 0);
                     cursorY = 104 + sprites[9].getPointY(78, 0);
                     secondCursorX = 88 + sprites[9].getPointX(78, 1);
                     secondCursorY = 104 + sprites[9].getPointY(78, 1);
                     thirdCursorX = 88 + sprites[9].getPointX(78, 2);
                     thirdCursorY = 104 + sprites[9].getPointY(78, 2);
                  } else {
                     cursorX = 88 + sprites[9].getPointX(77, 0);
                     cursorY = 104 + sprites[9].getPointY(77, 0);
                     secondCursorX = 88 + sprites[9].getPointX(77, 1);
                     secondCursorY = 104 + sprites[9].getPointY(77, 1);
                     thirdCursorX = 88 + sprites[9].getPointX(77, 2);
                     thirdCursorY = 104 + sprites[9].getPointY(77, 2);
                  }
               }

               // Without the secondary link, entry 265 keeps its grid position from anchor set 76.
               if(menuItems[index] == 265 && DeviceInfo.hasSecondaryLink()) {
                  px = 88 + sprites[9].getPointX(79, 0);
                  py = 104 + sprites[9].getPointY(79, 0);
               }
            }

            if(px != -1 || py != -1) {
               int wrapWidth = sprites[9].getFrameWidth(82) - 20;
               short[] lines = sprites[2].wrapText(text, wrapWidth, 0);
               sprites[2].drawWrappedString(g, text, lines, px, py, 0, 2, 3);
            }
         }
      }

   }

   // Moves the selection in the two-column grid menu.
   private static void handleGridKeys() {
      // The slots form two columns: 0 and slotTopRight, slotMiddleLeft and slotMiddleRight,
      // slotBottomLeft and slotBottomRight. Up and down step by 2, left and right by 1. Keys 1/8,
      // 2/14, 3/10 and 4/12 are the up, down, left and right pairs used by isActionPressed.
      int key;
      if((key = findReleasedKey()) == 1 || key == 8) {
         setRepeatDelay(17);

         // If this step leaves the selection unchanged, the loop ends only if the current entry is
         // enabled. The loop therefore relies on the selected entry never being disabled.
         do {
            if(menuSelection != slotMiddleLeft && menuSelection != slotMiddleRight) {
               if(menuSelection == slotBottomLeft || menuSelection == slotBottomRight) {
                  menuSelection -= 2;
               }
            } else {
               menuSelection -= 2;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            // Up clamps at entry 0 instead of wrapping, unlike the plain list.
            if(menuSelection < 0) {
               menuSelection = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

      if(key == 2 || key == 14) {
         setRepeatDelay(17);

         // Leaving the middle row depends on the links: middle-left goes down only with the
         // primary link. Middle-right goes to bottom-right with the secondary link, or to
         // bottom-left with only the primary one.
         do {
            if(menuSelection != 0 && menuSelection != slotTopRight) {
               if(menuSelection == slotMiddleLeft) {
                  if(DeviceInfo.hasPrimaryLink()) {
                     menuSelection += 2;
                  }
               } else if(menuSelection == slotMiddleRight) {
                  if(DeviceInfo.hasSecondaryLink()) {
                     menuSelection += 2;
                  } else if(DeviceInfo.hasPrimaryLink()) {
                     ++menuSelection;
                  }
               }
            } else {
               menuSelection += 2;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

      if(key == 3 || key == 10) {
         setRepeatDelay(17);

         do {
            if(menuSelection != slotTopRight && menuSelection != slotMiddleRight) {
               if(menuSelection == slotBottomRight) {
                  --menuSelection;
               }
            } else {
               --menuSelection;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

      if(key == 4 || key == 12) {
         setRepeatDelay(17);

         do {
            if(menuSelection != 0 && menuSelection != slotMiddleLeft) {
               // Bottom-left moves right only when the secondary link is present, since only then
               // is a right-hand bottom entry reached this way.
               if(menuSelection == slotBottomLeft && DeviceInfo.hasSecondaryLink()) {
                  ++menuSelection;
               }
            } else {
               ++menuSelection;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

   }

   private static void handleSmallGridKeys() {
      int key;
      if((key = findReleasedKey()) == 1 || key == 8) {
         setRepeatDelay(17);

         do {
            if(menuSelection == slotMiddleLeft || menuSelection == slotMiddleRight) {
               menuSelection -= 2;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

      if(key == 2 || key == 14) {
         setRepeatDelay(17);
         // Reads the entry two ahead before moving, so menuItems must have an entry at
         // menuSelection + 2. The move happens only if that entry is enabled, so no loop is
         // needed.
         if((menuItems[menuSelection + 2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            if(menuSelection == 0 || menuSelection == slotTopRight) {
               menuSelection += 2;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         }

         repaintNeeded = true;
      }

      if(key == 3 || key == 10) {
         setRepeatDelay(17);
         // At selection 0 this checks entry 0 itself.
         if((menuItems[menuSelection == 0 ? 0 : menuSelection - 1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            if(menuSelection == slotTopRight || menuSelection == slotMiddleRight) {
               --menuSelection;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         }

         repaintNeeded = true;
      }

      if(key == 4 || key == 12) {
         setRepeatDelay(17);

         do {
            if(menuSelection == 0 || menuSelection == slotMiddleLeft) {
               ++menuSelection;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         repaintNeeded = true;
      }

   }

   // Replaces each "%sN" in the template with args[N].
   private static String formatString(String template, String[] args) {
      // 37 is '%' and 48 is '0'. For example, "%s0 vs %s1" with {"A", "B"} gives "A vs B".
      String result = "";
      // A template with no '%' is returned unchanged.
      if(template.indexOf(37) < 0) {
         return template;
      }

      int start = 0;
      int pos = 0;

      do {
         if((pos = template.indexOf(37, pos)) >= 0 && pos != template.length() - 1) {
            if(template.charAt(pos + 1) != 's') {
               new StringBuffer().append("Invalid string format pattern '").append(template).append("'");
            }

            int argIndex;
            // Only single digits 0..9 are accepted, so args must have at least one more element
            // than the highest digit used.
            if((argIndex = template.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
               String head = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
               result = new StringBuffer().append(head).append(args[argIndex]).toString();
               pos = start = pos + 3;
            } else {
               // A '%' not followed by a digit in that position stays in the output, because start
               // is not advanced past it.
               ++pos;
            }
         } else {
            result = new StringBuffer().append(result).append(template.substring(start)).toString();
            pos = -1;
         }
      } while(pos >= 0);

      return result;
   }

   /**
    * Missing entries become "", so callers can measure or uppercase the result without a null
    * check.
    */
   static String lookupString(int id) {
      String str;
      if((str = getEntryString(id)) != null) {
         return str;
      } else {
         return "";
      }
   }

   public static final boolean hasFlag(int flags, int flag) {
      if((flags & flag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final int bitOr(int first, int second) {
      return first | second;
   }

   public static final int bitClear(int flags, int flag) {
      return flags & ~flag;
   }

   /**
    * The time is measured from lastKeyTime, which this method does not update.
    */
   public static boolean isKeyReadyAfter(int key, long delay) {
      if(isActionPressed(key) && System.currentTimeMillis() - lastKeyTime >= delay) {
         return true;
      }

      return false;
   }

   // Directions 0..7 run clockwise from up; each also accepts its diagonal combinations.
   public static boolean isActionPressed(int action) {
      // A diagonal counts only when both of its axes are held together, or through its own single
      // key (9, 15, 13 or 7). A lone up never satisfies direction 1.
      boolean key = false;
      switch (action) {
         case 0:
            if (isHeld(1) || isHeld(8)) {
               key = true;
            }
            break;
         case 1:
            if (isHeld(1) && isHeld(4) || isHeld(9) || isHeld(8) && isHeld(12)) {
               key = true;
            }
            break;
         case 2:
            if (isHeld(4) || isHeld(12)) {
               key = true;
            }
            break;
         case 3:
            if (isHeld(2) && isHeld(4) || isHeld(15) || isHeld(14) && isHeld(12)) {
               key = true;
            }
            break;
         case 4:
            if (isHeld(2) || isHeld(14)) {
               key = true;
            }
            break;
         case 5:
            if (isHeld(2) && isHeld(3) || isHeld(13) || isHeld(14) && isHeld(10)) {
               key = true;
            }
            break;
         case 6:
            if (isHeld(3) || isHeld(10)) {
               key = true;
            }
            break;
         case 7:
            if (isHeld(1) && isHeld(3) || isHeld(7) || isHeld(8) && isHeld(10)) {
               key = true;
            }
            break;
         default:
            break;
      }
      return key;
   }
}

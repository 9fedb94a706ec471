/*
 * Static helpers for a MIDP game screen: bitmap font text with wrapping, placeholder substitution
 * and a paged dialog panel with two-answer questions, tile map layers read chunk by chunk from a
 * resource, a collision grid built from shape records, packed animation frames, key bits and a
 * keyed cache of loaded objects. All state lives in static fields shared by the methods, so call
 * order matters: allocate and loadFont come before any text call, initSlots before acquireSlot,
 * and loadMapChunk repeats until it returns false before loadTiles builds the collision grid. The
 * dialog runs as a state machine: openPanel, then updateState, handleKey and drawMenu each frame
 * until updateState returns true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static. layerState keeps 23 ints per layer: 0 flags, 1 and 2 columns and rows, 3
 * cell count, 4 and 5 size in pixels, 6 and 7 tile size, 8 to 13 scroll limits, position and
 * visible size, 19 and 20 layout offsets, 21 anchor. Map positions passed to the tile methods are
 * 8.8 fixed point.
 */
final class UiEngine {
   /**
    * Set by drawTextRun when the reveal limit kept a glyph from being drawn; drawTextPage checks
    * it after each run.
    */
   static boolean textClipped;
   static int resourceBase;
   static ImageSet[] fontImages;
   static Object[] fontData;
   /**
    * Dialog state shared by updateState, drawMenu and handleKey: 30 loads the text, 32 moves to
    * 34, 33 waits for pendingAction, 34 shows pages and 35 means closed; updateState leaves 31
    * unchanged.
    */
   static int state;
   /**
    * Panel flag bits: 1 is set on every page or choice change and cleared by drawMenu, 16 makes
    * the left answer the initial selection, 64 marks a colour change between draws and 128 marks
    * that the answer row was drawn.
    */
   static int flags;
   static int textId;
   static int startLine;
   static int choiceState;
   static int currentPage;
   static int pageTotal;
   static int lastColor;
   static int prevColor;
   static int shownLineMask;
   /**
    * Read by updateState in state 33: 1 closes, 2 moves to the next choice, 3 and 4 show the first
    * or second reply.
    */
   static int pendingAction;
   static int menuWidth;
   static int menuHeight;
   static int lineHeight;
   static int fontIndex;
   static int iconFont;
   /**
    * Character reveal limit copied into charLimit by drawTextPage; 0 shows the whole page at once.
    */
   static int revealLimit;
   /**
    * The panel's own text; setText restores these before each use, because loadText and setText
    * replace textChars and lineIndex.
    */
   static char[] savedChars;
   static int[] savedLineIndex;
   static int layerCount;
   static int screenWidth;
   /**
    * Besides the fields listed above, 14 holds tiles per row of the tileset image, 16 is zeroed,
    * 17 holds the layer image id, 18 a header byte of the tile map and 22 the tile map id minus
    * 88.
    */
   static int[] layerState;
   static TileLayer[] tileMaps;
   /**
    * Two entries per layer: the plain or recoloured tileset at 2 * layer and the shaded copy at 2
    * * layer + 1.
    */
   static ImageSet[] layerImages;
   static int dataOffsetA;
   static int mapEventId;
   static byte[] dataBuffer;
   /**
    * Resume point of loadMapChunk: the next layer index in the high and the chunk offset in the
    * low 16 bits.
    */
   static int readPos;
   /**
    * Pixel offset of the layout area inside the view; viewW and viewH hold its size.
    */
   static int offsetX;
   static int offsetY;
   // Pixel position of the map origin on the view; the game sets it each frame.
   static int originX, originY;
   static int viewW;
   static int viewH;
   static int shapeCount;
   /**
    * Five shorts per shape: type in bits 13 to 15 and id in bits 0 to 12, then left, top, right
    * and bottom in pixels after parseShapes doubled the stored values.
    */
   static short[] shapeData;
   /**
    * Results of countHits; -1 means no shape of that kind was touched.
    */
   static int exitHit;
   static int terrainHit;
   static int eventHit;
   static Object[] tmpObjects;
   /**
    * One byte per cell of the collision layer: bits 0 and 1 hold the cell kind read by
    * checkCollision and getTileValue, bits 2 to 7 the value collectTiles reports.
    */
   static byte[] tileGrid;
   static int pageCount;
   static int pageIndex;
   public static int firstPaletteColor;
   static int screenHeight;
   public static int viewWidth;
   public static int viewHeight;
   public static int centerX;
   public static int centerY;
   /**
    * How far the left and right bars (borderSize) and the top and bottom bars (borderThickness)
    * reach into the layout area.
    */
   public static int borderSize;
   public static int borderThickness;
   /**
    * Bits 0 to 3 are cleared by setViewSize; bits 4 to 7 choose which margin bars drawBorder
    * fills: 128 left, 32 right, 16 top, 64 bottom.
    */
   public static int borderFlags;
   /**
    * After drawFrame, minX and minY hold the top left screen pixel of the drawn parts, and maxX
    * and maxY hold their width and height.
    */
   public static int minX;
   public static int minY;
   public static int maxX;
   public static int maxY;
   /**
    * Bits kept by setKeyBit: 1 fire, 2 up, 4 down, 8 left, 16 right.
    */
   public static byte keyState;
   public static boolean keyPressed;
   public static int lastKey;
   public static int frameCounter;
   static int unusedA;
   static int unusedB;
   /**
    * Scratch for drawNumber, holding digits last digit first; replaceMarkers reads them back.
    */
   public static char[] textBuffer;
   public static ImageSet iconImage;
   static char[] textChars;
   static int[] lineIndex;
   /**
    * charCount counts glyphs since drawTextPage reset it; drawTextRun stops drawing once it
    * reaches a non-zero charLimit.
    */
   static int charCount;
   static int charLimit;
   public static int frameTick = 0;
   /**
    * Parallel arrays: idKeys[slot] is the key of objectCache[slot], with -1 and null marking a
    * free slot.
    */
   protected static int[] idKeys = null;
   protected static Object[] objectCache = null;

   /**
    * Picks from min to max inclusive: for 3 and 5 the remainder modulo 3 is 0 to 2, so the result
    * is 3, 4 or 5.
    */
   static int randomInRange(int min, int max) {
      return min + Math.abs(Renderer.random.nextInt()) % (max - min + 1);
   }

   /**
    * Stores a scroll position in fields 10 and 11, optionally clamps it, hands it to
    * Renderer.setViewport and returns the edges hit: 4 left, 8 right, 1 top, 2 bottom. The limits
    * in fields 8 and 9 come from setLayerViewSize, so that has to run first.
    */
   public static int setLayerScroll(int layer, int x, int y, boolean topLeft, boolean clamp) {
      int base = layer * 23;
      int index = layer;
      int edges = 0;
      layerState[base + 10] = x;
      layerState[base + 11] = y;
      // Without topLeft the point is the view centre: with a visible width of 176, x = 100 becomes
      // 100 - 88 = 12.
      if(!topLeft) {
         layerState[base + 10] -= layerState[base + 12] >> 1;
         layerState[base + 11] -= layerState[base + 13] >> 1;
      }

      if(clamp) {
         // The horizontal test assigns edges and the vertical one ORs into it, so clamping at left
         // and top returns 4 | 1 = 5.
         if(layerState[base + 10] < 0) {
            layerState[base + 10] = 0;
            edges = 4;
         } else if(layerState[base + 10] > layerState[base + 8]) {
            layerState[base + 10] = layerState[base + 8];
            edges = 8;
         }

         if(layerState[base + 11] < 0) {
            layerState[base + 11] = 0;
            edges |= 1;
         } else if(layerState[base + 11] > layerState[base + 9]) {
            layerState[base + 11] = layerState[base + 9];
            edges |= 2;
         }
      }

      Renderer.setViewport(tileMaps[index],layerState[base + 10],layerState[base + 11],layerState[base + 12],layerState[base + 13]);
      return edges;
   }

   /**
    * Uses the same frame lookup as drawFrame. Bytes 1 to 3 of a frame count its 7-, 5- and
    * 3-byte records, and the byte after them is returned only when bit 2 of byte 0 is set;
    * otherwise the result is 1. Counts 2, 1, 0 put it at frameBase + 4 + 14 + 5 = frameBase + 23.
    */
   public static int getFrameDuration(int frame, int anim, byte[] data) {
      // Byte 0 counts the reference pairs that acquireSlot rewrites, so the animation table starts
      // after 1 + 2 * count bytes; each animation takes 4 bytes, and byte 1 of them is its frame
      // count.
      int animBase = 1 + ((data[0] & 255) << 1) + (anim << 2);
      // A frame's entry is a two-byte little-endian offset from animBase, the entries starting at
      // animBase + 2.
      int entry = animBase + 2 + (frame << 1);
      int frameBase = animBase + ((data[entry + 1] & 255) << 8) + (data[entry] & 255);
      return (data[frameBase + 0] & 2) != 0?data[frameBase + 4 + (data[frameBase + 1] & 255) * 7 + (data[frameBase + 2] & 255) * 5 + (data[frameBase + 3] & 255) * 3] & 255:1;
   }

   /**
    * Returns byte 1 of the animation's 4-byte entry, the same count drawFrame clamps frame numbers
    * to.
    */
   public static int readFrameCount(int anim, byte[] data) {
      return data[1 + ((data[0] & 255) << 1) + (anim << 2) + 1] & 255;
   }

   /**
    * Reads a shape chunk at pos into shapeCount and shapeData and returns the position after it;
    * if the tag does not match, nothing changes and pos comes back as passed. Each parsed chunk
    * replaces shapeCount, and shapeData when it has shapes, so only one layer's shapes are kept.
    */
   private static int parseShapes(int layer, byte[] data, int pos) {
      // shape chunk: a count byte, then an 8-byte record per shape, kept as five shorts
      if(readInt(data,pos) == 1515146821) {
         // Steps over the chunk header, a tag and a length.
         pos += 8;
         shapeCount = data[pos++] & 255;
         if(shapeCount != 0) {
            // Bit 0 of field 0 marks a layer that has shapes.
            layerState[layer * 23 + 0] |= 1;
            shapeData = new short[shapeCount * 5];
            int shape = 0;

            for(int offset = 0; shape < shapeCount; offset += 5) {
               shapeData[offset] = readShort(data,pos);
               pos += 2;
               // Position and size are stored halved: a record of x 10, y 20, width 3 and height 4
               // gives left 20, top 40, right 26 and bottom 48.
               shapeData[offset + 1] = (short)(readShort(data,pos) << 1);
               pos += 2;
               shapeData[offset + 2] = (short)(readShort(data,pos) << 1);
               pos += 2;
               shapeData[offset + 3] = (short)(shapeData[offset + 1] + ((data[pos++] & 255) << 1));
               shapeData[offset + 4] = (short)(shapeData[offset + 2] + ((data[pos++] & 255) << 1));
               ++shape;
            }
         }
      }

      return pos;
   }

   /**
    * Lists the kind 2 cells inside a box given in 8.8 map units and returns how many it found;
    * each entry holds the cell index shifted left by 8 with the cell's bits 2 to 7 below. With out
    * null it only counts, and each row stops at its first match, so the count is at most the
    * number of rows.
    */
   public static int collectTiles(int layer, int[] out, int left, int top, int right, int bottom) {
      int base = 23 * layer;
      // 8.8 positions become pixels and then cells; division truncates toward zero, so -1 to -15
      // pixels still give cell 0 with 16-pixel tiles.
      int startCol = (left >> 8) / layerState[base + 6];
      int row = (top >> 8) / layerState[base + 7];
      int endCol = (right >> 8) / layerState[base + 6];
      int endRow = (bottom >> 8) / layerState[base + 7];
      // Both ends are clamped to the last valid cell and are inclusive, unlike fillTiles, whose
      // ends are exclusive.
      if(startCol < 0) {
         startCol = 0;
      } else if(startCol >= layerState[base + 1]) {
         startCol = layerState[base + 1] - 1;
      }

      if(endCol < 0) {
         endCol = 0;
      } else if(endCol >= layerState[base + 1]) {
         endCol = layerState[base + 1] - 1;
      }

      if(row < 0) {
         row = 0;
      } else if(row >= layerState[base + 2]) {
         row = layerState[base + 2] - 1;
      }

      if(endRow < 0) {
         endRow = 0;
      } else if(endRow >= layerState[base + 2]) {
         endRow = layerState[base + 2] - 1;
      }

      int found = 0;

      while(row <= endRow) {
         for(int col = startCol; col <= endCol; ++col) {
            int index = row * layerState[base + 1] + col;
            int tile = tileGrid[index] & 255;
            if((tile & 3) == 2) {
               if(out == null) {
                  ++found;
                  break;
               }

               if(found >= out.length) {
                  break;
               }

               out[found++] = index << 8 | tile >> 2;
            }
         }

         ++row;
      }

      return found;
   }

   /**
    * Draws one glyph at a view-relative position and returns the x after it. The font table holds
    * glyph width at byte 1, height at 2 and cells per image row at 3, then two bytes per character
    * code from byte 4: image cell and advance. A character with advance 0 or below leaves x
    * unchanged, and with g null nothing is drawn, so drawChar(null, c, 0, ...) returns the advance
    * alone.
    */
   public static int drawChar(Graphics g, char ch, int x, int y, int font, int cellWidth) {
      int code = ch & 255;
      byte[] glyphs = (byte[])fontData[font];
      byte advance = glyphs[4 + code * 2 + 1];
      if(advance > 0) {
         if(cellWidth != -1) {
            // cellWidth centres the glyph in a fixed cell: cellWidth 10 and advance 6 move x right
            // by 2.
            x += cellWidth - advance >> 1;
         }

         // Space, 215 and 182 take their advance but have no image.
         if(ch != 32 && ch != 215 && ch != 182 && g != null) {
            byte glyphW = glyphs[1];
            byte glyphH = glyphs[2];
            int cell = glyphs[4 + code * 2 + 0] & 255;
            // Cell 13 with 8 cells per image row lies in row 1, column 5.
            int row = cell / glyphs[3];
            int srcX = (cell - row * glyphs[3]) * glyphW;
            Renderer.drawClipped(g,fontImages[font],centerX + x,centerY + y,Graphics.TOP | Graphics.LEFT,srcX,row * glyphH,glyphW,glyphH,0);
         }

         x += advance;
      }

      return x;
   }

   /**
    * Formats value into textBuffer and either draws it or, with width -2, only returns the
    * character count. Width -1 draws from x, and any other width centres the digits in that many
    * pixels; the drawing paths return the x after the last digit, relative to the view.
    */
   public static int drawNumber(Graphics g, int value, int x, int y, int minDigits, int width, int font) {
      int length = 0;
      int negative = 0;
      int drawX = x + centerX;
      int drawY = y + centerY;
      if(value < 0) {
         negative = 1;
         value = -value;
      }

      // digits are stored in reverse order
      if(value == 0) {
         textBuffer[length++] = 48;
      } else {
         while(value > 0) {
            textBuffer[length++] = (char)(48 + value % 10);
            value /= 10;
         }
      }

      // Zero padding counts the minus sign: -7 with minDigits 3 gets one zero, is stored as 7, 0,
      // - and is drawn as -07. At most 10 zeros are added.
      if(minDigits > 0 && minDigits - length - negative > 0) {
         for(int pad = 0; pad < Math.min(minDigits - length - negative, 10); ++pad) {
            textBuffer[length++] = 48;
         }
      }

      if(negative != 0) {
         textBuffer[length++] = 45;
      }

      if(width != -2) {
         byte[] glyphs = (byte[])fontData[font];
         if(width != -1) {
            int textWidth = 0;
            int index = length;

            // Sums the advances of every character so the row can move right by (width -
            // textWidth) >> 1.
            while(--index >= 0) {
               byte advance = glyphs[4 + textBuffer[index] * 2 + 1];
               if(advance != 0) {
                  textWidth += advance;
               }
            }

            drawX += width - textWidth >> 1;
         }

         while(--length >= 0) {
            char digit = textBuffer[length];
            byte advance = glyphs[4 + digit * 2 + 1];
            if(advance != 0) {
               if(g != null) {
                  byte glyphW = glyphs[1];
                  byte glyphH = glyphs[2];
                  int cell = glyphs[4 + digit * 2 + 0] & 255;
                  int row = cell / glyphs[3];
                  int srcX = (cell - row * glyphs[3]) * glyphW;
                  Renderer.drawClipped(g,fontImages[font],drawX,drawY,Graphics.TOP | Graphics.LEFT,srcX,row * glyphH,glyphW,glyphH,0);
               }

               drawX += advance;
            }
         }

         return drawX - centerX;
      }

      return length;
   }

   /**
    * Draws text lines from line onward, wrapping at a pixel width, and returns the y below the
    * last row, or the x after the last glyph when bits 16 to 23 of align are non-zero. With g null
    * nothing is drawn and the number of wrapped rows is returned, 0 without a wrap width. layout
    * packs a line limit in bits 24 to 31, a row limit in bits 16 to 23 and the wrap width below: 2
    * lines, 3 rows and 120 pixels give (2 << 24) | (3 << 16) | 120.
    */
   public static int drawWrappedText(Graphics g, int line, int x, int y, int align, int layout, int skipRows, int font) {
      int lineLimit = layout >> 24;
      int maxRows = layout >> 16 & 255;
      int wrapWidth = layout & '\uffff';
      int result;
      if(textChars == null) {
         result = 0;
      } else {
         byte[] glyphs = (byte[])fontData[font];
         int rowHeight = glyphs[2] + 1;
         // A line limit of 0, or one that runs past the last line, draws through the end of the
         // text.
         int endLine = lineLimit > 0 && line + lineLimit <= lineIndex.length?lineLimit + line:lineIndex.length;
         // Bits 8 to 15 of align add pixels between rows; the low byte picks the alignment, 11
         // centring rows on x and 15 centring on both x and y.
         byte spacing = (byte)(align >> 8 & 255);
         int length = lineIndex[line] >> 16;
         int start = lineIndex[line] & '\uffff';
         int row = 0;
         int lastX;
         if(wrapWidth != 0) {
            while(true) {
               int pos = 0;
               lastX = x;
               // An empty line still takes a row of height and counts toward the row limit.
               if(length == 0) {
                  // Rows numbered below skipRows are laid out but not drawn and leave y unchanged.
                  if(g != null && (endLine == 0 || endLine != 0 && row >= skipRows)) {
                     y += rowHeight + spacing;
                     if(endLine != 0 && maxRows != 0) {
                        --maxRows;
                        if(maxRows <= 0) {
                           return (align >> 16 & 255) == 0?y:lastX;
                        }
                     }
                  }

                  ++row;
               }

               while(pos < length) {
                  int rowY = y;
                  int rowWidth = 0;
                  int breakWidth = 0;
                  lastX = 0;
                  int breakPos = pos;

                  int scan;
                  for(scan = pos; scan < length; ++scan) {
                     char ch = textChars[start + scan];
                     // Characters 167 and 126 add no width, '@' skips its icon letter, 182 ends
                     // the row before itself and a space records a possible break just before it.
                     if(ch != 167 && ch != 126) {
                        if(ch == 64) {
                           ++scan;
                           rowWidth += 0;
                        } else {
                           if(ch == 182) {
                              breakPos = scan - 1;
                              breakWidth = rowWidth;
                              break;
                           }

                           if(ch == 32) {
                              breakWidth = rowWidth;
                              breakPos = scan - 1;
                           }

                           rowWidth += glyphs[4 + ((ch & 255) << 1) + 1];
                        }

                        // The scan stops at the glyph that makes the row reach the wrap width.
                        if(rowWidth >= wrapWidth) {
                           break;
                        }
                     }
                  }

                  // When the rest of the line fits, the row runs to its last character.
                  if(scan >= length) {
                     breakPos = length - 1;
                     breakWidth = rowWidth;
                  } else if(breakPos == pos) {
                     // No space before the wrap width: the row ends at the glyph that reached it.
                     breakPos = scan;
                     breakWidth = rowWidth;
                  }

                  if(g != null && (endLine == 0 || endLine != 0 && row >= skipRows)) {
                     int count = breakPos - pos + 1;
                     int rowX = x;
                     switch(align & 255) {
                     case 11:
                        rowX = x - (breakWidth >> 1);
                        break;
                     case 15:
                        rowX = x - (breakWidth >> 1);
                        rowY = y - (rowHeight + spacing >> 1);
                     }

                     lastX = drawTextRun(g,textChars,start + pos,count,rowX,rowY,font);
                     y += rowHeight + spacing;
                     // A non-zero row limit returns early once that many rows have been drawn.
                     if(endLine != 0 && maxRows != 0) {
                        --maxRows;
                        if(maxRows <= 0) {
                           return (align >> 16 & 255) == 0?y:lastX;
                        }
                     }
                  }

                  // Adding 2 steps past the last character drawn and the space or break mark after
                  // it; a row broken inside a word goes on from the next character.
                  pos = breakPos + (textChars[start + breakPos + 1] == 32 || textChars[start + breakPos + 1] == 182?2:1);
                  ++row;
               }

               ++line;
               if(line >= endLine) {
                  break;
               }

               length = lineIndex[line] >> 16;
               start = lineIndex[line] & '\uffff';
            }
         } else {
            lastX = x;
            // Without a wrap width only the first line is drawn, as one run whose width comes from
            // measureText.
            int textWidth = measureText(font, line);
            switch(align & 255) {
            case 11:
               x -= textWidth >> 1;
               break;
            case 15:
               x -= textWidth >> 1;
               y -= rowHeight >> 1;
            }

            if(g != null) {
               lastX = drawTextRun(g,textChars,start,length,x,y,font);
            }

            y += rowHeight + spacing;
         }

         result = g != null?((align >> 16 & 255) == 0?y:lastX):row;
      }

      return result;
   }

   /**
    * Draws count characters from start as one row and returns the x after them, relative to the
    * view. Glyphs held back by charLimit still advance x, so a partly revealed row keeps the
    * layout of the full one.
    */
   private static int drawTextRun(Graphics g, char[] chars, int start, int count, int x, int y, int font) {
      int drawX = x + centerX;
      int drawY = y + centerY;
      int end = count + start;
      textClipped = false;
      byte[] glyphs = (byte[])fontData[font];
      byte glyphW = glyphs[1];
      byte glyphH = glyphs[2];

      for(; start < end; ++start) {
         // Codes 167 and 126 are skipped entirely; space and 215 advance without drawing and
         // without counting toward charLimit.
         int code = chars[start] & 255;
         if(code == 64) {
            // '@' is followed by an icon letter
            ++start;
            int icon = chars[start] - 97;
            if(iconImage != null) {
               Renderer.drawClipped(g,iconImage,drawX,drawY,Graphics.TOP | Graphics.LEFT,icon * 0,0,0,0,0);
               drawX += 0;
            }
         } else if(code != 167 && code != 126) {
            byte advance = glyphs[4 + code * 2 + 1];
            if(advance != 0) {
               if(code != 32 && code != 215) {
                  int cell = glyphs[4 + code * 2 + 0] & 255;
                  int row = cell / glyphs[3];
                  int srcX = (cell - row * glyphs[3]) * glyphW;
                  int srcY = row * glyphH;
                  // charCount is not reset here, so the limit spans every run drawn since
                  // drawTextPage cleared it.
                  if(charLimit != 0 && charCount >= charLimit) {
                     textClipped = true;
                  } else {
                     Renderer.drawClipped(g,fontImages[font],drawX,drawY,Graphics.TOP | Graphics.LEFT,srcX,srcY,glyphW,glyphH,0);
                  }

                  ++charCount;
               }

               drawX += advance;
            }
         }
      }

      return drawX - centerX;
   }

   /**
    * Little-endian: bytes 1, 2, 0, 0 give 1 + 2 * 256 = 513.
    */
   static int readInt(byte[] data, int pos) {
      return ((data[pos + 3] & 255) << 24) + ((data[pos + 2] & 255) << 16) + ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
   }

   public static void resetKeys() {
      keyState = 0;
      lastKey = 0;
      keyPressed = false;
   }

   /**
    * Has to run before loadFont, release or any text call; count is the number of font slots.
    */
   static void allocate(int count) {
      fontImages = new ImageSet[count];
      fontData = new Object[count];
      textBuffer = new char[10];
      charLimit = 0;
      resourceBase = 0;
   }

   /**
    * Font data is a 4-byte little-endian length followed by that many bytes of glyph table, laid
    * out as drawChar reads it.
    */
   static void loadFont(int slot, int imageId, int dataId) {
      fontImages[slot] = Renderer.loadImages(imageId);
      ByteReader reader = Renderer.openResource(dataId);
      int length = reader.data[reader.position++] & 255;
      length += (reader.data[reader.position++] & 255) << 8;
      length += (reader.data[reader.position++] & 255) << 16;
      length += (reader.data[reader.position++] & 255) << 24;
      fontData[slot] = Renderer.readBytes(reader,length);
      reader.data = null;
      byte[] glyphs = (byte[])fontData[slot];
      // advance of ' ' and '\u00d7'
      glyphs[69] = 5;
      glyphs[435] = 5;
   }

   /**
    * Writes one collision cell at an 8.8 position; positions outside the grid are ignored.
    */
   static void setTile(int layer, int x, int y, byte value) {
      int base = 23 * layer;
      int col = (x >> 8) / layerState[base + 6];
      int row = (y >> 8) / layerState[base + 7];
      if(col >= 0 && col < layerState[base + 1]) {
         if(row >= 0 && row < layerState[base + 2]) {
            tileGrid[row * layerState[base + 1] + col] = value;
         }

      }
   }

   /**
    * Sets the layout area and turns anchored layer offsets into top-left offsets: anchors 5 and 7
    * measure field 20 from the bottom, 7 and 2 measure field 19 from the right. A view 200 high,
    * an offset of 10 and a layer 64 high give field 20 = 126. The fields are rewritten in place,
    * so a second call without reloading the map mirrors them back. The margin bars are recomputed
    * at the end.
    */
   public static void layoutLayers(int x, int y, int width, int height) {
      offsetX = x;
      offsetY = y;
      viewW = width;
      viewH = height;
      int base = 0;

      for(int index = 0; index < layerCount; ++index) {
         int anchor = layerState[base + 21];
         if(anchor == 5 || anchor == 7) {
            layerState[base + 20] = viewH - layerState[base + 20] - layerState[base + 5];
         }

         if(anchor == 7 || anchor == 2) {
            layerState[base + 19] = viewW - layerState[base + 19] - layerState[base + 4];
         }

         base += 23;
      }

      updateBorderFlags();
   }

   /**
    * Sets every collision cell a box in 8.8 units touches. Ends are rounded up and exclusive: with
    * 16-pixel tiles a right edge at 33 pixels gives end column 3, so column 2, pixels 32 to 47, is
    * filled.
    */
   static void fillTiles(int layer, int left, int top, int right, int bottom, byte value) {
      int base = 23 * layer;
      int tileW = layerState[base + 6];
      int tileH = layerState[base + 7];
      int startCol = (left >> 8) / tileW;
      int row = (top >> 8) / tileH;
      int endCol = ((right >> 8) + tileW - 1) / tileW;
      int endRow = ((bottom >> 8) + tileH - 1) / tileH;
      // Clamping to the column and row counts keeps the exclusive ends inside the grid.
      if(startCol < 0) {
         startCol = 0;
      } else if(startCol > layerState[base + 1]) {
         startCol = layerState[base + 1];
      }

      if(endCol < 0) {
         endCol = 0;
      } else if(endCol > layerState[base + 1]) {
         endCol = layerState[base + 1];
      }

      if(row < 0) {
         row = 0;
      } else if(row > layerState[base + 2]) {
         row = layerState[base + 2];
      }

      if(endRow < 0) {
         endRow = 0;
      } else if(endRow > layerState[base + 2]) {
         endRow = layerState[base + 2];
      }

      while(row < endRow) {
         int rowStart = row * layerState[base + 1];

         for(int col = startCol; col < endCol; ++col) {
            tileGrid[rowStart + col] = value;
         }

         ++row;
      }

   }

   /**
    * Prepares the dialog panel; updateState loads text id screen in state 30. The box is 10 pixels
    * of border plus 3 rows of lineHeight + 1, made even: a line height of 8 gives 37, raised to
    * 38. Unless the text starts with a question header, startLine -1 shows the whole text and any
    * other value that single line.
    */
   static void openPanel(int screen, int startLine, int width, int font, int iconFont, int flagBits) {
      fontIndex = font;
      lineHeight = getFontLineHeight(font);
      menuWidth = width;
      menuHeight = 10 + (lineHeight + 1) * 3;
      if((menuHeight & 1) != 0) {
         ++menuHeight;
      }

      UiEngine.startLine = startLine;
      textId = screen;
      state = 30;
      flags = flagBits;
      // Clears the colour-change bit 64, and the reveal restarts at one character.
      flags &= -65;
      prevColor = -1;
      lastColor = -1;
      pendingAction = 0;
      UiEngine.iconFont = iconFont;
      choiceState = 0;
      revealLimit = 1;
   }

   /**
    * Sets a layer's visible size and the scroll limits setLayerScroll clamps to: a 320-pixel map
    * with a 176-pixel view gives a limit of 144. Without clamp, a view larger than the map leaves
    * a negative limit.
    */
   public static void setLayerViewSize(int layer, int width, int height, boolean clamp) {
      int base = 23 * layer;
      if(clamp) {
         if(width > layerState[base + 4]) {
            width = layerState[base + 4];
         }

         if(height > layerState[base + 5]) {
            height = layerState[base + 5];
         }
      }

      layerState[base + 12] = width;
      layerState[base + 13] = height;
      layerState[base + 8] = layerState[base + 4] - layerState[base + 12];
      layerState[base + 9] = layerState[base + 5] - layerState[base + 13];
   }

   /**
    * Overwrites one placeholder run of '~' characters in the loaded text, counted from line, with
    * the digits of value when chars is null, or with count characters from chars at offset.
    * Consecutive '~' form one run and markerIndex counts runs; the method returns at the first
    * other character after the replaced run.
    */
   static void replaceMarkers(int line, int markerIndex, int value, char[] chars, int offset, int count) {
      int replaced = 0;
      int inMarker = 0;
      int used = chars == null?drawNumber(null,value,0,0,0,-2,0):0;
      int marker = 0;

      for(; line < lineIndex.length; ++line) {
         int length = lineIndex[line] >> 16;
         int start = lineIndex[line] & '\uffff';

         for(int pos = 0; pos < length; ++pos) {
            // Digits come out of textBuffer from the highest index down, which is reading order:
            // value 42 in a run of four gives '4', '2' and two 167 characters, which drawTextRun
            // skips.
            if(textChars[start + pos] == 126) {
               if(marker == markerIndex) {
                  replaced = 1;
                  if(chars == null) {
                     // A run shorter than the value keeps only its leading digits.
                     --used;
                     if(used >= 0) {
                        textChars[start + pos] = textBuffer[used];
                     } else {
                        textChars[start + pos] = 167;
                     }
                  } else if(used < count) {
                     textChars[start + pos] = chars[offset + used++];
                  } else {
                     textChars[start + pos] = 167;
                  }
               } else if(inMarker == 0) {
                  inMarker = 1;
               }
            } else {
               if(replaced != 0) {
                  return;
               }

               if(inMarker != 0) {
                  ++marker;
                  inMarker = 0;
               }
            }
         }

         if(replaced != 0) {
            return;
         }
      }
   }

   /**
    * Width or height 0 or below means the whole screen. The view is centred: a 240-pixel screen
    * and a 176-pixel view give centerX 32. resetBorders clears bits 0 to 3 of borderFlags.
    */
   public static void setViewSize(int width, int height, boolean resetBorders) {
      viewWidth = width <= 0?screenWidth:width;
      viewHeight = height <= 0?screenHeight:height;
      centerX = screenWidth - viewWidth >> 1;
      centerY = screenHeight - viewHeight >> 1;
      if(resetBorders) {
         borderFlags &= -16;
      }

   }

   /**
    * With centered, x and y are the size of the area to centre in: x = 240 and a visible width of
    * 176 give (240 - 176) >> 1 = 32. The draw position adds the view centring, the layout offset
    * and the layer offset in fields 19 and 20.
    */
   public static void drawLayer(int layer, Graphics g, int x, int y, boolean centered) {
      int base = layer * 23;
      if(centered) {
         x = x - layerState[base + 12] >> 1;
         y = y - layerState[base + 13] >> 1;
      }

      int drawX = x + (centerX + offsetX + layerState[base + 19]);
      int drawY = y + (centerY + offsetY + layerState[base + 20]);
      Renderer.drawLayer(tileMaps[layer],g,drawX,drawY);
   }

   /**
    * keyCode comes from Renderer.translateKey: a game action or a KEY_NUM digit. The corner digits
    * set two direction bits at once: KEY_NUM1 gives 2 | 8 = 10. KEY_NUM0 sets bit 7, which is the
    * sign bit of the byte. Releasing a key clears every bit it maps to, even if another held key
    * shares one.
    */
   static void setKeyBit(int keyCode, boolean pressed) {
      byte previous = keyState;
      int bits = 0;
      if(keyCode != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
         if(keyCode == Canvas.UP) {
            bits = 2;
         } else if(keyCode == Canvas.DOWN) {
            bits = 4;
         } else if(keyCode == Canvas.LEFT) {
            bits = 8;
         } else if(keyCode == Canvas.RIGHT) {
            bits = 16;
         } else if(keyCode == Canvas.KEY_NUM1) {
            bits = 10;
         } else if(keyCode == Canvas.KEY_NUM3) {
            bits = 18;
         } else if(keyCode == Canvas.KEY_NUM7) {
            bits = 12;
         } else if(keyCode == Canvas.KEY_NUM9) {
            bits = 20;
         } else if(keyCode == Canvas.KEY_NUM0) {
            bits = -128;
         }
      } else {
         // Fire and key 5 both set bit 1; on normal pages handleKey treats bit 1 or bit 4 as
         // confirm.
         bits = 1;
      }

      int combined;
      if(pressed) {
         keyPressed = true;
         lastKey = keyCode;
         combined = previous | bits;
      } else {
         combined = previous & ~bits;
      }

      byte next = (byte)combined;
      if(keyState != next) {
         keyState = next;
      }

   }

   /**
    * Fills the margin bars chosen by updateBorderFlags in one colour. Each bar covers its margin
    * plus borderSize or borderThickness pixels into the layout area; nothing is drawn when bits 4
    * to 7 are all clear.
    */
   public static void drawBorder(Graphics g, int color) {
      if((borderFlags & 240) != 0) {
         g.setColor(color);
         if((borderFlags & 128) != 0) {
            g.fillRect(centerX, centerY, offsetX + borderSize, viewHeight);
         }

         if((borderFlags & 32) != 0) {
            g.fillRect(centerX + offsetX + viewW - borderSize, centerY, viewWidth - viewW - offsetX + borderSize, viewHeight);
         }

         if((borderFlags & 16) != 0) {
            g.fillRect(centerX, centerY, viewWidth, offsetY + borderThickness);
         }

         if((borderFlags & 64) != 0) {
            g.fillRect(centerX, centerY + viewH + offsetY - borderThickness, viewWidth, viewHeight - viewH - offsetY + borderThickness);
         }
      }

   }

   /**
    * Repeats one frame of a horizontal strip image over a rectangle, frame f starting at f * tileW
    * in the image. The clip cuts the last row and column: a width of 50 with 16-pixel tiles draws
    * 4 columns, the last 2 pixels wide. The clip is then set to the full screen, replacing any
    * clip the caller had.
    */
   static void tileFill(Graphics g, int x, int y, int width, int height, ImageSet image, int frame, int tileW, int tileH) {
      int left = x + centerX;
      int top = y + centerY;
      int srcX = frame * tileW;
      g.clipRect(left, top, width, height);

      for(int rowY = top; rowY < top + height; rowY += tileH) {
         for(int colX = left; colX < left + width; colX += tileW) {
            Renderer.drawClipped(g,image,colX,rowY,Graphics.TOP | Graphics.LEFT,srcX,0,tileW,tileH,0);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Places the first image of the set in the view by anchor bits: 1 top, 4 bottom, both centre
    * vertically; 8 left, 2 right, both centre horizontally. With no bit for an axis, that
    * coordinate stays 0.
    */
   static void drawAligned(Graphics g, ImageSet image, byte anchor) {
      int width = image.images[0].getWidth();
      int height = image.images[0].getHeight();
      int x = 0;
      int y = 0;
      if((anchor & 5) == 5) {
         y = viewHeight - height >> 1;
      } else if((anchor & 1) != 0) {
         y = 0;
      } else if((anchor & 4) != 0) {
         y = viewHeight - height;
      }

      if((anchor & 10) == 10) {
         x = viewWidth - width >> 1;
      } else if((anchor & 8) != 0) {
         x = 0;
      } else if((anchor & 2) != 0) {
         x = viewWidth - width;
      }

      int drawX = x + centerX;
      int drawY = y + centerY;
      g.drawImage(image.images[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Little-endian counterparts of readInt and readShort.
    */
   static void writeInt(byte[] data, int pos, int value) {
      data[pos + 3] = (byte)(value >> 24 & 255);
      data[pos + 2] = (byte)(value >> 16 & 255);
      data[pos + 1] = (byte)(value >> 8 & 255);
      data[pos + 0] = (byte)(value & 255);
   }

   static void writeShort(byte[] data, int pos, short value) {
      data[pos + 1] = (byte)(value >> 8 & 255);
      data[pos + 0] = (byte)(value & 255);
   }

   /**
    * Stores the arrays themselves, so replaceMarkers and the drawing methods work on the caller's
    * arrays.
    */
   public static void setText(char[] chars, int[] lines) {
      textChars = chars;
      lineIndex = lines;
   }

   /**
    * Reads a tile map resource into a TileLayer and fills the layer's size fields. After a 4-byte
    * tag and 4 unread bytes the header gives columns, rows, flag bits per cell, options, tile
    * width and height and one extra byte; one tile byte per cell follows row by row, then a bit
    * stream of per-cell flags. Returns false only when the tag does not match.
    */
   private static boolean loadTileMap(int layer, int resourceId, ImageSet image) {
      int base = layer * 23;
      int index = layer;
      ByteReader reader = Renderer.openResource(resourceId);
      byte[] data = Renderer.readBytes(reader,Renderer.streamLength(reader));
      reader.data = null;
      if(readInt(data,0) != 1347174745) {
         return false;
      } else {
         int cols = data[8] & 255;
         int rows = data[9] & 255;
         byte flagBits = data[10];
         int options = data[11] & 255;
         int tileW = data[12] & 255;
         int tileH = data[13] & 255;
         int extra = data[14] & 255;
         int pos = 8 + 7;
         layerState[base + 18] = extra;
         // Option bit 0 stores tile sizes as powers of two: bytes 4 and 4 mean 16 by 16 pixels.
         if((options & 1) != 0) {
            tileW = 1 << tileW;
            tileH = 1 << tileH;
         }

         layerState[base + 1] = cols;
         layerState[base + 2] = rows;
         layerState[base + 6] = tileW;
         layerState[base + 7] = tileH;
         layerState[base + 3] = cols * rows;
         layerState[base + 4] = cols * tileW;
         layerState[base + 5] = rows * tileH;
         layerState[base + 14] = image.images[0].getWidth() / tileW;
         layerState[base + 16] = 0;
         layerState[base + 10] = 0;
         layerState[base + 11] = 0;
         tileMaps[index] = new TileLayer(cols,rows,image,tileW,tileH);
         int priorityMask;
         int skipMask;
         // Option bit 2 reads flag bits 1 and 2 as flips and moves the priority and skip bits to 4
         // and 8; without option bit 1 the skip bit is 1.
         if((options & 4) != 0) {
            layerState[base + 0] |= 4;
            priorityMask = 4;
            skipMask = 8;
         } else {
            priorityMask = 1;
            skipMask = 2;
         }

         if((options & 2) != 0) {
            layerState[base + 0] |= 2;
         } else {
            skipMask = 1;
         }

         Renderer.setBitData(data);
         // The flag bits start right after the tile bytes, at bit (15 + cols * rows) * 8.
         Renderer.setBitPosition(15 + cols * rows << 3);

         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               // Tile bytes are stored one lower than the index passed to Renderer.setTile.
               int tile = 1 + (data[pos++] & 255);
               int transform = 0;
               if(flagBits != 0) {
                  int tileFlags = Renderer.readBits(flagBits);
                  // With option bit 3, cells whose skip bit is set are not written; their tile
                  // byte and flag bits are already read, so both streams stay in step.
                  if((options & 8) != 0 && (tileFlags & skipMask) != 0) {
                     continue;
                  }

                  if((options & 4) != 0) {
                     if((tileFlags & 1) != 0) {
                        transform = 2;
                     }

                     if((tileFlags & 2) != 0) {
                        transform |= 1;
                     }
                  }

                  if((options & 2) != 0 && (tileFlags & priorityMask) != 0) {
                     transform |= 8;
                  }
               }

               Renderer.setTile(tileMaps[index],col,row,tile,transform,false);
            }
         }

         Renderer.setBitData(null);
         return true;
      }
   }

   /**
    * Draws the dialog box each frame and returns false once it is closed. Only state 34 draws
    * text: the current page, clamped to the last one, with the reveal raised by two characters per
    * call and a blinking mark at the bottom right while more pages follow. Bit 0 of flags, set by
    * handleKey and updateState on each change, is cleared here.
    */
   public static boolean drawMenu(Graphics g, int x, int y, int textX) {
      if(state == 35) {
         return false;
      } else {
         g.setColor(9961472);
         g.fillRect(centerX + x, centerY + y, viewWidth, menuHeight);
         drawGradient(g,x + 2,y + 2,menuWidth - 4,menuHeight - 4,4737080,0,16);
         setText(savedChars, savedLineIndex);
         if(state != 34) {
            return true;
         } else {
            flags &= -2;
            drawPanel(g,textX,y,currentPage >= pageTotal?pageTotal - 1:currentPage);
            if(revealLimit != 0) {
               revealLimit += 2;
            }

            // The mark is hidden on frames where frameCounter is a multiple of 20; its x is the
            // box's right edge minus its own advance and 2.
            if(currentPage < pageTotal - 1 && frameCounter % 20 != 0) {
               drawChar(g,'\u00b0',textX + menuWidth - drawChar(null,'\u00b0',0,0,fontIndex,-1) - 2,y + menuHeight - lineHeight,fontIndex,-1);
            }

            return true;
         }
      }
   }

   /**
    * Draws one frame from packed animation data whose image and rectangle references acquireSlot
    * has turned into cache slots, and returns true when frame is at or past the last one, after
    * clamping it. Each part is 7 bytes: image ref, rect ref, flags, x and y offset, rect index and
    * a layer number, and a part is drawn only if its layer bit is set in partMask.
    */
   static boolean drawFrame(Graphics g, int x, int y, int anim, int frame, int partMask, boolean useOffsets, int transform, byte[] data) {
      int animBase = 1 + ((data[0] & 255) << 1) + (anim << 2);
      int frameCount = data[animBase + 1] & 255;
      boolean lastFrame;
      if(frame >= frameCount - 1) {
         frame = frameCount - 1;
         lastFrame = true;
      } else {
         lastFrame = false;
      }

      int entry = animBase + 2 + (frame << 1);
      int frameBase = animBase + ((data[entry + 1] & 255) << 8) + (data[entry] & 255);
      int partCount = data[frameBase + 1] & 255;
      int part = frameBase + 4;
      // A frame with no parts draws nothing and leaves the bounds from the previous call.
      if(partCount != 0) {
         minX = Integer.MAX_VALUE;
         minY = Integer.MAX_VALUE;
         maxX = -1;
         maxY = -1;
         // These locals shadow the static originX and originY, which this method leaves alone.
         int originX = x + centerX;
         int originY = y + centerY;

         for(int index = 0; index < partCount; part += 7) {
            if((partMask & 1 << (data[part + 6] & 255)) != 0) {
               int imageRef = data[part + 0] & 255;
               int rectRef = data[part + 1] & 255;
               ImageSet image = (ImageSet)objectCache[data[1 + imageRef]];
               byte[] rects = (byte[])objectCache[data[1 + rectRef]];
               byte partFlags = data[part + 2];
               // Rectangles are 4 bytes each and stored halved, so each value is doubled.
               int rect = (data[part + 5] & 255) << 2;
               int srcX = (rects[rect] & 255) << 1;
               int srcY = (rects[rect + 1] & 255) << 1;
               int width = (rects[rect + 2] & 255) << 1;
               int height = (rects[rect + 3] & 255) << 1;
               int partTransform = 0;
               // Part flag 16 flips horizontally (transform 2) and 32 vertically (transform 1);
               // XOR with transform makes a flipped frame undo a part's own flip.
               if((partFlags & 16) != 0) {
                  partTransform = 2;
               }

               if((partFlags & 32) != 0) {
                  partTransform |= 1;
               }

               int drawTransform = partTransform ^ transform;
               int drawX = originX;
               int drawY = originY;
               if(useOffsets) {
                  int offX = data[part + 3] & 255;
                  int offY = data[part + 4] & 255;
                  // Flags 1 and 2 make the offsets negative.
                  if((partFlags & 1) != 0) {
                     offX = -offX;
                  }

                  if((partFlags & 2) != 0) {
                     offY = -offY;
                  }

                  // A horizontally flipped frame mirrors the part around the origin: offset 4 and
                  // width 10 put it at origin - 14 instead of origin + 4.
                  drawX = (transform & 2) != 0?drawX - (offX + width):drawX + offX;
                  drawY = (transform & 1) != 0?drawY - (offY + height):drawY + offY;
               }

               Renderer.drawClipped(g,image,drawX,drawY,Graphics.TOP | Graphics.LEFT,srcX,srcY,width,height,drawTransform);
               int mirrorY = 0;
               int mirrorX = 0;
               int totalW = width;
               int totalH = height;
               // mirrored copies next to the part
               if((partFlags & 64) != 0) {
                  if((transform & 2) != 0) {
                     mirrorX = (partFlags & 16) != 0?width:-width;
                  } else {
                     mirrorX = (partFlags & 16) != 0?-width:width;
                  }

                  totalW <<= 1;
                  Renderer.drawClipped(g,image,drawX + mirrorX,drawY,Graphics.TOP | Graphics.LEFT,srcX,srcY,width,height,drawTransform ^ 2);
               }

               if((partFlags & 128) != 0) {
                  if((transform & 1) != 0) {
                     mirrorY = (partFlags & 32) != 0?height:-height;
                  } else {
                     mirrorY = (partFlags & 32) != 0?-height:height;
                  }

                  totalH <<= 1;
                  Renderer.drawClipped(g,image,drawX,drawY + mirrorY,Graphics.TOP | Graphics.LEFT,srcX,srcY,width,height,drawTransform ^ 1);
               }

               if((partFlags & 192) == 192) {
                  Renderer.drawClipped(g,image,drawX + mirrorX,drawY + mirrorY,Graphics.TOP | Graphics.LEFT,srcX,srcY,width,height,drawTransform ^ 3);
               }

               // When the copy lies left of or above the part, the box starts at the copy.
               if(mirrorX < 0) {
                  drawX += mirrorX;
               }

               if(mirrorY < 0) {
                  drawY += mirrorY;
               }

               if(drawX < minX) {
                  minX = drawX;
               }

               if(drawY < minY) {
                  minY = drawY;
               }

               if(drawX + totalW > maxX) {
                  maxX = drawX + totalW;
               }

               if(drawY + totalH > maxY) {
                  maxY = drawY + totalH;
               }
            }

            ++index;
         }

         // From here maxX and maxY hold width and height, not right and bottom edges.
         maxX -= minX;
         maxY -= minY;
      }

      return lastFrame;
   }

   /**
    * Reads a row-major bit grid starting at byte offset, most significant bit first: with rows of
    * 10 bits, row 1 column 3 is bit 13, in byte offset + 1 under mask 1 << 2.
    */
   static boolean isBitSet(byte[] bits, int row, int col, int rowLength, int offset) {
      int index = row * rowLength + col;
      return (bits[offset + (index >> 3)] & 1 << 7 - index % 8) != 0;
   }

   /**
    * Loads text resource resourceBase * 174 + index, turns its bytes into characters, splits it
    * into lines and returns the line count. textChars and lineIndex are replaced, which is why the
    * panel keeps its own copies in savedChars and savedLineIndex.
    */
   public static int loadText(int index) {
      ByteReader reader = Renderer.openResource(resourceBase * 174 + index);
      byte[] data = Renderer.readBytes(reader,Renderer.streamLength(reader));
      reader.data = null;
      textChars = toCharArray(data,data.length);
      return splitLines();
   }

   /**
    * Sums the glyph advances of one line in pixels; '@' and its icon letter add nothing, and a
    * line past the end or missing text gives 0.
    */
   public static int measureText(int font, int line) {
      int width;
      if(textChars != null && line < lineIndex.length) {
         int length = lineIndex[line] >> 16;
         int start = lineIndex[line] & '\uffff';
         byte[] glyphs = (byte[])fontData[font];
         width = 0;

         for(int pos = 0; pos < length; ++pos) {
            int code = textChars[start + pos] & 255;
            if(code == 64) {
               ++pos;
               if(iconImage != null) {
                  width += 0;
               }
            } else {
               byte advance = glyphs[4 + code * 2 + 1];
               if(advance != 0) {
                  width += advance;
               }
            }
         }
      } else {
         width = 0;
      }

      return width;
   }

   /**
    * Returns the cache slot holding resource id, loading it first when no slot has the same key.
    * The key is id in the low 16 bits with palette above, or id alone for a negative palette. type
    * picks what is stored: 0 an image set, 1 an image set recoloured with the palette, 3 animation
    * data, 4 an open reader, 5 a palette; any other type returns -1 and stores nothing.
    */
   public static int acquireSlot(int id, int palette, int type) {
      int key = palette < 0?id & '\uffff':(palette << 16) + (id & '\uffff');

      int slot;
      for(slot = 0; slot < idKeys.length; ++slot) {
         if(idKeys[slot] == key && objectCache[slot] != null) {
            return slot;
         }
      }

      // Because a cache hit returns above, type 3 data is rewritten only on its first load.
      slot = findFreeSlot();
      switch(type) {
      case 0:
         objectCache[slot] = Renderer.loadImages(id);
         break;
      case 1: {
         ImageSet image = Renderer.loadImages(id);
         // The source set is released once the recoloured copy exists.
         objectCache[slot] = Renderer.recolorImages(image,loadPalette(palette),-1);
         Renderer.releaseImages(image);
         break;
      }
      case 3: {
         ByteReader reader = Renderer.openResource(id);
         byte[] data = Renderer.readBytes(reader,Renderer.streamLength(reader));
         reader.data = null;
         // objectCache[slot] is filled before the loops, so findFreeSlot cannot hand this slot to
         // a referenced image or table.
         objectCache[slot] = data;
         idKeys[slot] = key;
         // The table after byte 0 holds refCount pairs: an image byte, whose low 7 bits plus 32
         // give the image id and whose bit 128 asks for the palette, and a frame data byte, which
         // plus 437 gives the resource id. Both bytes are overwritten in place with cache slot
         // numbers. drawFrame and releaseSlot read them back as signed bytes, so only slots 0 to
         // 127 keep their number.
         int refCount = data[0] & 255;

         // replace image references with cache slots
         for(int pos = 1; pos < 1 + refCount * 2; pos += 2) {
            int imageId = 32 + (data[pos] & 127);
            int imagePalette;
            if((data[pos] & 128) != 0) {
               imagePalette = palette;
            } else {
               imagePalette = -1;
            }

            // Images already cached under the same key are reused; the key carries the palette
            // only when the reference's palette bit is set.
            int imageSlot = findSlot(imageId,imagePalette);
            if(imageSlot == -1) {
               imageSlot = findFreeSlot();
               ImageSet image = Renderer.loadImages(imageId);
               if((data[pos] & 128) != 0 && palette != -1) {
                  objectCache[imageSlot] = Renderer.recolorImages(image,loadPalette(palette),-1);
                  Renderer.releaseImages(image);
               } else {
                  objectCache[imageSlot] = image;
               }

               idKeys[imageSlot] = imagePalette < 0?imageId & '\uffff':(imagePalette << 16) + (imageId & '\uffff');
            }

            data[pos] = (byte)imageSlot;
         }

         // replace frame data references with cache slots
         for(int pos = 1; pos < 1 + refCount * 2; pos += 2) {
            // Rectangle tables carry no palette, so their key is the id alone.
            int dataId = 437 + (data[pos + 1] & 255);
            int dataSlot = findSlot(dataId,-1);
            if(dataSlot == -1) {
               dataSlot = findFreeSlot();
               objectCache[dataSlot] = loadRectData(dataId);
               idKeys[dataSlot] = dataId & '\uffff';
            }

            data[pos + 1] = (byte)dataSlot;
         }

         return slot;
      }
      case 4:
         objectCache[slot] = Renderer.openResource(id);
         break;
      case 5:
         objectCache[slot] = loadPalette(id);
         break;
      default:
         return -1;
      }

      idKeys[slot] = key;
      return slot;
   }

   static int checkCollision(int layer, int x, int y, boolean solidOnly) {
      // A set bit means blocked, and open cells clear theirs: 16 for the cell itself, 1 above, 4
      // below, 2 to the right and 8 to the left, so -1 means all five are blocked. Kind 0 is
      // always open, kind 3 is open only with solidOnly, and cells outside the grid always block.
      // An open centre and left cell give -1 & ~16 & ~8 = -25.
      int result = -1;
      int base = 23 * layer;
      int cols = layerState[base + 1];
      int rows = layerState[base + 2];
      int col = (x >> 8) / layerState[base + 6];
      int row = (y >> 8) / layerState[base + 7];
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         int tile = tileGrid[row * cols + col] & 3;
         if(tile == 0 || tile == 3 && solidOnly) {
            result = -17;
         }
      }

      // The probes move up one row, down two, back one and right one, then left two, so one bounds
      // test covers each neighbour.
      --row;
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         int tile = tileGrid[row * cols + col] & 3;
         if(tile == 0 || tile == 3 && solidOnly) {
            result &= -2;
         }
      }

      row += 2;
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         int tile = tileGrid[row * cols + col] & 3;
         if(tile == 0 || tile == 3 && solidOnly) {
            result &= -5;
         }
      }

      --row;
      ++col;
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         int tile = tileGrid[row * cols + col] & 3;
         if(tile == 0 || tile == 3 && solidOnly) {
            result &= -3;
         }
      }

      col -= 2;
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         int tile = tileGrid[row * cols + col] & 3;
         if(tile == 0 || tile == 3 && solidOnly) {
            result &= -9;
         }
      }

      return result;
   }

   private static int drawPanel(Graphics g, int x, int y, int page) {
      int choiceCount = 0;
      int choice = 0;
      int selection = 0;
      int lines;
      int firstLine;
      // a text starting with "@z" describes a question with answers
      if((choiceState & 16777216) == 0 && lineIndex[0] >> 16 >= 7 && textChars[0] == 64 && (textChars[1] | 32) == 122) {
         // Header letters are read case-insensitively with a = 0: character 2 gives the line count
         // of the first reply, 3 of the second, 4 of the intro and 5 the number of choices.
         int firstReply = (textChars[2] | 32) - 97;
         int secondReply = (textChars[3] | 32) - 97;
         lines = (textChars[4] | 32) - 97;
         choiceCount = (textChars[5] | 32) - 97;
         // choiceState packs the choice count in bits 0 to 7, the current choice in bits 8 to 15
         // and the selected answer in bits 16 to 23. Bit 24 turns off the header handling.
         choice = choiceState >> 8 & 255;
         selection = choiceState >> 16 & 255;
         // A question without intro lines starts at choice 1 at once.
         if(choice == 0 && lines == 0) {
            ++choice;
            // Flag 16 makes the initial selection 0, the left answer; otherwise it is 1.
            choiceState = ((flags & 16) != 0?0:1) << 16 | (choice & 255) << 8 | choiceCount & 255;
         }

         if(choice == 0) {
            firstLine = 3 + firstReply + secondReply;
            choiceState = ((flags & 16) != 0?0:1) << 16 | choiceCount;
         } else {
            if(choice > choiceCount) {
               return -1;
            }

            // Choice c starts c - 1 lines after the intro; its line count is the letter at 6 + c
            // when the header is long enough, else 1.
            firstLine = 3 + lines + firstReply + secondReply + (choice - 1);
            if(4 + choice < lineIndex[0] >> 16) {
               lines = (textChars[6 + choice] | 32) - 97;
            } else {
               lines = 1;
            }
         }
      } else if(startLine == -1) {
         firstLine = 0;
         lines = -1;
      } else {
         firstLine = startLine;
         lines = 1;
      }

      int bottom = drawTextPage(g,x + 5,y + 5,page,menuWidth - 10,firstLine,lines);
      if(g != null && choiceCount != 0 && choice > 0 && currentPage >= pageTotal - 1) {
         int arrowSpace = drawChar(null,'\u00b1',0,0,iconFont,-1) * 2;
         int rightWidth = measureText(fontIndex, 2);
         // The answer row sits halfway between the end of the text and the box's last row.
         bottom += y + menuHeight - lineHeight - 1 - bottom >> 1;
         if(selection == 0) {
            drawChar(g,'\u00b1',x + 8 + (Renderer.sin(frameCounter * 32) * 3 >> 16),bottom,iconFont,-1);
         }

         drawTextRun(g,textChars,lineIndex[1] & '\uffff',lineIndex[1] >> 16,x + 8 + arrowSpace,bottom,fontIndex);
         if(selection == 1) {
            drawChar(g,'\u00b1',x + menuWidth - rightWidth - arrowSpace - 8 + (Renderer.sin(frameCounter * 32) * 3 >> 16),bottom,iconFont,-1);
         }

         drawTextRun(g,textChars,lineIndex[2] & '\uffff',lineIndex[2] >> 16,x + menuWidth - rightWidth - 8,bottom,fontIndex);
         flags |= 128;
      } else {
         flags &= -129;
      }

      return bottom;
   }

   /**
    * Splits the lines into pages of 3 wrapped rows. Only targetPage is drawn, and drawing stops
    * after it. Without g, the method returns the page count, which drawPanel and updateState use
    * as pageTotal. With g, it returns the y below the last drawn row.
    */
   private static int drawTextPage(Graphics g, int x, int y, int targetPage, int width, int line, int lines) {
      int pageEnded = 0;
      int clipped = 0;
      // lines -1 runs through the last line of the text.
      int lastLine = lines == -1?-1:line + lines - 1;
      if(g != null) {
         prevColor = lastColor;
      }

      byte[] glyphs = (byte[])fontData[fontIndex];
      charCount = 0;
      // drawTextRun stops drawing glyphs once charCount reaches revealLimit, and 0 means no limit.
      // drawMenu raises it by 2 per call, so two more characters show each frame.
      charLimit = revealLimit;
      int page = 0;
      int forceBreak = 0;
      int rowInPage = 0;

      do {
         int length = lineIndex[line] >> 16;
         int lineStart = lineIndex[line] & '\uffff';
         int start = 0;
         int breakPos = 0;
         // A non-zero shownLineMask shows only lines whose bit is set; all other lines are skipped
         // whole.
         if(shownLineMask != 0 && (shownLineMask & 1 << line) == 0) {
            start = length;
         }

         // An empty line makes no row and takes no space on the page.
         while(start < length) {
            pageEnded = 0;
            int rowWidth = 0;
            int pos = start;
            breakPos = -1;

            while(pos < length) {
               if(textChars[lineStart + pos] == 64) {
                  // '@' followed by a colour letter, only at the top of a page
                  ++pos;
                  if(rowWidth < width) {
                     rowWidth += 0;
                     // A colour code at the top of a page sets lastColor and is skipped.
                     // Elsewhere, while the row has room, it ends the page without consuming the
                     // row, so the same row, code included, opens the next page.
                     if(rowInPage == 0) {
                        if(g != null) {
                           lastColor = (textChars[lineStart + pos] | 32) - 97;
                        }

                        ++pos;
                        continue;
                     }

                     forceBreak = 1;
                  }

                  break;
               }

               if(textChars[lineStart + pos] == 32) {
                  breakPos = pos - 1;
               }

               int advance = glyphs[4 + ((textChars[lineStart + pos] & 255) << 1) + 1] & 255;
               // Advances are read unsigned here, and the row stays strictly narrower than width.
               if(rowWidth + advance >= width) {
                  break;
               }

               rowWidth += advance;
               ++pos;
            }

            if(pos >= length) {
               breakPos = length - 1;
            } else if(breakPos < start) {
               // No space in the row: it breaks before the glyph that does not fit.
               breakPos = pos - 1;
            }

            if(forceBreak == 0) {
               if(g != null && page == targetPage) {
                  drawTextRun(g,textChars,lineStart + start,breakPos - start + 1,x,y,fontIndex);
                  if(textClipped) {
                     clipped = 1;
                  }

                  y += lineHeight + 1;
               }

               // Adding 2 steps past the last drawn character and the space after it; a row broken
               // inside a word goes on from the next character.
               start = breakPos + (textChars[lineStart + breakPos + 1] == 32?2:1);
            }

            // A page holds 3 rows.
            ++rowInPage;
            if(rowInPage < 3 && forceBreak == 0) {
               continue;
            }

            rowInPage = 0;
            forceBreak = 0;
            ++page;
            pageEnded = 1;
            if(g != null && page > targetPage) {
               break;
            }
         }

         if(g != null && page > targetPage) {
            break;
         }

         ++line;
      } while(lastLine == -1 && line < lineIndex.length || lastLine != -1 && line <= lastLine);

      // A draw that showed every character ends the reveal; handleKey then reads revealLimit 0 as
      // a request to turn the page.
      if(g != null && clipped == 0) {
         revealLimit = 0;
      }

      // A last page cut short still counts: 4 rows end page 1 after row 3, and the single row left
      // makes page 2 here.
      if(pageEnded == 0) {
         ++page;
      }

      charCount = 0;
      charLimit = 0;
      // Bit 64 of flags marks that the colour set on the drawn page differs from the one before
      // the draw.
      if(g != null && prevColor != -1 && prevColor != lastColor) {
         flags |= 64;
      }

      return g == null?page:y;
   }

   /**
    * Little-endian and signed: bytes 255, 255 give -1.
    */
   static short readShort(byte[] data, int pos) {
      return (short)(((data[pos + 1] & 255) << 8) + (data[pos] & 255));
   }

   /**
    * Needs allocate to have run, since releaseFonts walks fontImages.
    */
   static void release() {
      releaseFonts(-1);
      fontImages = null;
      fontData = null;
      textBuffer = null;
      if(iconImage != null) {
         Renderer.releaseImages(iconImage);
         iconImage = null;
      }

      clearText();
   }

   /**
    * Fills height in steps bands blending from fromColor toward toColor, 255 / steps more per
    * band, then fills the leftover rows with the next blend. drawMenu passes height 34 and 16
    * steps: 16 bands of 2 pixels at blends 0 to 225, then 2 rows at 240, so toColor itself is
    * never reached. When height is below steps, one fill at blend 0 covers the whole box.
    */
   private static void drawGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int steps) {
      int bandHeight = height / steps;
      int filled = bandHeight * steps;
      int blendStep = 255 / steps;
      int left = x + centerX;
      int top = y + centerY;
      int blend = 0;

      for(int offset = 0; offset < filled; offset += bandHeight) {
         g.setColor(blendColor(fromColor, toColor, blend));
         g.fillRect(left, top + offset, width, bandHeight);
         blend += blendStep;
      }

      int rest = height - filled;

      while(filled < height) {
         g.setColor(blendColor(fromColor, toColor, blend));
         g.fillRect(left, top + filled, width, rest);
         filled += rest;
      }

   }

   /**
    * Sets the bit isBitSet reads, with the same layout.
    */
   static void setBit(byte[] bits, int row, int col, int rowLength, int offset) {
      int index = row * rowLength + col;
      int pos = offset + (index >> 3);
      bits[pos] = (byte)(bits[pos] | 1 << 7 - index % 8);
   }

   /**
    * Loads a map one chunk per call and returns true while more follow; false means the end tag
    * was reached or loading failed, and dataBuffer is dropped. The first call reads the resource,
    * checks its tag and allocates the per-layer arrays, and later calls resume from readPos. A
    * layer chunk loads a tileset, optional palette, offsets, anchor, tile map and shapes and takes
    * the next layer index; other chunks are skipped by their length.
    */
   public static boolean loadMapChunk(int resourceId, int reserved, int paletteId, int shadeMode) {
      int ownsImage = 0;
      int layer;
      int pos;
      if(dataBuffer == null) {
         dataOffsetA = -1;
         mapEventId = -1;
         ByteReader reader = Renderer.openResource(resourceId);
         if(reader == null) {
            return false;
         }

         dataBuffer = Renderer.readBytes(reader,Renderer.streamLength(reader));
         reader.data = null;
         layer = 0;
         readPos = 0;
         if(readInt(dataBuffer,0) != 1280920903) {
            dataBuffer = null;
            return false;
         }

         // Header flag 1 adds a short at byte 10 and flag 2 a byte after it.
         int mapFlags = dataBuffer[8] & 255;
         layerCount = dataBuffer[9] & 255;
         pos = 10;
         if((mapFlags & 1) != 0) {
            dataOffsetA = readShort(dataBuffer,10);
            pos += 2;
         }

         if((mapFlags & 2) != 0) {
            mapEventId = dataBuffer[pos++] & 255;
         }

         if(layerCount == 0) {
            dataBuffer = null;
            return false;
         }

         tileMaps = new TileLayer[layerCount];
         layerImages = new ImageSet[layerCount * 2];
         layerState = new int[layerCount * 23];
      } else {
         pos = readPos & '\uffff';
         layer = readPos >> 16;
      }

      int tag = readInt(dataBuffer, pos);
      if(tag == 1162757152) {
         dataBuffer = null;
         return false;
      } else {
         int next;
         if(tag == 1279351122) {
            // layer chunk
            int chunkEnd = pos + readInt(dataBuffer, pos + 4);
            pos += 8;
            byte[] palette = null;
            int layerFlags = dataBuffer[pos++] & 255;
            short tileMapId = readShort(dataBuffer,pos);
            pos += 2;
            layerState[layer * 23 + 22] = tileMapId - 88;
            int imageId = dataBuffer[pos++] & 255;
            ImageSet image = Renderer.loadImages(imageId);
            byte[] colors;
            // Layer flag bit 0 means a palette id short follows; a paletteId argument other than
            // -1 overrides it, and the stored short is still stepped over.
            if((layerFlags & 1) == 0 && paletteId == -1) {
               layerImages[layer * 2] = image;
               colors = Renderer.getPalette(layerImages[layer * 2]);
            } else {
               int paletteResource = paletteId != -1?paletteId:readShort(dataBuffer,pos);
               if((layerFlags & 1) != 0) {
                  pos += 2;
               }

               palette = loadPalette(paletteResource);
               layerImages[layer * 2] = Renderer.recolorImages(image,palette,-1);
               ownsImage = 1;
               colors = palette;
            }

            // firstPaletteColor is shared, so the last layer loaded sets it.
            firstPaletteColor = Renderer.readRgb(colors,0);
            layerState[layer * 23 + 19] = readShort(dataBuffer,pos);
            pos += 2;
            layerState[layer * 23 + 20] = readShort(dataBuffer,pos);
            pos += 2;
            layerState[layer * 23 + 21] = dataBuffer[pos] & 255;
            next = pos + 1;
            // loadTileMap sets bit 2 of field 0, so the shaded copy below has to be made
            // after it. The source image may be released only after that copy.
            if(!loadTileMap(layer,tileMapId,layerImages[layer * 2])) {
               releaseAll();
               dataBuffer = null;
               return false;
            }

            if((layerState[layer * 23 + 0] & 2) != 0) {
               byte[] shade = palette == null?Renderer.getPalette(image):palette;
               // The shaded copy uses the palette loaded for the main image, or the image's own
               // palette when none was loaded.
               layerImages[layer * 2 + 1] = Renderer.recolorImages(image,shade,shadeMode);
            }

            if(ownsImage != 0) {
               Renderer.releaseImages(image);
            }

            layerState[layer * 23 + 17] = imageId;

            // Shape chunks inside the layer go to parseShapes; every other sub-chunk is stepped
            // over by its length.
            while(next < chunkEnd) {
               if(readInt(dataBuffer, next) == 1515146821) {
                  next = parseShapes(layer, dataBuffer, next);
               } else if(readInt(dataBuffer, next) == 1346458696) {
                  next += readInt(dataBuffer, next + 4);
               } else {
                  next += readInt(dataBuffer, next + 4);
               }
            }

            ++layer;
         } else {
            next = pos + readInt(dataBuffer,pos + 4);
         }

         // readPos keeps only the low 16 bits of the offset, so chunks have to start below 65536.
         readPos = layer << 16 | next & '\uffff';
         return true;
      }
   }

   /**
    * Glyph height from byte 2 of the font table; text rows add 1 pixel to it.
    */
   public static int getFontLineHeight(int font) {
      return ((byte[])fontData[font])[2];
   }

   /**
    * Returns the kind bits of the cell at an 8.8 position, or 1 outside the grid, the kind
    * loadTiles gives uncovered cells.
    */
   static int getTileValue(int layer, int x, int y) {
      int base = 23 * layer;
      int col = (x >> 8) / layerState[base + 6];
      int row = (y >> 8) / layerState[base + 7];
      return col >= 0 && col < layerState[base + 1] && row >= 0 && row < layerState[base + 2]?tileGrid[row * layerState[base + 1] + col] & 3:1;
   }

   /**
    * Tests a box in 8.8 units against every shape and keeps the first shape of each kind it
    * overlaps: exitHit and eventHit pack the shape index above its id, terrainHit holds the id
    * alone. Touching edges count as overlap. Returns how many kinds were hit, 0 to 3.
    */
   static int countHits(int left, int top, int right, int bottom) {
      int boxLeft = left >> 8;
      int boxRight = right >> 8;
      int boxTop = top >> 8;
      int boxBottom = bottom >> 8;
      int pos = 0;
      int index = 0;
      exitHit = -1;
      terrainHit = -1;
      eventHit = -1;
      int hits = 0;

      while(index < shapeCount) {
         int type = shapeData[pos] & 57344;
         // Types 0, 8192, 32768 and 57344 are stepped over; other types are compared, but only
         // 16384, 24576 and 40960 record a hit.
         if(type != 0 && type != 8192 && type != 57344 && type != 32768) {
            int id = shapeData[pos++] & 8191;
            short shapeLeft = shapeData[pos++];
            short shapeTop = shapeData[pos++];
            short shapeRight = shapeData[pos++];
            short shapeBottom = shapeData[pos++];
            if(boxRight >= shapeLeft && boxBottom >= shapeTop && boxLeft <= shapeRight && boxTop <= shapeBottom) {
               switch(type) {
               case 16384:
                  // Exit shapes whose id has bit 4096 set are ignored.
                  if(exitHit == -1 && (id & 4096) == 0) {
                     exitHit = (index & 65535) << 16 | (id & 65535);
                     ++hits;
                  }
                  break;
               case 24576:
                  if(terrainHit == -1) {
                     terrainHit = id;
                     ++hits;
                  }
                  break;
               case 40960:
                  if(eventHit == -1) {
                     eventHit = index << 16 | id & 65535;
                     ++hits;
                  }
               }
            }

            ++index;
            continue;
         }

         pos += 5;
         ++index;
      }

      return hits;
   }

   public static void clearText() {
      textChars = null;
      lineIndex = null;
   }

   /**
    * Frees slot and returns true, or returns false for a negative slot. For animation data (type
    * 3) it also frees the images and tables it references, but only those in slots numbered above
    * its own.
    */
   public static boolean releaseSlot(int slot, int type) {
      if(slot < 0) {
         return false;
      } else {
         if(type == 0 || type == 1) {
            Renderer.releaseImages((ImageSet)objectCache[slot]);
         } else if(type == 4) {
            ((ByteReader)objectCache[slot]).data = null;
         } else if(type == 3) {
            byte[] data = (byte[])objectCache[slot];
            int end = 1 + (data[0] & 255) * 2;

            for(int pos = 1; pos < end; pos += 2) {
               byte imageSlot = data[pos];
               byte dataSlot = data[pos + 1];
               if(imageSlot > slot) {
                  Renderer.releaseImages((ImageSet)objectCache[imageSlot]);
                  idKeys[imageSlot] = -1;
                  objectCache[imageSlot] = null;
               }

               if(dataSlot > slot) {
                  idKeys[dataSlot] = -1;
                  objectCache[dataSlot] = null;
               }
            }
         }

         idKeys[slot] = -1;
         objectCache[slot] = null;
         return true;
      }
   }

   /**
    * Copies bytes 1 to length - 1 into characters 0 to length - 2, and the last two entries stay 0
    * to end the text for splitLines: for length 5, bytes 1 to 4 become characters 0 to 3.
    */
   private static char[] toCharArray(byte[] data, int length) {
      // the first byte is skipped
      int source = 1;
      char[] chars = new char[length + 1];

      for(int index = 0; index < length - 1; ++index) {
         chars[index] = (char)(data[source++] & 255);
      }

      chars[length] = 0;
      return chars;
   }

   public static int splitLines() {
      lineIndex = null;
      if(textChars != null) {
         int length = textChars.length;
         int pos = 0;
         int lines = 0;

         while(pos < length) {
            char ch = textChars[pos++];
            if(ch == 0 || pos >= length) {
               ++lines;
               break;
            }

            if(ch == 10) {
               ++lines;
            }
         }

         if(lines > 0) {
            // each entry holds the line length in the high and its start in the low 16 bits
            lineIndex = new int[lines];
            int current = 0;
            pos = 0;
            lineIndex[0] = 0;

            while(pos < length) {
               char ch = textChars[pos++];
               if(ch != 10 && ch != 0 && pos < length) {
                  continue;
               }

               // pos is one past the ending character, so the length leaves it out.
               lineIndex[current] |= pos - lineIndex[current] - 1 << 16;
               ++current;
               if(current < lines) {
                  lineIndex[current] = pos;
               }

               if(ch == 0) {
                  return lines;
               }
            }
         }

         return lines;
      } else {
         return 0;
      }
   }

   /**
    * Converts a map x in pixels to a view x for this layer: layout offset plus layer offset minus
    * scroll. Offsets 0 and 8, scroll 100 and x 150 give 58.
    */
   static int getSpriteX(int layer, int x) {
      return offsetX + layerState[23 * layer + 19] + x - layerState[23 * layer + 10];
   }

   private static int blendColor(int from, int to, int amount) {
      if(amount < 0) {
         amount = 0;
      } else if(amount > 256) {
         amount = 256;
      }

      return ((from >> 16 & 255) * (256 - amount) >> 8) + ((to >> 16 & 255) * amount >> 8) << 16 | ((from >> 8 & 255) * (256 - amount) >> 8) + ((to >> 8 & 255) * amount >> 8) << 8 | ((from & 255) * (256 - amount) >> 8) + ((to & 255) * amount >> 8);
   }

   /**
    * Acts only while pages are shown. With an active choice, left alone selects answer 0, right
    * alone selects 1 and fire turns the page; the tests compare the whole keyState, so a diagonal
    * selects nothing. Otherwise fire or down first completes the reveal and a second press turns
    * the page. keyCode -6 closes the panel.
    */
   public static void handleKey(int keyCode) {
      if(state == 34) {
         int choiceCount = choiceState & 255;
         int choice = choiceState >> 8 & 255;
         if(choiceState != 0 && choiceState != 16777216 && choiceCount != 0 && choice > 0) {
            if(keyState == 8) {
               choiceState &= 65535;
               flags |= 1;
            } else if(keyState == 16) {
               choiceState = 65536 | choiceState & '\uffff';
               flags |= 1;
            } else if((keyState & 1) != 0) {
               ++currentPage;
               flags |= 1;
            }
         } else if((keyState & 5) != 0) {
            if(revealLimit != 0) {
               revealLimit = 0;
            } else {
               revealLimit = 1;
               ++currentPage;
            }

            flags |= 1;
         } else if(keyCode == -6) {
            currentPage = pageTotal;
            state = 35;
         }
      }

   }

   static int getSpriteY(int layer, int y) {
      return offsetY + layerState[23 * layer + 20] + y - layerState[23 * layer + 11];
   }

   /**
    * Has to run before acquireSlot, findSlot or releaseSlot; every slot starts free.
    */
   public static void initSlots(int count) {
      idKeys = new int[count];
      objectCache = new Object[count];

      for(int slot = 0; slot < count; ++slot) {
         idKeys[slot] = -1;
         objectCache[slot] = null;
      }

   }

   /**
    * Advances the dialog one step per call and returns true once the panel has closed. State 34
    * checks, after the last page, whether a choice follows, and state 33 applies pendingAction.
    */
   public static boolean updateState() {
      setText(savedChars, savedLineIndex);
      switch(state) {
      case 30:
         loadText(textId);
         savedChars = textChars;
         savedLineIndex = lineIndex;
         choiceState = 0;
         currentPage = 0;
         // The page count comes from drawPanel without Graphics.
         pageTotal = drawPanel(null,0,0,0);
         flags |= 1;
         state = 31;
         break;
      case 32:
         state = 34;
         break;
      case 33:
         if(pendingAction != 0) {
            int choiceCount = choiceState & 255;
            int choice = choiceState >> 8 & 255;
            int firstReply = (textChars[2] | 32) - 97;
            int secondReply = (textChars[3] | 32) - 97;
            // Action 1, or a question without replies, closes the panel.
            if(pendingAction != 1 && (firstReply != 0 || secondReply != 0)) {
               if(pendingAction == 2) {
                  ++choice;
                  choiceState = ((flags & 16) != 0?0:1) << 16 | (choice & 255) << 8 | choiceCount & 255;
               } else {
                  choiceState = 16777216;
                  if(pendingAction == 3 && firstReply > 0) {
                     startLine = 3;
                  } else if(pendingAction == 4 && secondReply > 0) {
                     startLine = 3 + firstReply;
                  } else {
                     state = 35;
                  }
               }

               pageTotal = drawPanel(null,0,0,0);
               currentPage = 0;
               flags |= 1;
               state = 34;
               pendingAction = 0;
               break;
            }

            state = 35;
         }
         break;
      case 34:
         if(currentPage >= pageTotal) {
            int choiceCount = choiceState & 255;
            if(choiceCount != 0) {
               int choice = choiceState >> 8 & 255;
               if(choice <= choiceCount) {
                  // After the intro pages, choice 1 starts with a fresh page count; after a
                  // choice's pages the state waits in 33 for pendingAction.
                  if(choice == 0) {
                     ++choice;
                     choiceState = ((flags & 16) != 0?0:1) << 16 | (choice & 255) << 8 | choiceCount & 255;
                     pageTotal = drawPanel(null,0,0,0);
                     currentPage = 0;
                     flags |= 1;
                     break;
                  }

                  state = 33;
                  break;
               }
            }

            state = 35;
         }
         break;
      case 35:
         // Closing drops the panel text and line mask.
         resetLayout();
         return true;
      }

      return false;
   }

   /**
    * 8.8 in and out, like getSpriteX applied to the whole-pixel part, so the fraction of x is
    * dropped.
    */
   static int toScreenX(int layer, int x) {
      return offsetX + layerState[23 * layer + 19] + (x >> 8) - layerState[23 * layer + 10] << 8;
   }

   public static Object getSlot(int slot) {
      return objectCache[slot];
   }

   /**
    * Drops both cache arrays; initSlots has to run again before acquireSlot.
    */
   public static void clearSlots() {
      idKeys = null;
      if(objectCache != null) {
         for(int slot = 0; slot < objectCache.length; ++slot) {
            objectCache[slot] = null;
         }
      }

      objectCache = null;
   }

   static int toScreenY(int layer, int y) {
      return offsetY + layerState[23 * layer + 20] + (y >> 8) - layerState[23 * layer + 11] << 8;
   }

   public static void resetState() {
      layerState = null;
      tileMaps = null;
      layerImages = null;
      dataBuffer = null;
      shapeData = null;
      tileGrid = null;
      layerCount = 0;
      shapeCount = 0;
      readPos = 0;
      exitHit = -1;
      terrainHit = -1;
      eventHit = -1;
      dataOffsetA = -1;
      mapEventId = -1;
   }

   /**
    * After Renderer.skipHeader, a 4-byte little-endian length precedes the data.
    */
   public static byte[] loadBytes(int resourceId) {
      ByteReader reader = Renderer.openResource(resourceId);
      Renderer.skipHeader(reader);
      int length = reader.data[reader.position++] & 255;
      length += (reader.data[reader.position++] & 255) << 8;
      length += (reader.data[reader.position++] & 255) << 16;
      length += (reader.data[reader.position++] & 255) << 24;
      byte[] data = Renderer.readBytes(reader,length);
      reader.data = null;
      return data;
   }

   /**
    * Centre of the tile under x, in 8.8: with 16-pixel tiles, 37 pixels gives 2 * 16 + 8 = 40.
    */
   static int snapToTileX(int layer, int x) {
      int tileW = layerState[23 * layer + 6];
      return (x >> 8) / tileW * tileW + (tileW >> 1) << 8;
   }

   public static void tick() {
      releaseAll();
   }

   /**
    * Little-endian 16-bit values after a 4-byte count; values from 32768 up come out negative.
    */
   public static short[] loadShorts(int resourceId) {
      ByteReader reader = Renderer.openResource(resourceId);
      Renderer.skipHeader(reader);
      int count = reader.data[reader.position++] & 255;
      count += (reader.data[reader.position++] & 255) << 8;
      count += (reader.data[reader.position++] & 255) << 16;
      count += (reader.data[reader.position++] & 255) << 24;
      short[] values = new short[count];

      for(int index = 0; index < count; ++index) {
         values[index] = (short)(reader.data[reader.position++] & 255);
         values[index] = (short)(values[index] + (short)((reader.data[reader.position++] & 255) << 8));
      }

      reader.data = null;
      return values;
   }

   static int snapToTileY(int layer, int y) {
      int tileH = layerState[23 * layer + 7];
      return (y >> 8) / tileH * tileH + (tileH >> 1) << 8;
   }

   /**
    * Releases layer images and tile layers and clears the collision grid, shapes and map buffer;
    * loadMapChunk calls it when a tile map fails to load.
    */
   public static void releaseAll() {
      shapeData = null;
      shapeCount = 0;
      dataBuffer = null;
      tileGrid = null;
      if(tmpObjects != null) {
         for(int index = 0; index < tmpObjects.length; ++index) {
            tmpObjects[index] = null;
         }
      }

      tmpObjects = null;
      if(layerImages != null) {
         for(int index = 0; index < layerImages.length; index += 2) {
            for(int variant = 0; variant < 2; ++variant) {
               Renderer.releaseImages(layerImages[index + variant]);
               layerImages[index + variant] = null;
            }
         }

         layerImages = null;
      }

      if(tileMaps != null) {
         for(int index = 0; index < tileMaps.length; ++index) {
            if(tileMaps[index] != null) {
               Renderer.clearLayer(tileMaps[index]);
            }

            tileMaps[index] = null;
         }

         tileMaps = null;
      }

      layerState = null;
      layerCount = 0;
   }

   /**
    * Little-endian 32-bit values after a 4-byte count.
    */
   public static int[] loadInts(int resourceId) {
      ByteReader reader = Renderer.openResource(resourceId);
      Renderer.skipHeader(reader);
      int count = reader.data[reader.position++] & 255;
      count += (reader.data[reader.position++] & 255) << 8;
      count += (reader.data[reader.position++] & 255) << 16;
      count += (reader.data[reader.position++] & 255) << 24;
      int[] values = new int[count];

      for(int index = 0; index < count; ++index) {
         values[index] = reader.data[reader.position++] & 255;
         values[index] = values[index] + ((reader.data[reader.position++] & 255) << 8);
         values[index] = values[index] + ((reader.data[reader.position++] & 255) << 16);
         values[index] = values[index] + ((reader.data[reader.position++] & 255) << 24);
      }

      reader.data = null;
      return values;
   }

   /**
    * Uses the same key as acquireSlot but returns -1 instead of loading.
    */
   private static int findSlot(int id, int palette) {
      int key = palette < 0?id & '\uffff':(palette << 16) + (id & '\uffff');

      for(int slot = 0; slot < idKeys.length; ++slot) {
         if(idKeys[slot] == key && objectCache[slot] != null) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Recomputes bits 4 to 7 of borderFlags: a bar is set for each side where the layout area
    * leaves a margin inside the view.
    */
   private static void updateBorderFlags() {
      borderFlags &= -241;
      if(viewW < viewWidth) {
         if(offsetX > 0) {
            borderFlags |= 128;
         }

         if(viewWidth - viewW - offsetX > 0) {
            borderFlags |= 32;
         }
      }

      if(viewH < viewHeight) {
         if(offsetY > 0) {
            borderFlags |= 16;
         }

         if(viewHeight - viewH - offsetY > 0) {
            borderFlags |= 64;
         }
      }

   }

   /**
    * Builds the layer's collision grid from shapeData, which has to hold that layer's shapes.
    * Every cell starts as kind 1, then four passes paint shape boxes, later passes overwriting
    * earlier ones: type 0 writes 0, type 8192 writes 1 or 3 by bit 0 of its first short, type 0
    * with bit 4096 writes 4, and type 49152 with bit 4096 writes kind 2 with id bits 6 to 11 in
    * bits 2 to 7.
    */
   static boolean loadTiles(int layer) {
      int base = 23 * layer;
      tileGrid = new byte[layerState[base + 3]];

      for(int index = 0; index < tileGrid.length; ++index) {
         tileGrid[index] = 1;
      }

      int value = 0;
      int type = 0;

      for(int pass = 0; pass < 4; ++pass) {
         switch(pass) {
         case 0:
            type = 0;
            value = 0;
            break;
         case 1:
            type = 8192;
            value = 1;
            break;
         case 2:
            type = 0;
            value = 4;
            break;
         case 3:
            type = 49152;
            value = 2;
         }

         int pos = 0;

         for(int shape = 0; shape < shapeCount; ++shape) {
            if((shapeData[pos] & 57344) == type) {
               if(pass == 2 && (shapeData[pos] & 4096) == 0 || pass == 3 && (shapeData[pos] & 4096) == 0) {
                  pos += 5;
                  continue;
               }

               if(pass == 1) {
                  value = (shapeData[pos] & 1) == 0?1:3;
               }

               int id = shapeData[pos++] & 8191;
               if(pass == 3) {
                  // Id 192 gives (192 >> 6) << 2 = 12, so the cell holds 14 and collectTiles
                  // reports 3.
                  value = value & 3 | (id & 4032) >> 6 << 2;
               }

               int left = shapeData[pos++] / layerState[base + 6];
               int top = shapeData[pos++] / layerState[base + 7];
               // Right and bottom round to the nearest cell edge and are exclusive: with 16-pixel
               // tiles a right edge at 40 gives (40 + 8) / 16 = 3, so the fill ends at column 2.
               int right = (shapeData[pos++] + (layerState[base + 6] >> 1)) / layerState[base + 6];
               int bottom = (shapeData[pos++] + (layerState[base + 7] >> 1)) / layerState[base + 7];
               // Only the upper bounds are clamped.
               if(left > layerState[base + 1]) {
                  left = layerState[base + 1];
               }

               if(right > layerState[base + 1]) {
                  right = layerState[base + 1];
               }

               if(top > layerState[base + 2]) {
                  top = layerState[base + 2];
               }

               if(bottom > layerState[base + 2]) {
                  bottom = layerState[base + 2];
               }

               for(; top < bottom; ++top) {
                  int rowStart = top * layerState[base + 1];

                  for(int col = left; col < right; ++col) {
                     tileGrid[rowStart + col] = (byte)value;
                  }
               }
            } else {
               pos += 5;
            }
         }
      }

      return true;
   }

   /**
    * Drops the panel text and line mask once the dialog has closed.
    */
   private static void resetLayout() {
      shownLineMask = 0;
      savedChars = null;
      savedLineIndex = null;
      clearText();
   }

   /**
    * Slot -1 releases every font; the text is cleared as well.
    */
   private static void releaseFonts(int slot) {
      for(int index = 0; index < fontImages.length; ++index) {
         if(slot == -1 || slot == index) {
            if(fontImages[index] != null) {
               Renderer.releaseImages(fontImages[index]);
               fontImages[index] = null;
            }

            if(fontData[index] != null) {
               fontData[index] = null;
            }
         }
      }

      clearText();
   }

   /**
    * A slot is free only when its key is -1 and its object is null; -1 means none is.
    */
   private static int findFreeSlot() {
      for(int slot = 0; slot < idKeys.length; ++slot) {
         if(idKeys[slot] == -1 && objectCache[slot] == null) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Reads 16 colours of three bytes each after the header, colour i at bytes 3i to 3i + 2, and
    * writes them with Renderer.writeRgb into a new 48-byte palette.
    */
   private static byte[] loadPalette(int resourceId) {
      ByteReader reader = Renderer.openResource(resourceId);
      Renderer.skipHeader(reader);
      byte[] rgb = Renderer.readBytes(reader,48);
      byte[] palette = new byte[48];
      // the first colour is written without alpha
      Renderer.writeRgb(palette,0,(0xff000000 | (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255) & 0xffffff);

      for(int index = 1; index < 16; ++index) {
         Renderer.writeRgb(palette,index,0xff000000 | (rgb[index * 3] & 255) << 16 | (rgb[index * 3 + 1] & 255) << 8 | rgb[index * 3 + 2] & 255);
      }

      reader.data = null;
      return palette;
   }

   /**
    * Returns the rest of the resource after its 7-byte header; drawFrame reads it as 4-byte
    * rectangles.
    */
   private static byte[] loadRectData(int resourceId) {
      ByteReader reader = Renderer.openResource(resourceId);

      // skip a 7 byte header
      for(int index = 0; index < 7; ++index) {
         ++reader.position;
      }

      byte[] data = Renderer.readBytes(reader,Renderer.streamLength(reader) - 7);
      reader.data = null;
      return data;
   }
}

/*
 * Loads numbered resource files made of typed chunks: image chunks become AnimatedSprite objects
 * whose PNG files are rebuilt in memory from stored pieces, while data, music and text chunks go
 * into GameState; the class also holds the key state, text drawing and small number helpers.
 * loadResource opens the resource and reads its chunk table, each readNextChunk call then consumes
 * one entry from the same stream until it returns true after the last, and release closes the
 * stream and clears what was built. Inside an image chunk, readFrameBytes leaves its results in
 * static fields that the caller passes to setFrameData before the next readFrameBytes call. update
 * folds the pending pressedMask and releasedMask bits into keyState once per tick, and getKeyMask
 * gives each key its bit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PngLoader
{
   /**
    * Shared generator behind randomInt.
    */
   public static Random random = new Random();
   /**
    * CRC-32 lookup table, built on the first crc32 call and kept afterwards.
    */
   private static int[] crcTable;
   /**
    * Fixed pieces written into rebuilt PNG files; iendChunk is a whole chunk with length, type and
    * CRC, copied last, while the others fill the signature and chunk type fields.
    */
   public static final byte[] pngSignature = {(byte)137, 80, 78, 71, 13, 10, 26, 10};
   public static final byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, (byte)174, 66, 96, (byte)130};
   public static final byte[] ihdrType = { 73, 72, 68, 82};
   public static final byte[] plteType = { 80, 76, 84, 69};
   public static final byte[] idatType = { 73, 68, 65, 84};
   public static final byte[] trnsType = { 116, 82, 78, 83};
   /**
    * The four IHDR body bytes written after the bit depth; only width, height and bit depth come
    * from the resource.
    */
   public static final byte[] fixedHeader = { 0x03, 0, 0, 0};
   /**
    * One row per chunk-table entry: [0] is the type byte and [1] the body length in bytes.
    */
   private static int[][] chunkTable;
   private static int resourceIndex;
   /**
    * Number of table entries; readNextChunk reports completion when chunkIndex reaches it.
    */
   public static int chunkCount;
   /**
    * Table entry that the next readNextChunk call handles.
    */
   public static int chunkIndex;
   /**
    * Next free slot in GameState.paletteChunks for a type 2 chunk; release resets it to 0.
    */
   public static int dataIndex = 0;
   public static int pendingCount = 0;
   private static DataInputStream resourceStream;
   /**
    * Counts handled chunks over every resource loaded; nothing here resets it.
    */
   public static int chunksRead;
   /**
    * Results of the latest readFrameBytes call, handed on to setFrameData.
    */
   private static int[][] frameTable;
   private static AnimatedSprite[] frameObjects;
   private static int sequenceLength;
   /**
    * Key bits reported since the last update call, and those reported released.
    */
   public static int pressedMask;
   public static int releasedMask;
   /**
    * Key bits held as of the latest update; keyStateCopy is the snapshot taken at its end.
    */
   public static int keyState;
   public static int keyStateCopy;
   public static int repeatTicks;
   public static int lastKey;
   public static int repeatCounter;
   /**
    * Key bit the repeat logic currently follows, compared each tick with lastKey.
    */
   public static int repeatKey;
   public static int newlyPressed;
   public static boolean keyRepeatEnabled;
   public static int keyCodeUp;
   public static int keyCodeDown;
   public static int keyCodeLeft;
   public static int keyCodeRight;
   public static int keyCodeFire;
   /**
    * Soft key codes; each pair maps to one bit in getKeyMask.
    */
   public static int leftSoftKeyCode = -6;
   public static int rightSoftKeyCode = -7;
   public static int leftSoftKeyAltCode = -202;
   public static int rightSoftKeyAltCode = -203;

   /**
    * Fills the game-action key codes from the canvas so getKeyMask follows the device's own
    * mapping; the fields are static, so every new instance overwrites them.
    */
   public PngLoader(GameLoop gameLoop)
   {
      this.keyCodeUp = GameLoop.canvas.getKeyCode(Canvas.UP);
      this.keyCodeDown = GameLoop.canvas.getKeyCode(Canvas.DOWN);
      this.keyCodeLeft = GameLoop.canvas.getKeyCode(Canvas.LEFT);
      this.keyCodeRight = GameLoop.canvas.getKeyCode(Canvas.RIGHT);
      this.keyCodeFire = GameLoop.canvas.getKeyCode(Canvas.FIRE);
   }
   /**
    * Applies one tick of key events. A key pressed and released between two calls stays set for
    * this tick and is released on the next call, because it comes back in releasedMask. Example:
    * fire down and up between ticks gives newlyPressed 0x10000, so keyState keeps 0x10000 now and
    * drops it next call.
    */
   public static void update()
   {
      newlyPressed = pressedMask & releasedMask;
      keyState |= pressedMask;
      keyState &= ~releasedMask;
      keyState |= newlyPressed;
      pressedMask = 0;
      releasedMask = newlyPressed;
      // With repetition on, the followed key's bit is cleared on its second tick and set again
      // from its fourth on, as the counter passes 1 and 3; a change of lastKey clears the old bit
      // and restarts the count.
      if (keyRepeatEnabled)
      {
         if (repeatKey != lastKey)
         {
            keyState &= ~repeatKey;
            repeatCounter = 0;
            repeatKey = lastKey;
         }
         if (repeatCounter == 1)
         {
            keyState &= ~repeatKey;
         }
         // Fire (65536) and the 1 and 3 keys (32 and 128) are never set again, so holding them
         // acts as a single press.
         if (repeatCounter++ == 3 && repeatKey != 65536 && repeatKey != 32 && repeatKey != 128)
         {
            keyState |= repeatKey;
         }
      }
      else
      {
         // Forgetting the followed key makes the next enabled tick treat a nonzero lastKey as a
         // new key and restart the count.
         repeatKey = 0;
      }
      keyStateCopy = keyState;
   }
   /**
    * Maps a key code to a single bit: directions 0x01 to 0x08, digits 0 to 9 from 16 up to 8192,
    * star 16384, pound 32768, fire 0x10000 and the soft keys 131072 and 262144; unknown codes give
    * 0. Game actions are tested first, so a device reporting a digit as a game action gets the
    * action's bit.
    */
   public int getKeyMask(int keyCode)
   {
      if(keyCode == keyCodeUp)   return 0x01;
      if(keyCode == keyCodeDown)   return 0x02;
      if(keyCode == keyCodeLeft)   return 0x04;
      if(keyCode == keyCodeRight)   return 0x08;
      if(keyCode == keyCodeFire)   return 0x10000;
      if (keyCode == leftSoftKeyCode || keyCode == leftSoftKeyAltCode)
      {
         return 131072;
      }
      else if (keyCode == rightSoftKeyCode || keyCode == rightSoftKeyAltCode)
      {
         return 262144;
      }
      else
      {
         // Keypad codes are the character codes of '0' to '9', '*' and '#'.
         switch (keyCode)
         {
            case 0x30:
               return 16;
            case 0x31:
               return 32;
            case 0x32:
               return 64;
            case 0x33:
               return 128;
            case 0x34:
               return 256;
            case 0x35:
               return 512;
            case 0x36:
               return 1024;
            case 0x37:
               return 2048;
            case 0x38:
               return 4096;
            case 0x39:
               return 8192;
            case 0x2A:
               return 16384;
            case 0x23:
               return 32768;
            default:
               break;
         }
      }

      return 0;
   }
   /**
    * Opens /res<n>.dat and reads its chunk table, leaving the stream at the first chunk body for
    * readNextChunk. Example: a table byte length of 15 gives 3 entries. Any exception, including
    * the IOException raised for a missing resource, is caught and dropped, so the caller sees no
    * error here.
    */
   public static void loadResource(int ressourceIndex)
   {
      resourceIndex = ressourceIndex;
      chunkIndex = 0;
      pendingCount = 0;
      String s1 = new StringBuffer().append("/res").append(resourceIndex).append(".dat").toString();
      try
      {
         System.gc();
         InputStream resourceAsStream = Class.forName("unnamed.PngLoader").getResourceAsStream(s1);
         System.gc();
         
         if (resourceAsStream == null)
         {
            throw new IOException();
         }
         resourceStream = new DataInputStream(resourceAsStream);
         // Each table entry is one type byte followed by a four byte length
         chunkCount = resourceStream.readInt() / 5;
         chunkTable = new int[chunkCount][2];
         int i1 = 0;
         while (i1 < chunkCount)
         {
            chunkTable[i1][0] = resourceStream.readByte();
            chunkTable[i1][1] = resourceStream.readInt();
            i1++;
         }
      }
      catch (Exception ex)
      {
      }

   }
   // Closes an open resource stream and drops what the loader has built
   public static void release()
   {
      try
      {
         if (resourceStream != null)
         {
            resourceStream.close();
         }
      }
      catch (IOException ex)
      {
      }
      resourceStream = null;
      chunkTable = null;
      frameTable = null;
      frameObjects = null;
      // Every sprite slot and palette slot is emptied, not only those this resource filled.
      for (int i = 0; i < GameState.sprites.length; i++)
      {
         GameState.sprites[i] = null;
      }
      GameState.labels = null;
      for (int i = 0; i < GameState.paletteChunks.length; i++)
      {
         GameState.paletteChunks[i] = null;
      }
      dataIndex = 0;
   }
   /**
    * Handles the chunk at chunkIndex, whose body must be next in the stream, and returns true only
    * after the last table entry, when it also closes the stream. Any exception ends the call with
    * false before chunkIndex moves, so the entry is not counted as done.
    */
   public static boolean readNextChunk()
   {
      byte png[] = null;
      try
      {
         
         switch (chunkTable[chunkIndex][0])
         {
            
            // An image chunk: a header whose byte length comes first, then chunkBodyLength bytes
            // of image data; every sprite built from it receives the same images array, whose
            // entries are filled only after the sprites are made.
            case 1:
               frameTable = null;
               Image images[] = new Image[2];
               byte bytes[] = null;
               // The short counts header bytes after itself, so 2 more are taken off; a 600 byte
               // chunk with header length 20 leaves 578 bytes of image data.
               int chunkBodyLength = chunkTable[chunkIndex][1] - (resourceStream.readShort() + 2);
               int mode = resourceStream.readUnsignedByte();
               int spriteSlot = resourceStream.readUnsignedByte();
               short totalWidth = (short)resourceStream.readShort();
               short totalHeight = (short)resourceStream.readShort();
               frameObjects = null;
               int hasAlpha = 0;
               int alphaValue = 255;
               int trnsSlots[] = null;

               int frameFlags;
               int bitDepth;
               short dataLen;
               int flipFlag;
               // Mode 0 cuts a cols by rows grid into equal cells for one sprite; any other mode
               // reads several sub-sprites, each with its own part list.
               if (mode == 0)
               {
                  int cols = resourceStream.readUnsignedByte();
                  int rows = resourceStream.readUnsignedByte();
                  frameFlags = resourceStream.readUnsignedByte();
                  bitDepth = resourceStream.readUnsignedByte();
                  dataLen = (short)resourceStream.readShort();
                  int seqFlags = resourceStream.readUnsignedByte();
                  flipFlag = 0;
                  // Flag 0x40 or 0x02 asks for a mirrored image, and then only the first row of
                  // cells is used.
                  if (((frameFlags & 0x40) == 0x40) || ((frameFlags & 0x02) == 0x02))
                  {
                     flipFlag = 1;
                  }
                  int cellCount;
                  if (flipFlag != 0)
                  {
                     cellCount = cols;
                  }
                  else
                  {
                     cellCount = cols * rows;
                  }

                  int cellW = totalWidth / cols;
                  int cellH = totalHeight / rows;
                  int[][] cellTable = new int[cellCount][8];
                  int cellIdx = 0;
                  while (cellIdx < cellCount)
                  {
                     // [0] and [2] are the cell's position, [1] its x in the mirrored image and
                     // [6], [7] its size. Example: width 96 with 4 columns gives 24 pixel cells,
                     // and cell 1 sits at x 24 and at mirrored x (4 - 1 - 1) * 24 = 48.
                     cellTable[cellIdx][0] = cellIdx % cols * cellW;
                     cellTable[cellIdx][1] = (cols - 1 - cellIdx) * cellW;
                     cellTable[cellIdx][2] = cellIdx / cols * cellH;
                     cellTable[cellIdx][3] = 0;
                     cellTable[cellIdx][4] = 0;
                     cellTable[cellIdx][5] = 0;
                     cellTable[cellIdx][6] = cellW;
                     cellTable[cellIdx][7] = cellH;
                     cellIdx++;
                  }

                  GameState.sprites[spriteSlot] = new AnimatedSprite(images, cellW, cellH);
                  // readFrameBytes fills frameTable, frameObjects and sequenceLength, which the
                  // setFrameData call below reads back.
                  bytes = readFrameBytes(seqFlags, cellCount, GameState.sprites, spriteSlot, GameState.sprites[spriteSlot]);
                  // With flag 0x04 one alpha byte follows the sequence and this sprite is queued
                  // for loadPixels.
                  if ((seqFlags & 0x04) == 0x04)
                  {
                     hasAlpha = 1;
                     alphaValue = resourceStream.readUnsignedByte();
                     trnsSlots = new int[1];
                     trnsSlots[0] = spriteSlot;
                  }
                  GameState.sprites[spriteSlot].setFrameData(bytes, sequenceLength, cellTable, frameObjects, frameTable);
               }
               else
               {
                  int baseSlot = spriteSlot;
                  frameFlags = resourceStream.readUnsignedByte();
                  bitDepth = resourceStream.readUnsignedByte();
                  dataLen = (short)resourceStream.readShort();
                  flipFlag = 0;
                  if (((frameFlags & 0x40) == 0x40) || ((frameFlags & 0x02) == 0x02))
                  {
                     flipFlag = 1;
                  }
                  int subCount = resourceStream.readUnsignedByte();
                  // One entry per sub-sprite, -1 where that sub-sprite has no alpha byte.
                  trnsSlots = new int[subCount];
                  int subIndex = 0;
                  while (subIndex < trnsSlots.length)
                  {
                     trnsSlots[subIndex] = -1;
                     subIndex++;
                  }

                  subIndex = 0;
                  while (subIndex < subCount)
                  {
                     int subSlot = resourceStream.readUnsignedByte();
                     short subW = (short)resourceStream.readShort();
                     short subH = (short)resourceStream.readShort();
                     int partCount = resourceStream.readUnsignedByte();
                     int[][] partTable = new int[partCount][8];
                     for(int partIdx = 0; partIdx < partCount; partIdx++)
                     {
                        // Reads x into [0], y into [2], one byte into [3] and three into [5] to
                        // [7], then derives [4] and the mirrored x in [1]. Example: total width
                        // 100, sub width 30, x 10, [3] 2 and [6] 20 give [4] = 8 and [1] = 70 - 2
                        // - 8 = 60.
                        partTable[partIdx][0] = resourceStream.readShort();
                        partTable[partIdx][2] = resourceStream.readShort();
                        partTable[partIdx][3] = resourceStream.readUnsignedByte();
                        for(int k = 5; k < 8; k++)
                           partTable[partIdx][k] = resourceStream.readUnsignedByte();
                        partTable[partIdx][1] = (totalWidth - (partTable[partIdx][0] + partTable[partIdx][6])) - partTable[partIdx][3] - (subW - (partTable[partIdx][6] + partTable[partIdx][3]));
                        partTable[partIdx][4] = subW - (partTable[partIdx][6] + partTable[partIdx][3]);
                     }
                     AnimatedSprite subSprite = new AnimatedSprite(images, subW, subH);
                     int subFlags = resourceStream.readUnsignedByte();
                     // The new sprite is passed as self because it enters GameState.sprites only
                     // after setFrameData, so parts naming its own slot would otherwise get the
                     // old entry.
                     bytes = readFrameBytes(subFlags, partCount, GameState.sprites, subSlot, subSprite);
                     if((subFlags & 0x04) == 0x04)
                     {
                        hasAlpha = 1;
                        alphaValue = resourceStream.readUnsignedByte();
                        trnsSlots[subIndex] = subSlot;
                     }
                     subSprite.setFrameData(bytes, sequenceLength, partTable, frameObjects, frameTable);
                     GameState.sprites[subSlot] = subSprite;
                     subIndex++;
                  }
               }

               if((frameFlags & 0x04) != 0x04)
               {
                  // Rebuild a complete PNG file around the stored palette and image data
                  int offset1;
                  int offset2;
                  // Size: signature, IHDR chunk (4 + 4 + 13 + 4), the stored chunks or inline
                  // data, 12 bytes around the IDAT data, and IEND. Example: without flag 0x20 and
                  // 500 body bytes the file is 8 + 25 + 500 + 12 + 12 = 557 bytes, since inline
                  // data are part of the body.
                  int offset3 = pngSignature.length + 4 + ihdrType.length + 13 + 4;
                  if((frameFlags & 0x20) == 0x20)
                     offset3 += GameState.paletteChunks[0].length + GameState.paletteChunks[1].length;
                  offset3 += 12 + chunkBodyLength + iendChunk.length;
                  png = new byte[offset3];
                  offset1 = copyBytes(pngSignature, png, 0, 0, pngSignature.length);
                  offset1 = writeBigEndianInt(png, offset1, 13L, 4);
                  offset1 = copyBytes(ihdrType, png, 0, offset1, ihdrType.length);
                  offset1 = writeBigEndianInt(png, offset1, (long)totalWidth, 4);
                  offset1 = writeBigEndianInt(png, offset1, (long)totalHeight, 4);
                  offset1 = writeBigEndianInt(png, offset1, (long)bitDepth, 1);
                  offset1 = copyBytes(fixedHeader, png, 0, offset1, fixedHeader.length);
                  // The IHDR CRC covers its type and 13 body bytes, starting just after the
                  // signature and length field.
                  offset1 = writeBigEndianInt(png, offset1, (long)crc32(png, pngSignature.length + 4, ihdrType.length + 13), 4);
                  // Flag 0x20 copies the two byte arrays stored by earlier type 2 chunks as they
                  // are; otherwise dataLen bytes come straight from the stream here.
                  if((frameFlags & 0x20) == 0x20)
                  {
                     offset2 = offset1;
                     offset2 = copyBytes(GameState.paletteChunks[0], png, 0, offset2, GameState.paletteChunks[0].length);
                     offset1 = copyBytes(GameState.paletteChunks[1], png, 0, offset2, GameState.paletteChunks[1].length);
                  }
                  else
                  {
                     resourceStream.readFully(png, offset1, (int)dataLen);
                     offset1 += dataLen;
                  }
                  offset2 = offset1;
                  // The IDAT data are read 8 bytes past the chunk start so length and type can be
                  // written in front; with inline data, dataLen of the body bytes were already
                  // taken.
                  int readCount = (frameFlags & 0x20) == 0x20? chunkBodyLength : (chunkBodyLength - dataLen);
                  resourceStream.readFully(png, offset1 + 4 + 4, readCount);
                  offset1 = writeBigEndianInt(png, offset2, (long)readCount, 4);
                  offset1 = copyBytes(idatType, png, 0, offset1, ihdrType.length) + readCount;
                  // The IDAT CRC covers the type field and the data.
                  offset1 = writeBigEndianInt(png, offset1, (long)crc32(png, offset2 + 4, readCount + 4), 4);
                  System.arraycopy(iendChunk, 0, png, offset1, iendChunk.length);
                  // A mirrored second image is built only when flag 0x02 is absent; with 0x02 both
                  // entries hold the one image made below.
                  if(flipFlag != 0 && (frameFlags & 0x02) != 0x02)
                  {
                     bytes = reverseRows(png, offset2, totalWidth, totalHeight);
                     images[1] = Image.createImage(bytes, 0, bytes.length);
                  }

               }
               else
               {
                  // With flag 0x04 the body is already a whole image file and is read unchanged.
                  png = new byte[chunkBodyLength];
                  resourceStream.readFully(png, 0, chunkBodyLength);
               }
               images[0] = Image.createImage(png, 0, png.length);
               if ((frameFlags & 0x02) == 0x02)
               {
                  images[1] = images[0];
               }
               frameTable = null;
               png = null;
               int firstSlot = -1;
               if (hasAlpha != 0)
               {
                  // The first sprite builds the alpha data, the others share it
                  for(int ti = 0; ti < trnsSlots.length; ti++)
                  {
                     // firstSlot is an index into trnsSlots, not a sprite slot; every sprite here
                     // uses the single alphaValue read last.
                     if(firstSlot == -1 && trnsSlots[ti] != -1)
                     {
                        GameState.sprites[trnsSlots[ti]].loadPixels(alphaValue);
                        firstSlot = ti;
                     }
                     else if(firstSlot != -1 && trnsSlots[ti] != -1)
                     {
                        GameState.sprites[trnsSlots[ti]].rgbData = GameState.sprites[trnsSlots[firstSlot]].rgbData;
                        GameState.sprites[trnsSlots[ti]].frameWidth = GameState.sprites[trnsSlots[firstSlot]].frameWidth;
                        GameState.sprites[trnsSlots[ti]].loaded = true;
                     }
                  }
               }
               break;
            
            // The body after its first byte goes to the next paletteChunks slot; image chunks with
            // flag 0x20 copy slots 0 and 1.
            case 2:
            {
               byte savedByte = (byte)resourceStream.readUnsignedByte();
               byte data[] = new byte[chunkTable[chunkIndex][1] - 1];
               resourceStream.readFully(data);
               GameState.paletteChunks[dataIndex] = data;
               dataIndex++;
               break;
            }
            // One MidiPlayer, sized by the chunk count, is made on first need and receives each
            // music chunk with its table index.
            case 3:
            {
               if(GameState.music == null)
               GameState.music = new MidiPlayer(chunkCount);
               byte data[] = new byte[chunkTable[chunkIndex][1]];
               resourceStream.readFully(data);
               GameState.music.loadPlayer(chunkIndex, data);
               break;
            }
            // Text: a flag byte and a line count, then one character per byte, with byte 13
            // starting a new line; 'a', 'b', 13, 'c' fills labels[0] with ab and labels[1] with c.
            case 4:
               byte bytes2[] = new byte[chunkTable[chunkIndex][1] - 3];
               int flags = resourceStream.readUnsignedByte();
               int lineCount = resourceStream.readUnsignedShort();
               GameState.labels = new StringBuffer[lineCount + 1];
               resourceStream.readFully(bytes2);
               int lineIndex = 0;
               GameState.labels[lineIndex] = new StringBuffer();
               int charIndex = 0;
               while (charIndex < bytes2.length)
               {
                  if (bytes2[charIndex] == 13)
                  {
                     GameState.labels[++lineIndex] = new StringBuffer();
                  }
                  else
                  {
                     GameState.labels[lineIndex].append((char)bytes2[charIndex]);
                  }
                  charIndex++;
               }

               break;
            
            case 9:
            case 10:
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
               break;
         }
      
         chunksRead++;
         System.gc();
         // When the last entry is done the stream closes and chunkIndex equals chunkCount.
         if (++chunkIndex == chunkCount)
         {
            resourceStream.close();
            return true;
         }
      }
      catch (Exception exception)
      {
      }
      return false;
   }

   // Mirrors every scanline of the IDAT data and recomputes the Adler-32 and CRC checksums
   public static byte[] reverseRows(byte[] bytes, int startIndex, int width, int height)
   {
      // The row data start 7 bytes into the IDAT data, past the length and type fields. Each row
      // is width + 1 bytes: its first byte stays and the other width bytes are reversed, so f a b
      // c becomes f c b a for width 3.
      int firstLineIndex = startIndex + 4 + idatType.length + 7;
      // Working on a copy keeps the source intact, since images[0] is still built from it.
      byte[] horiBytes = new byte[bytes.length];
      System.arraycopy(bytes, 0, horiBytes, 0, bytes.length);
      int rowStartIndex = startIndex + 4 + idatType.length + 7;
      for(int lineReversed = 0; lineReversed < height; lineReversed++)
      {
         int i = rowStartIndex + 1;
         int j = rowStartIndex + width;
         while(i <= (rowStartIndex + width))
         {
            horiBytes[j] = bytes[i++];
            j--;
         }
         rowStartIndex += width + 1;
      }
      // Adler-32 covers the rows up to the 4 bytes before the IDAT CRC, where it is written; the
      // IDAT CRC is then recomputed over type and data, leaving IEND as it was.
      int adlerOffset = (horiBytes.length - (firstLineIndex + iendChunk.length + 4 + 4));
      int i1 = writeBigEndianInt(horiBytes, horiBytes.length - iendChunk.length - 4 - 4, adler32(horiBytes, firstLineIndex, adlerOffset), 4);
      writeBigEndianInt(horiBytes, i1, (long)crc32(horiBytes, startIndex + 4, horiBytes.length - startIndex - 4 - iendChunk.length - 4), 4);
      return horiBytes;
   }
   /**
    * Reads a frame sequence when flags bit 1 is set, otherwise builds the sequence 0 to frameCount
    * - 1 with zero offsets. Results go to frameTable, frameObjects and sequenceLength as well as
    * the returned bytes, so each call replaces those of the previous one.
    */
   public static byte[] readFrameBytes(int flags, int frameCount, AnimatedSprite[] sprites, int selfSlot, AnimatedSprite self) throws IOException
   {
      byte[] bytes;
      if((flags & 1) == 1)
      {
         // count entries follow a sequence length; each entry's head byte gives the frame in its
         // low 7 bits, and a clear top bit means an attribute byte follows.
         int count = resourceStream.readUnsignedByte();
         sequenceLength = resourceStream.readUnsignedByte();
         bytes = new byte[count];
         frameTable = new int[count][6];
         frameObjects = new AnimatedSprite[count];
         for(int idx = 0; idx < count; idx++)
         {
            byte head = (byte)resourceStream.readUnsignedByte();
            if((head & 0x80) == 0)
            {
               int attrs = resourceStream.readUnsignedByte();
               // Attribute bits: 0x10 sets [2], 0x01 reads two signed offsets into [0] and [1],
               // and 0x20 links another sprite, with 0x40 adding two offsets in [3] and [4] and
               // 0x80 one byte in [5], else -1.
               if((attrs & 0x10) == 0x10)
                  frameTable[idx][2] = 1;
               else
                  frameTable[idx][2] = 0;
               if((attrs & 0x01) == 0x01)
               {
                  frameTable[idx][0] = resourceStream.readByte();
                  frameTable[idx][1] = resourceStream.readByte();
               }
               else
               {
                  frameTable[idx][0] = 0;
                  frameTable[idx][1] = 0;
               }
               if((attrs & 0x20) == 0x20)
               {
                  int slot = resourceStream.readUnsignedByte();
                  if((attrs & 0x40) == 0x40)
                  {
                     frameTable[idx][3] = resourceStream.readByte();
                     frameTable[idx][4] = resourceStream.readByte();
                  }
                  else
                  {
                     frameTable[idx][3] = 0;
                     frameTable[idx][4] = 0;
                  }
                  if((attrs & 0x80) == 0x80)
                     frameTable[idx][5] = resourceStream.readByte();
                  else
                     frameTable[idx][5] = -1;
                  // Only the low 7 bits choose the sprite; the own slot maps to self, others to
                  // whatever GameState holds at this moment, which is null for an empty slot.
                  if((slot & 0x7f) == selfSlot)
                     frameObjects[idx] = self;
                  else
                     frameObjects[idx] = sprites[slot & 0x7f];
               }
            }
            bytes[idx] = (byte)(head & ~0x80);
         }
      }
      else
      {
         bytes = new byte[frameCount];
         // These rows have 2 columns, against 6 in the branch above.
         frameTable = new int[frameCount][2];
         frameObjects = new AnimatedSprite[frameCount];
         sequenceLength = frameCount;
         for(int i = 0; i < bytes.length; i++)
         {
            bytes[i] = (byte)i;
            frameTable[i][0] = 0;
            frameTable[i][1] = 0;
         }
      }
      return bytes;
   }
   /**
    * Also sets the clip to the same rectangle, and it stays in force for later drawing on this
    * Graphics.
    */
   public static void fillRect(int width, int height, int color, Graphics graphics)
   {
      graphics.setColor(color);
      graphics.setClip(0, 0, width, height);
      graphics.fillRect(0, 0, width, height);
   }
   // Text may embed sprites as "#P" followed by a three digit slot, two digit flags and two digit frame,
   // in a 12-character tag (the last three are MenuScreen's visibility flag and index)
   public static int measureTextWidth(AnimatedSprite font, StringBuffer buffer, int startIndex)
   {
      // startIndex -1 measures every line and returns the widest; any other start measures only
      // from there to the next newline. Each glyph adds its width from frame data column 6 less
      // one pixel, so two 6 pixel glyphs measure 10.
      int lineWidth = 0;
      int maxWidth = 0;
      int startPos = startIndex;
      if(startIndex == -1)
         startIndex = 0;
      for(int pos = startIndex; pos < buffer.length(); pos++)
      {
         char ch = buffer.charAt(pos);
         if(ch == '\n')
         {
            if(startPos != -1)
               break;
            lineWidth = 0;
         }
         else if(ch == '#')
         {
            if(buffer.charAt(pos + 1) == 'P')
            {
               int sprIdx = readDecimal(buffer, pos + 2, 3);
               AnimatedSprite sprite = GameState.sprites[sprIdx];
               if(sprite != null)
                  lineWidth += sprite.width;
               if(maxWidth < lineWidth)
                  maxWidth = lineWidth;
            }
            // Any '#' skips 12 characters, P or not; a tag whose sprite slot is empty adds no
            // width.
            pos += 11;
         }
         else
         {
            lineWidth += font.getFrameData(6, ch - 32);
            if(maxWidth < --lineWidth)
               maxWidth = lineWidth;
         }
      }
      return maxWidth;
   }
   /**
    * One font height for the first character and one per newline, so ab, newline, cd is two lines
    * and an empty buffer gives 0.
    */
   public static int measureTextHeight(AnimatedSprite font, StringBuffer buffer)
   {
      int height = 0;
      for(int pos = 0; pos < buffer.length(); pos++)
         if(buffer.charAt(pos) == '\n' || pos == 0)
            height += font.height;
      return height;
   }
   /**
    * align bit 0x01 centers each line on x, 0x04 right-aligns the first line only, 0x02 centers
    * the whole block on y. Glyph frames are the character code less 32, drawn shifted left by
    * frame data column 3 and advanced by column 6 less one pixel, matching measureTextWidth.
    */
   public static void drawText(Graphics graphics, AnimatedSprite font, int x, int y, StringBuffer text, int frame, int extra, int align)
   {
      int startX = x;
      if((align & 0x01) != 0)
      {
         x -= measureTextWidth(font, text, 0) >> 1;
      }
      else if((align & 0x04) != 0)
      {
         x -= measureTextWidth(font, text, 0);
      }
      if((align & 0x02) != 0)
         y -= measureTextHeight(font, text) >> 1;
      for(int idx = 0; idx < text.length(); idx++)
      {
         char ch = text.charAt(idx);
         if(ch == '\n')
         {
            y += font.height;
            x = startX;
            if((align & 0x01) != 0)
               x -= measureTextWidth(font, text, idx + 1) >> 1;
         }
         else if(ch == '#')
         {
            if(text.charAt(idx + 1) == 'P')
            {
               int sprIdx = readDecimal(text, idx + 2, 3);
               int flagsVal = readDecimal(text, idx + 5, 2);
               int frameVal = readDecimal(text, idx + 7, 2);
               AnimatedSprite sprite = GameState.sprites[sprIdx];
               if(sprite != null)
               {
                  // Flag 0x08 animates the tag: the next frame is written back into the text, so
                  // each draw shows the following frame.
                  if((flagsVal & 0x08) == 0x08)
                  {
                     frameVal = sprite.stepFrame(frameVal, AnimatedSprite.DIRECTION_FORWARD);
                     writeDecimal(text, frameVal, idx + 7, 2);
                  }
                  // The sprite is centered vertically on the text line.
                  sprite.drawFrameFlipped(graphics, x, y - (sprite.height - font.height) / 2, frameVal, 0, frame);
                  x += sprite.width;
               }
            }
            idx += 11;
         }
         else
         {
            char glyph = (char)(ch - 32);
            font.drawFrameAt(graphics, x - font.getFrameData(3, glyph), y, glyph, frame);
            x += font.getFrameData(6, glyph);
            x--;
         }
      }
   }
   /**
    * Masks each shifted byte to its own 8 bits so a negative byte does not spread ones upward;
    * 0x01, 0xFF read as 2 bytes gives 0x1FF.
    */
   public static int readBigEndianInt(byte bytes[], int startIndex, int length)
   {
      int i = 0;
      while (--length >= 0)
      {
         i |= bytes[startIndex++] << length * 8 & (255 << length * 8);
      }
      return i;
   }
   /**
    * Writes the low length bytes of value, most significant first, and returns the index after
    * them; 13 as 4 bytes is 0, 0, 0, 13.
    */
   public static int writeBigEndianInt(byte[] bytes, int startIndex, long value, int length)
   {
      while (--length >= 0)
      {
         bytes[startIndex++] = (byte)(value >>> length * 8 & 255L);
      }
      return startIndex;
   }
   /**
    * Writes digits right to left with leading zeros and drops higher digits: 7 in 2 digits is 07,
    * 123 in 2 digits is 23.
    */
   public static void writeDecimal(StringBuffer buffer, int value, int offset, int digits)
   {
      int multiplier = 1;
      int i = 0;
      while (i < digits)
      {
         buffer.setCharAt(offset + digits - i - 1, (char)(48 + value / multiplier % 10));
         multiplier *= 10;
         i++;
      }
   }
   /**
    * Reads a fixed-width decimal field whose last character is the ones digit; 007 gives 7.
    */
   public static int readDecimal(StringBuffer buffer, int offset, int digits)
   {
      int result = 0;
      int multiplier = 1;
      int i = offset + (digits - 1);
      int count = 0;
      while (count < digits)
      {
         result += (buffer.charAt(i--) - 48) * multiplier;
         multiplier *= 10;
         count++;
      }
      return result;
   }
   /**
    * The remainder lies strictly between -bound and bound and is folded into 0 to bound - 1; -7 %
    * 5 = -2 becomes 2. A bound of 0 throws ArithmeticException.
    */
   public static int randomInt(int bound)
   {
      int i = random.nextInt() % bound;
      if(i < 0)
         return i * -1;
      return i;
   }
   /**
    * CRC-32 as PNG chunks use it, with the reflected polynomial 0xEDB88320, an all-ones start and
    * a final inversion.
    */
   public static int crc32(byte[] bytes, int startIndex, int length)
   {
      if(crcTable == null)
      {
         crcTable = new int[256];
         int n = 0;
         while (n < crcTable.length)
         {
            int c = n;
            int k = 0;
            while (k < 8)
            {
               if ((c & 1) != 0)
               {
                  c = 0xEDB88320 ^ c >>> 1;
               }
               else
               {
                  c >>>= 1;
               }
               k++;
            }

            crcTable[n] = c;
            n++;
         }

      }
      int crc = -1;
      // Masking after the XOR drops the sign bits a negative byte brings in.
      for(int i = startIndex; i < startIndex + length; i++)
         crc = crcTable[(crc ^ bytes[i]) & 255] ^ crc >>> 8;
      return ~crc;
   }
   /**
    * Adler-32 starting from 1; both sums are reduced mod 65521 after at most 5552 bytes per round.
    * The loop runs once even for length 0, which returns 1.
    */
   public static int adler32(byte[] bytes, int startIndex, int length)
   {
      long sigma = 1L;
      long u1 = sigma & 0xFFFF;
      long u2 = (sigma >> 16) & 0xFFFF;
      do
      {
         int j = length < 5552 ? length : 5552;
         for(length -= j; j-- > 0;)
         {
            u1 += bytes[startIndex++] & 0xFF;
            u2 += u1;
         }
         u1 %= 65521L;
         u2 %= 65521L;
      
      } while(length > 0);
      // The high 16 bits hold the second sum, the low 16 bits the first.
      return (int)((u2 << 16) | u1);
   }
   /**
    * Returns the index after the copied bytes so PNG pieces can be appended one after another.
    */
   public static int copyBytes(byte[] sourceBytes, byte[] targetBytes, int sourceOffset, int targetOffset, int n)
   {
      System.arraycopy(sourceBytes, sourceOffset, targetBytes, targetOffset, n);
      return targetOffset + n;
   }
   
}

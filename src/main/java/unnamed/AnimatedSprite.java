/*
 * Draws frames from a sprite sheet through MIDP Graphics, in one of two ways: with drawImage under
 * a clip, or, once pixels are loaded and translucency is on, with drawRGB from cached ARGB buffers
 * whose alpha can be rewritten. Each frame index maps through the sequence table to a frameData
 * row, which gives the source position and the visible box. A frameOffsets row shifts the frame
 * and can first draw a sub-sprite's frame, recursively. setFrameData must run before any drawing
 * or stepping. allocClipRects and setClipRect must fill the static clip table, shared by every
 * instance, before any non-negative clip id is used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	public Image[] images;
	public boolean loaded = false;
	public int alpha = 255;
	public boolean translucent = false;
	public int width, height;

	/**
	 * One ARGB buffer per source image, filled by loadPixels; entry 1 stays null when images[1] is
	 * null.
	 */
	public int[][] rgbData;
	public int frameWidth;

	private byte[] sequence;
	private int currentSequence, sequenceLength;
	/**
	 * Row layout as the draw methods read it: [0] and [1] are the source x for image 0 and image
	 * 1, and [2] is the source y. [3] and [4] are the x of the visible box for each image, [5] is
	 * its y, and [6] and [7] are its width and height.
	 */
	public int[][] frameData;
	private int direction = 1;
	public static int DIRECTION_FORWARD = 1, DIRECTION_REVERSE = -1;
	private int frameIndex = 0;
	private int imageIndex = 0;
	/**
	 * Per-frame row: [0] and [1] shift the frame itself, [2] is nonzero to draw only the
	 * sub-sprite, [3] and [4] are the sub-sprite anchor, and [5] is the sub-sprite frame, or -1 to
	 * reuse the same index.
	 */
	private int[][] frameOffsets;
	private AnimatedSprite[] subSprites;
	public static int STATE_NONE = 0, FLIP_FLAG = 1;
	/**
	 * Static, so every sprite shares it; the right and bottom columns are kept in step only by
	 * setClipRect.
	 */
	public static int[][] clipRects;

	public AnimatedSprite(Image[] images, int width, int height) {
		this.width = width;
		this.height = height;
		this.images = images;
	}
	
	/**
	 * The arrays are stored by reference, not copied. sequenceLengthIn may be shorter than
	 * sequenceIn and bounds stepping in advance. Only currentSequence is reset to the first entry;
	 * frameIndex keeps its value.
	 */
	public void setFrameData(byte[] sequenceIn, int sequenceLengthIn, int[][] frameDataIn,
			AnimatedSprite[] subSprites, int[][] offsets) {
		sequence = sequenceIn;
		frameOffsets = offsets;
		currentSequence = sequence[0];
		sequenceLength = sequenceLengthIn;
		frameData = frameDataIn;
		this.subSprites = subSprites;
	}
	public void loadPixels(int alphaIn) {
		if (images[0] != null) {
			loaded = true;
			frameWidth = images[0].getWidth();
			// The buffer holds one row more than the image; getRGB fills only the first height
			// rows, so the last row stays zero, which is fully transparent.
			int pixelSize = images[0].getWidth() * (images[0].getHeight() + 1);
			rgbData = new int[2][];
			rgbData[0] = new int[pixelSize];
			images[0].getRGB(rgbData[0], 0, images[0].getWidth(), 0, 0, images[0].getWidth(), images[0].getHeight());
			if (images[1] != null) {
				rgbData[1] = new int[pixelSize];
				images[1].getRGB(rgbData[1], 0, images[1].getWidth(), 0, 0, images[1].getWidth(), images[1].getHeight());
			}
			// alpha still holds its prior value (255 by default), so setAlpha rewrites pixels only
			// when alphaIn differs from it.
			setAlpha(alphaIn);
			alpha = alphaIn;
		}
	}

	public void setAlpha(int alphaIn) {
		if (loaded) {
			if (alphaIn != alpha) {
				// Example: alphaIn 128 gives mask 0x80FFFFFF, so a pixel of 0xFF336699 or
				// 0x10336699 becomes 0x80336699.
				int mask = ((alphaIn << 24) & 0xFF000000) | 0x00FFFFFF;
				if (rgbData[0] != null) {
					// Pixels with zero alpha are skipped, so transparent areas stay transparent.
					// As a result, an alphaIn of 0 hides pixels that no later call can bring back.
					for (int x=0; x<rgbData[0].length; x++) if ((rgbData[0][x] & 0xFF000000) != 0)rgbData[0][x] = ((rgbData[0][x] | 0xFF000000) & mask);
				}
				if (rgbData[1] != null) {
					for (int x=0; x<rgbData[1].length; x++) if ((rgbData[1][x] & 0xFF000000) != 0)rgbData[1][x] = ((rgbData[1][x] | 0xFF000000) & mask);
				}
				alpha = alphaIn;
			}
		}
	}

	/**
	 * Takes effect only after loadPixels has succeeded, because the translucent draw path reads
	 * rgbData.
	 */
	public void setTranslucent(boolean translucentIn) {
		if (loaded) {
			translucent = translucentIn;
		}
	}
	
	public void drawFrame(Graphics g, int dx, int dy, int clipID) {
		// The sub-sprite is drawn first, so this sprite's own frame lands on top of it.
		if (subSprites[frameIndex] != null) {
			int anchorOff = frameOffsets[frameIndex][3];
			if (imageIndex == FLIP_FLAG) anchorOff *= -1;
			subSprites[frameIndex].drawFrameFlipped(g, dx+anchorOff, dy+frameOffsets[frameIndex][4], 
					frameOffsets[frameIndex][5] != -1 ? frameOffsets[frameIndex][5] : frameIndex, imageIndex, clipID);
			if (frameOffsets[frameIndex][2]!=0) return;
		}
		dx += frameOffsets[frameIndex][0];
		dy += frameOffsets[frameIndex][1];
		if (translucent) {
			// Start index of the visible box's top-left pixel in the row-major buffer. Example:
			// source x 32, source y 0, box x 2, box y 3 and frameWidth 64 give 3*64+34 = 226.
			int begin = (frameData[currentSequence][2] + frameData[currentSequence][5])*frameWidth + 
				(frameData[currentSequence][imageIndex] + frameData[currentSequence][3+imageIndex]);			
			drawClippedRGB(g, rgbData[imageIndex], begin, frameWidth, dx+frameData[currentSequence][3+imageIndex], dy+frameData[currentSequence][5],
					frameData[currentSequence][6], frameData[currentSequence][7], clipID);
		}
		else {
			// A negative clip id clips to the frame's box alone. Otherwise the box is intersected
			// with the shared clip rect, and drawing is skipped when the two do not overlap.
			if (clipID < 0) {
				g.setClip(dx+frameData[currentSequence][3+imageIndex], dy+frameData[currentSequence][5], frameData[currentSequence][6],
						frameData[currentSequence][7]);
			}
			else {
				if (!intersectClip(g, clipID, dx+frameData[currentSequence][3+imageIndex], dy+frameData[currentSequence][5], frameData[currentSequence][6],
					frameData[currentSequence][7])) return;
			}
			// Subtracting the source position places the frame's cell of the sheet at dx, dy, and
			// the clip hides the rest of the sheet.
			g.drawImage(images[imageIndex],
				dx-frameData[currentSequence][imageIndex],
				dy-frameData[currentSequence][2],
				Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Draws the same way as drawFrame, but for a given frame index and without touching the
	 * animation state.
	 */
	public void drawFrameAt(Graphics g, int dx, int dy, int frame, int clipID) {
		int sequence = this.sequence[frame];
		if (subSprites[frame] != null) {
			int anchorOff = frameOffsets[frame][3];
			if (imageIndex == FLIP_FLAG) anchorOff *= -1;
			subSprites[frame].drawFrameFlipped(g, dx+anchorOff, dy+frameOffsets[frame][4], 
					frameOffsets[frame][5] != -1 ? frameOffsets[frame][5] : frame, imageIndex, clipID);
			if (frameOffsets[frame][2]!=0) return;
		}
		dx += frameOffsets[frame][0];
		dy += frameOffsets[frame][1];
		if (translucent) {
			int begin = (frameData[sequence][2] + frameData[sequence][5])*frameWidth + 
				(frameData[sequence][imageIndex] + frameData[sequence][3+imageIndex]);			
			drawClippedRGB(g, rgbData[imageIndex], begin, frameWidth, dx+frameData[sequence][3+imageIndex], dy+frameData[sequence][5],
					frameData[sequence][6], frameData[sequence][7], clipID);
		}
		else {
			if (clipID < 0) {
				g.setClip(dx+frameData[sequence][3+imageIndex], dy+frameData[sequence][5], frameData[sequence][6],
						frameData[sequence][7]);
			}
			else {
				if (!intersectClip(g, clipID, dx+frameData[sequence][3+imageIndex], dy+frameData[sequence][5], frameData[sequence][6],
					frameData[sequence][7])) return;
			}
			g.drawImage(images[imageIndex],
				dx-frameData[sequence][imageIndex],
				dy-frameData[sequence][2],
				Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * controlFlags selects image and buffer 0 or 1. When it is 1, it also mirrors the x of the
	 * sub-sprite anchor and of the frame shift. It is passed unchanged down to sub-sprites.
	 */
	public void drawFrameFlipped(Graphics g, int dx, int dy, int frame, int controlFlags, int clipID) {
		int sequence;
		// frames past the end of the sequence fall back to frame 0
		if (frame < this.sequence.length) sequence = this.sequence[frame]; else {sequence = 0;frame = 0;}
		if (subSprites[frame] != null) {
			int anchorOff = frameOffsets[frame][3];
			if (controlFlags == 1) anchorOff *= -1;
			subSprites[frame].drawFrameFlipped(g, dx+anchorOff, dy+frameOffsets[frame][4], 
					frameOffsets[frame][5] != -1 ? frameOffsets[frame][5] : frame, controlFlags, clipID);
			if (frameOffsets[frame][2]!=0) return;
		}
		int mirror1 = (controlFlags == 1) ? -1 : 1;
		dx += mirror1*frameOffsets[frame][0];
		dy += frameOffsets[frame][1];
		// The translucent path indexes clipRects by clipID directly, so here and in the other draw
		// methods it needs a non-negative id.
		if (translucent) {
			int begin = (frameData[sequence][2] + frameData[sequence][5])*frameWidth + 
				(frameData[sequence][controlFlags] + frameData[sequence][3+controlFlags]);			
			drawClippedRGB(g, rgbData[controlFlags], begin, frameWidth, dx+frameData[sequence][3+controlFlags], dy+frameData[sequence][5],
					frameData[sequence][6], frameData[sequence][7], clipID);
		}
		else {
			if (clipID < 0) {
				g.setClip(dx+frameData[sequence][3+controlFlags], dy+frameData[sequence][5], frameData[sequence][6],
						frameData[sequence][7]);
			}
			else {
				if (!intersectClip(g, clipID, dx+frameData[sequence][3+controlFlags], dy+frameData[sequence][5], frameData[sequence][6],
					frameData[sequence][7])) return;
			}
			g.drawImage(images[controlFlags],
				dx-frameData[sequence][controlFlags],
				dy-frameData[sequence][2],
				Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Setting direction to newDirection first makes advance take a plain step. Example with
	 * sequenceLength 5: frame 3 forward returns 4, and frame 4 forward wraps to 0.
	 */
	public int stepFrame(int frame, int newDirection) {
		frameIndex = frame;
		direction = newDirection;
		advance(newDirection);
		return frameIndex;
	}

	public void advance(int newDirection) {
		// A change of direction restarts at the first frame (forward) or the last frame (reverse)
		// instead of stepping from the current one.
		if (direction != newDirection) {
			direction = newDirection;
			frameIndex = direction == DIRECTION_FORWARD ? 0 : sequenceLength-1;
		}
		else {
			frameIndex += direction;
			if (frameIndex < 0) frameIndex = sequenceLength-1;
			else if (frameIndex == sequenceLength || frameIndex == sequence.length) frameIndex = 0;
		}
		currentSequence = sequence[frameIndex];
	}

	/**
	 * There is no bounds check, so the index must lie within sequence.
	 */
	public void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
		currentSequence = sequence[this.frameIndex];
	}
	
	//clip rect (x, y, width, height, right, bottom)
	public static void allocClipRects(int num) {
		clipRects = new int[num][6];
	}

	public static void setClipRect(int id, int x, int y, int width, int height) {
		clipRects[id][0] = x;
		clipRects[id][1] = y;
		clipRects[id][2] = width;
		clipRects[id][3] = height;
		clipRects[id][4] = x+width;
		clipRects[id][5] = y+height;
	}

	public static void applyClip(Graphics g, int clipID) {
		// Negative ids, which the draw methods treat as no shared clip, fall back to rect 0 here.
		if (clipID < 0) clipID = 0;
		g.setClip(clipRects[clipID][0], clipRects[clipID][1], clipRects[clipID][2],
				clipRects[clipID][3]);
	}

	public static int[] getClipRect(int clipID) {
		if (clipID < 0) clipID = 0;
		// Returns the live row, so writes through it change the shared rect but leave its right
		// and bottom columns stale.
		return clipRects[clipID];
	}

	public static void drawClippedRGB(Graphics g, int[] colors, int begin, int scanlength, int dx, int dy,
			int width, int height, int clipID) {
		// edges of the unclipped area
		int right = dx+width, bottom = dy+height;
		// Rectangles whose edges merely touch the clip rect still pass this test.
		if (right < clipRects[clipID][0] || dx > clipRects[clipID][4] ||
				bottom < clipRects[clipID][1] || dy > clipRects[clipID][5]) return;

		g.setClip(clipRects[clipID][0], clipRects[clipID][1], clipRects[clipID][2],
				clipRects[clipID][3]);
		if (dx < clipRects[clipID][0]) {
			// Trimming the left edge moves the start forward by the skipped columns. Example: clip
			// x 10, dx 4 and width 20 give begin+6, width 14 and dx 10.
			begin += clipRects[clipID][0]-dx;
			width -= clipRects[clipID][0]-dx;
			dx = clipRects[clipID][0];
		}
		// right keeps the untrimmed edge, so in the example a clip right of 20 against right 24
		// cuts the width from 14 to 10.
		if (right >= clipRects[clipID][4])
			width -= (right-clipRects[clipID][4]);
		if (dy < clipRects[clipID][1]) {
			// Each skipped top row moves the start forward by one scan line.
			begin += scanlength*(clipRects[clipID][1]-dy);
			height -= clipRects[clipID][1]-dy;
			dy = clipRects[clipID][1];
		}
		if (bottom > clipRects[clipID][5]) height -=
			bottom-clipRects[clipID][5];
		// With processAlpha set to true, the rewritten alpha blends with whatever is already
		// drawn.
		g.drawRGB(colors,
				begin,
				scanlength,
				dx, dy,
				width,
				height,
				true);
	}

	public static boolean intersectClip(Graphics g, int clipID, int dx, int dy,
			int width, int height) {
		if (dx+width < clipRects[clipID][0] || dx > clipRects[clipID][4] ||
				dy+height < clipRects[clipID][1] || dy > clipRects[clipID][5]) return false;

		// Sets the shared rect, then narrows it to the frame's box; when the method returns false,
		// the Graphics clip is left untouched.
		g.setClip(clipRects[clipID][0], clipRects[clipID][1], clipRects[clipID][2],
				clipRects[clipID][3]);
		g.clipRect(dx, dy, width, height);

		return true;
	}

	/**
	 * Based on the array length, which can exceed the sequenceLength that advance uses.
	 */
	public int getLastIndex() {
		return sequence.length-1;
	}
	
	public int getFrameData(int offset, int frameIndex) {
		return frameData[sequence[frameIndex]][offset];
	}
	
	/**
	 * Frames that map to the same sequence entry share one frameData row, so this changes all of
	 * them.
	 */
	public void setFrameValue(int offset, int frameIndex, int value) {
		frameData[sequence[frameIndex]][offset] = value;
	}
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite, font or tile sheet read from one archive entry. The art is not part of the data: a
 * frame draws as a filled box of its size in a palette colour, and a font draws its text with an
 * lcdui Font.
 *
 * Entry layout (little-endian, from the offset given to load):
 * u8 kind (0 tile sheet, 1 sprite, 2 font), u8 paletteCount P, u8 colourCount C,
 * P x C x u32 colour (0xRRGGBB, top byte ignored),
 * u8 fontSize (only for kind 2: lcdui size 8 small, 0 medium, 16 large),
 * u16 frameCount F, F x { i16 w, i16 h, i16 ox, i16 oy, u8 colour (255 draws nothing),
 * u8 pointCount N, N x { i16 x, i16 y } },
 * u16 sequenceCount Q, Q x { u8 length L, L x { u16 frame, u8 delay } }.
 * The frame box is (ox, oy, w, h) from the draw position. Flag bits: 1 flips x, 2 flips y, 4
 * swaps the axes.
 */
final class FrameSource {

	static int width = 176;
	static int height = 208;
	private static boolean clipped;
	private static boolean blending;
	private static int drawFlags;
	private static int textWidth;
	private static int textHeight;

	private int kind;
	private int[][] palettes;
	private int palette;
	private int transform;
	private int[] frameW;
	private int[] frameH;
	private int[] frameX;
	private int[] frameY;
	private int[] frameColour;
	private int[][] points;
	private int[][] seqFrames;
	private int[][] seqDelays;
	private Font font;
	private int spacing;
	private short[] widths;
	private int pendingSlot;
	private byte[] pendingData;

	FrameSource() {
	}

	final void load(byte[] data, int offset) {
		int p = offset;
		this.kind = data[p++] & 255;
		int paletteCount = data[p++] & 255;
		int colourCount = data[p++] & 255;
		this.palettes = new int[paletteCount][colourCount];
		for (int i = 0; i < paletteCount; i++) {
			for (int c = 0; c < colourCount; c++) {
				this.palettes[i][c] = readInt(data, p) & 0xFFFFFF;
				p += 4;
			}
		}
		if (this.kind == 2) {
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, data[p++] & 255);
		}
		int frameCount = readShort(data, p) & 0xFFFF;
		p += 2;
		this.frameW = new int[frameCount];
		this.frameH = new int[frameCount];
		this.frameX = new int[frameCount];
		this.frameY = new int[frameCount];
		this.frameColour = new int[frameCount];
		this.points = new int[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			this.frameW[f] = readShort(data, p);
			this.frameH[f] = readShort(data, p + 2);
			this.frameX[f] = readShort(data, p + 4);
			this.frameY[f] = readShort(data, p + 6);
			this.frameColour[f] = data[p + 8] & 255;
			int n = data[p + 9] & 255;
			p += 10;
			// Points are kept as x, y pairs.
			this.points[f] = new int[n * 2];
			for (int i = 0; i < n * 2; i++) {
				this.points[f][i] = readShort(data, p);
				p += 2;
			}
		}
		int seqCount = readShort(data, p) & 0xFFFF;
		p += 2;
		this.seqFrames = new int[seqCount][];
		this.seqDelays = new int[seqCount][];
		for (int s = 0; s < seqCount; s++) {
			int n = data[p++] & 255;
			this.seqFrames[s] = new int[n];
			this.seqDelays[s] = new int[n];
			for (int i = 0; i < n; i++) {
				this.seqFrames[s][i] = readShort(data, p) & 0xFFFF;
				this.seqDelays[s][i] = data[p + 2] & 255;
				p += 3;
			}
		}
	}

	// Keeps replacement colours for a palette; finish() puts them in place.
	final void load(int slot, byte[] data) {
		this.pendingSlot = slot;
		this.pendingData = data;
	}

	final void finish() {
		if (this.pendingData == null) {
			return;
		}
		int[] colours = this.palettes[this.pendingSlot];
		for (int c = 0; c < colours.length; c++) {
			colours[c] = readInt(this.pendingData, c * 4) & 0xFFFFFF;
		}
		this.pendingData = null;
	}

	final void close() {
		this.palettes = null;
		this.frameW = null;
		this.frameH = null;
		this.frameX = null;
		this.frameY = null;
		this.frameColour = null;
		this.points = null;
		this.seqFrames = null;
		this.seqDelays = null;
		this.font = null;
		this.widths = null;
		this.pendingData = null;
	}

	final void selectPalette(int p) {
		if (p >= this.palettes.length) {
			p = this.palettes.length - 1;
		}
		if (p < 0) {
			p = 0;
		}
		this.palette = p;
	}

	final int getPalette() {
		return this.palette;
	}

	final int getKind() {
		return this.kind;
	}

	final int getTransform() {
		return this.transform;
	}

	final void setTransform(int transform) {
		this.transform = transform;
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		this.drawFrame(g, frame, x, y, flags, 0, 0);
	}

	// ox, oy are added to the draw position.
	final void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
		if (!this.isFrame(frame) || this.frameColour[frame] == 255) {
			return;
		}
		int[] box = new int[4];
		this.frameBox(box, frame, x + ox, y + oy, flags ^ this.transform);
		g.setColor(this.palettes[this.palette][this.frameColour[frame]]);
		g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
	}

	final void drawFrame(Graphics g, int seq, int idx, int x, int y, int flags, int ox, int oy) {
		this.drawFrame(g, this.lookupFrame(seq, idx), x, y, flags, ox, oy);
	}

	// Draws a tile into the w x h cell at (x, y); a flipped tile is mirrored inside the cell.
	final void paintCell(Graphics g, int tile, int x, int y, int flips, int w, int h) {
		if ((flips & 1) != 0) {
			x += w;
		}
		if ((flips & 2) != 0) {
			y += h;
		}
		this.drawFrame(g, tile, x, y, flips);
	}

	final int getFrameWidth(int frame) {
		return this.isFrame(frame) ? this.frameW[frame] : 0;
	}

	final int getFrameHeight(int frame) {
		return this.isFrame(frame) ? this.frameH[frame] : 0;
	}

	final int getFrameOffsetX(int frame) {
		return this.isFrame(frame) ? this.frameX[frame] : 0;
	}

	final int getFrameOffsetY(int frame) {
		return this.isFrame(frame) ? this.frameY[frame] : 0;
	}

	final int getOffsetX(int frame, int i) {
		if (!this.isFrame(frame) || i < 0 || i * 2 >= this.points[frame].length) {
			return 0;
		}
		return this.points[frame][i * 2];
	}

	final int getOffsetY(int frame, int i) {
		if (!this.isFrame(frame) || i < 0 || i * 2 >= this.points[frame].length) {
			return 0;
		}
		return this.points[frame][i * 2 + 1];
	}

	// Writes {left, top, right, bottom} in pixels of the sequence frame drawn at (x, y).
	final void fillBounds(int[] out, int seq, int idx, int x, int y, int flags) {
		int frame = this.lookupFrame(seq, idx);
		if (!this.isFrame(frame)) {
			out[0] = x;
			out[1] = y;
			out[2] = x;
			out[3] = y;
			return;
		}
		this.frameBox(out, frame, x, y, flags ^ this.transform);
	}

	final int sequenceLength(int seq) {
		if (seq < 0 || seq >= this.seqFrames.length) {
			return 1;
		}
		return this.seqFrames[seq].length;
	}

	final int frameDelay(int seq, int idx) {
		if (seq < 0 || seq >= this.seqDelays.length || idx < 0 || idx >= this.seqDelays[seq].length) {
			return 1;
		}
		return this.seqDelays[seq][idx];
	}

	// The sum of the sequence's delays.
	final int frameDuration(int seq) {
		if (seq < 0 || seq >= this.seqDelays.length) {
			return 1;
		}
		int total = 0;
		for (int i = 0; i < this.seqDelays[seq].length; i++) {
			total += this.seqDelays[seq][i];
		}
		return total;
	}

	// Returns the frame id, or -1 for an unknown sequence or index.
	final int lookupFrame(int seq, int idx) {
		if (seq < 0 || seq >= this.seqFrames.length || idx < 0 || idx >= this.seqFrames[seq].length) {
			return -1;
		}
		return this.seqFrames[seq][idx];
	}

	static final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	static final boolean isClipped() {
		return clipped;
	}

	static final boolean isBlending() {
		return blending;
	}

	static final int getFlags() {
		return drawFlags;
	}

	static final void setFlag(int flags, boolean blend) {
		clipped = true;
		drawFlags = flags;
		blending = blend;
	}

	static final void clearFlags() {
		clipped = false;
		drawFlags = 0;
		blending = false;
	}

	// w and h are the size of the result; with bit 4 the source is h wide and w high.
	static final int[] transformPixels(int[] argb, int w, int h, int transform) {
		boolean swap = (transform & 4) != 0;
		int srcW = swap ? h : w;
		int srcH = swap ? w : h;
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = x;
				int sy = y;
				if (swap) {
					sx = y;
					sy = w - 1 - x;
				}
				if ((transform & 1) != 0) {
					sx = srcW - 1 - sx;
				}
				if ((transform & 2) != 0) {
					sy = srcH - 1 - sy;
				}
				out[y * w + x] = argb[sy * srcW + sx];
			}
		}
		return out;
	}

	final void setWidths(short[] widths) {
		this.widths = widths;
	}

	final int getLineHeight() {
		return this.font.getHeight();
	}

	// The gap added between lines.
	final int getSpacing() {
		return this.spacing;
	}

	final void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	static final int lastTextWidth() {
		return textWidth;
	}

	static final int lastTextHeight() {
		return textHeight;
	}

	// Measures the text as drawString draws it: lines split at "\n", no wrapping.
	final void measureString(String s) {
		short[] lines = this.layoutText(s, Integer.MAX_VALUE, 0);
		int w = 0;
		for (int i = 0; i < lines[0]; i++) {
			int start = lineStart(s, lines, i);
			int lineW = this.textWidth(s, start, lineEnd(s, lines, i, start));
			if (lineW > w) {
				w = lineW;
			}
		}
		textWidth = w;
		textHeight = this.blockHeight(lines[0]);
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces and at "\n". A word wider than
	 * width stands alone on its line, and a "\n" at the very end adds no line. Result: [0] = line
	 * count, then for line i [1 + 2i] = end offset (the separator after the line, or the text
	 * length) and [2 + 2i] = its length in chars. Line i starts at the end of line i - 1, past one
	 * separator. maxLines 0 or less means no limit.
	 */
	final short[] layoutText(String s, int width, int maxLines) {
		int len = s.length();
		short[] out = new short[len * 2 + 3];
		int n = 0;
		int start = 0;
		while (start < len && (maxLines <= 0 || n < maxLines)) {
			int para = s.indexOf('\n', start);
			if (para < 0) {
				para = len;
			}
			int end = para;
			if (this.textWidth(s, start, para) > width) {
				end = start;
				int sp = s.indexOf(' ', start);
				while (sp >= 0 && sp < para && this.textWidth(s, start, sp) <= width) {
					end = sp;
					sp = s.indexOf(' ', sp + 1);
				}
				if (end == start) {
					end = sp >= 0 && sp < para ? sp : para;
				}
			}
			out[1 + n * 2] = (short) end;
			out[2 + n * 2] = (short) (end - start);
			n++;
			start = end + 1;
		}
		out[0] = (short) n;
		short[] result = new short[1 + n * 2];
		System.arraycopy(out, 0, result, 0, result.length);
		return result;
	}

	// Returns the text with a "\n" at each break of layoutText.
	final String wrapText(String s, int width) {
		short[] lines = this.layoutText(s, width, 0);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < lines[0]; i++) {
			if (i > 0) {
				buf.append('\n');
			}
			int start = lineStart(s, lines, i);
			buf.append(s.substring(start, lineEnd(s, lines, i, start)));
		}
		return buf.toString();
	}

	final void drawString(Graphics g, String s, int x, int y, int anchor) {
		short[] lines = this.layoutText(s, Integer.MAX_VALUE, 0);
		this.drawText(g, s, lines, x, y, 0, lines[0], anchor);
	}

	/**
	 * Draws lines first .. first + count - 1 of a layoutText result. Anchor bits as in lcdui: 1
	 * HCENTER, 8 RIGHT (else left), 2 VCENTER, 32 BOTTOM (else top) of the block of drawn lines.
	 */
	final void drawText(Graphics g, String s, short[] breaks, int x, int y, int first, int count, int anchor) {
		int last = breaks[0];
		if (count < last - first) {
			last = first + count;
		}
		int lineH = this.font.getHeight();
		int blockH = this.blockHeight(last - first);
		if ((anchor & 32) != 0) {
			y -= blockH;
		} else if ((anchor & 2) != 0) {
			y -= blockH >> 1;
		}
		g.setFont(this.font);
		for (int i = first; i < last; i++) {
			int start = lineStart(s, breaks, i);
			int end = lineEnd(s, breaks, i, start);
			int lineX = x;
			if ((anchor & 8) != 0) {
				lineX -= this.textWidth(s, start, end);
			} else if ((anchor & 1) != 0) {
				lineX -= this.textWidth(s, start, end) >> 1;
			}
			this.drawLine(g, s, start, end, lineX, y);
			y += lineH + this.spacing;
		}
	}

	// Draws one line from its top left corner. "\" and a digit d switch to colour 0 of palette d
	// for the rest of the line.
	private void drawLine(Graphics g, String s, int start, int end, int x, int y) {
		g.setColor(this.palettes[this.palette][0]);
		int from = start;
		for (int i = start; i < end; i++) {
			if (isEscape(s, i, end)) {
				if (from < i) {
					g.drawString(s.substring(from, i), x, y, Graphics.TOP | Graphics.LEFT);
					x += this.font.substringWidth(s, from, i - from);
				}
				int p = s.charAt(i + 1) - '0';
				g.setColor(this.palettes[p < this.palettes.length ? p : this.palettes.length - 1][0]);
				i++;
				from = i + 1;
			}
		}
		if (from < end) {
			g.drawString(s.substring(from, end), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The width of s[start, end) without its colour escapes.
	private int textWidth(String s, int start, int end) {
		int w = 0;
		int from = start;
		for (int i = start; i < end; i++) {
			if (isEscape(s, i, end)) {
				w += this.font.substringWidth(s, from, i - from);
				i++;
				from = i + 1;
			}
		}
		if (from < end) {
			w += this.font.substringWidth(s, from, end - from);
		}
		return w;
	}

	private int blockHeight(int lines) {
		if (lines <= 0) {
			return 0;
		}
		return lines * this.font.getHeight() + (lines - 1) * this.spacing;
	}

	private static boolean isEscape(String s, int i, int end) {
		return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	// Line i starts at the end of line i - 1, past one space or "\n".
	private static int lineStart(String s, short[] breaks, int i) {
		if (i == 0) {
			return 0;
		}
		int start = breaks[i * 2 - 1];
		if (start < s.length() && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
			start++;
		}
		return start;
	}

	// Line i ends at its end offset, or at an earlier "\n".
	private static int lineEnd(String s, short[] breaks, int i, int start) {
		int end = breaks[i * 2 + 1];
		int nl = s.indexOf('\n', start);
		if (nl >= 0 && nl < end) {
			end = nl;
		}
		return end < start ? start : end;
	}

	// Writes the box of a frame drawn at (x, y) with the flag bits applied.
	private void frameBox(int[] out, int frame, int x, int y, int flags) {
		int w = this.frameW[frame];
		int h = this.frameH[frame];
		int ox = this.frameX[frame];
		int oy = this.frameY[frame];
		if ((flags & 1) != 0) {
			ox = -ox - w;
		}
		if ((flags & 2) != 0) {
			oy = -oy - h;
		}
		if ((flags & 4) != 0) {
			int temp = ox;
			ox = -oy - h;
			oy = temp;
			temp = w;
			w = h;
			h = temp;
		}
		out[0] = x + ox;
		out[1] = y + oy;
		out[2] = x + ox + w;
		out[3] = y + oy + h;
	}

	private boolean isFrame(int frame) {
		return frame >= 0 && frame < this.frameW.length;
	}

	private static int readShort(byte[] data, int p) {
		return (short) (data[p] & 255 | (data[p + 1] & 255) << 8);
	}

	private static int readInt(byte[] data, int p) {
		return data[p] & 255 | (data[p + 1] & 255) << 8 | (data[p + 2] & 255) << 16 | (data[p + 3] & 255) << 24;
	}
}

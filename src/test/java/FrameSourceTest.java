/*
 * Checks FrameSource against entries built byte by byte: parsing of frames, points and sequences,
 * the bounds under an x flip, a palette replacement that waits for finish, and line breaking of
 * text. Font measuring goes through microemu's device, so a proxy device is installed once before
 * the tests, and every text width below follows its fixed 6 pixels per char.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class FrameSourceTest {

	// Stands in for the emulator's device: every char is 6 pixels wide, a line 10 high.
	@BeforeClass
	public static void installFonts() {
		final Object fonts = proxy(FontManager.class, null);
		DeviceFactory.setDevice((Device) proxy(Device.class, fonts));
	}

	private static Object proxy(Class<?> type, final Object fonts) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			// One handler serves both interfaces: stringWidth's second argument is the string, so
			// "abc" measures 18, getHeight gives 10, and any other method gets null.
			public Object invoke(Object p, Method m, Object[] args) {
				if (m.getName().equals("getFontManager")) {
					return fonts;
				}
				if (m.getName().equals("stringWidth")) {
					return ((String) args[1]).length() * 6;
				}
				return m.getName().equals("getHeight") ? Integer.valueOf(10) : null;
			}
		});
	}

	private static void u16(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	/**
	 * Writes the low half first and each half low byte first, as readInt reads it; write keeps
	 * only the low 8 bits, so u16(out, -5) writes 0xFB 0xFF, which readShort reads back as -5.
	 */
	private static void u32(ByteArrayOutputStream out, int v) {
		u16(out, v);
		u16(out, v >> 16);
	}

	// Sprite: 2 palettes of 1 colour, frame 0 = 10 x 8 box at (-5, -8) with point (3, -4),
	// sequence 0 = frame 0 for 3, then frame 0 for 5.
	private static FrameSource sprite() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(9); // bytes before the offset
		out.write(1);
		out.write(2);
		out.write(1);
		u32(out, 0x112233);
		u32(out, 0x445566);
		u16(out, 1);
		u16(out, 10);
		u16(out, 8);
		u16(out, -5);
		u16(out, -8);
		out.write(0);
		out.write(1);
		u16(out, 3);
		u16(out, -4);
		u16(out, 1);
		out.write(2);
		u16(out, 0);
		out.write(3);
		u16(out, 0);
		out.write(5);
		FrameSource s = new FrameSource();
		s.load(out.toByteArray(), 1);
		return s;
	}

	private static FrameSource font() {
		FrameSource s = new FrameSource();
		// Kind 2, one palette of one colour, font size byte 0 (medium), then zero frames and zero
		// sequences: 12 bytes in all.
		s.load(new byte[] {2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
		return s;
	}

	static class Recorder extends Graphics {
		int colour;
		int[] rect;

		public void setColor(int rgb) {
			colour = rgb;
		}

		public void fillRect(int x, int y, int w, int h) {
			rect = new int[] {x, y, w, h};
		}
	}

	@Test
	public void parsesFramesPointsAndSequences() {
		FrameSource s = sprite();
		assertEquals(10, s.getFrameWidth(0));
		assertEquals(8, s.getFrameHeight(0));
		assertEquals(3, s.getOffsetX(0, 0));
		assertEquals(-4, s.getOffsetY(0, 0));
		assertEquals(0, s.getOffsetY(0, 1));
		assertEquals(2, s.sequenceLength(0));
		assertEquals(5, s.frameDelay(0, 1));
		assertEquals(1, s.sequenceLength(4));
		int[] box = new int[4];
		// Flag 1 mirrors ox: -(-5) - 10 = -5, so left 100 - 5 = 95 and right 105; y is not
		// flipped, so top is 50 - 8 = 42.
		s.fillBounds(box, 0, 1, 100, 50, 1);
		assertArrayEquals(new int[] {95, 42, 105, 50}, box);
	}

	@Test
	public void paletteSwapTakesEffectOnFinish() {
		FrameSource s = sprite();
		Recorder g = new Recorder();
		s.selectPalette(1);
		s.load(1, new byte[] {(byte) 0xEF, (byte) 0xCD, (byte) 0xAB, 0});
		// The replacement is only pending here, so palette 1 still gives 0x445566; the box is (20
		// - 5, 30 - 8) at 10 x 8.
		s.drawFrame(g, 0, 20, 30, 0);
		assertEquals(0x445566, g.colour);
		assertArrayEquals(new int[] {15, 22, 10, 8}, g.rect);
		s.finish();
		// finish reads the 4 bytes little-endian: EF CD AB 00 becomes 0xABCDEF.
		s.drawFrame(g, 0, 20, 30, 0);
		assertEquals(0xABCDEF, g.colour);
	}

	@Test
	public void layoutBreaksAtWidthAndNewlines() {
		FrameSource f = font();
		// 48 pixels hold 8 chars: (end offset, length) per line after the count.
		assertArrayEquals(new short[] {3, 7, 7, 11, 3, 13, 1}, f.layoutText("aaa bbb ccc\nd", 48, 0));
		assertArrayEquals(new short[] {3, 2, 2, 3, 0, 6, 2}, f.layoutText("ab\n\ncd", 48, 0));
		assertEquals(2, f.layoutText("aaa bbb ccc\nd", 48, 2)[0]);
		// After the first line, start is 3, the text length, so the loop stops and no empty second
		// line is made.
		assertEquals(1, f.layoutText("ab\n", 48, 0)[0]);
		assertEquals("aaa bbb\nccc\nd", f.wrapText("aaa bbb ccc\nd", 48));
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the screen of the outside promotion-link module (see DeviceInfo); not rebuilt. It
 * shows the message it is given and is done on the back (26) or confirm (25) key.
 */
final class LoadingScreen {
	private static String message = null;

	static void showMessage(String text) {
		message = text;
	}

	static void showBlank() {
		message = null;
	}

	static boolean tickProgress(int key) {
		return key == 25 || key == 26;
	}

	static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (message != null) {
			g.setColor(0xFFFFFF);
			g.drawString(message, 88, 104, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}

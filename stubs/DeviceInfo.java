import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotion-link module (it links the player to other games, an ad service
 * that is not part of this project and is not rebuilt). Once initialised it reports both links as
 * present; it opens no address.
 */
final class DeviceInfo {
	private static boolean initialized = false;

	static void init(MIDlet midlet, Canvas canvas) {
		initialized = true;
	}

	static boolean isSupported() {
		return initialized;
	}

	static boolean isAvailable() {
		return initialized;
	}

	static boolean isAltLayout() {
		return hasSecondaryLink();
	}

	static boolean hasPrimaryLink() {
		return initialized;
	}

	static boolean hasSecondaryLink() {
		return initialized;
	}
}

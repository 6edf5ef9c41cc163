/**
 * Holds shared timing, camera, notice and step constants as implicitly static final interface
 * fields, each set once on initialization, mostly from static methods that return literal values.
 */
interface GameConstants {
	int tickLength = initTickLength();
	int cameraFollowSpeed = initCameraFollowSpeed();
	int lookAheadX = initLookAheadX();
	int lookAheadY = initLookAheadY();
	/**
	 * Unlike the others, this value is scaled through the controller when the interface first
	 * initializes, so later scale-factor changes never reach it.
	 */
	int diagonalSpeed = GameController.scaleValue(32000, GameController.getScaleFactor());
	int noticeDuration = initNoticeDuration();
	int stepCount = initStepCount();

	static int initTickLength() {
		return 100;
	}

	static int initCameraFollowSpeed() {
		return 12800;
	}

	static int initLookAheadX() {
		return 29;
	}

	static int initLookAheadY() {
		return 34;
	}

	static int initNoticeDuration() {
		return 1500;
	}

	static int initStepCount() {
		return 3;
	}
}

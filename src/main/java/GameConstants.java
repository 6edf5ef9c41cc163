interface GameConstants {
	/**
	 * Each constant is computed once, when the interface is first initialized.
	 */
	int limit = initLimit();
	int maxBufferSize = initMaxBufferSize();
	int frameCount = initFrameCount();
	int spawnInterval = initSpawnInterval();
	/**
	 * Depends on GameController's scale factor at that moment, not at each use.
	 */
	int scaledWidth = GameController.scaleValue(32000, GameController.getScaleFactor());
	int timeout = initTimeout();
	int stepCount = initStepCount();

	static int initLimit() {
		return 100;
	}

	static int initMaxBufferSize() {
		return 12800;
	}

	static int initFrameCount() {
		return 29;
	}

	static int initSpawnInterval() {
		return 34;
	}

	static int initTimeout() {
		return 1500;
	}

	static int initStepCount() {
		return 3;
	}
}

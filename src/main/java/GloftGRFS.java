import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGRFS extends MIDlet {
	public static GloftGRFS instance;
	private static GameController gameEngine = null;

	public GloftGRFS() {
		instance = this;
	}

	/**
	 * The engine is built only on the first start; later calls after a pause reuse it and only
	 * resume.
	 */
	public final void startApp() {
		if (gameEngine == null) {
			gameEngine = new GameController(this, Display.getDisplay(this));
			gameEngine.initialize();
		}
		// Any failure while updating the sounds is ignored so the game still resumes.
		try {
			GameController.updateSounds();
		} catch (Exception e) {
		}

		// Starts the frame loop on the first start (it does nothing once the loop runs), and
		// resumes it after a pause.
		gameEngine.startGameThread();
		gameEngine.resumeGame();
	}

	public final void pauseApp() {
		try {
			GameController.updateSounds();
		} catch (Exception e) {
		}

		GameController.pauseGame();
	}

	/**
	 * Shutdown runs only when the engine was created by a prior start.
	 */
	public final void destroyApp(boolean unconditional) {
		if (gameEngine != null) {
			GameController.stopGameThread();
		}

	}
}

/*
 * Drives the game to its main menu and checks it lands in state 6, then checks that pauseApp
 * freezes the frame counter and sets the suspended flag until startApp resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheSplashAndTitleToTheMainMenu() throws Exception {
		Phone.toMainMenu(true);
		assertEquals(6, Phone.state());
	}

	@Test
	public void pauseAppHoldsTheFramesAndStartAppResumesThem() throws Exception {
		Phone.toMainMenu(true);
		GloftGRFS.instance.pauseApp();
		// a frame already running when the pause came may still end
		Thread.sleep(50);
		Object frame = Phone.get("frameNumber");
		Thread.sleep(300);
		assertEquals(frame, Phone.get("frameNumber"));
		assertTrue(((Boolean) Phone.get("suspended")).booleanValue());
		GloftGRFS.instance.startApp();
		// After resuming, five frames must run and the game must still be in the main menu state.
		Phone.frames(5);
		assertEquals(6, Phone.state());
	}
}

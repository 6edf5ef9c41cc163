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
		Object frame = Phone.get("frameCount2");
		Thread.sleep(300);
		assertEquals(frame, Phone.get("frameCount2"));
		assertTrue(((Boolean) Phone.get("suspended")).booleanValue());
		GloftGRFS.instance.startApp();
		Phone.frames(5);
		assertEquals(6, Phone.state());
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheSplashAndTitleToTheMainMenu() throws Exception {
		Phone.toMainMenu(true);
		assertEquals(6, Phone.state());
	}
}

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound follows the options: SoundManager's one Player, watched by reflection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	static Player player() throws Exception {
		Field f = SoundManager.class.getDeclaredField("players");
		f.setAccessible(true);
		return ((Player[]) f.get(null))[0];
	}

	/** Waits until the sound thread has started sound id (a /3 entry) on the player. */
	static void started(int id) throws Exception {
		Field f = SoundManager.class.getDeclaredField("currentSound");
		f.setAccessible(true);
		for (long end = System.currentTimeMillis() + 5000; player() == null || player().getState() != Player.STARTED
				|| ((int[]) f.get(null))[0] != id; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("sound " + id + " did not start; playing " + ((int[]) f.get(null))[0]);
			}
		}
	}

	/** Lets the sound thread run a few ticks, then checks that no player was built. */
	static void silent() throws Exception {
		Phone.frames(20);
		Thread.sleep(300);
		assertNull(player());
	}

	@Test
	public void a_soundOnPlaysMenuMusicAnEffectAndLevelMusicAndStopsOnPause() throws Exception {
		Phone.toMainMenu(true);
		started(4);
		// Music outranks effects on the one player; MIDI players here never end, so end it.
		player().stop();
		Phone.press(-2);
		started(17);
		Phone.press(-1);
		Phone.playLevel();
		started(1);
		Phone.notify(false);
		assertNull(player());
		Phone.notify(true);
		Phone.waitFor(10, false);
	}

	@Test
	public void b_soundOffInTheOptionsPlaysNothing() throws Exception {
		// Pause menu: sound (4th item), effects and music off, back, main menu (6th item), yes.
		for (int key : new int[] {-2, -2, -2, -5, -5, -2, -5, -7, -2, -2, -5, -1, -5}) {
			Phone.press(key);
		}
		Phone.waitFor(6, false);
		Phone.press(-2);
		silent();
		Phone.press(-1);
		Phone.playLevel();
		silent();
	}
}

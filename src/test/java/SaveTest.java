import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The 69-byte record in RecordStore "Ghost5". A restart here is the game's own start path run again
 * (initialize with no save data read yet); the in-memory RecordStores outlive it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@Test
	public void aStartMakesTheDefaultRecordAndRebuildsOneOfTheWrongSize() throws Exception {
		Phone.toMainMenu(false);
		RecordStore.deleteRecordStore("Ghost5");
		restart();
		byte[] r = record();
		assertEquals(69, r.length);
		assertArrayEquals(new byte[] {1, 0, 1, -1, -1, -1, -1}, new byte[] {r[4], r[10], r[11], r[41], r[42], r[43], r[44]});

		// Bytes 0 to 10 are kept; the rest starts again from the defaults.
		byte[] old = new byte[30];
		old[10] = 2;
		old[11] = 9;
		store(old);
		Phone.set("saveBytes", null);
		Phone.game.initialize();
		// Already rebuilt when the start returns, before the splash reads byte 0.
		assertEquals(69, ((byte[]) Phone.get("saveBytes")).length);
		r = record();
		assertArrayEquals(new byte[] {2, 1}, new byte[] {r[10], r[11]});
		assertEquals(2, Phone.get("difficulty"));
		Phone.waitFor(3, true);
		Phone.toMainMenu(false);
	}

	@Test
	public void bAChosenDifficultyAndTheScoresAreThereAfterARestart() throws Exception {
		// Main menu -> settings -> difficulty -> easy.
		Phone.press(-2);
		Phone.press(-5);
		Phone.waitFor(8, false);
		Phone.press(-4);
		Phone.press(-5);
		Phone.waitFor(14, false);
		Phone.press(-1);
		Phone.press(-5);
		assertEquals(1, record()[10]);
		Phone.press(-5);
		Phone.waitFor(8, false);

		Phone.set("points", 300);
		Phone.set("playerBest", 70000);
		Phone.set("badgeBits", 0x12345678);
		call("writeSaveData");
		Phone.set("points", 0);
		Phone.set("playerBest", 0);
		Phone.set("badgeBits", 0);
		restart();
		assertArrayEquals(new Object[] {1, 300, 70000, 0x12345678},
				new Object[] {Phone.get("difficulty"), Phone.get("points"), Phone.get("playerBest"), Phone.get("badgeBits")});
	}

	@Test
	public void cLevel0ItsCheckpointTakesThePlayerBackAndItsExitUnlocksLevel1() throws Exception {
		// Play, then the left soft key once the level is loaded.
		Phone.press(-1);
		Phone.press(-5);
		Phone.waitFor(4, false);
		for (int i = 0; Phone.state() != 17; i++) {
			Phone.press(-6);
			assertEquals(true, i < 100);
		}
		// The walk-in checkpoint zone (command 136) at 96,192; then back to it from the pause menu.
		Unit player = (Unit) Phone.get("playerUnit");
		player.posX = 108 << 8;
		player.posY = 204 << 8;
		Phone.frames(5);
		player.posX = 200 << 8;
		player.posY = 260 << 8;
		Phone.press(-7);
		Phone.waitFor(10, false);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		for (int i = 0; (Phone.get("playerUnit") == player || (Integer) Phone.get("reloadStep") != 0); i++) {
			Phone.frames(1);
			assertEquals(true, i < 100);
		}
		// At the checkpoint's place and in its list (units of the other lists are not updated).
		player = (Unit) Phone.get("playerUnit");
		assertArrayEquals(new int[] {96, 192, Unit.findById(41).listIndex},
				new int[] {player.posX >> 8, player.posY >> 8, player.listIndex});

		// The exit zone (command 114) leads to the results, which store level 0 as finished.
		player.posX = 444 << 8;
		player.posY = 312 << 8;
		Phone.waitFor(23, false);
		assertEquals(1, record()[56]);
		Phone.press(-7);
		Phone.waitFor(6, false);
		restart();
		// Select level (72) stands in the place of Play (42), and level select lists levels 0 and 1.
		assertEquals(72, ((int[]) Phone.get("menuItems"))[0] & 0xfffffff);
		Phone.press(-1);
		Phone.press(-5);
		Phone.waitFor(7, false);
		assertEquals(2, Phone.get("menuItemCount"));
	}

	private static void restart() throws Exception {
		Phone.set("saveBytes", null);
		Phone.game.initialize();
		Phone.waitFor(3, true);
		Phone.toMainMenu(false);
	}

	private static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Ghost5", false);
		byte[] r = rs.getRecord(1);
		rs.closeRecordStore();
		return r;
	}

	private static void store(byte[] r) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Ghost5", false);
		rs.setRecord(1, r, 0, r.length);
		rs.closeRecordStore();
	}

	private static void call(String name) throws Exception {
		Method m = GameController.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}
}

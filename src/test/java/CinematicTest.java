import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0's camera track and scripted zones, and script commands run on the game's own thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CinematicTest {
	static int mode() throws Exception {
		return ((Integer) Phone.get("mode")).intValue();
	}

	/** Puts the player on a spot and waits for the frames to see it there. */
	static void stand(Unit player, int x, int y) throws Exception {
		player.posX = x << 8;
		player.posY = y << 8;
		Phone.frames(3);
	}

	/** Runs script commands between two frames on the game's thread; returns the scroll after them. */
	static int[] onGame(final int[][] commands) throws Exception {
		final int[] scroll = new int[2];
		Phone.onGameThread(new Runnable() {
			public void run() {
				for (int i = 0; i < commands.length; i++) {
					int[] c = commands[i];
					GameController.dispatch(c[0], c[1], c[2], c[3], c.length > 4 ? c[4] : -1);
				}
				scroll[0] = SoundManager.getScrollX();
				scroll[1] = SoundManager.getScrollY();
			}
		});
		return scroll;
	}

	/**
	 * Runs one key frame (frame 0) holding the commands on thread 0 of the kind (1 camera, 2 bound
	 * unit, none bound here), from bytes put after the level's own; returns the bytes the frame took.
	 */
	static int keyFrame(final int kind, final int... commands) throws Exception {
		final byte[] old = (byte[]) Phone.get("cinematicData");
		final byte[] bytes = new byte[old.length + 3 + commands.length + 19];
		System.arraycopy(old, 0, bytes, 0, old.length);
		bytes[old.length + 2] = 1;
		for (int i = 0; i < commands.length; i++) {
			bytes[old.length + 3 + i] = (byte) commands[i];
		}
		// the next key frame, at frame 5, has no commands; the rest is padding
		bytes[old.length + 3 + commands.length] = 5;
		final int[] took = new int[1];
		final Method step = GameController.class.getDeclaredMethod("stepThread", int.class);
		step.setAccessible(true);
		Phone.onGameThread(new Runnable() {
			public void run() {
				try {
					Phone.set("cinematicData", bytes);
					((int[]) Phone.get("scriptOffset"))[0] = old.length;
					((int[]) Phone.get("scriptEnd"))[0] = bytes.length;
					((int[]) Phone.get("threadFrame"))[0] = -1;
					((byte[]) Phone.get("threadTypes"))[0] = (byte) kind;
					((byte[]) Phone.get("threadFlags"))[0] = 0;
					step.invoke(null, 0);
					took[0] = ((int[]) Phone.get("scriptOffset"))[0] - old.length;
				} catch (Exception e) {
					took[0] = -1;
				}
				try {
					Phone.set("cinematicData", old);
				} catch (Exception e) {
				}
			}
		});
		return took[0];
	}

	@Test
	public void a_walkInZoneRunsTheCameraPropAndActorTrackToItsMessageAndBackToPlay() throws Exception {
		Unit player = Phone.playLevel();
		Unit prop = Unit.findById(26);
		assertEquals(120, prop.posX >> 8);
		stand(player, 168, 204);
		// the track's third thread spawned an actor of sprite 21
		Unit actor = GameController.actors[2];
		assertEquals(21, actor.spriteIndex);
		int maxX = 0;
		int between = 0;
		int propBetween = 0;
		int actorBetween = 0;
		while (!Phone.dialog()) {
			assertEquals(2, mode());
			int x = SoundManager.getScrollX();
			maxX = Math.max(maxX, x);
			if (x > 80 && x < 290) {
				between++;
			}
			if (prop.posX > 120 << 8 && prop.posX < 200 << 8) {
				propBetween++;
			}
			if (actor.posX > 100 << 8 && actor.posX < 240 << 8) {
				actorBetween++;
			}
			Phone.frames(1);
		}
		// Key frame 15 took the camera to the exit (held by the map's edge), the frames between key
		// frames were interpolated, and key frame 30 put it back on the zone and showed message 271.
		assertTrue("max " + maxX, maxX >= 290);
		assertTrue("between " + between, between >= 4);
		assertEquals(271, ((Integer) Phone.get("dialogId")).intValue());
		assertEquals(168 - 88, SoundManager.getScrollX());
		assertEquals(204 - 86, SoundManager.getScrollY());
		// the bound prop went along its own key frames to (200,170)
		assertTrue("prop between " + propBetween, propBetween >= 4);
		assertEquals(200, prop.posX >> 8);
		assertEquals(170, prop.posY >> 8);
		// and the spawned actor along its own from (100,250) to (240,250)
		assertTrue("actor between " + actorBetween, actorBetween >= 4);
		assertEquals(240, actor.posX >> 8);
		assertEquals(250, actor.posY >> 8);
		Phone.press(-5);
		Phone.frames(3);
		assertEquals(0, mode());
		assertEquals(0, ((Unit) Phone.get("camera")).stateFlags & 2);
		assertEquals(0, prop.stateFlags & 0x20002);
	}

	@Test
	public void b_zoneTrackFillsTheBarThenTakesAChoiceAndShowsItsAnswer() throws Exception {
		Unit player = Phone.playLevel();
		stand(player, 228, 204);
		assertEquals(1, mode());
		assertEquals("Tap fire quickly to fill the bar", Phone.get("infoText"));
		Phone.press(-5);
		assertEquals(5, mode());
		assertEquals(2, ((Integer) Phone.get("entryTotal")).intValue());
		Phone.press(-2);
		Phone.press(-5);
		assertTrue(Phone.dialog());
		assertEquals(276, ((Integer) Phone.get("dialogId")).intValue());
		Phone.press(-5);
		Phone.frames(3);
		assertEquals(0, mode());
	}

	@Test
	public void c_conditionsVariablesRewardsAndCamera() throws Exception {
		Phone.playLevel();
		byte[] save = (byte[]) Phone.get("saveBytes");
		save[53] = 7;
		int score = ((Integer) Phone.get("points")).intValue();
		int[] scroll = onGame(new int[][] {
				// saveBytes[53] == 7 holds, so the wrapped 112 writes 9 to saveBytes[54] ...
				{103, 0, -1, -1}, {104, 4, 53, -1}, {105, 2, 7, -1}, {106, 0, -1, -1}, {108, 112, 2, 9, 54},
				// ... and 3 < 2 fails, so the 110-wrapped 128 stores 1 in scriptVars[1]
				{103, 0, -1, -1}, {104, 2, 3, -1}, {105, 2, 2, -1}, {106, 2, -1, -1}, {110, 128, 2, 1, 1},
				// rewards: 20 points, and badge 3 of the secrets
				{133, 20, 100, 0}, {133, 3, 101, 0},
				// the camera centred on the prop at (180,150)
				{113, 28, -1, -1}});
		assertEquals(9, save[54]);
		assertEquals(1, ((int[]) Phone.get("scriptVars"))[1]);
		assertEquals(score + 20, ((Integer) Phone.get("points")).intValue());
		assertEquals(4, ((Integer) Phone.get("badgeBits")).intValue() & 0xFF);
		assertEquals(180 - 88, scroll[0]);
		assertEquals(150 - 86, scroll[1]);
	}

	@Test
	public void d_fireInAMessageZoneShowsItsMessageUntilFireIsPressedAgain() throws Exception {
		Unit player = Phone.playLevel();
		stand(player, 48, 204);
		onGame(new int[][] {{113, player.id, -1, -1}});
		Phone.press(-5);
		assertTrue(Phone.dialog());
		assertEquals(270, ((Integer) Phone.get("dialogId")).intValue());
		Phone.press(-5);
		assertFalse(Phone.dialog());
	}

	@Test
	public void e_eachTrackCommandTakesItsOwnArgumentsAndNoMore() throws Exception {
		Phone.playLevel();
		int score = ((Integer) Phone.get("points")).intValue();
		// 76: a reward of 20 points (command 133), and no more than that
		assertEquals(3 + 5, keyFrame(1, 76, 20, 0, 100, 0));
		assertEquals(score + 20, ((Integer) Phone.get("points")).intValue());
		assertFalse(Phone.dialog());
		// 77: the player (0) sent towards the prop 28 (command 134)
		assertEquals(3 + 5, keyFrame(1, 77, 0, 0, 28, 0));
		// 21 and 22 on a thread whose unit is not there: a place, an animation
		assertEquals(3 + 5, keyFrame(2, 21, 100, 0, 100, 0));
		assertEquals(3 + 2, keyFrame(2, 22, 1));
	}

	@Test
	public void f_theDebugMapDrawsWithTheCameraAtEachEdgeOfTheMap() throws Exception {
		Phone.playLevel();
		final int[][] corners = {{0, 0}, {9999, 9999}};
		final String[] failed = new String[1];
		Phone.onGameThread(new Runnable() {
			public void run() {
				for (int i = 0; i < corners.length; i++) {
					SoundManager.setScroll(corners[i][0], corners[i][1]);
					try {
						GameController.drawMap();
					} catch (RuntimeException e) {
						failed[0] = e.toString();
					}
				}
			}
		});
		assertEquals(null, failed[0]);
	}
}

package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The phone interrupts the game (pauseApp, then startApp again): the pause screen waits for OK. The ending (the fairy
 * north of the field, tile 7,2: `say` then `stage 0 2`) shows ResultScreen, which resets to the title.
 */
public class PauseTest {

	/**
	 * One phone serves both tests. The ending test starts a fresh game before it returns, so
	 * either test can run first and still find a hero who can walk.
	 */
	private static Phone phone;

	@BeforeClass
	public static void begin() {
		phone = Phone.start();
		phone.answerSoundQuestion();
		phone.newGameWithFire();
	}

	private static Object view() {
		return phone.stat("GameView", "instance");
	}

	private static int viewState() {
		return phone.intOf(view(), "state");
	}

	private static String heroTile() {
		Object hero = phone.get(phone.game(), "map.player");
		return phone.get(hero, "tileX") + "," + phone.get(hero, "tileY");
	}

	@Test
	public void pauseAndResumeReturnToTheWalk() throws Exception {
		String tile = heroTile();
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		// pauseApp alone puts the view into state 2, the pause screen. No key is needed for that.
		assertEquals(2, viewState());
		phone.press(Phone.LEFT); // ignored while hidden
		access.startApp();
		// Coming back with startApp must not resume the game by itself. Only OK leaves state 2.
		assertEquals("the pause screen waits for OK", 2, viewState());
		phone.press(Phone.LEFT); // ignored on the pause screen
		assertEquals(2, viewState());
		phone.press(Phone.OK);
		phone.await("the game running again", new Phone.Condition() {
			public boolean holds() {
				return viewState() == 0;
			}
		});
		// Component 4 is the map, so the game returns to the walk and not to some other screen.
		assertEquals(4, phone.activeScreen());
		// Neither LEFT press made while paused may have moved the hero.
		assertEquals(tile, heroTile());
		phone.press(Phone.LEFT);
		assertTrue("the hero walks again", !tile.equals(heroTile()));
	}

	@Test
	public void theEndingShowsResultScreenThenTheTitleWithAFreshGame() {
		phone.goToScene("the field loaded", "3", "7", "3", "0"); // below the fairy
		phone.command("money", "50");
		final Object engine = phone.game();
		phone.press(Phone.UP);
		phone.await("the fairy speaks", new Phone.Condition() {
			public boolean holds() {
				return phone.dialogOpen() && ((String) phone.get(phone.game(), "dialog.text")).indexOf("打败了妖王") >= 0;
			}
		});
		// This is capped at five presses so a dialog that never closes cannot loop forever. The
		// wait below then fails instead.
		for (int i = 0; i < 5 && phone.dialogOpen(); i++) {
			phone.press(Phone.FIRE); // the first press shows the whole page, the next one closes it
		}
		phone.await("the ending screen", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 0 && phone.titleScene().getClass().getName().equals("unnamed.ResultScreen");
			}
		});
		Object result = phone.titleScene();
		assertEquals("游戏通关: the leader stands", 1, phone.intOf(result, "state"));
		phone.press(Phone.OK);
		phone.await("the title of a new engine", new Phone.Condition() {
			public boolean holds() {
				// The engine is compared by identity. The ending builds a new GameMain, so the old
				// reference must differ.
				return phone.game() != engine && phone.onTitleMenu();
			}
		});
		phone.newGameWithFire();
		// These are the values of a new game, 100 money on the arrival tile, not the 50 set before
		// the ending.
		assertEquals(100, phone.intOf(phone.game(), "money"));
		assertEquals("8,17", heroTile());
	}
}

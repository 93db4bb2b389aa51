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

	private static Phone phone;

	@BeforeClass
	public static void begin() {
		phone = Phone.start();
		phone.await("the sound question on the title", new Phone.Condition() {
			public boolean holds() {
				return onTitle();
			}
		});
		Phone.sleep(500);
		phone.press(Phone.OK);
		phone.await("sound chosen", new Phone.Condition() {
			public boolean holds() {
				return ((Boolean) phone.stat("GameMenu", "started")).booleanValue();
			}
		});
		newGame();
	}

	private static boolean onTitle() {
		Object scene = ((Object[]) phone.get(phone.game(), "screens"))[0];
		return phone.activeScreen() == 0 && phone.get(scene, "current").getClass().getName().equals("unnamed.GameMenu");
	}

	/** OK on the first title row, then the prologue read to its end. */
	private static void newGame() {
		Phone.sleep(500);
		phone.press(Phone.OK);
		phone.await("the prologue on the map", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 4;
			}
		});
		settle();
	}

	private static int intOf(Object target, String path) {
		return ((Number) phone.get(target, path)).intValue();
	}

	private static boolean dialogOpen() {
		return ((Boolean) phone.get(phone.game(), "dialog.active")).booleanValue();
	}

	private static void settle() {
		for (int i = 0; i < 100; i++) {
			if (dialogOpen()) {
				phone.press(Phone.FIRE);
			} else if (intOf(phone.game(), "queue.size") == 0 && intOf(phone.game(), "transitionCount") == 0) {
				return;
			} else {
				Phone.sleep(100);
			}
		}
		throw new AssertionError("the map stays blocked");
	}

	private static Object view() {
		return phone.stat("GameView", "instance");
	}

	private static int viewState() {
		return intOf(view(), "state");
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
		assertEquals(2, viewState());
		phone.press(Phone.LEFT); // ignored while hidden
		access.startApp();
		assertEquals("the pause screen waits for OK", 2, viewState());
		phone.press(Phone.LEFT); // ignored on the pause screen
		assertEquals(2, viewState());
		phone.press(Phone.OK);
		phone.await("the game running again", new Phone.Condition() {
			public boolean holds() {
				return viewState() == 0;
			}
		});
		assertEquals(4, phone.activeScreen());
		assertEquals(tile, heroTile());
		phone.press(Phone.LEFT);
		assertTrue("the hero walks again", !tile.equals(heroTile()));
	}

	@Test
	public void theEndingShowsResultScreenThenTheTitleWithAFreshGame() {
		final Object before = phone.get(phone.game(), "map.player");
		phone.call(phone.game(), "enqueue", new String[] { "scene", "3", "7", "3", "0" }, Boolean.FALSE); // below the fairy
		phone.await("the field loaded", new Phone.Condition() {
			public boolean holds() {
				return phone.get(phone.game(), "map.player") != before
						&& (intOf(phone.game(), "queue.size") > 0 || intOf(phone.game(), "transitionCount") > 0);
			}
		});
		settle();
		phone.call(phone.game(), "enqueue", new String[] { "money", "50" }, Boolean.FALSE);
		final Object engine = phone.game();
		phone.press(Phone.UP);
		phone.await("the fairy speaks", new Phone.Condition() {
			public boolean holds() {
				return dialogOpen() && ((String) phone.get(phone.game(), "dialog.text")).indexOf("打败了妖王") >= 0;
			}
		});
		for (int i = 0; i < 5 && dialogOpen(); i++) {
			phone.press(Phone.FIRE); // the first press shows the whole page, the next one closes it
		}
		phone.await("the ending screen", new Phone.Condition() {
			public boolean holds() {
				Object scene = ((Object[]) phone.get(phone.game(), "screens"))[0];
				return phone.activeScreen() == 0 && phone.get(scene, "current").getClass().getName().equals("unnamed.ResultScreen");
			}
		});
		Object result = phone.get(((Object[]) phone.get(phone.game(), "screens"))[0], "current");
		assertEquals("游戏通关: the leader stands", 1, intOf(result, "state"));
		phone.press(Phone.OK);
		phone.await("the title of a new engine", new Phone.Condition() {
			public boolean holds() {
				return phone.game() != engine && onTitle();
			}
		});
		newGame();
		assertEquals(100, intOf(phone.game(), "money"));
		assertEquals("8,17", heroTile());
	}
}

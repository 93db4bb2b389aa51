package engine;

import static engine.Phone.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Mini-games (LevelScreen, screen 5): started by the script command `mini` and from the title's list of unlocked levels. */
public class MiniGameTest {

	private static Object level(Phone phone) {
		return phone.screen(5);
	}

	private static void toTitle(final Phone phone) {
		phone.await("the title menu", new Phone.Condition() {
			public boolean holds() {
				// The title must also have no transition running, or the key presses that follow
				// could be lost.
				return phone.onTitleMenu() && num(phone.get(phone.game(), "transitionCount")) == 0;
			}
		});
		Phone.sleep(300);
		// GameMenu.started is false until the sound question has been answered once.
		if (!((Boolean) phone.stat("GameMenu", "started")).booleanValue()) {
			phone.answerSoundQuestion();
		}
	}

	/** New game, then OK through the prologue's texts until the hero stands on the map with nothing queued. */
	private static void toMap(Phone phone) {
		toTitle(phone);
		phone.press(Phone.OK);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			Object game = phone.game();
			if (phone.activeScreen() == 4 && num(phone.get(game, "queue.size")) == 0 && num(phone.get(game, "transitionCount")) == 0) {
				return;
			}
			phone.press(Phone.OK);
		}
		throw new AssertionError("the prologue did not reach the map");
	}

	/** Moves the title wheel to the row with that action code and opens it. */
	private static void openTitleRow(Phone phone, int code) {
		// tableSecond maps title rows to action codes. The loop stops after one press per row.
		int[] codes = (int[]) phone.stat("GameData", "tableSecond");
		Object menu = phone.get(phone.titleScene(), "menu");
		for (int i = 0; i < codes.length && codes[num(phone.get(menu, "cursor"))] != code; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.OK);
	}

	private static void awaitState(final Phone phone, final int state, String what) {
		phone.await(what, new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 5 && num(phone.get(level(phone), "state")) == state;
			}
		});
	}

	@Test
	public void miniFromScriptEndsWonWhenGoalMetAndScriptReadsResult() {
		final Phone phone = Phone.start();
		toMap(phone);
		// the old man's talk: the jumper, then event 50 (unlock it on the title) if it was won
		phone.enqueue(new String[][] { { "mini", "1", "1", "跳跃" }, { "if", "result=1" }, { "trigger", "50" }, { "end" } }, false);
		awaitState(phone, 0, "the jumper's title box");
		phone.press(Phone.OK);
		// jump (UP) as a coin comes within 28 px: it is taken on the way up, its rock passes below
		Object mini = level(phone);
		long end = System.currentTimeMillis() + 40000;
		while (num(phone.get(mini, "state")) == 1) {
			assertTrue("the jumper not won in time", System.currentTimeMillis() < end);
			short[] slots = (short[]) phone.get(mini, "slots");
			int[] entries = (int[]) phone.get(mini, "entries");
			int x = num(phone.get(mini, "playerX"));
			// slots hold three shorts each: entry number plus one (0 for a free slot), then x.
			// entries hold seven ints each, and a fifth int of 1 marks a target to jump for.
			for (int slot = 0; slot < slots.length; slot += 3) {
				int entry = slots[slot] - 1;
				if (entry >= 0 && entries[entry * 7 + 4] == 1 && slots[slot + 1] > x && slots[slot + 1] - x <= 28
						&& num(phone.get(mini, "jumpState")) == 0) {
					phone.press(Phone.UP);
					break;
				}
			}
			Phone.sleep(10);
		}
		assertTrue(((Boolean) phone.get(mini, "levelWon")).booleanValue());
		assertTrue(num(phone.get(mini, "progress")) >= num(phone.get(mini, "targetProgress")));
		assertTrue(num(phone.get(mini, "health")) > 0);
		// Waits out the result box's key delay.
		Phone.sleep(3000);
		phone.press(Phone.OK); // 成功过关! any key
		phone.await("the map and the script's branch on result", new Phone.Condition() {
			public boolean holds() {
				// questStates[0] turns true once the `if result=1` branch has run trigger 50.
				return phone.activeScreen() == 4 && ((boolean[]) phone.stat("ImageCache", "questStates"))[0];
			}
		});
		assertEquals(1, num(phone.get(phone.game(), "result")));
	}

	@Test
	public void unlocksSurviveRestartAndTitleStartsUnlockedLevelWhichOkRetriesAfterLoss() {
		final Phone phone = Phone.start();
		toTitle(phone);
		// the story's unlock commands (events 21 and 50): the town picture and the jumper
		phone.enqueue(new String[][] { { "opend", "0", "0" }, { "opend", "1", "0" } }, false);
		phone.await("the unlocks", new Phone.Condition() {
			public boolean holds() {
				// An empty queue means both unlocks have run.
				return num(phone.get(phone.game(), "queue.size")) == 0;
			}
		});
		// The game loop must stop before restart, so the unlocks are read back from storage.
		openTitleRow(phone, 11); // 退出游戏
		phone.await("the game loop ended", new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) phone.get(phone.stat("GameView", "instance"), "running")).booleanValue();
			}
		});

		final Phone again = Phone.restart();
		toTitle(again);
		String[] pictures = (String[]) again.stat("ImageCache", "flagNames");
		String[] levels = (String[]) again.stat("ImageCache", "questNames");
		// Locked rows show emptyItem's name, so level 1 is expected to show it.
		String locked = (String) again.get(again.get(again.titleScene(), "emptyItem"), "name");
		openTitleRow(again, 12); // 图片回想
		Vector gallery = (Vector) again.get(again.titleScene(), "previewItems");
		assertEquals(pictures[0], again.get(gallery.elementAt(0), "name"));
		again.press(Phone.BACK);
		openTitleRow(again, 13); // 小游戏
		Vector list = (Vector) again.get(again.titleScene(), "iconItems");
		assertEquals(levels[0], again.get(list.elementAt(0), "name"));
		assertEquals(locked, again.get(list.elementAt(1), "name"));
		again.press(Phone.OK); // 跳跃
		awaitState(again, 0, "the jumper's title box");
		again.press(Phone.OK);
		// standing still, every rock hits: three hits and the game is lost
		long end = System.currentTimeMillis() + 25000;
		while (num(again.get(level(again), "state")) != 3) {
			assertTrue("the jumper did not end", System.currentTimeMillis() < end);
			Phone.sleep(100);
		}
		assertFalse(((Boolean) again.get(level(again), "levelWon")).booleanValue());
		assertEquals(0, num(again.get(level(again), "health")));
		Phone.sleep(2500); // the result box takes keys after two seconds
		again.press(Phone.OK); // 按确定键重试
		awaitState(again, 0, "the retry's title box");
		// A retry starts over: full health 3 and no progress.
		assertEquals(3, num(again.get(level(again), "health")));
		assertEquals(0, num(again.get(level(again), "progress")));
	}
}

package engine;

import static engine.Phone.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Save and load through the item menu's system tab (RMS stores record1..3 and time), `asave`, and 继续游戏 on the title. */
public class SaveLoadTest {

	private static Object hero(Phone phone) {
		// Sprite 0 of the map is taken as the hero.
		return phone.call(phone.get(phone.game(), "map"), "findSprite", Integer.valueOf(0));
	}

	private static Object record(Phone phone, String store) {
		return phone.call(phone.type("StoreUtil"), "readRecord", store);
	}

	/** 新游戏 (first title row) and its intro. */
	private static Phone newGame() {
		final Phone phone = Phone.start();
		phone.answerSoundQuestion();
		phone.press(Phone.OK);
		settle(phone);
		return phone;
	}

	/** Until the hero can walk: dialogs closed with FIRE (on the map the OK soft key opens the purchase offer, event 192), scripts,
	 * fades and delays over. */
	private static void settle(Phone phone) {
		long end = System.currentTimeMillis() + 40000;
		// The map must be found calm four times in a row, 200 ms apart. Any dialog resets the
		// count.
		for (int calm = 0; calm < 4;) {
			assertTrue("the scripts ended", System.currentTimeMillis() < end);
			Object game = phone.game();
			if (!((Boolean) phone.call(phone.get(game, "dialog"), "isDone")).booleanValue()) {
				phone.press(Phone.FIRE);
				calm = 0;
			} else {
				boolean still = phone.activeScreen() == 4 && num(phone.get(game, "transitionCount")) == 0
						&& num(phone.get(game, "queue.size")) == 0 && num(phone.get(game, "delayTicks")) == 0;
				calm = still ? calm + 1 : 0;
				Phone.sleep(200);
			}
		}
	}

	/** Moves the menu's cursor down (menus wrap) to the row and presses OK. */
	private static void choose(Phone phone, Object menu, int row) {
		// At most 12 DOWN presses are made. The assertion after the loop catches a row that was
		// never reached.
		for (int i = 0; i < 12 && num(phone.get(menu, "cursor")) != row; i++) {
			phone.press(Phone.DOWN);
		}
		assertEquals(row, num(phone.get(menu, "cursor")));
		phone.press(Phone.OK);
	}

	/** Map → menu (right soft key) → 系统 → 存档 (2) or 读档 (3) → slot → 确定. */
	private static void systemTab(final Phone phone, int action, int slot) {
		phone.press(Phone.BACK);
		phone.await("the item menu", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 1;
			}
		});
		Object menu = phone.get(phone.game(), "itemMenu.menu");
		// The rows are the system tab (2), the action, the zero-based slot, then 确定 (0). For
		// example, slot 1 gives row 0.
		int[] rows = { 2, action, slot - 1, 0 };
		for (int i = 0; i < rows.length; i++) {
			choose(phone, menu, rows[i]);
		}
	}

	/** Waits for the message box to show the text and to close by itself. */
	private static void awaitMessage(final Phone phone, final String text) {
		phone.await("the message " + text, new Phone.Condition() {
			public boolean holds() {
				// equals is called on the expected text, so a null dialog text only means not yet.
				return text.equals(phone.get(phone.game(), "dialog.text"));
			}
		});
		phone.await("the message closed", new Phone.Condition() {
			public boolean holds() {
				return ((Boolean) phone.call(phone.get(phone.game(), "dialog"), "isDone")).booleanValue();
			}
		});
	}

	/** Runs a script command the way scene and event scripts do. */
	private static void script(Phone phone, String... command) {
		phone.command(command);
		settle(phone);
	}

	@Test
	public void loadBringsBackMoneyPositionAndItem() {
		final Phone phone = newGame();
		Object game = phone.game();
		Class cache = phone.type("ImageCache");
		phone.set(game, "money", Integer.valueOf(345));
		phone.call(cache, "addItemCount", Integer.valueOf(2), Integer.valueOf(4));   // 回神露 1 → 5
		phone.press(Phone.LEFT);
		final int x = num(phone.get(hero(phone), "tileX")), y = num(phone.get(hero(phone), "tileY"));
		assertEquals(7, x);   // a step left of the arrival tile (8,17)
		systemTab(phone, 2, 1);
		awaitMessage(phone, "存档成功");
		phone.press(Phone.BACK);
		phone.await("back on the map", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 4;
			}
		});

		phone.set(game, "money", Integer.valueOf(3));
		// Taking away 5 brings 回神露 to 0, so only the load can make it 5 again.
		phone.call(cache, "addItemCount", Integer.valueOf(2), Integer.valueOf(-5));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		// The hero must really have moved before loading, or the position check would prove
		// nothing.
		assertTrue(num(phone.get(hero(phone), "tileY")) < y);

		systemTab(phone, 3, 1);
		phone.await("the hero back where he saved", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 4 && num(phone.get(hero(phone), "tileY")) == y;
			}
		});
		assertEquals(x, num(phone.get(hero(phone), "tileX")));
		assertEquals(345, num(phone.get(game, "money")));
		assertEquals(Boolean.TRUE, phone.call(cache, "hasItemCount", Integer.valueOf(2), Integer.valueOf(5)));
		assertEquals(5, num(phone.get(phone.call(cache, "getItemInfo", Integer.valueOf(2)), "count")));

		// slot -1 keeps the party and the money only, in its own store
		Class archive = phone.type("ArchiveManager");
		// Money 345 goes into slot -1 and is changed to 6. Reading slot -1 must bring 345 back.
		assertNull(phone.call(archive, "writeRecord", Integer.valueOf(-1), null));
		phone.set(game, "money", Integer.valueOf(6));
		assertNull(phone.call(archive, "readRecord", Integer.valueOf(-1), null));
		assertEquals(345, num(phone.get(game, "money")));
	}

	@Test
	public void houseAndSpawnTilesRefuseAndContinueAfterRestartLoadsTheAsave() {
		final Phone phone = newGame();
		script(phone, "scene", "2", "4", "6", "0");   // the house: its .sce forbids saving
		systemTab(phone, 2, 1);
		awaitMessage(phone, "此场景不能");
		phone.press(Phone.BACK);
		script(phone, "scene", "1", "5", "11", "0");   // 小虎's spawn tile in the town
		systemTab(phone, 2, 1);
		awaitMessage(phone, "此位置不能");
		// Neither refusal wrote anything into record1.
		assertNull(record(phone, "record1"));
		phone.press(Phone.BACK);

		script(phone, "scene", "1", "7", "15", "1");
		phone.set(phone.game(), "money", Integer.valueOf(321));
		phone.command("asave");   // slot 1, the last used
		awaitMessage(phone, "存档成功");

		// restart keeps the record stores, so the asave written above is what 继续游戏 finds.
		final Phone again = Phone.restart();
		again.answerSoundQuestion();
		Object menu = again.get(again.titleScene(), "menu");
		assertEquals(1, num(again.get(menu, "cursor")));   // a save exists: the title opens on 继续游戏
		again.press(Phone.OK);
		// Slot 1, the last one used, is cursor row 0.
		assertEquals(0, num(again.get(menu, "cursor")));   // the slot list opens on the last used slot
		Object slot1 = ((java.util.Vector) again.get(again.titleScene(), "recordSlots")).elementAt(0);
		assertEquals(again.call(again.type("ArchiveManager"), "getPlayTimeText", Integer.valueOf(1)), again.get(slot1, "label"));
		again.press(Phone.OK);
		again.await("the saved town", new Phone.Condition() {
			public boolean holds() {
				return again.activeScreen() == 4 && num(again.get(again.game(), "map.mapId")) == 1;
			}
		});
		assertEquals(7, num(again.get(hero(again), "tileX")));
		assertEquals(15, num(again.get(hero(again), "tileY")));
		assertEquals(321, num(again.get(again.game(), "money")));
	}

	@Test
	public void emptyOrDamagedSlotIsNotLoaded() {
		final Phone phone = Phone.start();
		phone.answerSoundQuestion();
		Object menu = phone.get(phone.titleScene(), "menu");
		choose(phone, menu, 1);   // 继续游戏
		choose(phone, menu, 0);   // 记录一: nothing saved
		awaitMessage(phone, "无效存档");
		assertTrue(phone.onTitleMenu());

		// This stores a record that exists but cannot be read as a save, so the slot is no longer
		// empty.
		phone.call(phone.type("StoreUtil"), "saveRecord", new byte[] { 0, 0, 0, 1, 0 }, "record1", Boolean.FALSE);
		// The failed load left the title menu on 记录一, so OK picks it again.
		phone.press(Phone.OK);   // 记录一 again, now a damaged record
		awaitMessage(phone, "读档失败");
		assertTrue(phone.onTitleMenu());
	}
}

package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import org.junit.Test;

/**
 * The in-game menu (ItemMenuScreen, screen 1): BACK on the map opens it; its tab bar holds 人物 (装备/状态/法术),
 * 物品 (groups: usable, equipment, key items) and 系统 (任务/地图/存档/读档/音量/返回标题); BACK on the tab bar
 * returns to the map. The prologue gives the party 止血草 x3, 回神露 x1 and one 铁剑, 布衣 and 护身符.
 */
public class ItemMenuTest {

	/** One phone for the class; each test starts its new game from the title (after the game's `reset` if one runs). */
	private static Phone phone;

	/** Title (first time: sound question), 新游戏, the prologue's lines and the town's welcome: the hero free on the map. */
	private void newGame() {
		phone = Phone.atTitle(phone);
		phone.press(Phone.OK);
		phone.answer("我是阿明", Phone.OK);
		phone.answer("我也一起去", Phone.OK);
		phone.answer("欢迎来到青石镇", Phone.OK);
		phone.awaitMapIdle(false);
	}

	private void openMenu() {
		phone.press(Phone.BACK);
		phone.await("the item menu", () -> phone.activeScreen() == 1);
	}

	private Object menu() {
		return phone.get(phone.screen(1), "menu");
	}

	/** The page (list index) the menu shows on top. */
	private int page() {
		int depth = ((Integer) phone.get(menu(), "depth")).intValue();
		// cursorStack holds four ints per menu level, the first being the page: depth 1 reads
		// index 4.
		return ((int[]) phone.get(menu(), "cursorStack"))[depth << 2];
	}

	private Vector list(int page) {
		return ((Vector[]) phone.get(menu(), "itemLists"))[page];
	}

	/** Moves the cursor of the page on top to its row of that name (menus wrap) and presses OK. */
	private void choose(String name) {
		Vector rows = list(page());
		// One pass more than the row count, so a full wrap visits every row once.
		for (int i = 0; i <= rows.size(); i++) {
			int cursor = ((Integer) phone.get(menu(), "cursor")).intValue();
			if (name.equals(phone.get(rows.elementAt(cursor), "name"))) {
				phone.press(Phone.OK);
				return;
			}
			phone.press(Phone.DOWN);
		}
		throw new AssertionError("no row " + name + " on page " + page());
	}

	/** Moves the cursor of the page on top to that row and presses OK. */
	private void chooseRow(int row) {
		// No bound: the row must exist on the page on top.
		while (((Integer) phone.get(menu(), "cursor")).intValue() != row) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.OK);
	}

	/** Paints the menu's page into an off-screen image, as the phone's repaint does (throws on a fault). */
	private void paintMenu() {
		// 240x320 off-screen image; a fault while painting surfaces as an exception here.
		Object image = phone.call(phone.type("javax.microedition.lcdui.Image"), "createImage", 240, 320);
		phone.call(phone.screen(1), "paint", phone.call(image, "getGraphics"));
	}

	private Object unit(int i) {
		return ((Vector) phone.get(phone.game(), "activePlayers")).elementAt(i);
	}

	private int stat(Object unit, int index, int field) {
		return ((Integer) phone.call(unit, "getStat", index, field)).intValue();
	}

	private Object item(int id) {
		return phone.call(phone.type("ImageCache"), "getItemInfo", id);
	}

	private int count(int id) {
		return ((Number) phone.get(item(id), "count")).intValue();
	}

	@Test
	public void aHealingItemFromTheMenuHealsAHurtMemberAndIsSpent() {
		newGame();
		Object hero = unit(0);
		// Hero's HP (stat 3) down to 20; the herb brings it to 50 below.
		phone.call(hero, "setStat", 3, 0, 20, true);
		assertEquals(3, count(1));

		openMenu();
		choose("物品");
		assertEquals(2, page());
		choose("止血草");
		// Page 12 is where the herb's target member is chosen.
		assertEquals(12, page());
		choose("阿明");
		phone.await("the item used", () -> page() == 2);
		assertEquals(50, stat(hero, 3, 0));
		assertEquals(2, count(1));

		// Two BACKs: one leaves the item page, one leaves the tab bar.
		phone.press(Phone.BACK);
		phone.press(Phone.BACK);
		phone.await("back on the map", () -> phone.activeScreen() == 4);
	}

	/** Rules of the menu, one new game: equipment changes the stats, refusals, back to title. */
	@Test
	public void equipmentChangesStatsSkillsAndKeyItemsAreRefusedAndBackToTitleResets() {
		newGame();
		Object hero = unit(0);
		// Field 3 of stat 6: the value the sword raises by 5.
		int attack = stat(hero, 6, 3);

		openMenu();
		choose("人物");
		choose("装备");
		assertEquals(4, page());
		chooseRow(0); // 武器
		assertEquals(11, page());
		paintMenu(); // the candidates: 卸下 (its icon, image 6031) and 铁剑 with the stat arrows
		choose("铁剑");
		phone.await("the equipment page again", () -> page() == 4);
		assertEquals(attack + 5, stat(hero, 6, 3));
		// Equipping keeps the count at 1. The item's level is 1 while worn and 0 after 卸下.
		assertEquals(1, count(10));
		assertEquals(1, ((Number) phone.get(item(10), "level")).intValue());

		chooseRow(0); // 武器
		choose("卸下");
		phone.await("the equipment page again", () -> page() == 4);
		assertEquals(attack, stat(hero, 6, 3));
		assertEquals(1, count(10));
		assertEquals(0, ((Number) phone.get(item(10), "level")).intValue());

		phone.press(Phone.BACK);
		phone.press(Phone.BACK);
		assertEquals(0, page());
		phone.press(Phone.BACK);
		phone.await("back on the map", () -> phone.activeScreen() == 4);

		phone.call(hero, "setStat", 3, 0, 20, true);
		// 4 MP, one short of 治疗术's 5, so the cast must be refused with nothing changed.
		phone.call(hero, "setStat", 5, 0, 4, true); // 治疗术 costs 5
		// Item 20 (旧钥匙) is given so the key-item group has a row to refuse.
		phone.call(phone.type("ImageCache"), "addItemCount", 20, 1);

		openMenu();
		choose("人物");
		choose("法术");
		assertEquals(6, page());
		choose("治疗术");
		phone.await("the refusal", () -> ((Boolean) phone.get(phone.dialog(), "active")).booleanValue()
				&& ((String) phone.get(phone.dialog(), "text")).indexOf("法力不足") >= 0);
		assertEquals(6, page());
		assertEquals(20, stat(hero, 3, 0));
		assertEquals(4, stat(hero, 5, 0));
		phone.press(Phone.OK);
		phone.await("the dialog closed", () -> !((Boolean) phone.get(phone.dialog(), "active")).booleanValue());

		phone.press(Phone.BACK);
		phone.press(Phone.BACK);
		assertEquals(0, page());
		choose("物品");
		// Two RIGHTs move from the usable group to key items.
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		choose("旧钥匙");
		// Still on page 2: a key item opens no target page.
		assertEquals(2, page());
		assertEquals(1, count(20));

		phone.press(Phone.BACK);
		assertEquals(0, page());
		Object game = phone.game();
		// 3 + 5 = 8 herbs, so the 0 after 返回标题 shows the reset cleared them.
		phone.call(phone.type("ImageCache"), "addItemCount", 1, 5);
		assertEquals(8, count(1));
		choose("系统");
		choose("返回标题");
		assertEquals(13, page());
		choose("确定");
		phone.awaitTitle();
		assertNotSame(game, phone.game());
		assertEquals(0, count(1));
		assertFalse(((Boolean) phone.get(phone.dialog(), "active")).booleanValue());

		// a new game starts from the prologue's state again
		phone.press(Phone.OK);
		phone.answer("我是阿明", Phone.OK);
		// The prologue gives the 3 herbs again.
		assertEquals(3, count(1));
	}
}

package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shop: the shopkeeper in the town (店主, tile 17,11) asks 买东西|卖东西|离开 and runs `shop 0 1 1 2 3 4 101 10 11 12`
 * or `shop 1`. One game for the class: every test talks to him from the tile to his right and leaves on the map.
 */
public class ShopTest {

	/**
	 * One game serves the whole class. openShop reloads the town through goToScene, so where an
	 * earlier test left the hero does not matter.
	 */
	private static Phone phone;

	@BeforeClass
	public static void newGame() {
		phone = Phone.start();
		phone.answerSoundQuestion();
		phone.newGameWithFire();
	}

	private static int money() {
		return phone.intOf(phone.game(), "money");
	}

	private static int owned(int itemId) {
		Object item = ((Object[]) phone.stat("ImageCache", "itemInfos"))[itemId];
		return ((Number) phone.get(item, "count")).intValue();
	}

	/** Stands right of the shopkeeper, walks into him and picks the option (0 buy, 1 sell). */
	private static void openShop(int option) {
		if (phone.activeScreen() == 2) {
			leaveShop(); // left open by a failed test
		}
		phone.goToScene("the town loaded anew, right of the shopkeeper", "1", "18", "11", "3");
		phone.press(Phone.LEFT);
		phone.await("the shopkeeper asks", new Phone.Condition() {
			public boolean holds() {
				return phone.dialogOpen() && ((String) phone.get(phone.game(), "dialog.text")).indexOf("欢迎光临") >= 0;
			}
		});
		Phone.sleep(800);
		for (int i = 0; i < option; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		phone.await("the shop", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 2 && !phone.dialogOpen();
			}
		});
	}

	private static Object shopMenu() {
		return phone.get(phone.screen(2), "menu");
	}

	/** Moves the list cursor to the row of that name (the list wraps). */
	private static void pick(String name) {
		java.util.Vector rows = (java.util.Vector) phone.get(phone.screen(2), "items");
		// At most size + 1 rows are checked, which is a full lap of the wrapping list before
		// failing.
		for (int i = 0; i <= rows.size(); i++) {
			Object row = rows.elementAt(phone.intOf(shopMenu(), "cursor"));
			if (name.equals(phone.get(row, "name"))) {
				return;
			}
			phone.press(Phone.DOWN);
		}
		throw new AssertionError("no row " + name + " in the shop");
	}

	private static void leaveShop() {
		phone.press(Phone.BACK);
		phone.await("back on the map", new Phone.Condition() {
			public boolean holds() {
				return phone.activeScreen() == 4;
			}
		});
	}

	@Test
	public void buyingAnAffordableItemTakesItsPrice() {
		openShop(0);
		pick("止血草");
		int money = money();
		int herbs = owned(1);
		phone.press(Phone.FIRE); // 购买 | 返回
		phone.press(Phone.FIRE);
		// 止血草 costs 10. The first FIRE opens 购买 | 返回 and the second one buys.
		assertEquals(money - 10, money());
		assertEquals(herbs + 1, owned(1));
		leaveShop();
		Object hero = phone.get(phone.game(), "map.player");
		// Leaving the shop keeps the hero on the tile right of the shopkeeper. Walking into him
		// did not move him.
		assertEquals(18, phone.intOf(hero, "tileX"));
		assertEquals(11, phone.intOf(hero, "tileY"));
	}

	@Test
	public void tooDearItemSaysNotEnoughMoney() {
		openShop(0);
		pick("大还丹");
		int money = money();
		// The buy must be refused, so the money has to stay under 大还丹's price.
		assertTrue(money < 500);
		phone.press(Phone.FIRE);
		phone.await("余额不足", new Phone.Condition() {
			public boolean holds() {
				return phone.dialogOpen() && "余额不足".equals(phone.get(phone.game(), "dialog.text"));
			}
		});
		phone.press(Phone.FIRE);
		phone.await("the message closed", new Phone.Condition() {
			public boolean holds() {
				return !phone.dialogOpen();
			}
		});
		assertEquals(money, money());
		// Item 4 is 大还丹. None was added by the refused buy.
		assertEquals(0, owned(4));
		leaveShop();
	}

	@Test
	public void sellingPaysSixtyPercentAndRemovesOne() {
		phone.command("item", "101", "2"); // 驱魔香, price 30
		openShop(1);
		pick("驱魔香");
		int money = money();
		phone.press(Phone.FIRE); // 卖出 | 返回
		phone.press(Phone.FIRE);
		// Sixty percent of 30 is 18.
		assertEquals(money + 18, money());
		// Two were given and one was sold, so one is left.
		assertEquals(1, owned(101));
		leaveShop();
	}
}

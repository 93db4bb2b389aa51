package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * New game: the prologue (event 0) sets up the party and loads the town (scene 1); the hero walks with the
 * arrows, talks to the village chief (scene 1, sprite 1 at 12,10), steps on the well (9,9, event 20 adds
 * mission 1) and through the door (6,5) into the house (scene 2). Script engine rules: the queue order of
 * enqueue and `trigger`, and the precedence of `if` expressions.
 */
public class NewGameTest {

	/** One phone for the class; each test starts its new game from the title. */
	private static Phone phone;

	/** Title (first time: sound question), 新游戏: the prologue's black screen, its two lines and the town's welcome. */
	private void newGame() {
		phone = Phone.atTitle(phone);
		// Cleared so the wait below can match only this game's prologue text.
		phone.set(phone.type("ScreenEffects"), "messageLines", null);
		phone.press(Phone.OK);
		phone.await("the prologue text", () -> ((String[]) phone.stat("ScreenEffects", "messageLines"))[2].startsWith("很久以前"));
		phone.answer("我是阿明", Phone.OK);
		phone.answer("我也一起去", Phone.OK);
		phone.answer("欢迎来到青石镇", Phone.OK);
		phone.awaitMapIdle(true);
	}

	private Object hero() {
		return phone.get(phone.game(), "map.player");
	}

	private void assertHeroAt(int x, int y) {
		assertEquals(x + "," + y, phone.get(hero(), "tileX") + "," + phone.get(hero(), "tileY"));
	}

	/** Queues script rows the way the engine's own callers do. */
	private void run(boolean front, String... rows) {
		Object[] list = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// Words are split on single spaces, so no script argument may contain one.
			list[i] = rows[i].split(" ");
		}
		phone.enqueue(list, front);
	}

	private int money() {
		return phone.intOf(phone.game(), "money");
	}

	private Object mission(int code) {
		Vector missions = (Vector) phone.get(phone.game(), "missions");
		for (int i = 0; i < missions.size(); i++) {
			if (((Number) phone.get(missions.elementAt(i), "code")).intValue() == code) {
				return missions.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void newGameRunsPrologueThenHeroWalksTheTownAndStopsAtTheWall() {
		newGame();
		assertEquals(1, ((Number) phone.get(phone.game(), "map.mapId")).intValue());
		assertEquals(2, ((Vector) phone.get(phone.game(), "activePlayers")).size());
		assertEquals(100, money());
		assertHeroAt(8, 17);

		// 小虎 (sprite 2, home 5,11, range 2) wanders on his own and stays near home
		Object kid = phone.call(phone.get(phone.game(), "map"), "findSprite", Integer.valueOf(2));
		boolean moved = false;
		// 160 looks × 50 ms: up to 8 s for 小虎 to move.
		for (int i = 0; i < 160 && !moved; i++) {
			int dx = ((Number) phone.get(kid, "tileX")).intValue() - 5;
			int dy = ((Number) phone.get(kid, "tileY")).intValue() - 11;
			// Every position must stay within 2 tiles of home 5,11.
			assertTrue(dx + "," + dy, Math.abs(dx) <= 2 && Math.abs(dy) <= 2);
			moved = dx != 0 || dy != 0;
			Phone.sleep(50);
		}
		assertTrue("小虎 walks", moved);

		phone.press(Phone.UP);
		phone.awaitMapIdle(true);
		assertHeroAt(8, 16);
		// one free tile to the left, then the town wall at x 0
		run(false, "msprite 0 2 16 3");
		phone.awaitMapIdle(true);
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		phone.awaitMapIdle(true);
		assertHeroAt(1, 16);
	}

	@Test
	public void eachBumpIntoTheChiefRunsHisTalkOnceAndTheTwoChoicesAnswerDifferently() {
		newGame();
		// Just below the chief at 12,10, facing him.
		run(false, "msprite 0 12 11 0");
		phone.awaitMapIdle(true);

		phone.press(Phone.UP);
		phone.answer("北方的妖王", Phone.OK);
		// RIGHT moves to the second choice, 再考虑考虑, which gives no key.
		phone.answer("你愿意去讨伐妖王吗", Phone.RIGHT, Phone.OK);
		phone.answer("再考虑考虑", Phone.OK);
		phone.awaitMapIdle(true);
		assertEquals(0, ((Number) phone.get(phone.call(phone.type("ImageCache"), "getItemInfo", 20), "count")).intValue());

		phone.press(Phone.UP);
		phone.answer("北方的妖王", Phone.OK);
		phone.answer("你愿意去讨伐妖王吗", Phone.OK);
		phone.answer("这把城门钥匙交给你", Phone.OK);
		phone.awaitMapIdle(true);
		assertEquals(1, ((Number) phone.get(phone.call(phone.type("ImageCache"), "getItemInfo", 20), "count")).intValue());
		// the talk ran once for that bump: nothing more is queued or said
		assertFalse(((Boolean) phone.get(phone.dialog(), "active")).booleanValue());
		// Bumping the chief never moves the hero off 12,11.
		assertHeroAt(12, 11);
	}

	@Test
	public void theWellAddsTheMissionAndTheDoorLeadsIntoTheHouse() {
		newGame();
		// Below the well; UP steps onto it at 9,9.
		run(false, "msprite 0 9 10 0");
		phone.awaitMapIdle(true);
		phone.press(Phone.UP);
		phone.answer("井边贴着告示", Phone.OK);
		phone.awaitMapIdle(true);
		assertHeroAt(9, 9);
		Object mission = mission(1);
		assertNotNull(mission);
		assertEquals("讨伐山贼", phone.get(mission, "label"));
		assertEquals(1, ((Number) phone.get(mission, "level")).intValue());

		// Below the door at 6,5.
		run(false, "msprite 0 6 6 0");
		phone.awaitMapIdle(true);
		phone.press(Phone.UP);
		phone.await("the house", () -> ((Number) phone.get(phone.game(), "map.mapId")).intValue() == 2);
		phone.awaitMapIdle(true);
		assertHeroAt(4, 6);
	}

	@Test
	public void queueOrderAndIfPrecedence() {
		newGame();
		Object game = phone.game();
		// hold the script loop while both lists are queued: the front list runs first
		phone.set(game, "transitionCount", Integer.valueOf(1));
		// `money` adds: the front row makes 100 + 1 = 101, so the if holds and 1000 more gives
		// 1101.
		run(false, "if money=101", "money 1000", "end");
		run(true, "money 1");
		phone.set(game, "transitionCount", Integer.valueOf(0));
		phone.awaitMapIdle(true);
		assertEquals(1101, money());

		// `trigger` appends the event's script: the rest of this list runs before it
		run(false, "trigger 20", "amission 7 test");
		phone.answer("井边贴着告示");
		assertNotNull(mission(7));
		assertNull(mission(1));
		phone.press(Phone.OK);
		phone.awaitMapIdle(true);
		assertNotNull(mission(1));

		// `=` binds looser than `&` and `|`; `<` `>` bind tighter
		run(false, "if 2=2&1", "money 1", "end", "if (2=2)&1", "money 10", "end", "if 1|0=0", "money 100", "end",
				"if 1<2&2>1", "money 1000", "end");
		phone.awaitMapIdle(true);
		assertEquals(1101 + 10 + 1000, money());
	}
}

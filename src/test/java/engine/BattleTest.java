package engine;

import static engine.Phone.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles (BattleScene, screen 3). Job: the bandit on the field (scene 3, sprite 5 at 4,11) talks, the player
 * answers 打 and his script runs `fight 0 0 10 1 5 …` (scripted, defeat returns to the map); winning by attacks
 * gives his experience, gold and drop and his script's `if result=1` branch runs. Rules: flight refused in a
 * scripted fight and allowed in a random encounter (MoveController, `fight 1 1 …`); a skill costs its MP, a battle
 * item is used up; defeat returns to the map (`result` 0) or, with the game-over argument, leads to ResultScreen
 * and the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the lost fights last: they end the game every other test goes on in
public class BattleTest {

	/** One phone for the class; tests go on in the running game and start a new one where they need it. */
	private static Phone phone;

	/** A short thumb press (Phone.press takes 0.7 s; battles need many). */
	private static void press(int key) {
		phone.press(key, 150, 350);
	}

	private static Object battle() {
		return phone.screen(3);
	}

	private static Object unit(int i) {
		return phone.call(phone.get(battle(), "units"), "get", Integer.valueOf(i));
	}

	private static Object player(int i) {
		return ((Vector) phone.get(phone.game(), "activePlayers")).elementAt(i);
	}

	private static int stat(Object unit, int stat, int field) {
		return num(phone.call(unit, "getStat", Integer.valueOf(stat), Integer.valueOf(field)));
	}

	private static int owned(int item) {
		return num(phone.get(phone.call(phone.type("ImageCache"), "getItemInfo", Integer.valueOf(item)), "count"));
	}

	private static boolean dialogOpen() {
		return !((Boolean) phone.call(phone.get(phone.game(), "dialog"), "isDone")).booleanValue();
	}

	/** Something waits for FIRE: a message box, the battle's log lines, or the billing stand-in (which then refuses). */
	private static boolean waitsForKey() {
		// && binds tighter than ||, so the screen check guards only the log-line test.
		return dialogOpen() || phone.activeScreen() == 3 && num(phone.get(battle(), "logMessages.size")) > 0
				|| ((Boolean) phone.call(phone.type("com.npc.lib.SMSLib"), "inPay")).booleanValue();
	}

	/** Screen `screen` is up with nothing to run, and still so a moment later (a scene load empties the queue for a moment). */
	private static boolean settled(int screen) {
		// Two looks 300 ms apart. A passing first look alone could be the short empty queue of a
		// scene load.
		for (int i = 0; i < 2; i++) {
			if (phone.activeScreen() != screen || num(phone.get(phone.game(), "queue.size")) != 0
					|| num(phone.get(phone.game(), "transitionCount")) != 0 || dialogOpen()) {
				return false;
			}
			Phone.sleep(i == 0 ? 300 : 0);
		}
		return true;
	}

	/** Presses FIRE (never the OK soft key: on the map that is the purchase offer) until `screen` is settled. */
	private static void clickThrough(int screen) {
		// Fails after 60 s. FIRE is pressed only when something waits for it, so moves in progress
		// are left alone.
		for (long end = System.currentTimeMillis() + 60000; !settled(screen); Phone.sleep(100)) {
			assertTrue("stuck before screen " + screen, System.currentTimeMillis() < end);
			if (waitsForKey()) {
				press(Phone.FIRE);
			}
		}
	}

	/** A new game (from the title; ends a running one first), its prologue clicked through, the hero free in town. */
	private static void newGame() {
		// Reuses the running phone only when it already shows the title (screen 0).
		if (phone == null || phone.activeScreen() != 0) {
			phone = Phone.atTitle(phone);
		}
		phone.awaitTitle();
		Phone.sleep(300);
		press(Phone.OK); // 新游戏
		clickThrough(4);
	}

	private static void run(String script) {
		// A closing ';' is added before parseRows splits the script on ';' and ' '.
		phone.enqueue((Object[]) phone.call(phone.type("StoreUtil"), "parseRows", script + ";", ';', ' '), false);
	}

	/** On the field (scene 3) at 4,12 facing the bandit, the party healed; a new game first if none runs. */
	private static void onField() {
		if (phone == null || phone.activeScreen() != 4) {
			newGame();
		}
		run("state -1 -1;scene 3 4 12 0");
		// Waits for the map's script data as well as a settled screen.
		phone.await("the field", () -> settled(4) && phone.get(phone.game(), "map.scriptData") != null);
	}

	/** Runs a fight command (as the scripts write it) from the map and waits for the battle. */
	private static void fight(String commands) {
		onField();
		run(commands);
		phone.await("the battle", () -> phone.activeScreen() == 3);
	}

	/** Clicks through messages to the next command menu; false once the battle has ended. */
	private static boolean awaitCommand() {
		// Gives up after 30 s, and returns false as soon as screen 3 is gone.
		for (long end = System.currentTimeMillis() + 30000; phone.activeScreen() == 3; Phone.sleep(100)) {
			assertTrue("no command menu", System.currentTimeMillis() < end);
			Object b = battle();
			// Menu ready: a unit to act, phase 0, the cursor at its top level (depth 0), no log
			// lines, no dialog.
			if (phone.get(b, "activeUnit") != null && num(phone.get(b, "phase")) == 0 && num(phone.get(b, "battleCursor.depth")) == 0
					&& num(phone.get(b, "logMessages.size")) == 0 && !dialogOpen()) {
				return true;
			}
			if (waitsForKey()) {
				press(Phone.FIRE);
			}
		}
		return false;
	}

	private static String active() {
		return (String) phone.get(phone.get(battle(), "activeUnit"), "name");
	}

	/** Moves the battle menu's cursor onto the entry named `name` (menus wrap) and confirms. */
	private static void choose(String name) {
		Object menu = phone.get(battle(), "battleCursor");
		// At most eight DOWN presses. The assert below catches a name that was never reached.
		for (int i = 0; i < 8 && !name.equals(phone.get(phone.call(menu, "getItemAt", Integer.valueOf(num(phone.get(menu, "depth")))), "name")); i++) {
			press(Phone.DOWN);
		}
		assertEquals(name, phone.get(phone.call(menu, "getItemAt", Integer.valueOf(num(phone.get(menu, "depth")))), "name"));
		press(Phone.FIRE);
	}

	/** Attacks the first enemy on every turn until the battle is over, then back on the map. */
	private static void attackToTheEnd(String enemy) {
		while (awaitCommand()) {
			choose("攻击");
			choose(enemy);
		}
		// Only for fights that return to the map. The game-over fight waits for the title instead.
		clickThrough(4);
	}

	@Test
	public void battleFromTheBanditsTalkWonByAttacksGivesItsRewards() {
		newGame();
		onField();
		int money = num(phone.get(phone.game(), "money"));
		int herbs = owned(1);
		press(Phone.UP); // walk into the bandit: 此路是我开… / 要和山贼动手吗？ 打
		for (long end = System.currentTimeMillis() + 20000; phone.activeScreen() != 3; Phone.sleep(100)) {
			assertTrue("the bandit's fight", System.currentTimeMillis() < end);
			if (dialogOpen()) {
				press(Phone.FIRE);
			}
		}
		// fightId 0 is the scripted kind; the random encounter below expects 1.
		assertEquals(0, num(phone.get(phone.game(), "fightId"))); // scripted: no flight, 1.mid
		attackToTheEnd("山贼");

		assertEquals(1, num(phone.get(phone.game(), "result")));
		assertTrue("his script's `if result=1` ran trigger 40",
				((Boolean) phone.call(phone.type("ImageCache"), "isToggled", Integer.valueOf(40))).booleanValue());
		// 30 is the bandit's gold.
		assertEquals(money + 30, num(phone.get(phone.game(), "money")));
		assertEquals(herbs + 1, owned(1)); // his drop: 止血草 at 100 %
		// his 20 experience is one level for both (level 2 at 20); 小玉 learns 群体治疗 (item 23) at level 2
		assertEquals(2, stat(player(0), 0, 0));
		assertEquals(2, stat(player(1), 0, 0));
		assertTrue(Arrays.toString((short[]) phone.get(player(1), "skillIds")).contains("23"));

		// two levels at once (2 → 4): 阿明's 火球术, learnt at level 3, is announced once
		run("levelup 0 2 2 1");
		phone.await("the level-up message", () -> dialogOpen() && ((String) phone.get(phone.game(), "dialog.text")).indexOf("火球术") >= 0);
		String text = (String) phone.get(phone.game(), "dialog.text");
		// The first and last positions are equal only if 火球术 appears once.
		assertEquals(text, text.indexOf("火球术"), text.lastIndexOf("火球术"));
		clickThrough(4);
		newGame(); // the next tests meet the party at its start
	}

	@Test
	public void scriptedFightRefusesFlightSkillCostsMpItemIsUsedUp() {
		fight("fight 0 0 10 1 5 山贼冲了上来！&");
		assertTrue(awaitCommand());
		assertEquals("小玉", active()); // the fastest: speed 11 (+1 a level), 阿明 10, the bandit 9
		choose("逃跑");
		// Leaves time for the refused flight to be processed before checking the screen and turn.
		Phone.sleep(700);
		assertEquals(3, phone.activeScreen());
		assertEquals("小玉", active()); // refused: still her turn
		assertFalse(((Boolean) phone.get(battle(), "escaped")).booleanValue());

		Object bandit = unit(2);
		int hp = stat(bandit, 3, 0);
		int mp = stat(player(1), 5, 0);
		choose("法术");
		choose("火球术"); // MP 6, 35 damage
		choose("山贼");
		assertTrue(awaitCommand());
		assertEquals("阿明", active());
		assertEquals(mp - 6, stat(player(1), 5, 0));
		// `<=` allows more than the fireball's 35 damage.
		assertTrue(stat(bandit, 3, 0) <= hp - 35);

		int herbs = owned(1);
		choose("物品");
		choose("止血草");
		choose("阿明");
		// The result is not asserted: attackToTheEnd also copes with a battle that has ended.
		awaitCommand();
		assertEquals(herbs - 1, owned(1));
		attackToTheEnd("山贼");
	}

	@Test
	public void randomEncounterLetsThePartyRun() {
		onField();
		boolean escaped = false;
		// Up to three encounters, because a try at flight can fail and the enemies may end the
		// fight first.
		for (int encounter = 0; encounter < 3 && !escaped; encounter++) {
			// MoveController starts a fight after 16..21 steps in a scene with encounters
			for (int step = 0; step < 60 && phone.activeScreen() != 3; step++) {
				// Five steps right, then five left, so the hero paces in place. 60 steps cover the
				// 16..21 needed.
				press(step / 5 % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
			}
			assertEquals(3, phone.activeScreen());
			assertEquals(1, num(phone.get(phone.game(), "fightId")));
			while (!escaped && awaitCommand()) {
				choose("逃跑"); // 60 % a try
				Phone.sleep(1000);
				escaped = ((Boolean) phone.get(battle(), "escaped")).booleanValue();
			}
			clickThrough(4); // (if the enemies ran first, walk into another fight)
		}
		assertTrue(escaped);
		// Fleeing leaves result 0.
		assertEquals(0, num(phone.get(phone.game(), "result")));
		assertTrue(stat(player(0), 3, 0) > 0);
	}

	@Test
	public void whenThePartyFallsTheFightReturnsToTheMapOrEndsTheGame() {
		fight("state 1 0;fight 0 0 10 1 6"); // stage 0: defeat returns to the map; the party at 1 HP before the boss
		attackToTheEnd("妖王");
		assertEquals(0, num(phone.get(phone.game(), "result")));
		assertTrue(((Boolean) phone.get(player(0), "acted")).booleanValue()); // knocked out, back on the map

		fight("state 1 0;fight 0 1 10 1 6"); // the boss's fight (stage 1: game over), the party at 1 HP
		while (awaitCommand()) { // also accepts the paid revive, which the billing stand-in refuses
			choose("攻击");
			choose("妖王");
		}
		Object over = phone.titleScene();
		assertEquals("unnamed.ResultScreen", over.getClass().getName());
		assertEquals(0, num(phone.get(over, "state"))); // 游戏结束: the leader fell
		phone.await("the title after the game-over screen", phone::onTitleMenu);
	}
}

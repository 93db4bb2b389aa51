package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SMS purchases: the offers of SaveProgress, the payment run by the SMSLib stand-in and its
 * answer. Nothing is granted unless the stand-in reports paid, which only a test's own call makes it do.
 */
public class PurchaseTest {

	/**
	 * Each test makes its own phone with Phone.start, so record stores and purchase flags begin
	 * empty.
	 */
	private Phone phone;

	private String dialogText() {
		return (String) phone.get(phone.dialog(), "text");
	}

	/**
	 * The constant names a static int in ImageCache, and that int is the index into tekStrings.
	 */
	private String tek(String constant) {
		return tek(((Integer) phone.stat("ImageCache", constant)).intValue());
	}

	private String tek(int id) {
		return ((String[]) phone.stat("ImageCache", "tekStrings"))[id];
	}

	private boolean paying() {
		return ((Boolean) phone.stat("com.npc.lib.SMSLib", "paying")).booleanValue();
	}

	private boolean flag(int n) {
		return ((boolean[]) phone.stat("SaveProgress", "flags"))[n];
	}

	private boolean idle() {
		// Any SaveProgress state above 0 means an offer or payment is still running.
		return ((Integer) phone.stat("SaveProgress", "state")).intValue() <= 0;
	}

	private void awaitDialog(final String text) {
		phone.await("the message " + text, new Phone.Condition() {
			public boolean holds() {
				// Self-closing messages count as soon as their text shows, because they may close
				// before typing ends. All others must be fully typed so the next key is not spent
				// finishing the page.
				return phone.dialogOpen() && text.equals(dialogText()) && (((Boolean) phone.get(phone.dialog(), "autoClose")).booleanValue()
						|| !((Boolean) phone.get(phone.dialog(), "typing")).booleanValue());
			}
		});
	}

	/** New game, through the opening texts, until the hero stands in the town with nothing running. */
	private void newGameOnMap() {
		phone = Phone.start();
		phone.answerSoundQuestion();
		phone.press(Phone.OK); // 新游戏
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			assertTrue("reached the town", System.currentTimeMillis() < end);
			boolean onMap = phone.activeScreen() == 4 && ((Integer) phone.get(phone.game(), "queue.size")).intValue() == 0
					&& ((Integer) phone.get(phone.game(), "transitionCount")).intValue() == 0;
			boolean closesItself = phone.dialogOpen() && ((Boolean) phone.get(phone.dialog(), "autoClose")).booleanValue();
			if (closesItself) {
				phone.sleep(100); // an OK pressed as it closes would reach the map (the purchase offer of event 192)
			} else if (phone.dialogOpen() || !onMap && phone.activeScreen() != 4) {
				phone.press(Phone.OK);
			} else if (onMap) {
				// The map must stay free for 500 ms, because a script can open a dialog just after
				// the queue empties.
				phone.sleep(500);
				if (!phone.dialogOpen()) {
					return;
				}
			} else {
				phone.sleep(100);
			}
		}
	}

	private Object battle() {
		return phone.get(phone.game(), "fightScene");
	}

	private int battleCount(String list) {
		return ((Integer) phone.get(battle(), list + ".size")).intValue();
	}

	/** Sets every party member's stat row (level 0, HP 3, MP 5, attack 6, defence 8, evasion 12) to the value. */
	private void setPartyStat(int stat, int value) {
		java.util.Vector party = (java.util.Vector) phone.get(phone.game(), "activePlayers");
		// Only column 0 of the chosen stat row is written.
		for (int i = 0; i < party.size(); i++) {
			((int[][]) phone.get(party.elementAt(i), "stats"))[stat][0] = value;
		}
	}

	/** Starts a fight as the `fight` script command does and plays it on auto-attack until the condition holds. */
	private void fightUntil(String[] fight, String what, Phone.Condition until) {
		phone.enqueue(fight, false);
		long end = System.currentTimeMillis() + 40000;
		// The condition is tested before each step. The whole fight must reach it within 40 s.
		while (!until.holds()) {
			assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
			if (phone.activeScreen() != 3) {
				Phone.sleep(100);
			} else if (phone.dialogOpen() || battleCount("logMessages") > 0) {
				phone.press(Phone.OK);
			} else if (((Integer) phone.get(battle(), "commandMode")).intValue() == 0 && battleCount("pendingCommands") == 0) {
				// '7' is passed as key code 55, the digit key.
				phone.press('7'); // auto-attack on
			} else {
				Phone.sleep(100);
			}
		}
	}

	private Phone.Condition offer(final int kind, final String text) {
		return new Phone.Condition() {
			public boolean holds() {
				// The offer counts only with the matching kind, a running SaveProgress state and
				// the exact text fully typed. Keys sent earlier would go to a half-shown page.
				return ((Integer) phone.stat("SaveProgress", "kind")).intValue() == kind && !idle() && phone.dialogOpen()
						&& text.equals(dialogText()) && !((Boolean) phone.get(phone.dialog(), "typing")).booleanValue();
			}
		};
	}

	/** Job: saving into slot 2 offers the purchase; the refused payment leaves slot 2 locked and says so. */
	@Test
	public void savingIntoSlotTwoOffersThePurchaseAndTheRefusalKeepsItLocked() {
		newGameOnMap();
		// item menu → 系统 tab → 存档 (third row) → 记录二
		int[] keys = { Phone.BACK, Phone.RIGHT, Phone.RIGHT, Phone.OK, Phone.DOWN, Phone.DOWN, Phone.OK, Phone.DOWN, Phone.OK };
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
		}
		String[] labels = (String[]) phone.stat("GameData", "labels");
		awaitDialog(labels[2]);
		phone.press(Phone.OK);
		awaitDialog(tek("savePromptId"));
		phone.press(Phone.OK); // 是
		phone.await("the stand-in owns the screen", new Phone.Condition() {
			public boolean holds() {
				return paying();
			}
		});
		phone.press(Phone.LEFT); // the stand-in takes the key and answers unpaid
		awaitDialog(tek("MSG_PAY_FAILED"));
		phone.await("the offer ended", new Phone.Condition() {
			public boolean holds() {
				return idle() && !phone.dialogOpen();
			}
		});
		assertFalse(flag(0));
		// A play time of 0 shows nothing was written into slot 2.
		assertEquals(0L, ((Long) phone.call(phone.type("ArchiveManager"), "getPlayTime", Integer.valueOf(2))).longValue());
		assertEquals(1, phone.activeScreen()); // back in the item menu: the game goes on
	}

	/** Paid branch (the stand-in set to paid by this test): the level cap is lifted and flag 2 stays in RMS "kos". */
	@Test
	public void paidLevelCapIsGrantedAndItsFlagPersists() {
		newGameOnMap();
		setPartyStat(0, 3); // both members at the first paid cap (cfg level caps 3, 6)
		// Attack 500 makes the fight end quickly enough to reach the offer within 40 s.
		setPartyStat(6, 500);
		phone.call(phone.type("com.npc.lib.SMSLib"), "answerPaidForTest", Boolean.TRUE);
		int cap = ((int[]) phone.stat("GameData", "intValues"))[0];
		// The offer text is tek(0), the cap from GameData.intValues[0], then the suffix string.
		String offer = tek(0) + cap + tek("offerSuffixId");
		fightUntil(new String[] { "fight", "0", "0", "10", "1", "4", "野狼扑了上来！&" }, "the level-cap offer", offer(2, offer));
		phone.press(Phone.OK);
		awaitDialog(tek("paidPromptId"));
		phone.press(Phone.OK); // 是
		// Two prompts come before the payment: the paid prompt, the label, then the paid prompt
		// again.
		awaitDialog(((String[]) phone.stat("GameData", "labels"))[1]);
		phone.press(Phone.OK);
		awaitDialog(tek("paidPromptId"));
		phone.press(Phone.OK); // 是
		phone.await("the stand-in owns the screen", new Phone.Condition() {
			public boolean holds() {
				return paying();
			}
		});
		phone.press(Phone.OK);
		awaitDialog(tek("MSG_PAY_OK"));
		awaitDialog(tek("successPrefixId") + cap + tek("successSuffixId"));
		assertTrue(flag(2));
		// Only the flag of this offer is set. Flag 3 stays false.
		assertFalse(flag(3));

		Class before = phone.type("SaveProgress");
		phone = Phone.restart();
		assertTrue(phone.type("SaveProgress") != before); // a new class loader: the flags come from RMS
		phone.await("the restarted game read its flags", new Phone.Condition() {
			public boolean holds() {
				// The flag is read only once the new engine exists, after the restarted game has
				// loaded RMS.
				return phone.game() != null && flag(2);
			}
		});
	}

	/** Declining the revive offer pays and grants nothing, even with the stand-in set to paid: the game is over. */
	@Test
	public void decliningTheReviveGrantsNothingAndTheGameIsOver() {
		newGameOnMap();
		// With 1 HP and no healing or protection, the party falls and the revive offer of kind 7
		// appears.
		setPartyStat(3, 1); // 1 HP, no MP for healing, no defence, no evasion
		setPartyStat(5, 0);
		setPartyStat(8, 0);
		setPartyStat(12, 0);
		phone.call(phone.type("com.npc.lib.SMSLib"), "answerPaidForTest", Boolean.TRUE);
		String[] labels = (String[]) phone.stat("GameData", "labels");
		fightUntil(new String[] { "fight", "0", "1", "10", "1", "6", "妖王现出了原形！&" }, "the revive offer", offer(7, labels[0]));
		phone.press(Phone.OK);
		awaitDialog(tek("unlockPromptId"));
		// RIGHT moves the choice to 否 before OK confirms it.
		phone.press(Phone.RIGHT); // 否
		phone.press(Phone.OK);
		phone.press(Phone.OK); // the battle's closing line
		phone.await("游戏结束", new Phone.Condition() {
			public boolean holds() {
				Object scene = phone.titleScene();
				return scene.getClass().getName().equals("unnamed.ResultScreen") && ((Integer) phone.get(scene, "state")).intValue() == 0;
			}
		});
		assertEquals(0, ((Integer) phone.stat("com.npc.lib.SMSLib", "point")).intValue()); // no payment was started
		// Declining must not leave SaveProgress paused, or the game over could not follow.
		assertFalse(((Boolean) phone.stat("SaveProgress", "paused")).booleanValue());
		phone.await("the title again", new Phone.Condition() {
			public boolean holds() {
				return phone.titleScene().getClass().getName()
						.equals("unnamed.GameMenu");
			}
		});
	}
}

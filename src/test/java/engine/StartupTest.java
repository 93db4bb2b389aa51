package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: the MIDlet loads device.bin, the strings and cfg.bin, shows the logo, the sound question and the title menu. */
public class StartupTest {

	@Test
	public void startReachesTitleMenuAndVolumeSurvivesRestart() {
		final Phone phone = Phone.start();
		phone.answerSoundQuestion();
		// 音量设置 is the third title row; its submenu 关/小/大 opens on the volume in use (大, 2) and wraps
		int[] keys = { Phone.DOWN, Phone.DOWN, Phone.OK, Phone.DOWN, Phone.OK };
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
		}
		assertEquals(0, ((Number) phone.stat("GameView", "volume")).intValue());

		// 退出游戏, six rows further down, saves the config and ends the MIDlet
		for (int i = 0; i < 6; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.OK);
		phone.await("the game loop ended", new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) phone.get(phone.stat("GameView", "instance"), "running")).booleanValue();
			}
		});

		final Phone again = Phone.restart();
		again.await("the title after the restart", again::onTitleMenu);
		assertEquals(0, ((Number) again.stat("GameView", "volume")).intValue());
		assertTrue(again.midlet != phone.midlet);
	}
}

package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Start-up: the MIDlet loads device.bin, the strings and cfg.bin, shows the logo, the sound question and the title menu. */
public class StartupTest {

	@Test
	public void startReachesTitleMenuAndVolumeSurvivesRestart() throws Exception {
		final Phone phone = Phone.start();
		phone.answerSoundQuestion();

		// an image of a given length read from a stream leaves what follows it; a plain frame is drawn at its x
		ByteArrayOutputStream png = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		png.writeTo(data);
		// The 7 written after the PNG must be the next int read, proving the sheet read exactly
		// png.size() bytes.
		new DataOutputStream(data).writeInt(7);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
		// An 8-pixel-wide PNG with 2 as the second count should give cells 4 wide.
		Object sheet = phone.type("FrameSheet").getConstructor(DataInputStream.class, int.class, int.class, int.class)
				.newInstance(in, Integer.valueOf(png.size()), Integer.valueOf(2), Integer.valueOf(1));
		assertEquals(4, ((Number) phone.call(sheet, "getCellWidth")).intValue());
		assertEquals(7, in.readInt());
		Object image = phone.call(phone.type("javax.microedition.lcdui.Image"), "createImage", 40, 10);
		phone.call(phone.type("DrawUtil"), "drawPlainFrame", phone.call(image, "getGraphics"), 20, 0, 20, 10);
		int[] row = new int[40];
		phone.call(image, "getRGB", row, 0, 40, 0, 0, 40, 1);
		// -1 is opaque white, the colour a new mutable image starts with; column 19 is left of the
		// frame at x 20.
		assertEquals(-1, row[19]); // still white
		assertTrue(row[20] != -1);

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

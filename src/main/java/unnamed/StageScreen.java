/*
 * Shows three images in turn, each centred on a white screen, then asks the screen to switch to
 * "stage". The images are preloaded when the component gains focus and evicted, with a GC hint,
 * when it loses focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageScreen extends Component {
	private int tick;
	private int stage;
	private int[] stageIds = { 6000, 6001, 6002 };

	public StageScreen(GameMain engine) {
		super(engine);
	}

	public final void onFocusChanged(boolean focused) {
		if (focused) {
			for (int i = 0; i < stageIds.length; i++) {
				ImageCache.getImage(stageIds[i]);
			}
			stage = 0;
			tick = 0;
		} else {
			for (int i = 0; i < stageIds.length; i++) {
				ImageCache.evictImage(stageIds[i]);
			}
			System.gc();
		}
	}

	/**
	 * The first two images advance once tick exceeds tickRate*2, and the last waits for
	 * tickRate*4. With tickRate 10, the image changes at tick 21. On the last image the request
	 * repeats on every update past that limit.
	 */
	public final void update() {
		int step = stage == 2 ? 4 : 2;
		if (this.tick > Screen.tickRate * step) {
			if (stage < stageIds.length - 1) {
				stage++;
				this.tick = 0;
			} else {
				this.screen.enqueue(new String[] { "stage", String.valueOf(0), String.valueOf(1) }, false);
			}
		}
		this.tick++;
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		FrameSheet image;
		if ((image = ImageCache.getImage(stageIds[stage])) != null) {
			image.draw(graphics, (Screen.screenWidth - image.getCellWidth()) / 2, (Screen.screenHeight - image.getCellHeight()) / 2);
		}
	}
}

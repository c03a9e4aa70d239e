package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 欢迎界面：在后台线程中创建下一场景，进度条下移到底部后切换场景。
 */
public final class WelcomeScreen implements GameScreen {

	private Image planBarImage;
	private Image titleImage;
	private int planBarY;

	public WelcomeScreen() {
		GameCanvas.frameCount = 0;
		GameMIDlet.TIMER_PRE_FRAME = 50;

		planBarImage = ResourceLoader.loadImage("/res/planBar.png");
		titleImage = ResourceLoader.loadImage("/res/title.png");

		// The next scene is built on a separate thread while this screen animates. update() only
		// switches once that thread has assigned savedScreen.
		startLoadThread();

		// The bar starts 20 px above centre and falls 2 px per update. Example: screen 208 high,
		// bar 8 high gives a start of 80 and a switch after about 61 updates (Y > 200).
		planBarY = ((GameCanvas.screenHeight - planBarImage.getHeight()) >> 1) - 20;
		GameCanvas.renderEnabled = true;
		GameCanvas.updateEnabled = true;
	}

	public final void update() {
		planBarY += 2;
		// Both conditions are required: the bar must be past the bottom and the loader thread must
		// have set savedScreen.
		if (planBarY > GameCanvas.screenHeight - planBarImage.getHeight() && GameCanvas.savedScreen != null) {
			GameCanvas.restoreScreen();
			GameCanvas.renderEnabled = true;
		}
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(titleImage, (GameCanvas.screenWidth - titleImage.getWidth()) >> 1, 20, 0);
		g.drawImage(planBarImage, 2, planBarY, 0);
	}

	private final synchronized void startLoadThread() {
		new Thread() {
			public final void run() {
				switchScene();
			}
		}.start();
	}

	private static void switchScene() {
		GameCanvas.updateEnabled = true;
		// Cleared first so update() cannot switch to a half-built screen. This also drops the old
		// screen before gc().
		GameCanvas.savedScreen = null;
		System.gc();

		switch (GameCanvas.switchKind) {
			case 2:
				GameCanvas.savedScreen = new MainMenuScreen();
				return;
			case 6:
				if (GameMIDlet.audio) {
					GameCanvas.midi = new MidiPlayer("/com/mid/menu.mid", "audio/midi", -1);
					GameCanvas.midi.play();
				}
				if (GameCanvas.loader == null) GameCanvas.loader = new SceneLoader();
				GameCanvas.armSelectScreen = new ArmSelectMenu();
				// Opened before it is published, so update() never switches to it half-built.
				NavigationState briefing = new NavigationState();
				briefing.open();
				GameCanvas.savedScreen = briefing;
				return;
			case 10002:
				if (GameMIDlet.audio) {
					GameCanvas.midi = new MidiPlayer("/com/mid/menu.mid", "audio/midi", -1);
					GameCanvas.midi.play();
				}
				if (GameCanvas.loader == null) GameCanvas.loader = new SceneLoader();
				ArmSelectMenu shop = new ArmSelectMenu();
				shop.refresh();
				GameCanvas.savedScreen = shop;
				return;
			case 10003:
				GameCanvas.armSelectScreen = null;
				GameCanvas.loader = null;
				GameCanvas.savedScreen = new GameScreen2();
				return;
			// Unknown ids only clear popup and leave savedScreen null, so update() keeps
			// waiting.
			default:
				GameCanvas.popup = null;
				return;
		}
	}
}

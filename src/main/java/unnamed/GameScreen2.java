/*
 * Runs one battle round as a small state machine on the shared GameState.state: 1 plays, 2 slides
 * the defeat panels together, 3 slides the result panels and flies the player off, and 4 shows a
 * two-option pause menu. The constructor loads all images and builds the background, player and
 * level manager. update() and render() then branch on the same state each frame. Each exit path
 * calls releaseGame() to stop timers and drop objects, saves or advances GameState, then sets
 * GameCanvas.loadRequested and requests the next scene id.
 */
package unnamed;

import com.GameMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏对战主界面：
 *   state=1 战斗  state=2 失败过场  state=3 胜利结算  state=4 停止菜单
 */
public final class GameScreen2 implements GameScreen {

	public ArcherPlayer player = null;
	public Image explosionImage, digitImage, bulletImage, airShipBulletImage, effectImage, bossBlowImage;
	public Image blowBulletImage, blowZidanImage, boss2BulletImage, boss1BulletImage, boss3BulletImage, bullet5Image;
	public Image defeatImage, stopImage;

	private int menuX, menuY, menuWidth, menuHeight, optionX, optionY, selectedIndex;
	public Sprite2 bulletBow;
	public Timer spawnTimer, frameTimer;
	public boolean started;

	private Sprite2 leftPanel, rightPanel, leftResultPanel, rightResultPanel, stopMenuPanel;
	private Background background;
	private long lastSwitchTime;
	public LevelManager levelManager;

	public GameScreen2() {
		GameState.state = 1;
		GameState.initRound();
		loadImages();
		initObjects();
		GameMIDlet.TIMER_PRE_FRAME = 18;
		Runtime.getRuntime().gc();
	}

	private void loadImages() {
		String pak = "/res/game/gameMain.pak";

		explosionImage = ResourceLoader.loadPakImage(pak, "baozha.png");
		digitImage = ResourceLoader.loadPakImage(pak, "123.png");
		effectImage = ResourceLoader.loadPakImage(pak, "xiaoguo.png");
		airShipBulletImage = ResourceLoader.loadPakImage(pak, "airShipBullet.png");
		bossBlowImage = ResourceLoader.loadPakImage(pak, "bossBlow1.png");
		blowBulletImage = ResourceLoader.loadPakImage(pak, "blowBullet.png");
		blowZidanImage = ResourceLoader.loadPakImage(pak, "blowZidan.png");
		boss2BulletImage = ResourceLoader.loadPakImage(pak, "boss2Bullet.png");
		bulletImage = ResourceLoader.loadPakImage(pak, "bullet2.png");
		boss1BulletImage = ResourceLoader.loadPakImage(pak, "boss1buttle.png");
		boss3BulletImage = ResourceLoader.loadPakImage(pak, "boss3bullet.png");
		bullet5Image = ResourceLoader.loadPakImage(pak, "bullet5.png");
		defeatImage = ResourceLoader.loadPakImage(pak, "shibai.png");
		stopImage = ResourceLoader.loadPakImage(pak, "stop.png");

		stopMenuPanel = new Sprite2(ResourceLoader.loadImage("/res/game/stopMenu.png"), 0, 2, 0);
		// The menu box is sized for two options. A 60×20 frame gives a box 80 wide and (20+10)×2 =
		// 60 tall, centred. On a 240×320 screen that is menuX 80 and menuY 130, with options
		// starting at x 90, y 138.
		menuWidth = stopMenuPanel.getFrameWidth() + 20;
		menuHeight = (stopMenuPanel.getFrameHeight() + 10) << 1;
		menuX = (GameCanvas.screenWidth - menuWidth) >> 1;
		menuY = (GameCanvas.screenHeight - menuHeight) >> 1;
		optionX = menuX + ((menuWidth - stopMenuPanel.getFrameWidth()) >> 1);
		optionY = menuY + 8;

		leftPanel = new Sprite2(defeatImage, 2, 0, 0);
		leftPanel.frameX = 0;
		// The defeat halves start just outside the left and right edges. movePanels() later slides
		// them toward the centre.
		leftPanel.setPosition(-leftPanel.getFrameWidth(), (GameCanvas.screenHeight - leftPanel.getFrameHeight()) >> 1);

		rightPanel = new Sprite2(defeatImage, 2, 0, 0);
		rightPanel.frameX = 1;
		rightPanel.setPosition(GameCanvas.screenWidth + leftPanel.getFrameWidth(),
			(GameCanvas.screenHeight - leftPanel.getFrameHeight()) >> 1);

		bulletBow = new Sprite2(ResourceLoader.loadPakImage(pak, "bulletBow.png"), 6, 0, 1);
		bulletBow.frameDelay = 20;

		Image resultImg = ResourceLoader.loadPakImage(pak, "guoguan.png");
		// This runs after the last pak image is read. The result panels below reuse resultImg,
		// which is already held.
		ResourceLoader.clear();
		System.gc();
		leftResultPanel = new Sprite2(resultImg, 2, 0, 0);
		leftResultPanel.frameX = 0;
		leftResultPanel.setPosition(-leftResultPanel.getFrameWidth(),
			(GameCanvas.screenHeight - leftResultPanel.getFrameHeight()) >> 1);

		rightResultPanel = new Sprite2(resultImg, 2, 0, 0);
		rightResultPanel.setPosition(GameCanvas.screenWidth + rightResultPanel.getFrameWidth(),
			(GameCanvas.screenHeight - rightResultPanel.getFrameHeight()) >> 1);
		rightResultPanel.frameX = 1;
	}

	private void initObjects() {
		background = new Background();
		player = new ArcherPlayer(this);
		levelManager = new LevelManager(this);
	}

	public final void update() {
		switch (GameState.state) {
			case 1:
				updatePlaying();
				break;
			case 2:
				// The panels must have met and then a further second must pass, because
				// movePanels() refreshes lastSwitchTime on every step of the right panel.
				if (movePanels(leftPanel, rightPanel) && System.currentTimeMillis() - lastSwitchTime > 1000L) {
					// In the trial (not activated), progress is saved and play returns to the main
					// menu (scene 2). Otherwise it goes back to the shop, scene 10002.
					if (!GameState.stageReady) {
						releaseGame();
						GameState.save();
						try { Thread.sleep(100L); } catch (Exception e) {}
						GameCanvas.loadRequested = true;
						MainMenuScreen.screenState = -1;
						GameCanvas.requestScene(2);
						return;
					}
					releaseGame();
					try { Thread.sleep(100L); } catch (Exception e) {}
					GameCanvas.loadRequested = true;
					GameCanvas.requestScene(10002);
				}
				return;
			case 3:
				GameCanvas.inputEnabled = false;
				updateResult();
				return;
			case 4:
				updateMenu();
				break;
		}

		// Reached from states 1 and 4 only. Phase 4 with no lives left forces the defeat sequence.
		if (GameState.phase == 4 && GameState.lives == 0) {
			GameCanvas.inputEnabled = false;
			GameState.state = 2;
		}
	}

	private final void updatePlaying() {
		background.update();
		// The first battle frame calls startFiring() exactly once.
		if (!started && !player.dead) {
			player.startFiring();
			started = true;
		}
		if (player != null && !player.dead) {
			player.handleInput();
			player.checkDeath();
		}
		if (GameCanvas.isPressed(131072) && !player.dead) {
			GameState.state = 4;
		}
	}

	/**
	 * Moves the left panel 3 px right until its right edge is within 7 px of the centre, and the
	 * right panel 5 px left until its left edge reaches the centre. Only the right panel decides
	 * the result. Example on a 240-wide screen with 100-px frames: the right panel starts at 340
	 * and returns true after 44 calls at x 120, while the left panel stops at 14 after 38 calls.
	 */
	private final boolean movePanels(Sprite2 left, Sprite2 right) {
		if (left.posX + 7 < (GameCanvas.screenWidth >> 1) - left.getFrameWidth()) {
			left.move(3, 0);
		}
		if (right.posX > GameCanvas.screenWidth >> 1) {
			right.move(-5, 0);
			lastSwitchTime = System.currentTimeMillis();
			return false;
		}
		return true;
	}

	private final void updateResult() {
		GameState.inResult = false;
		if (movePanels(leftResultPanel, rightResultPanel)) {
			GameState.inResult = false;
			player.resetAnimation();

			// The player climbs 5 px per frame until fully above the top edge. Each step refreshes
			// lastSwitchTime, so the one-second wait starts only once the player is gone.
			if (player.posY > -player.getHeight()) {
				player.move(0, -5);
				lastSwitchTime = System.currentTimeMillis();
				return;
			}

			if (System.currentTimeMillis() - lastSwitchTime > 1000L) {
				// Level 4 ends the game with menu state 7. Earlier levels add a bonus before
				// incrementing: level 2 adds 4000.
				if (GameState.level != 4) {
					releaseGame();
					if (!GameState.stageReady) {
						MainMenuScreen.screenState = -1;
						GameState.save();
						try { Thread.sleep(100L); } catch (Exception e) {}
						GameCanvas.loadRequested = true;
						GameCanvas.requestScene(2);
						return;
					}
					// Example: finishing level 3 adds 6000 money before level becomes 4. Negative
					// armor is clamped to 0.
					GameState.money += GameState.level * 2000;
					GameState.level++;
					GameState.armor = GameState.armor <= 0 ? 0 : GameState.armor;
					GameState.advanceStage();
					try { Thread.sleep(100L); } catch (Exception e) {}
					GameCanvas.loadRequested = true;
					NavigationState.pageIndex = 2;
					GameCanvas.requestScene(6);
				} else {
					GameState.save();
					releaseGame();
					try { Thread.sleep(100L); } catch (Exception e) {}
					GameCanvas.loadRequested = true;
					MainMenuScreen.screenState = 7;
					GameCanvas.requestScene(2);
				}
			}
		}
	}

	private final void updateMenu() {
		if (GameCanvas.isPressed(4100)) {
			// The two options wrap around: moving up from 0 selects 1, and moving down from 1
			// selects 0.
			if (selectedIndex <= 0) selectedIndex = 1;
			else selectedIndex--;
		} else if (GameCanvas.isPressed(8448)) {
			if (selectedIndex >= 1) selectedIndex = 0;
			else selectedIndex++;
		} else if (GameCanvas.isPressed(262144)) {
			switch (selectedIndex) {
				case 0:
					// Resume only changes the state. The weapon timers keep running and their fire
					// task skips state 4 without clearing fireEnabled, so shooting continues by
					// itself.
					GameState.state = 1;
					break;
				case 1:
					releaseGame();
					if (!GameState.stageReady) {
						GameState.resultShown = true;
						GameState.save();
					}
					GameState.hp = 100;
					// armorLevel is 1-based into ARMOR_TABLE. Level 0 leaves armor unchanged.
					if (GameState.armorLevel > 0) {
						GameState.armor = GameConstants.ARMOR_TABLE[GameState.armorLevel - 1][0];
					}
					GameState.advanceStage();
					try { Thread.sleep(100L); } catch (Exception e) {}
					GameCanvas.loadRequested = true;
					MainMenuScreen.screenState = -1;
					GameCanvas.requestScene(2);
					break;
			}
		}
	}

	public final void render(Graphics g) {
		GameCanvas.resetLatched();
		switch (GameState.state) {
			case 1:
				drawGame(g);
				break;
			case 2:
				drawGame(g);
				leftPanel.draw(g);
				rightPanel.draw(g);
				return;
			case 3:
				drawGame(g);
				leftResultPanel.draw(g);
				rightResultPanel.draw(g);
				return;
			case 4:
				// In state 4 the battle scene is not redrawn; only the menu is drawn.
				SceneLoader.drawPanel(g, menuX, menuY, menuWidth, menuHeight);
				for (int i = 0; i < 2; i++) {
					stopMenuPanel.frameY = i;
					stopMenuPanel.setPosition(optionX, optionY + i * (stopMenuPanel.getFrameHeight() + 5));
					stopMenuPanel.draw(g);
				}
				// Draws the highlight frame around the selected option. Options are spaced
				// frameHeight + 5 apart, so with 20-px frames option 1 sits at optionY + 25. Its
				// frame starts 2 px above, at optionY + 23, and is 24 tall and 10 px wider.
				SceneLoader.drawPanel(g, optionX - 5, optionY + selectedIndex * (stopMenuPanel.getFrameHeight() + 5) - 2,
					stopMenuPanel.getFrameWidth() + 10, stopMenuPanel.getFrameHeight() + 4);
				return;
		}
	}

	private final void drawGame(Graphics g) {
		background.render(g);
		if (levelManager != null) levelManager.render(g);
		if (player != null) player.render(g);
		// The icon sits 10 px in from the bottom-right corner.
		g.drawImage(stopImage, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Switches off canvas input, update and render before the player, timers and level manager are
	 * dropped. Background is released but its reference is kept, and drawGame() null-checks player
	 * and levelManager.
	 */
	void releaseGame() {
		GameCanvas.inputEnabled = false;
		GameCanvas.updateEnabled = false;
		GameCanvas.renderEnabled = false;
		GameState.musicPlaying = false;
		if (player != null) player.stop();
		GameState.inResult = false;
		player = null;
		background.release();
		if (spawnTimer != null) spawnTimer.cancel();
		spawnTimer = null;
		if (frameTimer != null) frameTimer.cancel();
		frameTimer = null;
		if (levelManager != null) levelManager.release();
		levelManager = null;
	}
}

/*
 * Fires the player's bullets on timers. The constructor loads the bullet strip for
 * GameState.weaponType and measures one of its four frames. startFiring() enables firing and
 * schedules two repeating tasks on one Timer. The main task positions shots around the player by
 * GameState.direction and advances the shared ScrollLayer, and the second task calls record() at
 * its own period. Both tasks lock this object, as do refresh(), release() and startFiring(), so
 * shots are never placed while the sprite is being cleared or disposed.
 */
package unnamed;

import com.GameMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 玩家武器管理：根据当前武器类型和开火模式创建子弹并按时间调度发射。
 */
public final class WeaponController {

	private int frameWidth, frameHeight, offsetX;
	private ScrollLayer bulletSprite;
	private ArcherPlayer player;
	private Timer fireTimer;
	private int playerWidth, playerHeight;

	public WeaponController(ArcherPlayer player) {
		this.player = player;
		playerWidth = player.getWidth();
		playerHeight = player.getHeight();

		Image bulletImg = null;
		// weaponType must be 1–4. It also selects the WEAPON_TABLE row (weaponType - 1).
		switch (GameState.weaponType) {
			case 1:
				bulletImg = ResourceLoader.loadImage("/res/game/player/bullet1.png");
				bulletSprite = new ScrollLayer(bulletImg, 4);
				ScrollLayer.setSteps(15, 15);
				break;
			case 2:
				bulletImg = ResourceLoader.loadImage("/res/game/player/bullet4.png");
				bulletSprite = new ScrollLayer(bulletImg, 4);
				ScrollLayer.setSteps(15, 15);
				break;
			case 3:
				bulletImg = ResourceLoader.loadImage("/res/game/player/bullet2.png");
				bulletSprite = new ScrollLayer(bulletImg, 4);
				ScrollLayer.setSteps(15, 15);
				break;
			case 4:
				bulletImg = ResourceLoader.loadImage("/res/game/player/bullet3_2.png");
				bulletSprite = new ScrollLayer(bulletImg,
					ResourceLoader.loadImage("/res/game/player/bullet3_1.png"), 4);
				ScrollLayer.setSteps(15, 15);
				break;
		}

		// The strip holds four frames side by side, and offsetX centres one frame on the player.
		// Example: a 64-px strip and a 40-px player give frameWidth 16 and offsetX 12.
		frameWidth = bulletImg.getWidth() / 4;
		frameHeight = bulletImg.getHeight();
		offsetX = (playerWidth - frameWidth) >> 1;
	}

	private void scheduleFire() {
		// startFiring() is the only caller. The new Timer replaces whatever the field held.
		fireTimer = null;
		fireTimer = new Timer();

		TimerTask mainFireTask = new TimerTask() {
			private final WeaponController weapon = WeaponController.this;
			public final synchronized void run() {
				if (GameMIDlet.Exit) return;
				if (GameState.halted) return;
				switch (GameState.state) {
					// The defeat and result states turn firing off globally. The pause state only
					// skips, leaving fireEnabled as it was, so firing resumes with state 1.
					case 2: case 3:
						GameState.fireEnabled = false;
						break;
					case 4:
						break;
					default:
						// Under the weapon's lock, so release() cannot drop the sprite mid-run.
						synchronized (weapon) {
							if (GameState.fireEnabled) {
								// Positions are set by direction before the sprite advances.
								weapon.fireByDirection();
								weapon.bulletSprite.advanceAll();
							}
						}
						break;
				}
			}
		};
		// Column 3 of the weapon's table row is the main task's period in ms, and column 4 sets
		// the secondary task below. Example: weaponType 2 reads row 1.
		fireTimer.schedule(mainFireTask, 0L, GameConstants.WEAPON_TABLE[GameState.weaponType - 1][3]);

		TimerTask subFireTask = new TimerTask() {
			private final WeaponController weapon = WeaponController.this;
			public final synchronized void run() {
				if (GameMIDlet.Exit) return;
				if (GameState.halted) return;
				switch (GameState.state) {
					case 2: case 3:
						GameState.fireEnabled = false;
						break;
					case 4:
						break;
					default:
						synchronized (weapon) {
							if (GameState.fireEnabled) {
								weapon.bulletSprite.record();
							}
						}
						break;
				}
			}
		};
		fireTimer.schedule(subFireTask, 0L, GameConstants.WEAPON_TABLE[GameState.weaponType - 1][4]);
	}

	public final void update() {
		// Runs on every call whatever fireEnabled is. bulletSprite becomes null after release().
		if (bulletSprite != null) bulletSprite.resetFrame();
	}

	public final void render(Graphics g) {
		if (GameState.fireEnabled && bulletSprite != null) {
			bulletSprite.render(g);
		}
	}

	/**
	 * Disables firing briefly while entries are cleared. The lock keeps a timer task from placing
	 * shots in between.
	 */
	public final synchronized void refresh() {
		GameState.fireEnabled = false;
		ScrollLayer.clearEntries();
		GameState.fireEnabled = true;
	}

	public final void clearBullets() {
		ScrollLayer.clearEntries();
	}

	public final synchronized void release() {
		// Cleared first, so timer tasks that start after this point skip firing; one already
		// firing holds this lock until it is done.
		GameState.fireEnabled = false;
		if (fireTimer != null) fireTimer.cancel();
		fireTimer = null;
		if (bulletSprite != null) bulletSprite.dispose();
		bulletSprite = null;
	}

	/**
	 * fireEnabled is set before scheduling because both tasks start with zero delay and check it
	 * on their first run.
	 */
	public final synchronized void startFiring() {
		GameState.fireEnabled = true;
		scheduleFire();
	}

	// ========== 发射方向 ==========

	private final void fireByDirection() {
		// The facing direction places the shot: 1 below the player, 2 above, 3 to the left and 4
		// to the right. Any other value fires nothing.
		switch (GameState.direction) {
			case 1: fireDown(); break;
			case 2: fireUp(); break;
			case 3: fireLeft(); break;
			case 4: fireRight(); break;
		}
	}

	/**
	 * Weapons 1 and 2 place one bullet. Weapons 3 and 4 place three through setOffsets().
	 */
	private final void fireUp() {
		// Shots sit playerHeight - 10 above posY, except weapon 4's outer pair, which is 5 px
		// lower. Example for weapon 3 with posX 100 and offsetX 12: xs are 82, 76 and 70.
		switch (GameState.weaponType) {
			case 1:
				bulletSprite.setPosition(player.posX - offsetX - 16,
					player.posY - playerHeight + 10);
				break;
			case 2:
				bulletSprite.setPosition(player.posX - offsetX - 6,
					player.posY - playerHeight + 10);
				break;
			case 3: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = player.posX - offsetX - 6; xs[1] = player.posX - offsetX - 12; xs[2] = player.posX - offsetX - 18;
				ys[0] = ys[1] = ys[2] = player.posY - playerHeight + 10;
				bulletSprite.setOffsets(xs, ys);
				break;
			}
			case 4: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = player.posX - offsetX; xs[1] = player.posX - offsetX - 10; xs[2] = player.posX - offsetX - 15;
				ys[0] = player.posY - playerHeight + 15; ys[1] = player.posY - playerHeight + 10; ys[2] = player.posY - playerHeight + 15;
				bulletSprite.setOffsets(xs, ys);
				break;
			}
		}
	}

	private final void fireRight() {
		// Weapons 1 and 2 start 25 px inside the player's right edge. Weapons 3 and 4 start near
		// posX and fan out vertically: with height 40, weapon 3 uses posY - 28, posY - 22 and posY
		// - 15.
		switch (GameState.weaponType) {
			case 1:
				bulletSprite.setPosition(player.posX + player.getWidth() - 25,
					player.posY - (player.getHeight() >> 1) - 4);
				break;
			case 2:
				bulletSprite.setPosition(player.posX + player.getWidth() - 25,
					player.posY + 2 - (player.getHeight() >> 1));
				break;
			case 3: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = xs[1] = xs[2] = player.posX + 7;
				ys[0] = player.posY - (player.getHeight() >> 1) - 8;
				ys[1] = player.posY - (player.getHeight() >> 1) - 2;
				ys[2] = player.posY - (player.getHeight() >> 1) + 5;
				bulletSprite.setOffsets(xs, ys);
				break;
			}
			case 4: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = player.posX; xs[1] = player.posX - 3; xs[2] = player.posX;
				ys[0] = player.posY - (player.getHeight() >> 1) - 5;
				ys[1] = player.posY - (player.getHeight() >> 1) - 2;
				ys[2] = player.posY - (player.getHeight() >> 1) + 11;
				bulletSprite.setOffsets(xs, ys);
				break;
			}
		}
	}

	private final void fireLeft() {
		// Horizontal placement subtracts frameHeight, not frameWidth. With posX 100 and
		// frameHeight 16, weapons 1 and 2 fire from x 74.
		switch (GameState.weaponType) {
			case 1:
				bulletSprite.setPosition(player.posX - 10 - frameHeight,
					player.posY - player.getHeight() + 3);
				break;
			case 2:
				bulletSprite.setPosition(player.posX - 10 - frameHeight,
					player.posY - player.getHeight() + 7);
				break;
			case 3: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = xs[1] = xs[2] = player.posX - 8 - frameHeight;
				ys[0] = player.posY - player.getHeight() + 1;
				ys[1] = player.posY - player.getHeight() + 7;
				ys[2] = player.posY - player.getHeight() + 13;
				bulletSprite.setOffsets(xs, ys);
				break;
			}
			case 4: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = player.posX - 10 - frameHeight;
				xs[1] = player.posX - 13 - frameHeight;
				xs[2] = player.posX - 10 - frameHeight;
				ys[0] = player.posY - player.getHeight() + 2;
				ys[1] = player.posY - player.getHeight() + 6;
				ys[2] = player.posY - player.getHeight() + 18;
				bulletSprite.setOffsets(xs, ys);
				break;
			}
		}
	}

	private final void fireDown() {
		// Vertical placement adds player.getWidth(). upgradeLevel 1 lowers weapons 1 and 2 by 3
		// px: width 40 and posY 200 give y 223 for weapon 1. Weapons 3 and 4 ignore upgradeLevel.
		switch (GameState.weaponType) {
			case 1:
				bulletSprite.setPosition(player.posX - offsetX - 22,
					player.posY - 20 + player.getWidth() + (GameState.upgradeLevel == 1 ? 3 : 0));
				break;
			case 2:
				bulletSprite.setPosition(player.posX - offsetX - 10,
					player.posY - 10 + player.getWidth() + (GameState.upgradeLevel == 1 ? 3 : 0));
				break;
			case 3: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = player.posX - offsetX - 12;
				xs[1] = player.posX - offsetX - 18;
				xs[2] = player.posX - offsetX - 24;
				ys[0] = player.posY - 20 + player.getWidth();
				ys[1] = ys[0];
				ys[2] = ys[0];
				bulletSprite.setOffsets(xs, ys);
				break;
			}
			case 4: {
				int[] xs = new int[3], ys = new int[3];
				xs[0] = player.posX - offsetX - 5;
				xs[1] = player.posX - offsetX - 15;
				xs[2] = player.posX - offsetX - 20;
				ys[0] = player.posY - 17 + player.getWidth();
				ys[1] = player.posY - 20 + player.getWidth();
				ys[2] = player.posY - 17 + player.getWidth();
				bulletSprite.setOffsets(xs, ys);
				break;
			}
		}
	}
}

/*
 * Drives one enemy along a fixed path. setDirection() picks one of three entry sides and calls
 * enter(), which places the sprite just off screen with a velocity. Called every frame,
 * updateMovement() lets the enemy fly in until it crosses a threshold, holds it still for a set
 * time, then switches to flyAway() until it leaves the screen. status reports the phase through
 * getStatus(). Once the sprite is inactive, updateMovement() or checkExit() resets it and adds one
 * to the shared Counter.value.
 */
package unnamed;

/**
 * 敌机 AI：从屏幕外飞入→停留→飞出。status:0=已退出 1=在场 3=撤退
 */
public final class EnemyAi implements Behavior {

	private int direction, status, step;
	private long stepStartTime;
	private boolean entered;
	private Playfield enemy;

	public EnemyAi(GameScreen2 screen, Playfield enemy) {
		this.enemy = enemy;
	}

	/**
	 * Places the sprite one size plus 10 px beyond the chosen edge, so it starts hidden.
	 * Directions other than 0–2 leave position and velocity untouched but still set status 1 and
	 * active.
	 */
	private final void enter() {
		switch (direction) {
			case 0: // 从左侧进入
				enemy.setPosition(-enemy.getWidth() - 10, GameCanvas.screenHeight - 20);
				enemy.setVelocity(2, -3);
				break;
			case 1: // 从右侧进入
				enemy.setPosition(GameCanvas.screenWidth + enemy.getWidth() + 10, GameCanvas.screenHeight - 20);
				enemy.setVelocity(-2, -3);
				break;
			case 2: // 从下方进入
				enemy.setPosition(GameCanvas.halfWidth - 20, GameCanvas.screenHeight + enemy.getHeight() + 10);
				enemy.setVelocity(0, -5);
				break;
		}
		enemy.setAction(1);
		status = 1;
		enemy.active = true;
		enemy.refresh();
	}

	public final void updateMovement() {
		switch (direction) {
			case 0:
				switch (step) {
					case 0:
						// Until posX reaches 50 the timer is re-armed every frame, so the 1000 ms
						// hold counts from the first frame past the line, not from entry.
						if (enemy.posX < 50) {
							stepStartTime = System.currentTimeMillis();
							enemy.moving = true;
						} else {
							enemy.moving = false;
							if (System.currentTimeMillis() - stepStartTime > 1000L) {
								stepStartTime = System.currentTimeMillis();
								step++;
								status = 3;
							}
						}
						break;
					case 1:
						// Runs every frame in step 1. It reapplies the exit velocity and
						// deactivates the sprite only once it is past an edge.
						flyAway(enemy);
						break;
				}
				break;

			case 1:
				switch (step) {
					case 0:
						if (enemy.posX > 150) {
							stepStartTime = System.currentTimeMillis();
							enemy.moving = true;
						} else {
							enemy.moving = false;
							enemy.setAction(1);
							if (System.currentTimeMillis() - stepStartTime > 1500L) {
								stepStartTime = System.currentTimeMillis();
								step++;
								status = 3;
							}
						}
						break;
					case 1:
						flyAway(enemy);
						break;
				}
				break;

			case 2:
				switch (step) {
					case 0:
						if (enemy.posY > 50) {
							stepStartTime = System.currentTimeMillis();
							enemy.moving = true;
						} else {
							enemy.moving = false;
							enemy.setAction(1);
							if (System.currentTimeMillis() - stepStartTime > 1220L) {
								stepStartTime = System.currentTimeMillis();
								step++;
								status = 3;
							}
						}
						break;
					case 1:
						flyAway(enemy);
						break;
				}
				break;
		}

		// On leaving, status becomes 0 and the wave's Counter.value goes up by replacing the Integer.
		if (!enemy.active) {
			status = 0;
			enemy.reset();
			synchronized (Counter.value) {
				int val = Counter.value.intValue() + 1;
				Counter.value = null;
				Counter.value = new Integer(val);
			}
		}
	}

	public final void onDestroy() {}

	/**
	 * The first call announces the enemy; entered stops later calls from announcing it again.
	 */
	public final void checkExit() {
		if (!entered) {
			entered = true;
			enemy.announced = true;
			enemy.announce();
		}
		if (!enemy.announced) status = 1;
		if (!enemy.active) {
			status = 0;
			enemy.reset();
			synchronized (Counter.value) {
				int val = Counter.value.intValue() + 1;
				Counter.value = null;
				Counter.value = new Integer(val);
			}
		}
	}

	public final int getStatus() { return status; }
	public final void setDirection(int dir) { direction = dir; enter(); }

	private void flyAway(Playfield pf) {
		pf.moving = true;
		switch (direction) {
			case 0: pf.setVelocity(4, 1); break;
			case 1: pf.setVelocity(-4, -2); break;
			case 2: pf.setVelocity(0, -3); break;
		}
		// Example: width 30 on a 240-wide screen deactivates the sprite when posX < -40 or posX >
		// 260.
		if (pf.posX < -pf.getWidth() - 10
			|| pf.posX > GameCanvas.screenWidth + pf.getWidth() - 10
			|| pf.posY < -pf.getHeight() - 10
			|| pf.posY > GameCanvas.screenHeight + pf.getHeight() - 10) {
			pf.active = false;
		}
	}
}

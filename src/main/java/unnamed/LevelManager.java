/*
 * Runs a level's enemy waves and then its boss on a background thread. The constructor loads enemy
 * and boss assets, builds two identically shaped sets of eight enemy groups (spawnPlans and a
 * fallback defaultPlans), and then starts the thread. Every 50 ms, run calls updateStage. That
 * method advances the current Wave and, when the Wave reports completion, starts the next one
 * named by the level's stage sequence. Once the sequence is used up, it drives the boss until the
 * boss ends play by setting GameState.state to 3. render draws the current Wave and boss from the
 * caller's thread, and the direction helpers turn an actor's offset from the player into a facing
 * code.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelManager implements Runnable
{
	private GameScreen2 game;
	private Random random;
	/**
	 * Shared across instances; it holds the plan number of the running wave, and plan 6 shifts the
	 * aim point in computeDetailedDirection.
	 */
	public static int stageIndex;
	public Wave stage;
	private boolean paused;
	/**
	 * run sets this to true before the first tick so that the first updateStage starts the first
	 * wave; afterwards it holds the last result of stage.update().
	 */
	private boolean stageDone;
	private boolean bossStarted;
	private boolean stopped;
	private Playfield[][] spawnPlans;
	private Playfield[][] defaultPlans;
	/**
	 * Length of the plan array last built by createEnemies or appendEnemies; appendEnemies writes
	 * its new enemies from this index, so it must match the array passed in.
	 */
	private int spawnCount;
	public GameLevel boss;
	private int[] stageSequence;
	/**
	 * Index in stageSequence of the next wave to start; it ends one past the sequence length
	 * before the boss branch of updateStage runs.
	 */
	private int sequenceIndex;
	/**
	 * Sprite data and images per enemy type, indexed by type minus 1; loadAssets fills them and
	 * the end of initPlans drops them.
	 */
	private byte[][] enemyData;
	private Image[] enemyImages;
	
	public LevelManager(GameScreen2 game)
	{
		this.game = game;
		random = new Random();
		// Assets must load before initPlans because creating enemies reads enemyData and
		// enemyImages, and the thread starts last so run always finds the plans built.
		loadAssets();
		initPlans();
		new Thread(this).start();
	}
	
	public LevelManager() 
	{
	}

	/**
	 * Builds count enemies of one type, all sharing that type's data and image, and records the
	 * array length in spawnCount for a following appendEnemies call.
	 */
	private Playfield[] createEnemies(int count, int type)
	{
		Playfield[] plans = new Playfield[count];
		for (int index = 0; index < plans.length; index++)
		{
			plans[index] = new Playfield(this.enemyData[type - 1], this.enemyImages[type - 1], type, this.game);
		}
		spawnCount = plans.length;
		return plans;
	}
	
	/**
	 * Returns a copy of plans grown by count, with the new tail filled by enemies of the given
	 * type starting at spawnCount. E.g. for plan 3, createEnemies(2, 1) leaves spawnCount 2;
	 * appending 1 of type 2 fills index 2 (length 3); appending 2 of type 1 fills indexes 3 and 4
	 * (length 5).
	 */
	private Playfield[] appendEnemies(Playfield[] plans, int count, int type)
	{
		Playfield[] grown = growArray(plans, count);
		for (int n = spawnCount; n < count + spawnCount; n++)
		{
			grown[n] = new Playfield(this.enemyData[type - 1], this.enemyImages[type - 1], type, this.game);
		}
		spawnCount = grown.length;
		if (grown == null)
		{
			return null;
		}
		return grown;
	}
	
	private static Playfield[] growArray(Playfield[] plans, int count)
	{
		// The added tail slots stay null until appendEnemies fills them.
		Playfield[] grown = new Playfield[plans.length + count];
		System.arraycopy(plans, 0, grown, 0, plans.length);
		return grown;
	}
	
	/**
	 * Each startWaveN uses plan N, or default plan N when the checked entry has no sprite data; in
	 * that case the plan slot is set to null. It also resets spawnCount.
	 */
	private synchronized void startWave0()
	{
		// Clearing stage first means render draws no wave while the new Wave is being built.
		this.stage = null;
		stageIndex = 0;
		if(this.spawnPlans[0][0].spriteData == null)
		{
			this.spawnPlans[0] = null;
		}
		this.stage = new Wave(this.spawnPlans[0] != null ? this.spawnPlans[0] : this.defaultPlans[0], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave1()
	{
		this.stage = null;
		stageIndex = 1;
		if(this.spawnPlans[1][0].spriteData == null)
		{
			this.spawnPlans[1] = null;
		}
		this.stage = new Wave(this.spawnPlans[1] != null ? this.spawnPlans[1] : this.defaultPlans[1], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave2()
	{
		this.stage = null;
		stageIndex = 2;
		if(this.spawnPlans[2][0].spriteData == null)
		{
			this.spawnPlans[2] = null;
		}
		this.stage = new Wave(this.spawnPlans[2] != null ? this.spawnPlans[2] : this.defaultPlans[2], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave3()
	{
		this.stage = null;
		stageIndex = 3;
		if(this.spawnPlans[3][0].spriteData == null)
		{
			this.spawnPlans[3] = null;
		}
		this.stage = new Wave(this.spawnPlans[3] != null ? this.spawnPlans[3] : this.defaultPlans[3], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave4()
	{
		this.stage = null;
		stageIndex = 4;
		if(this.spawnPlans[4][0].spriteData == null)
		{
			this.spawnPlans[4] = null;
		}
		this.stage = new Wave(this.spawnPlans[4] != null ? this.spawnPlans[4] : this.defaultPlans[4], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave5()
	{
		this.stage = null;
		stageIndex = 5;
		if(this.spawnPlans[5][0].spriteData == null)
		{
			this.spawnPlans[5] = null;
		}
		this.stage = new Wave(this.spawnPlans[5] != null ? this.spawnPlans[5] : this.defaultPlans[5], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave6()
	{
		this.stage = null;
		stageIndex = 6;
		if(this.spawnPlans[6][0].spriteData == null)
		{
			this.spawnPlans[6] = null;
		}
		this.stage = new Wave(this.spawnPlans[6] != null ? this.spawnPlans[6] : this.defaultPlans[6], this.game, this);
		spawnCount = 0;
	}
	
	private synchronized void startWave7()
	{
		this.stage = null;
		stageIndex = 7;
		// Plan 7 is tested at entry 1, the first type-4 enemy after its single type-6 one, rather
		// than at entry 0.
		if(this.spawnPlans[7][1].spriteData == null)
		{
			this.spawnPlans[7] = null;
		}
		this.stage = new Wave(this.spawnPlans[7] != null ? this.spawnPlans[7] : this.defaultPlans[7], this.game, this);
		spawnCount = 0;
	}
	
	public final void render(Graphics graphics)
	{
		if (!this.paused)
		{
			// Read once: the level thread can null either field between a check and its use.
			Wave stage = this.stage;
			GameLevel boss = this.boss;
			if (stage != null)
			{
				stage.render(graphics);
			}
			if (boss != null)
			{
				boss.render(graphics);
			}
		}
	}
	
	/**
	 * nextInt() % (max + 1) lies in -max..max and its absolute value in 0..max, so the result runs
	 * from min to min + max; e.g. min 2 and max 3 give 2 to 5.
	 */
	public final int randomInRange(int min, int max)
	{
		return Math.abs(this.random.nextInt() % (max + 1)) + min;
	}
	

	/**
	 * Stops the level thread and drops all plan, wave and boss references before requesting a
	 * collection.
	 */
	public final void release()
	{
		this.stopped = true;
		Wave.current = null;
		this.spawnPlans = null;
		this.defaultPlans = null;
		this.stage = null;
		GameLevel.paused = true;
		this.boss = null;
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Maps the player's offset from target to a coarse facing code using the slope |dy/dx| scaled
	 * by 1000 with integer division. A vertical or zero offset gives 1. With the player below (dy
	 * > 0), a ratio up to 1732 gives 3 when the player is to the right and 2 when to the left, and
	 * 1732 to 2309 gives 1. Every other case, including any dy < 0 with dx not 0, keeps
	 * target.direction. E.g. dx 10 and dy 10 give ratio 1000, so the result is 3.
	 */
	private final int computeDirection(Actor target)
	{
		int dx = this.game.player.posX - target.posX;
		int dy = this.game.player.posY - target.posY;
		if (dx == 0 && dy > 0)
		{
			return 1;
		}
		if (dx == 0 && dy < 0)
		{
			return 1;
		}
		if (dx == 0 && dy == 0)
		{
			return 1;
		}
		// slope scaled by 1000
		int ratio = Math.abs(1000 * dy / dx);
		if (dx > 0 && dy > 0)
		{
			if (ratio >= 0 && ratio <= 1732)
			{
				return 3;
			}
			if (ratio >= 1732 && ratio <= 2309)
			{
				return 1;
			}
		}
		if (dx < 0 && dy > 0)
		{
			if (ratio >= 0 && ratio <= 1732)
			{
				return 2;
			}
			if (ratio >= 1732 && ratio <= 2309)
			{
				return 1;
			}
		}
		return target.direction;
	}
	
	/**
	 * Eight-way version. It returns 7 or 3 for a mostly horizontal offset (player right or left),
	 * 1 or 5 for a mostly vertical one (player below or above), and 0, 2, 4 or 6 for the diagonals
	 * below-right, below-left, above-right and above-left. The boundary values 414 and 2414 go to
	 * the first matching branch. E.g. dx -10 and dy 30 give ratio 3000, above 2414, so the result
	 * is 1.
	 */
	private final int computeDetailedDirection(Actor target)
	{
		int dx = this.game.player.posX - target.posX;
		int dy;
		// On plan 6, the target's reference point is moved 30 pixels down before the comparison.
		if (stageIndex == 6)
		{
			dy = this.game.player.posY - (target.posY + 30);
		}
		else 
		{
			dy = this.game.player.posY - target.posY;
		}
		if (dx == 0 && dy > 0)
		{
			return 1;
		}
		if (dx == 0 && dy < 0)
		{
			return 5;
		}
		if (dx == 0 && dy == 0)
		{
			return 1;
		}
		if (dx > 0 && dy == 0)
		{
			return 7;
		}
		if (dx < 0 && dy == 0)
		{
			return 3;
		}
		// slope scaled by 1000; 414 and 2414 are tan 22.5° and tan 67.5°
		int ratio = Math.abs(1000 * dy / dx);
		if (dx > 0 && dy > 0)
		{
			if (ratio >= 0 && ratio <= 414)
			{
				return 7;
			}
			if (ratio >= 414 && ratio <= 2414)
			{
				return 0;
			}
			if (ratio > 2414)
			{
				return 1;
			}
		}
		if (dx < 0 && dy > 0)
		{
			if (ratio >= 0 && ratio <= 414)
			{
				return 3;
			}
			if (ratio >= 414 && ratio <= 2414)
			{
				return 2;
			}
			if (ratio > 2414)
			{
				return 1;
			}
		}
		if (dx > 0 && dy < 0)
		{
			if (ratio >= 0 && ratio <= 414)
			{
				return 7;
			}
			if (ratio >= 414 && ratio <= 2414)
			{
				return 4;
			}
			if (ratio > 2414)
			{
				return 5;
			}
		}
		if (dx < 0 && dy < 0)
		{
			if (ratio >= 0 && ratio <= 414)
			{
				return 3;
			}
			if (ratio >= 414 && ratio <= 2414)
			{
				return 6;
			}
			if (ratio > 2414)
			{
				return 5;
			}
		}
		return target.direction;
	}
	
	public final int chooseDirection(int mode, Actor target)
	{
		int result = target.direction;
		// Modes 1 to 3 use the eight-way computeDetailedDirection; any other mode returns
		// target.direction unchanged.
		switch (mode)
		{
		case 1:
			result = computeDetailedDirection(target);
			break;
		case 2:
			result = computeDetailedDirection(target);
			break;
		case 3:
			result = computeDetailedDirection(target);
			break;
		case 4:
		{
			computeDirection(target);
			break;
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Holds this object's monitor for the whole loop, so the synchronized private helpers run only
	 * on this thread, while the unsynchronized render and release can proceed from other threads.
	 */
	public final synchronized void run()
	{
		this.stageDone = true;
		try
		{
			// The initial two-second delay postpones the first wave; interrupts here and in the
			// loop's sleep are ignored.
			Thread.sleep(2000L);
		}
		catch (InterruptedException e)
		{
		}
		while (!this.stopped)
		{
			// No update happens while the canvas is paused, the game is halted or the state is 4;
			// the loop keeps sleeping and rechecking, so it resumes once those clear.
			if (!GameCanvas.paused && !GameState.halted && GameState.state != 4)
			{
				switch (GameState.state)
				{
				default:
					updateStage();
					break;
				// States 2 and 3 end the thread; state 3 is the one updateStage sets when the boss
				// is over.
				case 2:
				case 3:
					this.stopped = true;
					return;
				}
			}
			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * Trace for a 10-entry sequence: the first tick finds stageDone true and starts wave
	 * stageSequence[0], and the index becomes 1. Each later completion starts the next wave. When
	 * the tenth wave completes, the index is 10, so nothing is started and the index moves to 11.
	 * The following tick then enters the boss branch.
	 */
	private final synchronized void updateStage()
	{
		// all waves of the sequence are over: run the boss
		if (this.sequenceIndex > this.stageSequence.length)
		{
			try
			{
				// dispose is called only once, on the first boss tick.
				if (!this.bossStarted)
				{
					this.bossStarted = true;
					this.boss.dispose();
				}
				this.boss.update();
				// finished is true while the boss is in play: dispose sets it on the first tick, and
				// render copies playfield.ready into it. Once the boss's explosions have ended it is
				// false, and state 3 makes run() exit on its next pass.
				if (!this.boss.finished)
				{
					GameState.gameRunning = false;
					GameState.state = 3;
				}
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		if (this.stage != null)
		{
			this.stageDone = this.stage.update();
		}
		if (this.stageDone)
		{
			// Resets the flag to false; the next tick sets it again from the new wave's update.
			this.stageDone = !this.stageDone;
			this.stage = null;
			// The old wave is released and a collection requested before the next wave is built.
			System.gc();
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// When the index equals the sequence length, no wave is started, but the increment
			// below still runs and moves play into the boss branch.
			if (this.sequenceIndex < this.stageSequence.length)
			{
				switch (this.stageSequence[this.sequenceIndex])
				{
				case 0:
					startWave0();
					break;
				case 1:
					startWave1();
					break;
				case 2:
					startWave2();
					break;
				case 3:
					startWave3();
					break;
				case 4:
					startWave4();
					break;
				case 5:
					startWave5();
					break;
				case 6:
					startWave6();
					break;
				case 7:
					startWave7();
					break;
				}
			}
			this.sequenceIndex++;
			return;
		}
	}
	
	private final synchronized void initPlans()
	{
		loadStageSequence();
		// Both plan sets are built the same way but hold separate Playfield objects. Each
		// appendEnemies must directly follow the call that built the same plan, since it writes
		// from spawnCount. Plans 0 and 1 hold 5 and 3 enemies, plans 2 and 4 hold 4, plans 3, 6
		// and 7 hold 5, and plan 5 holds 8.
		this.spawnPlans = new Playfield[8][];
		this.spawnPlans[0] = createEnemies(5, 4);
		this.spawnPlans[1] = createEnemies(3, 4);
		
		this.spawnPlans[2] = createEnemies(2, 1);
		this.spawnPlans[2] = appendEnemies(this.spawnPlans[2], 2, 3);
		
		this.spawnPlans[3] = createEnemies(2, 1);
		this.spawnPlans[3] = appendEnemies(this.spawnPlans[3], 1, 2);
		this.spawnPlans[3] = appendEnemies(this.spawnPlans[3], 2, 1);
		
		this.spawnPlans[4] = createEnemies(2, 3);
		this.spawnPlans[4] = appendEnemies(this.spawnPlans[4], 2, 1);
		
		this.spawnPlans[5] = createEnemies(8, 5);
		
		this.spawnPlans[6] = createEnemies(1, 6);
		this.spawnPlans[6] = appendEnemies(this.spawnPlans[6], 4, 4);
		
		this.spawnPlans[7] = createEnemies(1, 6);
		this.spawnPlans[7] = appendEnemies(this.spawnPlans[7], 4, 4);
		
		this.defaultPlans = new Playfield[8][];
		this.defaultPlans[0] = createEnemies(5, 4);
		this.defaultPlans[1] = createEnemies(3, 4);
				
		this.defaultPlans[2] = createEnemies(2, 1);
		this.defaultPlans[2] = appendEnemies(this.defaultPlans[2], 2, 3);
		
		this.defaultPlans[3] = createEnemies(2, 1);
		this.defaultPlans[3] = appendEnemies(this.defaultPlans[3], 1, 2);
		this.defaultPlans[3] = appendEnemies(this.defaultPlans[3], 2, 1);
		
		this.defaultPlans[4] = createEnemies(2, 3);
		this.defaultPlans[4] = appendEnemies(this.defaultPlans[4], 2, 1);
		
		this.defaultPlans[5] = createEnemies(8, 5);
		
		this.defaultPlans[6] = createEnemies(1, 6);
		this.defaultPlans[6] = appendEnemies(this.defaultPlans[6], 4, 4);
		
		this.defaultPlans[7] = createEnemies(1, 6);
		this.defaultPlans[7] = appendEnemies(this.defaultPlans[7], 4, 4);
		
		// createEnemies and appendEnemies index these arrays, so they can only be used before this
		// point.
		this.enemyData = null;
		this.enemyImages = null;
		System.gc();
	}
	
	private final synchronized void loadStageSequence()
	{
		// Only levels 1 to 4 set a sequence; level 1 has 10 waves and the others 13, each value
		// being a plan number from 0 to 7.
		switch (GameState.level)
		{
		case 1:
			this.stageSequence = new int[]
			{
					0, 2, 1, 7, 3, 0, 2, 3, 6, 7
			};
			break;
		case 2:
			this.stageSequence = new int[]
			{
					5, 4, 3, 2, 6, 4, 1, 7, 3, 6, 2, 5, 0
			};
			break;
		case 3:
			this.stageSequence = new int[]
			{
					1, 5, 3, 4, 0, 7, 5, 6, 2, 3, 7, 0, 4
			};
			break;
		case 4:
			this.stageSequence = new int[]
			{
					4, 3, 1, 5, 0, 6, 1, 7, 5, 0, 2, 6, 3
			};
			break;
		}
	}
	
	private final synchronized void loadAssets()
	{
		String pakPath = "/res/game/foe/foe.pak";
		try
		{
				this.enemyData = new byte[6][];
				this.enemyImages = new Image[6];
				// Enemy type i is stored at index i - 1, which is how createEnemies looks it up.
				for (int i = 1; i <= 6; i++)
				{
					this.enemyData[i - 1] = ResourceLoader.loadBytes(pakPath, new StringBuffer().append("enemy")
							.append(i).append(".jdoe").toString());
					this.enemyImages[i - 1] = ResourceLoader.loadImage(pakPath, new StringBuffer().append("enemy")
							.append(i).append(".png").toString());
				}
				byte[] bossData = ResourceLoader.loadBytes(pakPath, new StringBuffer().append("boss")
						.append(GameState.level).append(".jdoe").toString());
				// The boss index runs from 7 for level 1 to 10 for level 4. Only level 4's boss
				// gets the two extra part sprites, placed relative to the boss position and
				// sharing one data array.
				int bossIndex = 7 + (GameState.level - 1);
				this.boss = new GameLevel(bossData, ResourceLoader.loadImage(pakPath, new StringBuffer().append("boss")
						.append(GameState.level).append(".png").toString()), 7 + (GameState.level - 1), this.game);
				if (bossIndex == 10)
				{
					byte[] bossActData = ResourceLoader.loadBytes(pakPath, "boss4act.jdoe");
					this.boss.playfield.rightPart = new ActorSprite(bossActData, ResourceLoader.loadImage(pakPath, "boss4act.png"));
					this.boss.playfield.rightPart.setAction(6);
					this.boss.playfield.rightPart.setPosition(this.boss.playfield.posX + 10, this.boss.playfield.posY + 13);
					this.boss.playfield.leftPart = new ActorSprite(bossActData, ResourceLoader.loadImage(pakPath, "boss4act.png"));
					this.boss.playfield.leftPart.setAction(9);
					this.boss.playfield.leftPart.setPosition(this.boss.playfield.posX - 10, this.boss.playfield.posY + 15);
				}
				// ResourceLoader.clear runs only after the last entry has been read from the pak.
				ResourceLoader.clear();
				System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

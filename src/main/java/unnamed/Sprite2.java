/*
 * Draws one cell of a sprite sheet split into columns by rows; frameX and frameY pick the cell,
 * and posX and posY set where it appears. draw and drawSelected first advance the animation, but
 * only if start() has set playing and advancing, and no more often than every frameDelay
 * milliseconds; they then clip to the cell and draw. Cells follow either a frame sequence or the
 * grid order, and a loopMode of -1 wraps at the end while any other value stops playback on cell
 * 0. An optional second sheet has its own cell size, and drawSelected chooses which sheet to draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
	public Image image;
	private Image secondImage;
	public int frameX;
	public int frameY;
	public int columns;
	private int rows;
	private int frameWidth;
	private int frameHeight;
	private int secondFrameWidth;
	private int secondFrameHeight;
	/**
	 * More than this many milliseconds must pass between two frame steps.
	 */
	public int frameDelay;
	private int colCursor;
	private int rowCursor;
	public int posX;
	public int posY;
	private long lastFrameTime;
	/**
	 * -1 makes the animation wrap, and any other value ends it after one pass; a nonzero value
	 * also sets advancing at construction.
	 */
	private int loopMode;
	private int[] frameSequence;
	private boolean advancing;
	/**
	 * draw steps the animation only while both playing and advancing are true; start() sets both,
	 * and the end of a non-looping pass clears both.
	 */
	public boolean playing;
	public boolean visible = true;
	
	/**
	 * A column or row count of 0 makes the whole image width or height one cell; e.g. a
	 * 64-pixel-wide image with 4 columns gives 16-pixel cells. A null image throws
	 * NullPointerException.
	 */
	public Sprite2(Image image, int columns, int rows, int loopMode)
	{
		if (image != null)
		{
			this.image = image;
			if (columns != 0)
			{
				this.frameWidth = image.getWidth() / columns;
			}
			else
			{
				this.frameWidth = image.getWidth();
			}
			if (rows != 0)
			{
				this.frameHeight = image.getHeight() / rows;
			}
			else
			{
				this.frameHeight = image.getHeight();
			}
			this.loopMode = loopMode;
			if (this.loopMode != 0)
			{
				this.advancing = true;
			}
			this.columns = columns;
			this.rows = rows;
			return;
		}
		throw new NullPointerException("图片不存在！");
	}

	/**
	 * secondImage is read here, so it must be non-null; its cell size uses the same column and row
	 * counts as the first image.
	 */
	public Sprite2(Image image, Image secondImage, int columns, int rows, int loopMode)
	{
		if (image != null)
		{
			this.image = image;
			this.secondImage = secondImage;
			if (columns != 0)
			{
				this.frameWidth = image.getWidth() / columns;
			}
			else
			{
				this.frameWidth = image.getWidth();
			}
			if (rows != 0)
			{
				this.frameHeight = image.getHeight() / rows;
			}
			else
			{
				this.frameHeight = image.getHeight();
			}
			if (columns != 0)
			{
				this.secondFrameWidth = secondImage.getWidth() / columns;
			}
			else
			{
				this.secondFrameWidth = secondImage.getWidth();
			}
			if (rows != 0)
			{
				this.secondFrameHeight = secondImage.getHeight() / rows;
			}
			else
			{
				this.secondFrameHeight = secondImage.getHeight();
			}
			this.loopMode = loopMode;
			if (this.loopMode != 0)
			{
				this.advancing = true;
			}
			this.columns = columns;
			this.rows = rows;
			return;
		}
		throw new NullPointerException("图片不存在！");
	}
	
	
	public Sprite2(Image image)
	{
		if (image != null)
		{
			this.image = image;
			this.frameWidth = image.getWidth();
			this.frameHeight = image.getHeight();
			this.loopMode = 0;
			return;
		}
		throw new NullPointerException("图片不存在！");
	}

	public Sprite2() 
	{
	}

	/**
	 * Makes the whole new image one cell; columns and rows are kept, and a null image is ignored.
	 */
	public final void setImage(Image image)
	{
		if (image != null)
		{
			this.image = image;
			this.frameWidth = image.getWidth();
			this.frameHeight = image.getHeight();
		}
	}

	/**
	 * Falls back to dividing the image width only when frameWidth is 0, as after the no-argument
	 * constructor.
	 */
	public final int getFrameWidth()
	{
		if (this.frameWidth != 0)
		{
			return this.frameWidth;
		}
		if (this.columns == 0)
		{
			return this.image.getWidth();
		}
		return this.image.getWidth() / this.columns;
	}
	
	public final int getFrameHeight()
	{
		if (this.frameHeight != 0)
		{
			return this.frameHeight;
		}
		if (this.rows == 0)
		{
			return this.image.getHeight();
		}
		return this.image.getHeight() / this.rows;
	}
	
	/**
	 * With a sequence, one array drives frameX (if columns is nonzero) and frameY (if rows is
	 * nonzero) through separate cursors, and each cursor that reaches the array end either wraps
	 * or ends playback.
	 */
	private final void advanceSequence()
	{
		if (System.currentTimeMillis() - this.lastFrameTime > this.frameDelay)
		{
			this.lastFrameTime = System.currentTimeMillis();
			if (this.frameSequence != null)
			{
				if (this.columns != 0 && this.colCursor < this.frameSequence.length)
				{
					this.frameX = this.frameSequence[this.colCursor];
					this.colCursor++;
				}
				if (this.rows != 0 && this.rowCursor < this.frameSequence.length)
				{
					this.frameY = this.frameSequence[this.rowCursor];
					this.rowCursor++;
				}
				if (this.rowCursor == this.frameSequence.length)
				{
					if (this.loopMode == -1)
					{
						this.rowCursor = 0;
					}
					else
					{
						this.playing = false;
						this.advancing = false;
						this.frameY = 0;
						this.rowCursor = 0;
					}
				}
				if (this.colCursor == this.frameSequence.length)
				{
					if (this.loopMode == -1)
					{
						this.colCursor = 0;
						return;
					}
					this.playing = false;
					this.advancing = false;
					this.frameX = 0;
					this.colCursor = 0;
				}
			}
			else
			{
				advanceGrid();
			}
		}
	}
	
	/**
	 * With rows nonzero, colCursor steps frameY down the rows while frameX is taken from
	 * rowCursor; with rows 0, it steps frameX across the columns. E.g. with 4 columns, 0 rows and
	 * loopMode -1, frameX goes 0, 1, 2, 3, then the cursor returns to 0.
	 */
	private final void advanceGrid()
	{
		if (this.rows != 0)
		{
			if (this.colCursor < this.rows)
			{
				this.frameY = this.colCursor;
				if (this.rowCursor < this.columns)
				{
					this.frameX = this.rowCursor;
					this.frameY = this.colCursor;
				}
				this.colCursor++;
			}
			if (this.colCursor == this.rows)
			{
				if (this.loopMode == -1)
				{
					this.colCursor = 0;
					return;
				}
				this.playing = false;
				this.advancing = false;
				this.frameY = 0;
				this.colCursor = 0;
			}
		}
		else
		{
			if (this.colCursor < this.columns)
			{
				this.frameX = this.colCursor;
				this.colCursor++;
			}
			if (this.colCursor == this.columns)
			{
				if (this.loopMode == -1)
				{
					this.colCursor = 0;
					return;
				}
				this.playing = false;
				this.advancing = false;
				this.frameX = 0;
				this.colCursor = 0;
			}
		}
	}
	
	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}
	
	/**
	 * Clips to one cell and shifts the whole sheet so that cell (frameX, frameY) lands at the
	 * position. E.g. width 16 and frameX 2 draw the image at posX - 32.
	 */
	private final void drawCurrentFrame(Graphics graphics)
	{
		graphics.setClip(this.posX, this.posY, this.frameWidth, this.frameHeight);
		graphics.drawImage(this.image, this.posX - this.frameX * this.frameWidth, 
				this.posY - this.frameY * this.frameHeight, Graphics.TOP | Graphics.LEFT);
		// Restores a full-screen clip so that later drawing on the same Graphics is not confined
		// to this cell.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
	
	public final void draw(Graphics graphics)
	{
		if (this.visible && this.image != null)
		{
			if (this.playing && this.advancing)
			{
				advanceSequence();
			}
			drawCurrentFrame(graphics);
		}
	}
	
	/**
	 * Index 1 draws from the main sheet and index 2 from the second sheet with its own cell size;
	 * any other index draws nothing.
	 */
	private final void drawFrameOf(Graphics graphics, int index)
	{
		switch (index)
		{
		case 1:
			graphics.setClip(this.posX, this.posY, this.frameWidth, this.frameHeight);
			graphics.drawImage(this.image, this.posX - this.frameX * this.frameWidth, 
					this.posY - this.frameY * this.frameHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			break;
		case 2:
			graphics.setClip(this.posX, this.posY, this.secondFrameWidth, this.secondFrameHeight);
			graphics.drawImage(this.secondImage, this.posX - this.frameX * this.secondFrameWidth,
					this.posY - this.frameY * this.secondFrameHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, GameCanvas.screenWidth, 
					GameCanvas.screenHeight);
			break;
		default:
			break;
		}
	}
	
	public final void drawSelected(Graphics graphics, int index)
	{
		// Requires both sheets, even when index 1 draws only the main one.
		if (this.visible && this.image != null && this.secondImage != null)
		{
			if (this.playing && this.advancing)
			{
				advanceSequence();
			}
			drawFrameOf(graphics, index);
		}
	}

	
	public final void start()
	{
		this.playing = true;
		this.advancing = true;
	}
	
	public final void move(int dx, int dy)
	{
		this.posX += dx;
		this.posY += dy;
	}
}

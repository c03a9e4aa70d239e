/*
 * Runs the title and main menu as a GameScreen: update reads input and render draws, both
 * switching on the static screenState, where any value outside the listed cases (here -1) is the
 * menu. The constructor loads the menu pack images and lays sprites out from the screen size. The
 * panel then opens by moving the top and bottom sprites apart each update until menuPhase reaches
 * 3, after which selection keys act. The shared static textPanel prints intro, about and ending
 * text. New game passes through the story screen to requestScene(6); continue goes to
 * requestScene(10002). screenState and menuIndex are static, so the state set before construction
 * survives into the new screen.
 */
package unnamed;

import com.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 主菜单界面，用于显示游戏主页，
 * 并且允许选择不同的功能菜单，
 * 如新游戏，继续游戏 或 退出游戏。**/
public final class MainMenuScreen implements GameScreen                                         
{
	/*******************************   Fields   *********************************/
	/** 0 : intro , 1 : story , 2 : continue , 4 : about , 5 : exit , 6 : dialog , 7 : ending , other : menu **/
	public static int screenState = 0;			
	/** 当前菜单项. **/
	public static int menuIndex = 0;										
	/** The quantity of menu items. **/
	public static int menuCount;											
	/** 菜单项图片样本 **/
	private Sprite2   itemSprite;											
	/** 单个菜单项 **/
	private Sprite2[] menuItems;											
	/** 绘制的木杠样本 **/
	private Sprite2   rodSprite;   
	/** 上部动画效果内容图片 **/
	private Sprite2   topSprite;
	/** 下部动画效果内容图片 **/
	private Sprite2   bottomSprite;
	/** 高亮框 **/
	private Sprite2   selectSprite;		
	// 左侧和右侧边缘
	private Image     leftEdgeImage;
	private Image     rightEdgeImage;

	/**
	 * Highlight x: centred on the screen, then moved 4 px left.
	 */
	private int       selectX;									
	/**
	 * Highlight frame height plus 90 px above the bottom edge: on a 320 px screen with a 30 px
	 * frame it is 200.
	 */
	private int       menuTopY;										
	
	/** 菜单的xy坐标**/
	private int itemsY;													
	/**
	 * Item frames are centred in the highlight's width and height, with y moved 4 px down.
	 */
	private int itemsX;	

	// 从 nokia.ini文件中加载数据
	// "关于"内容
	private String aboutText;
	// 新游戏开始前显示的简介内容
	private String introText;
	
	/** 3: press any key , 5: key pressed **/
	private int introPhase;												

	/** 0: menu frame opening , 3: menu phase **/
	private int menuPhase;												

	/** 计时器，用于控制按下某个键（"请按任意键继续游戏"）。 **/
	private int pressKeyTimer;
	
	// 每个菜单项所用的图片帧
	private int[] itemCodes = { 0, 1, 2, 4, 5 };

	// 打印文本(单例)
	public static TextPanel textPanel = new TextPanel();

	
	// 信息文本 & 状态
	private String dialogText;
	/** 仅显示提示、不等待选择的对话框 **/
	private boolean dialogPending;
	/** true:(是)  false:(否) **/
	private boolean dialogChoice;

	
	
	/*********************************  方法  **************************************/
	public MainMenuScreen() 
	{
		// An IOException from any image load ends the setup at that point and is only printed.
		try 
		{
			// 25 is the menu pace; the intro, story and about screens raise it to 100 while text
			// prints.
			GameMIDlet.TIMER_PRE_FRAME = 25;
			
			// The break only leaves this switch, so the menu resources below still load for the
			// ending screen. The menu draws with them once closeEnding sets state -1.
			switch (screenState) 
			{
			// 全剧终画面
			case 7:
				textPanel.clear();
				textPanel.setText("战争结束了，地球联邦与克斯坦星签订了停战协议，太空重新恢复了平静，卡尔带着琳娜回到了地球，" +
						"在舒克的墓前，两人深情相拥，也许只有用幸福的生活，才能告慰那些逝去的英灵们。。。\n" +
						"                       全剧终。。。。", 
						GameMIDlet.font, 10, 10, 
						GameCanvas.screenWidth - 10, 
						GameCanvas.screenHeight - 30);
				
				// Input stays off until drawEnding sees textPanel.draw return true, so the
				// ending cannot be left before its text is printed.
				GameCanvas.inputEnabled = false;
				
				break;
			}
			
			String path = "/res/menu/menu.pak";
			
			itemSprite = new Sprite2(ResourceLoader.loadImage(path, "menu.png"), 0, 6, 0);
			rodSprite = new Sprite2(ResourceLoader.loadImage(path, "rod.png"));
			
			//　在音频开启时播放背景音乐
			if (GameMIDlet.audio) {
				// 后台启动mid
				GameCanvas.midi = new MidiPlayer("/com/mid/menu.mid", "audio/midi", -1);
				GameCanvas.midi.play();
			}
			
			// 从nokia.ini文件加载"关于"和简介文本
			aboutText = DeviceConfig.load("/config/nokia.ini", 2).title + "\n" + GameConfig.aboutUs;		// 关于
			
			introText = DeviceConfig.load("/config/nokia.ini", 4).text;

			selectSprite = new Sprite2(ResourceLoader.loadImage(path, "menuSelect.png"), 0, 0, 0);
			
			// 进入菜单场景
			menuPhase = 0;
			topSprite	= new Sprite2(ResourceLoader.loadImage(path, "menuTop.png"), 0, 0, 0);
			bottomSprite= new Sprite2(ResourceLoader.loadImage(path, "menuBott.png"), 0, 0, 0);

			leftEdgeImage	= ResourceLoader.loadImage(path, "menuLeft.png");
			rightEdgeImage	= ResourceLoader.loadImage(path, "menuRight.png");
			

			// Rod centred horizontally on the top edge.
			rodSprite.setPosition((GameCanvas.screenWidth - rodSprite.getFrameWidth()) >> 1, 0);
		
			selectX = ((GameCanvas.screenWidth - selectSprite.getFrameWidth()) >> 1) - 4;
			menuTopY = GameCanvas.screenHeight - selectSprite.getFrameHeight() - 90;

			selectSprite.visible = false;
			
			// Top starts 25 px below menuTopY and bottom 15 px under top's lower edge;
			// handleMenuInput then moves them apart 4 px per update.
			topSprite.setPosition((GameCanvas.screenWidth - topSprite.getFrameWidth()) >> 1, menuTopY + 25);
			bottomSprite.setPosition((GameCanvas.screenWidth - bottomSprite.getFrameWidth()) >> 1, menuTopY + 40 + topSprite.getFrameHeight());
			
			itemsX = selectX + ((selectSprite.getFrameWidth() - itemSprite.getFrameWidth()) >> 1);
			itemsY = menuTopY + ((selectSprite.getFrameHeight() - itemSprite.getFrameHeight()) >> 1) + 4;
			
			menuItems = new Sprite2[5];
			
			// 五种菜单选项
			for (int i = 0; i < menuItems.length; i++) 
			{
				// All five items share one strip image, and itemCodes picks each one's row. The 2
				// px spacing set here is replaced by drawMainMenu, which positions the items every
				// frame.
				menuItems[i] = new Sprite2(itemSprite.image, 0, 6, 0);
				menuItems[i].frameY = itemCodes[i];
				menuItems[i].setPosition(itemsX, itemsY + i * (itemSprite.getFrameHeight() + 2));
				menuItems[i].visible = false;
			}
			itemSprite = null;
			
			// Index 1 is the second entry, continue, since handleMenuInput switches on menuIndex +
			// 1.
			menuIndex  = 1;										
			
			// menuCount is the largest reachable menuIndex, so 5 lets the selection reach index 5,
			// the link entry drawn as addMenuUrl text.
			if (GameConfig.addMenuUrl != null && !GameConfig.addMenuUrl.trim().equals("")) {
				menuCount = 5;		// 五种菜单选项
			}
			else {
				menuCount = 4;		// 四种菜单选项
			}
			
			ResourceLoader.clear();
			Runtime.getRuntime().gc();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return;
	}

	
	
	/**
	 * 每帧更新当前界面
	 */
	public final void update() 
	{
		// Any state not listed, -1 after a sub-screen closes, falls through to the menu, which
		// re-enables input each update.
		switch (screenState) 
		{
		/**   0 : intro , 1 : 故事  2 : 继续游戏 4 : 关于 5 : exit 6 : 弹出框 7 : 结局  **/
		case 0:
			updateIntro();
			return;
		case 7:
			closeEnding();
			return;
		case 6:
			handleDialog();
			return;
		case 1:
			enterGame();
			return;
		case 2:
			onContinueSelected();
			return;
		case 4:
			closeAbout();
			return;
		case 5:
			GameMIDlet.Exit = true;
			return;
		}
		GameCanvas.inputEnabled = true;
		this.handleMenuInput();
	}
	
	/**
	 * 结局画面：按键后回到主菜单
	 */
	private static void closeEnding() {
		if (GameCanvas.inputEnabled && GameCanvas.isPressed(131072)) {
			screenState = -1;
			textPanel.clear();
		}
	}

	/**
	 * 处理对话框的输入：切换 是/否，确认后开始新游戏或回到主菜单。
	 */
	private final void handleDialog()
	{
		// 仅显示提示的对话框，不接受输入
		if (dialogPending) 
		{
			// A notice-only dialog keeps input off on every update; render closes it.
			GameCanvas.inputEnabled = false;
			return;
		}
		// 切换 是/否
		if (GameCanvas.inputEnabled && GameCanvas.isPressed(16400)) {
			// Two different key masks both flip the choice, so either one toggles yes and no.
			dialogChoice = (!dialogChoice)?true:false;
			return;
		}
		if (GameCanvas.inputEnabled && GameCanvas.isPressed(32832)) {
			dialogChoice = (!dialogChoice)?true:false;
			return;
		}
		// 确认选择
		if (GameCanvas.inputEnabled && GameCanvas.isPressed(262176)) 
		{
			GameCanvas.inputEnabled = false;
			// Yes wipes the saved state and shows the intro text as the story screen; no returns
			// to the menu and keeps the data.
			if (dialogChoice) 
			{
				GameState.clearState();
				
				textPanel.clear();
				textPanel.setText(introText, GameMIDlet.font, 10, 10, 
						GameCanvas.screenWidth - 10, 
						GameCanvas.screenHeight - 30);
				
				screenState = 1;
			}
			else 
			{
				screenState = -1;
			}
			GameCanvas.inputEnabled = true;
		}
		
		return;
	}

	/**
	 * 绘制一个背景"边框"和一个菜单.
	 */
	private final void drawBackground(Graphics g) 
	{
		// panelHeight 是面板中的边框数目
		int panelHeight = (bottomSprite.posY - topSprite.posY) / 
				rightEdgeImage.getHeight() + 1;
		
		// 在 topImage 旁边画一个面板
		SceneLoader.drawPanel(g, topSprite.posX + 5, topSprite.posY + 10, 
				bottomSprite.getFrameWidth() - 15, bottomSprite.posY - topSprite.posY - 8);

		// 设置一个剪裁，画一个菜单区域
		g.setClip(topSprite.posX + 2, topSprite.posY + 10, bottomSprite.getFrameWidth() - 10, 
				bottomSprite.posY - topSprite.posY - 7);
		
		// One left and one right edge tile per step down the panel: 100 px between top and bottom
		// with 20 px tiles gives 100/20+1 = 6 rows, and the clip keeps them inside the panel.
		for (int edgeIndex = 0; edgeIndex < panelHeight; edgeIndex++) 
		{
			g.drawImage(leftEdgeImage, topSprite.posX + 2, topSprite.posY + edgeIndex * leftEdgeImage.getHeight(), 0);
			g.drawImage(rightEdgeImage, topSprite.posX + topSprite.getFrameWidth() - 13, topSprite.posY + edgeIndex * leftEdgeImage.getHeight(), 0);
		}

		GameCanvas.resetClip();
		
		return;
	}

	/** 显示当前的游戏屏幕. */
	public final void render(Graphics g) 
	{
		// 清除背景，显示出黑色
		GameCanvas.clearScreen(0x000000);

		// States 0, 1, 4 and 7 replace the menu entirely, while 6 draws the menu behind the
		// dialog.
		switch (screenState) {		
		// intro 场景
		case 0:
			drawPressAnyKey(g);
			return;
		// 展示背景故事
		case 1:
			drawStory(g);
			return;
		// 结局画面
		case 7:
			drawEnding(g);
			return;	
		case 6:
			drawMainMenu(g);
			if (dialogPending) {
				SceneLoader.drawDialog(g, dialogText, 
						(GameCanvas.screenWidth - 150) >> 1, 
						(GameCanvas.screenHeight - 50) >> 1, 150, 50, 
						true, true, false, false, dialogChoice);
				// This notice is closed from render, not update. Once GameCanvas.frameCount,
				// zeroed in onContinueSelected, passes 10, the menu returns.
				if (GameCanvas.frameCount > 10) {
					screenState = -1;
					dialogPending = false;
				}
			} else {
				SceneLoader.drawDialog(g, dialogText, 
						(GameCanvas.screenWidth - 150) >> 1, 
						(GameCanvas.screenHeight - 50) >> 1, 150, 50, 
						true, true, true, true, dialogChoice);		
			}	
			return;
		// 关于
		case 4:
			drawAboutScreen(g);
			return;			
		}
		
		this.drawMainMenu(g);
		
		return;
	}

	/**
	 * 绘制"请按任意键继续游戏"的提示和木杠样本
	 * 
	 * @param g
	 */
	private final void drawPressAnyKey(Graphics g) 
	{
		rodSprite.draw(g);
		
		if (introPhase == 3) 
		{
			// The prompt shows while the counter is 1 to 9 and is hidden from 10 to 17, where it
			// resets to 0: a 17-frame blink.
			pressKeyTimer++;
			
			if (pressKeyTimer < 10)
			{
				g.setFont(GameMIDlet.font);
				g.setColor(0xff0000);
				g.drawString("请按任意键继续游戏", 
						(GameCanvas.screenWidth - GameMIDlet.font.stringWidth("请按任意键继续游戏")) >> 1, 
						GameCanvas.screenHeight - GameMIDlet.font.getHeight() - 5, 0);
			}
			if (pressKeyTimer >= 17)
			{
				pressKeyTimer = 0;
			}
		}
		
		return;
	}
	
	/**
	 * 绘出"关于"文本
	 * 
	 * @param g
	 */
	private static void drawAboutScreen(Graphics g)
	{
		g.setColor(0xFFFFFF);

		// Text advances only while input is enabled; the 100 ms pace holds until textPanel.draw
		// reports it has finished.
		if (GameCanvas.inputEnabled) 
		{
			GameMIDlet.TIMER_PRE_FRAME = 100; 				// 要求的平均帧时间
			
			if (textPanel.draw(g, 0xFFFFFF)) {
				GameMIDlet.TIMER_PRE_FRAME = 25;
			}
		}
		
		g.drawString("返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
		
		return;
	}

	/** 故事画面：按键后进入游戏 **/
	private final void enterGame() {
		// resetState sets screenState to 0, so -1 must be assigned after it; the scene load is
		// then requested with input and updates left off.
		if (GameCanvas.inputEnabled &&
				GameCanvas.isPressed(131072)) 
		{
			GameCanvas.inputEnabled = false;
			GameCanvas.updateEnabled = false;
			resetState();
			screenState = -1;										
			GameCanvas.loadRequested = true;
			NavigationState.pageIndex = 1;
			GameCanvas.requestScene(6);
		}
	}

	/** 从 关于 -> 主菜单 **/
	private static void closeAbout() {
		// Input and updates are switched off and back on in the same call, so the return to the
		// menu takes effect on the next update.
		if (GameCanvas.inputEnabled && GameCanvas.isPressed(131072)) {
			GameCanvas.inputEnabled = false;
			GameCanvas.updateEnabled = false;
			screenState = -1;										// 主菜单
			GameCanvas.inputEnabled = true;
			GameCanvas.updateEnabled = true;
		}
	}

	/**
	 * 处理主菜单的输入
	 */
	private final void handleMenuInput() 
	{
		// 主菜单阶段（3）
		if (menuPhase == 3) 
		{
			// 执行菜单项目
			if (GameCanvas.isPressed(262176)) 
			{
				// Maps the zero-based menuIndex to case numbers: index 0 is new game, 1 continue,
				// 2 music, 3 about, 4 exit, 5 the extra link.
				switch (menuIndex + 1) 
				{
				case 1:
					// readProgress fills GameState.hasSaveData; an existing save triggers a
					// question before it is cleared, with yes preselected.
					GameState.readProgress();
					GameState.resetProgress();
					
					if (GameState.hasSaveData) {
						screenState = 6;
						dialogChoice = true;
						dialogText = "是否清空数据？";
						break;
					}
					
					// 新游戏
					textPanel.clear();
					textPanel.setText(introText, GameMIDlet.font, 10, 10, 
							GameCanvas.screenWidth - 10, 
							GameCanvas.screenHeight - 30);
					
					screenState = 1;
					
					break;
				case 2:
					GameState.readProgress();
					// State 2 is handled by onContinueSelected in update, which loads the save or
					// shows a notice.
					screenState = 2;
					break;
				case 3:
					// Returns rather than breaks, so screenState stays unchanged; drawMainMenu
					// shows the music item's on or off frame from this flag.
					GameMIDlet.audio = (GameMIDlet.audio)?false:true;
					if (GameMIDlet.audio) {
						MainMenuScreen.startMusic();
					} else {
						GameCanvas.midi.pause();
					}
					return;
				case 4:
					textPanel.clear();
					textPanel.setText(aboutText, GameMIDlet.font, 10, 10, 
							GameCanvas.screenWidth - 10, 
							GameCanvas.screenHeight - 30);
					screenState = 4;
					break;
				case 5:
					GameMIDlet.Exit = true;
					break;
				case 6:
					try {
						GameMIDlet.Exit = true;
						// Exit is flagged first, then platformRequest opens the configured link; a
						// failing request is only printed.
						GameMIDlet.CurGameMIDlet.platformRequest(GameConfig.addMenuLinkUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				return;
			}
			// 上移菜单
			if (GameCanvas.isPressed(20496)) {
				// Wraps both ways over 0..menuCount: with menuCount 4, up from 0 goes to 4 and
				// down from 4 goes to 0.
				if (menuIndex - 1 < 0) {
					menuIndex = menuCount;
				} else {
					menuIndex--;
				}
				return;
			}
			// 下移菜单
			if (GameCanvas.isPressed(41024)) {
				if (menuIndex + 1 > menuCount) {
					menuIndex = 0;
				} else {
					menuIndex++;
				}
				return;
			}
		} else if (topSprite != null) {										// menuTop image
			// 如果menuTop.posY 大于 menuTopY - 5, 相互向相反的方向移动
			if (topSprite.posY > menuTopY - 5) {
				// With the constructor's layout, top starts 30 px above the stop line menuTopY -
				// 5, so eight 4 px moves (from +25 to -7 relative to menuTopY) happen before the
				// next update shows the items and sets menuPhase 3.
				topSprite.move(0, -4);
				bottomSprite.move(0, 4);
			} else {
				this.selectSprite.visible = true;
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i].visible = true;
				}
				menuPhase = 3;
			}
		}
	}

	/**
	 * 选择"继续游戏"时触发
	 */
	private final void onContinueSelected() {
		// 如果有存储的游戏记录
		if (GameState.hasSaveData) {
			
			// resetState releases the player and sprites, and this screen is left right after
			// through requestScene.
			resetState();
			// resetProgress follows resetState; the saved progress was already read when continue
			// was chosen.
			GameState.resetProgress();
			
			// 请求立刻载入欲加载的画面
			GameCanvas.loadRequested = true;
			GameCanvas.requestScene(10002);
		} else {
			dialogText = "未开启游戏\n请选新战斗";
			screenState = 6;
			dialogPending = true;
			GameCanvas.frameCount = 0;
		}
	}

	/**
	 * 开启 bgm，必要时创建播放器
	 */
	private static void startMusic() {
		// The player is created only when none exists, as after resetState nulls it; input and
		// updates are paused while it starts.
		GameCanvas.inputEnabled = false;
		GameCanvas.updateEnabled = false;
		if (GameCanvas.midi == null) {
			GameCanvas.midi = new MidiPlayer("/com/mid/menu.mid", "audio/midi", -1);
		}
		GameCanvas.midi.play();
		GameCanvas.inputEnabled = true;
		GameCanvas.updateEnabled = true;
	}
	
	private static void drawStory(Graphics g) {
		g.setColor(0xFFFFFF);
		
		if (GameCanvas.inputEnabled) {
			GameMIDlet.TIMER_PRE_FRAME = 100; 				// 要求的平均帧时间
			
			if (textPanel.draw(g, 0xffffff)) {
				GameMIDlet.TIMER_PRE_FRAME = 25;
			}
		}
		
		// The skip label is only drawn; enterGame reads the key.
		g.drawString("跳过", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);

		return;
	}
	
	private static void drawEnding(Graphics g) {
		g.setColor(0xFFFFFF);
		// Unlike the story and about screens, the ending text prints even with input off, and
		// finishing it is what turns input on.
		if (textPanel.draw(g, 0xffffff)) {
			GameMIDlet.TIMER_PRE_FRAME = 25;
			GameCanvas.inputEnabled = true;
		}		
		g.drawString("返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
	}
	/**
	 * Renders the menu screen.
	 */
	private void drawMainMenu(Graphics g) 
	{
		rodSprite.draw(g);

		drawBackground(g);

		topSprite.draw(g);
		bottomSprite.draw(g);

		// 绘制高亮框
		if (menuIndex < 5) 
		{
			// Highlight y steps by item height plus 5: with 20 px items, index 2 sits at menuTopY
			// + 55.
			selectSprite.setPosition(selectX, menuTopY + (menuIndex == 5 ? 4 : menuIndex) * (menuItems[0].getFrameHeight() + 5) + 5);
			selectSprite.draw(g);
		}

		// 如果音频状态是允许的
		if (GameMIDlet.audio) {
			// The music entry's frame row follows the audio flag: 2 when on, 3 when off.
			menuItems[2].frameY = 2;
		} else {
			menuItems[2].frameY = 3;
		}
		
		// Items draw through a 50 px high window starting 20 px below itemsY, so only rows inside
		// that band are visible.
		g.setClip(itemsX, itemsY + 20, this.selectSprite.getFrameWidth(), 50);
		
		for (int i = 0; i < this.menuItems.length; i++)
		{
			// When the link entry is selected, the list shifts up one row pitch and item 0 is not
			// drawn.
			if (i!= 0||menuIndex != 5  )
			{		menuItems[i].setPosition(itemsX, 
					(menuIndex == 5 ? itemsY - (menuItems[0].getFrameHeight() + 5) : itemsY) + i * (menuItems[0].getFrameHeight() + 5)			
			);
			menuItems[i].draw(g);
			}
			if (menuIndex == 5) {
				// 附加菜单项的字体
				g.setFont(GameMIDlet.font);
				
				//设置字体颜色
				g.setColor(0x0000ff);
				selectSprite.setPosition(selectX, menuTopY + (menuIndex == 5 ? 4 : menuIndex) * (menuItems[0].getFrameHeight() + 6));
				selectSprite.draw(g);
				// The link entry is plain text from GameConfig rather than a sprite frame, drawn
				// in blue over the highlight.
				g.drawString(GameConfig.addMenuUrl, itemsX, itemsY+ 4 * (menuItems[0].getFrameHeight() + 4), 0);
			}
		}

		GameCanvas.resetClip();

		return;
	}

	/**
	 * 更新 Intro，处理用户输入
	 */
	private final void updateIntro() 
	{
		
		// The intro runs at 100 ms per frame; a key press moves to the menu state and sets
		// introPhase to 5.
		GameMIDlet.TIMER_PRE_FRAME = 100; 				 // 要求的平均帧时间
		introPhase = 3;
		
		// 检测是否是键盘输入
		if (GameCanvas.isPressed(-1)) {
			screenState = -1;
			introPhase = 5;
		}
	}

	/**
	 *  释放菜单资源并重置状态
	 */
	private void resetState() {
		
		GameMIDlet.TIMER_PRE_FRAME = 25; 				// 要求的平均帧时间
		
		// Input, updates and rendering are all switched off here and not switched back on; both
		// callers follow with a scene request.
		GameCanvas.inputEnabled = false;
		GameCanvas.updateEnabled = false;
		GameCanvas.renderEnabled = false;

		if (GameCanvas.midi != null) {
			GameCanvas.midi.close();
		}
		
		GameCanvas.midi = null;

		dialogText = null;

		itemSprite = null;
		rodSprite = null;
		itemCodes = null;
		// Returning to 0 means a later MainMenuScreen opens at the intro; enterGame overrides it
		// with -1 right after.
		screenState = 0;
		
		menuIndex = 0;
		if (textPanel != null) {
			textPanel.clear();
		}
		
		Runtime.getRuntime().gc();
		
		return;
	}
}

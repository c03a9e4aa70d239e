package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * The briefing before a level (scene 6). The right soft key or the centre key goes on to the shop,
 * which WelcomeScreen has built in GameCanvas.armSelectScreen.
 */
public final class NavigationState implements GameScreen {
    /** 1 a new game, 2 a level has just been won. */
    public static int pageIndex;
    private static final String[] BRIEFINGS = {
        "敌军先头部队正在逼近前线基地。驾驶机甲出击，击退敌机编队，摧毁敌军指挥机。",
        "敌军在峡谷中集结了重型战机。突破防线，摧毁敌军的空中堡垒。",
        "敌军的主力舰队已经出现。消灭护航编队，击毁敌军旗舰。",
        "这是最后的决战。攻入敌军要塞，摧毁敌军的终极兵器。"
    };

    public void open() {
        MainMenuScreen.textPanel.clear();
        MainMenuScreen.textPanel.setText(BRIEFINGS[GameState.level - 1], GameMIDlet.font, 10, 40,
                GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 30);
    }

    public void update() {
        if (GameCanvas.isPressed(131072 | 262144)) GameCanvas.showArmSelect();
    }

    public void render(Graphics g) {
        GameCanvas.clearScreen(0);
        g.setFont(GameMIDlet.font);
        g.setColor(0xFFFF66);
        g.drawString((pageIndex == 2 ? "任务完成！" : "") + "第" + GameState.level + "关 任务简报",
                GameCanvas.screenWidth >> 1, 12, Graphics.TOP | Graphics.HCENTER);
        MainMenuScreen.textPanel.draw(g, 0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.drawString("确定", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }
}

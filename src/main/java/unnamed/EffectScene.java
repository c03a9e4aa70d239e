package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * The activation offer. 是 sends the purchase SMS through SmsSender; its result is reported to
 * onResult and shown until a key is pressed, then the previous screen comes back.
 */
public final class EffectScene implements GameScreen {
    /** 0 offer, 1 sending, 2 result shown. */
    private int state;
    private int effect;
    private final TextPanel text = new TextPanel();

    /** effect is the purchase code of GameConfig.buildSmsText: 1 activates the game. */
    public void setEffect(int effectId) {
        effect = effectId;
        state = 0;
        show(GameConfig.smsMsg);
    }

    public void update() {
        if (state == 0 && GameCanvas.isPressed(65536)) {
            state = 1;
            show("正在发送短信……");
            SmsSender sender = new SmsSender(GameConfig.buildSmsText((byte) effect), GameConfig.smsPhoneNum);
            sender.listener = this;
            sender.sendAndNotify(effect);
        } else if (state == 0 && GameCanvas.isPressed(131072) || state == 2 && GameCanvas.isPressed(-1)) {
            GameCanvas.restoreEffectScreen();
        }
    }

    /** Called by SmsSender's thread. */
    public void onResult(boolean sent, int key) {
        if (sent) {
            GameState.stageReady = true;
            GameState.save();
            show("激活成功！\n游戏已全部开启");
        } else {
            show("短信发送失败！\n游戏未激活");
        }
        state = 2;
    }

    private void show(String message) {
        text.setText(message, GameMIDlet.font, 15, 40, GameCanvas.screenWidth - 15, 240);
    }

    public void render(Graphics g) {
        GameCanvas.clearScreen(0);
        text.draw(g, 0xFFFFFF);
        g.setFont(GameMIDlet.font);
        g.setColor(0xFFFFFF);
        if (state == 0) {
            g.drawString("是", 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (state == 2) {
            g.drawString("返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}

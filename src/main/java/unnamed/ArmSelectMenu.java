/*
 * Runs the equipment shop screen, where the player buys or equips a weapon, buys or upgrades
 * armor, buys or equips an auxiliary item, repairs, or starts the battle, paying out of
 * GameState.money. The constructor loads images and then derives every position from their sizes.
 * update drives a small state machine of menu, ask, answer, apply and result, and render draws the
 * tiled background, the menu column, the item preview and any popup on top. Menu rows 0 to 4 hold
 * weapons, armor, aux items, repair and start; GameState.owned, equipped, weaponType, auxItem and
 * armorLevel record what the player has. Leaving goes through release, which saves GameState and
 * drops every image before another scene is requested.
 */
package unnamed;

import com.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ArmSelectMenu implements GameConstants, GameScreen {
    /**
     * loadImages must run before layoutComponents, which reads the loaded images' sizes. A started
     * game reloads its saved state before prepare. The frame timer is 25 while loading and 20 once
     * the screen is built.
     */
    public ArmSelectMenu() {
        loadImages();
        if (GameState.gameStarted) {
            GameState.load();
        }
        GameState.prepare();
        moneyText = "金额：" + GameState.money;

        GameMIDlet.TIMER_PRE_FRAME = 20;
        layoutComponents();
        GameCanvas.renderEnabled = true;
        Runtime.getRuntime().gc();
    }

    /**
     * Every position comes from image and screen sizes, so this must follow loadImages. arm.png
     * and armMenuString.png are strips of five stacked frames, so one frame's height is the total
     * divided by 5.
     */
    private final void layoutComponents() {
        viewWidth = armImage.getWidth();
        viewHeight = armImage.getHeight() / 5;
        tileWidth = lineImage.getWidth();
        tileHeight = lineImage.getHeight();
        lineSpacing = menuButtonImage.getHeight();
        frame2Width = frame2Image.getWidth();
        leftX = GameCanvas.screenWidth - menuTopFrameImage.getWidth() - 2;
        rightX = leftX - menuLeftFrameImage.getWidth();
        frameY = SceneLoader.contentTop + menuLeftFrameImage.getHeight() + frame1Image.getHeight() - 13;
        // Subtraction binds tighter than >>, so the bracketed term is half the width difference,
        // which centres the button in the top frame before the -3 nudge. For example, a 60-wide
        // frame and a 40-wide button give (60 - 40) >> 1 = 10.
        slotX = GameCanvas.screenWidth - menuTopFrameImage.getWidth() + (menuTopFrameImage.getWidth() - menuButtonImage.getWidth() >> 1) - 3;
        slotY = SceneLoader.contentTop + menuTopFrameImage.getHeight();
        // One spare column and two spare rows round the tile counts up; the clip in
        // paintBackground trims the grid back to the frame area.
        tileCols = (frame1Image.getWidth() + 15) / lineImage.getWidth() + 1;
        tileRows = menuLeftFrameImage.getHeight() / lineImage.getHeight() + 2;
        // Used by refresh as the y of the shared panel, 8 pixels below the frames.
        clipBottomY = frameY + 8;
        armMenuWidth = armMenuStringImage.getWidth();
        armMenuRowHeight = armMenuStringImage.getHeight() / 5;
        iconX = slotX + (menuButtonImage.getWidth() - armMenuStringImage.getWidth() >> 1);
        iconY = slotY + (menuButtonImage.getHeight() - armMenuStringImage.getHeight() >> 1) + 22;
        rowGap = 6;
        indexX = slotX + (menuButtonImage.getWidth() - menuIndexImage.getWidth() >> 1);
        // Shared baseline for both arrows and the item preview: three button rows below the menu
        // top, raised 10 pixels.
        listBaseY = slotY + 3 * lineSpacing - 10;
        // Sprite 1 is the mirrored arrow and sits at the left edge. Sprite 0 sits just left of the
        // side frame.
        nextButtons[1].setPosition(5, listBaseY);
        nextButtons[0].setPosition(rightX - nextButtons[0].getWidth() - 2, listBaseY);
        titleY = SceneLoader.contentTop + 8;
        textAreaWidth = frame1Image.getWidth();
        // Twice a tile height minus 4, used to place dialogs below the title.
        dialogHeight = (lineImage.getHeight() << 1) - 4;
        dialogX = 5;
    }

    /**
     * Loads every image and builds the text tables. The two arrow sprites each load the file, so
     * each keeps its own position and transform.
     */
    private final void loadImages() {
        GameMIDlet.TIMER_PRE_FRAME = 25;
        titleImage = ResourceLoader.loadImage("/res/selectEco/arm/title.png");
        menuTopFrameImage = ResourceLoader.loadImage("/res/selectEco/arm/menuFrame_Top.png");
        menuLeftFrameImage = ResourceLoader.loadImage("/res/selectEco/arm/menuFrame_Left.png");
        frame1Image = ResourceLoader.loadImage("/res/selectEco/arm/kuang1.png");
        frame2Image = ResourceLoader.loadImage("/res/selectEco/arm/kuang2.png");
        armImage = ResourceLoader.loadImage("/res/selectEco/arm/arm.png");
        lineImage = ResourceLoader.loadImage("/res/selectEco/arm/xunxian.png");
        menuButtonImage = ResourceLoader.loadImage("/res/selectEco/arm/armMenuButton.png");
        armMenuStringImage = ResourceLoader.loadImage("/res/selectEco/arm/armMenuString.png");
        menuIndexImage = ResourceLoader.loadImage("/res/selectEco/arm/menuIndex.png");
        nextButtons = new Sprite[2];
        nextButtons[0] = new Sprite(ResourceLoader.loadImage("/res/selectEco/arm/nextButton.png"));
        nextButtons[1] = new Sprite(ResourceLoader.loadImage("/res/selectEco/arm/nextButton.png"));
        // The mirror turns the second arrow to face the other way.
        nextButtons[1].setTransform(Sprite.TRANS_MIRROR);
        auxImage = ResourceLoader.loadImage("/res/selectEco/arm/fuzhu.png");
        armorImage = ResourceLoader.loadImage("/res/selectEco/arm/hujia.png");
        infoText = "已装备";
        // Measured now so that the first paint can centre infoText before any updateDescription
        // runs.
        textWidth = GameMIDlet.font.stringWidth(infoText);
        currentImage = armImage;
        // Indexed by selectedItem 0 to 3 in the weapon row.
        weaponDescriptions = new String[4];
        weaponDescriptions[0] = "速射炮：地球联邦机甲常用的制式武器，单发射击，杀伤力一般 ";
        weaponDescriptions[1] = "电磁炮：联邦装备最普遍的武器，对单体杀伤力较强。 ";
        weaponDescriptions[2] = "集束火箭炮：速度快，范围广，适合打击快速移动目标。 ";
        weaponDescriptions[3] = "集束电磁炮：联邦秘密武器，速度快，威力大，对单体攻击时，击中及毁灭 ";
        // Indexed by selectedItem - 5, because the aux items are numbered 5 and 6.
        auxDescriptions = new String[2];
        auxDescriptions[0] = "跟踪导弹：能在雷达范围内自动搜索威胁最大的敌机，并跟踪攻击。 ";
        auxDescriptions[1] = "能量护盾，安装在机甲左臂，能自动抵挡子弹，但使用后须充电4秒才能恢复";
        // Indexed by armorLevel capped at 2, so it always describes the next level to buy, or the
        // last one.
        armorDescriptions = new String[3];
        armorDescriptions[0] = "自动反应装甲I级：护甲加厚50CM，能有效抵挡单兵10次攻击。";
        armorDescriptions[1] = "自动反应装甲II级：护甲加厚80CM，能有效抵挡单兵15次攻击。";
        armorDescriptions[2] = "自动反应装甲III级：护甲加厚100CM，能有效抵挡单兵20次攻击。";
        // Indexed by dialogIndex. Entries 0, 1, 6 and 9 are questions that wait for an answer.
        // Entries 2, 3, 4, 5, 7 and 8 are timed messages that paintContent closes.
        dialogMessages = new String[]{
                "是否购买？",
                "是否升级？",
                "成功购买！",
                "成功升级！",
                "金额不足！",
                "已装备！",
                "是否装备！",
                "已最高级！",
                "已修复！",
                "是否修复?"
        };
    }

    /**
     * Runs in state 1 and picks the question: repair (9), upgrade (1) for armor owned at some
     * level, buy (0) when the item isn't owned, otherwise equip (6). Each question path opens the
     * popup with yes highlighted and moves to state 2.
     */
    private final void handleBuyOrUpgrade() {
        if (selectedRow == 3) {
            // There is nothing to repair when life is at 100 and armor is either not owned or at
            // its level's maximum, column 0 of ARMOR_TABLE. If owned[4] isn't 1, the lookup is
            // skipped, so armorLevel 0 never reads row -1. Message 8 then shows as a timed message
            // instead of a question.
            if (GameState.hp >= 100 && (GameState.owned[4] != 1 || GameState.armor
                    >= ARMOR_TABLE[GameState.armorLevel - 1][0])) {
                popupActive = true;
                GameCanvas.frameCount = 0;
                dialogIndex = 8;
                state = 5;
                return;
            }
            dialogIndex = 9;
        } else if (selectedRow == 1 && GameState.armorLevel > 0) {
            dialogIndex = 1;
        } else if (GameState.owned[selectedRow == 1 ? 4 : selectedItem] != 1) dialogIndex = 0;
        else dialogIndex = 6;
        popupActive = true;
        yesNoChoice = true;
        state = 2;
    }

    /**
     * Either of the first two key masks flips yes/no. The confirm mask moves to state 3 (apply) on
     * yes and to state 4 (cancel) on no. Each branch returns, so only one press is handled per
     * frame.
     */
    private final void handleDialogInput() {
        if (GameCanvas.inputEnabled && GameCanvas.isPressed(16400)) {
            yesNoChoice = !yesNoChoice;
            return;
        }
        if (GameCanvas.inputEnabled && GameCanvas.isPressed(32832)) {
            yesNoChoice = !yesNoChoice;
            return;
        }
        if (GameCanvas.inputEnabled && GameCanvas.isPressed(262176)) {
            if (yesNoChoice) {
                state = 3;
                return;
            }else state = 4;
        }
    }

    /**
     * Runs in state 5. While a popup is still up it does nothing, so paintContent's timer closes
     * the popup and returns to state 6. Without a popup it shows why select asked nothing: armor
     * at level 3 gives message 7, and an already equipped weapon or aux item gives message 5.
     * updateEnabled goes off until paintContent turns it back on when the message times out.
     */
    private final void checkPurchaseDone() {
        if (!popupActive && selectedRow != 3) {
            if (selectedRow == 1) {
                if (GameState.armorLevel == 3) {
                    dialogIndex = 7;
                    GameCanvas.frameCount = 0;
                    popupActive = true;
                    GameCanvas.updateEnabled = false;
                    return;
                }
            } else if (GameState.equipped[selectedRow == 2 ? selectedItem - 1 : selectedItem] == 1) {
                dialogIndex = 5;
                GameCanvas.frameCount = 0;
                popupActive = true;
                GameCanvas.updateEnabled = false;
            }
        }
    }

    /**
     * Reloads saved state, rebuilds the money line, places the shared panel at clipBottomY and
     * fills the text panel with the first weapon's text. The text sits 10 pixels inside the
     * panel's top-left corner and 15 inside its right and bottom edges.
     */
    public final synchronized void refresh() {
        GameState.load();
        moneyText = "金额：" + GameState.money;
        SceneLoader.panel.setAction(1);
        SceneLoader.panel.setPosition(0, clipBottomY);
        MainMenuScreen.textPanel.setText(weaponDescriptions[0], GameMIDlet.font, SceneLoader.panel.left + 10, SceneLoader.panel.top + 10, SceneLoader.panel.left + SceneLoader.panel.getWidth() - 15, SceneLoader.panel.top + SceneLoader.panel.getHeight() - 15);
    }

    // state: 1 ask, 2 dialog input, 3 confirmed, 4 cancelled, 5 result shown, 6 menu
    public final void update() {
        switch (state) {
            case 6:
                updateMenu();
                break;
            case 1:
                handleBuyOrUpgrade();
                break;
            case 2:
                handleDialogInput();
                break;
            case 3:
                handlePurchase();
                // handlePurchase has already put the outcome message in dialogIndex, so the result
                // state follows directly.
                state = 5;
                break;
            case 4:
                // A cancelled question closes the popup and returns straight to the menu with no
                // message.
                popupActive = false;
                state = 6;
                break;
            case 5:
                checkPurchaseDone();
                break;
        }
    }


    /**
     * Input, update and render are switched off while a select press is handled, and switched back
     * on at the end of that branch.
     */
    private final void handleSelect() {
        if (GameCanvas.inputEnabled && GameCanvas.isPressed(327712)) {
            GameCanvas.inputEnabled = false;
            GameCanvas.updateEnabled = false;
            GameCanvas.renderEnabled = false;
            // Goes straight to state 5, with no question, for an already equipped weapon or aux
            // item and for armor at level 3 or more. Row 4 leaves the screen. Everything else,
            // repair included, goes to state 1 to ask. For example, row 1 with armorLevel 2 fails
            // the last test and asks to upgrade.
            if (selectedRow != 3 && (GameState.equipped[selectedRow == 2 ? selectedItem - 1 : selectedItem] == 1 || (selectedRow == 4) || (selectedRow == 1)) && (selectedRow != 1 || GameState.armorLevel >= 3)) {
                if (selectedRow == 4) {
                    GameCanvas.inputEnabled = false;
                    GameCanvas.updateEnabled = false;
                    GameCanvas.renderEnabled = false;
                    // A fresh game is released, marked started and saved before scene 10003 is
                    // requested.
                    if (!GameState.gameStarted) {
                        GameCanvas.updateEnabled = true;
                        release();
                        GameState.gameStarted = true;
                        GameState.save();
                        GameCanvas.requestScene(10003);
                    } else if (!GameState.stageReady) {
                        GameCanvas.inputEnabled = false;
                        GameCanvas.renderEnabled = false;
                        GameCanvas.updateEnabled = false;
                        // Returns before the re-enable at the end. The activation screen shown
                        // here turns input, update and render back on when it closes.
                        GameCanvas.showEffect(1);
                        return;
                    } else {
                        GameCanvas.updateEnabled = true;
                        // A started game whose stage is ready clears newStage before the same
                        // scene request.
                        GameState.newStage = false;
                        release();
                        GameCanvas.requestScene(10003);
                    }
                }else state = 5;
            }else state = 1;
            GameCanvas.updateEnabled = true;
            GameCanvas.inputEnabled = true;
            GameCanvas.renderEnabled = true;
        } else if (GameCanvas.inputEnabled && GameCanvas.isPressed(131072)) {
            GameCanvas.inputEnabled = false;
            GameCanvas.updateEnabled = false;
            GameCanvas.renderEnabled = false;
            if (!GameState.gameStarted) {
                release();
                GameState.clearState();
            } else {
                release();
            }
            GameCanvas.updateEnabled = true;
            MainMenuScreen.screenState = -1;
            GameCanvas.requestScene(2);
        }
    }

    /**
     * Steps selectedItem within the current row. The last index is 3 for weapons and 6 for aux
     * items. Other rows pass 0, so their item stays 0.
     */
    private final void handleScroll() {
        if (GameCanvas.inputEnabled && GameCanvas.isPressed(32768)) {
            GameCanvas.inputEnabled = false;
            GameCanvas.updateEnabled = false;
            moveSelection(selectedRow == 0 ? 3 : (selectedRow == 2) ? 6 : 0, true);
            GameCanvas.updateEnabled = true;
            GameCanvas.inputEnabled = true;
        }

        if (GameCanvas.inputEnabled && GameCanvas.isPressed(16384)) {
            GameCanvas.inputEnabled = false;
            GameCanvas.updateEnabled = false;
            moveSelection(selectedRow == 0 ? 3 : (selectedRow == 2) ? 6 : 0, false);
            GameCanvas.updateEnabled = true;
            GameCanvas.inputEnabled = true;
        }
    }

    /**
     * Wraps at both ends; the first index is 5 in row 2 and 0 otherwise. In row 2, forward from 6
     * gives 7 > 6 and wraps to 5, and backward from 5 gives 4 < 5 and wraps to 6. The status and
     * description refresh without a row reset.
     */
    private final void moveSelection(int last, boolean forward) {
        if (forward) {
            if (selectedItem + 1 > last) selectedItem = (selectedRow == 2) ? 5 : 0;
            else selectedItem += 1;
            updateDescription(false);
            return;
        }
        if (selectedItem - 1 < ((selectedRow == 2) ? 5 : 0)) selectedItem = last;
        else selectedItem -= 1;

        updateDescription(false);
    }

    /**
     * Moves between the five rows with wrap-around, 0 up to 4 and 4 down to 0.
     * updateDescription(true) resets the item and the preview for the new row.
     */
    private final void handleNavigation() {
        if (GameCanvas.inputEnabled && GameCanvas.isPressed(4096)) {
            GameCanvas.inputEnabled = false;
            GameCanvas.updateEnabled = false;
            GameCanvas.renderEnabled = false;
            if (selectedRow - 1 < 0) selectedRow = 4;
            else selectedRow -= 1;

            updateDescription(true);
            GameCanvas.updateEnabled = true;
            GameCanvas.inputEnabled = true;
            GameCanvas.renderEnabled = true;
        }else if (GameCanvas.inputEnabled && GameCanvas.isPressed(8192)) {
            GameCanvas.inputEnabled = false;
            GameCanvas.updateEnabled = false;
            if (selectedRow + 1 > 4) selectedRow = 0;
            else selectedRow += 1;

            updateDescription(true);
            GameCanvas.updateEnabled = true;
            GameCanvas.inputEnabled = true;
        }
    }

    /**
     * In state 6 select is checked every frame. Navigation and scrolling run only while no popup
     * is up.
     */
    private final void updateMenu() {
        handleSelect();
        if (!popupActive) {
            handleNavigation();
            if (selectedRow != 4 || selectedRow != 3 || selectedRow != 1) {
                handleScroll();
            }
        }
    }

    /**
     * reset is true only on a row change. It then sets selectedItem to the row's first item and
     * swaps in the row's preview image at one frame's size. Each call rebuilds infoText (status or
     * price) and the text panel.
     */
    private final void updateDescription(boolean reset) {
        switch (selectedRow) {
            case 0:
                if (reset) {
                    selectedItem = 0;
                    currentImage = null;
                    currentImage = armImage;
                    viewWidth = armImage.getWidth();
                    viewHeight = armImage.getHeight() / 5;
                }
                infoText = null;
                // Owned and equipped shows as equipped, owned only shows as owned, and anything
                // else shows its price from column 1 of WEAPON_TABLE.
                if (GameState.owned[selectedItem] == 1) {
                    if (GameState.equipped[selectedItem] == 1) {
                        infoText = "已装备";
                    } else {
                        infoText = "已拥有";
                    }
                } else
                    infoText = "价格：" + WEAPON_TABLE[selectedItem][1];
                textWidth = GameMIDlet.font.stringWidth(infoText);
                setDescription(weaponDescriptions[selectedItem], infoText);
                break;
            case 1:
                if (reset) {
                    selectedItem = 0;
                    currentImage = null;
                    currentImage = armorImage;
                    infoText = null;
                    viewWidth = armorImage.getWidth();
                    viewHeight = armorImage.getHeight();
                }
                // The armor row shows the next level to buy, with the index capped at 2 at level
                // 3. For example, armorLevel 1 shows the price in ARMOR_TABLE[1] and
                // armorDescriptions[1].
                if (GameState.owned[4] == 1 && GameState.armorLevel == 3) {
                    infoText = "顶级";
                } else
                    infoText = "价格：" + ARMOR_TABLE[GameState.armorLevel == 3 ? 2 : GameState.armorLevel][1];

                setDescription(armorDescriptions[GameState.armorLevel == 3 ? 2 : GameState.armorLevel], infoText);
                break;
            case 2:
                if (reset) {
                    selectedItem = 5;
                    currentImage = null;
                    currentImage = auxImage;
                    viewWidth = auxImage.getWidth();
                    viewHeight = auxImage.getHeight() / 2;
                }
                infoText = null;
                // owned uses the item number (5 or 6) but equipped uses one less (4 or 5),
                // matching how handlePurchase stores aux items.
                if (GameState.owned[selectedItem] == 1) {
                    if (GameState.equipped[selectedItem - 1] == 1) {
                        infoText = "已装备";
                    } else {
                        infoText = "已拥有";
                    }
                } else
                    infoText = "价格：" + AUX_TABLE[selectedItem - 5][1];

                setDescription(auxDescriptions[selectedItem - 5], infoText);
                break;
            case 3:
                // Repair and start have no item choice and no status line; passing null to
                // setDescription clears infoText.
                selectedItem = 0;
                setDescription("每次战斗前最好先修复上次战斗损坏部分，能让你的护甲和生命恢复100%", null);
                break;

            case 4:
                selectedItem = 0;
                setDescription("慎重选择各种装备，这是完成任务的关键，然后按“确定”开始战斗", null);
                break;
        }
    }

    /**
     * Applies a confirmed yes for the current row. An item that isn't owned is bought through
     * tryBuy; an owned but unequipped one is equipped; repair goes to repair(). Input stays off
     * here, and paintContent turns it back on when the result message times out.
     */
    private final void handlePurchase() {
        GameCanvas.inputEnabled = false;
        int n;
        if (selectedRow == 0) {
            if (GameState.owned[selectedItem] != 1 && dialogIndex != 4) {
                n = GameState.weaponType - 1;
                // The equipped weapon's slot is cleared here and restored below if the purchase
                // fails. With no weapon equipped (weaponType 0, n -1) no slot is touched.
                if (n >= 0) GameState.equipped[n] = 0;
                // tryBuy returns column 0 of the table row, or 0 on failure. The result becomes
                // weaponType, a 1-based id, so equipped and owned are indexed by weaponType - 1.
                int result = tryBuy((GameState.money >= WEAPON_TABLE[selectedItem][1]), WEAPON_TABLE[selectedItem], false);

                if (result != 0) {
                    GameState.weaponType = result;
                    dialogIndex = 2;
                    GameState.equipped[GameState.weaponType - 1] = 1;
                    GameState.owned[GameState.weaponType - 1] = 1;
                    updateDescription(false);
                } else if (n >= 0) GameState.equipped[n] = 1;
            }else if (GameState.equipped[selectedItem] == 0) {
                    dialogIndex = 5;
                    GameState.equipped[GameState.weaponType - 1] = 0;
                    GameState.equipped[selectedItem] = 1;
                    GameState.weaponType = selectedItem + 1;
                    GameCanvas.frameCount = 0;
                    popupActive = true;
                    state = 5;
                    updateDescription(false);
                }
        }else if (selectedRow == 1) {
                // First armor purchase: the result is the armor value from column 0 of
                // ARMOR_TABLE[0]. Success raises armorLevel to 1 and marks owned[4].
                if (GameState.owned[4] != 1 && dialogIndex != 4 && GameState.armorLevel == 0) {
                    n = tryBuy((GameState.money >= ARMOR_TABLE[GameState.armorLevel][1]), ARMOR_TABLE[GameState.armorLevel], false);
                    if (n != 0) {
                        GameState.armor = n;
                        if (GameState.armor > 0) {
                            GameState.armorLevel++;
                            GameState.owned[4] = 1;
                            dialogIndex = 2;
                        }
                    }
                } else if (GameState.armorLevel > 0) {
                    // Upgrade: because levels are 1-based and rows 0-based, the row at the current
                    // armorLevel is the next level. With the third argument true, tryBuy selects
                    // message 3 on success. On failure message 4 stays and the level is kept.
                    n = tryBuy((GameState.money >= ARMOR_TABLE[GameState.armorLevel][1]), ARMOR_TABLE[GameState.armorLevel], true);
                    if (n != 0) {
                        GameState.armor = n;
                        if (GameState.armor > 0 && dialogIndex != 4) {
                            GameState.armorLevel++;
                            GameCanvas.frameCount = 0;
                        }
                    }
                }
                // Shows the new level's price and description, or the capped last ones.
                updateDescription(false);
            }else if (selectedRow == 2) {
                    if (GameState.owned[selectedItem] != 1 && dialogIndex != 4) {
                        // auxItem 0 means none is equipped. The restore after a failed
                        // purchase is therefore only done when one was.
                        n = GameState.auxItem == 0 ? selectedItem - 1 : GameState.auxItem - 1;

                        GameState.equipped[n] = 0;
                        // The aux price and id come from AUX_TABLE[selectedItem - 5]. The id
                        // becomes auxItem, and equipped[auxItem - 1] and owned[auxItem] are set,
                        // the slots updateDescription reads.
                        int result = tryBuy((GameState.money >= AUX_TABLE[selectedItem - 5][1]), AUX_TABLE[selectedItem - 5], false);
                        if (result != 0) {
                            GameState.auxItem = result;
                            dialogIndex = 2;
                            GameState.equipped[GameState.auxItem - 1] = 1;
                            GameState.owned[GameState.auxItem] = 1;
                            updateDescription(false);
                        } else if (GameState.auxItem != 0) GameState.equipped[n] = 1;
                    }else if (GameState.equipped[selectedItem - 1] == 0) {
                            dialogIndex = 5;
                            GameState.equipped[GameState.auxItem - 1] = 0;
                            GameState.equipped[selectedItem - 1] = 1;
                            GameState.auxItem = selectedItem;
                            GameCanvas.frameCount = 0;
                            popupActive = true;
                            state = 5;
                            updateDescription(false);
                        }
                }else if (selectedRow == 3) repair();
    }

    /**
     * info may be null, which hides the status line in paintContent; textWidth is only remeasured
     * for text that isn't null. The panel is cleared and refilled inside the same margins as
     * refresh.
     */
    private final void setDescription(String description, String info) {
        infoText = info;
        if (infoText != null) textWidth = GameMIDlet.font.stringWidth(infoText);
        MainMenuScreen.textPanel.clear();
        MainMenuScreen.textPanel.setText(description, GameMIDlet.font, SceneLoader.panel.left + 10, SceneLoader.panel.top + 10, SceneLoader.panel.left + SceneLoader.panel.getWidth() - 15, SceneLoader.panel.top + SceneLoader.panel.getHeight() - 15);
    }

    // Repair: restores life to 100 and armor to the current level's maximum
    private final void repair() {
        // The cost is twice the missing life plus missing armor. Shift binds looser than + and -,
        // so the whole difference is doubled. For example, armorLevel 0, hp 60 and armor 0 give
        // (100 + 0 - 60) << 1 = 80.
        int cost = 100 + (GameState.armorLevel == 0 ? 0 : ARMOR_TABLE[GameState.armorLevel - 1][0]) - (GameState.armor + GameState.hp) << 1;
        if (GameState.money >= cost) {
            GameState.money -= cost;
            moneyText = "金额：" + GameState.money;
            GameState.hp = 100;
            if (GameState.armorLevel > 0) GameState.armor = ARMOR_TABLE[GameState.armorLevel - 1][0];
            dialogIndex = 8;
            GameCanvas.frameCount = 0;
            popupActive = true;
        } else {
            // Without enough money nothing is restored, and message 4 shows as a timed popup.
            dialogIndex = 4;
            GameCanvas.frameCount = 0;
            popupActive = true;
        }
    }

    /**
     * canBuy is the caller's money check. On success this deducts price[1], rebuilds the money
     * line and returns price[0]. Otherwise it picks message 4 and returns 0, which every caller
     * treats as failure.
     */
    private final int tryBuy(boolean canBuy, int[] price, boolean showProgress) {
        if (canBuy) {
            if (showProgress) dialogIndex = 3;
            GameState.money -= price[1];
            moneyText = "金额：" + GameState.money;
            // Resetting frameCount restarts the timer that closes the timed message in
            // paintContent.
            GameCanvas.frameCount = 0;
            return price[0];
        }
        dialogIndex = 4;
        GameCanvas.frameCount = 0;
        return 0;
    }

    /**
     * The background is drawn here only without a popup; with one, paintContent draws it first so
     * the dialog lands on top. The start row draws nothing more. offset is the frame within the
     * preview strip, so aux items 5 and 6 become frames 0 and 1, and the armor preview is lifted 4
     * pixels.
     */
    public final void render(Graphics graphics) {
        if (!popupActive) {
            paintBackground(graphics);
        }
        if (selectedRow != 4) {
            paintContent(graphics, popupActive, selectedRow == 2 ? selectedItem - 5 : selectedItem, selectedRow == 1 ? -4 : 0);
        }
    }

    private final void paintBackground(Graphics graphics) {
        GameCanvas.clearScreen(0);
        // Recomputed on every paint because viewWidth and textWidth change with the selection.
        // Each value places its item after the left arrow, shifted by half of what is left of the
        // arrows' x distance after the item's width.
        textLeftX = nextButtons[1].getX() + nextButtons[1].getWidth() + (nextButtons[0].getX() - nextButtons[1].getX() - viewWidth >> 1) - 3;
        textX = nextButtons[1].getX() + nextButtons[1].getWidth() + (nextButtons[0].getX() - nextButtons[1].getX() - textWidth >> 1) - 5;
        // Tiles step one pixel less than their size, so neighbours overlap by a pixel, and the
        // clip trims the grid to the frame area.
        graphics.setClip(2, SceneLoader.contentTop - 5, tileCols * tileWidth - 15, tileRows * tileHeight - 10);
        for (int i = 0; i < tileRows; i++) {
            for (int m = 0; m < tileCols; m++) {
                graphics.drawImage(lineImage, 0 + m * (tileWidth - 1), (SceneLoader.contentTop - 5 + i * (tileHeight - 1)), Graphics.TOP | Graphics.LEFT);
            }
        }
        GameCanvas.resetClip();
        SceneLoader.drawTitle(graphics, titleImage, true);
        graphics.drawImage(menuTopFrameImage, leftX, SceneLoader.contentTop, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuLeftFrameImage, rightX, SceneLoader.contentTop + 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(frame1Image, 2, frameY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(frame2Image, GameCanvas.screenWidth - frame2Width, frameY + 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            graphics.drawImage(menuButtonImage, slotX, slotY + i * lineSpacing, Graphics.TOP | Graphics.LEFT);
        }
        // The marker follows selectedRow with the same pitch, label height plus rowGap, as the
        // labels drawn below.
        graphics.drawImage(menuIndexImage, indexX + 2, iconY + selectedRow * (armMenuRowHeight + rowGap) - 2, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 5; i++) {
            // Each label is row i of the five-row strip, cut out by drawClipped.
            ResourceLoader.drawClipped(graphics, armMenuStringImage, iconX, iconY + i * (armMenuRowHeight + rowGap), armMenuWidth, armMenuRowHeight, 0, i * armMenuRowHeight, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Arrows are drawn only for rows that scroll: weapons, armor and aux.
        if (selectedRow != 4 && selectedRow != 3) {
            nextButtons[0].paint(graphics);
            nextButtons[1].paint(graphics);
        }
        SceneLoader.drawPanel(graphics, SceneLoader.panel.left, SceneLoader.panel.top + 10, SceneLoader.panel.getWidth(), SceneLoader.panel.getHeight() - 10);
        SceneLoader.panel.draw(graphics);
        MainMenuScreen.textPanel.draw(graphics, 0xffffff);
        graphics.setColor(0xffff66);
        graphics.setFont(GameMIDlet.font);
        // Centred in textAreaWidth, since (width - text width) >> 1 is half the spare room.
        graphics.drawString(moneyText, textAreaWidth - GameMIDlet.font.stringWidth(moneyText) >> 1, titleY + GameMIDlet.font.getHeight(), 0);
    }

    private final void paintContent(Graphics graphics, boolean popup, int offset, int yOffset) {
        if (popup) {
            paintBackground(graphics);

            // Timed messages block input and close once frameCount passes 10, returning to state 6
            // with input and update back on. Questions stay until handleDialogInput answers them,
            // and they are drawn with two further flags set to true.
            if (dialogIndex == 4 || dialogIndex == 2 || dialogIndex == 5 || dialogIndex == 3 || dialogIndex == 7 || dialogIndex == 8) {
                SceneLoader.drawDialog(graphics, dialogMessages[dialogIndex], dialogX + 5, titleY + dialogHeight + 5, textAreaWidth, 50, true, true, false, false, yesNoChoice);
                GameCanvas.inputEnabled = false;
                if (GameCanvas.frameCount > 10) {
                    popupActive = false;
                    dialogIndex = 0;
                    state = 6;
                    GameCanvas.inputEnabled = true;
                    GameCanvas.updateEnabled = true;
                }
            } else {
                SceneLoader.drawDialog(graphics, dialogMessages[dialogIndex], dialogX + 5, titleY + dialogHeight + 5, textAreaWidth, 50, true, true, true, true, yesNoChoice);
            }
        }

        if (selectedRow != 3) {
            // The clip shows one frame, and the image is moved up by offset frame heights so that
            // frame lands in it. For example, weapon item 2 is drawn at listBaseY - 2 *
            // viewHeight.
            graphics.setClip(textLeftX, listBaseY + yOffset, viewWidth, viewHeight);
            if (currentImage != null) {
                graphics.drawImage(currentImage, textLeftX, listBaseY - (offset) * viewHeight + yOffset, Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.resetClip();
            if (infoText != null) {
                // The status line sits 3 pixels under the preview frame.
                graphics.drawString(infoText, textX, listBaseY + viewHeight + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Saves equipment and status and flags equipmentChanged for a started game. It then drops
     * images, sprites and texts, clears the scene and sets currentScreen to null. Callers request
     * the next scene right after.
     */
    private synchronized void release() {
        if (GameCanvas.midi != null) {
            GameCanvas.midi.close();
        }
        GameCanvas.midi = null;
        GameState.storeEquipment();
        GameState.storeStatus();

        if (GameState.gameStarted) {
            GameState.equipmentChanged = true;
        }
        GameState.save();
        // Keeps updateMenu from running navigation and scrolling on any later update.
        popupActive = true;
        weaponDescriptions = null;
        dialogMessages = null;
        armorDescriptions = null;
        MainMenuScreen.textPanel.clear();
        moneyText = null;
        infoText = null;
        titleImage = null;
        menuTopFrameImage = null;
        menuLeftFrameImage = null;
        armMenuStringImage = null;
        armImage = null;
        frame1Image = null;
        frame2Image = null;
        lineImage = null;
        menuButtonImage = null;
        menuIndexImage = null;
        auxImage = null;
        currentImage = null;
        armorImage = null;
        nextButtons = null;
        SceneLoader.clear();
        GameCanvas.currentScreen = null;
        System.gc();
    }

    /**
     * Starts in state 6, the menu.
     */
    private int state = 6;
    /**
     * selectedRow 0 to 4: weapons, armor, aux items, repair, start.
     */
    private int selectedRow, slotX, slotY, leftX, rightX, frameY;
    /**
     * selectedItem is 0 to 3 in the weapon row, 5 or 6 in the aux row and 0 elsewhere. dialogIndex
     * indexes dialogMessages.
     */
    private int selectedItem, dialogIndex, tileWidth, tileHeight, clipBottomY, lineSpacing, titleY;
    private int textAreaWidth, tileRows, dialogHeight, tileCols, dialogX, textLeftX, textX;
    private int viewWidth, viewHeight, frame2Width, armMenuWidth, armMenuRowHeight, rowGap;
    private int iconX, iconY, indexX, listBaseY, textWidth;
    private Image titleImage, menuTopFrameImage, menuLeftFrameImage, armMenuStringImage;
    private Sprite[] nextButtons;
    private Image armImage, frame1Image, frame2Image, lineImage, menuButtonImage, menuIndexImage;
    private Image auxImage, currentImage, armorImage;

    /**
     * popupActive means a question or message is on screen. yesNoChoice is the highlighted answer,
     * true when a question opens.
     */
    private boolean popupActive, yesNoChoice;
    /**
     * moneyText is cached and rebuilt after every change to money.
     */
    private String moneyText, infoText, weaponDescriptions[];
    private String auxDescriptions[], armorDescriptions[], dialogMessages[];
}

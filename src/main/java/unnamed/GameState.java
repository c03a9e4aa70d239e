package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's state, shared by every screen, and its saved copy: one record in a RecordStore.
 */
public final class GameState {
    private static final String STORE = "progress";
    /** Money at the start of a new game. */
    private static final int START_MONEY = 3000;

    // Saved with the game.
    /** Player life, 0 to 100. */
    public static int hp;
    /** Armour points, taken before hp. */
    public static int armor;
    /** 0 none, 1 to 3 armour I to III. */
    public static int armorLevel;
    /** The mission, 1 to 4. */
    public static int level;
    /** Equipped weapon, 1 to 4. */
    public static int weaponType;
    /** Equipped aux item: 0 none, 5 missiles, 6 shield. */
    public static int auxItem;
    public static int money;
    /** Respawns left. */
    public static int lives;
    /** [0..3] weapons, [4] armour, [5..6] aux items; 1 is owned. */
    public static int[] owned = new int[7];
    /** [0..3] weapons, [4..5] aux items; 1 is equipped. */
    public static int[] equipped = new int[6];
    /** The first battle has been started. */
    public static boolean gameStarted;
    /** The game has been activated by the SMS purchase. Until then only the first battle runs. */
    public static boolean stageReady;

    // Battle state, not saved.
    /** Facing and firing direction: 1 down, 2 up, 3 left, 4 right. */
    public static int direction;
    public static boolean fireEnabled;
    /** Battle: 1 play, 2 defeat, 3 victory, 4 pause menu. */
    public static int state;
    /** Player: 1 dying, 2 drawn only, 3 alive, 4 waiting to respawn. */
    public static int phase;
    /** Timer tasks idle while the MIDlet is paused. */
    public static boolean halted;
    public static boolean hasSaveData, playerVisible, missilesOn, hasContinues, autoRespawn;
    public static int characterIndex, upgradeLevel;
    public static boolean gameRunning, gameOver, inResult, musicPlaying, resultShown, newStage;
    public static boolean equipmentChanged;

    /** Sets the saved fields to those of a new game. */
    public static void init() {
        hp = 100;
        armor = 0;
        armorLevel = 0;
        level = 1;
        weaponType = 1;
        auxItem = 0;
        money = START_MONEY;
        lives = 1;
        owned = new int[7];
        equipped = new int[6];
        owned[0] = 1;
        equipped[0] = 1;
        gameStarted = false;
        stageReady = false;
    }

    /** Looks for a saved game; nothing stored changes. */
    public static void readProgress() {
        hasSaveData = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            hasSaveData = rs.getNumRecords() > 0;
            rs.closeRecordStore();
        } catch (Exception e) {
            // no store: no saved game
        }
    }

    public static void resetProgress() {
        state = 0;
        gameOver = false;
        inResult = false;
        resultShown = false;
        newStage = false;
        equipmentChanged = false;
    }

    /** New game: the defaults, and the saved game is removed. */
    public static void clearState() {
        init();
        hasSaveData = false;
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // nothing saved
        }
    }

    public static void prepare() {
        if (!gameStarted) init();
    }

    /** Reads the saved game, if there is one. */
    public static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            hp = in.readInt();
            armor = in.readInt();
            armorLevel = in.readInt();
            level = in.readInt();
            weaponType = in.readInt();
            auxItem = in.readInt();
            money = in.readInt();
            lives = in.readInt();
            for (int i = 0; i < owned.length; i++) owned[i] = in.readInt();
            for (int i = 0; i < equipped.length; i++) equipped[i] = in.readInt();
            gameStarted = in.readBoolean();
            stageReady = in.readBoolean();
        } catch (Exception e) {
            // nothing saved: the fields keep their values
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(hp);
            out.writeInt(armor);
            out.writeInt(armorLevel);
            out.writeInt(level);
            out.writeInt(weaponType);
            out.writeInt(auxItem);
            out.writeInt(money);
            out.writeInt(lives);
            for (int i = 0; i < owned.length; i++) out.writeInt(owned[i]);
            for (int i = 0; i < equipped.length; i++) out.writeInt(equipped[i]);
            out.writeBoolean(gameStarted);
            out.writeBoolean(stageReady);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The equipment is kept in the saved fields themselves, so save() writes it. */
    public static void storeEquipment() {
    }

    /** Life, armour and money are kept in the saved fields themselves, so save() writes them. */
    public static void storeStatus() {
    }

    /** Starts a battle. */
    public static void initRound() {
        hasContinues = true;
        autoRespawn = true;
        playerVisible = true;
        halted = false;
        phase = 3;
        direction = 2;
    }

    /** After a won level, or after leaving a battle through the pause menu. */
    public static void advanceStage() {
        save();
        newStage = true;
    }
}

/*
 * Runs the in-game part of the program on one full-screen canvas: an isometric map walk with story
 * dialogs, a shop and chests, turn-based battles, a tabbed in-game menu and three save slots. A
 * thread started last in the constructor calls updateMap or updateBattle according to gameState
 * once per frame and then repaints. Key events arrive on the UI thread and dispatch on the same
 * gameState, so most fields are shared by both threads and map swaps go through synchronized
 * methods. Story progress lives in flags: findTrigger and drawWorld read it, and runTrigger and
 * triggerAutoEvent advance it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Extends FullCanvas, so this class draws the whole 176x208 screen itself and receives the two
 * soft keys as raw codes -6 and -7. It is its own Runnable for the frame loop and its own
 * CommandListener for the exit alert.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    /**
     * Half the width gives the 2:1 diamond that drawWorld draws.
     */
    private static final int TILE_WIDTH = 46;
    /**
     * 23 px. drawWorld halves both sizes when it projects, so one step in x + y moves 23 px across
     * and one step in y - x moves 11.5 px down, rounded down on the running total.
     */
    private static final int TILE_HEIGHT = TILE_WIDTH / 2;
    /**
     * Plain numerals, and each use relies only on the value. CONST_THREE, for instance, serves as
     * the sub-tile factor, a game state, a battle state, a frame count and an entry id in
     * different places.
     */
    private static final int CONST_TWO = 2;
    private static final int CONST_ONE = 1;
    private static final int CONST_FOUR = 4;
    private static final int CONST_THREE = 3;
    private static final int CONST_FIVE = 5;
    private static final int CONST_TWENTY = 20;
    private static final int CONST_NINE = 9;
    /**
     * State codes: 1 battle, 2 walking the map, 3 game over (the run loop exits), 4 dialog or
     * shop, 5 main menu, 9 save, 10 load, 14 treasure found, 16 opening prompt, 19 return
     * confirmation, 20 help. The constructor always replaces this value before the loop starts.
     */
    private int gameState = 4;
    /**
     * Index of the loaded map. It is passed to MapData.loadMap, picks the tune from mapBgm, allows
     * random encounters on maps 2 and 7 to 9, and on map 8 selects backdrop b0. It is saved and
     * restored together with the player's position.
     */
    private int mapId;
    /**
     * Replaced only by reloadStage or by the new-game path of the constructor. The loop thread
     * reads it in updateMap and the UI thread reads it while drawing and handling keys.
     */
    private MapData gameMap;
    /**
     * Flag value that keeps a group drawn but never triggers it.
     */
    private static final int MAX_INT = 2147483647;
    /**
     * -1. It is the empty result of findTrigger, findItemTrigger and the backward searches, and
     * the cleared item-menu target. Written into a flag, it hides and disables that group.
     */
    private static final int NONE = -1;
    /**
     * -4 in a group's flag makes handleDialogKey send keys to handleShopKey and makes drawDialog
     * draw the shop. initFlags gives this value to flag 27.
     */
    private static final int SHOP_FLAG = -4;
    /**
     * The key code handleMainMenuKey passes itself when the left soft key is pressed.
     */
    private static final int SELECT_KEY = -5;
    /**
     * Story flags, indexed by a map group's flagId. A value from 0 up to the group's option count
     * picks the dialog set. -1 hides and disables the group. MAX_INT keeps it drawn but never
     * triggers it. SHOP_FLAG turns it into a shop. All 100 are saved.
     */
    private int[] flags = new int[100];
    /**
     * Index into gameMap.groups of the group whose dialog is open. Nothing in the battle code
     * changes it, and triggerAutoEvent reads it after a battle to find the group that opened the
     * battle.
     */
    private int triggerIndex;
    /**
     * Entry of the active OptionSet being shown. Its keys, values and ids vectors are all indexed
     * by it. It is reset to 0 when a dialog opens and again when runTrigger finishes.
     */
    private int dialogLine;
    /**
     * First wrapped line shown in the three-line dialog box. It is reset to 0 whenever a new entry
     * of text is shown.
     */
    private int textScroll = 0;
    /**
     * 0 selects the left answer, which returns to the main menu; 1 selects the right answer, which
     * goes back to the in-game menu. It is not reset, so the prompt reopens on the last choice.
     */
    private int confirmChoice;
    /**
     * Position in thirds of a tile; dividing by 3 gives the tile. The new-game start (6, 48) is
     * tile (2, 16).
     */
    private int playerX;
    /**
     * Same thirds-of-a-tile units as playerX. Divided by 3 it indexes the rows of tileGrid, so
     * playerY 50 stands on row 16.
     */
    private int playerY;
    /**
     * Bitmask of KEY_* values. handleMapKey sets exactly one bit and keyReleased clears it, so the
     * map moves at most one step per frame.
     */
    private int keyHeld;
    /**
     * Stays at a fixed screen spot while the map moves under it. handleMapKey chooses its
     * two-frame order from playerFrames, and updateMap advances it only while a direction is held.
     */
    private TileSprite playerSprite;
    /**
     * Raised after each won battle and spent in the shop. It is written to and read from the save
     * record, and the item tab shows it.
     */
    private int gold = 0;
    /**
     * Wrapped-line count of the current dialog entry, from countTextLines at width 110.
     * handleDialogKey uses it to limit forward scrolling and drawDialogBox uses it to decide the
     * arrows.
     */
    private int lineCount = 0;

    /**
     * Frame-index pairs for the player sprite, one pair per facing, picked by handleMapKey.
     */
    private static final int[][] playerFrames = new int[][]{{4, 5}, {0, 1}, {6, 7}, {2, 3}};

    /**
     * Direction of the charge gauge. drawCharge flips it once the bar has reached 30 on the way up
     * or 0 on the way down.
     */
    private boolean gaugeRising = true;

    /**
     * Bar height in pixels that handleBattleKey reads when the gauge is confirmed. spawnEnemies
     * resets neither it nor gaugeRising, so each battle's gauge starts where the previous one
     * stopped.
     */
    private int gaugeLevel = 10;

    /**
     * Dodge results. During party attacks a slot stands for an enemy, and during enemy attacks for
     * a party member, so one array serves both. Its five slots cover the four actors and every
     * group size spawned here, which is 1 to 3.
     */
    private boolean[] dodged = new boolean[CONST_FIVE];

    /**
     * The chosen target, in enemies or in the party depending on battleState. It is NONE while the
     * item menu has no target open.
     */
    private int targetIndex = NONE;

    /**
     * Whose turn it is. During party phases it indexes the party arrays; during enemy phases
     * (states 8, 18, 21) it indexes the enemy arrays, and targetIndex then points into the party
     * instead.
     */
    private int actorIndex = 0;

    /**
     * Size of this battle's group. enemyHp, enemySprites and enemyAttack are allocated with it,
     * and findNextEnemy returns it when no living enemy is left ahead.
     */
    private int enemyCount;

    /**
     * Completed flee animation cycles, counted on the acting member's shadow. drawActors shows the
     * shadows only while it equals 1, that is during the second cycle.
     */
    private int fleeCycles = 0;

    /**
     * Last battle command: 0 normal attack, 1 skill list, 2 ends the turn, 3 item list, 4 flee. It
     * is not cleared between turns, so the enemy damage step still reads it and halves damage
     * after command 2.
     */
    private int menuChoice;

    /**
     * Rounds completed in the current battle. It grows at the end of each enemy phase, is reset by
     * spawnEnemies, and is compared with 7 for kind 8.
     */
    private int turnCount;

    /**
     * Current HP per actor. All per-actor arrays use indexes 0 to 3, matching actorState and
     * actorNames. A hit can take HP below 0, and a member counts as fallen when HP is 0 or less.
     */
    private int[] actorHp;
    private int[] actorMp;
    private int[] actorMaxHp;
    private int[] actorMaxMp;
    private int[] actorAttack;

    /**
     * Actor 1 starts at level 10 and the others at 1. Levels rise through checkLevelUp after
     * battles, or are set outright by levelUp when a member joins.
     */
    private int[] actorLevels;

    /**
     * Total experience, compared with expForLevel thresholds. finishBattleAndRewards skips actor
     * 1, so that actor never gets the battle reward.
     */
    private int[] actorExp;
    /**
     * Reward figures of the last won battle, set in finishBattleAndRewards and drawn on the
     * results screen in state 15.
     */
    private int gainedExp;
    private int gainedGold;
    /**
     * Fixed gains of 5 per won battle for the two skill counters and for each held entry's
     * counter.
     */
    private int skillExpGain;
    private int skillExpGain2;
    private int itemExpGain;
    /**
     * Per-actor level-up marks for the results screen. checkLevelUp sets them and loadActorSprites
     * clears them when the next battle starts.
     */
    private boolean[] leveledUp;

    /**
     * True from a successful purchase until drawPurchaseResult times the message out or the shop
     * cursor moves. While it is set, run raises frameTimer every frame.
     */
    private boolean purchased;

    /**
     * Subtracted, together with actorDefenseBonus, from an enemy's attack on this member. It grows
     * by 1 per level-up.
     */
    private int[] actorDefense;

    /**
     * Stock per item id. It has 50 slots, though only ids 0 to 6 have names that the shop and
     * menus can show.
     */
    private int[] itemCounts;

    /**
     * Added to actorAttack when a party member's normal attack damage is computed. Level-ups do
     * not change it.
     */
    private int[] actorAttackBonus;

    /**
     * Subtracted, together with actorDefense, from an enemy's attack on this member. Level-ups do
     * not change it.
     */
    private int[] actorDefenseBonus;

    /**
     * Full HP per enemy kind 0 to 9. spawnEncounter copies it to every enemy of the group, and
     * drawStatusBars divides the target's current HP by it to scale the enemy bar.
     */
    private int[] enemyMaxHp;

    /**
     * Attack per enemy kind. spawnEnemiesWithHp passes it on, and spawnEnemies copies it into
     * enemyAttack for each enemy.
     */
    private int[] enemyAttackBase;

    /**
     * Attack of each enemy in the current group, read in the enemy damage step by the attacking
     * enemy's index.
     */
    private int[] enemyAttack;

    /**
     * Per kind, subtracted from a party member's attack before the minimum damage of 1 applies.
     */
    private int[] enemyGuard;

    /**
     * Experience per enemy of a kind. finishBattleAndRewards multiplies it by the group size
     * before dividing it among living members.
     */
    private int[] enemyExpTable;

    /**
     * Current HP of each enemy in the group. An enemy at 0 or less is skipped by targeting,
     * drawing, damage and the attack order.
     */
    private int[] enemyHp;

    /**
     * Last hit or heal amount. The damage and effect states set it and drawDamage shows it while
     * the numbers rise.
     */
    private int damage;
    /**
     * Ticks spent in the number-rising states 5 and 6. drawDamage lifts the numbers 3 px per tick,
     * so after five ticks they sit 15 px higher.
     */
    private int turnTick;

    private int[] actorEvade;
    /**
     * Skill counters per actor, raised after each won battle. They are saved and loaded inside
     * each actor's block.
     */
    private int[] skillLevel;
    private int[] skillExp;
    private int[] actorCrit;
    /**
     * Frames across each actor's battle sheets. loadActorSprites divides a sheet's width by it to
     * get the frame width.
     */
    private static final int[] actorFrameCounts = new int[]{CONST_THREE, CONST_THREE, CONST_THREE, CONST_THREE};
    private int[] skillLevel2;
    private int[] skillExp2;

    // current battle phase
    private int battleState;

    private static final int TAB_STATUS = 0;
    private static final int TAB_ITEMS = 1;
    private static final int TAB_SKILLS = 2;
    private static final int TAB_SYSTEM = 3;

    /**
     * Battle entry names and MP costs, in parallel and indexed by the entry ids held in
     * actorItems, so ids 0 to 4 are valid.
     */
    private final String[] skillNames;
    private final int[] skillCosts;
    /**
     * Entries each actor can use in battle, each a Vector of Integer ids. Actor 0 gains id 1 and
     * actor 3 gains id 4 on reaching level 10.
     */
    private Vector[] actorItems;
    /**
     * Per-entry level and experience, indexed by entry id with 10 slots. They rise after battles
     * for every entry that a living member other than actor 1 holds.
     */
    private int[] itemLevel;
    private int[] itemExp;
    /**
     * Labels of the five battle commands. menuChoice indexes them, and their order matches the
     * command numbers handleBattleKey tests.
     */
    private final String[] commandNames;
    private final String[] actorNames;
    /**
     * Display names per enemy kind, drawn over the enemy bar.
     */
    private final String[] enemyNames;

    // party membership and status per actor, negative when not in the party
    private int[] actorState = new int[]{0, 0, -1, -1};

    /**
     * Kind of the current battle's group. It indexes the per-kind tables and picks special cases:
     * 6 for the party-wide hit drawing, 7 and 9 for thunder, 8 for the round-7 event, and 6 and
     * above where fleeing is refused.
     */
    private int enemyKind;

    /**
     * First shop row drawn. drawShop lists six rows starting here.
     */
    private int shopTop;
    /**
     * Selected shop entry. It indexes itemPrices, itemNames and itemDescriptions directly.
     */
    private int shopCursor;
    /**
     * Names of items 0 to 6, in item id order; itemDescriptions follows the same order.
     */
    private final String[] itemNames;
    private final String[] itemDescriptions;
    private final int[] itemPrices;
    private final int[] shopItems;
    /**
     * Item id granted for each chest, indexed by chest id.
     */
    private final int[] treasureIds;
    /**
     * Chests opened, by chest id. A taken chest is no longer drawn or found, and the array is
     * saved.
     */
    private boolean[] treasureTaken;
    private final String[] menuTabs;
    private final String[] systemMenu;
    /**
     * Tune index per map id, passed to playTune whenever the map changes. It has 14 entries, so
     * map ids run 0 to 13.
     */
    private final int[] mapBgm;
    /**
     * Selected tab of the in-game menu, 0 to 3 in menuTabs order. It is reset to 0 when the menu
     * is left.
     */
    private int menuTab;

    /**
     * Item ids offered in battle; the battle item cursor indexes this array.
     */
    private final int[] usableItems;

    /**
     * In the menu's item tab an item id from 0 to 6. In a battle it is an index into usableItems
     * until the item target is confirmed, after which it holds the item id.
     */
    private int itemCursor;
    /**
     * First row of the menu's item tab. It moves in even steps, so rows start at 0, 2 or 4.
     */
    private int itemScroll;

    /**
     * Selected entry of the system tab, 0 to 5.
     */
    private int systemCursor;

    /**
     * Index into actorItems[actorIndex] for the battle entry list. It is set to 0 each time the
     * list opens.
     */
    private int skillCursor;
    /**
     * Buttons of the exit alert. commandAction tells them apart by identity.
     */
    private Command okCommand;
    private Command cancelCommand;

    /**
     * One record store holds a record per save slot. Slot n lives in record n + 1 because record
     * IDs start at 1.
     */
    private static final String RECORD_NAME = "record";
    /**
     * Icon drawn before each slot line. It is static because the static drawSaveSlots uses it.
     */
    public static Image slotIcon;
    public static long[] saveTimes;
    /**
     * Slot cursor shared by the save and load screens, from 0 to 2. It keeps its value between
     * visits.
     */
    private int saveSlot;
    static {
        // Runs once when the class loads, before any instance exists. A missing icon only prints a
        // trace and leaves slotIcon null.
        try {
            slotIcon = Image.createImage("/res/record.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // saveTimes[i] is slot i's save time, and 0 means empty. drawSaveSlots and handleLoadKey
        // rely on 0 for an unused slot.
        saveTimes = new long[CONST_THREE];
        // Declared outside the try so the finally can close the store whichever step failed.
        RecordStore rs = null;
        try {
            // true creates the store when it is absent, so a first run starts with zero records.
            rs = RecordStore.openRecordStore(RECORD_NAME, true);
            // A fresh store is padded to three 1-byte records so setRecord on slot + 1 always
            // finds one. In that case no times are read and all stay 0.
            if (rs.getNumRecords() < CONST_THREE) {
                while (rs.getNumRecords() < CONST_THREE) {
                    rs.addRecord(new byte[CONST_ONE], 0, CONST_ONE);
                }
            } else {
                for (int i = 0; i < CONST_THREE; ++i) {
                    // Slot i lives in record i + 1.
                    byte[] data = rs.getRecord(i + 1);
                    if (data != null) {
                        DataInputStream din = null;
                        try {
                            din = new DataInputStream(new ByteArrayInputStream(data));
                            // A 1-byte placeholder makes readLong throw EOFException, which is
                            // caught below, so an unsaved slot keeps time 0.
                            saveTimes[i] = din.readLong();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } finally {
                            if (din != null) {
                                try {
                                    din.close();
                                } catch (IOException e2) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e3) {
                } catch (RecordStoreException e4) {
                }
            }
        }
    }
    /**
     * One horizontal strip of 46 px ground tiles. drawWorld chooses a tile by clipping to one cell
     * and shifting the strip left.
     */
    private Image tileset;
    private Image playerImage;
    /**
     * Chest image, drawn bottom-centred on the chest's map point until that chest is taken.
     */
    private Image boxImage;
    /**
     * Drawn bottom-left at the screen's bottom edge under every dialog, the shop, the treasure
     * message and the return prompt.
     */
    private Image dialogFrame;
    private Image settingsImage;
    /**
     * Decoration and group images by tile id. loadStageTiles fills them for the current map only,
     * so ids must stay below 60.
     */
    private Image[] tileImages = new Image[60];
    /**
     * Horizontal strip of 50 px faces that drawDialogBox picks from by index.
     */
    private Image portrait;

    private Image menuImage;

    private Image menuBoxImage;

    /**
     * Per-actor images drawn in place of the battle sprite once HP is 0 or less.
     */
    private Image[] deadImages;

    /**
     * Per-actor flee effect sheets, each cut into two frames.
     */
    private Image[] effectImages;

    /**
     * Battle sheets per actor. [actor][0] is the normal sheet. Actor 0's [2] is drawn still while
     * its status is positive, and actor 3's [2] replaces its sheet during entry 4.
     */
    private Image[][] actorFrames;

    /**
     * This battle's enemy sheet, shared by every enemy of the group and dropped by resetBattle.
     */
    private Image enemySheet;
    private Image thunderImage;

    /**
     * Heal effect sheet, cut into 20x17 frames for the hpBars sprites.
     */
    private Image hpIcon;

    /**
     * Hit mark drawn over struck targets in the damage steps 18 and 19.
     */
    private Image damageImage;

    private Image targetMarker;

    /**
     * Battle background: b0 on map 8 and b1 elsewhere. It is null until the first battle loads it.
     */
    private Image backdrop;

    /**
     * Frame drawn behind the charge gauge bar.
     */
    private Image powerImage;

    /**
     * Outline drawn over the acting member's HP and MP bars; enemyBarImage does the same for the
     * right-hand bar.
     */
    private Image actorBarImage;

    private Image enemyBarImage;

    /**
     * Two-frame shadow sheet used under fleeing members.
     */
    private Image fogImage;

    /**
     * Drawn in place of actor 3's name in the menu; ycxlImage replaces it while actor 3 is
     * selected.
     */
    private Image ycxImage;

    private Image ycxlImage;

    /**
     * Background panel of the results screen.
     */
    private Image statImage;

    /**
     * Loaded only for a new game, for the opening prompt screen.
     */
    private Image arrowImage;

    private Image gameOverImage;

    /**
     * Rises by 5 per frame while a purchase message is up. drawPurchaseResult clears it.
     */
    public int frameTimer = 0;

    /**
     * Battle sprites per actor, rebuilt for party members by loadActorSprites at the start of each
     * battle.
     */
    private TileSprite[] actorSprites;

    private TileSprite[] enemySprites;

    /**
     * Per-actor heal effect sprites placed above each member's head.
     */
    private TileSprite[] hpBars;

    /**
     * Per-actor fog sprites placed 10 px below each member, shown during fleeing.
     */
    private TileSprite[] shadows;

    /**
     * Per-actor flee effect sprites, moved 6 px each way per tick while fleeing.
     */
    private TileSprite[] effectSprites;

    /**
     * One generator for encounters, dodges, enemy targets, rewards and flee rolls.
     */
    private Random random;
    /**
     * Target frame length: 100 ms gives about 10 updates per second.
     */
    private long frameDelayMs = 100;
    /**
     * Used for Display access and cast to Ghost for playTune.
     */
    private MIDlet midlet;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Bit values for keyHeld. Each is a distinct power of two, so updateMap can test each with &.
     */
    public static final int KEY_RIGHT = 2;
    public static final int KEY_LEFT = 64;
    public static final int KEY_UP = 4;
    public static final int KEY_DOWN = 32;

    /**
     * slot 0 to 2 restores that save and a negative slot starts a new game. Order matters:
     * loadImages builds playerSprite, initFlags sets the story defaults, the item vectors must
     * exist before initActorItems and loadGame fill them, and the thread starts last, once gameMap
     * and gameState are set.
     */
    public GameScreen(MIDlet midlet, int slot) {
        // Starting stats per actor. Actor 1 begins at level 10 with far higher HP, attack and
        // defense, and has no MP.
        this.actorHp = new int[]{50, 150, 40, 60};
        this.actorMp = new int[]{30, 0, 35, 25};
        this.actorMaxHp = new int[]{50, 150, 40, 60};
        this.actorMaxMp = new int[]{30, 0, 35, 25};
        this.actorAttack = new int[]{5, 20, CONST_THREE, 7};
        this.actorLevels = new int[]{1, 10, 1, 1};
        this.actorExp = new int[]{0, 0, 0, 0};
        this.leveledUp = new boolean[CONST_FOUR];
        this.purchased = false;
        this.actorDefense = new int[]{CONST_TWO, 15, CONST_THREE, 0};
        this.itemCounts = new int[50];
        this.actorAttackBonus = new int[]{CONST_TWO, CONST_FIVE, CONST_ONE, CONST_THREE};
        this.actorDefenseBonus = new int[]{CONST_TWO, CONST_THREE, CONST_THREE, CONST_ONE};
        // Per-kind enemy tables for kinds 0 to 9: HP, attack, guard and experience. Kind 8 has
        // 32767 HP.
        this.enemyMaxHp = new int[]{20, 40, 50, 48, 80, 100, 50, 100, 32767, 500};
        this.enemyAttackBase = new int[]{CONST_FIVE, 10, 18, 16, 25, 38, 15, 25, 25, 50};
        this.enemyGuard = new int[]{CONST_TWO, CONST_TWO, CONST_FIVE, CONST_THREE, CONST_TWO, 8, CONST_THREE, CONST_FIVE, 20, 15};
        this.enemyExpTable = new int[]{80, 100, 150, 120, 250, 300, 500, 600, 600, 32767};
        this.turnTick = 0;
        this.actorEvade = new int[CONST_FOUR];
        this.skillLevel = new int[CONST_FOUR];
        this.skillExp = new int[CONST_FOUR];
        this.actorCrit = new int[CONST_FOUR];
        this.skillLevel2 = new int[CONST_FOUR];
        this.skillExp2 = new int[CONST_FOUR];
        // Entry names and their MP costs, parallel arrays indexed by entry id.
        this.skillNames = new String[]{"\u51c0\u5fc3\u5492", "\u91d1\u4f5b\u62a4\u4f53", "\u805a\u7cbe\u672f", "\u4e7e\u5764\u5251\u6cd5", "\u4e94\u884c\u9041\u7532"};
        this.skillCosts = new int[]{10, 50, 25, 20, 60};
        this.actorItems = new Vector[CONST_FOUR];
        this.itemLevel = new int[10];
        this.itemExp = new int[10];
        this.commandNames = new String[]{"\u653b\u51fb", "\u7279\u6280", "\u9632\u5fa1", "\u9053\u5177", "\u9003\u8dd1"};
        this.actorNames = new String[]{"\u5341\u6212", "\u6d41\u4e91", "\u5c0f\u5353", "\u71d5\u8d64\u971e"};
        this.enemyNames = new String[]{"\u86c7", "\u72fc", "\u5e72\u5c38", "\u6bd2\u86c7", "\u9b3c\u72fc", "\u5de8\u5c38", "\u5c0f\u5353", "\u5343\u5e74\u6811\u5996", "\u5343\u5e74\u6811\u5996", "\u5343\u5e74\u6811\u5996"};
        this.enemyKind = 2;
        this.itemNames = new String[]{"\u8349\u836f", "\u91d1\u521b\u836f", "\u7518\u9732", "\u5e7d\u6697\u8349", "\u7075\u829d", "\u56de\u9b42\u7b26", "\u820d\u5229"};
        this.itemDescriptions = new String[]{"\u6062\u590d\u751f\u547d30\u70b9.", "\u6062\u590d\u751f\u547d60\u70b9.", "\u5168\u4f53\u6062\u590d\u751f\u547d50\u70b9.", "\u6062\u590d\u6cd5\u529b\u503c20\u70b9.", "\u6062\u590d\u6cd5\u529b\u503c50\u70b9.", "\u5355\u4f53\u590d\u6d3b,\u590d\u6d3b\u540e\u670910%HP.", "\u4f7f\u7528\u540e\u4f7f\u6307\u5b9a\u7684\u73a9\u5bb6\u7acb\u523b\u5347\u7ea7."};
        // 13 prices. The shop reads only the first six, through shopCursor.
        this.itemPrices = new int[]{100, 200, 400, 250, 500, 300, 32767, 3300, 5800, 600, 2000, 750, 740};
        this.shopItems = new int[]{0, 1, 2, 3, 4, 5};
        // Chest id to item id for 17 chests, each giving an item from 0 to 6. treasureTaken has 20
        // slots.
        this.treasureIds = new int[]{0, 2, CONST_THREE, 6, 1, 5, 2, 4, 0, CONST_THREE, 6, 1, 1, 2, 4, 6, 5};
        this.treasureTaken = new boolean[20];
        this.menuTabs = new String[]{"\u4eba\u7269", "\u7269\u54c1", "\u7279\u6280", "\u7cfb\u7edf"};
        this.systemMenu = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9", "\u5b58\u50a8\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
        this.mapBgm = new int[]{0, 0, CONST_ONE, 0, 0, 0, 0, CONST_ONE, CONST_ONE, CONST_ONE, CONST_ONE, CONST_ONE, CONST_ONE, CONST_ONE};
        // Items offered in battle: ids 0 to 5, so item 6 is not offered there.
        this.usableItems = new int[]{0, 1, CONST_TWO, CONST_THREE, CONST_FOUR, CONST_FIVE};
        this.skillCursor = 0;
        this.okCommand = new Command("\u786e\u8ba4", Command.OK, 0);
        this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 0);
        random = new Random();
        this.frameDelayMs = 100;
        // Help opened from this screen starts on its first page.
        MenuCanvas.helpPage = 0;
        this.midlet = midlet;
        // Loads every image and builds playerSprite, which the map drawing needs from the first
        // frame.
        loadImages();
        initFlags();
        for (int i = 0; i < actorItems.length; i++) {
            actorItems[i] = new Vector();
        }
        // Runs for loaded games too. loadGame then empties each vector before refilling it from
        // the record.
        initActorItems();
        // A failed load is ignored and the game still enters map mode with whatever fields were
        // filled.
        if (slot >= 0) {
            try {
                loadGame(slot);
            } catch (IOException ex) {
            } catch (RecordStoreException ex) {
            }
            // A loaded game skips the opening prompt and goes straight to the map.
            gameState = 2;
        } else {
            mapId = 0;
            playerX = 6;
            playerY = 48;
            // The map must be loaded before loadStageTiles, which reads its image id lists.
            gameMap = MapData.loadMap(mapId);
            // New games open on the prompt screen; any key dismisses it.
            gameState = 16;
            loadStageTiles();
            // Starting stock: two of item 0 and one of item 1.
            itemCounts[0] = CONST_TWO;
            itemCounts[1] = CONST_ONE;
            try {
                arrowImage = Image.createImage("/res/arrow.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        ((Ghost) midlet).playTune(mapBgm[mapId], -1);
        // Started after the tune and all state are in place, since the loop reads gameState and
        // gameMap at once.
        new Thread(this).start();
    }

    /**
     * Starts a new game.
     */
    public GameScreen(MIDlet midlet) {
        this(midlet, -1);
    }

    /**
     * Starting entries: actor 0 gets 0, actor 2 gets 2, actor 3 gets 3. Actor 1 has none, so the
     * battle skill command does nothing for it.
     */
    private void initActorItems() {
        actorItems[0].addElement(new Integer(0));
        actorItems[CONST_TWO].addElement(new Integer(CONST_TWO));
        actorItems[CONST_THREE].addElement(new Integer(CONST_THREE));
    }

    /**
     * One try covers all the images, so a failed load stops the rest of the list. The arrays after
     * it are sized by the four actor slots whatever the party.
     */
    private void loadImages() {
        try {
            tileset = Image.createImage("/res/01.png");
            boxImage = Image.createImage("/res/box.png");
            playerImage = Image.createImage("/res/10.png");
            dialogFrame = Image.createImage("/res/dialog.png");
            portrait = Image.createImage("/res/portrait.png");
            settingsImage = Image.createImage("/res/settings.png");
            targetMarker = Image.createImage("/res/sword.png");
            ycxImage = Image.createImage("/res/ycx.png");
            ycxlImage = Image.createImage("/res/ycxl.png");
            powerImage = Image.createImage("/res/power.png");
            actorBarImage = Image.createImage("/res/actorhp-mp.png");
            enemyBarImage = Image.createImage("/res/enemyhp.png");
            menuImage = Image.createImage("/res/menu.png");
            menuBoxImage = Image.createImage("/res/menu1.png");
            statImage = Image.createImage("/res/stat.png");
            gameOverImage = Image.createImage("/res/gameover.png");
            hpIcon = Image.createImage("/res/hp.png");
            damageImage = Image.createImage("/res/damage.png");
            fogImage = Image.createImage("/res/fog.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Sized for all four actors; loadActorSprites fills only the slots of party members.
        actorFrames = new Image[actorState.length][CONST_THREE];
        actorSprites = new TileSprite[actorState.length];
        hpBars = new TileSprite[actorState.length];
        deadImages = new Image[actorState.length];
        effectImages = new Image[actorState.length];
        effectSprites = new TileSprite[actorState.length];
        shadows = new TileSprite[actorState.length];
        // The player sheet holds 8 frames side by side. Its fixed offset is the player's spot on
        // screen, since drawWorld moves the map under it.
        playerSprite = new TileSprite(this.playerImage, this.playerImage.getWidth() / 8, this.playerImage.getHeight());
        playerSprite.setOffset(76, 85);
    }

    /**
     * Drops every cached tile image and asks for collection before loading the new map's set, so
     * only the current map's images stay held. Tile ids must be below 60, and names use two
     * digits: tile 7 loads "/res/a07.png".
     */
    private void loadStageTiles() {
        int i;
        for (i = 0; i < this.tileImages.length; ++i) {
            this.tileImages[i] = null;
        }
        try {
            System.gc();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Decorations first, then groups. The null check loads each id once, even when several
        // objects or both lists share it.
        for (i = 0; i < gameMap.decorationImageIds.length; ++i) {
            int tile = gameMap.decorationImageIds[i];
            if (this.tileImages[tile] == null) {
                try {
                    String path = new StringBuffer().append("/res/a").append(tile < 10 ? "0" : "").append(tile).append(".png")
                            .toString();
                    this.tileImages[tile] = Image.createImage(path);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        for (i = 0; i < gameMap.groupImageIds.length; ++i) {
            int tile = gameMap.groupImageIds[i];
            if (this.tileImages[tile] == null) {
                try {
                    String path = new StringBuffer().append("/res/a").append(tile < 10 ? "0" : "").append(tile).append(".png")
                            .toString();
                    this.tileImages[tile] = Image.createImage(path);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // initial story flags: hidden events, closed events and the shop
    private void initFlags() {
        // Flags left at 0 select the first option set of their groups. These five start at -1,
        // hidden until runTrigger sets them to 0, and flags 28 and 13 start inert but drawn.
        this.flags[29] = -1;
        this.flags[21] = -1;
        this.flags[18] = -1;
        this.flags[17] = -1;
        this.flags[16] = -1;
        this.flags[28] = MAX_INT;
        this.flags[13] = MAX_INT;
        this.flags[27] = SHOP_FLAG;
    }

    /**
     * Builds battle sprites for party members only, each sheet holding 3 frames across. Actors 0
     * and 2 swap standing spots depending on whether the other two are present.
     */
    private void loadActorSprites() {
        try {
            int frameWidth;
            if (actorState[0] >= 0) {
                actorFrames[0][0] = Image.createImage("/res/actor0-0.png");
                actorFrames[0][1] = Image.createImage("/res/actor0-1.png");
                actorFrames[0][2] = Image.createImage("/res/actor0-2.png");
                // Three frames across, so one frame is a third of the sheet width.
                frameWidth = actorFrames[0][0].getWidth() / actorFrameCounts[0];
                actorSprites[0] = new TileSprite(actorFrames[0][0], frameWidth, actorFrames[0][0].getHeight());
                if (actorState[CONST_TWO] >= 0 && actorState[CONST_THREE] >= 0) {
                    actorSprites[0].setOffset(63, 161);
                } else {
                    actorSprites[0].setOffset(99, 153);
                }
            }
            // Actor 1 has one sheet only, so its slots 1 and 2 stay null.
            if (actorState[1] >= 0) {
                actorFrames[1][0] = Image.createImage("/res/actor1-0.png");
                frameWidth = actorFrames[1][0].getWidth() / actorFrameCounts[1];
                actorSprites[1] = new TileSprite(actorFrames[1][0], frameWidth,
                        actorFrames[1][0].getHeight());
                actorSprites[1].setOffset(63, 159);
            }
            if (actorState[CONST_TWO] >= 0) {
                actorFrames[CONST_TWO][0] = Image.createImage("/res/actor2-0.png");
                actorFrames[CONST_TWO][1] = Image.createImage("/res/actor2-1.png");
                frameWidth = actorFrames[CONST_TWO][0].getWidth() / actorFrameCounts[CONST_TWO];
                actorSprites[CONST_TWO] = new TileSprite(actorFrames[CONST_TWO][0], frameWidth, actorFrames[CONST_TWO][0].getHeight());
                if (actorState[0] >= 0 && actorState[CONST_THREE] >= 0) {
                    actorSprites[CONST_TWO].setOffset(99, 153);
                } else {
                    actorSprites[CONST_TWO].setOffset(63, 161);
                }
            }
            if (actorState[CONST_THREE] >= 0) {
                actorFrames[CONST_THREE][0] = Image.createImage("/res/actor3-0.png");
                actorFrames[CONST_THREE][1] = Image.createImage("/res/actor3-1.png");
                actorFrames[CONST_THREE][CONST_TWO] = Image.createImage("/res/actor3-2.png");
                frameWidth = actorFrames[CONST_THREE][0].getWidth() / actorFrameCounts[CONST_THREE];
                actorSprites[CONST_THREE] = new TileSprite(actorFrames[CONST_THREE][0], frameWidth, actorFrames[CONST_THREE][0].getHeight());
                // Actor 3 stands at (135, 124) whatever the rest of the party.
                actorSprites[CONST_THREE].setOffset(135, 124);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Cleared here so the results screen lists only this battle's level-ups.
        for (int i = 0; i < actorState.length; ++i) {
            this.leveledUp[i] = false;
            // Only members get effect sprites, matching the sprite slots filled above.
            if (this.actorState[i] >= 0) {
                try {
                    String deadPath = new StringBuffer().append("/res/d").append(i).append(".png").toString();
                    this.deadImages[i] = Image.createImage(deadPath);
                    String effectPath = new StringBuffer().append("/res/f").append(i).append(".png").toString();
                    this.effectImages[i] = Image.createImage(effectPath);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The heal, shadow and flee positions all derive from the sprite's spot, so this
                // must follow the sprite setup above.
                int spriteX = this.actorSprites[i].getOffsetX();
                int spriteY = this.actorSprites[i].getOffsetY();
                int frameWidth = this.actorFrames[i][0].getWidth() / actorFrameCounts[i];
                this.hpBars[i] = new TileSprite(this.hpIcon, 20, 17);
                // The 20x17 HP effect is centred over the sprite at x + (frameWidth - 20) / 2, 17
                // px above it.
                this.hpBars[i].setOffset(spriteX + ((frameWidth - 20) / 2), spriteY - 17);
                // Fog and flee sheets each hold two frames across.
                this.shadows[i] = new TileSprite(this.fogImage, this.fogImage.getWidth() / 2,
                        this.fogImage.getHeight());
                this.effectSprites[i] = new TileSprite(this.effectImages[i], this.effectImages[i].getWidth() / 2,
                        this.effectImages[i].getHeight());
                // Shadow 10 px below the sprite's top-left and the flee effect on it.
                // handleBattleKey places both again before each flee.
                this.shadows[i].setOffset(this.actorSprites[i].getOffsetX(), this.actorSprites[i].getOffsetY() + 10);
                this.effectSprites[i].setOffset(this.actorSprites[i].getOffsetX(), this.actorSprites[i].getOffsetY());
            }
        }
    }

    /**
     * maxHp and baseAttack are copied to every enemy of the group. Sheets e0 to e7 are loaded, and
     * kinds 8 and 9 reuse e7.
     */
    private void spawnEnemies(int kind, int count, int maxHp, int baseAttack) {
        this.enemyKind = kind;
        this.enemyCount = count;
        // New per-battle arrays sized to the group, so no HP carries over from an earlier battle.
        this.enemyHp = new int[count];
        try {
            if (kind <= 7) {
                this.enemySheet = Image
                        .createImage(new StringBuffer().append("/res/e").append(kind).append(".png").toString());
            } else {
                this.enemySheet = Image.createImage("/res/e7.png");
            }
            // Only kinds 7 and 9 attack with thunder, so only they load its image.
            if (kind == 7 || kind == 9) {
                this.thunderImage = Image.createImage("/res/thunder.png");
            }
            // Map 8 gets backdrop b0 and every other map b1.
            this.backdrop = Image.createImage(new StringBuffer().append("/res/b")
                    .append(this.mapId == 8 ? 0 : 1).append(".png").toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Rebuilt every battle, so the sprites follow the current party and leveledUp starts
        // cleared.
        loadActorSprites();
        // Frames per enemy kind. The sheet width is split into that many frames, so a new kind
        // needs an entry here.
        int[] frameCounts = new int[]{CONST_THREE, CONST_THREE, CONST_FOUR, CONST_THREE, CONST_THREE, CONST_FOUR, CONST_THREE, CONST_FOUR, CONST_FOUR, CONST_FOUR};
        this.enemySprites = new TileSprite[count];
        this.enemyAttack = new int[count];
        // Every enemy starts at maxHp and baseAttack, and sprite frames come from the kind's entry
        // in frameCounts.
        for (int i = 0; i < count; ++i) {
            this.enemyHp[i] = maxHp;
            this.enemyAttack[i] = baseAttack;
            this.enemySprites[i] = new TileSprite(this.enemySheet, this.enemySheet.getWidth() / frameCounts[kind],
                    this.enemySheet.getHeight());
            // Enemies stagger right and up: enemy 2 sits at (60, 40).
            this.enemySprites[i].setOffset((i * 25) + 10, 60 - (i * 10));
        }
        // Battles open on the charge gauge.
        this.battleState = CONST_THREE;
        // Enemy 0 is alive at the start, so it is a valid first target.
        this.targetIndex = 0;
        this.menuChoice = 0;
        this.turnTick = 0;
        // The first living member acts first if the party wins the gauge.
        this.actorIndex = findFirstLiving();
        this.turnCount = 0;
        // Set last: the loop thread dispatches on gameState, so the battle arrays must exist
        // before it sees state 1.
        this.gameState = 1;
    }

    /**
     * HP as given and attack from the kind's table.
     */
    private void spawnEnemiesWithHp(int kind, int count, int maxHp) {
        spawnEnemies(kind, count, maxHp, this.enemyAttackBase[kind]);
    }

    /**
     * Both HP and attack from the kind's tables.
     */
    private void spawnEncounter(int kind, int count) {
        spawnEnemiesWithHp(kind, count, this.enemyMaxHp[kind]);
    }

    private void randomEncounter() {
        // Groups of 1 to 3. Masking the sign bit keeps the modulo non-negative.
        this.enemyCount = ((this.random.nextInt() & Integer.MAX_VALUE) % 3) + 1;
        int kind = 0;
        int roll = this.random.nextInt() & Integer.MAX_VALUE;
        // Map 2 gives kind 0 or 1, map 7 gives 2 or 3, map 8 gives 2 or 4, map 9 gives 4 or 5.
        // Other maps would give kind 0, but maybeEncounter calls this only on these four.
        switch (this.mapId) {// 遇敌
            case CONST_TWO:
                kind = roll % 2;
                break;
            case 7:
                kind = (roll % 2) + CONST_TWO;
                break;
            case 8:
                kind = (roll % 2) * CONST_TWO + CONST_TWO;
                break;
            case CONST_NINE:
                kind = (roll % 2) + CONST_FOUR;
                break;
        }
        // Group size and kind come from above; HP and attack come from the tables.
        spawnEncounter(kind, this.enemyCount);// 创建敌人
    }

    /**
     * Counts members whatever their HP, unlike countAlive.
     */
    private int countParty() {
        int count = 0;
        for (int i = 0; i < this.actorState.length; ++i) {
            if (this.actorState[i] >= 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * A divisor in pickRandomLiving and the reward split. Those callers assume at least one living
     * member.
     */
    private int countAlive() {
        int count = 0;
        for (int i = 0; i < this.actorState.length; ++i) {
            if (this.actorState[i] >= 0 && this.actorHp[i] > 0) {
                ++count;
            }
        }
        return count;
    }

    @Override
    public void run() {
        // Ends only on state 3, which game over, the final story event and the return confirmation
        // all set.
        while (this.gameState != CONST_THREE) {// 游戏结束时退出
            // Taken before the update so the sleep below can pace the whole frame.
            long start = System.currentTimeMillis();
            try {
                // Only the map and battle states change on their own; the others change on key
                // presses.
                if (this.gameState == CONST_TWO) { // 游戏地图场景中
                    updateMap();
                } else if (gameState == CONST_ONE) {
                    updateBattle();
                }
                // While a purchase message is up, frameTimer gains 5 per frame, so 30 is reached
                // after about 6 frames.
                if (purchased) {
                    frameTimer += 5;
                }
                // repaint only queues a paint, which the UI thread performs through paint.
                repaint();
            } catch (Throwable ex) {
                // A failure in one frame is logged and the loop goes on with the next frame.
                ex.printStackTrace();
            }
            // The sleep keeps the frame at frameDelayMs: 30 ms of work sleeps 70 ms.
            long elapsed = System.currentTimeMillis() - start;
            // Frames are paced to frameDelayMs; a frame that overruns is not made up.
            if (elapsed < this.frameDelayMs) {
                try {
                    Thread.sleep(this.frameDelayMs - elapsed);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void updateMap() {
        // Each axis is checked separately, and a step is taken only when isBlocked reports the
        // target as not blocking. Bounds are in sub-tile units, so 20 rows allow playerY up to 59.
        if ((this.keyHeld & KEY_UP) != 0) {
            // The bound stops the player at row 0. Without it, isBlocked would read row 0 again,
            // since -1 / 3 is 0 in Java.
            if (this.playerY > 0 && !isBlocked(this.playerX, this.playerY - 1)) {
                --this.playerY;
                checkEvents();
            }
        } else if ((this.keyHeld & KEY_DOWN) != 0) {
            if (this.playerY < (this.gameMap.tileGrid.length * CONST_THREE) - 1
                    && !isBlocked(this.playerX, this.playerY + 1)) {
                ++this.playerY;
                checkEvents();
            }
        }
        if ((this.keyHeld & KEY_LEFT) != 0) {
            // Each accepted step runs checkEvents at once, so exits and triggers see the new
            // position.
            if (this.playerX > 0 && !isBlocked(this.playerX - 1, this.playerY)) {
                --this.playerX;
                checkEvents();
            }
        } else if ((this.keyHeld & KEY_RIGHT) != 0) {
            if (this.playerX < (this.gameMap.tileGrid[0].length * CONST_THREE) - 1
                    && !isBlocked(this.playerX + 1, this.playerY)) {
                ++this.playerX;
                checkEvents();
            }
        }
        // The player sprite animates only while a direction is held.
        if ((this.keyHeld & (KEY_RIGHT | KEY_UP | KEY_DOWN | KEY_LEFT)) != 0) {
            this.playerSprite.nextFrame();
        }
    }

    // true when the tile at the given position blocks movement
    private boolean isBlocked(int x, int y) {
        // Tiles 0, 4-5, 17, 18-25, 33 and 40-48 let the player through; every other id blocks.
        int tileX = x / CONST_THREE;
        int tileY = y / CONST_THREE;
        // tileGrid is indexed [row][column], that is [y][x]. Position (7, 50) reads
        // tileGrid[16][2].
        byte tile = this.gameMap.tileGrid[tileY][tileX];
        // Tile 20 lies in 18 to 25, so it lets the player through; tile 10 fails every test and
        // blocks.
        return tile != 0 && ((CONST_FOUR > tile || tile > CONST_FIVE) && tile != 17
                && (18 > tile || tile > 25) && tile != 33 && (40 > tile || tile > 48));
    }

    /**
     * Half-open tile rectangle: left <= tileX < left + width.
     */
    private boolean inRegion(int x, int y, int left, int top, int width, int height) {
        int tileX = x / CONST_THREE;
        int tileY = y / CONST_THREE;
        // With left 2 and width 3, tile columns 2, 3 and 4 match and column 5 does not.
        if (left <= tileX && top <= tileY && tileX < left + width && tileY < top + height) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized with drawWorld and reloadStage so gameMap is not swapped mid-scan. enabled is
     * true after a step and false when the select key is pressed. A flag outside the option range
     * answers only the select key, except -1 and MAX_INT, which never answer.
     */
    private synchronized int findTrigger(boolean enabled) {
        // Groups are tested in array order and the first match wins, so where regions overlap the
        // lower index takes priority.
        for (int i = 0; i < this.gameMap.groups.length; ++i) {
            MapGroup group = this.gameMap.groups[i];
            if (inRegion(this.playerX, this.playerY, group.regionX, group.regionY, group.regionW, group.regionH)) {
                // The flag selects an option set only while it is from 0 to options.size() - 1.
                if (0 <= this.flags[group.flagId] && this.flags[group.flagId] < group.options.size()) {
                    if (((OptionSet) group.options.elementAt(this.flags[group.flagId])).enabled == enabled) {
                        return i;
                    }
                } else if (this.flags[group.flagId] != -1 && this.flags[group.flagId] != MAX_INT && !enabled) {
                    return i;
                }
            }
        }
        return NONE;
    }

    @Override
    protected void keyReleased(int key) {
        // Game actions follow Canvas: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN. A release clears keyHeld only
        // if it holds the bit handleMapKey set for that key, so releasing a key other than the
        // held direction keeps the walk going. UP checks KEY_RIGHT because handleMapKey maps the
        // up action to that bit.
        if (this.gameState == CONST_TWO) {
            int action = getGameAction(key);
            switch (action) {
                case CONST_ONE:
                    if ((this.keyHeld & KEY_RIGHT) != 0) {
                        this.keyHeld = 0;
                        return;
                    }
                    return;
                case CONST_TWO:
                    if ((this.keyHeld & KEY_UP) != 0) {
                        this.keyHeld = 0;
                        return;
                    }
                    return;
                case CONST_FIVE:
                    if ((this.keyHeld & KEY_DOWN) != 0) {
                        this.keyHeld = 0;
                        return;
                    }
                    return;
                case 6:
                    if ((this.keyHeld & KEY_LEFT) != 0) {
                        this.keyHeld = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * -6 and -7 are the FullCanvas soft keys, KEY_SOFTKEY1 and KEY_SOFTKEY2.
     */
    @Override
    protected void keyPressed(int key) {
        // Any key leaves the opening prompt, and that key does nothing else.
        if (this.gameState == 16) {
            this.gameState = CONST_TWO;
        } else if (this.gameState == CONST_TWO) { // 游戏地图场景中
            // Left soft key opens the in-game menu, with the status view on actor 0.
            if (key == -6) {
                this.actorIndex = 0;
                this.gameState = CONST_FIVE;
            } else if (getGameAction(key) == 8 && findItemTrigger() >= 0) {
                this.gameState = 14;
            } else {
                handleMapKey(key);
            }
        } else if (this.gameState == CONST_FOUR) {
            handleDialogKey(key);
        } else if (this.gameState == 14) {
            // The chest is looked up again at the current position. treasureIds maps the chest id
            // to an item id, and treasureTaken hides the chest for good.
            int itemTrigger = findItemTrigger();
            if (itemTrigger >= 0) {
                // Stock of the chest's item rises by one.
                this.itemCounts[this.treasureIds[itemTrigger]]++;
                this.treasureTaken[itemTrigger] = true;
            }
            this.gameState = CONST_TWO;
        } else if (this.gameState == CONST_ONE) {
            handleBattleKey(key);
        } else if (this.gameState == CONST_FIVE) {
            handleMainMenuKey(key);
        } else if (this.gameState == CONST_THREE) {
            // Any key on the game-over screen shows a new MenuCanvas.
            Display.getDisplay(this.midlet).setCurrent(new MenuCanvas(this.midlet));
        } else if (this.gameState == CONST_NINE) {
            handleSaveKey(key);
        } else if (this.gameState == 10) {
            handleLoadKey(key);
        } else if (this.gameState == 19) {
            handleConfirmKey(key);
        } else if (this.gameState == CONST_TWENTY) {
            handleHelpKey(key);
        }
    }

    /**
     * Help pages run 0 to 2.
     */
    private void handleHelpKey(int key) {
        // Right soft key goes back to the in-game menu. The key still passes through the paging
        // switch below.
        if (key == -7) {
            this.gameState = CONST_FIVE;
        }
        // Up pages back and down forward, within pages 0 to 2.
        switch (getGameAction(key)) {
            case CONST_ONE:
                if (MenuCanvas.helpPage > 0) {
                    MenuCanvas.helpPage--;
                    return;
                }
                return;
            case CONST_TWO:
            case CONST_THREE:
            case CONST_FOUR:
            case CONST_FIVE:
            default:
                return;
            case 6:
                if (MenuCanvas.helpPage < 2) {
                    MenuCanvas.helpPage++;
                    return;
                }
                return;
        }
    }

    /**
     * Groups with flagId 50 or above have no line-by-line dialog; any key runs their trigger.
     */
    private void handleDialogKey(int key) {
        MapGroup group = this.gameMap.groups[this.triggerIndex];
        if (group.flagId >= 50) {
            runTrigger();
        } else if (this.flags[group.flagId] == SHOP_FLAG) {
            handleShopKey(key);
        } else {
            String line;
            switch (getGameAction(key)) {
                case CONST_ONE:
                    // Scrolls three lines at a time, the number drawDialogBox shows.
                    this.textScroll = Math.max(0, this.textScroll - CONST_THREE);
                    return;
                default:
                    return;
                case 6:
                    // Scrolls forward only while more than three lines remain from the top one.
                    if (0 <= this.flags[group.flagId] && this.flags[group.flagId] < group.options.size() && this.lineCount
                            - this.textScroll > CONST_THREE) {
                        this.textScroll = Math.min(this.lineCount - 1, this.textScroll + CONST_THREE);
                        return;
                    }
                    return;
                case 8:
                    // Select moves to the next entry of the active set and measures it. On the
                    // last entry, or when the flag selects no set, it runs the group's trigger
                    // instead.
                    if (0 <= this.flags[group.flagId] && this.flags[group.flagId] < group.options.size()) {
                        OptionSet set = (OptionSet) group.options.elementAt(this.flags[group.flagId]);
                        if (this.dialogLine < set.keys.size() - 1) {
                            this.dialogLine++;
                            // Each new entry starts from its first line.
                            this.textScroll = 0;
                            line = (String) set.values.elementAt(this.dialogLine);
                            // Width 110 must match drawDialogBox so the count agrees with what is
                            // drawn.
                            this.lineCount = countTextLines(this.font, line, 110);
                            return;
                        }
                        runTrigger();
                        return;
                    }
                    runTrigger();
                    return;
            }
        }
    }

    /**
     * shopCursor indexes itemPrices and itemNames directly, and shopItems maps it to the stock
     * counter. They agree because shopItems runs 0 to 5.
     */
    private void handleShopKey(int key) {
        // Right soft key leaves the shop straight for the map, without going through runTrigger.
        if (key == -7) {
            this.gameState = CONST_TWO;
        } else {
            switch (getGameAction(key)) {
                case CONST_ONE:
                    // Moving the cursor hides the purchase message, so the message always names
                    // the item under the cursor, which is the one just bought.
                    this.shopCursor = Math.max(0, this.shopCursor - 1);
                    this.purchased = false;
                    // Scrolls the window up once the cursor passes its top.
                    if (this.shopCursor < this.shopTop) {
                        this.shopTop = this.shopCursor;
                        return;
                    }
                    return;
                default:
                    return;
                case 6:
                    this.shopCursor = Math.min(this.shopItems.length - 1, this.shopCursor + 1);
                    this.purchased = false;
                    // Window of 8 rows from shopTop; with 6 entries it never scrolls.
                    if (this.shopCursor - 8 >= this.shopTop) {
                        this.shopTop = (this.shopCursor - 8) + 1;
                        return;
                    }
                    return;
                case 8:
                    // Buying needs gold of at least the price. Otherwise nothing changes and
                    // drawShop prefixes the warning to the description.
                    if (this.gold >= this.itemPrices[this.shopCursor]) {
                        this.itemCounts[this.shopItems[this.shopCursor]]++;
                        // The price comes off after the stock rises. The check above keeps gold
                        // from going negative.
                        this.gold -= this.itemPrices[this.shopCursor];
                        this.purchased = true;
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Called from paint while purchased is set. frameTimer moves in steps of 5 from 0; at 30 or
     * more the message hides.
     */
    public void drawPurchaseResult(Graphics g) {
        g.setColor(0);
        // Black label at (20, 190) and the red item name at (100, 190), both anchored TOP | LEFT,
        // which is 20.
        g.drawString("你购买了：", 20, 190, 20);
        g.setColor(0xFF0000);
        g.drawString(itemNames[shopCursor], 100, 190, 20);

        if (frameTimer >= 30) {
            this.purchased = false;

            this.frameTimer = 0;
        }
    }

    /**
     * Choice 0 opens the main menu and sets state 3, which also ends the run loop. Choice 1
     * returns to the in-game menu. The select key re-enters here as -6.
     */
    private void handleConfirmKey(int key) {
        if (key == -6) {
            if (this.confirmChoice == 0) {
                Display.getDisplay(this.midlet).setCurrent(new MenuCanvas(this.midlet));
                ((Ghost) this.midlet).playTune(3, -1);
                this.gameState = CONST_THREE;
            } else {
                this.gameState = CONST_FIVE;
            }
        }
        // Up and left select answer 0; right and down select answer 1.
        switch (getGameAction(key)) {
            case CONST_ONE:
            case CONST_TWO:
                this.confirmChoice = 0;
                return;
            case CONST_THREE:
            case CONST_FOUR:
            default:
                return;
            case CONST_FIVE:
            case 6:
                this.confirmChoice = 1;
                return;
            case 8:
                handleConfirmKey(-6);
                return;
        }
    }

    /**
     * Directions are turned for the isometric map: up moves +x, left -y, right +y, down -x. Each
     * sets its own facing frames.
     */
    private void handleMapKey(int key) {
        // Each direction replaces keyHeld and the frame pair. Up uses pair 0 {4, 5}, down pair 1
        // {0, 1}, left pair 2 {6, 7} and right pair 3 {2, 3}.
        switch (getGameAction(key)) {
            case CONST_ONE:
                this.keyHeld = KEY_RIGHT;
                this.playerSprite.setFrameOrder(playerFrames[0]);
                return;
            case CONST_TWO:
                this.keyHeld = KEY_UP;
                this.playerSprite.setFrameOrder(playerFrames[2]);
                return;
            case CONST_THREE:
            case 4:
            case 7:
            default:
                return;
            case CONST_FIVE:
                this.keyHeld = KEY_DOWN;
                this.playerSprite.setFrameOrder(playerFrames[CONST_THREE]);
                return;
            case 6:
                this.keyHeld = KEY_LEFT;
                this.playerSprite.setFrameOrder(playerFrames[1]);
                return;
            case 8:
                // Select looks for a group that answers the select key at the current spot.
                startDialog(false);
                return;
        }
    }

    /**
     * In the item tab with a target open, the right soft key backs out of target choice. Otherwise
     * it leaves the menu and resets to the first tab.
     */
    private void handleMainMenuKey(int key) {
        if (key == -7) {
            if (this.menuTab != 1 || this.targetIndex < 0) {
                this.gameState = CONST_TWO;
                this.menuTab = 0;
                return;
            } else if (this.menuTab == 1) {
                this.targetIndex = NONE;
                return;
            }
        } else if (key == -6) {
            // Re-dispatches as key code -5 so the left soft key follows that key's path.
            handleMainMenuKey(SELECT_KEY);
            return;
        }
        // Game actions: 2 LEFT and 5 RIGHT switch tabs; 1 UP, 6 DOWN and 8 FIRE go to the tab.
        int gameAction = getGameAction(key);
        if (gameAction == 2) {
            // Left and right cycle tabs with wrap: from tab 0, left goes to tab 3.
            this.menuTab = ((this.menuTab + this.menuTabs.length) - 1) % this.menuTabs.length;
        } else if (gameAction == CONST_FIVE) {
            this.menuTab = (this.menuTab + 1) % this.menuTabs.length;
        } else {
            // Only the status, item and system tabs take keys; the skill tab only displays.
            switch (this.menuTab) {
                case 0:// 界面1：状态
                    switch (gameAction) {
                        case CONST_ONE:
                            // Up and down cycle living party members and wrap at the ends.
                            this.actorIndex = (this.actorIndex == findFirstLiving()) ? findLastLiving()
                                    : findPrevLiving(this.actorIndex);
                            return;
                        case CONST_TWO:
                        case CONST_THREE:
                        case CONST_FOUR:
                        case CONST_FIVE:
                        default:
                            return;
                        case 6:
                            this.actorIndex = (this.actorIndex == findLastLiving()) ? findFirstLiving()
                                    : findNextLiving(this.actorIndex);
                            return;
                    }
                case 1:// 界面2：物品
                    handleItemMenuKey(key);
                    return;
                case 2:
                default:
                    return;
                case CONST_THREE:
                    handleWorldMenu(key);// 系统
                    return;
            }
        }
    }

    private void handleItemMenuKey(int key) {
        switch (getGameAction(key)) {
            case CONST_ONE:
                // While a target is open, up and down walk through members including fallen ones,
                // since requireAlive is false, so item 5 can reach them.
                if (this.targetIndex != NONE) {
                    this.targetIndex = findPrevActor(this.targetIndex, false);
                    if (this.targetIndex == NONE) {
                        this.targetIndex = findLastActor(false);
                        return;
                    }
                    return;
                }
                // The cursor stops at the first item.
                this.itemCursor = Math.max(0, this.itemCursor - 1);
                if (this.itemCursor < this.itemScroll) {
                    // Scroll snaps to an even index: cursor 3 above the window sets it to 2.
                    this.itemScroll = (this.itemCursor / 2) * 2;
                    return;
                }
                return;
            default:
                return;
            case 6:
                if (this.targetIndex != NONE) {
                    this.targetIndex = findNextActor(this.targetIndex, false);
                    if (this.targetIndex == this.actorState.length) {
                        this.targetIndex = findFirstActor(false);
                        return;
                    }
                    return;
                }
                this.itemCursor = Math.min(this.itemNames.length - 1, this.itemCursor + 1);
                if (this.itemCursor >= this.itemScroll + 7) {
                    // Keeps the cursor inside the window: cursor 7 gives scroll 4.
                    this.itemScroll = ((this.itemCursor / 2) * 2) - 2;
                    return;
                }
                return;
            case 8:
                // An item with no stock does nothing.
                if (this.itemCounts[this.itemCursor] > 0) {
                    // Item 2 affects the whole party, so it is used at once without a target.
                    if (this.itemCursor == CONST_TWO) {
                        useItem(this.itemCursor, 0);
                        this.itemCounts[this.itemCursor]--;
                        return;
                    } else if (this.targetIndex == NONE) {
                        // The first press opens the party list on the first living member; the
                        // second uses the item on the chosen one.
                        this.targetIndex = findFirstLiving();
                        return;
                    } else {
                        // The item is spent whether or not useItem changed anything, for example a
                        // heal chosen for a fallen member.
                        useItem(this.itemCursor, this.targetIndex);
                        this.itemCounts[this.itemCursor]--;
                        this.targetIndex = NONE;
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Item effects: 0 and 1 heal 30 and 60 HP, 2 heals living members 50, 3 and 4 restore 20 and
     * 50 MP, 5 revives or heals by a tenth of max HP, 6 adds 500 experience. Heals are capped at
     * the maximum and skip fallen members; only item 5 reaches them.
     */
    private void useItem(int item, int actor) {
        switch (item) {// 回复效果
            case 0:
            case 1:
                if (this.actorState[actor] >= 0 && this.actorHp[actor] > 0) {
                    this.actorHp[actor] = Math.min(
                            this.actorHp[actor] + (item == 0 ? 30 : 60), this.actorMaxHp[actor]);
                    return;
                }
                return;
            case CONST_TWO:
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.actorState[i] >= 0 && this.actorHp[i] > 0) {
                        this.actorHp[i] = Math.min(this.actorHp[i] + 50, this.actorMaxHp[i]);
                    }
                }
                return;
            case CONST_THREE:
            case CONST_FOUR:
                if (this.actorState[actor] >= 0 && this.actorHp[actor] > 0) {
                    this.actorMp[actor] = Math.min(
                            this.actorMp[actor] + (item == CONST_THREE ? 20 : 50), this.actorMaxMp[actor]);
                    return;
                }
                return;
            case CONST_FIVE:
                if (this.actorHp[actor] <= 0) {
                    // Integer division: max 50 revives with 5 HP, and a max below 10 gives 0,
                    // leaving the member down.
                    this.actorHp[actor] = this.actorMaxHp[actor] / 10;
                    return;
                }
                // A living member gains a tenth of max HP, capped: max 150 at 100 HP goes to 115.
                this.actorHp[actor] = Math.min(this.actorHp[actor] + (this.actorMaxHp[actor] / 10),
                        this.actorMaxHp[actor]);
                return;
            case 6:
                this.actorExp[actor] += 500;
                checkLevelUp(actor);
                return;
            default:
                return;
        }
    }

    /**
     * System entries by cursor: 0 resume, 1 return confirmation, 2 help, 3 save, 4 load, 5 asks
     * whether to exit, and commandAction then exits or comes back. Up and down wrap over six
     * entries.
     */
    private void handleWorldMenu(int key) {
        if (key == -7 && this.systemCursor == 4) {
            return;
        }
        switch (getGameAction(key)) {
            case CONST_ONE:
                this.systemCursor = ((this.systemCursor + this.systemMenu.length) - 1) % this.systemMenu.length;
                return;
            case CONST_TWO:
            case CONST_THREE:
            case CONST_FOUR:
            case CONST_FIVE:
            default:
                return;
            case 6:
                this.systemCursor = (this.systemCursor + 1) % this.systemMenu.length;
                return;
            case 8:
                switch (this.systemCursor) {
                    case 0:
                        this.gameState = CONST_TWO;
                        return;
                    case 1:
                        this.gameState = 19;
                        return;
                    case CONST_TWO:
                        this.gameState = CONST_TWENTY;
                        return;
                    case CONST_THREE:
                        this.gameState = CONST_NINE;
                        return;
                    case CONST_FOUR:
                        this.gameState = 10;
                        return;
                    case CONST_FIVE:
                        // Alert.FOREVER keeps the question up until OK or cancel is chosen.
                        Alert alert = new Alert(this.systemMenu[CONST_FIVE], "是否退出游戏?", null, null);
                        alert.setTimeout(Alert.FOREVER);
                        alert.addCommand(this.okCommand);
                        alert.addCommand(this.cancelCommand);
                        alert.setCommandListener(this);
                        Display.getDisplay(this.midlet).setCurrent(alert);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Record layout, read back in the same order by loadGame. First the save time (long), then
     * playerX, playerY, gold and mapId. Per actor come 15 ints, the actorItems count, and for each
     * entry its id, itemExp and itemLevel. Then 50 item counts, 20 treasure booleans and 100
     * flags. With the starting entries that is 936 bytes. A field added here must be added to
     * loadGame at the same position.
     */
    private void saveGame(int slot) throws RecordStoreException {// 存档
        RecordStore rs = RecordStore.openRecordStore(RECORD_NAME, true);
        // The record is built in memory and stored with one setRecord, so a failure while writing
        // fields leaves the slot's old record in place.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = null;
        try {
            try {
                dout = new DataOutputStream(bout);
                // Synchronized with the map methods so position, map and flags are written as one
                // snapshot while the loop thread runs.
                synchronized (this) {
                    // saveTimes is updated only once the record is written, so the slot list
                    // shows the new time only for a save that took place.
                    long time = System.currentTimeMillis();
                    dout.writeLong(time);
                    dout.writeInt(this.playerX);
                    dout.writeInt(this.playerY);
                    dout.writeInt(this.gold);
                    dout.writeInt(this.mapId);
                    // Each actor block: state, level, experience, max and current HP, max and
                    // current MP, attack, defense, evade, crit, then both skill experience and
                    // level pairs.
                    for (int j = 0; j < this.actorState.length; j++) {
                        dout.writeInt(this.actorState[j]);
                        dout.writeInt(this.actorLevels[j]);
                        dout.writeInt(this.actorExp[j]);
                        dout.writeInt(this.actorMaxHp[j]);
                        dout.writeInt(this.actorHp[j]);
                        dout.writeInt(this.actorMaxMp[j]);
                        dout.writeInt(this.actorMp[j]);
                        dout.writeInt(this.actorAttack[j]);
                        dout.writeInt(this.actorDefense[j]);
                        dout.writeInt(this.actorEvade[j]);
                        dout.writeInt(this.actorCrit[j]);
                        dout.writeInt(this.skillExp[j]);
                        dout.writeInt(this.skillLevel[j]);
                        dout.writeInt(this.skillExp2[j]);
                        dout.writeInt(this.skillLevel2[j]);
                        // The entry count goes first, so loadGame knows how many triples follow.
                        int size = this.actorItems[j].size();
                        dout.writeInt(size);
                        for (int k = 0; k < size; k++) {
                            int itemId = ((Integer) this.actorItems[j].elementAt(k)).intValue();
                            dout.writeInt(itemId);
                            // Experience and level are stored per entry id, so an id held by two
                            // actors is written twice with the same values.
                            dout.writeInt(this.itemExp[itemId]);
                            dout.writeInt(this.itemLevel[itemId]);
                        }
                    }
                    // 50 stock counts, 20 chest marks and 100 flags. These array lengths fix the
                    // record size and must match loadGame.
                    for (int j2 = 0; j2 < this.itemCounts.length; j2++) {
                        dout.writeInt(this.itemCounts[j2]);
                    }
                    for (int j3 = 0; j3 < this.treasureTaken.length; j3++) {
                        dout.writeBoolean(this.treasureTaken[j3]);
                    }
                    for (int j4 = 0; j4 < this.flags.length; j4++) {
                        dout.writeInt(this.flags[j4]);
                    }
                    dout.flush();
                    // Slot n is record n + 1, which the padding in the static initializer
                    // guarantees exists.
                    rs.setRecord(slot + 1, bout.toByteArray(), 0, bout.size());
                    saveTimes[slot] = time;
                }
                if (dout == null) {
                    return;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                if (dout == null) {
                    return;
                }
            }
            try {
                dout.close();
            } catch (IOException ex2) {
            }
        } catch (Throwable th) {
            // Other failures, such as a RecordStoreException from setRecord, close the stream and
            // are thrown on to the caller once the store is closed below.
            if (dout != null) {
                try {
                    dout.close();
                } catch (IOException e2) {
                }
            }
            throw th;
        } finally {
            // Closes the store on every path, including the rethrow.
            rs.closeRecordStore();
        }
    }

    /**
     * Fields must be read in exactly saveGame's order. reloadStage runs as soon as mapId is known,
     * so the map matches the restored position. A slot still holding the 1-byte placeholder fails
     * at readLong with an IOException.
     */
    private void loadGame(int slot) throws RecordStoreException, IOException {
        // 读档（包括加载地图）
        RecordStore rs = RecordStore.openRecordStore(RECORD_NAME, true);
        // The store is opened with create true, as in the static initializer.
        byte[] data;
        try {
            data = rs.getRecord(slot + 1);
        } finally {
            // The store is closed before parsing; the bytes are already held in data.
            rs.closeRecordStore();
        }
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
        // The save time is skipped here, since saveTimes already holds it.
        din.readLong();
        this.playerX = din.readInt();
        this.playerY = din.readInt();
        this.gold = din.readInt();
        this.mapId = din.readInt();
        reloadStage();
        // Actor blocks are read in saveGame's field order.
        for (int j = 0; j < this.actorState.length; j++) {
            this.actorState[j] = din.readInt();
            this.actorLevels[j] = din.readInt();
            this.actorExp[j] = din.readInt();
            this.actorMaxHp[j] = din.readInt();
            this.actorHp[j] = din.readInt();
            this.actorMaxMp[j] = din.readInt();
            this.actorMp[j] = din.readInt();
            this.actorAttack[j] = din.readInt();
            this.actorDefense[j] = din.readInt();
            this.actorEvade[j] = din.readInt();
            this.actorCrit[j] = din.readInt();
            this.skillExp[j] = din.readInt();
            this.skillLevel[j] = din.readInt();
            this.skillExp2[j] = din.readInt();
            this.skillLevel2[j] = din.readInt();
            // Emptied first so loading over a running game does not add entries twice.
            this.actorItems[j].setSize(0);
            int itemCount = din.readInt();
            for (int k = 0; k < itemCount; k++) {
                // The entry id indexes itemExp and itemLevel, so it must be below 10.
                int itemId = din.readInt();
                this.actorItems[j].addElement(new Integer(itemId));
                this.itemExp[itemId] = din.readInt();
                this.itemLevel[itemId] = din.readInt();
            }
        }
        // Stock, chest marks and flags follow, with the lengths they were written with.
        for (int j2 = 0; j2 < this.itemCounts.length; j2++) {
            this.itemCounts[j2] = din.readInt();
        }
        for (int j3 = 0; j3 < this.treasureTaken.length; j3++) {
            this.treasureTaken[j3] = din.readBoolean();
        }
        for (int j4 = 0; j4 < this.flags.length; j4++) {
            this.flags[j4] = din.readInt();
        }
    }

    /**
     * Priority per step: a map exit first, then a step-triggered group, then a random encounter.
     */
    private void checkEvents() {
        // Because of the short-circuit, a step onto an exit never also runs a trigger or a battle.
        if (!checkExits() && !startDialog(true)) {
            maybeEncounter();
        }
    }

    /**
     * Chest pick-up areas are inclusive on both sides: tiles chestPickupX..chestPickupX +
     * chestPickupWidth by chestPickupY..chestPickupY + chestPickupHeight. Returns the chest id, not
     * the array index.
     */
    private int findItemTrigger() {
        for (int i = 0; i < this.gameMap.chestIds.length; i++) {
            // The player's tile, the same for every chest in the loop.
            int tileX = this.playerX / CONST_THREE;
            int tileY = this.playerY / CONST_THREE;
            // A pickup at (4, 5) with width 1 and height 0 covers tile columns 4 and 5 on row 5.
            if (this.gameMap.chestPickupX[i] <= tileX && this.gameMap.chestPickupY[i] <= tileY
                    && tileX <= this.gameMap.chestPickupX[i] + this.gameMap.chestPickupWidth[i]
                    && tileY <= this.gameMap.chestPickupY[i] + this.gameMap.chestPickupHeight[i]
                    && !this.treasureTaken[this.gameMap.chestIds[i]]) {
                return this.gameMap.chestIds[i];
            }
        }
        return NONE;
    }

    private void maybeEncounter() {
        // Random battles happen only on maps 2 and 7 to 9, at 2% per step.
        if ((this.mapId == CONST_TWO || 7 <= this.mapId && this.mapId <= CONST_NINE) && rollChance(2)) {
            randomEncounter();
        }
    }

    private boolean startDialog(boolean enabled) {
        // Stored before beginDialog, which reads it.
        this.triggerIndex = findTrigger(enabled);
        if (this.triggerIndex >= 0) {
            beginDialog();
            return true;
        }
        return false;
    }

    /**
     * An exit replaces mapId and puts the player on the target tile times three, at the tile's
     * first sub-cell.
     */
    private boolean checkExits() {
        // The link arrays are parallel. The first link whose region holds the player wins.
        for (int i = 0; i < this.gameMap.linkTargetMap.length; i++) {
            if (inRegion(this.playerX, this.playerY, this.gameMap.linkRegionX[i], this.gameMap.linkRegionY[i],
                    this.gameMap.linkRegionW[i], this.gameMap.linkRegionH[i])) {
                this.mapId = this.gameMap.linkTargetMap[i];
                // Target tile (10, 2) puts the player at (30, 6).
                this.playerX = this.gameMap.linkTargetX[i] * CONST_THREE;
                this.playerY = this.gameMap.linkTargetY[i] * CONST_THREE;
                reloadStage();
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized with drawWorld and findTrigger so neither sees a half-replaced map.
     */
    private synchronized void reloadStage() {
        ((Ghost) this.midlet).playTune(this.mapBgm[this.mapId], NONE);
        // The tune comes first, then the map, then its tile images, since loadStageTiles needs the
        // new gameMap.
        this.gameMap = MapData.loadMap(this.mapId);
        loadStageTiles();
    }

    /**
     * Measures the first line for scrolling. Groups without an option set, such as shops, enter
     * state 4 without it.
     */
    private void beginDialog() {
        this.textScroll = 0;
        this.dialogLine = 0;
        MapGroup group = this.gameMap.groups[this.triggerIndex];
        if (0 <= this.flags[group.flagId] && this.flags[group.flagId] < group.options.size()) {
            String line = (String) ((OptionSet) group.options.elementAt(this.flags[group.flagId])).values
                    .elementAt(this.dialogLine);
            this.lineCount = countTextLines(this.font, line, 110);
        }
        // State 4 sends keys to handleDialogKey and paint to drawDialog.
        this.gameState = CONST_FOUR;
    }

    /**
     * Story effects keyed by the group's flag. Cases that start a battle return before the reset
     * below, leaving state 1. triggerAutoEvent then reopens the dialog after the battle with the
     * flag at 1, and the next pass here applies the outcome.
     */
    private void runTrigger() {
        int flagId = this.gameMap.groups[this.triggerIndex].flagId;
        switch (flagId) {
            case 0:
                // Group 0 runs once and is then hidden.
                this.flags[0] = -1;
                break;
            case 1:
                // First use sets flag 1 to 1 and makes group 12 inert.
                if (this.flags[1] == 0) {
                    this.flags[1] = 1;
                    this.flags[12] = MAX_INT;
                    break;
                }
                break;
            case CONST_THREE:
                // Flag 3 goes from 0 to 1 on first talk. triggerAutoEvent sets it to 2 after the
                // flag-19 battle, and this talk then brings actor 3 into the party at the party's
                // average level.
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = 1;
                } else if (this.flags[flagId] == 2) {
                    this.flags[flagId] = NONE;
                    this.flags[12] = MAX_INT;
                    levelUp(CONST_THREE);
                    break;
                }
                break;
            case 11:
                if (this.flags[flagId] == 0) {
                    // While flag 11 is 0 the player goes to (30, 6), tile (10, 2) of map 0;
                    // reloadStage runs only when coming from another map.
                    this.playerX = 30;
                    this.playerY = 6;
                    if (this.mapId != 0) {
                        this.mapId = 0;
                        reloadStage();
                        break;
                    }
                }
                break;
            case 12:
                // The map is reloaded only when it actually changes, so reloadStage and its
                // playTune call run once per change.
                if (this.flags[flagId] == 0 || this.flags[flagId] == 1) {
                    // Tile (21, 15) of map 0, while flag 12 is 0 or 1.
                    this.playerX = 63;
                    this.playerY = 45;
                    if (this.mapId != 0) {
                        this.mapId = 0;
                        reloadStage();
                    }
                }
                break;
            case 13:
                if (this.flags[flagId] == 0) {
                    // After the first use, groups 11 and 13 both become inert.
                    this.flags[11] = MAX_INT;
                    this.flags[flagId] = MAX_INT;
                }
                break;
            case 14:
                if (this.flags[flagId] == 0) {
                    // Tile (45, 23) of map 2, while flag 14 is 0.
                    this.playerX = 135;
                    this.playerY = 69;
                    if (this.mapId != CONST_TWO) {
                        this.mapId = CONST_TWO;
                        reloadStage();
                        break;
                    }
                }
                break;
            case 15:
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = MAX_INT;
                    // Actor 1 leaves the party and flag 16 opens at 0. Case 16 acts only after
                    // flags 23-26 raise it to 1, and case 18 brings actor 1 back.
                    this.actorState[1] = NONE;
                    this.flags[16] = 0;
                }
                break;
            case 16:// 事件出现
                // Acts only at 1, reached once flags 23 to 26 are done. It hides group 16 and
                // opens 17 and 28.
                if (this.flags[flagId] == 1) {
                    this.flags[flagId] = NONE;
                    this.flags[17] = 0;
                    this.flags[28] = 0;
                }
                break;
            case 17:
                // Hides group 17 and opens group 29.
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = NONE;
                    this.flags[29] = 0;
                }
                break;
            case 18:
                // Hides group 18 and brings actor 1 back into the party with state 0.
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = NONE;
                    this.actorState[1] = 0;
                }
                break;
            case 19:// 战斗发生
                if (this.flags[flagId] == 0) {
                    // Kind 7 battle. This flag moves to 1 only in triggerAutoEvent after the win.
                    spawnEncounter(7, 1);
                    return;
                } else if (this.flags[flagId] == 1) {
                    // Second pass after the kind 7 win: hides group 19, sets flag 12 to 1, returns
                    // the player to the new-game start on map 0, and actor 1 leaves the party.
                    this.flags[flagId] = NONE;
                    this.flags[12] = 1;
                    this.playerX = 6;
                    this.playerY = 48;
                    if (this.mapId != 0) {
                        this.mapId = 0;
                        reloadStage();
                    }
                    this.actorState[1] = NONE;
                    break;
                }
                break;
            case CONST_TWENTY:// 战斗发生
                if (this.flags[flagId] == 0) {
                    // Kind 8 has 32767 HP. advanceEnemyTurn calls triggerAutoEvent on round 7,
                    // which sets this flag to 1 and reopens the dialog.
                    spawnEncounter(8, 1);
                    return;
                } else if (this.flags[flagId] == 1) {
                    // Second pass after the round-7 event: hides group 20 and opens groups 21 and
                    // 13.
                    this.flags[flagId] = NONE;
                    this.flags[21] = 0;
                    this.flags[13] = 0;
                }
                break;
            case 21:
                // Hides group 21 and brings actor 2 in at the party's average level.
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = NONE;
                    levelUp(CONST_TWO);
                    break;
                }
                break;
            case 22:// 战斗发生
                if (this.flags[flagId] == 0) {
                    spawnEncounter(9, 1);
                    return;
                } else if (this.flags[flagId] == 1) {
                    // After the kind 9 battle this lands on the state-3 screen, which also stops
                    // the run loop.
                    this.gameState = CONST_THREE;
                    return;
                }
                break;
            case 23:
            case 24:
            case 25:
            case 26:
                // Four separate events. When the last of flags 23-26 reaches -1, flag 16 becomes
                // 1.
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = NONE;
                    if (this.flags[23] == NONE && this.flags[24] == NONE
                            && this.flags[25] == NONE && this.flags[26] == NONE) {
                        this.flags[16] = 1;
                        break;
                    }
                }
                break;
            case 28:// 切换地图
                if (this.flags[flagId] == 0) {
                    // Tile (7, 11) of map 3, and group 28 becomes inert.
                    this.playerX = 21;
                    this.playerY = 33;
                    this.flags[flagId] = MAX_INT;
                    if (this.mapId != 3) {
                        this.mapId = 3;
                        reloadStage();
                    }
                }
                break;
            case 29:
                if (this.flags[flagId] == 0) {
                    // Kind 6 with 50 HP and attack 15 given directly rather than from the tables.
                    spawnEnemies(6, 1, 50, 15);
                    return;
                } else if (this.flags[flagId] == 1) {
                    // Second pass after the kind 6 win: hides group 29, makes group 14 inert and
                    // opens group 18.
                    this.flags[flagId] = NONE;
                    this.flags[14] = MAX_INT;
                    this.flags[18] = 0;
                    break;
                }
                break;
        }
        // keyHeld is cleared because keyReleased acts only in state 2. A direction released during
        // the dialog would otherwise keep the player walking.
        this.dialogLine = 0;
        this.keyHeld = 0;
        this.gameState = CONST_TWO;
    }

    /**
     * Integer average over party members, e.g. levels 3 and 10 give 6. With no members it divides
     * by zero.
     */
    private int averageLevel() {
        int total = 0;
        int count = 0;
        for (int i = 0; i < this.actorState.length; i++) {
            if (this.actorState[i] >= 0) {
                total += this.actorLevels[i];
                count++;
            }
        }
        return total / count;
    }

    /**
     * Brings actor i in at the party's average level; if i is already in the party it counts
     * toward that average. Experience is set to that level's floor. Stats grow by level - 1 steps
     * of +2 attack, +1 defense and +5 max HP and MP, both refilled. At average 6: experience 2500,
     * +10 attack, +5 defense, +25 HP and MP.
     */
    private void levelUp(int i) {
        int level = this.actorLevels[i] = averageLevel();
        this.actorExp[i] = expForLevel(level - 1);
        this.actorAttack[i] += (this.actorLevels[i] - 1) * CONST_TWO;
        this.actorDefense[i] += this.actorLevels[i] - 1;
        // Chained assignment: max HP grows and current HP is set equal to it; the next line does
        // the same for MP.
        this.actorHp[i] = this.actorMaxHp[i] = this.actorMaxHp[i] + (this.actorLevels[i] - 1) * CONST_FIVE;
        this.actorMp[i] = this.actorMaxMp[i] = this.actorMaxMp[i] + (this.actorLevels[i] - 1) * CONST_FIVE;
        // State 0 puts the actor in the party with no status.
        this.actorState[i] = 0;
        // Uses >= 10, unlike checkLevelUp's exact 10, so actor 3 joining at level 10 or above gets
        // entry 4 here.
        if (i == CONST_THREE && this.actorLevels[i] >= 10) {
            this.actorItems[CONST_THREE].addElement(new Integer(4));
        }
    }

    private void drawScene(Graphics g) {

        // Clears the whole 176x208 screen before each scene.
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        if (this.gameState == 16) {// 开场提示
            g.setColor(0xff0000);
            drawWorld(g);
            // The arrow image is a strip, and each 21x20 clip shows one piece by shifting the
            // image left: the window at x 114 draws it at 93, showing columns 21 to 41.
            g.setClip(45, 76, 20 + 1, 20);
            g.drawImage(arrowImage, 45, 76, 20);

            g.setClip(114, 76, 20 + 1, 20);
            g.drawImage(arrowImage, 93, 76, 20);

            g.setClip(45, 118, 20 + 1, 20);
            g.drawImage(arrowImage, 3, 118, 20);

            g.setClip(114, 118, 20 + 1, 20);
            g.drawImage(arrowImage, 51, 118, 20);

        } else if (this.gameState != CONST_TWO) {
            if (this.gameState == CONST_ONE) {
                drawGameplay(g);
            } else if (this.gameState == CONST_FOUR) {// 对话框
                drawWorld(g);
                drawDialog(g);
            } else if (this.gameState == CONST_THREE) {// 失败
                g.setColor(0);
                g.fillRect(0, 0, 176/* width */, 208/* height */);
                // Anchor 17 is HCENTER | TOP, so the image's top centre sits at (88, 104).
                g.drawImage(this.gameOverImage, 176 / 2, 208 / 2, 17);
            } else if (this.gameState == CONST_FIVE) {
                drawMainMenu(g);
            } else if (this.gameState == CONST_NINE || this.gameState == 10) {
                drawWorld(g);
                // Save and load share this screen; saveSlot is the highlighted slot.
                drawSaveSlots(g, saveSlot, 16, 77);
            } else if (this.gameState == 14) {// 获得宝物
                drawWorld(g);
                // Same lookup as keyPressed in state 14, so the message names the item that the
                // next key grants.
                int trigger = findItemTrigger();
                if (trigger >= 0) {
                    drawDialogBox(g, NONE, new StringBuffer().append("你获得了宝物:")
                            .append(this.itemNames[this.treasureIds[trigger]]).toString());
                }
            } else if (this.gameState == 19) {
                drawReturnConfirm(g);
            } else if (this.gameState == CONST_TWENTY) {
                g.setColor(0xffffff);// White
                MenuCanvas.drawHelp(g);
                g.setColor(0xff0000);
                // Anchor 40 is BOTTOM | RIGHT, placing the label in the bottom-right corner.
                g.drawString("返回", 166, 196 + 2, 36 + 4);
            }
        } else {// 地图主场景
            g.setColor(0xffffff);
            drawWorld(g);
            // Anchor 36 is BOTTOM | LEFT, placing the menu label in the bottom-left corner.
            g.drawString("菜单", 0, 208, 36);
        }
    }

    /**
     * Isometric projection with 46x23 tiles. Tile (x, y) lands at screen x offsetX + (x + y) * 23
     * and y offsetY + (y - x) * 23 / 2. The offsets put the player's point at (106, 118); at the
     * new-game start (6, 48) they are -308 and -43.
     */
    private synchronized void drawWorld(Graphics g) {
        int playerTileY = this.playerY / CONST_THREE;
        int playerTileX = this.playerX / CONST_THREE;
        int offsetX = 106 - ((((this.playerX + this.playerY) * TILE_WIDTH) / CONST_TWO) / CONST_THREE);
        int offsetY = 118 - ((((this.playerY - this.playerX) * TILE_HEIGHT) / CONST_TWO) / CONST_THREE);
        // Only 8 tiles each way around the player are visited, and the on-screen test trims
        // further.
        int startCol = Math.max(0, playerTileX - 8);
        // The column count comes from the player's row, so rows are taken to share that length.
        int endCol = Math.min(this.gameMap.tileGrid[playerTileY].length, playerTileX + 8);
        int startRow = Math.max(0, playerTileY - 8);
        int endRow = Math.min(this.gameMap.tileGrid.length, playerTileY + 8);
        int screenWidth = 176;
        int screenHeight = 208;
        for (int y = startRow; y < endRow; y++) {
            for (int x = startCol; x < endCol; x++) {
                // Half a tile back each way moves the top-left corner so the tile's diamond centres
                // on the projected point.
                int screenX = (offsetX + (((((x + y) * TILE_WIDTH) / CONST_TWO))) - TILE_WIDTH / 2);
                int screenY = (offsetY + (((((y - x) * TILE_HEIGHT) / CONST_TWO))) - TILE_HEIGHT / 2);
                if ((-TILE_WIDTH < screenX && screenX < screenWidth) && (-TILE_HEIGHT < screenY && screenY < screenHeight)) {
                    // The tileset is one strip of 46-px columns. Clipping to one tile and shifting
                    // the strip left by id * 46 shows tile id.
                    g.setClip(screenX, screenY, TILE_WIDTH, TILE_HEIGHT);
                    // Tile id 3 draws the strip 138 px left of screenX, so only its fourth 46 px
                    // column shows in the clip.
                    g.drawImage(this.tileset, screenX - (this.gameMap.tileGrid[y][x] * TILE_WIDTH), screenY, 20);
                }
            }
        }
        int chestWidth = this.boxImage.getWidth();
        int chestHeight = this.boxImage.getHeight();
        // Chests and objects stand on their map point.
        int anchor = Graphics.HCENTER | Graphics.BOTTOM;
        // The tile loop left a one-tile clip, so the full screen is restored before objects are
        // drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.gameMap.chestIds.length; i++) {
            // Taken chests are skipped.
            if (!this.treasureTaken[this.gameMap.chestIds[i]]) {
                // Objects use the plain projected point, without the tiles' half-tile shift; with
                // the bottom-centre anchor they stand on that point.
                int chestX = offsetX
                        + (((((this.gameMap.chestTileX[i] + this.gameMap.chestTileY[i]) * TILE_WIDTH) / CONST_TWO)));
                int chestY = offsetY
                        + (((((this.gameMap.chestTileY[i] - this.gameMap.chestTileX[i]) * TILE_HEIGHT) / CONST_TWO)));
                if ((-chestWidth / 2 < chestX && chestX < screenWidth + (chestWidth / 2))
                        && (0 < chestY && chestY < screenHeight + chestHeight)) {
                    g.drawImage(this.boxImage, chestX, chestY, anchor);
                }
            }
        }

        // Decorations, then groups, then the player last, so later images cover earlier ones.
        for (int i = 0; i < gameMap.decorationImageIds.length; i++) {
            int x = (offsetX + (((this.gameMap.decorationTileX[i] + this.gameMap.decorationTileY[i]) * TILE_WIDTH) / CONST_TWO));
            int y = (offsetY + (((this.gameMap.decorationTileY[i] - this.gameMap.decorationTileX[i]) * TILE_HEIGHT) / CONST_TWO));
            int width = this.tileImages[this.gameMap.decorationImageIds[i]].getWidth();
            int height = this.tileImages[this.gameMap.decorationImageIds[i]].getHeight();
            if ((-width / 2 < x && x < screenWidth + (width / 2)) && (0 < y && y < screenHeight + height)) {
                g.drawImage(this.tileImages[this.gameMap.decorationImageIds[i]], x, y, anchor);
            }
        }
        for (int i = 0; i < this.gameMap.groups.length; i++) {
            MapGroup group = this.gameMap.groups[i];
            // Groups flagged -1 are hidden; MAX_INT ones stay visible.
            if (this.flags[group.flagId] != -1) {
                int x = (offsetX + (((group.tileX + group.tileY) * TILE_WIDTH) / CONST_TWO));
                int y = (offsetY + (((group.tileY - group.tileX) * TILE_HEIGHT) / CONST_TWO));
                int width = this.tileImages[this.gameMap.groupImageIds[i]].getWidth();
                int height = this.tileImages[this.gameMap.groupImageIds[i]].getHeight();
                if ((-width / 2 < x && x < screenWidth + (width / 2)) && (0 < y && y < screenHeight + height)) {
                    g.drawImage(this.tileImages[this.gameMap.groupImageIds[i]], x, y, anchor);
                }
            }
        }
        // The player is drawn at its fixed offset on top of everything, with the map already
        // shifted under it.
        this.playerSprite.paint(g);
    }

    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, int firstLine, int lineCount) {
        // Line spacing is the current font's height.
        return drawChars(g, text.toCharArray(), 0, text.length(), x, y, width, g.getFont().getHeight(), firstLine,
                lineCount);
    }

    public static int drawWrappedTextWidth(Graphics g, String text, int x, int y, int width, int firstLine) {
        // Three lines, the height of the dialog box.
        return drawWrappedText(g, text, x, y, width, firstLine, 3);
    }

    /**
     * From the first line.
     */
    public static int drawWrappedTextDefault(Graphics g, String text, int x, int y, int width) {
        return drawWrappedTextWidth(g, text, x, y, width, 0);
    }

    /**
     * Greedy wrap by pixel width, one character at a time; a line ends before it reaches width.
     * Lines before firstLine are measured but not drawn, and drawing stops after lineCount lines.
     * Returns the lines passed. width must exceed every glyph or the loop never advances.
     */
    private static int drawChars(Graphics g, char[] chars, int start, int length, int x, int y, int width,
                                 int lineHeight, int firstLine, int lineCount) {
        Font font = g.getFont();
        // Copies the range so offsets below start at 0.
        char[] chars2 = new char[length];
        System.arraycopy(chars, start, chars2, 0, length);
        int charsShown = 0;
        int charsToShow = 0;
        int linesShown = 0;
        while (charsShown < chars2.length) {
            // Width 110 with 12 px glyphs: 9 fit, at 108 < 110, and a tenth would make 120, so the
            // line ends after 9.
            while (charsShown + charsToShow < chars2.length &&
                    font.charsWidth(chars2, charsShown, charsToShow + 1) < width) {
                charsToShow++;
            }
            // Lines before firstLine are skipped but counted, so the first drawn line lands at y.
            if (linesShown >= firstLine) {
                g.drawChars(chars2, charsShown, charsToShow, x, y + ((linesShown - firstLine) * lineHeight), 20);
            }
            charsShown += charsToShow;
            charsToShow = 0;
            linesShown++;
            // Stops once lineCount lines have been drawn.
            if (linesShown - firstLine >= lineCount) {
                break;
            }
        }
        return linesShown;
    }

    /**
     * Same wrap rule as drawChars without the line limit, so dialog scrolling agrees with drawing.
     * Empty text gives 0 lines.
     */
    public static int countTextLines(Font font, String text, int width) {
        // Same rule as drawChars: characters are added while the running width stays below width.
        char[] chars = text.toCharArray();
        int charsShown = 0;
        int charsToShow = 0;
        int linesShown = 0;
        while (charsShown < chars.length) {
            while (charsShown + charsToShow < chars.length &&
                    font.charsWidth(chars, charsShown, charsToShow + 1) < width) {
                charsToShow++;
            }
            charsShown += charsToShow;
            charsToShow = 0;
            linesShown++;
        }
        return linesShown;
    }

    /**
     * The portrait sheet is 50 px per face, indexes 0 to 5. Any other index hides it and moves the
     * text from x 60 to 40. Three lines are shown from textScroll.
     */
    private void drawDialogBox(Graphics g, int portraitIndex, String text) {
        // Anchor 36 puts the frame's bottom-left at the screen's bottom-left corner.
        g.drawImage(this.dialogFrame, 0, 208, 36);
        // Limits the portrait to its 50x60 window.
        g.setClip(6, 142, 50, 60);
        if (0 <= portraitIndex && portraitIndex < 6) {
            // Index 2 draws the strip at x -94, so the third face falls in the window at x 6.
            g.drawImage(this.portrait, 6 - (50 * portraitIndex), 142, 20);
        }
        g.setClip(0, 0, 176/* width */, 208/* height */);
        g.setColor(0);
        // With no face, the text moves left into the empty portrait space.
        int textX = 0 <= portraitIndex && portraitIndex < 6 ? 60 : 40;
        drawWrappedTextWidth(g, text, textX, 142, 110, this.textScroll);
        // Both arrows share one spot; when both apply, the up arrow is drawn last.
        if (this.textScroll + 2 < this.lineCount - 1) {
            g.drawImage(MenuCanvas.scrollDownImage, 158, 186, 20);
        }
        if (this.textScroll > 0) {
            g.drawImage(MenuCanvas.scrollUpImage, 158, 186, 20);
        }
    }

    private void drawDialog(Graphics g) {
        g.drawImage(this.dialogFrame, 0, 208, 36);
        MapGroup group = this.gameMap.groups[this.triggerIndex];
        if (this.flags[group.flagId] == SHOP_FLAG) {
            drawShop(g);
        } else if (0 <= this.flags[group.flagId] && this.flags[group.flagId] < group.options.size()) {
            OptionSet set = (OptionSet) group.options.elementAt(this.flags[group.flagId]);
            // Each entry carries its own portrait index in ids.
            drawDialogBox(g, ((Integer) set.ids.elementAt(this.dialogLine)).intValue(),
                    (String) set.values.elementAt(this.dialogLine));
        }
    }

    private void drawReturnConfirm(Graphics g) {
        // The menu stays visible behind the prompt.
        drawMainMenu(g);
        g.drawImage(this.dialogFrame, 0, 208, 36);
        g.setColor(0);
        g.drawString("是否返回主菜单?", 30, 161, 20);
        // The selected answer is drawn in 0xB80000 and the other in black.
        g.setColor(this.confirmChoice == 0 ? 12058624 : 0);
        g.drawString("是", 32, 195, 20);
        g.setColor(this.confirmChoice == 1 ? 12058624 : 0);
        g.drawString("否", 129, 195, 20);
    }

    private void drawShop(Graphics g) {
        // Fills the whole canvas in 0xF5E598 with a 0xD65C27 border, covering the map.
        g.setColor(16115096);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(14048295);
        g.drawRect(0, 0, getWidth(), getHeight());
        // Portrait 4 is shown beside the description of the entry under the cursor.
        drawDialogBox(g, 4,
                this.gold >= this.itemPrices[this.shopCursor] ? this.itemDescriptions[this.shopCursor]
                        : new StringBuffer().append("你的金钱不够!").append(this.itemDescriptions[this.shopCursor]).toString());
        int lineHeight = g.getFont().getHeight();
        int anchor = 24;
        // Six rows from shopTop, spaced by the font height from y 10.
        for (int i = 0; i < this.shopItems.length; i++) {
            int index = this.shopTop + i;
            g.setColor(index == this.shopCursor ? 16711680 : 0);
            g.drawString(this.itemNames[index], 10, 10 + (i * lineHeight), 20);
            // Anchor 24 is TOP | RIGHT, right-aligning each price at x 166.
            g.drawString(Integer.toString(this.itemPrices[index]), 166, 10 + (i * lineHeight), anchor);
        }
        g.drawString("返回", 166, 198, 40);
        if (this.purchased) {
            drawPurchaseResult(g);
        }
    }

    private void drawGameplay(Graphics g) {
        // Nothing is drawn behind the battle if the backdrop failed to load.
        if (this.backdrop != null) {
            g.drawImage(this.backdrop, 0, 0, 20);
        }
        // Drawn back to front: bars, enemies, party, numbers and menus, then the marker and the
        // back label.
        drawStatusBars(g);
        drawEnemies(g);
        drawActors(g);
        drawDamage(g);
        drawMenus(g);
        // The target-choice states: attack target, skill target and item target.
        if (this.battleState == 2 || this.battleState == 17
                || this.battleState == CONST_TWENTY) {
            drawTargetMarker(g);
        }
        // The states in which handleBattleKey lets the right soft key back out.
        if (this.battleState == 2 || this.battleState == 17
                || this.battleState == 11 || this.battleState == 12
                || this.battleState == CONST_TWENTY) {
            g.setColor(0xffffff);// White
            g.drawString("返回", 166, 196 + 2, 36 + 4);
        }
        switch (this.battleState) {
            case CONST_THREE:
                drawCharge(g);
                return;
            // Results panel: gold, experience, and the names of members who levelled up.
            case 15:
                g.drawImage(this.statImage, 0, 140, 20);
                g.drawString(Integer.toString(this.gainedGold), 75, 148, 20);
                g.drawString(Integer.toString(this.gainedExp), 75, 166, 20);
                StringBuffer levelNames = new StringBuffer();
                boolean anyLevelUp = false;
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.leveledUp[i]) {
                        levelNames.append(this.actorNames[i]).append(' ');
                        anyLevelUp = true;
                    }
                }
                if (anyLevelUp) {
                    String names = levelNames.toString();
                    String levels = "升级!";
                    int namesWidth = g.getFont().stringWidth(names);
                    // Names and label are centred together: 60 px of names and 30 px of label give
                    // startX (176 - 90) / 2 = 43.
                    int startX = (176 - (namesWidth + g.getFont().stringWidth(levels))) / 2;
                    g.setColor(0xff0000);
                    g.drawString(names, startX, 180, 20);
                    int levelX = startX + namesWidth;
                    g.setColor(0x000000);
                    g.drawString(levels, levelX, 180, 20);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The gauge moves 4 px per paint, so its speed follows the repaint rate. It reverses after
     * passing 30 or 0, so it overshoots: 30 goes to 34 before heading down. handleBattleKey reads
     * it when the select key is pressed.
     */
    private void drawCharge(Graphics g) {
        g.drawImage(this.powerImage, 10, 45, 20);
        if (this.gaugeRising) {
            if (this.gaugeLevel >= 30) {
                this.gaugeRising = false;
            }
            this.gaugeLevel += 4;
        } else {
            if (this.gaugeLevel <= 0) {
                this.gaugeRising = true;
            }
            this.gaugeLevel -= 4;
        }
        g.setColor(255, 0, 0);
        // The bar is 3 px wide and gaugeLevel tall from (14, 53); a level of 0 or less draws
        // nothing.
        g.fillRect(14, 53, CONST_THREE, this.gaugeLevel);
    }

    /**
     * State 14 draws the flee effects. Otherwise actor 0 with a positive status is drawn with its
     * third frame.
     */
    private void drawActors(Graphics g) {
        switch (this.battleState) {
            // While fleeing, members show only their effect sprites, plus the shadows on the
            // second cycle.
            case 14:
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.actorState[i] >= 0 && this.actorHp[i] > 0) {
                        this.effectSprites[i].paint(g);
                        if (this.fleeCycles == 1) {
                            this.shadows[i].paint(g);
                        }
                    }
                }
                break;
            default:
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.actorState[i] >= 0) {
                        if (this.actorHp[i] > 0) {
                            // Actor 0 with a positive status is drawn still from its third sheet
                            // instead of its animation.
                            if (i == 0 && this.actorState[i] >= 1) {
                                g.drawImage(this.actorFrames[i][CONST_TWO],
                                        this.actorSprites[i].getOffsetX(),
                                        this.actorSprites[i].getOffsetY(), 20);
                            } else {
                                this.actorSprites[i].paint(g);
                            }
                        } else {
                            // Fallen members show their dead image at the sprite's spot.
                            g.drawImage(this.deadImages[i], this.actorSprites[i].getOffsetX(),
                                    this.actorSprites[i].getOffsetY(), 20);
                        }
                    }
                }
                break;
        }
        // Skill effect: entry 0 shows the heal effect on the target and entry 2 on every living
        // member.
        if (this.battleState == 9) {
            int itemId = ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor)).intValue();
            if (itemId == 0) {
                this.hpBars[this.targetIndex].paint(g);
            } else if (itemId == CONST_TWO) {
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.actorState[i] >= 0 && this.actorHp[i] > 0 && 0 <= this.itemCursor && this.itemCursor <= CONST_TWO) {
                        this.hpBars[i].paint(g);
                    }
                }
            }
        } else if (this.battleState == 18) {
            // One y, taken from the target's sprite, is used for every mark below.
            int y = this.actorSprites[this.targetIndex].getOffsetY()
                    + ((this.actorSprites[this.targetIndex].getTileHeight() - this.damageImage.getWidth()) / 2);
            // Kind 6 marks each living member who did not dodge.
            if (this.enemyKind == 6) {
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.actorState[i] >= 0 && this.actorHp[i] > 0 && !this.dodged[i]) {
                        g.drawImage(this.damageImage,
                                this.actorSprites[i].getOffsetX()
                                        + ((this.actorSprites[i].getTileWidth() - this.damageImage.getWidth()) / 2),
                                y, 20);
                    }
                }
            } else if (!this.dodged[this.targetIndex]) {
                g.drawImage(this.damageImage, this.actorSprites[this.targetIndex].getOffsetX()
                        + ((this.actorSprites[this.targetIndex].getTileWidth() - this.damageImage.getWidth()) / 2), y,
                        20);
            }
        } else if (this.battleState == 13) {
            // Item 2 shows the effect on all living members; other items only on the target.
            if (this.itemCursor == CONST_TWO) {
                for (int i = 0; i < this.actorState.length; i++) {
                    if (this.actorState[i] >= 0 && this.actorHp[i] > 0 && 0 <= this.itemCursor && this.itemCursor <= CONST_TWO) {
                        this.hpBars[i].paint(g);
                    }
                }
            } else {
                this.hpBars[this.targetIndex].paint(g);
            }
        }
    }

    private void drawTargetMarker(Graphics g) {
        // Anchor 33 is BOTTOM | HCENTER, so the marker's bottom sits 2 px above the sprite.
        int anchor = 33;
        // Markers over party members: actor 0's entry 0 target and any item target.
        if ((this.battleState == 17 && this.actorIndex == 0
                && ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor)).intValue() == 0)
                || this.battleState == CONST_TWENTY) {
            g.drawImage(this.targetMarker,
                    this.actorSprites[this.targetIndex].getOffsetX()
                            + ((this.actorSprites[this.targetIndex].getTileWidth() - this.targetMarker.getWidth())
                            / 2),
                    this.actorSprites[this.targetIndex].getOffsetY() - 2, anchor);
        } else if (this.battleState == 2 && this.actorIndex == CONST_TWO) {
            // Actor 2's normal attack hits everyone, so every living enemy is marked.
            for (int i = 0; i < this.enemySprites.length; i++) {
                if (this.enemyHp[i] > 0) {
                    g.drawImage(this.targetMarker,
                            this.enemySprites[i].getOffsetX()
                                    + ((this.enemySprites[i].getTileWidth() - this.targetMarker.getWidth())
                                    / 2),
                            this.enemySprites[i].getOffsetY() - 2, anchor);
                }
            }
        } else {
            // Otherwise the single enemy target.
            g.drawImage(this.targetMarker,
                    this.enemySprites[this.targetIndex].getOffsetX()
                            + ((this.enemySprites[this.targetIndex].getTileWidth() - this.targetMarker.getWidth()) / 2),
                    this.enemySprites[this.targetIndex].getOffsetY() - 2, anchor);
        }
    }

    private void drawEnemies(Graphics g) {
        for (int i = 0; i < this.enemyCount; i++) {
            // Fallen enemies are not drawn.
            if (this.enemyHp[i] > 0) {
                this.enemySprites[i].paint(g);
                // Party damage step: the mark sits at the enemy's spawn spot, by the same formula
                // as spawnEnemies.
                if (this.battleState == 19) {
                    // Marked when the target did not dodge and either this enemy is the target or
                    // actor 2's normal attack hits all.
                    if (!this.dodged[this.targetIndex]
                            && ((this.actorIndex == CONST_TWO && this.menuChoice == 0) || this.targetIndex == i)) {
                        g.drawImage(this.damageImage, 10 + (i * 25), 60 - (i * 10), 20);
                    }
                } else if (this.battleState == 21 && (this.enemyKind == 7 || this.enemyKind == 9)
                        && this.enemySprites[this.actorIndex]
                        .getFrame() == this.enemySprites[this.actorIndex].getFrameCount() - 1) {
                    // Four fixed thunder spots, drawn on the last frame of the attacking enemy's
                    // animation.
                    g.drawImage(this.thunderImage, 1, 78, 20);
                    g.drawImage(this.thunderImage, 22, 63, 20);
                    g.drawImage(this.thunderImage, 77, 49, 20);
                    g.drawImage(this.thunderImage, 104, 53, 20);
                }
            }
        }
    }

    private void drawMenus(Graphics g) {
        // The skill and item lists sit on seven stacked boxes.
        if (this.battleState == 11 || this.battleState == 12) {
            for (int i = 0; i < 7; i++) {
                g.drawImage(this.menuBoxImage, 45, 50 + (i * 16), 20);
            }
        }
        // The command list shows in the command menu and stays behind the two sub-lists.
        if (this.battleState == 11 || this.battleState == 4
                || this.battleState == 12) {
            g.drawImage(this.menuImage, 5, 50, 20);
            for (int i2 = 0; i2 < this.commandNames.length; i2++) {
                g.setColor(i2 == this.menuChoice ? 16711680 : 0);
                // Anchor 17 centres each name over the menu image, in 16 px rows.
                g.drawString(this.commandNames[i2], 5 + (this.menuImage.getWidth() / 2), 58 + (16 * i2), 17);
            }
        }
        // The acting member's entries, 16 px apart, with the selected one in red.
        if (this.battleState == 11 && this.actorItems[this.actorIndex].size() != 0) {
            for (int i3 = 0; i3 < this.actorItems[this.actorIndex].size(); i3++) {
                int j = ((Integer) this.actorItems[this.actorIndex].elementAt(i3)).intValue();
                g.setColor(i3 == this.skillCursor ? 16711680 : 0);
                g.drawString(this.skillNames[j], 56 + (this.menuImage.getWidth() / 2), 53 + (i3 * 16), 17);
            }
        } else if (this.battleState == 12) {
            // One buffer reused for each row.
            StringBuffer label = new StringBuffer();

            int offset = 0;

            // Only stocked items are listed, packed into rows. The highlight still matches because
            // the cursor skips empty entries.
            for (int i4 = 0; i4 < this.usableItems.length; i4++) {
                if (this.itemCounts[this.usableItems[i4]] > 0) {
                    g.setColor(i4 == this.itemCursor ? 16711680 : 0);
                    label.setLength(0);

                    label.append(this.itemNames[this.usableItems[i4]]);

                    label.append('(').append(this.itemCounts[this.usableItems[i4]]).append(')');
                    g.drawString(label.toString(), 56, 53 + (offset * 16), 20);
                    offset++;
                }
            }
        }
    }

    private void drawDamage(Graphics g) {
        // Party hit numbers.
        if (this.battleState == 5) {
            g.setColor(255, 0, 0);
            // Normal attack.
            if (this.menuChoice == 0) {
                // Actor 2's attack shows a number or the dodge text over every living enemy.
                if (this.actorIndex == CONST_TWO) {
                    for (int i = 0; i < this.enemyCount; i++) {
                        if (this.enemyHp[i] > 0) {
                            g.drawString(this.dodged[i] ? "闪避"
                                            : new StringBuffer().append("-").append(this.damage).toString(),
                                    this.enemySprites[i].getOffsetX() + (this.enemySprites[i].getTileWidth() / 2),
                                    this.enemySprites[i].getOffsetY() - (CONST_THREE * this.turnTick), 20);
                        }
                    }
                    return;
                }
                // Other members show it over the target, rising 3 px per tick.
                g.drawString(
                        this.dodged[this.targetIndex] ? "闪避"
                                : new StringBuffer().append("-").append(this.damage).toString(),
                        this.enemySprites[this.targetIndex].getOffsetX()
                                + (this.enemySprites[this.targetIndex].getTileWidth() / 2),
                        this.enemySprites[this.targetIndex].getOffsetY() - (CONST_THREE * this.turnTick), 20);
                return;
            } else if (this.menuChoice == 1) {
                // Skill numbers depend on the actor and entry.
                int selectedItem = ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor)).intValue();
                // Actor 0's heal shows the amount over the healed member.
                if (this.actorIndex == 0 && selectedItem == 0) {
                    g.drawString(Integer.toString(this.damage),
                            this.actorSprites[this.targetIndex].getOffsetX()
                                    + (this.actorSprites[this.targetIndex].getTileWidth() / 2),
                            this.actorSprites[this.targetIndex].getOffsetY() - (CONST_THREE * this.turnTick), 20);
                    return;
                } else if (this.actorIndex == CONST_TWO && selectedItem == 0) {
                    for (int i2 = 0; i2 < this.actorSprites.length; i2++) {
                        if (this.actorHp[i2] > 0) {
                            g.drawString(Integer.toString(this.damage),
                                    this.actorSprites[i2].getOffsetX()
                                            + (this.actorSprites[i2].getTileWidth() / 2),
                                    this.actorSprites[i2].getOffsetY() - (CONST_THREE * this.turnTick), 20);
                        }
                    }
                    return;
                } else if (this.actorIndex == CONST_THREE && selectedItem == CONST_THREE) {
                    // Actor 3's entry 3 shows over the enemy target.
                    g.drawString(
                            this.dodged[this.targetIndex] ? "闪避"
                                    : new StringBuffer().append("-").append(this.damage).toString(),
                            this.enemySprites[this.targetIndex].getOffsetX()
                                    + (this.enemySprites[this.targetIndex].getTileWidth() / 2),
                            this.enemySprites[this.targetIndex].getOffsetY() - (CONST_THREE * this.turnTick), 20);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (this.battleState == 6) {
            // Enemy hit numbers, 20 px left of centre. Kind 6 shows them over every living member.
            if (this.enemyKind == 6 || (7 <= this.enemyKind && this.battleState == 21)) {
                for (int i3 = 0; i3 < this.actorState.length; i3++) {
                    if (this.actorState[i3] >= 0 && this.actorHp[i3] > 0) {
                        g.drawString(
                                this.menuChoice == 0 && this.dodged[i3] ? "闪避"
                                        : new StringBuffer().append("-").append(this.damage).toString(),
                                (this.actorSprites[i3].getOffsetX() + (this.actorSprites[i3].getTileWidth() / 2))
                                        - 20,
                                this.actorSprites[i3].getOffsetY() - (CONST_THREE * this.turnTick), 20);
                    }
                }
                return;
            }
            // Otherwise over the single target.
            g.drawString(
                    this.dodged[this.targetIndex] ? "闪避"
                            : new StringBuffer().append("-").append(this.damage).toString(),
                    (this.actorSprites[this.targetIndex].getOffsetX()
                            + (this.actorSprites[this.targetIndex].getTileWidth() / 2)) - 20,
                    this.actorSprites[this.targetIndex].getOffsetY() - (CONST_THREE * this.turnTick), 20);
        }
    }

    private void handleBattleKey(int key) {
        // Right soft key backs out one level: target or list to the command menu, skill target to
        // the skill list, item target to the item list.
        if (key == -7) {
            if (this.battleState == 2 || this.battleState == 11 || this.battleState == 12) {
                this.battleState = 4;
            } else if (this.battleState == 17) {
                this.battleState = 11;
            } else if (this.battleState == CONST_TWENTY) {
                this.battleState = 12;
            }
        } else {
            // Canvas game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
            switch (getGameAction(key)) {
                case CONST_ONE:
                    if (this.battleState == 4) {
                        // Up wraps the command, from 0 to 4.
                        this.menuChoice = (this.menuChoice - 1 + this.commandNames.length) % this.commandNames.length;
                        return;
                    } else if (this.battleState == 11) {
                        // Up wraps the entry list.
                        this.skillCursor = (this.skillCursor - 1 + this.actorItems[this.actorIndex].size())
                                % this.actorItems[this.actorIndex].size();
                        return;
                    } else if (this.battleState == 12) {
                        // Up moves to the previous stocked item, wrapping from the first to the
                        // last.
                        this.itemCursor = this.itemCursor == findFirstItem() ? findLastItem()
                                : findPrevItem(this.itemCursor);
                        return;
                    } else {
                        return;
                    }
                case CONST_TWO:
                    // Left steps back through living enemies and wraps to the last.
                    if (this.battleState == 2) {
                        this.targetIndex = findPrevEnemy(this.targetIndex);
                        if (this.targetIndex == NONE) {
                            this.targetIndex = findLastEnemy();
                            return;
                        }
                        return;
                    } else if (this.battleState == 17) {
                        // Skill target: entry 0 picks living members and entry 3 living enemies.
                        int itemId = ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor))
                                .intValue(); // 特技目标
                        if (itemId == 0) {
                            this.targetIndex = findPrevLiving(this.targetIndex);
                            if (this.targetIndex == NONE) {
                                this.targetIndex = findLastLiving();
                                return;
                            }
                            return;
                        } else if (itemId == CONST_THREE) {
                            this.targetIndex = findPrevEnemy(this.targetIndex);
                            if (this.targetIndex == NONE) {
                                this.targetIndex = findLastEnemy();
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    } else if (this.battleState == CONST_TWENTY) {
                        // Item targets step through all members, fallen ones included.
                        this.targetIndex = findPrevActor(this.targetIndex, false);
                        if (this.targetIndex == NONE) {
                            this.targetIndex = findLastActor(false);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case CONST_THREE:
                case CONST_FOUR:
                case 7:
                default:
                    return;
                case CONST_FIVE:
                    if (this.battleState == 2) {
                        // Right steps forward through living enemies.
                        this.targetIndex = findNextEnemy(this.targetIndex);

                        // One past the last living enemy comes back as enemyCount, so wrap to the
                        // first.
                        if (this.targetIndex == this.enemyCount) {
                            this.targetIndex = findFirstEnemy();
                            return;
                        }
                        return;

                    } else if (this.battleState == 17) {
                        int itemId = ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor))
                                .intValue();
                        if (itemId == 0) {
                            // Forward through living members, wrapping at actorSprites.length, the
                            // actor count.
                            this.targetIndex = findNextLiving(this.targetIndex);
                            if (this.targetIndex == this.actorSprites.length) {
                                this.targetIndex = findFirstLiving();
                                return;
                            }
                            return;
                        } else if (itemId == CONST_THREE) {
                            this.targetIndex = findNextEnemy(this.targetIndex);
                            if (this.targetIndex == this.enemyCount) {
                                this.targetIndex = findFirstEnemy();
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    } else if (this.battleState == CONST_TWENTY) {
                        this.targetIndex = findNextActor(this.targetIndex, false);
                        if (this.targetIndex == this.actorState.length) {
                            this.targetIndex = findFirstActor(false);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 6:
                    if (this.battleState == 4) {
                        // Down wraps from 4 back to 0.
                        this.menuChoice = (this.menuChoice + 1) % this.commandNames.length;
                        return;
                    } else if (this.battleState == 11) {
                        this.skillCursor = (this.skillCursor + 1) % this.actorItems[this.actorIndex].size();
                        return;
                    } else if (this.battleState == 12) {
                        this.itemCursor = this.itemCursor == findLastItem() ? findFirstItem()
                                : findNextItem(this.itemCursor);
                        return;
                    } else {
                        return;
                    }
                // FIRE confirms the current step.
                case 8:
                    switch (this.battleState) {
                        case 2:
                            if (this.menuChoice == 1) {
                                this.battleState = CONST_NINE;
                                return;
                            }
                            // The attacker steps -2, -2, and updateBattle steps it back once the
                            // animation ends.
                            this.actorSprites[this.actorIndex].moveBy(-2, -2);
                            this.battleState = 7;
                            return;
                        case 3:
                            // Below 15 the party acts first. Otherwise enemy 0 opens on a random
                            // living member.
                            if (this.gaugeLevel < 15) {
                                this.battleState = 4;
                                return;
                            }
                            // Enemies strike first. actorIndex now indexes enemies, and enemy 0 is
                            // alive at the start.
                            this.actorIndex = 0;
                            this.targetIndex = pickRandomLiving();
                            this.battleState = 8;
                            // The enemy steps forward; updateBattle steps it back when its
                            // animation ends.
                            this.enemySprites[this.actorIndex].moveBy(CONST_TWO, CONST_TWO);
                            return;
                        case 4:
                            if (this.menuChoice == 0) {// 普通攻击
                                this.battleState = 2;
                                return;
                            } else if (this.menuChoice == 1 && this.actorItems[this.actorIndex].size() > 0) {// 特技
                                // Opens the entry list on its first entry.
                                this.skillCursor = 0;
                                this.battleState = 11;
                                return;
                            } else if (this.menuChoice == 2) {// 防御
                                // Command 2 only ends this member's turn. The halving happens in
                                // state 18 through menuChoice.
                                advancePartyTurn();
                                return;
                            } else if (this.menuChoice == CONST_THREE && findLastItem() != NONE) {// 道具
                                // The item list opens on the first stocked item.
                                this.itemCursor = findFirstItem();
                                this.battleState = 12;
                                return;
                            } else if (this.menuChoice != CONST_FOUR || this.enemyKind >= 6) {
                                return;
                            } else {// 逃跑
                                // Each living member's effect and shadow go back onto its sprite,
                                // since the last flee moved them.
                                this.fleeCycles = 0;
                                for (int i = 0; i < this.actorState.length; i++) {
                                    if (this.actorState[i] >= 0 && this.actorHp[i] > 0) {
                                        this.effectSprites[i].setOffset(this.actorSprites[i].getOffsetX(),
                                                this.actorSprites[i].getOffsetY());
                                        this.shadows[i].setOffset(this.actorSprites[i].getOffsetX(),
                                                this.actorSprites[i].getOffsetY() + 10);
                                    }
                                }
                                this.battleState = 14;
                                return;
                            }
                        default:
                            return;
                        case 11:// 确认特技
                            int itemId = ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor))
                                    .intValue();
                            // Cost must be strictly below current MP: 10 MP cannot pay a cost of
                            // 10.
                            if (this.skillCosts[itemId] < this.actorMp[this.actorIndex]) {
                                // MP is paid before the effect runs.
                                this.actorMp[this.actorIndex] -= this.skillCosts[itemId];
                                switch (this.actorIndex) {
                                    case 0:
                                        if (itemId == 0) {
                                            // Actor 0's heal target starts on actor 0.
                                            this.targetIndex = 0;
                                            this.battleState = 17;
                                            return;
                                        } else if (itemId == 1) {
                                            // Status 5 on actor 0 lasts five rounds. During them
                                            // every enemy attack misses and actor 0's turn is
                                            // skipped.
                                            this.actorState[this.actorIndex] = 5;
                                            advancePartyTurn();
                                            return;
                                        } else {
                                            return;
                                        }
                                    case CONST_TWO:
                                        // Actor 2's entry 2 heals the whole party, so no target is
                                        // chosen.
                                        if (itemId == CONST_TWO) {
                                            this.battleState = CONST_NINE;
                                            return;
                                        } else {
                                            return;
                                        }
                                    case CONST_THREE:
                                        if (itemId == CONST_THREE) {
                                            // Actor 3's entry 3 first picks an enemy target.
                                            this.battleState = 17;
                                            return;
                                        } else if (itemId == CONST_FOUR) {
                                            // Actor 3's entry 4 swaps to the third sheet for its
                                            // animation, and updateBattle swaps back to sheet 0 at
                                            // the end. Status 5 doubles actor 3's normal damage
                                            // for five rounds.
                                            this.actorSprites[3].setTiles(this.actorFrames[CONST_THREE][CONST_TWO],
                                                    this.actorFrames[CONST_THREE][CONST_TWO].getWidth() / CONST_THREE,
                                                    this.actorFrames[CONST_THREE][CONST_TWO].getHeight());
                                            this.actorState[this.actorIndex] = 5;
                                            this.battleState = CONST_NINE;
                                            return;
                                        } else {
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            }
                            return;
                        case 12:// 确认道具
                            // The item target starts on the acting member.
                            this.targetIndex = this.actorIndex;
                            this.battleState = CONST_TWENTY;
                            return;
                        // Results screen: back to the map, then any post-battle story event, then
                        // battle cleanup.
                        case 15:
                            this.gameState = CONST_TWO;
                            triggerAutoEvent();
                            resetBattle();
                            return;
                        case 17:
                            // Confirmed skill target: the effect plays.
                            this.battleState = CONST_NINE;
                            return;
                        case CONST_TWENTY:// 使用道具
                            // Converts the menu index to an item id, so from here itemCursor holds
                            // the id. The stock is taken before the effect plays.
                            this.itemCursor = this.usableItems[this.itemCursor];
                            this.itemCounts[this.itemCursor]--;
                            this.battleState = 13;
                            return;
                    }
            }
        }
    }

    /**
     * Bars scale to 54 px for the actor and 40 px for the target: 25 of 50 HP fills 27 px. A max
     * MP of 0, as actor 1 has, shows a full bar instead of dividing by zero.
     */
    private void drawStatusBars(Graphics g) {
        // Hidden while an enemy attacks.
        if (showsStatusBars()) {
            g.setColor(0xffffff);
            g.drawString(this.actorNames[this.actorIndex], 12, 1, 20);
            g.setColor(255, 0, 0);
            // Left bars: 54 px at full HP or MP.
            g.fillRect(10, 15,
                    (this.actorHp[this.actorIndex] * 54) / this.actorMaxHp[this.actorIndex], 5);
            g.setColor(0, 0, 255);
            g.fillRect(10, 23,
                    this.actorMaxMp[this.actorIndex] != 0
                            ? (this.actorMp[this.actorIndex] * 54) / this.actorMaxMp[this.actorIndex]
                            : 54,
                    5);
            g.drawImage(this.actorBarImage, 8, 13, 20);
            g.drawImage(this.actorBarImage, 8, 21, 20);
            // In the attack target, party attack and party damage states, the right bar shows the
            // enemy target.
            if (this.battleState != 2 && this.battleState != 7
                    && this.battleState != 19) {
                // While choosing actor 0's heal target, the right bar shows that member's HP.
                if (this.battleState == 17 && this.actorIndex == 0
                        && ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor))
                        .intValue() == 0) {
                    g.setColor(0xffffff);
                    g.drawString(this.actorNames[this.targetIndex], 110, 0, 20);
                    g.setColor(255, 0, 0);
                    g.fillRect(112, 15, (this.actorHp[this.targetIndex] * 40)
                            / this.actorMaxHp[this.targetIndex], 5);
                    g.drawImage(this.enemyBarImage, 110, 13, 20);
                    return;
                }
                return;
            }
            g.setColor(0xffffff);
            g.drawString(this.enemyNames[this.enemyKind], 110, 0, 20);
            g.setColor(255, 0, 0);
            g.fillRect(112, 15,
                    (this.enemyHp[this.targetIndex] * 40) / this.enemyMaxHp[this.enemyKind], 5);
            g.drawImage(this.enemyBarImage, 110, 13, 20);
        }
    }

    /**
     * The status bars are hidden during enemy attack states 8, 18 and 6.
     */
    private boolean showsStatusBars() {
        return !(this.battleState == 8 || this.battleState == 18
                || this.battleState == 6);
    }

    private boolean allEnemiesDead() {
        // enemySprites has one slot per enemy in the group.
        for (int i = 0; i < this.enemySprites.length; i++) {
            if (this.enemyHp[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Battle states: 2 pick attack target, 3 charge gauge, 4 command menu, 5 party hit numbers, 6
     * enemy hit numbers, 7 party attack animation, 8 enemy attack animation, 9 skill effect, 11
     * skill list, 12 item list, 13 item effect, 14 flee, 15 results, 17 skill target, 18 enemy
     * damage step, 19 party damage step, 20 item target, 21 thunder animation. Animations advance
     * one frame per loop tick and finish when the frame index wraps back to 0.
     */
    private void updateBattle() {
        if (this.battleState == 7) {// 我方攻击动画
            // Party attack animation.
            this.actorSprites[this.actorIndex].nextFrame();
            if (this.actorSprites[this.actorIndex].getFrame() == 0) {
                // Actor 2's normal attack hits every enemy.
                if (this.actorIndex == CONST_TWO) {
                    for (int i = 0; i < this.enemyCount; i++) {
                        this.enemySprites[i].moveBy(-2, -2);
                        // Each hit enemy gets a 10% dodge roll. Actor 2's normal attack hits every
                        // enemy; the others hit only the target.
                        this.dodged[i] = rollChance(10);
                    }
                } else {
                    this.enemySprites[this.targetIndex].moveBy(-2, -2);
                    this.dodged[this.targetIndex] = rollChance(10);
                }
                // The attacker steps back after its forward step.
                this.actorSprites[this.actorIndex].moveBy(2, 2);
                this.battleState = 19;
                return;
            }
            return;
        } else if (this.battleState == 19) {// 我方攻击伤害计算
            // Damage is attack + bonus - the kind's guard, at least 1. Actor 0 against kind 0: 5 +
            // 2 - 2 = 5. Actor 3 doubles it while its status counter is positive.
            int damageCalc = (this.actorAttack[this.actorIndex] + this.actorAttackBonus[this.actorIndex])
                    - this.enemyGuard[this.enemyKind];
            this.damage = damageCalc > 0 ? damageCalc : 1;
            if (this.actorIndex == CONST_THREE && this.actorState[CONST_THREE] >= 1) {
                this.damage *= CONST_TWO;
            }
            // Single target, except for actor 2's normal attack.
            if (this.actorIndex != CONST_TWO || this.menuChoice != 0) {
                this.enemySprites[this.targetIndex].moveBy(CONST_TWO, CONST_TWO);
                if (!this.dodged[this.targetIndex]) {
                    this.enemyHp[this.targetIndex] -= this.damage;
                }
            } else {
                // Only living enemies take damage, though every enemy had a dodge roll.
                for (int i3 = 0; i3 < this.enemyCount; i3++) {
                    if (this.enemyHp[i3] > 0) {
                        this.enemySprites[i3].moveBy(2, 2);
                        if (!this.dodged[i3]) {
                            this.enemyHp[i3] -= this.damage;
                        }
                    }
                }
            }
            // The numbers start rising from the sprite.
            this.turnTick = 0;
            this.battleState = 5;
            return;
        } else if (this.battleState == 5) {// 攻击结果
            this.turnTick++;
            // Numbers rise 3 px per tick for five ticks before the turn moves on.
            if (this.turnTick >= CONST_FIVE) {
                // Victory is checked only after the numbers finish.
                if (allEnemiesDead()) {
                    finishBattleAndRewards();
                    this.battleState = 15;
                    return;
                }
                advancePartyTurn();
                this.turnTick = 0;
                return;
            }
            return;
        } else if (this.battleState == 8) {
            // Enemy attack animation.
            this.enemySprites[this.actorIndex].nextFrame();// 敌方攻击动画
            if (this.enemySprites[this.actorIndex].getFrame() == 0) {
                // While actor 0 is alive with a positive status, every enemy attack misses,
                // whoever is targeted. Otherwise the target has a 10% dodge.
                this.dodged[this.targetIndex] = (this.actorHp[0] > 0 && this.actorState[0] >= 1)
                        || rollChance(10);
                // The target flinches and the enemy steps back.
                this.actorSprites[this.targetIndex].moveBy(2, 2);
                this.enemySprites[this.actorIndex].moveBy(-2, -2);
                this.battleState = 18;
                return;
            }
            return;
        } else if (this.battleState == 18) {// 敌方攻击伤害计算
            // Enemy damage is enemy attack - actorDefenseBonus[target] - actorDefense[target], at
            // least 1, and halved when the last party command was 2. Kind 5 against actor 1: 38 -
            // 3 - 15 = 20, or 10 after command 2. The minimum of 1 is never halved.
            this.damage = this.enemyAttack[this.actorIndex] - this.actorDefenseBonus[this.targetIndex]
                    - this.actorDefense[this.targetIndex];
            if (this.damage <= 0) {
                this.damage = 1;
            } else if (this.menuChoice == CONST_TWO) {
                this.damage /= CONST_TWO;// 防御时伤害减半
            }
            if (!this.dodged[this.targetIndex]) {
                // HP can go below 0.
                this.actorHp[this.targetIndex] -= this.damage;
            }
            // The target returns to its spot.
            this.actorSprites[this.targetIndex].moveBy(-2, -2);
            this.battleState = 6;
            this.turnTick = 0;
            return;
        } else if (this.battleState == 6) {
            // Six ticks here, against five in state 5.
            this.turnTick++;
            if (this.turnTick > CONST_FIVE) {
                // Game over only when no member is standing; otherwise the next enemy acts.
                if (countAlive() == 0) {
                    gameOver();
                    return;
                }
                advanceEnemyTurn();
                return;
            }
            return;
        } else if (this.battleState == CONST_NINE) {
            // The effect depends on the selected entry.
            int itemId = ((Integer) this.actorItems[this.actorIndex].elementAt(this.skillCursor))
                    .intValue();
            // Heals the target 30 HP, capped at max.
            if (itemId == 0) {
                this.hpBars[this.targetIndex].nextFrame();
                if (this.hpBars[this.targetIndex].getFrame() == 0) {
                    this.actorHp[this.targetIndex] += 30;
                    this.damage = 30;
                    // The heal amount is shown in state 5.
                    this.battleState = 5;
                    if (this.actorHp[this.targetIndex] > this.actorMaxHp[this.targetIndex]) {
                        this.actorHp[this.targetIndex] = this.actorMaxHp[this.targetIndex];
                    }
                }
            } else if (itemId != 1) {
                if (itemId == CONST_TWO) {
                    // The heal effects of all living members advance together.
                    for (int i6 = 0; i6 < this.actorState.length; i6++) {
                        if (this.actorState[i6] >= 0 && this.actorHp[i6] > 0) {
                            this.hpBars[i6].nextFrame();
                        }
                    }
                    // All bars advance together, and hpBars[0] decides when the heal of 30 lands.
                    if (this.hpBars[0].getFrame() == 0) {
                        for (int i7 = 0; i7 < this.actorState.length; i7++) {
                            if (this.actorState[i7] >= 0 && this.actorHp[i7] > 0) {
                                this.actorHp[i7] += 30;
                                if (this.actorHp[i7] > this.actorMaxHp[i7]) {
                                    this.actorHp[i7] = this.actorMaxHp[i7];
                                }
                            }
                        }
                        // The turn passes without the numbers state.
                        advancePartyTurn();
                    }
                } else if (itemId == CONST_THREE) {// 特技攻击
                    this.actorSprites[this.actorIndex].nextFrame();
                    if (this.actorSprites[this.actorIndex].getFrame() == 0) {
                        // A fixed 25 that ignores dodge and guard.
                        this.enemyHp[this.targetIndex] -= 25;
                        this.damage = 25;
                        this.battleState = 5;
                    }
                } else if (itemId == CONST_FOUR) {
                    this.actorSprites[this.actorIndex].nextFrame();
                    if (this.actorSprites[this.actorIndex].getFrame() == 0) {
                        // Back to the normal sheet.
                        Image frame = this.actorFrames[this.actorIndex][0];
                        this.actorSprites[this.actorIndex].setTiles(frame, frame.getWidth() / CONST_THREE,
                                frame.getHeight());
                        advancePartyTurn();
                    }
                }
            }
        } else if (this.battleState == 21) {// 雷攻击
            // Thunder: the enemy animates in place.
            this.enemySprites[this.actorIndex].nextFrame();
            if (this.enemySprites[this.actorIndex].getFrame() == 0) {
                // As state 8, but the enemy never stepped forward, so only the target moves.
                this.dodged[this.targetIndex] = (this.actorHp[0] > 0 && this.actorState[0] >= 1)
                        || rollChance(10);
                // The target flinches.
                this.actorSprites[this.targetIndex].moveBy(2, 2);
                this.battleState = 18;
            }
        } else if (this.battleState == 13) {// 道具效果
            // Item 2 advances every living member's effect.
            if (this.itemCursor == CONST_TWO) {
                for (int i9 = 0; i9 < this.actorState.length; i9++) {
                    if (this.actorState[i9] >= 0 && this.actorHp[i9] > 0) {
                        this.hpBars[i9].nextFrame();
                    }
                }
            } else {
                this.hpBars[this.targetIndex].nextFrame();
            }
            // The target's effect decides when the item applies.
            if (this.hpBars[this.targetIndex].getFrame() == 0) {
                // itemCursor holds the item id here.
                useItem(this.itemCursor, this.targetIndex);
                advancePartyTurn();
            }
        } else if (this.battleState == 14) {
            // Flee animation.
            for (int i10 = 0; i10 < this.actorState.length; i10++) {
                if (this.actorState[i10] >= 0 && this.actorHp[i10] > 0) {
                    this.effectSprites[i10].nextFrame();
                    this.shadows[i10].nextFrame();
                    this.effectSprites[i10].moveBy(6, 6);
                }
            }
            // Fleeing plays three effect cycles, counted on the acting member's shadow, then
            // succeeds on a 50% roll. A failure costs the turn.
            if (this.shadows[this.actorIndex].getFrame() == 0) {
                // One cycle done.
                this.fleeCycles++;
                if (this.fleeCycles == CONST_THREE) {
                    if (rollChance(50)) {
                        this.gameState = CONST_TWO;
                        resetBattle();
                        return;
                    }
                    advancePartyTurn();
                }
            }
        }
    }

    /**
     * Takes a percentage. 21474836 is about Integer.MAX_VALUE / 100, so rollChance(10) passes when
     * the masked value is below 214748360, about one time in ten. Masking the sign bit keeps the
     * value in 0..MAX_VALUE. Even 100 stays just under certain.
     */
    private boolean rollChance(int chance) {
        return (this.random.nextInt() & Integer.MAX_VALUE) < chance * 21474836;
    }

    /**
     * Forward searches return actorState.length when nothing is found and backward ones return
     * NONE. Callers test those values to wrap around.
     */
    private int findFirstActor(boolean requireAlive) {
        return findNextActor(-1, requireAlive);
    }

    private int findFirstLiving() {
        return findNextLiving(-1);
    }

    private int findLastActor(boolean requireAlive) {
        return findPrevActor(this.actorState.length, requireAlive);
    }

    private int findLastLiving() {
        return findPrevLiving(this.actorState.length);
    }

    /**
     * start is exclusive.
     */
    private int findPrevActor(int start, boolean requireAlive) {
        for (int i = start - 1; i >= 0; i--) {
            if (this.actorState[i] >= 0) {
                if (!requireAlive || this.actorHp[i] > 0) {
                    return i;
                }
            }
        }
        return NONE;
    }

    private int findPrevLiving(int start) {
        return findPrevActor(start, true);
    }

    private int findNextActor(int start, boolean requireAlive) {
        for (int i = start + 1; i < this.actorState.length; i++) {
            if (this.actorState[i] >= 0) {
                if (!requireAlive || this.actorHp[i] > 0) {
                    return i;
                }
            }
        }
        return this.actorState.length;
    }

    private int findNextLiving(int start) {
        return findNextActor(start, true);
    }

    private int findFirstItem() {
        return findNextItem(-1);
    }

    private int findLastItem() {
        return findPrevItem(this.usableItems.length);
    }

    /**
     * Returns an index into usableItems, not an item id.
     */
    private int findPrevItem(int start) {
        for (int i = start - 1; i >= 0; i--) {
            if (this.itemCounts[this.usableItems[i]] > 0) {
                return i;
            }
        }
        return NONE;
    }

    private int findNextItem(int start) {
        for (int i = start + 1; i < this.usableItems.length; i++) {
            if (this.itemCounts[this.usableItems[i]] > 0) {
                return i;
            }
        }
        return this.usableItems.length;
    }

    private int findFirstEnemy() {
        return findNextEnemy(-1);
    }

    private int findNextEnemy(int start) {
        // Forward, over living enemies.
        for (int i = start + 1; i < this.enemyCount; i++) {
            if (this.enemyHp[i] > 0) {
                return i;
            }
        }
        return this.enemyCount;
    }

    private int findLastEnemy() {
        return findPrevEnemy(this.enemyCount);
    }

    private int findPrevEnemy(int start) {
        for (int i = start - 1; i >= 0; i--) {
            if (this.enemyHp[i] > 0) {
                return i;
            }
        }
        return NONE;
    }

    /**
     * Hands the turn to the next living party member. After the last one the enemy phase starts
     * with the first living enemy, aimed at a random living member. Kinds 7 and 9 use the thunder
     * animation 30% of the time.
     */
    private void advancePartyTurn() {
        // The next living member after the one who acted.
        int next = findNextLiving(this.actorIndex);
        if (next == this.actorState.length) {// 进入敌方攻击
            // The first living enemy starts the enemy phase.
            this.actorIndex = findFirstEnemy();
            this.battleState = 8;
            if ((this.enemyKind == 7 || this.enemyKind == CONST_NINE)
                    && rollChance(30)) {
                this.battleState = 21;
            } else {
                // A normal attack steps forward; a thunder attack stays in place.
                this.enemySprites[this.actorIndex].moveBy(CONST_TWO, CONST_TWO);
            }
            // The target is chosen now.
            this.targetIndex = pickRandomLiving();
            return;
        }
        // The next member gets the command menu with the first living enemy targeted.
        this.actorIndex = next;
        this.battleState = 4;
        this.targetIndex = findFirstEnemy();
    }

    /**
     * Moves to the next living enemy. After the last one the round ends: the turn goes back to the
     * first living member (skipped while actor 0's status is positive), status counters of living
     * members count down, and the round counter grows. Kind 8 fires its story event on round 7.
     */
    private void advanceEnemyTurn() {
        // Next living enemy.
        int next = findNextEnemy(this.actorIndex);// 下一个敌人攻击
        if (next == this.enemyCount) {// 返回我方行动
            // The party phase restarts.
            this.actorIndex = findFirstLiving();
            if (this.actorIndex == 0 && this.actorState[this.actorIndex] >= 1) {
                advancePartyTurn();
            } else {
                this.battleState = 4;
                this.targetIndex = findFirstEnemy();
            }
            // Status counters count down only for living members.
            for (int i = 0; i < this.actorState.length; i++) {
                if (this.actorState[i] > 0 && this.actorHp[i] > 0) {
                    this.actorState[i]--;
                }
            }
            // Counts rounds for the kind 8 event.
            this.turnCount++;// 回合计数
            if (this.enemyKind == 8 && this.turnCount == 7) {
                triggerAutoEvent();
            }
            return;
        }
        // The next enemy attacks a random living member.
        this.actorIndex = next;
        this.targetIndex = pickRandomLiving();
        this.battleState = 8;
        this.enemySprites[this.actorIndex].moveBy(CONST_TWO, CONST_TWO);
    }

    /**
     * Returns the n-th living member for a random n; >>> 1 keeps the draw non-negative. Living {0,
     * 2, 3} with n = 1 returns 2. Needs at least one living member, or the modulo divides by zero.
     */
    private int pickRandomLiving() {
        int living = countAlive();
        int count = (this.random.nextInt() >>> 1) % living;
        int index = 0;
        for (int i = 0; i < this.actorState.length; i++) {
            if (this.actorState[i] >= 0 && this.actorHp[i] > 0) {
                if (index == count) {
                    return i;
                }
                index++;
            }
        }
        return 0;
    }

    /**
     * Runs after a won battle, or on round 7 against kind 8. It uses the group that opened the
     * battle (triggerIndex) to set its flag to 1 and reopen the dialog from the first line.
     */
    private void triggerAutoEvent() {
        // Guards against a triggerIndex that is out of range for the current map.
        if (0 <= this.triggerIndex && this.triggerIndex < this.gameMap.groups.length) {
            int flagId = this.gameMap.groups[this.triggerIndex].flagId;
            // After the kind 7 win.
            if (flagId == 19) {
                if (this.flags[flagId] == 0) {
                    this.flags[flagId] = 1;
                    this.flags[CONST_THREE] = CONST_TWO;
                    this.dialogLine = 0;
                    this.gameState = CONST_FOUR;
                }
            } else if (flagId == CONST_TWENTY) {
                // Round-7 event.
                this.flags[flagId] = 1;
                this.dialogLine = 0;
                this.gameState = CONST_FOUR;
            } else if (flagId == 22) {
                // After the kind 9 win.
                this.flags[flagId] = 1;
                this.dialogLine = 0;
                this.gameState = CONST_FOUR;
            } else if (flagId == 29 && this.flags[flagId] == 0) {
                // After the kind 6 win.
                this.flags[flagId] = 1;
                this.gameState = CONST_FOUR;
            }
        }
    }

    /**
     * Gold gained is 100 to 149. Experience is the table value times enemy count divided by living
     * members, given to each living member except actor 1. Three kind-0 enemies with two members
     * alive give 80 * 3 / 2 = 120 each.
     */
    private void finishBattleAndRewards() {
        this.gainedGold = ((this.random.nextInt() & Integer.MAX_VALUE) % 50) + 100;
        this.gold += this.gainedGold;
        // Living members split the reward.
        int living = countAlive();
        this.gainedExp = (this.enemyExpTable[this.enemyKind] * this.enemyCount) / living;
        this.skillExpGain = 5;
        this.skillExpGain2 = 5;
        this.itemExpGain = 5;
        for (int i = 0; i < this.actorState.length; i++) {
            // Actor 1 is excluded.
            if (this.actorState[i] >= 0 && this.actorHp[i] > 0 && i != 1) {
                this.actorExp[i] += this.gainedExp;
                // The level check runs before the skill counters.
                checkLevelUp(i);
                this.skillExp[i] = this.skillExp[i] + this.skillExpGain;
                // Level = exp / (level * 200 + 800) + 1, using the current level. At 5 per battle,
                // level 1 needs 1000, which is 200 battles.
                this.skillLevel[i] = (this.skillExp[i] / ((this.skillLevel[i] * 200) + 800)) + 1;
                this.skillExp2[i] = this.skillExp2[i] + this.skillExpGain2;
                this.skillLevel2[i] = (this.skillExp2[i] / ((this.skillLevel2[i] * 200) + 800)) + 1;
                // Counters of the entries held.
                for (int i2 = 0; i2 < this.actorItems[i].size(); i2++) {
                    int itemId = ((Integer) this.actorItems[i].elementAt(i2)).intValue();
                    this.itemExp[itemId] = this.itemExp[itemId] + this.itemExpGain;
                    // Same rule with a base of 1000 instead of 800.
                    this.itemLevel[itemId] = (this.itemExp[itemId] / ((this.itemLevel[itemId] * 200) + 1000)) + 1;
                }
            }
        }
    }

    /**
     * Level rises while experience exceeds expForLevel(level). Several levels can come at once,
     * but stats grow by only one step: +5 max HP and MP with a refill, +2 attack, +1 defense. New
     * entries are learned only when the new level is exactly 10.
     */
    private void checkLevelUp(int actor) {
        int newLevel = this.actorLevels[actor];
        while (this.actorExp[actor] > expForLevel(newLevel)) {
            newLevel++;
        }
        if (newLevel > this.actorLevels[actor]) {
            this.leveledUp[actor] = true;
            this.actorLevels[actor] = newLevel;
            // Chained: max HP grows and current HP is refilled.
            this.actorHp[actor] = this.actorMaxHp[actor] += 5;
            this.actorMp[actor] = this.actorMaxMp[actor] += 5;
            this.actorAttack[actor] += CONST_TWO;
            this.actorDefense[actor]++;
            // New entries.
            if (actor == 0) {
                if (this.actorLevels[0] == 10) {
                    this.actorItems[0].addElement(new Integer(1));
                }
            } else if (actor == CONST_THREE && this.actorLevels[CONST_THREE] == 10) {
                this.actorItems[CONST_THREE].addElement(new Integer(4));
            }
        }
    }

    private void gameOver() {
        // Also ends the run loop.
        this.gameState = CONST_THREE;
    }

    /**
     * Drops the enemy sheet before collection so it can be reclaimed, and clears the held
     * direction and target.
     */
    private void resetBattle() {
        this.enemySheet = null;
        // Hint to reclaim the sheet.
        System.gc();

        // Stops any held walk.
        this.keyHeld = 0;
        this.targetIndex = NONE;
    }

    /**
     * Each party member takes a 50 px band. Actor 3 gets an image instead of a name, drawn only
     * while its status is exactly 0.
     */
    private void drawMainMenu(Graphics g) {

        // Background.
        g.drawImage(this.settingsImage, 0, 0, 20);
        int anchor = 17;
        // Tabs at 22 + 44i, centred.
        for (int i = 0; i < this.menuTabs.length; i++) {// 绘制选单标签
            g.setColor(i == this.menuTab ? 16711680 : 0);
            g.drawString(this.menuTabs[i], 22 + (44 * i), 10, anchor);
        }
        int yOffset = 35;
        // Party rows, 50 px apart.
        for (int i2 = 0; i2 < this.actorState.length; i2++) {
            if (this.actorState[i2] >= 0) {
                if (i2 != CONST_THREE) {
                    // Selected row blue, fallen members grey.
                    g.setColor(
                            i2 == this.actorIndex ? 255 : (this.actorHp[i2] > 0 ? 0 : 10066329));
                    g.drawString(this.actorNames[i2], 5, yOffset, 20);
                }
                yOffset += 50;
            }
        }

        // Actor 3's image sits in the last band.
        if (this.actorState[3] == 0) {
            g.drawImage(this.actorIndex == 3 ? ycxlImage : ycxImage, 3, yOffset - 50, 20);
        }

        // Body of the selected tab.
        switch (this.menuTab) {
            case 0:// 状态
                drawStatus(g);
                break;
            case 1:// 物品
                drawItemMenu(g);
                break;
            case CONST_TWO:// 特技
                drawSkillList(g);
                break;
            case CONST_THREE:// 系统
                drawSystemMenu(g);
                break;
        }

        g.setColor(0);
        // Back label.
        g.drawString("返回", 166, 198, 40);
    }

    private void drawStatus(Graphics g) {
        g.setColor(0);
        StringBuffer info = new StringBuffer();
        // Level.
        g.drawString(new StringBuffer().append("等级:").append(this.actorLevels[this.actorIndex]).toString(),
                50, 40, 20);
        info.append("现有经验:").append(this.actorExp[this.actorIndex]);
        g.drawString(info.toString(), 50, 60, 20);
        // The bar shows progress within the current level: 53 px times (exp - floor) / (next -
        // floor). Level 1 with 150 experience fills 26 px.
        int currentLevel = this.actorLevels[this.actorIndex];
        // Floor of the current level.
        int currentLevelExpNeeded = expForLevel(currentLevel - 1);
        int nextLevelExpNeeded = expForLevel(currentLevel);
        // Total needed for the next level.
        g.drawString(new StringBuffer().append("次级经验:").append(nextLevelExpNeeded).toString(), 50, 80, 20);
        info.setLength(0);
        // HP is clamped at 0 for display.
        info.append("生命值:").append(Math.max(0, this.actorHp[this.actorIndex])).append('/')
                .append(this.actorMaxHp[this.actorIndex]);
        g.drawString(info.toString(), 50, 100, 20);
        info.setLength(0);
        info.append("魔法值:").append(this.actorMp[this.actorIndex]).append('/')
                .append(this.actorMaxMp[this.actorIndex]);
        g.drawString(info.toString(), 50, 120, 20);
        g.drawString(new StringBuffer().append("攻击力:").append(this.actorAttack[this.actorIndex])
                .toString(), 50, 140, 20);
        g.drawString(new StringBuffer().append("防御力:").append(this.actorDefense[this.actorIndex])
                .toString(), 50, 160, 20);
        g.setColor(16711680);
        // Outline of the experience bar.
        g.drawRect(110, 47, 53, 4);
        g.fillRect(110, 47, (53 * (this.actorExp[this.actorIndex] - currentLevelExpNeeded))
                / (nextLevelExpNeeded - currentLevelExpNeeded), 4);
    }

    /**
     * Experience needed to pass level L: 50 * (L * L + 5 * L). That is 300 for level 1, 700 for 2,
     * 1200 for 3, and 0 for level 0.
     */
    private int expForLevel(int level) {
        return 50 * ((level * level) + (level * 5));
    }

    private void drawSystemMenu(Graphics g) {
        // Rows 20 px apart.
        for (int i = 0; i < this.systemMenu.length; i++) {
            g.setColor(i == this.systemCursor ? 255 : 0);
            g.drawString(this.systemMenu[i], 60, 40 + (i * 20), 20);
        }
    }

    private void drawSkillList(Graphics g) {
        g.setColor(0);
        // Entry names.
        for (int i = 0; i < this.actorItems[this.actorIndex].size(); i++) {
            g.drawString(
                    this.skillNames[((Integer) this.actorItems[this.actorIndex].elementAt(i)).intValue()], 60,
                    40 + (i * 20), 20);
        }
    }

    private void drawItemMenu(Graphics g) {
        g.setColor(0);

        // At most 8 rows from itemScroll.
        for (int i = 0; i < Math.min(8, this.itemNames.length - this.itemScroll); i++) {
            // Row's item id.
            int itemIndex = this.itemScroll + i;
            // Selected row blue.
            g.setColor(itemIndex == this.itemCursor ? 255 : 0);
            g.drawString(
                    new StringBuffer().append(this.itemNames[itemIndex]).append("(")
                            .append(this.itemCounts[itemIndex]).append(")").toString(),
                    50, 40 + (i * 20), 20);

        }
        g.setColor(0);

        // Gold.
        g.drawString(new StringBuffer().append("金钱:").append(this.gold).toString(), 50, 180, 20);

        // Target list.
        if (this.targetIndex >= 0) {
            int boxWidth = this.menuBoxImage.getWidth();
            int boxHeight = this.menuBoxImage.getHeight();
            // Centred for four boxes.
            int startX = (176 - boxWidth) / 2;
            int startY = (208 - (boxHeight * 4)) / 2;
            for (int i = 0; i < this.actorState.length; i++) {
                if (this.actorState[i] >= 0) {
                    g.setColor(
                            i == this.targetIndex ? 16711680 : (this.actorHp[i] > 0 ? 0 : 10066329));
                    g.drawImage(this.menuBoxImage, startX, startY, 20);
                    // Anchor 65 is BASELINE | HCENTER.
                    g.drawString(this.actorNames[i], startX + (boxWidth / 2), startY + 7 + (boxHeight / 2),
                            65);
                    startY += boxHeight;
                }
            }
        }
    }

    /**
     * MONTH counts from 0, hence + 1. Hours, minutes and seconds below 10 get a leading zero, e.g.
     * 9 becomes "09".
     */
    public static void drawSaveSlots(Graphics g, int selected, int x, int startY) {
        // Text built here.
        StringBuffer sb = new StringBuffer();
        int anchor = 17;
        int spacing = 18;
        // One row per slot.
        for (int i = 0; i < saveTimes.length; i++) {
            g.drawImage(slotIcon, x, startY + (i * spacing), 20);

            // Selected slot red.
            g.setColor(selected == i ? 16711680 : 0);
            sb.setLength(0);

            // Slot has a save.
            if (saveTimes[i] > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(saveTimes[i]));
                sb.append(calendar.get(Calendar.YEAR)).append('-');
                sb.append(calendar.get(Calendar.MONTH) + 1).append('-');
                sb.append(calendar.get(Calendar.DAY_OF_MONTH)).append(' ');
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                sb.append(hour < 10 ? new StringBuffer().append("0").append(hour).toString()
                        : Integer.toString(hour)).append(':');
                int minute = calendar.get(Calendar.MINUTE);
                sb.append(minute < 10 ? new StringBuffer().append("0").append(minute).toString()
                                : Integer.toString(minute))
                        .append(':');
                int second = calendar.get(Calendar.SECOND);
                sb.append(second < 10 ? new StringBuffer().append("0").append(second).toString()
                        : Integer.toString(second));
            } else {
                sb.append("无存储");
            }
            // Anchor 17 centres the text at x 88.
            g.drawString(sb.toString(), 88, startY + 2 + 1 + (i * spacing), anchor);
        }
    }

    private void handleSaveKey(int key) {
        // Right soft key closes.
        if (key == -7) {
            this.gameState = CONST_TWO;
            return;
        }
        switch (getGameAction(key)) {
            case CONST_ONE:
                // Adding 2 modulo 3 steps back one slot with wrap: 0 goes to 2.
                this.saveSlot = (this.saveSlot + CONST_TWO) % 3;
                return;
            default:
                return;
            case 6:
                // Down wraps.
                this.saveSlot = (this.saveSlot + 1) % 3;
                return;
            case 8:
                try {
                    // Errors are logged.
                    saveGame(this.saveSlot);
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
                // After saving, the game returns to the map, not the menu.
                this.gameState = CONST_TWO;
                return;
        }
    }

    /**
     * Loads only slots with a nonzero time. Other keys share navigation with the save screen.
     */
    private void handleLoadKey(int key) {
        // Right soft key closes.
        if (key == -7) {
            this.gameState = CONST_TWO;
        }
        // Select.
        if (getGameAction(key) == 8) {
            if (saveTimes[this.saveSlot] > 0) {
                try {
                    loadGame(this.saveSlot);
                } catch (RecordStoreException ex2) {
                    ex2.printStackTrace();
                } catch (IOException ex) {
                }
                this.gameState = CONST_TWO;
                return;
            }
            return;
        }
        // Other keys move the cursor.
        handleSaveKey(key);
    }

    /**
     * OK exits, cancel shows this canvas again; either way the listener is removed from the
     * source.
     */
    @Override
    public void commandAction(Command c, Displayable d) {
        // OK exits.
        if (c == this.okCommand) {
            // Ends the program.
            this.midlet.notifyDestroyed();
        } else if (c == this.cancelCommand) {
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        // Removes the listener.
        d.setCommandListener(null);
    }

    @Override
    protected void paint(Graphics g) {
        // Font.SIZE_SMALL, used for all text.
        g.setFont(this.font);
        // Draws the scene.
        drawScene(g);
    }
}

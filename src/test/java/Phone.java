/*
 * Runs the game under MicroEmulator's headless launcher and lets tests act as the keypad: press,
 * walk and hold send key events through the current DisplayAccess, while get, getInt, ints, set
 * and call reach the program's private fields and methods by reflection. Every check goes through
 * waitFor, which polls every 10 ms and fails after 30 s, so tests wait on state rather than on
 * fixed delays. start must run before any other helper, since screen and press use the display of
 * the MIDlet it launches; newGame and the dialog helpers build on it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Ghost in MicroEmulator as the phone does, presses the keys the phone sends, and polls
 * the program's own fields until they show what a test waits for.
 */
public class Phone
{
    /**
     * Negative key codes as the phone sends them, passed straight to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A Random whose every int is the value a test sets: 0 passes every roll, MAX_VALUE none. */
    public static class Dice extends Random
    {
        /**
         * Volatile so a value set by the test thread is seen by the game's thread; only nextInt()
         * returns it, as Random's other methods such as nextInt(n) draw through next(bits).
         */
        public volatile int value = Integer.MAX_VALUE;

        public int nextInt()
        {
            return value;
        }
    }

    public interface Check
    {
        /**
         * May throw, so a wait can read fields by reflection inside a lambda.
         */
        boolean ok() throws Exception;
    }

    /**
     * A new Ghost, waited for until its main menu shows. As on a phone, the record stores stay
     * from one run to the next.
     */
    public static Ghost start() throws Exception
    {
        // The store manager of a previous run is kept before Headless.main replaces the emulator
        // and is put back after, so saves survive from one start to the next; on the first start
        // there is no emulator and the memory store begins empty.
        RecordStoreManager stores = MIDletBridge.getMicroEmulator() == null ? null : MIDletBridge.getRecordStoreManager();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Ghost"});
        if(stores != null)
            ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        // Returns only once MenuCanvas is current and its static introPhase reads 3.
        waitFor("the main menu", () -> screen() instanceof MenuCanvas && introPhase() == 3);
        return (Ghost)MIDletBridge.getCurrentMIDlet();
    }

    /** A new game from the main menu, past its prompt screen: map 0, walking. */
    public static GameScreen newGame() throws Exception
    {
        start();
        press(SELECT);
        waitFor("the game screen", () -> screen() instanceof GameScreen);
        final GameScreen game = (GameScreen)screen();
        // 16 is the prompt; SELECT leaves it for 2, the map.
        waitFor("the prompt", () -> getInt(game, "gameState") == 16);
        press(SELECT);
        waitFor("the map", () -> getInt(game, "gameState") == 2);
        return game;
    }

    /** Ghost's tune: its player is started and its time runs on. */
    public static boolean tunePlays(Ghost ghost, int tune) throws Exception
    {
        final Player player = (Player)get(Ghost.class, ghost, "player");
        // False at once if there is no player, it isn't started, or a different tune is set;
        // otherwise it waits for the media time to advance and fails the test after 30 s rather
        // than returning false.
        if(player == null || player.getState() != Player.STARTED || getInt(ghost, "tune") != tune)
            return false;
        final long time = player.getMediaTime();
        waitFor("the tune to go on", () -> player.getMediaTime() > time);
        return true;
    }

    public static boolean tuneStopped(Ghost ghost) throws Exception
    {
        Player player = (Player)get(Ghost.class, ghost, "player");
        return player == null || player.getState() == Player.CLOSED;
    }

    public static int introPhase() throws Exception
    {
        // introPhase is static, so the owner is null.
        return ((Integer)get(MenuCanvas.class, null, "introPhase")).intValue();
    }

    public static Displayable screen()
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Null until the MIDlet has a display.
        return display == null ? null : display.getCurrent();
    }

    public static void press(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release go out together as one keystroke; a held key needs walk or hold.
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Puts the player on a tile of the current map. */
    public static void place(GameScreen game, int tileX, int tileY) throws Exception
    {
        set(game, "playerX", new Integer(tileX * 3));
        set(game, "playerY", new Integer(tileY * 3));
    }

    /** Stands on a tile and presses select, then select again until the dialog is over. */
    public static void talk(final GameScreen game, int tileX, int tileY) throws Exception
    {
        // place sets only the two fields, three sub-steps per tile, so (5, 10) gives x 15 and y
        // 30.
        place(game, tileX, tileY);
        press(SELECT);
        // Any state other than 2 ends this wait, so a chest or shop does too; endDialog then loops
        // only while the state is 4.
        waitFor("a dialog", () -> getInt(game, "gameState") != 2);
        endDialog(game);
    }

    public static void endDialog(final GameScreen game) throws Exception
    {
        while(getInt(game, "gameState") == 4)
        {
            // The line is noted before the press so the wait can tell this press was taken, by a
            // new line or by the dialog ending, before the next one is sent.
            final int line = getInt(game, "dialogLine");
            press(SELECT);
            waitFor("the next line", () -> getInt(game, "gameState") != 4 || getInt(game, "dialogLine") != line);
        }
    }

    /** Presses down, one key at a time, until a cursor of the program stands on the value, then select. */
    public static void choose(final Object owner, final String cursor, int value) throws Exception
    {
        // Only DOWN is pressed, so the cursor must reach the value going forward or by wrapping; a
        // cursor that never moves makes the wait fail.
        while(getInt(owner, cursor) != value)
        {
            final int before = getInt(owner, cursor);
            press(DOWN);
            waitFor("the next " + cursor, () -> getInt(owner, cursor) != before);
        }
        press(SELECT);
    }

    /** Presses select at the gauge, the commands and the targets until the results show or the battle ends. */
    public static void fight(final GameScreen game) throws Exception
    {
        while(getInt(game, "gameState") == 1 && getInt(game, "battleState") != 15)
        {
            final int battleState = getInt(game, "battleState");
            // SELECT is pressed only in battle states 2, 3 and 4, each press waiting until the
            // state moves on; in every other state the loop just polls every 10 ms until the game
            // leaves state 1 or battleState reaches 15.
            if(battleState == 2 || battleState == 3 || battleState == 4)
            {
                press(SELECT);
                waitFor("the battle to go on", () -> getInt(game, "gameState") != 1 || getInt(game, "battleState") != battleState);
            }
            Thread.sleep(10);
        }
    }

    /** Holds a direction until the check passes, then lets it go. */
    public static void walk(int key, String what, Check check) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try
        {
            // The key stays down for the whole wait.
            waitFor(what, check);
        }
        finally
        {
            // Released in finally, so a failed wait does not leave the key down for the next test.
            display.keyReleased(key);
        }
    }

    /** Holds a direction for a while, then lets it go. */
    public static void hold(int key, final long millis) throws Exception
    {
        walk(key, "the time to pass", () -> {
            // The check sleeps once and then passes, so the key is held for millis.
            Thread.sleep(millis);
            return true;
        });
    }

    public static void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        // The check runs before the first sleep, so one already true returns at once.
        while(!check.ok())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** The field of an object of the program, or a static one when owner is null. */
    public static Object get(Class type, Object owner, String name) throws Exception
    {
        // getDeclaredField finds only fields declared by type itself, so the declaring class must
        // be given, not a subclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static int getInt(Object owner, String name) throws Exception
    {
        // Uses the runtime class, and the int field comes back boxed as an Integer.
        return ((Integer)get(owner.getClass(), owner, name)).intValue();
    }

    public static int[] ints(Object owner, String name) throws Exception
    {
        // The array itself, not a copy, so writing into it changes the game.
        return (int[])get(owner.getClass(), owner, name);
    }

    /** Calls a method of the program by name, private ones too. */
    public static Object call(Object owner, String name, Object... args) throws Exception
    {
        // The first declared method with this name and argument count wins, whatever its parameter
        // types; invoke unboxes arguments such as Integer for int parameters.
        for(Method method : owner.getClass().getDeclaredMethods())
            if(method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        throw new NoSuchMethodException(name);
    }

    public static void set(Object owner, String name, Object value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // For an int field, Field.set unboxes the Integer given.
        field.set(owner, value);
    }
}

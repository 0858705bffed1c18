/*
 * Tests the in-game menu opened with the left soft key, gameState 5: its status, items, skills and
 * system tabs, the confirm screen for going back, saving and loading slots, and exit. Helpers read
 * GameScreen fields by name through Phone and wait on them; system opens the menu, moves to tab 3
 * and picks an entry, so entry numbers follow the order the cursor steps through. The game field
 * holds the screen under test and is replaced when a new run loads a save.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 16, 17, 18, 19 and 20, and job 3's help from the system menu. */
public class InGameMenuTest
{
    /**
     * Set by each test before the helpers run; get and waitFor read through it.
     */
    private GameScreen game;

    private int get(String name) throws Exception
    {
        return Phone.getInt(game, name);
    }

    private void waitFor(final String name, final int value) throws Exception
    {
        // The label is name and value, such as "gameState 5", and is shown when the 30 s wait
        // fails.
        Phone.waitFor(name + " " + value, () -> get(name) == value);
    }

    /** The left soft key, then the system tab at the given entry, selected. */
    private void system(int entry) throws Exception
    {
        Phone.press(Phone.SOFT_LEFT);
        waitFor("gameState", 5);
        // The menu is seen to open on tab 0, so a single LEFT has to wrap round to tab 3.
        if(get("menuTab") != 3)
        {
            Phone.press(Phone.LEFT);
            waitFor("menuTab", 3);
        }
        // Phone.choose steps DOWN until the cursor equals entry and then presses SELECT; the
        // entries used here are 1 back to the menu, 2 help, 3 save, 4 load and 5 exit.
        Phone.choose(game, "systemCursor", entry);
    }

    @Test
    public void theMenuTabsStatusItemsSkillsAndHelp() throws Exception
    {
        game = Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        waitFor("gameState", 5);
        Phone.press(Phone.DOWN);
        // DOWN moves to actor 1, and a second DOWN comes back to 0.
        waitFor("actorIndex", 1);
        Phone.press(Phone.DOWN);
        waitFor("actorIndex", 0);
        Phone.press(Phone.RIGHT);
        waitFor("menuTab", 1);
        // Actor 1's hp is lowered to 100 so the item's effect shows.
        Phone.ints(game, "actorHp")[1] = 100;
        Phone.press(Phone.SELECT);
        waitFor("targetIndex", 0);
        Phone.press(Phone.DOWN);
        waitFor("targetIndex", 1);
        Phone.press(Phone.SELECT);
        // targetIndex returns to -1 once the item has been used.
        waitFor("targetIndex", -1);
        // Item 0 gave 30 hp, 100 to 130, and its count fell from the 2 a new game holds to 1.
        assertEquals(130, Phone.ints(game, "actorHp")[1]);
        assertEquals(1, Phone.ints(game, "itemCounts")[0]);
        Phone.press(Phone.RIGHT);
        waitFor("menuTab", 2);
        Phone.press(Phone.RIGHT);
        waitFor("menuTab", 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        waitFor("systemCursor", 2);
        Phone.press(Phone.SELECT);
        // System entry 2 opens help, state 20, paged by the same static MenuCanvas.helpPage as the
        // main menu's help.
        waitFor("gameState", 20);
        Phone.press(Phone.DOWN);
        Phone.waitFor("help page 1", () -> MenuCanvas.helpPage == 1);
        Phone.press(Phone.UP);
        Phone.waitFor("help page 0", () -> MenuCanvas.helpPage == 0);
        Phone.press(Phone.SOFT_RIGHT);
        waitFor("gameState", 5);
        // The first soft right leaves help for the menu; the second closes the menu for the map.
        Phone.press(Phone.SOFT_RIGHT);
        waitFor("gameState", 2);
    }

    @Test
    public void backToTheMainMenuAsksYesOrNo() throws Exception
    {
        game = Phone.newGame();
        system(1);
        waitFor("gameState", 19);
        Phone.press(Phone.RIGHT);
        // RIGHT picks choice 1, and SELECT on it returns to the menu.
        waitFor("confirmChoice", 1);
        Phone.press(Phone.SELECT);
        waitFor("gameState", 5);
        // The system cursor still stands on entry 1, so SELECT alone reopens the question.
        Phone.press(Phone.SELECT);
        waitFor("gameState", 19);
        Phone.press(Phone.LEFT);
        waitFor("confirmChoice", 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> Phone.screen() instanceof MenuCanvas);
        // The old GameScreen is left with gameState 3 once the main menu shows.
        assertEquals(3, get("gameState"));
    }

    @Test
    public void saveThenLoadInTheGameAndFromTheMenuOfTheNextRun() throws Exception
    {
        game = Phone.newGame();
        // Tile (5, 10) is x 15, y 30, the position the loads below must give back.
        Phone.place(game, 5, 10);
        system(3);
        waitFor("gameState", 9);
        Phone.press(Phone.DOWN);
        waitFor("saveSlot", 1);
        Phone.press(Phone.SELECT);
        waitFor("gameState", 2);
        assertEquals(0, GameScreen.saveTimes[0]);
        // Slot 1 got a nonzero save time, while slot 0, never saved, stays 0.
        assertTrue(GameScreen.saveTimes[1] > 0);
        RecordStore store = RecordStore.openRecordStore("record", false);
        // Record ids start at 1, so slot 1 is record 2; its data begins with the save time as a
        // long.
        assertEquals(GameScreen.saveTimes[1], new DataInputStream(new ByteArrayInputStream(store.getRecord(2))).readLong());
        store.closeRecordStore();

        // Moving away first lets the load be seen to put the player back.
        Phone.place(game, 2, 16);
        system(4);
        waitFor("gameState", 10);
        Phone.press(Phone.UP);
        waitFor("saveSlot", 0);
        Phone.press(Phone.SELECT);
        Thread.sleep(300);
        // Slot 0 holds no save, so SELECT there leaves the load screen open.
        assertEquals(10, get("gameState"));
        Phone.press(Phone.DOWN);
        waitFor("saveSlot", 1);
        Phone.press(Phone.SELECT);
        waitFor("gameState", 2);
        assertEquals(15, get("playerX"));
        assertEquals(30, get("playerY"));

        // The new run keeps the record stores, as Phone.start hands the old store manager over.
        Phone.start();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Thread.sleep(300);
        // RIGHT then SELECT opens a page of the main menu instead of a game; DOWN and SELECT there
        // load the slot 1 save into a new GameScreen.
        assertTrue(Phone.screen() instanceof MenuCanvas);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the loaded game", () -> Phone.screen() instanceof GameScreen && Phone.screen() != game);
        game = (GameScreen)Phone.screen();
        waitFor("gameState", 2);
        assertEquals(15, get("playerX"));
        assertEquals(30, get("playerY"));
    }

    @Test
    public void exitAsksThenCancelComesBackAndOkEnds() throws Exception
    {
        game = Phone.newGame();
        final Object ghost = MIDletBridge.getCurrentMIDlet();
        system(5);
        Phone.waitFor("the question", () -> Phone.screen() instanceof Alert);
        Alert alert = (Alert)Phone.screen();
        // The alert's commands are fired through the emulator's display access with the
        // GameScreen's own Command objects, since no key press is sent.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command)Phone.get(GameScreen.class, game, "cancelCommand"), alert);
        Phone.waitFor("the game", () -> Phone.screen() == game);
        system(5);
        Phone.waitFor("the question", () -> Phone.screen() instanceof Alert);
        alert = (Alert)Phone.screen();
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command)Phone.get(GameScreen.class, game, "okCommand"), alert);
        // OK ends the MIDlet: the bridge then reports a different current MIDlet.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ghost);
    }
}

/*
 * Checks the save format against the live game: after a new game the "record" store must hold
 * three one-byte records with zero save times, and saveGame then loadGame on slot 2 must restore
 * position, map, gold, actor state, every per-actor array, taken treasures, actor item lists, and
 * the experience and levels of known skills. Each field is filled with a distinct value, copied,
 * wiped, and compared after the load.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The record store: padded on a first run, and a save and load that give back every field. */
public class SaveRulesTest
{
    /**
     * Names of int arrays on GameScreen that are filled, saved and compared one by one.
     */
    private static final String[] PER_ACTOR = {"actorLevels", "actorExp", "actorMaxHp", "actorHp", "actorMaxMp", "actorMp", "actorAttack",
        "actorDefense", "actorEvade", "actorCrit", "skillExp", "skillLevel", "skillExp2", "skillLevel2", "itemCounts", "flags"};

    @Test
    public void aFirstRunPadsTheStoreAndASaveLoadsBackEveryField() throws Exception
    {
        GameScreen game = Phone.newGame();
        RecordStore store = RecordStore.openRecordStore("record", false);
        // One record per slot, ids 1 to 3, each one byte long until saved.
        assertEquals(3, store.getNumRecords());
        for(int slot = 0; slot < 3; slot++)
        {
            assertEquals(1, store.getRecordSize(slot + 1));
            assertEquals(0, GameScreen.saveTimes[slot]);
        }
        store.closeRecordStore();

        Phone.set(game, "playerX", new Integer(21));
        Phone.set(game, "playerY", new Integer(24));
        Phone.set(game, "mapId", new Integer(3));
        // Loads map 3 so the game holds that stage when saved.
        Phone.call(game, "reloadStage");
        Phone.set(game, "gold", new Integer(1234));
        Phone.set(game, "actorState", new int[] {0, -1, 0, 2});
        for(int f = 0; f < PER_ACTOR.length; f++)
        {
            int[] values = Phone.ints(game, PER_ACTOR[f]);
            for(int i = 0; i < values.length; i++)
                values[i] = f * 100 + i + 1;
        }
        boolean[] taken = (boolean[])Phone.get(GameScreen.class, game, "treasureTaken");
        for(int i = 0; i < taken.length; i++)
            taken[i] = i % 3 == 0;
        Vector[] skills = (Vector[])Phone.get(GameScreen.class, game, "actorItems");
        // Actor 1 learns id 4, so that id is known by an actor when saved.
        skills[1].addElement(new Integer(4));
        // The experience and level of a skill are saved with each actor that knows it.
        int[] itemExp = Phone.ints(game, "itemExp");
        int[] itemLevel = Phone.ints(game, "itemLevel");
        for(int id = 0; id < 5; id++)
        {
            itemExp[id] = 50 + id;
            itemLevel[id] = 60 + id;
        }
        int[][] saved = new int[PER_ACTOR.length][];
        for(int f = 0; f < PER_ACTOR.length; f++)
            saved[f] = (int[])Phone.ints(game, PER_ACTOR[f]).clone();
        boolean[] savedTaken = (boolean[])taken.clone();
        String savedSkills = Arrays.asList(skills).toString();

        // Slot 2 is saved, then the fields are wiped so only loadGame can bring them back.
        Phone.call(game, "saveGame", 2);
        Phone.set(game, "mapId", new Integer(0));
        Phone.set(game, "playerX", new Integer(0));
        Phone.set(game, "gold", new Integer(0));
        Phone.set(game, "actorState", new int[4]);
        for(int f = 0; f < PER_ACTOR.length; f++)
            Arrays.fill(Phone.ints(game, PER_ACTOR[f]), 0);
        Arrays.fill(taken, false);
        skills[1].removeAllElements();
        Arrays.fill(itemExp, 0);
        Arrays.fill(itemLevel, 0);
        Phone.call(game, "loadGame", 2);

        assertEquals(3, Phone.getInt(game, "mapId"));
        assertEquals(21, Phone.getInt(game, "playerX"));
        assertEquals(24, Phone.getInt(game, "playerY"));
        assertEquals(1234, Phone.getInt(game, "gold"));
        assertArrayEquals(new int[] {0, -1, 0, 2}, Phone.ints(game, "actorState"));
        for(int f = 0; f < PER_ACTOR.length; f++)
            assertArrayEquals(PER_ACTOR[f], saved[f], Phone.ints(game, PER_ACTOR[f]));
        assertArrayEquals(savedTaken, taken);
        assertEquals(savedSkills, Arrays.asList(skills).toString());
        // Ids 0, 2, 3 and 4 come back as set because an actor knows them; id 1, known by none,
        // returns 0, and id 5 was never set.
        assertArrayEquals(new int[] {50, 0, 52, 53, 54, 0}, Arrays.copyOf(itemExp, 6));
        assertArrayEquals(new int[] {60, 0, 62, 63, 64, 0}, Arrays.copyOf(itemLevel, 6));
        // The map held after loading has 16 rows, map 3's height.
        assertEquals(16, ((MapData)Phone.get(GameScreen.class, game, "gameMap")).tileGrid.length);
    }
}

/*
 * Plays the whole story in one test by reading and writing GameScreen's fields through Phone. Each
 * step places the player by a tile, then talks, walks through a link or fights, and asserts flags,
 * map, position or actor states. The flags array is fetched once and read live, so later asserts
 * see the game's updates. Steps rely on the state that earlier steps leave, so their order
 * matters.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the story that the maps carry, played in its order to the end screen. */
public class StoryTest
{
    private static final int MAX = Integer.MAX_VALUE;
    private GameScreen game;
    private int[] flags;

    /**
     * The values relied on here are 2 while walking freely, 1 on a battle's results screen and 3
     * on the end screen.
     */
    private int state() throws Exception
    {
        return Phone.getInt(game, "gameState");
    }

    /** Walks from a tile in a direction until the map changes or a dialog opens. */
    private void walkFrom(int tileX, int tileY, int key) throws Exception
    {
        // The map is read before placing the player, so that a link to any other map ends the
        // walk.
        final int map = Phone.getInt(game, "mapId");
        Phone.place(game, tileX, tileY);
        Phone.walk(key, "a link or a dialog", () -> Phone.getInt(game, "mapId") != map || state() != 2);
    }

    /** Fights a battle through, then leaves its results screen. */
    private void fight() throws Exception
    {
        Phone.fight(game);
        // A battle may end on its results screen. SELECT leaves it, and the wait keeps the next
        // step from acting on that screen.
        if(state() == 1)
        {
            Phone.press(Phone.SELECT);
            Phone.waitFor("the end of the battle", () -> state() != 1);
        }
    }

    @Test
    public void theStoryRunsToTheEnd() throws Exception
    {
        game = Phone.newGame();
        flags = Phone.ints(game, "flags");
        // No random battles, no dodging; the party hits hard and takes 1 a blow.
        Phone.set(game, "random", new Phone.Dice());
        for(int i = 0; i < 4; i++)
        {
            Phone.ints(game, "actorAttack")[i] = 300;
            Phone.ints(game, "actorDefense")[i] = 999;
        }
        Phone.talk(game, 4, 16);
        Phone.talk(game, 6, 13);
        Phone.talk(game, 10, 13);
        assertEquals(-1, flags[0]);
        walkFrom(21, 15, Phone.UP);
        Phone.endDialog(game);
        assertEquals(63, Phone.getInt(game, "playerX"));
        Phone.talk(game, 6, 7);
        assertEquals(MAX, flags[12]);
        Phone.talk(game, 14, 7);
        assertEquals(1, flags[3]);
        // A second talk at the same tile must not raise flags[3] again.
        Phone.talk(game, 14, 7);
        assertEquals(1, flags[3]);

        // This same walk north first met a dialog that moved the player to playerX 63. After the
        // talks at (6,7) and (14,7), it now leads to map 2.
        walkFrom(21, 15, Phone.UP);
        assertEquals(2, Phone.getInt(game, "mapId"));
        walkFrom(1, 12, Phone.UP);
        Phone.endDialog(game);
        assertEquals(-1, Phone.ints(game, "actorState")[1]);
        assertEquals(0, flags[16]);
        Phone.talk(game, 10, 13);
        assertEquals(0, flags[16]);
        // flags[16] stays 0 until all four graves are visited. Each visit sets its own flag to -1:
        // the third grave, (15,20), sets flags[25]. Only after the fourth visit does flags[16]
        // become 1.
        int[][] graves = {{15, 6}, {25, 6}, {15, 20}, {25, 20}};
        for(int i = 0; i < 4; i++)
        {
            assertEquals(0, flags[16]);
            Phone.talk(game, graves[i][0], graves[i][1]);
            assertEquals(-1, flags[23 + i]);
        }
        assertEquals(1, flags[16]);
        Phone.talk(game, 10, 13);
        assertEquals(0, flags[28]);
        walkFrom(45, 23, Phone.UP);
        Phone.endDialog(game);
        assertEquals(135, Phone.getInt(game, "playerX"));
        walkFrom(38, 4, Phone.LEFT);
        Phone.endDialog(game);
        assertEquals(3, Phone.getInt(game, "mapId"));
        assertEquals(21, Phone.getInt(game, "playerX"));
        // Out through the door, then past the open gate and back in.
        walkFrom(7, 13, Phone.RIGHT);
        assertEquals(2, Phone.getInt(game, "mapId"));
        // Coming back in through the gate puts the player at the same playerX, 21, as the earlier
        // link did.
        Phone.walk(Phone.LEFT, "the temple", () -> Phone.getInt(game, "mapId") == 3);
        assertEquals(21, Phone.getInt(game, "playerX"));
        assertEquals(33, Phone.getInt(game, "playerY"));

        Phone.talk(game, 7, 8);
        assertEquals(0, flags[29]);
        Phone.talk(game, 4, 5);
        fight();
        assertEquals(6, Phone.getInt(game, "enemyKind"));
        assertEquals(1, flags[29]);
        Phone.endDialog(game);
        assertEquals(MAX, flags[14]);
        Phone.talk(game, 11, 5);
        assertEquals(0, Phone.ints(game, "actorState")[1]);
        walkFrom(7, 13, Phone.RIGHT);
        assertEquals(2, Phone.getInt(game, "mapId"));
        walkFrom(45, 23, Phone.UP);
        assertEquals(7, Phone.getInt(game, "mapId"));

        Phone.talk(game, 10, 6);
        fight();
        assertEquals(2, flags[3]);
        Phone.endDialog(game);
        // Ending this battle's dialog returns the party to map 0, resets flags[12] to 1 and sets
        // actor 1's state back to -1.
        assertEquals(0, Phone.getInt(game, "mapId"));
        assertEquals(1, flags[12]);
        assertEquals(-1, Phone.ints(game, "actorState")[1]);
        // With flags[12] at 1, the walk north from (21,15) again meets a dialog that puts the
        // player at playerX 63.
        walkFrom(21, 15, Phone.UP);
        Phone.endDialog(game);
        assertEquals(63, Phone.getInt(game, "playerX"));
        Phone.talk(game, 14, 7);
        assertEquals(0, Phone.ints(game, "actorState")[3]);
        assertEquals(MAX, flags[12]);

        walkFrom(21, 15, Phone.UP);
        walkFrom(45, 23, Phone.UP);
        walkFrom(18, 10, Phone.UP);
        assertEquals(8, Phone.getInt(game, "mapId"));
        Phone.talk(game, 10, 6);
        fight();
        // The dice set above remove chance and the party's stats are fixed, so this battle always
        // lasts the same number of turns.
        assertEquals(7, Phone.getInt(game, "turnCount"));
        Phone.endDialog(game);
        assertEquals(0, flags[21]);
        Phone.talk(game, 5, 15);
        assertEquals(0, Phone.ints(game, "actorState")[2]);
        Phone.talk(game, 15, 15);
        assertEquals(MAX, flags[11]);

        walkFrom(1, 10, Phone.DOWN);
        walkFrom(1, 10, Phone.DOWN);
        walkFrom(1, 12, Phone.DOWN);
        assertEquals(0, Phone.getInt(game, "mapId"));
        walkFrom(10, 2, Phone.LEFT);
        assertEquals(9, Phone.getInt(game, "mapId"));
        Phone.talk(game, 10, 9);
        fight();
        Phone.endDialog(game);
        // Ending the last dialog leaves the game on the end screen, and SELECT there returns to
        // the main menu.
        assertEquals(3, state());
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> Phone.screen() instanceof MenuCanvas);
        assertTrue(Phone.getInt(game, "gold") >= 400);
    }
}

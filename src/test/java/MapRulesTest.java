/*
 * Calls GameScreen's private rules directly by reflection on one game shared by the whole class:
 * isBlocked for tile ids, inRegion and findItemTrigger for bounds, and findTrigger for the flag
 * checks, along with MapData.loadMap and the text wrapping functions. Each test installs the map
 * it needs with Phone.set before asking, since the rules read the gameMap field. Flags changed in
 * one test stay changed for the next, as the game is never rebuilt.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules that walking, talking and the maps rest on. */
public class MapRulesTest
{
    private static final int MAX = Integer.MAX_VALUE;
    /**
     * Created once in newGame before any test and shared by all of them.
     */
    private static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception
    {
        game = Phone.newGame();
    }

    private static boolean call(String name, Object... args) throws Exception
    {
        // Unboxes the Boolean the private method returns; Phone.call passes ints such as 1 and 2
        // boxed.
        return ((Boolean)Phone.call(game, name, args)).booleanValue();
    }

    private static int trigger(boolean step) throws Exception
    {
        // findTrigger returns the index of the group that answers, or -1; true asks for a trigger
        // fired by stepping, false for one fired by talking.
        return ((Integer)Phone.call(game, "findTrigger", Boolean.valueOf(step))).intValue();
    }

    @Test
    public void onlyTheWalkableIdsLetThePlayerThrough() throws Exception
    {
        MapData map = MapData.loadMap(0);
        Phone.set(game, "gameMap", map);
        // Every byte value from -128 to 127 is tried on tile [0][0], which isBlocked(1, 2) reads.
        for(int id = -128; id < 128; id++)
        {
            map.tileGrid[0][0] = (byte)id;
            // The walkable ids are 0, 4, 5, 33, 17..25 and 40..48; every other id blocks.
            boolean walkable = id == 0 || id == 4 || id == 5 || id == 33 || 17 <= id && id <= 25 || 40 <= id && id <= 48;
            assertEquals("tile " + id, !walkable, call("isBlocked", 1, 2));
        }
    }

    @Test
    public void regionsAreHalfOpenAndChestsInclusive() throws Exception
    {
        // (9, 9) is inside, while 12 on either axis is outside, so the far edge is not part of the
        // region, and 5 falls before the near edge.
        assertEquals(true, call("inRegion", 9, 9, 2, 3, 2, 1));
        assertEquals(false, call("inRegion", 12, 9, 2, 3, 2, 1));
        assertEquals(false, call("inRegion", 9, 12, 2, 3, 2, 1));
        assertEquals(false, call("inRegion", 5, 9, 2, 3, 2, 1));
        // Map 0's chest 0 is picked up from tiles 16..17 by 16..17.
        Phone.set(game, "gameMap", MapData.loadMap(0));
        Phone.place(game, 17, 17);
        // With tiles 16..17 both counted, (17, 17) on the far edge still finds chest 0 and (18,
        // 17) finds none.
        assertEquals(0, ((Integer)Phone.call(game, "findItemTrigger")).intValue());
        Phone.place(game, 18, 17);
        assertEquals(-1, ((Integer)Phone.call(game, "findItemTrigger")).intValue());
    }

    @Test
    public void triggersAnswerTheirSetAndFlag() throws Exception
    {
        MapData map = MapData.loadMap(0);
        Phone.set(game, "gameMap", map);
        int[] flags = Phone.ints(game, "flags");
        int monk = 4, guard = 6;
        assertEquals(1, map.groups[monk].flagId);
        assertEquals(12, map.groups[guard].flagId);
        Phone.place(game, 6, 7);
        // The monk answers talk but not a step.
        assertEquals(monk, trigger(false));
        assertEquals(-1, trigger(true));
        // With the monk's flag 1 at -1 or at MAX nothing answers; at 1 he answers again.
        flags[1] = -1;
        assertEquals(-1, trigger(false));
        flags[1] = MAX;
        assertEquals(-1, trigger(false));
        flags[1] = 1;
        assertEquals(monk, trigger(false));
        assertEquals(-1, trigger(true));
        Phone.place(game, 22, 15);
        flags[12] = 1;
        // Group 6 fires on a step while flag 12 is 1, not on talk, and MAX silences it.
        assertEquals(guard, trigger(true));
        assertEquals(-1, trigger(false));
        flags[12] = MAX;
        assertEquals(-1, trigger(true));
    }

    @Test
    public void mapDataReadsEverySection() throws Exception
    {
        MapData map = MapData.loadMap(2);
        // Map 2 is 26 rows of 48 columns, rows first in tileGrid.
        assertEquals(26, map.tileGrid.length);
        assertEquals(48, map.tileGrid[0].length);
        assertEquals(40, map.tileGrid[12][0]);
        assertEquals(1, map.tileGrid[11][1]);
        assertEquals(4, map.chestIds[0]);
        assertEquals(30, map.chestTileX[0]);
        assertEquals(14, map.chestPickupY[0]);
        assertEquals(1, map.chestPickupHeight[0]);
        assertEquals(3, map.decorationImageIds.length);
        assertEquals(20, map.decorationTileX[0]);
        assertEquals(10, map.decorationTileY[0]);
        MapGroup spirit = map.groups[1];
        assertEquals(16, map.groupImageIds[1]);
        assertEquals(16, spirit.flagId);
        assertEquals(9, spirit.regionX);
        assertEquals(3, spirit.regionH);
        assertEquals(2, spirit.options.size());
        // options is a Vector of OptionSet; the spirit's first set is disabled and lists id 5
        // first.
        OptionSet set = (OptionSet)spirit.options.elementAt(0);
        assertEquals(false, set.enabled);
        assertEquals(5, ((Integer)set.ids.elementAt(0)).intValue());
        assertEquals(true, ((OptionSet)map.groups[0].options.elementAt(0)).enabled);
        // Link 1 leads to map 7 from x 47, the last of the 48 columns, in a region one tile high.
        assertEquals(7, map.linkTargetMap[1]);
        assertEquals(47, map.linkRegionX[1]);
        assertEquals(1, map.linkRegionH[1]);
    }

    @Test
    public void countTextLinesAgreesWithWhatIsDrawn() throws Exception
    {
        Graphics g = Image.createImage(176, 208).getGraphics();
        Font font = Font.getFont(0, 0, 8);
        g.setFont(font);
        // An empty, a short and a long string, each counted and drawn at width 110.
        String[] texts = {"", "\u5341\u6212", "\u8352\u91ce\u91cc\u6709\u56db\u5ea7\u5b64\u575f,\u575f\u8fb9\u6e38\u8361\u7740\u4e00\u4e2a\u5e7d\u7075,\u5bfa\u95e8\u4e5f\u88ab\u5996\u6c14\u5c01\u4f4f\u4e86."};
        for(int i = 0; i < texts.length; i++)
            assertEquals(GameScreen.drawWrappedText(g, texts[i], 0, 0, 110, 0, 99), GameScreen.countTextLines(font, texts[i], 110));
        // Empty text counts as 0 lines, not 1.
        assertEquals(0, GameScreen.countTextLines(font, "", 110));
        // The long string takes 3 lines at width 110.
        assertEquals(3, GameScreen.drawWrappedTextWidth(g, texts[2], 0, 0, 110, 0));
    }
}

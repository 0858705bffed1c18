/*
 * Drives the running game through the emulator from Phone: each test starts a new run, presses or
 * holds keys, and waits on GameScreen fields such as gameState, mapId, playerX and playerY until
 * the expected screen or position appears. Positions are in sub-steps, three to a tile, so
 * Phone.place(game, 21, 15) puts the player at x 63, y 45. Tests that must get past the guard
 * first set flags[12] to MAX, the value that MapRulesTest shows silences his trigger. The sprite
 * test alone builds its own TileSprite and reads pixels back from an image.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 7, 8, 9 (with its tune), 10, 12, 13 and 14: a new game, walking, links, talk, chests, the shop, random battles, and a turned sprite. */
public class GameTest
{
    /**
     * Written into the flags array, this value switches a map group's trigger off.
     */
    private static final int MAX = Integer.MAX_VALUE;

    /**
     * Reads gameState by reflection; the waits below call 2 the map, 4 a dialog or the shop, 14 a
     * chest and 16 the prompt, and 1 is the battle state Phone.fight loops in.
     */
    private static int state(GameScreen game) throws Exception
    {
        return Phone.getInt(game, "gameState");
    }

    @Test
    public void newGameOpensOnThePromptThenMapZeroAtTheStart() throws Exception
    {
        Ghost ghost = Phone.start();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game screen", () -> Phone.screen() instanceof GameScreen);
        final GameScreen game = (GameScreen)Phone.screen();
        // A new game opens on state 16, the prompt; Phone.newGame leaves it with SELECT, this test
        // with RIGHT.
        assertEquals(16, state(game));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the map", () -> state(game) == 2);
        assertEquals(0, Phone.getInt(game, "mapId"));
        assertTrue(Phone.tunePlays(ghost, 0));
        // The start is tile (2, 16): 6 / 3 = 2 and 48 / 3 = 16.
        assertEquals(6, Phone.getInt(game, "playerX"));
        assertEquals(48, Phone.getInt(game, "playerY"));
    }

    @Test
    public void walkingTurnsTheKeysAndStopsAtWallsAndEdges() throws Exception
    {
        final GameScreen game = Phone.newGame();
        // UP moves along +x: one tile, from x 6 to 9, while y stays 48.
        Phone.walk(Phone.UP, "+x", () -> Phone.getInt(game, "playerX") == 9);
        assertEquals(48, Phone.getInt(game, "playerY"));
        TileSprite player = (TileSprite)Phone.get(GameScreen.class, game, "playerSprite");
        // After walking up, the player sprite cycles frames 4 and 5.
        assertArrayEquals(new int[] {4, 5}, (int[])Phone.get(TileSprite.class, player, "frameOrder"));
        Phone.walk(Phone.RIGHT, "+y", () -> Phone.getInt(game, "playerY") == 54);
        Phone.walk(Phone.LEFT, "-y", () -> Phone.getInt(game, "playerY") == 51);
        // Down walks -x to the wall at x 0: the last free sub-step is 3.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(3, Phone.getInt(game, "playerX"));
        assertEquals(51, Phone.getInt(game, "playerY"));
        // With the wall opened up, the map edge stops the player at 0.
        MapData map = (MapData)Phone.get(GameScreen.class, game, "gameMap");
        // Row 17 is playerY 51 / 3 and column 0 is the wall tile; id 17 lies in the walkable range
        // 17..25 that MapRulesTest checks.
        map.tileGrid[17][0] = 17;
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(0, Phone.getInt(game, "playerX"));
    }

    /** Turned a quarter, a sprite still shows its own tile of a 2x2 sheet, each tile one colour. */
    @Test
    public void aTurnedSpriteShowsItsOwnTile() throws Exception
    {
        Phone.start();
        int[] sheet = new int[8 * 8];
        // Fills an 8x8 sheet of four 4x4 tiles with colour tile + 1: i / 32 picks the lower half
        // and i % 8 / 4 the right half, so pixel 36 (row 4, column 4) gets 1 * 2 + 1 + 1 = 4, the
        // bottom-right tile.
        for(int i = 0; i < sheet.length; i++)
            sheet[i] = 0xFF000000 | (i / 32 * 2 + i % 8 / 4 + 1);
        TileSprite sprite = new TileSprite(Image.createRGBImage(sheet, 8, 8, true), 4, 4);
        sprite.setTransform(TileSprite.TRANS_ROT90);
        Image screen = Image.createImage(10, 10);
        int[] pixel = new int[1];
        for(int tile = 0; tile < 4; tile++)
        {
            sprite.setFrame(tile);
            // Anchor 20 is TOP | LEFT, so the 4x4 frame covers (2,2) to (5,5) and pixel (3,3) lies
            // inside it however it is turned; as each tile is one colour, only the frame chosen
            // decides the colour read.
            sprite.paintAt(screen.getGraphics(), 2, 2, 20);
            screen.getRGB(pixel, 0, 1, 3, 3, 1, 1);
            // The mask drops the alpha byte that the sheet sets.
            assertEquals(tile + 1, pixel[0] & 0xFFFFFF);
        }
    }

    @Test
    public void theEastExitLoadsMapTwo() throws Exception
    {
        final GameScreen game = Phone.newGame();
        Phone.ints(game, "flags")[12] = MAX;
        Phone.place(game, 21, 15);
        // Map 2 is recognised by its 26 rows, which MapRulesTest confirms.
        Phone.walk(Phone.UP, "map 2", () -> ((MapData)Phone.get(GameScreen.class, game, "gameMap")).tileGrid.length == 26);
        assertEquals(2, Phone.getInt(game, "mapId"));
        // The link lands at x 3, y 36, which is tile (1, 12).
        assertEquals(3, Phone.getInt(game, "playerX"));
        assertEquals(36, Phone.getInt(game, "playerY"));
        // newGame returns only the screen, so the Ghost is taken from the bridge.
        assertTrue(Phone.tunePlays((Ghost)MIDletBridge.getCurrentMIDlet(), 1));
    }

    @Test
    public void talkingShowsLinesScrollsAndStepEventsFire() throws Exception
    {
        final GameScreen game = Phone.newGame();
        // Tile (6, 7) is where MapRulesTest finds the monk, group 4, answering talk.
        Phone.place(game, 6, 7);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the monk", () -> state(game) == 4);
        // More than three lines, so the text has room to scroll.
        assertTrue(Phone.getInt(game, "lineCount") > 3);
        Phone.press(Phone.DOWN);
        // One DOWN scrolls the text by 3.
        Phone.waitFor("a scroll", () -> Phone.getInt(game, "textScroll") == 3);
        Phone.press(Phone.UP);
        Phone.waitFor("a scroll back", () -> Phone.getInt(game, "textScroll") == 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("line 1", () -> Phone.getInt(game, "dialogLine") == 1);
        Phone.endDialog(game);
        // Talking to the monk sets flag 12 to MAX, the value MapRulesTest uses to silence group 6
        // at tile (22, 15).
        assertEquals(MAX, Phone.ints(game, "flags")[12]);
        // The north guard speaks when the player steps onto the road he holds.
        Phone.place(game, 10, 2);
        // LEFT walks -y from row 2 until the dialog opens.
        Phone.walk(Phone.LEFT, "the guard", () -> state(game) == 4);
        Phone.endDialog(game);
        // Once the dialog ends the player stands at y 6, row 2 again, the row the walk began on.
        assertEquals(6, Phone.getInt(game, "playerY"));
    }

    @Test
    public void aChestGivesItsItemOnce() throws Exception
    {
        final GameScreen game = Phone.newGame();
        Phone.place(game, 2, 4);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the chest", () -> state(game) == 14);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the map", () -> state(game) == 2);
        // Item 2's count rises to 1.
        assertEquals(1, Phone.ints(game, "itemCounts")[2]);
        Phone.press(Phone.SELECT);
        // A second select on the same tile is given 500 ms; the state staying 2 and the count
        // staying 1 show the chest is not offered again.
        Thread.sleep(500);
        assertEquals(2, state(game));
        assertEquals(1, Phone.ints(game, "itemCounts")[2]);
    }

    @Test
    public void theShopSellsForGoldOnly() throws Exception
    {
        final GameScreen game = Phone.newGame();
        Phone.place(game, 14, 13);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the shop", () -> state(game) == 4);
        Phone.press(Phone.SELECT);
        // The sleep gives a purchase time to land; with the starting gold none does, so item 0
        // stays at 2.
        Thread.sleep(300);
        assertEquals(2, Phone.ints(game, "itemCounts")[0]);
        Phone.set(game, "gold", new Integer(150));
        Phone.press(Phone.SELECT);
        // 150 gold buys one item 0 and leaves 50, so it costs 100.
        Phone.waitFor("a purchase", () -> Phone.ints(game, "itemCounts")[0] == 3);
        assertEquals(50, Phone.getInt(game, "gold"));
        Phone.press(Phone.DOWN);
        Phone.waitFor("the next item", () -> Phone.getInt(game, "shopCursor") == 1);
        Phone.press(Phone.SELECT);
        // After the same wait with 50 gold left, item 1's count is expected to read 1.
        Thread.sleep(300);
        assertEquals(1, Phone.ints(game, "itemCounts")[1]);
        // SOFT_RIGHT leaves the shop for the map.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the map", () -> state(game) == 2);
    }

    @Test
    public void randomBattlesComeOnMapTwo() throws Exception
    {
        final GameScreen game = Phone.newGame();
        Phone.ints(game, "flags")[12] = MAX;
        Phone.place(game, 21, 15);
        Phone.walk(Phone.UP, "map 2", () -> Phone.getInt(game, "mapId") == 2);
        Phone.place(game, 20, 15);
        // Alternating 2 s holds up and down, at most 20 times (40 s), until a battle (state 1)
        // starts; each hold is its own wait, so the 30 s limit in Phone.waitFor does not cut the
        // loop short.
        for(int i = 0; i < 20 && state(game) != 1; i++)
            Phone.hold(i % 2 == 0 ? Phone.UP : Phone.DOWN, 2000);
        assertEquals(1, state(game));
        int kind = Phone.getInt(game, "enemyKind");
        // The enemy chosen is of kind 0 or 1.
        assertTrue(kind == 0 || kind == 1);
    }
}

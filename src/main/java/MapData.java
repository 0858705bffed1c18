/*
 * Reads one map resource, /map/m<id>.o, into the public parallel arrays below and into MapGroup
 * and OptionSet objects. loadMap builds the resource path, hands the stream to readMap and closes
 * the stream in a finally block. An IOException is printed, and the MapData is still returned
 * holding whatever sections were read before the failure. readMap consumes the sections strictly
 * in sequence, and each section's arrays are sized from the count read just before its records.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parallel arrays: index i in every chest, decoration, group or link array describes the same record.
 */
public class MapData
{
    private int mapId;
    /**
     * The first dimension is sized by the first int read and the second by the next. Cells are
     * filled with the first index in the outer loop, so a 2 by 3 grid takes 6 bytes after the two
     * ints.
     */
    public byte tileGrid[][];
    public int decorationImageIds[];
    public int decorationTileX[];
    public int decorationTileY[];
    public int decorationParamA[];
    public int decorationParamB[];
    public int decorationParamC[];
    public int decorationParamD[];
    public int groupImageIds[];
    public MapGroup groups[];
    public int chestTileX[];
    public int chestTileY[];
    public int chestPickupX[];
    public int chestPickupY[];
    public int chestPickupWidth[];
    public int chestPickupHeight[];
    public int chestIds[];
    public int linkTargetMap[];
    public int linkTargetX[];
    public int linkTargetY[];
    public int linkRegionX[];
    public int linkRegionY[];
    public int linkRegionW[];
    public int linkRegionH[];

    /**
     * Private, so instances come only from loadMap.
     */
    private MapData()
    {
    }

    /**
     * Returns a new MapData for the given id; for id 4 the resource read is /map/m4.o. On an
     * IOException the trace is printed and the partly filled object is still returned, so arrays
     * of sections after the failure stay null.
     */
    public static MapData loadMap(int id)
    {
        MapData mapdata = new MapData();

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("/map/m").append(id).append(".o");
        String s = stringbuffer.toString();
        mapdata.mapId = id;
        // The resource is looked up through the class, and the leading slash makes the path
        // absolute within the application's resources.
        InputStream inputstream = mapdata.getClass().getResourceAsStream(s);
        try
        {
            mapdata.readMap(inputstream);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        finally
        {
            // The finally block closes the stream after both a normal read and a failure; an
            // IOException from close itself is ignored.
            try
            {
                inputstream.close();
            }
            catch(IOException ioexception)
            {
            }
        }
        return mapdata;
    }

    private void readMap(InputStream inputstream)
        throws IOException
    {
        // Sections must be read in file order: a skipped UTF header, the grid, chests, decorations,
        // groups, then links. Every int is 4 bytes, big-endian.
        DataInputStream datainputstream = new DataInputStream(inputstream);
        datainputstream.readUTF();
        // Java evaluates the two readInt calls left to right, so the first int read becomes the
        // outer length and the second the inner length.
        tileGrid = new byte[datainputstream.readInt()][datainputstream.readInt()];

        for(int i = 0; i < tileGrid.length; i++)
        {

            for(int j = 0; j < tileGrid[i].length; j++)
            {
                // readByte is signed, so stored cell values range from -128 to 127.
                tileGrid[i][j] = datainputstream.readByte();
            }

        }

        // All seven chest arrays are sized from this one count, which keeps index i aligned across
        // them. A count of zero gives empty arrays, and the loop then reads nothing.
        int chestCount = datainputstream.readInt();
        chestTileX = new int[chestCount];
        chestTileY = new int[chestCount];
        chestPickupX = new int[chestCount];
        chestPickupY = new int[chestCount];
        chestPickupWidth = new int[chestCount];
        chestPickupHeight = new int[chestCount];
        chestIds = new int[chestCount];

        // Each chest record is its id, the tile it is drawn on, then the first tile, width and
        // height of the area where it is picked up.
        for(int i = 0; i < chestCount; i++)
        {
            chestIds[i] = datainputstream.readInt();
            chestTileX[i] = datainputstream.readInt();
            chestTileY[i] = datainputstream.readInt();
            chestPickupX[i] = datainputstream.readInt();
            chestPickupY[i] = datainputstream.readInt();
            chestPickupWidth[i] = datainputstream.readInt();
            chestPickupHeight[i] = datainputstream.readInt();
        }

        int decorationCount = datainputstream.readInt();
        decorationImageIds = new int[decorationCount];
        decorationTileX = new int[decorationCount];
        decorationTileY = new int[decorationCount];
        decorationParamA = new int[decorationCount];
        decorationParamB = new int[decorationCount];
        decorationParamC = new int[decorationCount];
        decorationParamD = new int[decorationCount];

        // Each decoration record is an image id, its tile x and y, then four parameters.
        for(int i = 0; i < decorationCount; i++)
        {
            decorationImageIds[i] = datainputstream.readInt();
            decorationTileX[i] = datainputstream.readInt();
            decorationTileY[i] = datainputstream.readInt();
            decorationParamA[i] = datainputstream.readInt();
            decorationParamB[i] = datainputstream.readInt();
            decorationParamC[i] = datainputstream.readInt();
            decorationParamD[i] = datainputstream.readInt();
        }

        int groupCount = datainputstream.readInt();
        groups = new MapGroup[groupCount];
        groupImageIds = new int[groupCount];

        // Each group record is an image id, seven ints, then its option sets. An option set is a
        // boolean, a count, and that many (int, UTF, UTF) entries.
        for(int i = 0; i < groupCount; i++)
        {
            // The image id goes into groupImageIds rather than into the group. The next seven ints
            // fill the group's tile, region and flag fields in the order assigned here.
            MapGroup mapgroup = new MapGroup();
            groupImageIds[i] = datainputstream.readInt();
            mapgroup.tileX = datainputstream.readInt();
            mapgroup.tileY = datainputstream.readInt();
            mapgroup.regionX = datainputstream.readInt();
            mapgroup.regionY = datainputstream.readInt();
            mapgroup.regionW = datainputstream.readInt();
            mapgroup.regionH = datainputstream.readInt();
            mapgroup.flagId = datainputstream.readInt();
            int optionCount = datainputstream.readInt();
            for(int j = 0; j < optionCount; j++)
            {
                OptionSet optionset = new OptionSet();
                optionset.enabled = datainputstream.readBoolean();
                int entryCount = datainputstream.readInt();
                for(int k = 0; k < entryCount; k++)
                {
                    // The three Vectors grow together, so entry k of ids, keys and values comes
                    // from one (int, UTF, UTF) triple. Both strings are trimmed of surrounding
                    // whitespace before they are stored. The int is wrapped in an Integer because
                    // Vector holds objects.
                    optionset.ids.addElement(new Integer(datainputstream.readInt()));
                    optionset.keys.addElement(datainputstream.readUTF().trim());
                    optionset.values.addElement(datainputstream.readUTF().trim());
                }

                // Option sets keep their file order in the group's options Vector.
                mapgroup.options.addElement(optionset);
            }

            groups[i] = mapgroup;
        }

        // Links are the last section, and nothing after them is read from the stream.
        int linkCount = datainputstream.readInt();
        linkTargetMap = new int[linkCount];
        linkTargetX = new int[linkCount];
        linkTargetY = new int[linkCount];
        linkRegionX = new int[linkCount];
        linkRegionY = new int[linkCount];
        linkRegionW = new int[linkCount];
        linkRegionH = new int[linkCount];

        // Each link record is the target map and tile, then the region that leads there.
        for(int i = 0; i < linkCount; i++)
        {
            linkTargetMap[i] = datainputstream.readInt();
            linkTargetX[i] = datainputstream.readInt();
            linkTargetY[i] = datainputstream.readInt();
            linkRegionX[i] = datainputstream.readInt();
            linkRegionY[i] = datainputstream.readInt();
            linkRegionW[i] = datainputstream.readInt();
            linkRegionH[i] = datainputstream.readInt();
        }

    }
}

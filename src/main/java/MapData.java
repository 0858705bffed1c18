import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parallel arrays: index i in every region, entity, group or link array describes the same record.
 */
public class MapData
{
    private int mapId;
    public byte tileGrid[][];
    public int entityKinds[];
    public int entityIds[];
    public int entityX[];
    public int entityY[];
    public int entityParamA[];
    public int entityParamB[];
    public int entityParamC[];
    public int groupIds[];
    public MapGroup groups[];
    public int regionLeft[];
    public int regionTop[];
    public int regionRight[];
    public int regionBottom[];
    public int regionFlags[];
    public int regionKind[];
    public int regionIds[];
    public int linkFrom[];
    public int linkTo[];
    public int linkType[];
    public int linkArg1[];
    public int linkArg2[];
    public int linkArg3[];
    public int linkArg4[];

    private MapData()
    {
    }

    /**
     * Loads from the resource "/map/m<id>.o"; for example, id 3 reads "/map/m3.o".
     */
    public static MapData loadMap(int id)
    {
        MapData mapdata = new MapData();

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("/map/m").append(id).append(".o");
        String s = stringbuffer.toString();
        mapdata.mapId = id;
        InputStream inputstream = mapdata.getClass().getResourceAsStream(s);
        try
        {
            // An IOException is only printed. The map is still returned, and any section not yet
            // read stays null.
            mapdata.readMap(inputstream);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        finally
        {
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
        // Sections must be read in file order: a skipped UTF header, the grid, regions, entities,
        // groups, then links. Every int is 4 bytes, big-endian.
        DataInputStream datainputstream = new DataInputStream(inputstream);
        datainputstream.readUTF();
        // Java evaluates array dimensions left to right, so the first int is the row count and the
        // second is the column count.
        tileGrid = new byte[datainputstream.readInt()][datainputstream.readInt()];

        for(int i = 0; i < tileGrid.length; i++)
        {

            for(int j = 0; j < tileGrid[i].length; j++)
            {
                tileGrid[i][j] = datainputstream.readByte();
            }

        }

        // A count of zero gives empty arrays. A negative count throws NegativeArraySizeException.
        int regionCount = datainputstream.readInt();
        regionLeft = new int[regionCount];
        regionTop = new int[regionCount];
        regionRight = new int[regionCount];
        regionBottom = new int[regionCount];
        regionFlags = new int[regionCount];
        regionKind = new int[regionCount];
        regionIds = new int[regionCount];

        // Each region record starts with its id, followed by left, top, right, bottom, flags and
        // kind.
        for(int i = 0; i < regionCount; i++)
        {
            regionIds[i] = datainputstream.readInt();
            regionLeft[i] = datainputstream.readInt();
            regionTop[i] = datainputstream.readInt();
            regionRight[i] = datainputstream.readInt();
            regionBottom[i] = datainputstream.readInt();
            regionFlags[i] = datainputstream.readInt();
            regionKind[i] = datainputstream.readInt();
        }

        int entityCount = datainputstream.readInt();
        entityKinds = new int[entityCount];
        entityIds = new int[entityCount];
        entityX = new int[entityCount];
        entityY = new int[entityCount];
        entityParamA = new int[entityCount];
        entityParamB = new int[entityCount];
        entityParamC = new int[entityCount];

        // Each entity record is kind, id, x, y, then three parameters.
        for(int i = 0; i < entityCount; i++)
        {
            entityKinds[i] = datainputstream.readInt();
            entityIds[i] = datainputstream.readInt();
            entityX[i] = datainputstream.readInt();
            entityY[i] = datainputstream.readInt();
            entityParamA[i] = datainputstream.readInt();
            entityParamB[i] = datainputstream.readInt();
            entityParamC[i] = datainputstream.readInt();
        }

        int groupCount = datainputstream.readInt();
        groups = new MapGroup[groupCount];
        groupIds = new int[groupCount];

        // Each group record is an id, seven ints, then its option sets. An option set is a
        // boolean, a count, and that many (int, UTF, UTF) entries.
        for(int i = 0; i < groupCount; i++)
        {
            MapGroup mapgroup = new MapGroup();
            groupIds[i] = datainputstream.readInt();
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
                    // The three vectors grow together, so index k pairs an id with its key and
                    // value. Keys and values are trimmed.
                    optionset.ids.addElement(new Integer(datainputstream.readInt()));
                    optionset.keys.addElement(datainputstream.readUTF().trim());
                    optionset.values.addElement(datainputstream.readUTF().trim());
                }

                mapgroup.options.addElement(optionset);
            }

            groups[i] = mapgroup;
        }

        int linkCount = datainputstream.readInt();
        linkFrom = new int[linkCount];
        linkTo = new int[linkCount];
        linkType = new int[linkCount];
        linkArg1 = new int[linkCount];
        linkArg2 = new int[linkCount];
        linkArg3 = new int[linkCount];
        linkArg4 = new int[linkCount];

        // Each link record is seven ints.
        for(int i = 0; i < linkCount; i++)
        {
            linkFrom[i] = datainputstream.readInt();
            linkTo[i] = datainputstream.readInt();
            linkType[i] = datainputstream.readInt();
            linkArg1[i] = datainputstream.readInt();
            linkArg2[i] = datainputstream.readInt();
            linkArg3[i] = datainputstream.readInt();
            linkArg4[i] = datainputstream.readInt();
        }

    }
}

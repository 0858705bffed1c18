/*
 * Plain data holder whose public fields other code reads and writes directly; the constructor only
 * gives it an empty options Vector to fill.
 */
import java.util.Vector;

/**
 * A person or object on a map: where it is drawn, the half-open tile rectangle that triggers it,
 * the story flag that picks its dialog, and its dialog sets (OptionSet), one per flag value.
 */
public class MapGroup
{
    public int tileX;
    public int tileY;
    public int regionX;
    public int regionY;
    public int regionW;
    public int regionH;
    public int flagId;
    public Vector options;

    public MapGroup()
    {
        options = new Vector();
    }
}

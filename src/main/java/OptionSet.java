/*
 * One option set from a map file: an enabled flag plus parallel id, key and value Vectors.
 */
import java.util.Vector;

public class OptionSet
{
    public boolean enabled;
    public Vector ids;
    public Vector keys;
    public Vector values;

    public OptionSet()
    {
        ids = new Vector();
        keys = new Vector();
        values = new Vector();
    }
}

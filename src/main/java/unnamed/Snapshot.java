/*
 * Mutable record of a line and column, a stack Vector and a variables Hashtable. toString joins
 * the four with single spaces, e.g. "3 7 [] {}".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class Snapshot
{
    int line = 0;

    int column = 0;

    Vector stack = new Vector(4);

    Hashtable variables = new Hashtable();

    public Snapshot()
    {
    } // Snapshot()

    @Override
    public final String toString()
    {
        String out = new String();
        out = line + " ";
        out = out + column + " ";
        out = out + stack + " ";
        out = out + variables;

        return out;
    }

} // Snapshot

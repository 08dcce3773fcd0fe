// Stand-in for DbMAP's SpatialObject: one shape in its text or binary encoding.
package DbMAP.spatial_objects;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * A shape read from its values, in order: the box (minx, miny, maxx, maxy), the shape type as in
 * shapefiles (1 point, 3 polyline, 5 polygon, 8 multipoint), the constant 2, then for 1 one x, y;
 * for 8 the point count and the x, y pairs; for 3 and 5 the part count, the point count, each
 * part's point count and the x, y pairs. Other types carry nothing after the constant.
 */
public class SpatialObject
{
    public double minX, minY, maxX, maxY;
    public int type;
    /**
     * The number of points of each part.
     */
    public int[] partPoints = new int[0];
    /**
     * The x, y pairs of every part, one after the other.
     */
    public double[] coordinates = new double[0];

    /**
     * Reads the values from text: separated by '|', '#' before a double, '&' before an
     * integer. Throws when the text does not parse.
     */
    public static SpatialObject readSpatialObject(String text) throws IOException
    {
        return read(new StringTokenizer(text, "|"), null);
    }

    /**
     * Reads the values as DataOutputStream writes them (writeDouble, writeInt); null for a null
     * stream.
     */
    public static SpatialObject readSpatialObject(InputStream in) throws IOException
    {
        if (in == null)
            return null;
        return read(null, new DataInputStream(in));
    }

    private static SpatialObject read(StringTokenizer text, DataInputStream data) throws IOException
    {
        SpatialObject so = new SpatialObject();
        so.minX = next(text, data, '#');
        so.minY = next(text, data, '#');
        so.maxX = next(text, data, '#');
        so.maxY = next(text, data, '#');
        so.type = (int)next(text, data, '&');
        next(text, data, '&'); // the constant 2
        if (so.type == 1)
            so.partPoints = new int[] {1};
        else if (so.type == 8)
            so.partPoints = new int[] {(int)next(text, data, '&')};
        else if (so.type == 3 || so.type == 5)
        {
            so.partPoints = new int[(int)next(text, data, '&')];
            next(text, data, '&'); // the point count, the sum of the parts'
            for (int i=0; i<so.partPoints.length; i++)
                so.partPoints[i] = (int)next(text, data, '&');
        }
        int points = 0;
        for (int i=0; i<so.partPoints.length; i++)
            points += so.partPoints[i];
        so.coordinates = new double[2 * points];
        for (int i=0; i<so.coordinates.length; i++)
            so.coordinates[i] = next(text, data, '#');
        return so;
    }

    /**
     * The next value: a double for '#', an integer for '&'.
     */
    private static double next(StringTokenizer text, DataInputStream data, char kind) throws IOException
    {
        if (data != null)
            return kind == '#' ? data.readDouble() : data.readInt();
        String token = text.nextToken();
        if (token.charAt(0) != kind)
            throw new IOException("Expected " + kind + " but found " + token);
        return kind == '#' ? Double.parseDouble(token.substring(1)) : Integer.parseInt(token.substring(1));
    }
}

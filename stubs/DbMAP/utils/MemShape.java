// Stand-in for DbMAP's MemShape: one shape in memory, with its display-list form.
package DbMAP.utils;

import java.util.Vector;

/**
 * Type 1 points, 2 lines, 3 areas. The points are one flat list; each sub-part starts at its
 * offset and runs to the next one (the last to NumOfPoints).
 */
public class MemShape
{
    public int Type;
    public int NumOfPoints;
    public int NumOfSubParts = 1;
    public int[] SubPartOffset = {0};
    public double xmin, ymin, xmax, ymax;
    private double[] x;
    private double[] y;
    private Vector fieldValues = new Vector();

    public MemShape(int type, int numberOfPoints)
    {
        Type = type;
        NumOfPoints = numberOfPoints;
        x = new double[numberOfPoints];
        y = new double[numberOfPoints];
    }

    public void SetX(int i, double value)
    {
        x[i] = value;
    }

    public void SetY(int i, double value)
    {
        y[i] = value;
    }

    public double GetX(int i)
    {
        return x[i];
    }

    public double GetY(int i)
    {
        return y[i];
    }

    public void AddFieldValue(String value)
    {
        fieldValues.addElement(value);
    }

    /**
     * The shape as one display-list entity, values separated by '|', '#' before a double and '&'
     * before an integer, ended by '|*|': the box, the type, the sub-part count and offsets, the
     * point count, the x, y pairs, then the field values in the order added. The origin is
     * subtracted from every coordinate, which is then rounded to a multiple of precision (0: not
     * rounded).
     */
    public byte[] GetData(double originX, double originY, double precision)
    {
        StringBuffer data = new StringBuffer();
        coordinate(data, xmin - originX, precision);
        coordinate(data, ymin - originY, precision);
        coordinate(data, xmax - originX, precision);
        coordinate(data, ymax - originY, precision);
        data.append('&').append(Type).append('|');
        data.append('&').append(NumOfSubParts).append('|');
        for (int i=0; i<NumOfSubParts; i++)
            data.append('&').append(SubPartOffset[i]).append('|');
        data.append('&').append(NumOfPoints).append('|');
        for (int i=0; i<NumOfPoints; i++)
        {
            coordinate(data, x[i] - originX, precision);
            coordinate(data, y[i] - originY, precision);
        }
        for (int i=0; i<fieldValues.size(); i++)
            data.append(fieldValues.elementAt(i)).append('|');
        data.append("*|");
        return data.toString().getBytes();
    }

    private static void coordinate(StringBuffer data, double value, double precision)
    {
        if (precision != 0)
            value = Math.round(value / precision) * precision;
        data.append('#').append(value).append('|');
    }
}

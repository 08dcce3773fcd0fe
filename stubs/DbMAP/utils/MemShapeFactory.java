// Stand-in for DbMAP's MemShapeFactory: decodes Oracle SDO_GEOMETRY values into MemShapes.
package DbMAP.utils;

import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;

import java.sql.SQLException;
import java.sql.Struct;

public abstract class MemShapeFactory
{
    /**
     * Decodes an SDO_GEOMETRY as Oracle's JDBC driver returns it: a Struct of SDO_GTYPE, SDO_SRID,
     * SDO_POINT (a Struct of x, y, z, or null), SDO_ELEM_INFO and SDO_ORDINATES, the arrays as
     * java.sql.Arrays or plain Java arrays of numbers. By the gtype's last digit: 1 and 5 give
     * points (Type 1), 2 and 6 lines (Type 2), 3 and 7 polygons (Type 3); each element is a
     * sub-part, and line and polygon elements must be straight-edged. Anything else throws.
     */
    public MemShape createShape(Object geometry) throws SQLException, unsupportedEntityTypeException
    {
        Object[] sdo = ((Struct)geometry).getAttributes();
        int gtype = ((Number)sdo[0]).intValue();
        int kind = gtype % 10;
        if (kind == 0 || kind == 4 || kind > 7)
            throw new unsupportedEntityTypeException("Unsupported SDO_GTYPE: " + gtype);
        int type = kind % 4; // 1 and 5 give 1, 2 and 6 give 2, 3 and 7 give 3
        int dimensions = Math.max(2, gtype / 1000);
        double[] elemInfo = numbers(sdo[3]);
        double[] ordinates = numbers(sdo[4]);
        if (type == 1 && sdo[2] != null)
        {
            Object[] point = ((Struct)sdo[2]).getAttributes();
            ordinates = new double[] {((Number)point[0]).doubleValue(), ((Number)point[1]).doubleValue()};
            dimensions = 2;
            elemInfo = new double[] {1, 1, 1};
        }
        MemShape shape = new MemShape(type, ordinates.length / dimensions);
        shape.NumOfSubParts = elemInfo.length / 3;
        shape.SubPartOffset = new int[shape.NumOfSubParts];
        for (int e=0; e<shape.NumOfSubParts; e++)
        {
            // each element is a triplet: starting ordinate (1-based), etype, interpretation
            if ((int)elemInfo[3*e+1] % 1000 != type || (type > 1 && elemInfo[3*e+2] != 1))
                throw new unsupportedEntityTypeException("Unsupported SDO element: etype " + (int)elemInfo[3*e+1] +
                                                         ", interpretation " + (int)elemInfo[3*e+2]);
            shape.SubPartOffset[e] = ((int)elemInfo[3*e] - 1) / dimensions;
        }
        for (int i=0; i<shape.NumOfPoints; i++)
        {
            shape.SetX(i, ordinates[i*dimensions]);
            shape.SetY(i, ordinates[i*dimensions+1]);
        }
        return shape;
    }

    private static double[] numbers(Object value) throws SQLException
    {
        if (value instanceof java.sql.Array)
            value = ((java.sql.Array)value).getArray();
        if (value == null)
            return new double[0];
        double[] numbers = new double[java.lang.reflect.Array.getLength(value)];
        for (int i=0; i<numbers.length; i++)
            numbers[i] = ((Number)java.lang.reflect.Array.get(value, i)).doubleValue();
        return numbers;
    }
}

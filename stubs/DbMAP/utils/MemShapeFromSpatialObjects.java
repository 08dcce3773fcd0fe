// Stand-in for DbMAP's conversion of SpatialObjects to MemShapes.
package DbMAP.utils;

import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;

public class MemShapeFromSpatialObjects
{
    /**
     * Points and multipoints give Type 1, polylines Type 2, polygons Type 3; each part is a
     * sub-part and the box is copied.
     */
    public static MemShape fromSpatialObject(SpatialObject so) throws unsupportedEntityTypeException
    {
        int type;
        if (so.type == 1 || so.type == 8)
            type = 1;
        else if (so.type == 3)
            type = 2;
        else if (so.type == 5)
            type = 3;
        else
            throw new unsupportedEntityTypeException("Unsupported entity type: " + so.type);
        MemShape shape = new MemShape(type, so.coordinates.length / 2);
        shape.NumOfSubParts = so.partPoints.length;
        shape.SubPartOffset = new int[so.partPoints.length];
        for (int i=1; i<so.partPoints.length; i++)
            shape.SubPartOffset[i] = shape.SubPartOffset[i-1] + so.partPoints[i-1];
        for (int i=0; i<shape.NumOfPoints; i++)
        {
            shape.SetX(i, so.coordinates[2*i]);
            shape.SetY(i, so.coordinates[2*i+1]);
        }
        shape.xmin = so.minX;
        shape.ymin = so.minY;
        shape.xmax = so.maxX;
        shape.ymax = so.maxY;
        return shape;
    }
}

// Stand-in for GeoTools' shapefile ShapeType, over h2drivers' ShapeType.
package org.geotools.data.shapefile.shp;

import java.io.IOException;

/**
 * The shape types the exporter writes; each constant is a single instance, so they compare by
 * identity.
 */
public final class ShapeType
{
    /**
     * Only four types here; GeoTools also defines NULL and the Z and M variants.
     */
    public static final ShapeType POINT = new ShapeType(org.h2gis.drivers.shp.internal.ShapeType.POINT);
    public static final ShapeType ARC = new ShapeType(org.h2gis.drivers.shp.internal.ShapeType.ARC);
    public static final ShapeType POLYGON = new ShapeType(org.h2gis.drivers.shp.internal.ShapeType.POLYGON);
    public static final ShapeType MULTIPOINT = new ShapeType(org.h2gis.drivers.shp.internal.ShapeType.MULTIPOINT);

    final org.h2gis.drivers.shp.internal.ShapeType type;

    private ShapeType(org.h2gis.drivers.shp.internal.ShapeType type)
    {
        this.type = type;
    }

    /**
     * One of the constants above for its type, a new instance for any other type.
     */
    static ShapeType of(org.h2gis.drivers.shp.internal.ShapeType type)
    {
        ShapeType[] known = {POINT, ARC, POLYGON, MULTIPOINT};
        for (int i=0; i<known.length; i++)
            if (known[i].type == type)
                return known[i];
        return new ShapeType(type);
    }

    public boolean isPointType()
    {
        return type.isPointType();
    }

    public boolean isMultiPointType()
    {
        return type.isMultiPointType();
    }

    public boolean isLineType()
    {
        return type.isLineType();
    }

    public boolean isPolygonType()
    {
        return type.isPolygonType();
    }

    public ShapeHandler getShapeHandler() throws IOException
    {
        return new ShapeHandler(type.getShapeHandler());
    }
}

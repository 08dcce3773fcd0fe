// Stand-in for GeoTools' shapefile ShapeHandler, over h2drivers' handlers.
package org.geotools.data.shapefile.shp;

public class ShapeHandler
{
    private final org.h2gis.drivers.shp.internal.ShapeHandler handler;

    ShapeHandler(org.h2gis.drivers.shp.internal.ShapeHandler handler)
    {
        this.handler = handler;
    }

    /**
     * A record's content length in bytes, the shape-type int included: 20 for a 2D point.
     */
    public int getLength(Object geometry)
    {
        return handler.getLength(geometry);
    }
}

// Stand-in for GeoTools' ShapefileHeader, over h2drivers' ShapefileHeader.
package org.geotools.data.shapefile.shp;

public class ShapefileHeader
{
    private final org.h2gis.drivers.shp.internal.ShapefileHeader header;

    ShapefileHeader(org.h2gis.drivers.shp.internal.ShapefileHeader header)
    {
        this.header = header;
    }

    public double minX()
    {
        return header.minX();
    }

    public double minY()
    {
        return header.minY();
    }

    public double maxX()
    {
        return header.maxX();
    }

    public double maxY()
    {
        return header.maxY();
    }

    public ShapeType getShapeType()
    {
        return ShapeType.of(header.getShapeType());
    }

    /**
     * The file length in bytes, as the header stores it.
     */
    long getFileLength()
    {
        return header.getFileLength() * 2L;
    }
}

// Stand-in for DbMAP's registry of spatial database interfaces.
package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class SpatialDatabaseTypes
{
    /**
     * Type 3: geometry columns read as OGC well-known binary, as ST_AsBinary gives it on MariaDB,
     * MySQL and PostGIS. Null for any other type, type 2 (binary spatial objects) included.
     */
    public static SpatialDatabaseInterface getSpatialInterface(int type, Connection conn)
    {
        if (type != 3)
            return null;
        return new SpatialDatabaseInterface()
        {
            public MemShape getRecordMemShape(ResultSet rset, String geometryColumn) throws SQLException
            {
                byte[] wkb = rset.getBytes(geometryColumn);
                if (wkb == null)
                    return null;
                try
                {
                    return memShape(new WKBReader().read(wkb));
                }
                catch (ParseException e)
                {
                    throw new SQLException("Invalid well-known binary: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Points give Type 1, lines Type 2, polygons Type 3; each component, and each ring of a
     * polygon, is a sub-part.
     */
    private static MemShape memShape(Geometry geometry)
    {
        Vector parts = new Vector();
        for (int g=0; g<geometry.getNumGeometries(); g++)
        {
            Geometry part = geometry.getGeometryN(g);
            if (part instanceof Polygon)
            {
                Polygon polygon = (Polygon)part;
                parts.addElement(polygon.getExteriorRing().getCoordinates());
                for (int h=0; h<polygon.getNumInteriorRing(); h++)
                    parts.addElement(polygon.getInteriorRingN(h).getCoordinates());
            }
            else
                parts.addElement(part.getCoordinates());
        }
        MemShape shape = new MemShape(geometry.getDimension() + 1, geometry.getNumPoints());
        shape.NumOfSubParts = parts.size();
        shape.SubPartOffset = new int[parts.size()];
        int point = 0;
        for (int p=0; p<parts.size(); p++)
        {
            shape.SubPartOffset[p] = point;
            Coordinate[] coords = (Coordinate[])parts.elementAt(p);
            for (int i=0; i<coords.length; i++, point++)
            {
                shape.SetX(point, coords[i].x);
                shape.SetY(point, coords[i].y);
            }
        }
        return shape;
    }
}

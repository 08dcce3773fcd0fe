package zalvirio;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

// Splits a geometry into parts, one per component geometry, over one flat list of points.
public class geometry_importer{
	
	private Geometry geometry;
	
	public geometry_importer(Geometry g){
		geometry = g;
	}
	
	public int getNumParts(){
		return geometry.getNumGeometries();
	}
	
	public int getNumPoints(){
		return geometry.getNumPoints();
	}
	
	// where each part starts in the list of points; the last part runs to getNumPoints()
	public int[] getOffsets(){
		// offsets[0] stays 0. For parts of 2 and 3 points the offsets are {0, 2}. A geometry with
		// no components gives an empty array.
		int[] offsets = new int[getNumParts()];
		for(int i = 1; i < offsets.length; i++)
			offsets[i] = offsets[i - 1] + geometry.getGeometryN(i - 1).getNumPoints();
		return offsets;
	}
	
	public Point[] getPoints(){
		Coordinate[] c = geometry.getCoordinates();
		Point[] points = new Point[c.length];
		for(int i = 0; i < c.length; i++)
			points[i] = geometry.getFactory().createPoint(c[i]);
		return points;
	}
}

/*
 * Reads an ESRI shapefile pair (.shp geometry and .dbf attributes) named by a base path without
 * extension, and reports its extent, its geometry kind, its field names, one record's attribute
 * values (as a list or an HTML table), or a display list of every matching shape. Every method is
 * static and opens its own readers for each call, so no state is kept between calls. getDisplist
 * filters records by an optional bounding box and an optional FIELD|OPERATOR|VALUE condition. It
 * turns each surviving geometry into a MemShape, either directly for polygons or through a text
 * encoding parsed by SpatialObject, and writes each shape's GetData bytes after a SIT_RETCODE
 * header.
 */
package zalvirio;

import DbMAP.spatial_objects.SpatialObject;
import DbMAP.spatial_objects.exception.unsupportedEntityTypeException;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFromSpatialObjects;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.shp.ShapeType;
import org.geotools.data.shapefile.shp.ShapefileHeader;
import org.geotools.data.shapefile.shp.ShapefileReader;

public class shapefile2displist{
	
	/**
	 * Returns {minX, minY, maxX, maxY} taken from the .shp header, which is the whole file's
	 * extent; no record is read.
	 */
	public static double[] getExtension(String source) throws IOException{
		double[] retval = new double[4];
		ShapefileReader shape = null;
		ShapefileHeader shapehead = null;
		
		FileInputStream fis;
		shape = new ShapefileReader(
				(fis = new FileInputStream(source + ".shp")).getChannel());
		
		shapehead = shape.getHeader();
		retval[0] = shapehead.minX();
		retval[1] = shapehead.minY();
		retval[2] = shapehead.maxX();
		retval[3] = shapehead.maxY();
		fis.close();
		
		return retval;
	
	}
	
	// returns 1 for points, 2 for lines, 3 for areas, -1 otherwise
	public static int getType(String source) throws IOException{
		ShapefileReader shape = null;
		ShapefileHeader shapehead = null;
		
		FileInputStream fis;
		shape = new ShapefileReader(
				(fis = new FileInputStream(source + ".shp")).getChannel());
		
		shapehead = shape.getHeader();
		int retVal = -1;
		
		ShapeType st = shapehead.getShapeType();
		// Multipoint files are reported as 1, the same as single-point files.
		if(st.isPointType() || st.isMultiPointType())
			retVal = 1;
		else if(st.isLineType())
			retVal = 2;
		else if(st.isPolygonType())
			retVal = 3;			
		fis.close();
    	
		return retVal;
	
	}
	
	/**
	 * Names come back in .dbf column order, so element i is the name of field i.
	 */
	public static java.util.Vector getFieldList(String source) throws IOException{
		java.util.Vector retVal = new java.util.Vector();
		DbaseFileReader dbf = new DbaseFileReader(new FileInputStream(source + ".dbf").getChannel());
		for(int i = 0; i < dbf.getHeader().getNumFields(); i++){
			retVal.addElement((dbf.getHeader().getFieldName(i)));
		}
		dbf.close();
		return retVal;
	}
	
	
	public static java.util.Vector getFields(String source) throws IOException{
		DbaseFileReader dbf = new DbaseFileReader(new FileInputStream(source + ".dbf").getChannel());
		java.util.Vector retVal =new java.util.Vector();
		// The "<recno>" entry at index 0 shifts every name up by one, which lines names up with
		// getFields(source, recno), whose index 0 holds the record number.
		retVal.addElement("<recno>");
		
		for(int i = 0; i < dbf.getHeader().getNumFields(); i++){
			retVal.addElement((dbf.getHeader().getFieldName(i)));
		}
		dbf.close();
			
		return retVal;
	}
	
	public static java.util.Vector getFields(
		String source, int recno) throws IOException{
		
		DbaseFileReader dbf = new DbaseFileReader(new FileInputStream(source + ".dbf").getChannel());
		java.util.Vector retVal =new java.util.Vector();
		retVal.addElement(recno + "");
		
		// Records are 1-based: recno 3 skips two rows and reads the third, while any recno of 1 or
		// less reads the first row.
		while(recno > 1 && dbf.hasNext()){
			dbf.skip();
			recno--;
		}
		
		DbaseFileReader.Row record = null;
		record = dbf.readRow();
		
		for(int i = 0; i < dbf.getHeader().getNumFields(); i++){
			String valore = "";
			try{
				// A value whose read or toString throws is reported as an empty string, so the
				// list always has one entry per field plus the record number.
				valore = (record.read(i)).toString();
			}catch(Exception e){
				
			}
			retVal.addElement(valore);
		}
		dbf.close();
			
		return retVal;
	}
	
	public static String getInfo(String source, int recno) throws IOException{
		
		DbaseFileReader dbf = new DbaseFileReader(new FileInputStream(source + ".dbf").getChannel());
		
		// Positions the reader exactly as getFields(source, recno) does.
		while(recno > 1 && dbf.hasNext()){
			dbf.skip();
			recno--;
		}
		
		DbaseFileReader.Row record = null;
		record = dbf.readRow();
		
		String retVal = "<html><body>";
		retVal += "<table id=\"griglia\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\">";
		
		// Each field becomes one table row holding its name and value, and both are inserted as
		// they are, without escaping.
		for(int i = 0; i < dbf.getHeader().getNumFields(); i++){
			String valore = "";
			try{
				valore = (record.read(i)).toString();
			}catch(Exception e){
				
			}
			retVal += "<tr>";
			retVal += "<td>";
			retVal += (dbf.getHeader().getFieldName(i));
			retVal += "</td>";
			retVal += "<td>";
			retVal += (valore);
			retVal += "</td>";
			retVal += "</tr>";
		}
		retVal += "</table>";
		retVal += "</body></html>";
		dbf.close();
		
		return retVal;
	}
	
	// writes the displist to pos when given, otherwise returns it as a byte array
    public static byte[] getDisplist(String source, PipedOutputStream pos, double xmin, double ymin, double xmax, double ymax, String whereCond) throws IOException{
        
	// whereCond should come in the form FIELDNAME|OPERATOR|VALUE
	String searchField = null;
	String searchOperator = null;
	String searchValue = null;
	double searchValueDbl = 0.0;
	boolean isNumber = false;
	int searchFieldIndex = -1;
	
	DbaseFileReader dbf = null;
	
	if(whereCond != null){
	    // The condition is split on '|'. The first three tokens are used and any further tokens
	    // are ignored.
	    StringTokenizer st = new StringTokenizer(whereCond, "|");
	    searchField = st.nextToken();
	    searchOperator = st.nextToken();
	    searchValue = st.nextToken();
	    
	    if(searchField == null || searchOperator == null || searchValue == null){
		    searchField = null;
		    searchOperator = null;	
		    searchValue  = null;
	    }
	    
	    if(searchField != null){
		// The .dbf is opened only when a condition is given, and a non-null dbf later is what
		// switches attribute filtering on.
		dbf = new DbaseFileReader(new FileInputStream(source + ".dbf").getChannel());
		// Names match case-insensitively, and the loop stops at the first match. For a numeric
		// ('N') field the value is parsed to a double once, here.
		for(int i = 0; i < dbf.getHeader().getNumFields() && searchFieldIndex < 0; i++){
		    if((dbf.getHeader().getFieldName(i)).equalsIgnoreCase(searchField)){
			char type = dbf.getHeader().getFieldType(i);
			if(type == 'N'){
			    isNumber = true;
			    searchValue = searchValue.trim();
			    searchValueDbl = Double.valueOf(searchValue).doubleValue();
			}
			searchFieldIndex = i;
		    }
                }
                // The value is upper-cased so that STARTS and CONTAINS, which upper-case the field
                // text, compare without regard to case.
                searchValue = searchValue.toUpperCase();
	    }
	}
	
	ByteArrayOutputStream Displist = null;
	boolean displistOnlyInStream = false;
	
	if(pos != null)
	    displistOnlyInStream = true;
	    
	if(displistOnlyInStream == false)
	    Displist = new ByteArrayOutputStream();
	    
        // The header is written once, before any shape, to whichever output is in use.
        String ok = "SIT_RETCODE:0|*|";
        if(Displist != null)
    	    Displist.write(ok.getBytes());
    	      
        if(pos != null)
    	    pos.write(ok.getBytes());    
    	
        boolean applySpatialWhere = false;
        // An all-zero box means no spatial filter; any non-zero bound, such as xmin 0 with xmax
        // 10, turns the filter on.
        if(xmin != 0.0 || ymin != 0.0 || xmax != 0 || ymax != 0)
    	    applySpatialWhere = true;
    	    
         int Recno = 0;
         
         ShapefileReader shape = null;
    	 ShapefileReader.Record shapeRecord = null;
    	
    	 FileInputStream fis;
    	 shape = new ShapefileReader(
        		(fis = new FileInputStream(source + ".shp")).getChannel());
    	
    	 try{
    	 shapeRecord = shape.nextRecord();
    	 
         while(shapeRecord != null) {	    
    	
            Recno++;
    	    
            Geometry nttg = null;
            String nttStr = "";
            SpatialObject nttOut = null;
            MemShape MemEntity = null;
            
            // An inverted record extent is collapsed onto its minimum so the overlap test below
            // still works.
            if(shapeRecord.maxX < shapeRecord.minX)
        	    shapeRecord.maxX = shapeRecord.minX;
            if(shapeRecord.maxY < shapeRecord.minY)
        	    shapeRecord.maxY = shapeRecord.minY;
        	    
        	// A record is dropped only when its box lies wholly outside the query box, and
        	// touching edges count as overlap: with a query x range of 0..10, a record minX of 10
        	// is kept, while a minX of 10.5 is dropped.
        	if(!applySpatialWhere || !(shapeRecord.minX > xmax || shapeRecord.minY > ymax || shapeRecord.maxX < xmin || shapeRecord.maxY < ymin)){    
        	    try{
        		nttg = (Geometry)shapeRecord.shape();
                    }catch(Exception e){
                         System.out.println(e.getMessage());
                    }
        	}
        	    
        	if(dbf != null){
                    // A row is read for every shape record, including those outside the box, so
                    // .dbf rows stay paired with .shp records.
                    DbaseFileReader.Row record = dbf.readRow();
                    String fieldValue = "";
                    try{
                        // If the read fails, fieldValue stays empty, and a numeric EQUAL then
                        // drops the record.
                        fieldValue = (record.read(searchFieldIndex)).toString();
                    }catch(Exception e){
        	            
                    }
                    // EQUAL on a text field trims the stored value and ignores case, and any
                    // operator other than EQUAL, STARTS or CONTAINS drops every record.
                    if(searchOperator.equals("EQUAL")){
                        if(isNumber){
                	    // Numeric fields are compared as doubles, so "5" matches a stored "5.0";
                	    // a blank or unreadable value matches nothing.
                	    try{
                	    double valFound = Double.valueOf(fieldValue).doubleValue();
                	    if(valFound != searchValueDbl)
                		nttg = null;
                	    }catch(NumberFormatException e){
                		nttg = null;
                	    }
                	}else{
                	    fieldValue = fieldValue.trim();
                	    if(fieldValue.equalsIgnoreCase(searchValue) == false)
                		nttg = null;	                	
                    	}
                    }else if(searchOperator.equals("STARTS")){
                	// Only numeric values are trimmed before the prefix test, so leading padding
                	// in a text field prevents a STARTS match.
                	if(isNumber)
                	    fieldValue = fieldValue.trim();        
                	if((fieldValue.toUpperCase()).startsWith(searchValue) == false)
                	    nttg = null;
                    }else if(searchOperator.equals("CONTAINS")){
                        // CONTAINS tests the untrimmed, upper-cased field text for the upper-cased
                        // search value anywhere inside it.
                        if((fieldValue.toUpperCase()).indexOf(searchValue) < 0)
    	            		nttg = null;	
                    }else{
                        nttg = null;
                    }
                }
                    
	        
    		if(nttg != null){    		
    		    // Polygons skip the text encoding: points and the record box go straight into a
    		    // type-3 MemShape, and ring starts are found by ring closure.
    		    if(nttg instanceof Polygon || nttg instanceof MultiPolygon){
    	
               		 int numpoints = nttg.getNumPoints();
               		 MemEntity = new MemShape(3, nttg.getNumPoints());
               
               		 MemEntity.xmin = shapeRecord.minX;
               		 MemEntity.ymin = shapeRecord.minY;
               		 MemEntity.xmax = shapeRecord.maxX;
               		 MemEntity.ymax = shapeRecord.maxY;
               
               		 Coordinate[] c = nttg.getCoordinates();
               		 
               		 // a ring ends where a point repeats the ring's first point
               		 int lastStart = 0;
               		 Vector vsp = new Vector();
               		   
               		 // Example: with ring A at points 0..4, where point 4 repeats point 0, and
               		 // ring B starting at point 5: i=0 records 0, i=4 matches c[0] and sets
               		 // lastStart to 5, and i=5 records 5, giving offsets {0,5}.
               		 for(int i = 0 ; i < numpoints ; i++){
               		     
               		     if(i == lastStart){	
               		    	 vsp.addElement(new Integer(lastStart));
               		     }else if(c[i].x == c[lastStart].x && c[i].y == c[lastStart].y){
               		    	 lastStart = i+1;
               		     }
               		     
               		     MemEntity.SetX(i, c[i].x);
               		     MemEntity.SetY(i, c[i].y);
               		 }
               		 
               		 if(vsp.size() > 0){
               		     MemEntity.NumOfSubParts = vsp.size();
               		     MemEntity.SubPartOffset = new int[MemEntity.NumOfSubParts];
               		     for(int i = 0; i < MemEntity.NumOfSubParts; i++)
               			 MemEntity.SubPartOffset[i] = ((Integer)vsp.elementAt(i)).intValue();
               		 }	    		 
    		
    		
            	    	
    		    }else if(nttg instanceof LineString || nttg instanceof MultiLineString){    			
    			   // Lines are encoded as text: the record box as four '#' numbers, then '&'
    			   // integers 3, 2, the part count and the point count, then each part's length,
    			   // then '#' x,y pairs.
    			   geometry_importer gi = new geometry_importer(nttg);
            	   
    			   double[] bounds = {shapeRecord.minX,shapeRecord.minY,shapeRecord.maxX,shapeRecord.maxY};
            	   
             	   nttStr = "#" + String.valueOf(bounds[0]) + "|#" + String.valueOf(bounds[1]) + "|#" + String.valueOf(bounds[2]) + "|#" + String.valueOf(bounds[3]);
             	   		
        		   nttStr += ("|&" + String.valueOf(3));
        		   nttStr += "|&2";
        		   nttStr += ("|&" + String.valueOf(gi.getNumParts()));
        		   nttStr += ("|&" + String.valueOf(gi.getNumPoints()));
        		   
        		   
        		   int[] offsets = gi.getOffsets();
        		   // Each part length is the gap to the next offset, and the last part runs to the
        		   // total point count: offsets {0,4} with 7 points give lengths 4 and 3.
        		   for(int iparts = 0; iparts < offsets.length; iparts++){
        			   int nextStart;
        			   if(iparts == offsets.length - 1)
        				   nextStart = gi.getNumPoints();
        			   else
        				   nextStart = offsets[iparts + 1];
        			   
        			   nttStr += ("|&" + String.valueOf(nextStart - offsets[iparts]));
        		   }
        		   
        		   Point[] allPoint = gi.getPoints();
        		   for(int ipoints = 0; ipoints < allPoint.length; ipoints++){
        			   nttStr += ("|#" + String.valueOf(allPoint[ipoints].getX()));
        			   nttStr += ("|#" + String.valueOf(allPoint[ipoints].getY()));
        		   }
        		   
           		}else if(nttg instanceof Point){		    
            	    // A point uses the code 1 and carries only its first coordinate pair after the
            	    // box.
            	    geometry_importer gi = new geometry_importer(nttg);
                	   
        			double[] bounds = {shapeRecord.minX,shapeRecord.minY,shapeRecord.maxX,shapeRecord.maxY};
            		Point[] points = gi.getPoints();
                	   
                	nttStr = "#" + String.valueOf(bounds[0]) + "|#" + String.valueOf(bounds[1]) + "|#" + String.valueOf(bounds[2]) + "|#" + String.valueOf(bounds[3]);
                	   		
            		nttStr += ("|&" + String.valueOf(1));
            		nttStr += "|&2";
            		nttStr += ("|#" + String.valueOf(points[0].getX()));
            		nttStr += ("|#" + String.valueOf(points[0].getY()));
        		   
           		}else if(nttg instanceof MultiPoint){		    
            	    // A multipoint uses the code 8, followed by the point count and every x,y
            	    // pair.
            	    geometry_importer gi = new geometry_importer(nttg);
                	   
        			double[] bounds = {shapeRecord.minX,shapeRecord.minY,shapeRecord.maxX,shapeRecord.maxY};
                	   
                	nttStr = "#" + String.valueOf(bounds[0]) + "|#" + String.valueOf(bounds[1]) + "|#" + String.valueOf(bounds[2]) + "|#" + String.valueOf(bounds[3]);
                	   		
            		nttStr += ("|&" + String.valueOf(8));
            		nttStr += "|&2";
            		
            		nttStr += ("|&" + String.valueOf(gi.getNumPoints()));
             		   
           		   Point[] allPoint = gi.getPoints();
           		   for(int ipoints = 0; ipoints < allPoint.length; ipoints++){
           			   nttStr += ("|#" + String.valueOf(allPoint[ipoints].getX()));
           			   nttStr += ("|#" + String.valueOf(allPoint[ipoints].getY()));
           		   }
            		
           		}else{
			   System.out.println("Ignoring shape of type:  " + nttg.getClass().getName());
    		}
    		}
    	    	
    	    	
    		// Only line and point encodings reach the parser; polygons leave nttStr empty and
    		// already have their MemEntity.
    		if(!nttStr.equals(""))
    		    try{
    	    		//get a Spatial object		    
    			nttOut = SpatialObject.readSpatialObject(nttStr);
    		    }catch(Exception e){
    			System.out.println("Ignoring shape that caused an error:  ");
    			System.out.println(e.getMessage());
    		    }
    	    	
                // A shape that fails parsing or conversion is logged and skipped, and the loop
                // goes on to the next record.
                if(nttOut != null){
                    try{
                	 MemEntity = MemShapeFromSpatialObjects.fromSpatialObject(nttOut);
                    }catch(unsupportedEntityTypeException e){
                	System.out.println("Ignoring shape that caused an error:  ");
                    	System.out.println(e.getMessage());
                    }
                }
    	    
    	   	// Each written shape carries two field values: an empty string, then its 1-based
    	   	// position in the .shp, a count that includes skipped records.
    	   	if(MemEntity != null){
    	   		    	       	           	    
    	   	    //add an empty value for the field list
    	   	    // add a field list with the recno    	    
            MemEntity.AddFieldValue("");
            MemEntity.AddFieldValue(String.valueOf(Recno));	    
    		    	    
            if(Displist != null)
                Displist.write(MemEntity.GetData(0.0,0.0,0.0));
            if(pos != null)
                pos.write(MemEntity.GetData(0.0,0.0,0.0));	    
                }
    	
    		// hasNext is checked first so that the loop ends with shapeRecord null after the last
    		// record.
    		if(shape.hasNext())
    			shapeRecord = shape.nextRecord();
    	    else
    	    	shapeRecord = null;
         }
        
         }finally{
        // Both files are closed even when reading throws, and the dbf only if a condition had
        // opened it.
        fis.close();
        if(dbf != null)
            dbf.close();
         }

        // The buffer exists only when pos was null, so this returns the whole display list, header
        // included.
        if(Displist != null)
    	    return Displist.toByteArray();    	
        else
    	    return new byte[0];    
    }
    
}

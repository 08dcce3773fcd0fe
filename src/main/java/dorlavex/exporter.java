package dorlavex;

import DbMAP.db.spatialDbConfiguration;
import DbMAP.db.spatialDbConfigurationLite;
import DbMAP.spatial_objects.SpatialObject;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeFactory;
import DbMAP.utils.MemShapeFromSpatialObjects;
import DbMAP.utils.SDOAPI.MemShapeFactory_SDOAPI;
import DbMAP.utils.SDOVIS.MemShapeFactory_SDOVIS;
import DbMAP.utils.spatial.SpatialDatabaseInterface;
import DbMAP.utils.spatial.SpatialDatabaseTypes;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import org.geotools.data.shapefile.dbf.DbaseFileHeader;
import org.geotools.data.shapefile.dbf.DbaseFileWriter;
import org.geotools.data.shapefile.shp.ShapeHandler;
import org.geotools.data.shapefile.shp.ShapeType;
import org.geotools.data.shapefile.shp.ShapefileWriter;

/**
 * <p>The exporter class exports data to shapefiles.</p>
 * <p>The data to export is passed in the form of a ResultSet; the ResultSet 
 * is expected to contain only one field representing the geometry, the
 * other fields of ResultSet are used to fill the DBF data.</p>
 * <p>One important thing about the DBF (due to the limits of the dBaseIII)
 * is that field lengths are limited to 254 characters: longer char fields
 * are truncated. Numeric fields are 17 characters wide, with five decimals
 * for floating point types.</p>
 * 
 */
public class exporter 
{
    /**
     * Placeholder only: the first added record replaces it, so the origin is not forced into the
     * bounds.
     */
    private Envelope envelope = new Envelope(0,0,0,0);
    /**
     * Shapefile length in bytes: the 100-byte file header plus, per record, its content and an
     * 8-byte record header.
     */
    private int totalLength = 100;
    /**
     * Counts records actually written; it also marks the first record, which triggers the initial
     * header.
     */
    private int recordCount = 0;
    /**
     * Record count stored in the initial DBF header; close rewrites that header when the real
     * count differs.
     */
    private int expectedRecords = 0;
    private String geometryColumnName = "";
    
    private ShapefileWriter shapefileWriter = null;
    private GeometryFactory geometryFactory = new GeometryFactory();
    private ShapeType shapeType = ShapeType.POLYGON;
    private DbaseFileWriter dbfWriter = null;
    private DbaseFileHeader dbfHeader = null;
    
    /**
     * One fieldMap per DBF column, in DBF column order; addRecord fills its value array in this
     * same order.
     */
    private Vector fieldMaps = new Vector();
    /**
     * Kept so close can rewrite the DBF header in place; both constructors set it.
     */
    private RandomAccessFile dbfFile = null;
    
    /**
     * Constructor. 
     * @param l is the log stream where operations are logged.
     * @param mData The ResultSet MetaData to be exported. 
     * @param indexFileName is the name of the shapefile to dump to (without extension);
     *        the .shp, .shx and .dbf files are created with this name.
     * @param original_geom_fieldName is the name of the field containing geometry 
     *        to be ignored (i.e., not dumped). May be null, in this case the default
     *        is used, which is the the first column of mData.
     * @throws exporterFieldNotFoundException is used to notify errors
     * @throws SQLException for errors accessing the ResultSet MetaData
     * @throws IOException for I/O errors
     */
    public exporter(PrintStream l, ResultSetMetaData mData,
                    String indexFileName, String original_geom_fieldName) 
    throws  exporterFieldNotFoundException, 
            SQLException,
            IOException
    {
        // Null means the first column is taken as the geometry, resolved in initialize.
        geometryColumnName = original_geom_fieldName;
        RandomAccessFile shpFile = new RandomAccessFile(indexFileName + ".shp", "rw");
        RandomAccessFile shxFile = new RandomAccessFile(indexFileName + ".shx", "rw");
        dbfFile = new RandomAccessFile(indexFileName + ".dbf", "rw");
        try
        {
            initialize(l, mData, 0, shpFile.getChannel(), shxFile.getChannel(), dbfFile.getChannel());
        }
        catch (Exception e)
        {
            // A failed initialize, e.g. a missing geometry column, closes the three files.
            shpFile.close();
            shxFile.close();
            dbfFile.close();
            throw e;
        }
    }
    
    /**
     * Same as the other constructor, but over files the caller opened; the DBF file is kept for
     * the header rewrite in close.
     */
    public exporter(PrintStream l, ResultSetMetaData mData,
                    String original_geom_fieldName,
                    RandomAccessFile shpFile,
                    RandomAccessFile shxFile,
                    RandomAccessFile dbfFile) 
    throws  exporterFieldNotFoundException, 
            SQLException,
            IOException
    {
        this.dbfFile = dbfFile;
        geometryColumnName = original_geom_fieldName;
        initialize(l, mData, 0,
                   shpFile.getChannel(), 
                   shxFile.getChannel(), 
                   dbfFile.getChannel());
    }
    
    /**
     * The constructors always pass 0 records, so the DBF header starts empty and close corrects
     * the count. Throws if no column matches the geometry name.
     */
    private void initialize(PrintStream l, ResultSetMetaData rsmd,
                            int recordsetCount,
                            FileChannel shpFileChannel, FileChannel shxFileChannel, FileChannel dbfFileChannel) 
    throws exporterFieldNotFoundException, SQLException, IOException
    {
        String destField;
        String SuggestedColumns = "";
        boolean GeometryColumnFound = false;
        
        // First of all build the DBF. 
        // This way I'll have a field map that associates each dbf field to the source,
        // taking into account the possibility that some column must be skipped (due to 
        // incompatibility with the DBF format, or because it corresponds to the geometry).
        
        //The shape type is not known yet up to now, so use the default (POLYGON), it'll be 
        //changed later ...
        
        dbfHeader = new DbaseFileHeader();
        dbfHeader.setNumRecords(recordsetCount);
        expectedRecords = recordsetCount;
        
        if (geometryColumnName == null)
            geometryColumnName = rsmd.getColumnName(1);
        
        for (int i=1; i<=rsmd.getColumnCount(); i++)
        {
            String sourceField = rsmd.getColumnName(i);
            // Matched case-insensitively; only the geometry column is left out of the DBF, and it
            // must be present.
            if (!sourceField.equalsIgnoreCase(geometryColumnName))
            {   //not the geometry column, so this one is interesting ...
                // We can add a field to the DBF.
                // first of all, prepare a valid field name
                destField = sourceField.toUpperCase();
                // dBase field names hold at most 10 characters, e.g. "DESCRIPTION" becomes
                // "DESCRIPTIO".
                if (destField.length() > 10)
                    destField = destField.substring(0, 10);
                destField = destField.replace(' ','_');
                // we need a name which is not already used, and change it up to 9 times if it's the case
                int progr = 0;
                // Appends suffixes 1 to 9 while staying within 10 characters: a taken "ROADNAME"
                // gives "ROADNAME1", then "ROADNAME2"; a taken "DESCRIPTIO" gives "DESCRIPTI1". At
                // most nine suffixes are tried.
                while (progr < 9 && fieldMap.alreadyDefined(destField,fieldMaps))
                {   
                    // Strips the previous digit suffix; on the first pass there is none yet.
                    if (progr > 0)
                        //Do not consider this first try, because it's the same as at the beginning.
                        destField = destField.substring(0,destField.length()-1);
                    progr++;
                    if (destField.length() >= 10)
                        destField = destField.substring(0,9);
                    destField = destField+progr;
                }

                // now we must find the data type and size;
                // according to the dbase III rules, a field cannot be longer than 254 characters.
                // Numeric fields are 17 characters wide, with 5 decimals for floating point types.
                char type = ' ';
                int size = 254;
                int decimals = 0;
                String warning = "";
                
                switch (rsmd.getColumnType(i))
                {
                    case Types.CHAR: 
                    case Types.VARCHAR:
                        type = 'C';
                        size = rsmd.getPrecision(i);
                        // A precision of zero or less, as reported for unknown lengths, is also
                        // clamped to 254.
                        if (size>254 || size<=0)
                        {
                            warning = "Field Length "+size+" is longer than 254, not consistent with dbase III. Field truncated!";
                            size = 254;
                        }
                        decimals = 0;
                        break;                        
                    case Types.SMALLINT: //two bytes
                    case Types.INTEGER: //four bytes
                        type = 'N';
                        size = 17;
                        decimals = 0;
                        break;
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.REAL:    //four bytes
                    case Types.FLOAT:   //eight bytes
                    case Types.DOUBLE:  //eight bytes
                        type = 'N';
                        size = 17;
                        decimals = 5;
                        break;
                    // Dates and times are stored as text from getString, in a 25-character field.
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        type = 'C';
                        size = 25;
                        decimals = 0;
                        break;
                    case Types.LONGVARBINARY:        
                    case Types.BINARY:
                    case Types.OTHER:
                    case Types.JAVA_OBJECT:
                    case Types.STRUCT:
                    case Types.BLOB:
                    case Types.CLOB:
                        // possible geometry columns: remember them for the error message,
                        // then skip them like any other unsupported column
                        if (SuggestedColumns.equals(""))
                            SuggestedColumns = sourceField; 
                        else
                            SuggestedColumns = SuggestedColumns + ", " + sourceField;
                    default:
                        l.println("Skipping column "+sourceField+": unsupported datatype:"+
                                    rsmd.getColumnTypeName(i));
                        break;
                } //switch rsmd.getColumnType(i)
                
                if (type != ' ')
                {
                    l.print(sourceField + "\t" + destField + "\t");                    
                    l.print(type);
                    l.print("\t");
                    l.print(size);
                    l.print("\t");
                    l.print(decimals);
                    if (!warning.equals(""))
                        l.print("\t"+warning);
                    l.println("");
                    dbfHeader.addColumn(destField, type, size, decimals);
                    // The numeric flag makes addRecord read the column with getDouble instead of
                    // getString.
                    fieldMaps.addElement(new fieldMap(sourceField,destField,type=='N'));
                } //type != ' '
            } // !sourceField.equalsIgnoreCase(geometryColumnName)
            else
                GeometryColumnFound = true;
        } // for (int i=1; i<=rsmd.getColumnCount(); i++)

        // The message lists the binary and object-typed columns as candidate geometry columns.
        if (!GeometryColumnFound)
            throw new exporterFieldNotFoundException("Field not found: "+geometryColumnName+
                                                    "\r\nMay it be one of the following:\r\n"+SuggestedColumns);
        
        //And now, initialize the DBF writer
        dbfWriter = new DbaseFileWriter(dbfHeader,dbfFileChannel);
        //initialize the Shape Writer
        shapefileWriter = new ShapefileWriter(shpFileChannel,shxFileChannel);
    }
    
    /**
     * True when the ring's signed area is negative, i.e. clockwise with y pointing up. Expects a
     * closed ring with at least one point; fewer than three distinct points sum to 0, so false.
     * Example: (0,0),(1,0),(1,1),(0,1),(0,0) sums 1+1+0 = 2, counter-clockwise.
     */
    private boolean isClockwise(Coordinate[] coords)
    {
        double sum = 0.0;
        Coordinate p0 = coords[0];
        double x0 = p0.x;
        double y0 = p0.y;
        // In a closed ring the last point repeats the first, so the final triangle has zero area.
        int n = coords.length-1;
        // signed area of the triangle fan around the first coordinate
        for (int i=1; i<n; i++)
        {
            Coordinate p1 = coords[i];
            Coordinate p2 = coords[i+1];
            double x1 = p1.x;
            double y1 = p1.y;
            double x2 = p2.x;
            double y2 = p2.y;
            // Twice the signed area of triangle (p0, p1, p2), the cross product of p1-p0 and
            // p2-p0.
            sum = sum + x0*y1 - y0*x1 + y0*x2 - x0*y2 + x1*y2 - x2*y1;
        } // for (int i=1; i<n; i++)
        return (sum < 0);
    }
    
    /** 
     * Add the current record of rset to the dbf, and a new shape.
     * @param rset important to be positioned correctly on the record to read. 
     * It isn't advanced to the next record!
     * @param memShape a MemShape instance ready to use. Actually the GetX and GetY
     * are used, Type the geometry type and various features to correctly identify 
     * the objects to be added to this shape.
     * @throws IOException for I/O errors
     * @throws SQLException for errors getting data from the ResultSet
     * @see DbMAP.utils.MemShape
     */
    public void addRecord(ResultSet rset, MemShape memShape) throws IOException, SQLException
    {
        Object[] fields = new Object[fieldMaps.size()];
        Geometry gToAdd = null;
        
        //Add all exported fields to the dbf file
        for (int i=0; i<fieldMaps.size(); i++)
        {
            fieldMap fm = (fieldMap)fieldMaps.elementAt(i);
            // getDouble gives 0 for SQL NULL, so null numbers are written as 0; null text stays
            // null.
            if (fm.numeric)
                fields[i] = new Double(rset.getDouble(fm.source));
            else
                fields[i] = rset.getString(fm.source);
        }
        //and now, the shape ...
        if (memShape.Type == 3)
        {
            // Type 3 is written as polygons; each part becomes its own polygon without holes.
            shapeType = ShapeType.POLYGON;
            //store the polygons for this feature
            Polygon[] ps = new Polygon[memShape.NumOfSubParts];
            // Parts are slices of one flat point list: NumOfPoints 10 with offsets {0, 4} gives
            // parts of 4 and 6 points.
            for (int part = 0; part<memShape.NumOfSubParts; part++)
            {
                int pointInThisPart = 0;
                
                if (part==memShape.NumOfSubParts - 1)
                {
                    pointInThisPart = memShape.NumOfPoints-memShape.SubPartOffset[part];
                }
                else
                {
                    pointInThisPart = memShape.SubPartOffset[part+1]-memShape.SubPartOffset[part];
                }
                Coordinate[] coords = new Coordinate[pointInThisPart];
                for (int i = 0; i<pointInThisPart;i++)
                {
                    coords[i] = new Coordinate(memShape.GetX(i+memShape.SubPartOffset[part]),
                            memShape.GetY(i+memShape.SubPartOffset[part]));
                }
                // Every ring is stored clockwise, the shapefile orientation for outer rings, since
                // each part is a separate hole-free polygon. Counter-clockwise rings are refilled
                // from the source in reverse order.
                if (!isClockwise(coords))
                {
                    int idest = 0;
                    for (int i=pointInThisPart-1; i>=0; i--)
                    {
                        //store in opposite way ...
                        coords[idest] = new Coordinate(memShape.GetX(i+memShape.SubPartOffset[part]),
                                            memShape.GetY(i+memShape.SubPartOffset[part]));
                        idest++;
                    }
                }
                // JTS rejects rings that are not closed or have 1 to 3 points; the exception
                // reaches the handler in export.
                LinearRing lr = geometryFactory.createLinearRing(coords);
                ps[part] = geometryFactory.createPolygon(lr,null);
            } //for (int part = 0; part<memShape.NumOfSubParts; part++)
            
            gToAdd = geometryFactory.createMultiPolygon(ps);
        } // polygon
        else if (memShape.Type == 2)
        {
            // Type 2 is written as ARC, one line string per part.
            shapeType = ShapeType.ARC;
            //store the line strings for this feature
            LineString[] ls = new LineString[memShape.NumOfSubParts];
            for (int part = 0; part<memShape.NumOfSubParts; part++)
            {
                int pointInThisPart = 0;
                
                if (part==memShape.NumOfSubParts - 1)
                {
                    pointInThisPart = memShape.NumOfPoints-memShape.SubPartOffset[part];
                }
                else
                {
                    pointInThisPart = memShape.SubPartOffset[part+1]-memShape.SubPartOffset[part];
                }
                Coordinate[] coords = new Coordinate[pointInThisPart];
                for (int i = 0; i<pointInThisPart;i++)
                {
                    coords[i] = new Coordinate(memShape.GetX(i+memShape.SubPartOffset[part]),
                            memShape.GetY(i+memShape.SubPartOffset[part]));
                }
                ls[part] = geometryFactory.createLineString(coords);
            } //for (int part = 0; part<memShape.NumOfSubParts; part++)

            gToAdd = geometryFactory.createMultiLineString(ls);
        }
        else if (memShape.Type == 1)
        {
            //A single shape type may contain either only points or only multipoints. 
            //The following code assures that. 
            if (shapeType != ShapeType.MULTIPOINT) shapeType = ShapeType.POINT;
            // Once a multi-point record is seen, the type stays MULTIPOINT for every later record,
            // and later single points are written as multipoints too.
            if (memShape.NumOfPoints > 1) shapeType = ShapeType.MULTIPOINT;
            
            //This is a simple Point; memShape.NumOfPoints should be 1, but 
            //better to not rely on this.
            Coordinate[] cs = new Coordinate[memShape.NumOfPoints];
            for (int p = 0; p < memShape.NumOfPoints; p++)
            {
                cs[p] = new Coordinate(memShape.GetX(p),memShape.GetY(p));
            }

            // Only a single point, while the file is still of POINT type, becomes a Point.
            if (cs.length==1 && shapeType==ShapeType.POINT)
            { //small optimization for simple points
                gToAdd = geometryFactory.createPoint(cs[0]);                
            }
            else gToAdd = geometryFactory.createMultiPoint(cs);
        }

        // The file header can only be written after the first record has set the shape type. The
        // count 1 and length 0 are placeholders that close overwrites.
        if (recordCount == 0)
        {
            //this the first record; must write the initial headers
            //at this point, the shapetype is known
            totalLength = 50*2;//size of the file header
            shapefileWriter.writeHeaders(envelope, shapeType, 1, 0);
        }
        shapefileWriter.writeGeometry(gToAdd);
        // Written after the shape, so a shape that throws leaves no unpaired DBF row.
        dbfWriter.write(fields);
        
        ShapeHandler handler = shapeType.getShapeHandler();
        // Content length plus the 8-byte record header (record number and content length); a 2D
        // point record adds 20 + 8 = 28 bytes.
        totalLength += (handler.getLength(gToAdd) + 8);
        
        if (recordCount == 0)
            envelope = gToAdd.getEnvelopeInternal();
        else envelope.expandToInclude(gToAdd.getEnvelopeInternal());
        // Incremented last, so a record that throws above is not counted.
        recordCount++;
    }
    
    /**
     * Must be called when all the data has been added to the shapefile.
     * @throws IOException
     */
    public void close() throws IOException
    {
        //if the record count differs from the one in the dbf header, rewrite the header
        if (expectedRecords!=recordCount && dbfFile!=null)
        {
            // The header was written for expectedRecords rows, so it is rewritten in place with
            // the real count.
            dbfHeader.setNumRecords(recordCount);
            dbfFile.seek(0L);
            // Write this updated header information to the RandomAccessFile.
            dbfHeader.writeHeader(dbfFile.getChannel());
            // The channel shares the file position, so moving back to the end keeps later writes
            // after the records rather than over the header.
            dbfFile.seek(dbfFile.length());
        }
        // Call once after the last addRecord. With no records, the shapefile header is written
        // only here, with the default type and the placeholder envelope.
        dbfWriter.close();
        //I can finally write out the totals into the header of the fileShape
        shapefileWriter.writeHeaders(envelope, shapeType, recordCount, totalLength);
        //Finally close the fileShape
        shapefileWriter.close();
    }
    
    /**
     * Logs every column of the current row as text. SQL errors are printed, not thrown, so logging
     * never stops an export.
     */
    public void printRecordIdentification(PrintStream out, ResultSet rset)
    {
        try
        {
            out.println("=============RECORD SKIPPED==========");
            ResultSetMetaData rsmd = rset.getMetaData();
            for (int i=1;i<=rsmd.getColumnCount();i++)
            {
            out.println(rsmd.getColumnName(i)+"="+rset.getString(i));
            }
            out.println("=====================================");
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * @param conn Needed to read struct descriptors if SDO
     * @param rset The ResultSet to export
     * @param isSDO If the geometries are Oracle SDO geometries
     * @param useSdoVIS If the VIS should be used to build oracle geometries
     * @param observer An optional observer used to monitor export
     * @throws Exception
     * @throws IOException
     * @throws SQLException
     */
    public void export(Connection conn, ResultSet rset, boolean isSDO, boolean useSdoVIS, 
                       exportProgressObserver observer) 
    throws Exception, IOException, SQLException
    {
        // isSDO selects spatial database type 1, otherwise type 2.
        export(conn, rset, new spatialDbConfigurationLite(isSDO ? 1 : 2,
                useSdoVIS), observer);
    }
    
    /**
     * Dumps data on a shapefile
     * @param conn A connection
     * @param rset A ResultSet to export (it is advanced with next)
     * @param dbConfig The spatialDbConfiguration describing the data 
     * used to encode the geometry objects.
     * @param observer An optional observer used to monitor export
     * @throws Exception
     * @throws IOException
     * @throws SQLException
     */
    public void export(Connection conn, ResultSet rset, spatialDbConfiguration dbConfig,
                       exportProgressObserver observer) 
    throws Exception, IOException, SQLException
    {
        MemShapeFactory shapeFactory = null;
        // Types 0 and 1 are both decoded as SDO geometries through a MemShapeFactory.
        boolean isSDO = dbConfig.getSpatialDatabaseType() == 1 ||
                        dbConfig.getSpatialDatabaseType() == 0;
                        
        SpatialDatabaseInterface theSpatialInterface = null;
        
        // For other types the interface lookup decides; if it returns null, rows are decoded as
        // binary SpatialObject streams.
        if (!isSDO)
        { 
            theSpatialInterface = SpatialDatabaseTypes.getSpatialInterface(dbConfig.getSpatialDatabaseType(),conn);
        }
        else if (dbConfig.getUseSdoVIS())
            shapeFactory = new MemShapeFactory_SDOVIS();
        else 
            shapeFactory = new MemShapeFactory_SDOAPI(conn);
        
        // Reset by the observer for each row with a geometry: false skips that row only, and
        // reading goes on to the end.
        boolean again = true;
        
        while (rset.next())
        {
            MemShape shape = null;
            if (theSpatialInterface != null)
                shape = theSpatialInterface.getRecordMemShape(rset, geometryColumnName);
            else if (isSDO)
            {
                Object origSdoGeom = rset.getObject(geometryColumnName);
                // A null SDO geometry leaves shape null, so the row is skipped without a message.
                if (origSdoGeom != null)
                {
                    try
                    {
                        shape = shapeFactory.createShape(origSdoGeom);
                    }
                    catch (Exception e)
                    {
                        System.out.println("");
                        System.out.println("ERROR READING GEOMETRY:"+e.getMessage());
                        printRecordIdentification(System.out,rset);
                        System.out.println("");
                    } 
                }
            } // if isSDO
            else // a binary encoded geometry
            {
                // Reached only when the interface lookup returned null; a null SpatialObject also
                // skips the row.
                SpatialObject so = SpatialObject.readSpatialObject(rset.getBinaryStream(geometryColumnName));
                if (so != null)
                {
                    shape = MemShapeFromSpatialObjects.fromSpatialObject(so);
                }
            }
            // Rows without a usable geometry are not counted, and the observer is not told about
            // them.
            if (shape != null)
            {
                // The number passed is the one the record gets if added; after a skip it repeats
                // for the next row.
                if (observer != null)
                    again = observer.addingRecord(recordCount+1);
                if (again)
                {
                    try
                    {
                        // Failures are logged with the row's values, and the export continues with
                        // the next row.
                        addRecord(rset, shape);
                    }
                    catch (Exception e)
                    {
                        System.out.println("");
                        System.out.println("ERROR READING GEOMETRY:"+e.getMessage());
                        printRecordIdentification(System.out,rset);
                        System.out.println("");
                    }
                }
            }
        }
    }
}

/*
 * Tests the exporter by building in-memory H2 tables, writing them to shapefiles through the
 * shapefiles helper, and reading the files back. The .shp is read with GeoTools, the .dbf with the
 * h2gis header, and records with shapefile2displist. Geometries arrive in several forms: binary
 * spatial objects from spatialObject, Oracle SDO structs, WKB through a
 * spatialDbConfigurationLite, or a MemShape handed straight to addRecord. Each export gets its own
 * temporary directory from shapefiles.name(), so tests share no files.
 */
package dorlavex;

import static dorlavex.exportexample.spatialObject;
import static dorlavex.shapefiles.assertHeaders;
import static dorlavex.shapefiles.shapes;
import static dorlavex.shapefiles.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import DbMAP.utils.MemShape;

import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Vector;

import org.h2gis.drivers.dbf.internal.DbaseFileHeader;
import org.junit.Test;

import sdo.SdoStruct;
import zalvirio.shapefile2displist;

public class exporterTest
{
    @Test
    public void exportsPolygonsClockwise() throws Exception
    {
        // one clockwise ring and one counter-clockwise ring
        String name = shapefiles.export(spatialObject(5, new int[] {5, 5},
                0,0, 0,1, 1,1, 1,0, 0,0,  2,2, 3,2, 3,3, 2,3, 2,2));
        // The second ring was counter-clockwise and comes back reversed as 2,2 2,3 3,3 3,2. The
        // reader takes each clockwise ring as a shell, so both rings read as separate polygons.
        assertEquals("MULTIPOLYGON (((0 0, 0 1, 1 1, 1 0, 0 0)), ((2 2, 2 3, 3 3, 3 2, 2 2)))",
                     shapes(name)[0].toText());
        assertHeaders(name, 5, new double[] {0, 0, 3, 3}, 1);
    }

    @Test
    public void exportsLinesOfSeveralParts() throws Exception
    {
        // Two rows: a polyline of two parts (2 and 3 points) and one of a single part. The header
        // box must span both rows: 0,0 from the first and 12,14 from the second.
        String name = shapefiles.export(spatialObject(3, new int[] {2, 3}, 0,0, 1,1, 5,5, 6,5, 7,7),
                                        spatialObject(3, new int[] {2}, 10,10, 12,14));
        Object[] shapes = shapes(name);
        assertEquals("MULTILINESTRING ((0 0, 1 1), (5 5, 6 5, 7 7))", shapes[0].toString());
        assertEquals("MULTILINESTRING ((10 10, 12 14))", shapes[1].toString());
        assertHeaders(name, 3, new double[] {0, 0, 12, 14}, 2);
    }

    @Test
    public void writesPointsAsMultipointsAfterAMultipoint() throws Exception
    {
        String name = shapefiles.export(spatialObject(8, null, 0,0, 1,1), spatialObject(1, null, 5,5));
        Object[] shapes = shapes(name);
        assertEquals("MULTIPOINT ((0 0), (1 1))", shapes[0].toString());
        assertEquals("MULTIPOINT ((5 5))", shapes[1].toString());
        // The first row, a multipoint, fixes the file type at 8. The later type 1 point is
        // therefore written as a one-point multipoint rather than changing the type.
        assertHeaders(name, 8, new double[] {0, 0, 5, 5}, 2);
    }

    @Test
    public void mapsColumnsToDbfFields() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Names that clash or overflow ten characters are rewritten. "roadname" collides with
        // ROADNAME and becomes ROADNAME1, the blank in "road name" becomes an underscore,
        // DESCRIPTION is cut to ten, and DESCRIPTIONS is cut to nine plus a 1. BOOLEAN and BLOB
        // columns give no field, and GEOM is the geometry, so 10 columns yield the 7 expected
        // fields.
        ResultSet rset = table("ROADNAME VARCHAR(40), \"roadname\" CHAR(5), \"road name\" INT, " +
                               "DESCRIPTION VARCHAR, DESCRIPTIONS DOUBLE, PRICE DECIMAL(10,2), BUILT DATE, " +
                               "OK BOOLEAN, PIC BLOB, GEOM BLOB",
                new Object[][] {{"Main", "x", 3, "long text", 2.5, new BigDecimal("1.25"),
                                 Date.valueOf("2024-01-31"), true, new byte[1], spatialObject(1, null, 1, 2)}});
        String name = shapefiles.export(rset, 2, false, null, new PrintStream(log, true));
        // INT maps to N17.0, DOUBLE and DECIMAL(10,2) both to N17.5, a DATE to text of width 25,
        // and an unsized VARCHAR to the 254 cap.
        String[] expected = {"ROADNAME C40.0", "ROADNAME1 C5.0", "ROAD_NAME N17.0", "DESCRIPTIO C254.0",
                             "DESCRIPTI1 N17.5", "PRICE N17.5", "BUILT C25.0"};
        DbaseFileHeader dbf = shapefiles.dbf(name);
        assertEquals(expected.length, dbf.getNumFields());
        for (int i=0; i<expected.length; i++)
            assertEquals(expected[i], dbf.getFieldName(i) + " " + dbf.getFieldType(i) + dbf.getFieldLength(i) +
                                      "." + dbf.getFieldDecimalCount(i));
        // "roadname" is read by its label, which finds ROADNAME first
        assertEquals("[1, Main, Main, 3, long text, 2.5, 1.25, 2024-01-31]",
                     shapefile2displist.getFields(name, 1).toString());
        String logged = log.toString();
        // The log line is tab-separated: column, field name, type, length, decimals, then the
        // reason. The unsized VARCHAR reports Integer.MAX_VALUE as its length, which is capped to
        // 254.
        assertTrue(logged.contains("DESCRIPTION\tDESCRIPTIO\tC\t254\t0\tField Length " + Integer.MAX_VALUE));
        assertTrue(logged.contains("Skipping column OK"));
        assertTrue(logged.contains("Skipping column PIC"));
    }

    @Test
    public void skipsNullAndRejectedGeometriesKeepingRowsPaired() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The helper passes System.out as it stands when called, so redirecting first sends the
        // exporter's log into the buffer.
        System.setOut(new PrintStream(log, true));
        String name;
        try
        {
            // row 3 has a ring of two points
            name = shapefiles.export(spatialObject(1, null, 1, 1), null, spatialObject(5, new int[] {2}, 0,0, 0,0),
                                     spatialObject(1, null, 4, 4));
        }
        finally
        {
            // Restored in finally so that a failing export does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
        assertTrue(log.toString().contains("RECORD SKIPPED=========="));
        assertTrue(log.toString().contains("NAME=row3"));
        // Rows 2 (null) and 3 (rejected ring) are dropped from both files. Row 4 is therefore
        // shape index 1 and dbf record 2, keeping geometry and attributes paired.
        assertEquals("POINT (4 4)", shapes(name)[1].toString());
        assertEquals("row4", shapefile2displist.getFields(name, 2).get(1));
        assertHeaders(name, 1, new double[] {1, 1, 4, 4}, 2);
    }

    private static SdoStruct sdo(int gtype, SdoStruct point, int[] elemInfo, double... ordinates)
    {
        // The attributes follow SDO_GEOMETRY order: gtype, SRID (null here), point, element info,
        // ordinates. The gtype is a BigDecimal, as a NUMBER column would give.
        return new SdoStruct("MDSYS.SDO_GEOMETRY", new Object[] {new BigDecimal(gtype), null, point, elemInfo,
                                                                 ordinates});
    }

    @Test
    public void exportsSdoPolygonsThroughTheVis() throws Exception
    {
        // a counter-clockwise exterior ring, as Oracle stores it
        ResultSet rset = table("NAME VARCHAR(10), GEOM OTHER", new Object[][] {
                {"a", sdo(2003, null, new int[] {1, 1003, 1}, 0,0, 4,0, 4,4, 0,4, 0,0)}});
        // Type 1 selects SDO, and true routes decoding through the VIS. Element {1, 1003, 1} is an
        // exterior straight-edged ring from ordinate 1, and it comes back reversed to clockwise.
        String name = shapefiles.export(rset, 1, true, null, System.out);
        assertEquals("MULTIPOLYGON (((0 0, 0 4, 4 4, 4 0, 0 0)))", shapes(name)[0].toText());
        assertHeaders(name, 5, new double[] {0, 0, 4, 4}, 1);
    }

    @Test
    public void exportsSdoPointsThroughTheApiSkippingUnsupportedTypes() throws Exception
    {
        SdoStruct point = new SdoStruct("MDSYS.SDO_POINT_TYPE", new Object[] {new BigDecimal(3), new BigDecimal(4), null});
        // Row a stores its point in SDO_POINT and row c in the ordinates. Row b's gtype 2004 is
        // not written, so c becomes record 2.
        ResultSet rset = table("NAME VARCHAR(10), GEOM OTHER", new Object[][] {
                {"a", sdo(2001, point, null)},
                {"b", sdo(2004, null, new int[] {1, 1, 1}, 9, 9)},
                {"c", sdo(2001, null, new int[] {1, 1, 1}, 5, 6)}});
        String name = shapefiles.export(rset, 1, false, null, System.out);
        Object[] shapes = shapes(name);
        assertEquals(2, shapes.length);
        assertEquals("POINT (3 4)", shapes[0].toString());
        assertEquals("POINT (5 6)", shapes[1].toString());
        assertEquals("c", shapefile2displist.getFields(name, 2).get(1));
    }

    @Test
    public void exportsWellKnownBinaryThroughASpatialInterface() throws Exception
    {
        byte[] wkb = new WKBWriter().write(new WKTReader().read("MULTILINESTRING ((0 0, 1 1), (2 2, 3 5))"));
        ResultSet rset = table("NAME VARCHAR(10), GEOM VARBINARY", new Object[][] {{"a", null}, {"b", wkb}});
        // Type 3 is not below 3, so the helper wraps it in a spatialDbConfigurationLite. The null
        // row a is skipped, and b is record 1.
        String name = shapefiles.export(rset, 3, false, null, System.out);
        assertEquals("MULTILINESTRING ((0 0, 1 1), (2 2, 3 5))", shapes(name)[0].toString());
        assertEquals("b", shapefile2displist.getFields(name, 1).get(1));
        assertHeaders(name, 3, new double[] {0, 0, 3, 5}, 1);
    }

    @Test
    public void addsRecordsOverFilesTheCallerOpened() throws Exception
    {
        // no geometry name: the first column is the geometry
        ResultSet rset = table("GEOM BLOB, NAME VARCHAR(10)", new Object[][] {{null, "a"}});
        String name = shapefiles.name();
        exporter e = new exporter(System.out, rset.getMetaData(), null, new RandomAccessFile(name + ".shp", "rw"),
                                  new RandomAccessFile(name + ".shx", "rw"), new RandomAccessFile(name + ".dbf", "rw"));
        // addRecord reads attributes from the current row, so the result set must be on a row
        // first.
        rset.next();
        MemShape point = new MemShape(1, 1);
        point.SetX(0, 3);
        point.SetY(0, 4);
        e.addRecord(rset, point);
        e.close();
        assertEquals("POINT (3 4)", shapes(name)[0].toString());
        assertEquals("[1, a]", shapefile2displist.getFields(name, 1).toString());
        // The MemShape's xmin..ymax fields are left at 0, yet the header box is 3,4,3,4. The
        // exporter therefore takes the box from the points.
        assertHeaders(name, 1, new double[] {3, 4, 3, 4}, 1);
    }

    @Test
    public void observerSkipsTheRecordsItRefuses() throws Exception
    {
        final Vector seen = new Vector();
        ResultSet rset = table("NAME VARCHAR(10), GEOM BLOB", new Object[][] {{"a", spatialObject(1, null, 1, 1)},
                {"b", spatialObject(1, null, 2, 2)}, {"c", null}, {"d", spatialObject(1, null, 3, 3)}});
        // The observer gets the number the next record would take and refuses when seen reaches
        // size 2. a adds 1 (accepted), b adds 2 (refused), c is null and never reaches the
        // observer, and d adds 2 again (accepted). That gives [1, 2, 2].
        String name = shapefiles.export(rset, 2, false, n -> seen.add(n) && seen.size() != 2, System.out);
        assertEquals("[1, 2, 2]", seen.toString());
        assertEquals("POINT (3 3)", shapes(name)[1].toString());
        assertEquals("d", shapefile2displist.getFields(name, 2).get(1));
        assertHeaders(name, 1, new double[] {1, 1, 3, 3}, 2);
    }

    @Test
    public void missingGeometryColumnNamesTheCandidates() throws Exception
    {
        ResultSet rset = table("NAME VARCHAR(10), SHAPE BLOB, OBJ OTHER", new Object[0][]);
        try
        {
            // Only the metadata is needed, so a table with no rows is enough.
            new exporter(System.out, rset.getMetaData(), shapefiles.name(), "GEOM");
            fail();
        }
        catch (exporterFieldNotFoundException e)
        {
            assertTrue(e.getMessage().startsWith("Field not found: GEOM"));
            // The candidates listed are the BLOB and OTHER columns, not the VARCHAR one.
            assertTrue(e.getMessage().endsWith("SHAPE, OBJ"));
        }
    }
}

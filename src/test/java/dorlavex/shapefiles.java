package dorlavex;

import static org.junit.Assert.assertEquals;

import DbMAP.db.spatialDbConfigurationLite;

import com.vividsolutions.jts.geom.Geometry;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Vector;

import org.geotools.data.shapefile.shp.ShapefileReader;
import org.h2gis.drivers.dbf.internal.DbaseFileHeader;

/**
 * Test helper: shapefiles made through exporter from rows of an in-memory H2 table.
 */
public class shapefiles
{
    /**
     * A new in-memory table T with these columns and rows, selected whole.
     */
    public static ResultSet table(String columns, Object[][] rows) throws Exception
    {
        // An unnamed in-memory H2 database belongs to this connection alone, so each call gets its
        // own table T.
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
        conn.createStatement().execute("CREATE TABLE T (" + columns + ")");
        for (int r=0; r<rows.length; r++)
        {
            PreparedStatement insert = conn.prepareStatement("INSERT INTO T VALUES (" +
                    String.join(", ", Collections.nCopies(rows[r].length, "?")) + ")");
            for (int c=0; c<rows[r].length; c++)
                insert.setObject(c+1, rows[r][c]);
            insert.executeUpdate();
        }
        // The connection is left open because closing it would close the result set. export gets
        // it back through rset.getStatement().
        return conn.createStatement().executeQuery("SELECT * FROM T");
    }

    public static String name() throws Exception
    {
        // A new temporary directory for each call keeps names from clashing. "out" is the base
        // name without extension.
        return Files.createTempDirectory("shp").resolve("out").toString();
    }

    /**
     * Exports the rows with the GEOM column as the geometry, as spatial database type 1 (SDO), 2
     * (binary spatial objects) or another; returns the shapefile's name.
     */
    public static String export(ResultSet rset, int type, boolean useSdoVIS, exportProgressObserver observer,
                                PrintStream log) throws Exception
    {
        String name = name();
        exporter e = new exporter(log, rset.getMetaData(), name, "GEOM");
        Connection conn = rset.getStatement().getConnection();
        // Types 1 and 2 use the boolean overload (true means SDO). Higher types go through a
        // configuration object.
        if (type < 3)
            e.export(conn, rset, type == 1, useSdoVIS, observer);
        else
            e.export(conn, rset, new spatialDbConfigurationLite(type, useSdoVIS), observer);
        e.close();
        return name;
    }

    /**
     * Exports binary spatial objects, row r named "row" + r and numbered r (1-based).
     */
    public static String export(byte[]... geometries) throws Exception
    {
        Object[][] rows = new Object[geometries.length][];
        for (int r=0; r<rows.length; r++)
            rows[r] = new Object[] {"row" + (r+1), r+1, geometries[r]};
        return export(table("NAME VARCHAR(20), NUM INT, GEOM BLOB", rows), 2, false, null, System.out);
    }

    /**
     * The shapes of the .shp, in order.
     */
    public static Geometry[] shapes(String name) throws Exception
    {
        ShapefileReader reader = new ShapefileReader(new FileInputStream(name + ".shp").getChannel());
        Vector shapes = new Vector();
        for (ShapefileReader.Record r = reader.nextRecord(); r != null; r = reader.nextRecord())
            shapes.addElement(r.shape());
        return (Geometry[])shapes.toArray(new Geometry[0]);
    }

    /**
     * Checks the .shp and .shx headers: shape type, box, record count and file lengths.
     */
    public static void assertHeaders(String name, int type, double[] box, int records) throws Exception
    {
        String[] ext = {".shp", ".shx"};
        for (int f=0; f<2; f++)
        {
            byte[] file = Files.readAllBytes(Paths.get(name + ext[f]));
            ByteBuffer header = ByteBuffer.wrap(file);
            // The file length at byte 24 is big-endian and counted in 16-bit words, hence the
            // factor of 2.
            assertEquals(file.length, header.getInt(24) * 2);
            // The shape type at byte 32 and the box at bytes 36 to 67 are little-endian.
            header.order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(type, header.getInt(32));
            for (int i=0; i<4; i++)
                assertEquals(box[i], header.getDouble(36 + 8*i), 0);
        }
        // The .shx is a 100-byte header plus 8 bytes (offset and length) per record.
        assertEquals(100 + 8*records, Files.size(Paths.get(name + ".shx")));
        assertEquals(records, dbf(name).getNumRecords());
    }

    public static DbaseFileHeader dbf(String name) throws Exception
    {
        DbaseFileHeader header = new DbaseFileHeader();
        // Only the header is read; getNumRecords comes from it.
        header.readHeader(new FileInputStream(name + ".dbf").getChannel(), null);
        return header;
    }
}

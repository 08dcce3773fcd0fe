package dorlavex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import zalvirio.shapefile2displist;

/**
 * Fills an in-memory H2 table, exports it to the shapefile named on the command line, then
 * prints what shapefile2displist reads back.
 */
public class exportexample
{
    public static void main(String[] args) throws Exception
    {
        // The name has no extension; the exporter writes and the reader reads the .shp, .shx and
        // .dbf files under it.
        String name = args.length > 0 ? args[0] : "target/example";
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:example");
        conn.createStatement().execute("CREATE TABLE roads (name VARCHAR(40), lanes INT, geom BLOB)");
        PreparedStatement insert = conn.prepareStatement("INSERT INTO roads VALUES (?, ?, ?)");
        // Each row follows the table's column order. The first road is a polyline (type 3) of one
        // part with 3 points. The second has two parts of 2 points each.
        Object[][] rows = {
            {"Main street", 2, spatialObject(3, new int[] {3}, 0, 0, 10, 0, 10, 5)},
            {"Ring road", 4, spatialObject(3, new int[] {2, 2}, 0, 10, 5, 15, 20, 10, 20, 0)}};
        for (int r=0; r<rows.length; r++)
        {
            // JDBC parameters are 1-based, so column c goes to parameter c+1.
            for (int c=0; c<3; c++)
                insert.setObject(c+1, rows[r][c]);
            insert.executeUpdate();
        }
        ResultSet rset = conn.createStatement().executeQuery("SELECT * FROM roads");
        exporter e = new exporter(System.out, rset.getMetaData(), name, "GEOM");
        // false for the third argument: GEOM holds binary spatial objects, not SDO geometries. The
        // null observer lets every record through.
        e.export(conn, rset, false, false, null);
        e.close();
        conn.close();

        double[] box = shapefile2displist.getExtension(name);
        System.out.println("type: " + shapefile2displist.getType(name));
        System.out.println("extension: " + box[0] + ", " + box[1] + ", " + box[2] + ", " + box[3]);
        System.out.println("fields: " + shapefile2displist.getFieldList(name));
        System.out.println("record 1: " + shapefile2displist.getInfo(name, 1));
        System.out.println("displist: " + new String(shapefile2displist.getDisplist(name, null, 0, 0, 0, 0, null)));
    }

    /**
     * A binary spatial object as DataOutputStream writes it: the box, the type (1 point, 3
     * polyline, 5 polygon, 8 multipoint), the constant 2, the counts that the type takes (the
     * point count for 8; for 3 and 5 the part count, the point count and each part's) and the
     * x, y pairs.
     */
    public static byte[] spatialObject(int type, int[] partPoints, double... xy) throws IOException
    {
        // The box starts at the first pair, so xy needs at least one pair. For 0,0, 10,0, 10,5 it
        // ends as 0, 0, 10, 5.
        double[] box = {xy[0], xy[1], xy[0], xy[1]};
        for (int i=0; i<xy.length; i++)
        {
            // i%2 is 0 for an x and 1 for a y, so x values fill box[0] and box[2], y values box[1]
            // and box[3].
            box[i%2] = Math.min(box[i%2], xy[i]);
            box[2+i%2] = Math.max(box[2+i%2], xy[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i=0; i<4; i++)
            out.writeDouble(box[i]);
        out.writeInt(type);
        out.writeInt(2);
        // Type 1 writes no counts, only its pair. partPoints is read only for types 3 and 5, so it
        // may be null for types 1 and 8.
        if (type == 8)
            out.writeInt(xy.length / 2);
        else if (type == 3 || type == 5)
        {
            out.writeInt(partPoints.length);
            // The point count is taken from xy, not from partPoints; nothing checks that the parts
            // sum to it.
            out.writeInt(xy.length / 2);
            for (int i=0; i<partPoints.length; i++)
                out.writeInt(partPoints[i]);
        }
        for (int i=0; i<xy.length; i++)
            out.writeDouble(xy[i]);
        return bytes.toByteArray();
    }
}

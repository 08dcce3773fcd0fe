/*
 * Tests the readers of shapefile2displist on shapefiles exported from binary spatial objects:
 * extension, type, field lists, single records, display lists, box and attribute filters, and
 * writing to a stream. Display lists are compared as text, and records() pulls the record numbers
 * out of them.
 */
package zalvirio;

import static dorlavex.exportexample.spatialObject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static zalvirio.shapefile2displist.getDisplist;

import dorlavex.shapefiles;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;

public class shapefile2displistTest
{
    /**
     * Every display list starts with this prefix, which records() strips.
     */
    private static final String HEADER = "SIT_RETCODE:0|*|";

    @Test
    public void describesAShapefile() throws Exception
    {
        String lines = shapefiles.export(spatialObject(3, new int[] {2, 2}, 0,0, 1,1, 2,2, 3,5),
                                         spatialObject(3, new int[] {2}, -1,4, 2,6));
        assertArrayEquals(new double[] {-1, 0, 3, 6}, shapefile2displist.getExtension(lines), 0);
        // getType gives 2 for a polyline file, 1 for points and multipoints, and 3 for polygons.
        // The extension of the lines is min -1,0 and max 3,6 across both rows.
        assertEquals(2, shapefile2displist.getType(lines));
        assertEquals("[NAME, NUM]", shapefile2displist.getFieldList(lines).toString());
        assertEquals("[<recno>, NAME, NUM]", shapefile2displist.getFields(lines).toString());
        assertEquals(1, shapefile2displist.getType(shapefiles.export(spatialObject(1, null, 1, 1))));
        assertEquals(1, shapefile2displist.getType(shapefiles.export(spatialObject(8, null, 1,1, 2,2))));
        assertEquals(3, shapefile2displist.getType(shapefiles.export(spatialObject(5, new int[] {4}, 0,0, 0,1, 1,0, 0,0))));
    }

    @Test
    public void readsOneRecord() throws Exception
    {
        String points = shapefiles.export(spatialObject(1, null, 1, 1), spatialObject(1, null, 2, 2),
                                          spatialObject(1, null, 3, 3));
        assertEquals("[2, row2, 2]", shapefile2displist.getFields(points, 2).toString());
        // Unlike getFields, the HTML omits the record number and pairs each field name with its
        // value.
        assertEquals("<html><body><table id=\"griglia\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\">" +
                     "<tr><td>NAME</td><td>row3</td></tr><tr><td>NUM</td><td>3</td></tr></table></body></html>",
                     shapefile2displist.getInfo(points, 3));
    }

    @Test
    public void listsEveryShape() throws Exception
    {
        // the second ring is counter-clockwise, so the exporter stores it reversed
        String polygons = shapefiles.export(spatialObject(5, new int[] {5, 4},
                0,0, 0,3, 3,3, 3,0, 0,0,  5,5, 6,5, 5,6, 5,5));
        // Box 0,0,6,6, type 3, two sub-parts at offsets 0 and 5, 9 points. The second ring is
        // stored as 5,5 5,6 6,5 5,5. The entity ends with an empty value, then record number 1.
        assertEquals(HEADER + "#0.0|#0.0|#6.0|#6.0|&3|&2|&0|&5|&9|#0.0|#0.0|#0.0|#3.0|#3.0|#3.0|#3.0|#0.0|#0.0|#0.0|" +
                     "#5.0|#5.0|#5.0|#6.0|#6.0|#5.0|#5.0|#5.0||1|*|", displist(polygons, 0, 0, 0, 0, null));
        String lines = shapefiles.export(spatialObject(3, new int[] {2, 3}, 0,0, 1,1, 5,5, 6,5, 7,7));
        assertEquals(HEADER + "#0.0|#0.0|#7.0|#7.0|&2|&2|&0|&2|&5|#0.0|#0.0|#1.0|#1.0|#5.0|#5.0|#6.0|#5.0|#7.0|#7.0||1|*|",
                     displist(lines, 0, 0, 0, 0, null));
        String points = shapefiles.export(spatialObject(1, null, 1, 2), spatialObject(1, null, 3, 4));
        // Each point is its own entity of type 1, with one sub-part at 0 and one point.
        assertEquals(HEADER + "#1.0|#2.0|#1.0|#2.0|&1|&1|&0|&1|#1.0|#2.0||1|*|" +
                     "#3.0|#4.0|#3.0|#4.0|&1|&1|&0|&1|#3.0|#4.0||2|*|", displist(points, 0, 0, 0, 0, null));
        String multipoints = shapefiles.export(spatialObject(8, null, 1, 2, 3, 4));
        assertEquals(HEADER + "#1.0|#2.0|#3.0|#4.0|&1|&1|&0|&2|#1.0|#2.0|#3.0|#4.0||1|*|",
                     displist(multipoints, 0, 0, 0, 0, null));
    }

    @Test
    public void filtersByBoxAndAttribute() throws Exception
    {
        String points = shapefiles.export(spatialObject(1, null, 1, 1), spatialObject(1, null, 5, 5),
                                          spatialObject(1, null, 9, 9));
        // the box touches the second point
        assertEquals("[1, 2]", records(displist(points, 0, 0, 5, 5, null)));
        // An all-zero box means no spatial filter, as the later calls show. A box that only
        // touches a point, as 0,0,5,5 does, still keeps it.
        assertEquals("[3]", records(displist(points, 6, 6, 10, 10, null)));
        // Field names and values match without regard to case, and the leading blank in " 2" still
        // matches.
        assertEquals("[2]", records(displist(points, 0, 0, 0, 0, "num|EQUAL| 2")));
        assertEquals("[3]", records(displist(points, 0, 0, 0, 0, "NAME|EQUAL|Row3")));
        assertEquals("[1, 2, 3]", records(displist(points, 0, 0, 0, 0, "NAME|STARTS|row")));
        assertEquals("[2]", records(displist(points, 0, 0, 0, 0, "NAME|CONTAINS|OW2")));
        // LIKE finds nothing for "row", unlike STARTS.
        assertEquals("[]", records(displist(points, 0, 0, 0, 0, "NAME|LIKE|row")));
        // Box and condition combine: STARTS keeps all three, and the box 2,2,6,6 keeps only point
        // 2.
        assertEquals("[2]", records(displist(points, 2, 2, 6, 6, "NAME|STARTS|row")));
        // a blank NUM in the first row: after the 97-byte header, its deletion flag and NAME (C 20)
        RandomAccessFile dbf = new RandomAccessFile(points + ".dbf", "rw");
        // The 97-byte header is 32 bytes plus 32 per field (NAME, NUM) plus a terminator. The 17
        // blanks fill the N17 width of NUM.
        dbf.seek(97 + 1 + 20);
        dbf.write("                 ".getBytes());
        dbf.close();
        // A blank number does not equal 2 and raises no error.
        assertEquals("[2]", records(displist(points, 0, 0, 0, 0, "num|EQUAL| 2")));
    }

    @Test
    public void writesToAPipe() throws Exception
    {
        String points = shapefiles.export(spatialObject(1, null, 1, 2));
        // The 65536-byte buffer must hold the whole list, since this thread only reads after
        // getDisplist returns.
        PipedInputStream in = new PipedInputStream(1 << 16);
        PipedOutputStream pos = new PipedOutputStream(in);
        // With a stream, the list goes there and the returned array is empty.
        assertEquals(0, getDisplist(points, pos, 0, 0, 0, 0, null).length);
        pos.close();
        ByteArrayOutputStream piped = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read())
            piped.write(b);
        assertEquals(displist(points, 0, 0, 0, 0, null), piped.toString());
    }

    private static String displist(String source, double xmin, double ymin, double xmax, double ymax,
                                   String whereCond) throws Exception
    {
        return new String(getDisplist(source, null, xmin, ymin, xmax, ymax, whereCond));
    }

    /**
     * The record numbers of the entities, the last value of each.
     */
    private static String records(String displist)
    {
        // The header itself ends in "|*|". An empty result splits to one empty entity, which stops
        // the loop and gives "[]".
        String[] entities = displist.substring(HEADER.length()).split("\\|\\*\\|");
        StringBuffer recnos = new StringBuffer("[");
        for (int i=0; i<entities.length && !entities[i].isEmpty(); i++)
            recnos.append(i > 0 ? ", " : "").append(entities[i].substring(entities[i].lastIndexOf('|') + 1));
        return recnos.append("]").toString();
    }
}

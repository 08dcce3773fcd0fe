// Stand-in for GeoTools' ShapefileWriter; h2drivers' header and shape handlers write the bytes.
package org.geotools.data.shapefile.shp;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.h2gis.drivers.utility.WriteBufferManager;

public class ShapefileWriter
{
    private final FileChannel shpChannel;
    private final FileChannel shxChannel;
    /**
     * Record buffers; a buffer is flushed only once, so writeHeaders starts new ones.
     */
    private WriteBufferManager shapeBuffer = null;
    private WriteBufferManager indexBuffer = null;
    private ShapeType type = null;
    private org.h2gis.drivers.shp.internal.ShapeHandler handler = null;
    private int recordNumber = 0;
    /**
     * Where the next record starts in the .shp, in 16-bit words.
     */
    private int offset = 50;

    public ShapefileWriter(FileChannel shp, FileChannel shx)
    {
        shpChannel = shp;
        shxChannel = shx;
    }

    /**
     * Writes the 100-byte headers of the .shp and the .shx with the values passed, over any
     * written before; the records after them stay. The records that follow are of this type.
     */
    public void writeHeaders(Envelope bounds, ShapeType type, int numberOfRecords, int fileLengthInBytes)
    throws IOException
    {
        this.type = type;
        handler = type.type.getShapeHandler();
        flush();
        long shpEnd = Math.max(100, shpChannel.position());
        long shxEnd = Math.max(100, shxChannel.position());
        shpChannel.position(0);
        shxChannel.position(0);
        shapeBuffer = new WriteBufferManager(shpChannel);
        indexBuffer = new WriteBufferManager(shxChannel);
        org.h2gis.drivers.shp.internal.ShapefileHeader header = new org.h2gis.drivers.shp.internal.ShapefileHeader();
        header.write(shapeBuffer, type.type, numberOfRecords, fileLengthInBytes / 2,
                     bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
        header.write(indexBuffer, type.type, numberOfRecords, 50 + 4 * numberOfRecords,
                     bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
        flush();
        shpChannel.position(shpEnd);
        shxChannel.position(shxEnd);
        shapeBuffer = new WriteBufferManager(shpChannel);
        indexBuffer = new WriteBufferManager(shxChannel);
    }

    /**
     * Appends one record to the .shp and its entry to the .shx.
     */
    public void writeGeometry(Geometry geometry) throws IOException
    {
        int length = handler.getLength(geometry) / 2;
        shapeBuffer.order(ByteOrder.BIG_ENDIAN);
        shapeBuffer.putInt(++recordNumber);
        shapeBuffer.putInt(length);
        shapeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        shapeBuffer.putInt(type.type.id);
        handler.write(shapeBuffer, geometry);
        indexBuffer.order(ByteOrder.BIG_ENDIAN);
        indexBuffer.putInt(offset);
        indexBuffer.putInt(length);
        offset += length + 4;
    }

    public void close() throws IOException
    {
        flush();
        shpChannel.close();
        shxChannel.close();
    }

    private void flush() throws IOException
    {
        if (shapeBuffer != null)
        {
            shapeBuffer.flush();
            indexBuffer.flush();
        }
    }
}

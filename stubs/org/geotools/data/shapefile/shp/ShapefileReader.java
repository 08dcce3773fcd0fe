// Stand-in for GeoTools' ShapefileReader: walks the records, h2drivers' ShapefileReader reads each shape.
package org.geotools.data.shapefile.shp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class ShapefileReader
{
    private final org.h2gis.drivers.shp.internal.ShapefileReader reader;
    private final FileChannel channel;
    private final ShapefileHeader header;
    /**
     * Where the next record starts, in bytes; the first one follows the 100-byte header.
     */
    private long position = 100;

    public ShapefileReader(FileChannel channel) throws IOException
    {
        this.channel = channel;
        reader = new org.h2gis.drivers.shp.internal.ShapefileReader(channel);
        header = new ShapefileHeader(reader.getHeader());
    }

    public ShapefileHeader getHeader()
    {
        return header;
    }

    public boolean hasNext()
    {
        return position < header.getFileLength();
    }

    /**
     * The next record with its box, or null when there is none.
     */
    public Record nextRecord() throws IOException
    {
        if (!hasNext())
            return null;
        ByteBuffer buffer = ByteBuffer.allocate(44);
        channel.read(buffer, position);
        buffer.flip();
        Record record = new Record((int)position);
        // record number and content length in 16-bit words, big-endian; then the content
        position += 8 + 2L * buffer.getInt(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int type = buffer.getInt(8);
        if (type == 1)
        {
            record.minX = record.maxX = buffer.getDouble(12);
            record.minY = record.maxY = buffer.getDouble(20);
        }
        else if (type != 0)
        {
            record.minX = buffer.getDouble(12);
            record.minY = buffer.getDouble(20);
            record.maxX = buffer.getDouble(28);
            record.maxY = buffer.getDouble(36);
        }
        return record;
    }

    public class Record
    {
        public double minX, minY, maxX, maxY;
        private final int offset;

        Record(int offset)
        {
            this.offset = offset;
        }

        /**
         * The record's JTS geometry.
         */
        public Object shape() throws IOException
        {
            return reader.geomAt(offset);
        }
    }
}

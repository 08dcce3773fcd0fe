// Stand-in for GeoTools' DbaseFileReader, over h2drivers' DbaseFileReader.
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbaseFileReader
{
    private final org.h2gis.drivers.dbf.internal.DbaseFileReader reader;
    private final DbaseFileHeader header;
    /**
     * The 0-based row that readRow reads next.
     */
    private int row = 0;

    public DbaseFileReader(FileChannel channel) throws IOException
    {
        reader = new org.h2gis.drivers.dbf.internal.DbaseFileReader(channel, null);
        header = new DbaseFileHeader(reader.getHeader());
    }

    public DbaseFileHeader getHeader()
    {
        return header;
    }

    public boolean hasNext()
    {
        return row < reader.getRecordCount();
    }

    public void skip()
    {
        row++;
    }

    public Row readRow()
    {
        return new Row(row++);
    }

    public void close() throws IOException
    {
        reader.close();
    }

    public class Row
    {
        private final int row;

        Row(int row)
        {
            this.row = row;
        }

        /**
         * This Row reads by its own index, so it stays valid after later readRow calls, whereas
         * GeoTools reads the reader's current record.
         */
        public Object read(int field) throws IOException
        {
            return reader.getFieldValue(row, field);
        }
    }
}

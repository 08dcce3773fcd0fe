// Stand-in for GeoTools' DbaseFileWriter, over h2drivers' DbaseFileWriter.
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import org.h2gis.drivers.dbf.internal.DbaseFileException;

public class DbaseFileWriter
{
    private final org.h2gis.drivers.dbf.internal.DbaseFileWriter writer;

    /**
     * Writes the header, then each row as it comes.
     */
    public DbaseFileWriter(DbaseFileHeader header, WritableByteChannel channel) throws IOException
    {
        writer = new org.h2gis.drivers.dbf.internal.DbaseFileWriter(header.header, channel);
    }

    public void write(Object[] values) throws IOException
    {
        try
        {
            writer.write(values);
        }
        catch (DbaseFileException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() throws IOException
    {
        writer.close();
    }
}

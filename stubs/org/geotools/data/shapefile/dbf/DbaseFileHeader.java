// Stand-in for GeoTools' DbaseFileHeader, over h2drivers' DbaseFileHeader.
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import org.h2gis.drivers.dbf.internal.DbaseFileException;

public class DbaseFileHeader
{
    final org.h2gis.drivers.dbf.internal.DbaseFileHeader header;

    public DbaseFileHeader()
    {
        this(new org.h2gis.drivers.dbf.internal.DbaseFileHeader());
    }

    DbaseFileHeader(org.h2gis.drivers.dbf.internal.DbaseFileHeader header)
    {
        this.header = header;
    }

    public void setNumRecords(int records)
    {
        header.setNumRecords(records);
    }

    public void addColumn(String name, char type, int length, int decimals) throws IOException
    {
        try
        {
            header.addColumn(name, type, length, decimals);
        }
        catch (DbaseFileException e)
        {
            // A rejected column comes out here as a plain IOException, whereas GeoTools throws its
            // own DbaseFileException, a subclass of IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the header at the channel's current position.
     */
    public void writeHeader(WritableByteChannel channel) throws IOException
    {
        header.writeHeader(channel);
    }

    public int getNumFields()
    {
        return header.getNumFields();
    }

    public String getFieldName(int field)
    {
        return header.getFieldName(field);
    }

    public char getFieldType(int field)
    {
        return header.getFieldType(field);
    }
}

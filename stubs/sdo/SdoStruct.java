// Stand-in for an Oracle SDO_GEOMETRY or SDO_POINT_TYPE value as Oracle's JDBC driver returns it.
package sdo;

import java.io.Serializable;
import java.sql.Struct;
import java.util.Map;

/**
 * Serializable, so that an H2 column of type OTHER stores it and getObject gives it back. An
 * SDO_GEOMETRY holds SDO_GTYPE, SDO_SRID, SDO_POINT (an SDO_POINT_TYPE of x, y, z, or null),
 * SDO_ELEM_INFO and SDO_ORDINATES, the arrays as plain Java arrays.
 */
public class SdoStruct implements Struct, Serializable
{
    private final String typeName;
    private final Object[] attributes;

    public SdoStruct(String typeName, Object[] attributes)
    {
        this.typeName = typeName;
        this.attributes = attributes;
    }

    public String getSQLTypeName()
    {
        return typeName;
    }

    public Object[] getAttributes()
    {
        return attributes;
    }

    /**
     * Ignores the type map that JDBC applies to attributes.
     */
    public Object[] getAttributes(Map<String, Class<?>> map)
    {
        return attributes;
    }
}

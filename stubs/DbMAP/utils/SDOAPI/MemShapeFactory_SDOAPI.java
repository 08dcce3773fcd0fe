// Stand-in for DbMAP's SDO_GEOMETRY factory through Oracle's SDO API; decodes as MemShapeFactory does.
package DbMAP.utils.SDOAPI;

import DbMAP.utils.MemShapeFactory;

import java.sql.Connection;

public class MemShapeFactory_SDOAPI extends MemShapeFactory
{
    /**
     * The connection is where Oracle's API reads struct descriptors; the values decode without it.
     */
    public MemShapeFactory_SDOAPI(Connection conn)
    {
    }
}

// Stand-in for DbMAP's interface to a spatial database's geometry columns.
package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface SpatialDatabaseInterface
{
    /**
     * The current row's shape, or null where the column is NULL.
     */
    public MemShape getRecordMemShape(ResultSet rset, String geometryColumn) throws SQLException;
}

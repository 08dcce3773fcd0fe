// Stand-in for DbMAP's spatial database configuration.
package DbMAP.db;

public interface spatialDbConfiguration
{
    /**
     * 0 and 1: Oracle SDO geometries; 2: binary spatial objects; others as SpatialDatabaseTypes
     * serves them.
     */
    public int getSpatialDatabaseType();

    public boolean getUseSdoVIS();
}

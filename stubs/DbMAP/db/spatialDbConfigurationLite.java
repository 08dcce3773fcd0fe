// Stand-in for DbMAP's fixed spatial database configuration.
package DbMAP.db;

public class spatialDbConfigurationLite implements spatialDbConfiguration
{
    private int type;
    private boolean useSdoVIS;

    public spatialDbConfigurationLite(int type, boolean useSdoVIS)
    {
        this.type = type;
        this.useSdoVIS = useSdoVIS;
    }

    public int getSpatialDatabaseType()
    {
        return type;
    }

    public boolean getUseSdoVIS()
    {
        return useSdoVIS;
    }
}

package dorlavex;

/**
 * Thrown by the {@link exporter} class constructor 
 * when the field (probably the geometry field) is not present
 * into the metadata passed as parameter.
 *
 */
public class exporterFieldNotFoundException extends Exception
{
    /**
     * Package-private, so only classes in this package can throw it.
     */
    exporterFieldNotFoundException(String aMessage)
    {
        super(aMessage);
    }
}

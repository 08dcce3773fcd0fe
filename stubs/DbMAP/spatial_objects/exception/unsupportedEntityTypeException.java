// Stand-in for DbMAP's exception for entity types it can't convert.
package DbMAP.spatial_objects.exception;

public class unsupportedEntityTypeException extends Exception
{
    public unsupportedEntityTypeException(String message)
    {
        super(message);
    }
}

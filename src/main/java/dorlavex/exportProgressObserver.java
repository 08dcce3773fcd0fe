/*
 * Asked with each upcoming record number; returning false skips adding that record.
 */
package dorlavex;

public interface exportProgressObserver 
{
    public boolean addingRecord(long currentRecordNumber);
}

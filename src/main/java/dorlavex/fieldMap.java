/*
 * Pairs a source column with its DBF field name and numeric flag; the exporter reads values by
 * source and uses alreadyDefined to avoid name clashes.
 */
package dorlavex;

import java.util.Vector;

class fieldMap
{
    protected fieldMap(String sourceField, String destField, boolean isNumeric)
    {
        source = sourceField;
        dest = destField;
        numeric = isNumeric;
    }
    
    protected static boolean alreadyDefined(String destField, Vector map)
    {
        for (int i=0;i<map.size();i++)
        {
            fieldMap fm = (fieldMap)map.elementAt(i);
            // Exact, case-sensitive match; the exporter passes upper-cased names.
            if (fm.dest.equals(destField))
                return true;
        }
        return false;
    }
    protected String source;
    protected String dest;
    protected boolean numeric;
}

// Stand-in for DbMAP's SDO_GEOMETRY factory through the VIS; decodes as MemShapeFactory does.
package DbMAP.utils.SDOVIS;

import DbMAP.utils.MemShapeFactory;

public class MemShapeFactory_SDOVIS extends MemShapeFactory
{
}

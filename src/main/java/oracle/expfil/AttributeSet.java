package oracle.expfil;

import java.util.Hashtable;

/**
 * The attributes of one index or attribute set by name, with the statistics counted while its
 * expressions are parsed.
 */
public class AttributeSet
{
  public Hashtable attrTable = new Hashtable();
  public int       attrCount = 0;   // predicate table column pairs

  /* expression set statistics */
  public int       statsNumExp = 0;
  public float     statsNumPreds = 0;
  public int       statsSprPred = 0;
  public int       statsSprExp = 0;

  public Attribute getAttribute(String attrName)
  {
    return (Attribute)attrTable.get(attrName);
  }

  public void addAttribute(Attribute attr)
  {
    attrTable.put(attr.attrName, attr);
    attrCount++;
  }

  public int getCount()
  {
    return attrCount;
  }
}

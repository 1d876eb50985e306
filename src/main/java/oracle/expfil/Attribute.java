/*
 * Holds what is known about one attribute of an expression set: its id, up to five extra ids for
 * repeated registrations, an optional XPath tag set, a type code derived from a SQL type name,
 * flag bits, and a table of supported comparison operators. Only the first constructor parses an
 * operator list into that table. setSpatialTolerance relies on setType having run first, since it
 * keeps the value only for the spatial type.
 */
package oracle.expfil;

import oracle.expfil.exceptions.UnrecoverableError;

public class Attribute {

  public int                    attrId;
  /**
   * Only slots 0 to 4 of duplAttrIds can take ids; setDuplicateAttr throws before writing slot 5,
   * so that last slot stays zero and ends its scan for a free slot.
   */
  public static final int  MAX_DUPL_ATTRS = 5;
  public int[]             duplAttrIds;  // allow for attrs appearing
  public XPathTagSet       xptagSet;     // Array of xpaths for an attr
  String                attrName;

  public int    attrType;
  public static final  int TYPE_INTEGER = 1;
  public static final  int TYPE_STRING = 2;
  public static final int TYPE_DATE = 3;
  public static final int TYPE_XML =  4;
  public static final int TYPE_SPATIAL = 5;
  public static final int TYPE_OTHER = 9;
  /**
   * Bit set built from ATTRF_STORED and ATTRF_INDEXED; setFlag can add bits, but nothing here
   * clears them.
   */
  private int              attrFlag;
  final static int        ATTRF_STORED = 0x1;
  final static int        ATTRF_INDEXED = 0x2;

  /**
   * Indexed by the OP_ codes; its length of OP_SDOWID + 4 = 16 covers every code from 0 to 12. The
   * list parser never sets OP_UNINIT or OP_SDOWID.
   */
  public boolean[]              commOper;

  public static final int       OP_UNINIT = 0;
  public static final int       OP_EQUAL = 1;
  public static final int       OP_LESST = 2;
  public static final int       OP_GREAT = 3;
  public static final int       OP_LESSEQ = 4;
  public static final int       OP_GREATEQ = 5;
  public static final int       OP_NOTEQ = 6;
  public static final int       OP_ISNULL = 7;
  public static final int       OP_ISNNULL = 8;
  public static final int       OP_BETWEEN = 9;
  public static final int       OP_NVL = 10;
  public static final int       OP_LIKE = 11;
  public static final int       OP_SDOWID = 12;

  private double                spatialTolerance = 0;

  public Attribute(String attrSExp, int id, String type, String attrOpers)
  {
    int pos = 0;
    String cOper;
    String aoPoint = attrOpers;

    attrId = id;
    attrName = attrSExp;
    commOper = new boolean[OP_SDOWID + 4];
    xptagSet = null;
    duplAttrIds = new int[MAX_DUPL_ATTRS + 1];
    for (int i = 0; i < duplAttrIds.length; i++)
    {
      duplAttrIds[i] = 0;
    }

    for ( int i = 0; i < commOper.length; i++)
      commOper[i] = false;

    /* store data type for attr */
    setType(type);


    // Splits the list at each comma and trims each piece. For "=, like" the first pass takes "="
    // and leaves " like"; the second pass finds no comma and ends the loop. A null list leaves
    // every operator false, and any piece that matches no branch below is ignored. A list that
    // starts with a comma gives pos 0, so the whole remainder becomes one unmatched piece.
    while (aoPoint != null)
    { 
      pos = aoPoint.indexOf(',');
      if (pos > 0)
      {
        cOper = aoPoint.substring(0, pos).trim();
        aoPoint = aoPoint.substring(pos + 1);
      }
      else
      {
        cOper = aoPoint.trim();
        aoPoint = null;
      }

     /* set ind for comm oper supported */
     if (cOper.equalsIgnoreCase("all"))
     {
       // Keywords are compared ignoring case and symbols are compared exactly; "all" sets codes 1
       // to 8 but not BETWEEN, NVL or LIKE.
       commOper[OP_EQUAL] = true;
       commOper[OP_LESST] = true;
       commOper[OP_GREAT] = true;
       commOper[OP_LESSEQ] = true;
       commOper[OP_GREATEQ] = true;
       commOper[OP_NOTEQ] = true;
       commOper[OP_ISNULL] = true;
       commOper[OP_ISNNULL] = true;
     }
     else if (cOper.equalsIgnoreCase("between"))
     {
         // "between" also marks >= and <=, and ">=" in turn marks BETWEEN.
         commOper[OP_BETWEEN] = true;
         commOper[OP_GREATEQ] = true;
         commOper[OP_LESSEQ] = true;
     }
     else if (cOper.equals("="))
       commOper[OP_EQUAL] = true;
     else if (cOper.equals("<"))
       commOper[OP_LESST] = true;
     else if (cOper.equals(">"))
       commOper[OP_GREAT] = true;
     else if (cOper.equals("<="))
       commOper[OP_LESSEQ] = true;
     else if (cOper.equals(">="))
     {
       commOper[OP_GREATEQ] = true;
       commOper[OP_BETWEEN] = true;
     }
     else if (cOper.equals("!=") || cOper.equals("<>") || cOper.equals("^="))
       commOper[OP_NOTEQ] = true;
     else if (cOper.equalsIgnoreCase("is null"))
       commOper[OP_ISNULL] = true;
     else if (cOper.equalsIgnoreCase("is not null"))
       commOper[OP_ISNNULL] = true;
     else if (cOper.equalsIgnoreCase("nvl"))
       commOper[OP_NVL] = true;
     else if (cOper.equalsIgnoreCase("like"))  
       commOper[OP_LIKE] = true;
    }
  }

  public Attribute(String name, int flags)
  {
    attrName = name;
    attrFlag = flags;

    commOper = new boolean[OP_SDOWID + 4];
  }

  /**
   * A null type leaves attrType at 0, which matches no TYPE_ constant; this constructor allocates
   * neither the operator table nor the duplicate-id array.
   */
  public Attribute(String name, String type)
  {
    attrName = name;
    if (type != null)
      setType(type);
  }

  /**
   * Matches by prefix on the upper-cased name: "varchar2(30)" and "CHAR(1)" give TYPE_STRING,
   * "NUMBER(10,2)" and "INTEGER" give TYPE_INTEGER, and anything unlisted, such as "_TEXT_", gives
   * TYPE_OTHER.
   */
  private void setType(String type)
  {
     if (type.toUpperCase().startsWith("VARCHAR") ||
         type.toUpperCase().startsWith("CHAR"))
       attrType = TYPE_STRING;
     else if (type.toUpperCase().startsWith("NUMBER") || 
              type.toUpperCase().startsWith("INT"))
       attrType = TYPE_INTEGER;
     else if (type.toUpperCase().startsWith("DATE"))
       attrType = TYPE_DATE;
     else if (type.toUpperCase().startsWith("_XML_")) 
       attrType = TYPE_XML;
     else if (type.toUpperCase().startsWith("SDO_GEOMETRY")) 
       attrType = TYPE_SPATIAL;
     else
       attrType = TYPE_OTHER;

  }

  public void setSpatialTolerance(double tol)
  {
     if ( attrType == TYPE_SPATIAL )
       spatialTolerance = tol;
  }

  public double getSpatialTolerance()
  {
     return spatialTolerance; 
  }
  public void setDuplicateAttr(int duplId)
  {
    int iter;
    // Finds the first zero slot, so an id of 0 cannot be told apart from an empty slot. With ids
    // already in slots 0 to 4, iter reaches 5 and the call throws.
    for (iter = 0; duplAttrIds[iter] != 0; iter++);
    if (iter >= MAX_DUPL_ATTRS)
      throw new UnrecoverableError("Too many instances of attribute -" +
                                   attrName);
    duplAttrIds[iter] = duplId;
  }

  public void setFlag(int flag)
  {
    attrFlag |= flag;
  }

  public int getFlags()
  {
    return attrFlag;
  }

  public boolean isFlagSet(int flag)
  {
    // True when any bit of flag is set, so isFlagSet(ATTRF_STORED | ATTRF_INDEXED) holds if either
    // bit is set.
    return (attrFlag & flag) > 0;

  }
}

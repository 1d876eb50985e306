/*
 * Static entry points that load expression filter metadata over the default in-session connection
 * and pass it to scanning classes. maintainEFIndex reads the index's predicate table, expression
 * table and column. It builds an AttributeSet from the scalar attributes and from the XML
 * attributes with their XPath tags, then hands it, with the optional rowid and expression, to
 * PopulatePredtab; createEFIndex is the same call with both of those null. getExpsetStats builds a
 * set of AttributeWStats for the supported scalar types and runs CollectStats. A SQLException
 * comes back as its message text rather than being thrown.
 */
package oracle.expfil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExpfilIndex {

  public static final boolean DEBUG = false;
  public static final String connStr =
     "jdbc:oracle:thin:@(description=" +
     "(address=(host=dbhost.example)(protocol=tcp)(port=1521))" +
     "(connect_data=(sid=rlm5)))";

  public ExpfilIndex()
  {
  }

  public static String createEFIndex(String usrName, String idxName)
  {
    return maintainEFIndex(usrName, idxName, null, null);
  }

  public static String maintainEFIndex(
                  String usrName, String idxName, String rowid,
                  String expression)
  {

    Connection conn = null;
    PreparedStatement stat = null;
    ResultSet rSet = null;
    String idxpredtab = null;
    String idxexptab = null;
    String idxexpcol = null;
    String error = null;
    Attribute attr;

    AttributeSet aSet = new AttributeSet();

    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      /* determine if privilages exists */
      stat = conn.prepareStatement
                    (" select predicate_table, expression_table, " +
                     "expression_column," +
                     " sys_context('USERENV','CURRENT_USER') as curruser" +
                     " from " +
                     " exfsys.all_expfil_indexes where owner = :1 and "+
                     "index_name = :2");

      stat.setString(1, usrName);
      stat.setString(2, idxName);
      rSet = stat.executeQuery();

      // Reads only the first row for this owner and index name.
      rSet.next();
      idxpredtab = rSet.getString("PREDICATE_TABLE");
      idxexptab = rSet.getString("EXPRESSION_TABLE");
      idxexpcol = rSet.getString("EXPRESSION_COLUMN");
      // The owner check applies only when no rowid is given. The session user must equal usrName
      // exactly; otherwise "Invalid Operation" is returned before anything is loaded.
      if (rowid == null &&
          !rSet.getString("CURRUSER").equals(usrName))
      {
        rSet.close();
        stat.close();
        conn.close();
        return "Invalid Operation";
      }

      rSet.close();
      stat.close();

      // Rows come in attribute_id order, so the first row for a subexpression creates the
      // Attribute with the lowest id. A CONTAINS operator list turns the type into _TEXT_, which
      // setType maps to TYPE_OTHER.
      stat = conn.prepareStatement
                ("select subexpression, attribute_id, operator_list, "+
                 "decode(operator_list, 'CONTAINS', '_TEXT_', data_type) "+
                 "as data_type, attribute_alias from " +
                 "exfsys.all_expfil_predtab_attributes where  owner = :1 and "+ 
                 "index_name = :2 and xmltype_attr is null order by  " +
                 "attribute_id ");

      stat.setString(1, usrName);
      stat.setString(2, idxName);
      rSet = stat.executeQuery();

      while (rSet.next())
      {
        // Example: a subexpression listed with ids 3 and 7 keeps id 3 and records 7 as
        // duplAttrIds[0]. A sixth duplicate makes setDuplicateAttr throw UnrecoverableError, which
        // is not a SQLException and so passes by the catch below.
        if ((attr = aSet.getAttribute(
                   rSet.getString("SUBEXPRESSION"))) != null)
        {
            /* it may possible that an attribute is indexed in
             * multiple index groups. Record the duplicate id */
            attr.setDuplicateAttr(rSet.getInt("ATTRIBUTE_ID"));
            aSet.attrCount++;    // may not be needed now
        } else {
          attr = new Attribute(rSet.getString("SUBEXPRESSION"),
                               rSet.getInt("ATTRIBUTE_ID"),
                               rSet.getString("DATA_TYPE"), 
                               rSet.getString("OPERATOR_LIST") );
          aSet.addAttribute(attr);

          /* determine and set the tolerance if attr is spatial type */
          if (attr.attrType == Attribute.TYPE_SPATIAL)
          {
           /* no need to close Prev stat or result set */
           PreparedStatement pstat2 = 
              conn.prepareStatement("select sdodim.sdo_tolerance from " +
                          "table(  select diminfo from all_sdo_geom_metadata"+
                          " where owner = :1  and table_name = :2 " +
                          "and column_name = :3) sdodim");
           pstat2.setString(1, usrName);
           pstat2.setString(2, idxpredtab);
           pstat2.setString(3, rSet.getString("ATTRIBUTE_ALIAS") +  "_CT");
           try
           {
             ResultSet tolRset = pstat2.executeQuery();
             tolRset.next();
             attr.setSpatialTolerance(tolRset.getDouble(1));
             tolRset.close();
           }
           finally
           {
             pstat2.close();
           }
          }
        }
      }
      rSet.close();
      stat.close();

      stat = conn.prepareStatement
                ("select xmltype_attr, subexpression, attribute_id, "+
                 "xptag_type, xpfilter_type from "+
                 "exfsys.all_expfil_predtab_attributes " +
                 "where owner = :1 and index_name = :2 and "+
                 "xmltype_attr is not null order  by xmltype_attr ");

      stat.setString(1, usrName);
      stat.setString(2, idxName);
      rSet = stat.executeQuery();

      while (rSet.next())
      {
         // XML attributes are looked up by name, so the first tag row for a name creates an _XML_
         // Attribute with an empty tag set, and later rows add to it. Each tag row adds one to
         // attrCount.
         if ((attr = aSet.getAttribute(
                 rSet.getString("XMLTYPE_ATTR"))) == null )
         {
            attr = new Attribute(rSet.getString("XMLTYPE_ATTR"),
                                 "_XML_");
            aSet.addAttribute(attr);
            aSet.attrCount -- ;  // double increment for single var
            /* allocate tagset */
            attr.xptagSet = new XPathTagSet();
         }
         attr.xptagSet.addTag(
                   new XPathTag(rSet.getString("SUBEXPRESSION"),
                           rSet.getInt("ATTRIBUTE_ID"),
                           rSet.getString("XPTAG_TYPE"),
                           rSet.getString("XPFILTER_TYPE")));
         aSet.attrCount++;
      }
      rSet.close();
      stat.close();
      conn.close();

    } catch (SQLException se)
    {
      try {
       if (stat != null)
         stat.close();
       if (conn != null)
         conn.close(); 
        }
        catch (SQLException sqle){}
       // Any SQL failure returns the driver message and skips PopulatePredtab.
       return se.getMessage();
    }


    // Runs only after all metadata has loaded; its result is returned as the method's result.
    PopulatePredtab pPredtab = new 
         PopulatePredtab(usrName, idxpredtab, idxexptab, idxexpcol, aSet);
    error = pPredtab.startScan(rowid, expression);

    return error;
    
  }
   
  public static String getExpsetStats(String owner, String exptab, 
                             String expcol, String attsetnm)
  {
    Connection conn = null;
    PreparedStatement stat = null;
    ResultSet rSet = null;
    String error = null;

    AttributeSet aSet = new AttributeSet();

    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");

      // Only attributes not marked as table aliases, and of type VARCHAR(n), VARCHAR2(n), INT,
      // INTEGER, NUMBER or DATE, are collected; other types get no statistics row.
      stat = conn.prepareStatement
          ("SELECT attribute, data_type from  ADM_EXPFIL_ATTRIBUTES where " + 
               "owner = :1  and attribute_set_name = :2 and table_alias = 'NO' "
                     + " and (data_type like 'VARCHAR(%)' or "+
                     "data_type like 'VARCHAR2(%)' "+
                     " or data_type = 'INT' or data_type = 'INTEGER' or "+  
                     " data_type = 'NUMBER' or "+
                     "data_type = 'DATE')");
 
        stat.setString(1, owner);
        stat.setString(2, attsetnm);

        rSet = stat.executeQuery();
        while (rSet.next())
        {
           aSet.addAttribute(
               new AttributeWStats(rSet.getString(1), rSet.getString(2)));
        }
        stat.close();
        conn.close();

     } catch (SQLException se)
     {
       try {
       if (stat != null)
         stat.close();
       if (conn != null)
         conn.close(); 
        }
        catch (SQLException sqle){}
       return se.getMessage();
     }

     CollectStats cs = new CollectStats(owner, exptab, 
                                        expcol, attsetnm, aSet);
     // updateDictionary runs only when the scan returned null, so an aborted scan writes nothing.
     error = cs.startScan();
     if (error == null)
     {
         error = cs.updateDictionary();
     }
     return error;
  }

  public static void main(String argv[]) throws SQLException
  {
    // Runs the create path for one fixed owner and index, and drops the returned error text.
    ExpfilIndex.createEFIndex("EXFSDO", "EXPIDX");
  }

}

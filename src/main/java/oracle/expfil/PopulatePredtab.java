/*
 * Fills a predicate table from stored expressions. startScan reads the predicate table's column
 * types, builds a matching INSERT and passes each expression with its rowid to
 * ExpParser.populatePredtab, which performs the per-expression inserts. With a null rowid string
 * it scans the whole expression table; otherwise it handles only the single new expression given.
 */
package oracle.expfil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.ExpParser;

/**  
 * This class gets details about the index and scans thru the expression table and inserts
 * a row for each expression in to the predicate table
 */

public class PopulatePredtab
{    
  String owner;
  String predTab;
  String expTab;
  String expCol;
  AttributeSet aSet ;
  ExpParser expParser;

  public PopulatePredtab(String owner, String predTab, String expTab, String expCol, AttributeSet aSet)
  {
    this.owner = owner;
    this.predTab = predTab;
    this.expTab = expTab;
    this.expCol = expCol;
    this.aSet = aSet;
    expParser = new ExpParser(aSet);
  }

  public String startScan(String ridStr, String newExp)
  {
    Connection  conn = null;
    Statement   stat = null;
    PreparedStatement pstat = null;
    ResultSet   rSet = null;
    int comCount = 0;
    
    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      conn.setAutoCommit(false);
      stat = conn.createStatement();
      
      /* Read the column types of the predicate table */
      rSet = stat.executeQuery(
        "select * from \"" + owner + "\".\"" + predTab + "\" where rownum < 2" );
      // Slot 0 is unused so that indexes match 1-based JDBC columns; with 3 attributes the array
      // has 9 slots covering columns 1 to 8, two per attribute plus two more.
      int[] predTypes = new int[aSet.attrCount*2 + 3];
      
      for(int j=1;j<predTypes.length; j++)
        predTypes[j] = rSet.getMetaData().getColumnType(j);
      
      rSet.close();
      stat.close();
      
      pstat =  conn.prepareStatement(insertStatement());

      // A full scan commits after every 1001 rows, because comCount must exceed 1000, and once
      // more at the end; the single-expression path does not commit here.
      if(ridStr == null)
      {
        stat = conn.createStatement();
        rSet = stat.executeQuery(
          "select rowid, \""+expCol + "\" from \""+owner+"\".\""+expTab+"\"");
      
        while(rSet.next())
        {
          Object rowid = rSet.getObject("ROWID");
          expParser.populatePredtab(rSet.getString(2), pstat, rowid, predTypes);
          if(++comCount > 1000)
          {
            comCount = 0;
            conn.commit();
          }
        }
        conn.commit();
        rSet.close();
        stat.close();
      }
      else
      {
        expParser.populatePredtab(newExp, pstat, ridStr, predTypes);
      }
      pstat.close();
      conn.close();
    }
    catch(SQLException se)
    {
      try
      {
        if(stat !=null) stat.close();
        if(pstat != null) pstat.close();
        if(conn != null) conn.close();
      }
      catch(SQLException sqle){}
      // Any SQLException returns a message after closing resources, and null means success.
      return "Index maintenace aborted " + se.getMessage();
    }
    return null;
  }

  private String insertStatement()
  {
    StringBuffer sb = new StringBuffer();
    int numQuest = 0;

    // The placeholder count is 2 plus 2 per attribute: the first ? is followed by one ,? per step
    // down to 1, so 3 attributes give 8.
    numQuest = 2 + aSet.attrCount*2;
    
    sb.append("insert into \"" + owner + "\".\"" + predTab +"\" values (?");
    for(; numQuest > 1; numQuest--)
      sb.append(",?");
    sb.append(")");
    
    return sb.toString();
  }
  /**
   * Throws UnrecoverableError carrying msg when cond is false.
   */
  private void Assert(boolean cond, String msg)
  {
    if(!cond)
      throw new UnrecoverableError(msg);
  }	    
}

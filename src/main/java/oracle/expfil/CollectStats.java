/*
 * Gathers predicate statistics for one column of stored expressions and writes them to dictionary
 * tables. startScan reads every expression text from the column over the default in-session
 * connection and feeds it to an ExpParser built on the same AttributeSet. updateDictionary then
 * reads the counters held in that set and its AttributeWStats entries, so it must be called after
 * the scan. Both methods return null on success and an error message on a SQLException.
 */
package oracle.expfil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import oracle.expfil.sql.ExpParser;

public class CollectStats {

   private String tabOwner;
   private String expTab;
   private String expCol;
   private String attsetnm;
   private AttributeSet aSet;

   private ExpParser expParser;

   public CollectStats( String tabOwner,
                        String exptab,
                        String expcol,
                        String attsetnm,
                        AttributeSet aSet)
   {
     this.tabOwner = tabOwner;
     expTab = exptab;
     expCol = expcol;
     this.attsetnm = attsetnm;

     this.aSet = aSet;
     expParser = new ExpParser(aSet);
   }

   /* double embedded quotes so the name stays one quoted identifier */
   private static String quoteIdent(String name)
   {
     // A name a"b becomes a""b, which the caller wraps as "a""b" so the database reads it back as
     // a"b. A null name is returned as null and concatenates as the text null.
     return (name == null) ? null : name.replace("\"", "\"\"");
   }
   
   public String startScan()
   {
     Connection conn = null;
     Statement stat = null;
     ResultSet rSet = null;

     try {
       conn = DriverManager.getConnection("jdbc:default:connection:");
       stat=conn.createStatement();
       // Each identifier is double quoted, so owner, table and column must be given in the exact
       // case stored in the dictionary.
       rSet = stat.executeQuery("select \"" + quoteIdent(expCol) + "\" from \"" + 
                                quoteIdent(tabOwner) + "\".\"" +
                                quoteIdent(expTab) + "\"");

       while (rSet.next())
       {
           // Rows are fed one at a time in whatever order the query returns them; a null column
           // value is passed on as null.
           expParser.collectStats(rSet.getString(1));
       }

       rSet.close();
       stat.close();
       conn.close();

     }
     catch (SQLException se)
     {
       try {
       if (stat != null)
         stat.close();
       if (conn != null)
         conn.close(); 
        }
        catch (SQLException sqle){
        }
       return 
           "Statistics collection aborted " + se.getMessage();
     }
     return null;
   }

   public String updateDictionary()
   {
     Connection conn = null;
     PreparedStatement pstat = null;
     float avgNoPred;

    // With no expressions, the count is forced to 1 and the average to 0, so the update below
    // stores one expression instead of dividing by zero.
    if (aSet.statsNumExp > 0 )
      avgNoPred = aSet.statsNumPreds/aSet.statsNumExp;
    else
    {
      aSet.statsNumExp = 1;
      avgNoPred =  0;   // should not happen
    }
    // Caps the average at 100: 250 predicates over 2 expressions gives 125, which is stored as
    // 100.
    avgNoPred = (avgNoPred > 100) ? 100 : avgNoPred;

     try {
       // Each entry is cast to AttributeWStats, so the set must hold only that type, as
       // getExpsetStats builds it.
       Enumeration enumeration = aSet.attrTable.elements();

       AttributeWStats attr;
    
       conn = DriverManager.getConnection("jdbc:default:connection:");
       pstat=conn.prepareStatement
               ("insert into exf$expsetstats ( " +
               " esetowner, esettable, esetcolumn, predlhs, noeqpreds, "+
               "noltpreds,  nogtpreds, nolteqprs, nogteqprs, noneqprs, " +
               "noisnlprs, noisnnlprs,  nobetpreds, nonvlpreds, " + 
               "nolikeprs) values (?,?,?,?,?,?,?,?,?,?" +
               ",?,?,?,?,?)");

       // Writes one exf$expsetstats row per attribute, carrying its eleven per-operator counts.
       while (enumeration.hasMoreElements()) {
          attr = (AttributeWStats) enumeration.nextElement();
          pstat.setString(1, tabOwner);
          pstat.setString(2, expTab);
          pstat.setString(3, expCol);
          pstat.setString(4, attr.attrName);

          pstat.setFloat(5, attr.eq_preds);
          pstat.setFloat(6, attr.lt_preds);
          pstat.setFloat(7, attr.gt_preds);
          pstat.setFloat(8, attr.lte_preds);
          pstat.setFloat(9, attr.gte_preds);
          pstat.setFloat(10, attr.neq_preds);

          pstat.setFloat(11, attr.nul_preds);
          pstat.setFloat(12, attr.nnul_preds);
          pstat.setFloat(13, attr.betw_preds);
          pstat.setFloat(14, attr.nvl_preds);
          pstat.setFloat(15, attr.like_preds);
          pstat.execute();
       }
       pstat.close();

       pstat=conn.prepareStatement(
              "update exf$exprset set exsetlanl = sysdate," +
              " exsetnexp=?, avgprpexp=?, exsetsprp=?" +
              " where exsowner =? and exstabnm =? and exscolnm=?"); 
       pstat.setInt(1, aSet.statsNumExp);
       pstat.setFloat(2, avgNoPred);
       // Example: statsSprPred 2, an average of 3 and statsSprExp 4 give 2 + 3 * 4 = 14 for
       // exsetsprp.
       pstat.setFloat(3, aSet.statsSprPred + avgNoPred*aSet.statsSprExp);
       pstat.setString(4, tabOwner);
       pstat.setString(5, expTab);
       pstat.setString(6, expCol);
       pstat.execute();
       pstat.close();
       conn.close();
     }
     catch (SQLException se)
     {
       try {
       if (pstat != null)
         pstat.close();
       if (conn != null)
         conn.close(); 
        }
        catch (SQLException sqle){
        }
       return 
           "Statistics collection aborted " + se.getMessage();
     }
     return null; 
   }
}

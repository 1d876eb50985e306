/*
 * Parses the text of rule-set clauses (an ORDER BY list and EQUAL specifications) with EFTokenizer
 * and records what it derives in database tables through the default in-session JDBC connection.
 * parseOrderCls loads event attribute names, then prsOrderCls, ordClsPrsAExp and ordClsPrsAFactor
 * rewrite each column reference that starts with such a name into an RLM$EVENT alias, collected in
 * colrefs and inserted as rows. The EQUAL entry points parse element lists through equalList and
 * eqlSubCls, which fill the shared eqlarr with one key per element, and then build sorted hash
 * keys or insert optimisation rows. The static fields eTok, talsAttr, colrefs and eqlarr carry
 * state between these steps, so calls must not interleave. Failures are written to exf$javamsg by
 * insertJavaMessage before raiseError or Assert throws.
 */
package oracle.expfil.rlmgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.ParenMismatch;
import oracle.expfil.exceptions.UnrecoverableError;

public class RLMPropertiesParser {
  public static final boolean DEBUG = false;
  public static final String connStr = "jdbc:oracle:thin:@(description=(address=(host=dbhost.example)(protocol=tcp)(port=1521))(connect_data=(sid=rlm7)))";
  /**
   * Attribute names whose asset name matches the RLM$TAASET_ pattern, reloaded by every
   * parseOrderCls call; ordClsPrsAFactor checks dotted-name parts against it.
   */
  static HashSet talsAttr;
  /**
   * Maps the full rewritten text of a column reference to its ColAlias; prsOrderCls resets it, and
   * its size numbers the next alias.
   */
  static Hashtable colrefs;
  /**
   * Per-element hash-key parts written by equalList at indexes 1 upward; index 0 stays empty, and
   * callers allocate 33 slots, so a list may hold at most 32 elements.
   */
  static String[] eqlarr;
  /**
   * Tokenizer shared by the order-clause parser methods: ttype is the current token, and each
   * method leaves it on the first token it did not consume.
   */
  static EFTokenizer eTok;

  /**
   * Runs parseOrderCls on a sample clause; it needs the default in-session connection to exist.
   */
  public static void main(String[] arg) {
    parseOrderCls("SYS", "SYS", "TEST desc, abcde");
  }

  /**
   * Returns the rewritten ORDER BY text, or null when the clause is blank or no column reference
   * matched an attribute; matched references are inserted into rlm$orderclsals.
   */
  public static String parseOrderCls(String rsetOwner,
                                     String rsetName, String ordrCls) {
    Connection conn = null;
    Statement stat = null;
    PreparedStatement pstat = null;
    ResultSet rSet = null;
    String retval = null;
    Enumeration keys = null;
    // Reset on every call so that names from an earlier rule set cannot match.
    talsAttr = new HashSet();
    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      stat = conn.createStatement();
      pstat = conn.prepareStatement("select prim_attr from rlm$rsprimevents " +
                                    "where rset_owner = :1 and  rset_name = :2 and prim_asetnm like 'RLM$TAASET_%'");
      pstat.setString(1,rsetOwner);
      pstat.setString(2,rsetName);
      rSet = pstat.executeQuery();
      while (rSet.next()) {
        talsAttr.add(rSet.getString(1));
      }
      rSet.close();
      // Only the statements are closed here; conn stays open for the insert that follows the
      // parse.
      pstat.close();
      stat.close();
    } catch (SQLException se) {
      try{
        if(stat != null){
          stat.close();
        }
        if(conn != null){
          conn.close();
        }
      }catch(SQLException sqle){
        return null;
      }
      // raiseError always throws, so nothing below runs after a failed query; at most the first 50
      // characters of the message are passed, e.g. an 80-character message is cut to characters 0
      // to 49.
      raiseError("41621",se.getMessage().substring(0,Math.min(50,se.getMessage().length())));
    }

    // Trims the clause and reads the first token, because every parse method expects eTok to
    // already sit on its first token.
    eTok = new EFTokenizer(ordrCls.trim());
    eTok.nextToken();
    if(eTok.ttype == eTok.TT_EOF) return null;
    // Fills colrefs as a side effect, which the insert loop below reads.
    retval = prsOrderCls();
    try{
      pstat = conn.prepareStatement("insert into rlm$orderclsals " +
                                    "(rset_owner,rset_name, ordrkeypfx, ordrkeyals, ordrkey) " +
                                    "values (:1,:2,:3,:4,:5)");
      // One row per distinct reference; Hashtable enumeration order is unspecified, so rows are
      // not inserted in alias order.
      keys = colrefs.keys();
      while (keys.hasMoreElements()) {
        String colref = (String)keys.nextElement();
        ColAlias ca = (ColAlias)colrefs.get(colref);
        pstat.setString(1,rsetOwner);
        pstat.setString(2,rsetName);
        pstat.setString(3,ca.prefix);
        pstat.setString(4,ca.alias);
        pstat.setString(5,colref);
        pstat.execute();
      }
      pstat.close();
      conn.close();
    }catch (SQLException se) {
      try{
        if(stat != null){
          stat.close();
        }
        if(pstat != null){
          pstat.close();
        }
        if(conn != null){
          conn.close();
        }
      }catch(SQLException sqle){
        return null;
      }
      raiseError("41621",se.getMessage().substring(0,Math.min(50,se.getMessage().length())));
    }
    // The rewritten text is returned only when at least one alias was created.
    if(colrefs.isEmpty()) return null;
    else return retval;
  }

  /**
   * Each item is an expression, an optional ASC or DESC, then a comma or end of input. For "TEST
   * desc, abcde" with TEST not in talsAttr, the result is "TEST desc ,ABCDE": unquoted words are
   * upper-cased and the sort keyword is copied as written, with spaces around it.
   */
  private static String prsOrderCls() {
    StringBuffer newOrdrByCls = new StringBuffer();
    colrefs = new Hashtable();

    while(eTok.ttype != eTok.TT_EOF){
      newOrdrByCls.append(ordClsPrsAExp());
      // Any other word after an expression, such as NULLS, is reported through raiseError.
      if(eTok.ttype == eTok.TT_WORD){
        if(eTok.sval.equalsIgnoreCase("ASC") || eTok.sval.equalsIgnoreCase("DESC")){
          newOrdrByCls.append(" "+eTok.sval+" ");
          eTok.nextToken();
        }
        else raiseError("41621",eTok.ttype == eTok.TT_WORD ? eTok.sval : String.valueOf((char)eTok.ttype));
      }
      if(eTok.ttype == ','){
        newOrdrByCls.append(',');
        eTok.nextToken();
      }
      else{
        // A token that is neither a comma nor end of input, e.g. ')', is reported as the character
        // it stands for.
        if(eTok.ttype != eTok.TT_EOF){
          raiseError("41621",eTok.ttype == eTok.TT_WORD ? eTok.sval : String.valueOf((char)eTok.ttype));
        }
      }
    }
    return newOrdrByCls.toString();
  }

  /**
   * Copies a factor, then any chain of binary operators and factors, with no precedence handling;
   * the text is kept in source order.
   */
  private static String ordClsPrsAExp() {
    boolean done = false;
    StringBuffer sb = new StringBuffer();
    sb.append(ordClsPrsAFactor());
    while (!done) {
      switch (eTok.ttype) {
      // No break: the first bar is appended, the next token must be a second bar, and control
      // falls into the shared branch, which appends that second bar and parses the right operand,
      // so "a||b" becomes "A||B".
      case '|':
        sb.append((char)eTok.ttype);
        Assert(eTok.nextToken() == '|' ,
          " '||' expected for string concatenation");
      case '+' :
      case '-' :
      case '/' :
      case '*' :
        sb.append((char)eTok.ttype);
        eTok.nextToken();
        sb.append(ordClsPrsAFactor());
        break;
      // Any other token ends the expression and is left for the caller.
      default:
        done = true;
      }
    }
    return sb.toString();
  }

  /**
   * Returns the text of one operand. The numeric branch copies one character per token while
   * digits or dots follow, so "3.5" is taken as the tokens '3', '.' and '5'.
   */
  private static String ordClsPrsAFactor() {
    String prefix = "";
    StringBuffer sb = new StringBuffer();

    // deal with unary + or -
    if (eTok.ttype == '-' || eTok.ttype == '+') {
            sb.append((char)eTok.ttype);
            eTok.nextToken();
        }
    // parenthesized sub-expression
    if (eTok.ttype == '(') {
            sb.append((char)eTok.ttype);
            eTok.nextToken();
            sb.append(ordClsPrsAExp());
            // A missing close parenthesis throws ParenMismatch instead of going through
            // raiseError.
            if (eTok.ttype != ')')
                throw new ParenMismatch();
            sb.append((char)eTok.ttype);
            eTok.nextToken();
    } else if (eTok.ttype == '\'') {
        // Quoted literals are copied through getSQLLiteral.
        sb.append(eTok.getSQLLiteral());
            eTok.nextToken();
        } else if ( (eTok.ttype >= '0' && eTok.ttype <= '9') ||
               eTok.ttype == '.') {
        do{
          sb.append((char)eTok.ttype);
          eTok.nextToken();
        }while( (eTok.ttype >= '0' && eTok.ttype <= '9') ||
               eTok.ttype == '.');
    }else if(eTok.ttype == eTok.TT_WORD || eTok.ttype == '"'){
      // column reference or function name
      boolean match = false;
      boolean first = true;
      StringBuffer nameref = new StringBuffer();
      // Reads dotted parts: quoted parts keep their case and quotes, unquoted parts are
      // upper-cased. The prefix comes from the first part that is followed by '.' and is in
      // talsAttr; once one matches, later parts are not checked. With FL in talsAttr, "fl.price"
      // gives nameref FL.PRICE and prefix FL.
      do{
        if (eTok.ttype == '.') {
                    nameref.append((char)eTok.ttype);
          eTok.nextToken();
        }
        if (eTok.ttype == '"' ){
          String ident = eTok.sval;
          nameref.append((char)eTok.ttype);
          nameref.append(eTok.sval);
          nameref.append((char)eTok.ttype);
          eTok.nextToken();
          // The unquoted identifier is the one checked against talsAttr, while the stored prefix
          // keeps the quotes.
          if (first && eTok.ttype == '.' && talsAttr.contains(ident)) {
            prefix = '"' + ident + '"';
            match = true;
            first = false;
          }
          // check for mismatched double quotes ( " )
          if(eTok.ttype == eTok.TT_EOF && eTok.expr.charAt(eTok.expr.length()-1) != '"')
            raiseError("41621"," mismatched \" ");
        }else {
          String ident = eTok.sval.toUpperCase();
          nameref.append(eTok.sval.toUpperCase());
          eTok.nextToken();
          if(first && eTok.ttype == '.' && talsAttr.contains(ident)){
            prefix = ident;
            match = true;
            first = false;
                    }
        }
      }while(eTok.ttype == '.');
      // A matched name followed by '(' is a function call and is copied unchanged rather than
      // aliased.
      if(match && eTok.ttype != '('){
        ColAlias calias;
        // A repeated reference reuses its alias, so "fl.price, fl.price desc" yields one colrefs
        // entry.
        if(colrefs.containsKey(nameref.toString()))
          calias = (ColAlias)colrefs.get(nameref.toString());
        else {
          // The number is the map size before insertion, so the first alias is RLM$OBCOL_0, the
          // second RLM$OBCOL_1.
          calias = new ColAlias(prefix,"RLM$OBCOL_" + colrefs.size());
          colrefs.put(nameref.toString(),calias);
                }
        // The reference is replaced, e.g. by RLM$EVENT.RLM$OBCOL_0.
        sb.append("RLM$EVENT." + calias.alias);
      }else sb.append(nameref.toString());
      // SCAN FOR POSSIBLE ARGUMENT LIST
      if (eTok.ttype == '(') {
        // Each argument is a full expression; an empty list such as F() reaches the empty-factor
        // error below.
        do {
          sb.append((char)eTok.ttype);
          eTok.nextToken();
          sb.append(ordClsPrsAExp());
        } while (eTok.ttype == ',');
        if (eTok.ttype != ')') throw new ParenMismatch();
        sb.append((char)eTok.ttype);
        eTok.nextToken();
                }
    }
    // Nothing consumed means the current token cannot start an operand.
    if(sb.length() == 0){
      raiseError("41621","invalid character -"+String.valueOf((char)eTok.ttype));
    }
    return sb.toString();
  }

  /**
   * Loads a map from event name to position, then parses either parenthesized groups separated by
   * ',' or '|', inserting one rlm$equalspec row per group, or a single list, inserting one row.
   * Only the single-list form returns "OPTIM"; every other path returns null.
   */
  public static String optimizeEqualSpec(String rsetOwner, String rsetName,
    String eqlSpec) {
    Connection conn = null;
    PreparedStatement pstat = null;
    ResultSet rsltSet = null;
    int pecnt = 0;
    Hashtable pemap = new Hashtable();
    String[] currspec = null;
    char septok = ' ';
    boolean isConcatKey = false;
    int  concatCount = 0;
    long currRep = 0;

    try{
      conn = DriverManager.getConnection("jdbc:default:connection:");
      pstat = conn.prepareStatement("select prim_attrpos, prim_attr " +
        "from rlm$rsprimevents where rset_owner = :1 and rset_name = :2");
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      rsltSet = pstat.executeQuery();
      // Positions are stored as strings; pecnt becomes the number of events, and currspec uses
      // indexes 1 to pecnt.
      while (rsltSet.next())
        pemap.put(rsltSet.getString(2),""+rsltSet.getInt(1));
      pecnt = pemap.size();
      pstat.close();
      conn.close();
    }catch(SQLException se){
      try{
        if(pstat != null){
          pstat.close();
        }
        if(conn != null){
          conn.close();
        }
        // A failed lookup returns null without recording any message.
        return null;
      }catch(SQLException sqle){ return null; }
    }
    try{
    // This local tokenizer hides the static eTok for the rest of the method.
    EFTokenizer eTok = new EFTokenizer(eqlSpec.trim());
    eTok.nextToken();
    if (eTok.ttype == eTok.TT_EOF) return null;
    if (eTok.ttype == '(') {
       currspec = new String[pecnt+1];
       int eqlcnt = 0;
       int opcode = 1;
       for (;;) {
         eqlcnt++;
         // The separator read after the previous group is consumed at the top of the next pass.
         if (eTok.ttype == ',' || eTok.ttype == '|' ) eTok.nextToken();
         Assert(eTok.ttype =='(',
           "Invalid EQUAL specification - "+ (char)eTok.ttype);
         eTok.nextToken();
         //initializing results container
         for (int iter = 0; iter <= pecnt; iter++) currspec[iter] = null;
         // -1 means the group cannot be optimised; rows already inserted for earlier groups
         // remain.
         int isopt = parseEqualSpec(eTok, pemap, currspec);
         if(isopt == -1) return null;
         Assert(eTok.ttype ==')',
           "Invalid EQUAL specification - "+ (char)eTok.ttype);
         eTok.nextToken();
         // The separator after the first group fixes septok; if there is only one group, it holds
         // end of input cast to a char.
         if(septok == ' ') septok = (char)eTok.ttype;
         else{
           // Switching from ',' to '|' rewrites existing rows. For "(g1),(g2)|(g3)": g1 is
           // inserted as 1; after g2 the update turns 1 into -101, concatCount becomes 100, and g2
           // is inserted as -2-100 = -102; then concatCount rises to 200 and eqlcnt to 0, so g3 is
           // inserted as -201.
           if(septok == ',' && eTok.ttype == '|' && !isConcatKey){
             // mark the previous entries as part of concat key (-num - 100)
             isConcatKey = true;
             concatKeyUpdate(rsetOwner, rsetName, true);
             concatCount = 100; //counter for opcodeid value
           }
           else if(septok == '|' && eTok.ttype == ',' && !isConcatKey){
             // mark the previous entries as part of concat key (num * 100 - 1)
             isConcatKey = true;
             concatKeyUpdate(rsetOwner, rsetName, false);
             concatCount = eqlcnt*100;
             eqlcnt = 1;
           }
         }
         //process  new eql set
         int iter = 0;
         // A bit mask of the filled positions, where position n sets bit n-1; positions 1 and 3
         // give 1+4 = 5.
         currRep = 0;
         for (iter = 1;iter <= pecnt;iter++)
                {
         if(currspec[iter] != null) currRep += Math.pow(2,iter-1);
                }

         for (iter = 1;opcode == 1 && septok != '|' && iter <= pecnt;iter++)
         if(currspec[iter] == null) break;
         insertEqOptim(rsetOwner, rsetName, septok == '|' || isConcatKey ?
          -eqlcnt-concatCount : eqlcnt-concatCount,
          currRep, currspec);
         // In concatenated mode each '|' starts a new block of one hundred ids, with numbering
         // restarting in the block.
         if (eTok.ttype == '|' && isConcatKey) {
                   concatCount += 100;
                   eqlcnt = 0;
         }
         if (eTok.ttype != ',' && eTok.ttype != '|') break;
       }
       return null;
    }
    else if (eTok.ttype == eTok.TT_WORD || eTok.ttype == '\"') {
      currspec = new String[pecnt+1];
        for (int iter = 0; iter <= pecnt; iter++)
          currspec[iter] = null;
        int isopt = parseEqualSpec(eTok, pemap, currspec);
        if(isopt == -1) return null;
        Assert(eTok.ttype == eTok.TT_EOF,
            "Invalid EQUAL specification - " + (char)eTok.ttype);

        //Update the new EQL OPTIM. table here
      int iter = 0;
      currRep = 0;
      for (iter = 1;iter <= pecnt;iter++)
      if(currspec[iter] != null) currRep += Math.pow(2,iter-1);
        // Opcode 0 marks a list covering every event: with pecnt 3, positions 1 to 3 give 7 =
        // 2^3-1, and any fewer give 1.
        insertEqOptim(rsetOwner, rsetName,
          currRep == (Math.pow(2,pecnt)-1) ? 0 : 1, currRep, currspec);
      return "OPTIM";
    } else
      Assert(false,
      "Invalid EQUAL specification - " + eTok.ttype);
    }catch(Exception excep){
      // Every exception, including an UnrecoverableError from Assert, is recorded as an ERROR
      // message and replaced by a generic UnrecoverableError.
      insertJavaMessage("ERROR",excep.getMessage());
      Assert(false,"Error");
    }
    return null;
  }

  /**
   * Stores each element's attribute in attrLst at its event's position. It returns -1 for a token
   * that is not a name, a second attribute for one event, an unexpected token after an element, or
   * fewer than two elements; otherwise it returns 1.
   */
  protected static int parseEqualSpec(EFTokenizer eTok, Hashtable pemap,
        String[] attrLst) {
        int keycnt=0;
        int evtnum = 0;
        do {
            if(eTok.ttype == ',') eTok.nextToken();
            keycnt++;
            String sval;
            if(eTok.ttype == '"') sval = eTok.sval;
            else if(eTok.ttype == eTok.TT_WORD) sval = eTok.sval.toUpperCase();
            else return -1;
            // An event name missing from pemap passes null to Integer.parseInt, which throws
            // NumberFormatException; optimizeEqualSpec's handler catches it.
            evtnum = Integer.parseInt((String)pemap.get(sval));
            eTok.nextToken();
            Assert(eTok.ttype == '.', "Invalid EQUAL Specification at "+sval);
            eTok.nextToken();
            if(attrLst[evtnum] != null) return -1;
            if(eTok.ttype == '"' ) attrLst[evtnum] = '"'+eTok.sval+'"';
            else if(eTok.ttype == eTok.TT_WORD) attrLst[evtnum] = eTok.sval.toUpperCase();
            else return -1;
            eTok.nextToken();
            if( eTok.ttype !=',' && eTok.ttype !=eTok.TT_EOF && eTok.ttype !=')' )
              return -1;
        } while (eTok.ttype == ',');
        if(keycnt < 2) return -1;
    return 1;
  }

  /**
   * Rewrites opcode_id for all existing rows of the rule set: true maps n to -n-100, false maps n
   * to n*100-1.
   */
  protected static void concatKeyUpdate(String rsetOwner, String rsetName,boolean firstOption) {
    Connection conn = null;
    PreparedStatement pstat = null;
    String updstmt = null;
    if(firstOption)
      updstmt = "update rlm$equalspec set opcode_id = (opcode_id*-1)-100 "+
        "where rset_owner = :1 and rset_name = :2 ";
    else
      updstmt = "update rlm$equalspec set opcode_id = (opcode_id*100)-1 "+
        "where rset_owner = :1 and rset_name = :2 ";

    try{
      conn = DriverManager.getConnection("jdbc:default:connection:");
      pstat = conn.prepareStatement(updstmt);
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      pstat.execute();
      pstat.close();
    }catch(SQLException se){
      try{
        if(pstat != null){
          pstat.close();
        }
        if(conn != null){
          conn.close();
        }
      }catch (SQLException sqle){}
      Assert(false, se.getMessage());
    }
  }

  /**
   * Inserts one row whose equalattrs object gets one bind per position 1 to attrLst.length-1.
   */
  protected static void insertEqOptim(String rsetOwner, String rsetName,
    int opcode, long flg, String[] attrLst) {
    Connection conn = null;
    PreparedStatement pstat = null;
    StringBuffer inscmd = new StringBuffer(
    "insert into rlm$equalspec "+
    "(rset_owner, rset_name, opcode_id,  eqspecflg, equalattrs) "+
    "values (?,?,?,?,rlm$equalattr(");
    // For attrLst of length 4, this adds "?," twice before the closing "?))", giving three
    // placeholders at bind indexes 5 to 7.
    for(int i=1; i < attrLst.length - 1; i++) inscmd.append("?,");
    inscmd.append("?))");
    try{
      conn = DriverManager.getConnection("jdbc:default:connection:");
      pstat = conn.prepareStatement(inscmd.toString());
      pstat.setString(1, rsetOwner);
      pstat.setString(2, rsetName);
      pstat.setInt(3, opcode);
      pstat.setLong(4, flg);
      for(int i=1; i < attrLst.length; i++) pstat.setString(4+i,attrLst[i]);
      pstat.execute();
      pstat.close();
      conn.close();
    }catch(SQLException se){
      try{
        if(pstat != null){
          pstat.close();
        }
        if(conn != null){
          conn.close();
        }
      }catch (SQLException sqle){}
      Assert(false, se.getMessage());
    }
  }

  /**
   * Any exception from parseEqlLst is recorded as an ERROR message, then turned into an
   * UnrecoverableError.
   */
  public static String getPosEqlLst(String eqlcls, String msgEvtHKey) {
    try{
      return parseEqlLst(eqlcls,msgEvtHKey);
    }catch(Exception excep){
      insertJavaMessage("ERROR",excep.getMessage());
      Assert(false,"Error");
    }
    return null;
  }

  /**
   * Builds a condition text of rlm$eqlchk calls, one per list, joined with AND. Elements whose
   * first part is a tag listed after RLM$RCND_NOTBY are left out of the condition but kept in the
   * hash key.
   */
  private static String parseEqlLst(String eqlcls, String msgEvtHKey)
    throws Exception {
    Connection conn = null;
    Statement stat = null;
    ResultSet rSet = null;
    StringBuffer  retval = null;
    HashSet negelms = new HashSet();
        int is_rulelvl = 1;
        char septok = ' ';
        String[] firsteqlarr = null;


    try {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      stat = conn.createStatement();
      rSet = stat.executeQuery("select tagname from exfsys.rlm$parsedcond "+
                                " where peseqpos > "+
                                "(select peseqpos from exfsys.rlm$parsedcond "+
                                " where tagname = 'RLM$RCND_NOTBY')");
      while (rSet.next()) {
        negelms.add(rSet.getString(1));
      }
      rSet.close();
      stat.close();
            // Only a '|' after the first character triggers this check; the count is 0 or 1, and 0
            // makes '|' act as ','.
            if(eqlcls.indexOf('|') > 0){
              stat = conn.createStatement();
              rSet = stat.executeQuery("select count(*) from exfsys.rlm$parsedcond where rownum < 2");
              rSet.next();
              is_rulelvl = rSet.getInt(1);
              rSet.close();
              stat.close();
            }
    } catch (SQLException se) {
      try{
        if(stat != null){
          stat.close();
        }
        if(conn != null){
          conn.close();
        }
      }catch(SQLException sqle){
        return null;
      }
      // Rethrown for getPosEqlLst to record.
      throw se;
    }

    EFTokenizer eTok = new EFTokenizer(eqlcls.trim());
    eTok.nextToken();
    if(eTok.ttype == eTok.TT_EOF) return null;
    retval = new StringBuffer();
    if (eTok.ttype == '(') {
        for (;;) {
                    // Each group gets a fresh eqlarr; the first group's array is kept and restored
                    // below for the hash key.
                    eqlarr = new String[33];
                    if(septok == ',') eTok.nextToken();
          String buf = eqlSubCls(eTok,negelms);
          if (buf != null) {
          // The length test makes the first accepted group skip the leading AND.
          if(retval.length() > 1) retval.append(" AND exfsys.rlm$eqlchk(exfsys.rlm$keyval("+buf+"))=1 ");
          else retval.append(" exfsys.rlm$eqlchk(exfsys.rlm$keyval("+buf+"))=1 ");
               }
          septok = (char)eTok.ttype;
                    if(firsteqlarr == null) firsteqlarr = eqlarr;
                    if(septok == '|' && is_rulelvl == 0) septok = ',';
                    if(septok == ',') continue;
                    break;
        }
        Assert(eTok.ttype == eTok.TT_EOF,
          "Incorrect EQUAL specification with parenthesis");
                eqlarr = firsteqlarr;
    }else {
            eqlarr = new String[33];
      String buf =  equalList(eTok,negelms);
      if (buf != null) retval.append(" exfsys.rlm$eqlchk(exfsys.rlm$keyval("+buf+"))=1 ");
      Assert(eTok.ttype == eTok.TT_EOF, "Incorrect EQUAL specification");
    }
        // add the message event keys and record the sorted hash key
        if(msgEvtHKey != null && msgEvtHKey.length() > 0){
           String prcMsgHKey = msgEvtHKey;
           int iter;
           // Finds the first empty slot after the parsed elements, where message keys are
           // appended.
           for(iter = 1; eqlarr[iter] != null; iter++);
           while(prcMsgHKey != null && prcMsgHKey.length() > 9){
             eqlarr[iter] = prcMsgHKey.substring(9,prcMsgHKey.indexOf("RLM$HKDLM",9));
             prcMsgHKey = prcMsgHKey.substring(prcMsgHKey.indexOf("RLM$HKDLM",9));
             iter++;
           }
           // Sorts slots 1 to iter-1 and joins them with '#': elements B.X and A.Y plus message
           // key C.Z give "A.Y#B.X#C.Z".
           Arrays.sort(eqlarr,1,iter);
      StringBuffer eqlhashkey = new StringBuffer();
           for(int i=1; i <= iter-1;i++){
             if(eqlhashkey.length() > 0) eqlhashkey.append('#'+eqlarr[i]);
             else eqlhashkey.append(eqlarr[i]);
           }
           // The key is passed back as an RLM$EQLHASHKEY row, not as the return value.
           insertJavaMessage("RLM$EQLHASHKEY",eqlhashkey.toString());
        }
    return retval.toString();
  }

    /**
     * Returns a sorted '#'-joined key per group, each including every message key, with groups
     * joined by '+'; with more than one group the count is prefixed, e.g. "2A.X#B.Y+A.Z#B.W".
     */
    public static String getRuleOptEqualHashKey(String eqlcls, String msgEvtHKey) {
        String[] msngEvts = new String[33];
         String prcMsgHKey = msgEvtHKey;
         StringBuffer eqlhashkey = new StringBuffer();
         HashSet dumSet = new HashSet();
        int cnctKey = 0;
        int msgCnt = 0;
         char septok = ' ';

   // Split the msgEvtHKey into a String indexed array for easy processing
   while(prcMsgHKey != null && prcMsgHKey.length() > 9){
      msngEvts[msgCnt] = prcMsgHKey.substring(9,prcMsgHKey.indexOf("RLM$HKDLM",9));
      prcMsgHKey = prcMsgHKey.substring(prcMsgHKey.indexOf("RLM$HKDLM",9));
      msgCnt++;
   }
         eTok = new EFTokenizer(eqlcls.trim());
   eTok.nextToken();
   if(eTok.ttype == eTok.TT_EOF) return null;
   // A leading '(' switches to group parsing; cnctKey then counts groups.
   if (eTok.ttype == '(') cnctKey = 1;

   for (;;) {
      eqlarr = new String[33];
      // each further sub-clause is another part of the concatenated key
      if(septok == ',') { eqlhashkey.append('+'); eTok.nextToken(); cnctKey++;}
      if(cnctKey > 0) eqlSubCls(eTok,dumSet);
      else equalList(eTok,dumSet);
      // add the message event keys

      int iter;
      for(iter = 1; eqlarr[iter] != null; iter++);
            for(int cpidx = 0; cpidx < msgCnt; cpidx++ ){
         eqlarr[iter] = msngEvts[cpidx];
         iter++;
            }
                Arrays.sort(eqlarr,1,iter);
      // Create a sorted key for the rule
            for(int i=1; i <= iter-1;i++){
              if(i>1) eqlhashkey.append('#'+eqlarr[i]);
              else eqlhashkey.append(eqlarr[i]);
            }
            septok = (char)eTok.ttype;
            if(cnctKey > 0 && septok == ',') continue;
      break;
   }
   // Any token left after the last group is recorded and raised as an error.
   if(eTok.ttype != eTok.TT_EOF) {
     insertJavaMessage("ERROR", "Incorrect EQUAL specification");
     Assert(false,  "Incorrect EQUAL specification");
   }
         if(cnctKey > 1) {
        return cnctKey + eqlhashkey.toString();
         }else {
        return eqlhashkey.toString();
         }
    }

  /**
   * Requires the list to be wrapped in parentheses and consumes both.
   */
  private static String eqlSubCls(EFTokenizer eTok, HashSet negelms){
    Assert(eTok.ttype == '(',"Missing left parenthesis in the EQUAL specification");
    eTok.nextToken();
    String buf = equalList(eTok,negelms);
    Assert(eTok.ttype == ')',"Missing right parenthesis in the EQUAL specification");
    eTok.nextToken();
    return buf;
  }

  /**
   * Returns comma-separated element text, or null when fewer than two elements survive the negelms
   * filter, and writes each element's key to eqlarr. For "a.x, \"b\".y" with no negated tags, the
   * text is A.X,"b".Y and the keys are A.X and b.Y.
   */
  private static String equalList(EFTokenizer eTok,HashSet negelms){
    int lstcnt = 0;
    int actcnt = 0;
    //columns list
    StringBuffer retstr = new StringBuffer();
        for(;;){
      if(lstcnt > 0 && eTok.ttype == ',') eTok.nextToken();
      if(eTok.ttype == eTok.TT_WORD || eTok.ttype == '"'){
        boolean first = true;
        boolean skip = false;
        lstcnt++;
        StringBuffer hashkey = new StringBuffer();
        for(;;){
          if (eTok.ttype == '.') {
            // Once the first part is a negated tag, the whole element is left out of the text but
            // still added to its key.
            if(!skip) retstr.append((char)eTok.ttype);
                        hashkey.append((char)eTok.ttype);
            eTok.nextToken();
          }
          if(eTok.ttype == '\"'){
            String ident = eTok.sval;
            hashkey.append(ident);
            if(first) {
              // Only the first part of an element is compared with negelms.
              if(negelms.contains(ident)) skip = true;
              else {
                // A comma is written only between kept elements, so skipped elements leave no
                // empty entry.
                if(actcnt > 0) retstr.append(',');
                actcnt++;
              }
            }
            if(!skip) {
                        retstr.append((char)eTok.ttype);
                        retstr.append(eTok.sval);
                        retstr.append((char)eTok.ttype);
            }
            eTok.nextToken();
            // At end of input the raw expression must end with '"', otherwise the quote was not
            // closed.
            if(eTok.ttype == eTok.TT_EOF){
              Assert( eTok.expr.charAt(eTok.expr.length()-1) == '"',"Improper string termination");
            }
          }
          else {
            String ident = eTok.sval.toUpperCase();
            hashkey.append(ident);
            if(first) {
            if(negelms.contains(ident)) skip = true;
            else{
              if(actcnt > 0) retstr.append(',');
              actcnt++;
            }
            }
            if(!skip) retstr.append(eTok.sval.toUpperCase());
            eTok.nextToken();
          }
          first = false;
          if(eTok.ttype == '.') continue;
          break;
        }
        eqlarr[lstcnt] = hashkey.toString();
      }
      else Assert(false,"Invalid EQUAL specification");
      if (eTok.ttype == ',') continue;
      break;
    }
    // At least two elements are required overall, even when fewer than two are kept.
    Assert(lstcnt > 1,"EQUAL specification should have a minimum of two elements");
    if(actcnt < 2) return null;
    return retstr.toString();
  }

  private static void Assert(boolean cond, String msg) {
    if (!cond) {
      throw new UnrecoverableError(msg);
    }
  }

   public static void raiseError(String errCode){
     raiseError(errCode,null,null);
   }

   public static void raiseError(String errCode,String arg1){
     raiseError(errCode,arg1,null);
   }

   /**
    * The ERRCODE row is written with clean set, so earlier messages are deleted first; arg2 is
    * stored only if arg1 is non-null. The exception always carries the fixed text RLM$ERRCODE.
    */
   public static void raiseError(String errCode,String arg1,String arg2){
     insertJavaMessage("ERRCODE",errCode,true);
     if(arg1 != null){
       insertJavaMessage("ERRCODEARG1",arg1);
       if(arg2 != null){
         insertJavaMessage("ERRCODEARG2",arg2);
       }
     }
     throw new java.lang.RuntimeException("RLM$ERRCODE");
   }

   public static boolean insertJavaMessage(String msgcode, String msg){
     return insertJavaMessage(msgcode, msg, false);
   }

   /**
    * Returns false on any SQL failure without throwing, so callers go on whether the message was
    * stored or not.
    */
   public static boolean insertJavaMessage(String msgcode, String msg, boolean clean){
     Connection conn = null;
     PreparedStatement ps = null;
     Statement stmt = null;
     boolean retcode = true;
     try {
       conn = DriverManager.getConnection("jdbc:default:connection:");
       if(clean){
         stmt = conn.createStatement();
         stmt.execute("delete from exf$javamsg");
         stmt.close();
       }
       ps = conn.prepareStatement("insert into exf$javamsg (code, message) values (?,?) ");
       ps.setString(1,msgcode);
       ps.setString(2,msg);
       ps.execute();
       ps.close();
       conn.close();
     }catch(SQLException se){
       retcode = false;
       try{
         if(ps != null){
           ps.close();
         }
         if(conn != null){
           conn.close();
         }
       }catch(SQLException sqle){}
     }
     return retcode;
   }
  /**
   * Returns "" for blank input, a parenthesized form, or fewer than two kept elements; otherwise
   * the sorted '#'-joined element keys, without message keys.
   */
  public static String getHashKey4EqlCls(String eqlcls) {
        if(eqlcls == null || eqlcls.trim().length() == 0) return "";
        EFTokenizer eTok = new EFTokenizer(eqlcls.trim());
        eTok.nextToken();
        if(eTok.ttype == eTok.TT_EOF) return null;
        if (eTok.ttype == '(') return "";
        eqlarr = new String[33];
        String buf =  equalList(eTok,new HashSet());
    // With an empty negated set, every element is kept, so this holds only when equalList kept
    // fewer than two.
    if(buf == null) return "";
        int iter;
        for(iter = 1; eqlarr[iter] != null; iter++);
    Arrays.sort(eqlarr,1,iter);
        StringBuffer eqlhashkey = new StringBuffer();
        for(int i=1; i <= iter-1;i++){
              if(eqlhashkey.length() > 0) eqlhashkey.append('#'+eqlarr[i]);
              else eqlhashkey.append(eqlarr[i]);
        }
        return eqlhashkey.toString();
  }
}

/*
 * Parses an index parameter string with a hand-written state machine fed by an EFTokenizer, and
 * records the result in dictionary tables over the session's default JDBC connection. parseParams
 * first consumes an optional defaults clause. It then loops over STOREATTRS, INDEXATTRS and
 * PREDSTORAGE clauses, collecting attributes into an AttributeSet or handing the storage text to
 * processStorage. Syntax errors return a message at once. Database failures go into the static
 * error field, which parseParams clears on entry and returns at the end, so calls must not
 * overlap. After parsing, either the TOP counts go to exf$javamsg or each attribute becomes an
 * exf$predattrmap row.
 */
package oracle.expfil;

import java.io.StreamTokenizer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.expfil.sql.ExpParser;

/* This class parses the input parameter string for index and returns error messages
 * or inserts the attribute informtion into exf$predattrmap. It's a simple
 * finite state machine.
 */


public class ParamsParser
{

  /**
   * Parser states: NONE means the next word must name a clause, and the others mean the following
   * tokens belong to that clause.
   */
  private static final int NONE = 0;
  private static final int STOREATTR_CLAUSE = 1;
  private static final int INDEXATTR_CLAUSE = 2;
  private static final int STORAGE_CLAUSE = 3;

  /**
   * Shared by parseParams, processStorage and updateExpfilDict to carry a non-syntax failure
   * message back to the caller; null means no failure was recorded.
   */
  private static String error = null;

  /**
   * Returns null on success or an error message; indexObj is used only as the key of the rows
   * written to exf$predattrmap.
   */
  public static String parseParams(int indexObj, String params)
  {
    EFTokenizer et = new EFTokenizer(params);
    boolean done = false;
    int clause = NONE;
    int c = 10;
    AttributeSet aSet = new AttributeSet();
    // True only right after an attribute expression, so a comma is accepted only between
    // attributes and never right after '(' or ')'.
    boolean comExpt = false;
    // Counts from the TOP forms; a stopnum above zero switches the final step from writing
    // attributes to saving the counts.
    int stopnum = 0;
    int itopnum = 0;

    error = null;

    c = et.nextToken();
    
    /* Set DEFAULTS stuff if it exists */
  
    if(c == StreamTokenizer.TT_WORD)
    {
      if(et.sval.equalsIgnoreCase("REPLACE"))
      {
        c = et.nextToken();
        if( c != StreamTokenizer.TT_WORD || !et.sval.equalsIgnoreCase("DEFAULTS"))
          return "Expecting REPLACE DEFAULTS clause";
        c = et.nextToken();
        // WITH is optional; if it is absent, the token just read stays in c for the main loop.
        if(c == StreamTokenizer.TT_WORD && et.sval.equalsIgnoreCase("WITH"))
          c = et.nextToken();
	if(!insertJavaMessage("DEFAULTS", "REPLACE"))
	{
	  error = "Failed to process parameters clause";
	}
      }
      else if(et.sval.equalsIgnoreCase("ADD"))
      {
        c = et.nextToken();
        if( c != StreamTokenizer.TT_WORD || !et.sval.equalsIgnoreCase("TO"))
          return "Expecting ADD TO DEFAULTS clause";
        c = et.nextToken();
        if( c != StreamTokenizer.TT_WORD || !et.sval.equalsIgnoreCase("DEFAULTS"))
          return "Expecting ADD TO DEFAULTS clause";
        c = et.nextToken();
	if(!insertJavaMessage("DEFAULTS", "ADD"))
	{
	  error = "Failed to process parameters clause";
	}
      }
      else if(et.sval.equalsIgnoreCase("EXACT"))
      {
        c = et.nextToken();
	if(!insertJavaMessage("DEFAULTS", "EXACT"))
	{
	  error = "Failed to process parameters clause";
	}
      }
    }

    // Each pass dispatches on the current token c; every branch either advances c or returns, and
    // TT_EOF ends the loop.
    while(!done)
    { 
      switch (c)
      {
        case StreamTokenizer.TT_EOF:
        {
          done = true;
          continue;
        }
        case ')' :
        {
          if(clause == NONE)
            return "Invalid parameters clause - right parenthesis not expected";
          // A right parenthesis ends the current clause; for PREDSTORAGE it is the one
          // processStorage stopped on.
          clause = NONE;
          c = et.nextToken();
          comExpt = false;
	  continue;
        }
        case ',' :
        {
          if(!comExpt)
            return "Invalid parameters clause - comma not expected";
          c = et.nextToken();
          comExpt = false;
          continue;
        }
        default :
	{
          switch (clause)
          {
            case STOREATTR_CLAUSE:
            {
              String attrName;
              
              // transformAExp reads the whole attribute expression and leaves the following token
              // current, so c is taken from ttype rather than from another nextToken.
              try{ attrName = ExpParser.transformAExp(et);}
              catch(RuntimeException re)
              {
                return "Invalid parameter clause :" + re.getMessage();
              }
  
              if(attrName.length() ==0)
                return "Invalid expression for a stored attribute";
              if (aSet.getAttribute(attrName) != null)
                return "Stored attribute already defined - " + attrName;
              aSet.addAttribute(new Attribute(attrName, Attribute.ATTRF_STORED));
              c = et.ttype;
              comExpt = true;
              continue;
            }
            case INDEXATTR_CLAUSE:
            { 
              String attrName;
              Attribute sattr;
              
              try{ attrName = ExpParser.transformAExp(et);}
              catch(RuntimeException re)
              {
                return "Invalid parameter clause :" + re.getMessage();
              }
  
              if(attrName.length() ==0)
                return "Invalid expression for an indexed attribute";
              // An attribute named in both lists keeps one entry with both flags; an indexed
              // attribute that was not stored yet is added as both stored and indexed.
              if( (sattr = aSet.getAttribute(attrName)) != null)/* Already stored */
              {
                if(sattr.isFlagSet(Attribute.ATTRF_INDEXED))
                  return "Indexed attribute already defined - " + attrName;
                sattr.setFlag(Attribute.ATTRF_INDEXED);
              }
              else
              {
                aSet.addAttribute(new Attribute(attrName, Attribute.ATTRF_STORED | Attribute.ATTRF_INDEXED)); 
              }
              c = et.ttype;
              comExpt = true;
              continue;
            }
            case STORAGE_CLAUSE:
            {
              // Any other token while in the storage clause stops parsing.
              done = true;
              continue;
            }
            default : /* Clause is NONE, first token defines the clause */
            {
              String token = et.sval.toUpperCase();
              if(token.equals("STOREATTRS"))
                clause = STOREATTR_CLAUSE;
              else if(token.equals("INDEXATTRS"))
                clause = INDEXATTR_CLAUSE;
              else if(token.equals("PREDSTORAGE"))
                clause = STORAGE_CLAUSE;
              else
                return "Invalid token or keyword -" + token;
              
              c = et.nextToken();
              
              // STOREATTRS TOP n takes no parenthesised list; n must parse as an integer of at
              // least 1, and the clause closes at once.
              if( clause == STOREATTR_CLAUSE && c == StreamTokenizer.TT_WORD &&
                  et.sval.equalsIgnoreCase("TOP"))/* Top clause */
              {
                c = et.nextToken();
                if(c != StreamTokenizer.TT_WORD)
                  return "Invalid number for STOREATTRS TOP clause";
                try{ stopnum = Integer.parseInt(et.sval);}
                catch(NumberFormatException nfe)
                {
                  return "Invalid number for STOREATTRS TOP clause";
                }
                if(stopnum < 1)
                  return "Invalid number for STOREATTRS TOP clause";
                c = et.nextToken();
                clause = NONE;
                continue;
              }
              else if(clause == INDEXATTR_CLAUSE && stopnum > 0)
              {
                if(c == StreamTokenizer.TT_WORD && et.sval.equalsIgnoreCase("TOP"))
                {
                  c = et.nextToken();
                  if(c != StreamTokenizer.TT_WORD)
                    return "Invalid number for INDEXATTRS TOP clause";
                  try{ itopnum = Integer.parseInt(et.sval);}
                  catch(NumberFormatException nfe)
                  {
                    return "Invalid number for INDEXATTRS TOP clause";
                  }
                  if(itopnum < 1)
                    return "Invalid number for INDEXATTRS TOP clause";
                  if(itopnum > stopnum)
                    return "Number of indexed attributed should be fewer than stored attributes";
                  c = et.nextToken();
                  clause = NONE;
                  continue;
                }
                else
                  return "Missing TOP keyword for INDEXATTRS clause";
              }

              if(c != '(')
                return "Missing left parenthesis after " + token;
              // The token after '(' becomes the first list item; for PREDSTORAGE, processStorage
              // pushes it back and reads it itself.
              c = et.nextToken();
                
              if(clause == STORAGE_CLAUSE)
              {
                processStorage(et);
                // processStorage returns with ttype at the matching ')' or at EOF, and the main
                // loop then handles that token.
                c = et.ttype;
              }
              continue;
            }
          }
        }/* eof default clause*/
      }/* eof switch(c) */
    }/* eof while */
    
    // For example, TOP 5 and TOP 3 store the message "5 3"; without an INDEXATTRS TOP, itopnum
    // stays 0.
    if(stopnum > 0)/* TOP clause specified. Save in exf$javamsg */
    {
      if(!insertJavaMessage("TOP_CLAUSE",stopnum+" "+itopnum))
	{
	  error = "Failed to process predicate table storage attributes";
	}
    }
    else
    {/* Go thru aSet and insert rows for each attribute in exf$predattrmap*/
      // Attributes reach the dictionary only when no STOREATTRS TOP clause was given.
      updateExpfilDict(indexObj, aSet);
    }
    return error;
  }/* eof parseParams*/ 

  /**
   * Copies the PREDSTORAGE list text up to its matching right parenthesis into one string and
   * saves it as a PREDSTORAGE message. openPars starts at 1 for the '(' the caller already
   * consumed.
   */
  private static void processStorage(EFTokenizer eTok)
  {
    int openPars = 1;
    StringBuffer sb = new StringBuffer();
    
    // pushBack makes the token the caller already read come out of the next nextToken call, so it
    // is not lost.
    eTok.pushBack();
    while(openPars >=1)
    {
      int nextToken = 0;
      switch (nextToken = eTok.nextToken()) 
      {
        case StreamTokenizer.TT_EOF:
	{
	  error = "Premature end of predicate table storage clause";
	  return;
	}
	case StreamTokenizer.TT_WORD:
	{
	  // Words are padded with spaces so that adjacent words stay separated in the saved text.
	  sb.append(" " + eTok.sval + " ");
	  continue;
	}
	case '(':
	{
	  sb.append((char)nextToken);
	  openPars++;
          continue;
	}
	case ')':
	{
	  // Nested parentheses are copied, but the one that brings the count to zero closes the list
	  // and is left out; for storage (initial 1) followed by the closing ')', only the inner pair
	  // is kept.
	  if(--openPars > 0)
	    sb.append((char)nextToken);
	  continue;
	}
	// For a quoted string the tokenizer returns the quote character as the type and the text in
	// sval, so the quotes are put back around the text.
	case '\'':
	case '\"':
	{
	  sb.append(" ");
	  sb.append((char)nextToken);
	  sb.append(eTok.sval);
	  sb.append((char)nextToken);
	  sb.append(" ");
	  continue;
	}
	default:
	{
	  sb.append((char)nextToken);
	  continue;
	}
      }
    }
    if(!insertJavaMessage("PREDSTORAGE", sb.toString()))
    {
      error = "Failed to process predicate table storage attributes";
      return;
    }
  }

  /**
   * Inserts one (code, message) row into exf$javamsg; on any SQLException it closes whatever was
   * opened and returns false, and otherwise it returns true.
   */
  private static boolean insertJavaMessage(String msgcode, String msg)
  {
    Connection conn = null;
    PreparedStatement ps = null;
    boolean retcode = true;

    try
    {
      // jdbc:default:connection: is the server-side connection of the calling database session.
      conn = DriverManager.getConnection("jdbc:default:connection:");
      ps = conn.prepareStatement("insert into exf$javamsg (code, message) values (?,?) "); 
      ps.setString(1, msgcode);
      ps.setString(2, msg);
      ps.execute();
      ps.close();
      conn.close();
    }
    catch(SQLException se)
    {
      retcode = false;
      try
      {
        if(ps != null )
          ps.close();
        if(conn != null)
          conn.close();
      }
      catch(SQLException sqle)
      {
      }
    }
    return retcode;
  }


  /**
   * Writes one exf$predattrmap row per attribute, holding the index object number, the attribute
   * expression text, its flag bits and the operator set from exf$indexoper('all'). A SQLException
   * stops the loop and sets error.
   */
  private static void updateExpfilDict(int indexObj, AttributeSet aSet)
  {
    Connection conn = null;
    PreparedStatement ps = null;
    Attribute attr;
    Enumeration enumeration = aSet.attrTable.elements();
    String sql =  "insert into exf$predattrmap (ptidxobj#, ptattrsexp,  ptattrprop, ptattroper) " +
                  "values (?,?,?,exf$indexoper('all'))";
    
    try
    {
      conn = DriverManager.getConnection("jdbc:default:connection:");
      ps = conn.prepareStatement(sql);
      while(enumeration.hasMoreElements())
      {
        attr = (Attribute)enumeration.nextElement();
        ps.setInt(1, indexObj);
        ps.setString(2, attr.attrName);
        ps.setInt(3, attr.getFlags());
        ps.execute();
      }
      ps.close();
      conn.close();
    }
    catch(SQLException se)
    {
      error = "Exception during create index :" + se.getMessage();
      try
      {
        if(ps != null )
          ps.close();
        if(conn != null)
          conn.close();
      }
      catch(SQLException sqle)
      {
      }
    }
  }
}

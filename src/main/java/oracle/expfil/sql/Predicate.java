package oracle.expfil.sql;

import java.io.StreamTokenizer;

import oracle.expfil.Attribute;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.UnrecoverableError;

/*
 * This class represent one predicate of an Expression.
 * It knows (is able to reproduce) its complete SQL string
 * representation.  For simple predicates its spit into
 * the left-hand side (LHS), operator and the right-hand
 * side (RHS).  For some predicates, the RHS is not just
 * a single operand but several (like with IN operator).
 * In those cases the WHOLE predicate is kept as a
 * complete string.
 * In some cases both the LHS and the RHS are constants.  
 * For example, the predicate can be Id = UPER('constant').
 * Also some cases LHS and RHS can both be constants, 
 * but their string representations are not of the same 
 * data type.  For example, this applies to Date constants.
 * Similarly some function calls can also be constants, 
 * for ex. TO_DATE('constant'), these need special handling
 */

public class Predicate {
 
  /*
   * Data Member Variables
   */

  String complete;
  String lhs; 
  int operator; 
  String rhs;
  String rhs2;
  String xmlAttr;
  /**
   * Bit set built from the *_IS_CONST, XMLTYPE_PRED, TEXT_PREDICATE and SPATIAL_PRED masks below.
   */
  private int predFlags = 0; 

  //Constant information

  static final int RHS_IS_CONST = 0x01;
  static final int RHS2_IS_CONST = 0x02;
  static final int XMLTYPE_PRED = 0x04;
  static final int TEXT_PREDICATE = 0x08;
  static final int SPATIAL_PRED = 0x10;
 
  /*
   * Constructor
   */

  public Predicate() {
    rhs = null; rhs2 = null;
    lhs = null; operator = Attribute.OP_UNINIT;
    complete = null;
  }

  /*
   * Public Methods
   */

  /*
   * Set Flag in the predicate
   */
  public void setFlag(int flag) {
    predFlags |= flag;
  }

  /*
   * Clear Flag from the predicate
   */
  public void clearFlag(int flag) {
    predFlags &= ~flag;
  }

  public int getFlags() {
    return predFlags;
  }

  public boolean isFlagSet(int flag) {
    // True when any bit of the given mask is set, not only when all of them are.
    return ((predFlags & flag) > 0);
  }

  /*
   * Set Predicate
   */
  public void setPredicate(String exp) {
    complete = exp;
  }

  /**
   * A non-null rhs argument is not stored here; only a null one clears the field. setRHS stores a
   * value and also sets RHS_IS_CONST.
   */
  public void setPredicate(String exp, String lhs, int oper, String rhs) {
    complete = exp;
    setLHS(lhs);
    if (rhs == null) { this.rhs = null; }

    setOperator(oper);
  }

  /*
   * LHS access-mutator functions
   */  
  public void setLHS(String lhsExp) {
    lhs = lhsExp;
  }
 
  public String getLHS() {
    return lhs;
  }  

  /*
   * Operator access-mutator functions
   */  
  public void setOperator(int operCode) {
    operator = operCode;
  }
 
  public int getOperator() {
    return operator;
  }  

/*
 * Apply a not to this predicate.
 * This is used to get a 'canonical' 
 * representation.
 * Operator codes: 1 =, 2 <, 3 >, 4 <=, 5 >=, 6 !=,
 * 7 IS NULL, 8 IS NOT NULL, 9 BETWEEN, 10 NVL, 11 LIKE.
 */
  public void applyNot() {
    // Once complete is set, reproduce() ignores the split parts, so the negation wraps the whole
    // text. Negating twice nests NOT twice.
    if (complete != null) {
      complete = " NOT (" + complete + ") ";
      return;
    }
    // Comparisons are negated by swapping the operator, e.g. < becomes >=, so the predicate stays
    // in LHS/operator/RHS form.
    switch (operator) {
      case Attribute.OP_LESST:
                             operator = Attribute.OP_GREATEQ;
                             break;
      case Attribute.OP_GREAT:
                             operator = Attribute.OP_LESSEQ;
                             break;
      case Attribute.OP_LESSEQ:
                             operator = Attribute.OP_GREAT;
                             break;
      case Attribute.OP_GREATEQ:
                             operator = Attribute.OP_LESST;
                             break;
      case Attribute.OP_EQUAL:
                             operator = Attribute.OP_NOTEQ;
                             break;
      case Attribute.OP_NOTEQ:
                             operator = Attribute.OP_EQUAL;
                             break;
      case Attribute.OP_ISNULL:
                             operator = Attribute.OP_ISNNULL;
                             break;
      case Attribute.OP_ISNNULL:
                             operator = Attribute.OP_ISNULL;
                             break;
      case Attribute.OP_BETWEEN: /* negated as a whole below */
                             complete = lhs + " BETWEEN " + rhs + " AND " + rhs2 + " ";
                             // No break: BETWEEN falls through to default, which wraps the rebuilt
                             // text in NOT and clears the parts.
                             clearFlag( RHS2_IS_CONST );
      default: 
             // complete was null on entry, so only the BETWEEN fall-through gets here with it set.
             // Any other unlisted operator code throws.
             if (complete != null) {
               complete = " NOT (" + complete + ") ";
               lhs = null; rhs = null;
               clearFlag( RHS_IS_CONST );
             } else {
               throw new UnrecoverableError( "Could not negate predicate with NOT");
             }
             break;
      case Attribute.OP_NVL:
        // The RHS appears twice. With lhs a and rhs 0 this gives " NOT(NVL(a,0) = 0)".
        complete = " NOT(NVL(" + lhs + "," + rhs + ") = " + rhs + ")"; 
        lhs = null; rhs = null;
        clearFlag( RHS_IS_CONST );
      break;
      case Attribute.OP_LIKE:
          // rhs2 holds the optional ESCAPE character, and it is kept in the negated text.
          if ( rhs2 == null ) {
            complete = "NOT (" + lhs + " LIKE " + rhs + ")"; 
          }
          else {
            complete = "NOT (" + lhs + " LIKE " + rhs + " ESCAPE " + rhs2 + ")";
          }
          lhs = null; rhs = null; rhs2 = null;
          clearFlag( RHS_IS_CONST );
          clearFlag( RHS2_IS_CONST );
      break;
     }

  }
  /*
   * RHS access-mutator functions
   */

  public void setRHS(String rhsExp) {
     rhs = rhsExp;

     if (isConstant(rhsExp)) {
       setFlag( RHS_IS_CONST );
     }
  }
     
  public void setRHS2(String rhsExp) {
     rhs2 = rhsExp;

     if (isConstant(rhsExp)) {
       setFlag( RHS2_IS_CONST );
     }
  }
     
  /*
   * Checks whether the expression is a constant: a literal,
   * or one of TO_DATE, TO_CHAR, NLS_UPPER, NLS_LOWER applied
   * to one or two quoted literals.
   */
  private boolean isConstant(String rhsExp) {
     // True only if the whole string is one constant with nothing after it. For example 'abc', 42
     // or TO_CHAR('x','y') count, but 'a' || b does not.
     boolean ret = false;
     EFTokenizer eTok = new EFTokenizer(rhsExp);
     eTok.parseNumbers();
     switch( eTok.nextToken() ) {

        case StreamTokenizer.TT_NUMBER:
        case '\'': /* quoted literal */
                                    eTok.getSQLLiteral();
                                    // The next token must end the input, so any trailing text
                                    // makes the value non-constant.
                                    if (eTok.nextToken() == StreamTokenizer.TT_EOF) {
                                      ret = true;
                                    }
                                    break;
        case StreamTokenizer.TT_WORD:
                                   
                                   if ( !eTok.sval.equalsIgnoreCase("TO_DATE")  &&
                                        !eTok.sval.equalsIgnoreCase("TO_CHAR")  &&
                                        !eTok.sval.equalsIgnoreCase("NLS_UPPER")  &&
                                        !eTok.sval.equalsIgnoreCase("NLS_LOWER")        
                                     ) {
                                     break;
                                   }
                                   if (eTok.nextToken() != '(') {
                                     break;
                                   }

                                   if (eTok.nextToken() != '\'') {
                                      break;
                                   }
                                   eTok.getSQLLiteral();
                                   // Optional second quoted argument. The token read after it must
                                   // be the closing parenthesis.
                                   if (eTok.nextToken() == ',') {

                                      if (eTok.nextToken() != '\'') {
                                         break;
                                      }
                                       eTok.getSQLLiteral();
                                      eTok.nextToken();
                                   }
                                   // In both forms, ttype now holds the token that followed the
                                   // last literal.
                                   if (eTok.ttype != ')') {
                                      break;
                                   }
                                   if (eTok.nextToken() == StreamTokenizer.TT_EOF) {
                                     ret = true;
                                   }
                                   break;
                                   
     }
     return ret;
  }
  /*
   * Reproduce the Predicate SQL fragment
   */

  public String reproduce() {
    // The string is built from the parts only while complete is null.
    if (complete == null) {
      StringBuffer sb = new StringBuffer();
      // NVL prints its LHS inside the NVL call. With lhs a and rhs 0 the result is "NVL(a,0) = 0
      // ".
      if (operator != Attribute.OP_NVL)
        sb.append(" " + lhs + " ");
      switch (operator) {
        case Attribute.OP_LESST: sb.append("<"); break;
        case Attribute.OP_GREAT: sb.append(">"); break;
        case Attribute.OP_LESSEQ: sb.append("<="); break;
        case Attribute.OP_GREATEQ: sb.append(">="); break;
        case Attribute.OP_EQUAL: sb.append("="); break;
        case Attribute.OP_NOTEQ: sb.append("!="); break;
        case Attribute.OP_ISNULL: sb.append("IS NULL "); break;
        case Attribute.OP_ISNNULL: sb.append("IS NOT NULL "); break;
        case Attribute.OP_BETWEEN: sb.append("BETWEEN"); break;
        case Attribute.OP_NVL: sb.append( "NVL(" + lhs + "," + rhs +") =" ); 
                                break;
        case Attribute.OP_LIKE: sb.append( "LIKE");
                                break;
        default: throw new 
 UnrecoverableError( "Could not get string representation of the operator " + operator);
      }
      // IS NULL and IS NOT NULL take no right-hand side.
      if ((operator != Attribute.OP_ISNULL) && (operator != Attribute.OP_ISNNULL))
      sb.append(" " + rhs + " ");
      if (operator == Attribute.OP_BETWEEN) {
        sb.append(" AND " + rhs2 + " ");
      } else if ((operator == Attribute.OP_LIKE) && (rhs2 != null) )  {
        sb.append(" ESCAPE " + rhs2 + " ");
      }
      return sb.toString();
    } else {
      // Padded with spaces so callers can concatenate fragments without separators.
      return " " + complete + " ";
    }
 
  }

}

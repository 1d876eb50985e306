/*
 * Reads the XPath of an EXISTSNODE or EXTRACT predicate and binds it into a predicate-table row.
 * parsePath tokenizes the path into a LocPath, which is a chain of TagNodes, each with a name, a
 * depth, a position constraint and an optional constant. parseXPExp then walks that chain and, for
 * each tag configured on the XMLType attribute, binds its operator and value parameters. Each
 * bracketed predicate is parsed into its own LocPath and merged only when it contains no 'or'. Any
 * syntax error throws UnrecoverableError, and parseXPExp catches it.
 */
package oracle.expfil.xpath;

import java.io.StreamTokenizer;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.expfil.Attribute;
import oracle.expfil.EFTokenizer;
import oracle.expfil.XPathTag;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.sql.ExpParser;

/**
 * Parses the XPath of an EXISTSNODE or EXTRACT predicate into a location path and binds the
 * columns of the XMLType attribute's tags that every match of the path must satisfy.
 */
public class XPathDriver {

  /**
   * Holds the tokenizer that every parse method shares. Each method expects the current token to
   * be its first one and leaves eTok on the first token it did not consume.
   */
  private EFTokenizer eTok;

  public XPathDriver() {
  }

  /**
   * A path that can't be read binds nothing; tags already set in this row are left.
   */
  public void parseXPExp( String xpathExp, Attribute xmlType, PreparedStatement pstat,
                          boolean[] attrIsSet, String nmspcSpec ) throws SQLException {
    LocPath lp;

    // Without a tag set there is nothing to bind, so the path is not even parsed.
    if ( xmlType.xptagSet == null )
      return;
    // A parse failure, including any UnrecoverableError from Assert, leaves the whole row
    // untouched for this path.
    try {
      lp = parsePath( xpathExp );
    } catch ( RuntimeException re ) {
      return;
    }

    for ( TagNode tn = lp.topTag; tn != null; tn = tn.andTag ) {
      TagPredicate tp = tn.predicate;
      XPathTag tag = xmlType.xptagSet.getTag( tp.getQualName() );
      // attrIsSet is shared across calls for one row, so a tag bound by an earlier path keeps its
      // first binding.
      if ( tag == null || attrIsSet[tag.attrId] )
        continue;
      // Each tag owns an operator parameter and a value parameter: attrId 0 uses parameters 1 and
      // 2, and attrId 3 uses 7 and 8.
      int col = tag.attrId * 2 + 1;

      // A positional tag binds its position constraint as the operator and its depth as the value.
      // For example, '//a/@b' gives tag "a@b" with OP_GREATEQ and depth 2.
      if ( tag.isFlagSet( XPathTag.FIL_POSITIONAL ) ) {
        pstat.setInt( col, tp.posConstr );
        pstat.setInt( col + 1, tp.tagPos );
      } else if ( tp.tagConst == null ) {
        // A value tag with no constant has nothing to compare, so it stays unbound and can still
        // be bound by a later path.
        continue;
      } else {
        if ( tag.isFlagSet( XPathTag.FIL_INT_VALUE ) ) {
          // A constant that is not an int, such as "1.5", skips this tag instead of failing the
          // row.
          try {
            pstat.setInt( col + 1, Integer.parseInt( tp.tagConst ) );
          } catch ( NumberFormatException nfe ) {
            continue;
          }
        } else if ( tag.isFlagSet( XPathTag.FIL_DATE_VALUE ) ) {
          // Quotes are doubled so the constant can be passed as a quoted SQL literal. If the
          // result is null, neither parameter is set.
          Object date = ExpParser.getDate( pstat.getConnection(),
                                           "'" + tp.tagConst.replace( "'", "''" ) + "'" );
          if ( date == null )
            continue;
          pstat.setObject( col + 1, date );
        } else {
          pstat.setString( col + 1, tp.tagConst );
        }
        // Constants come only from '=' in parseCondition, so every value tag is bound as an
        // equality.
        pstat.setInt( col, Attribute.OP_EQUAL );
      }
      // A tag is marked only once a binding is made, so a tag skipped above stays open for later
      // paths.
      attrIsSet[tag.attrId] = true;
    }
  }

  /*
   * Absolute path: ( '/' | '//' ) step, where a step is an element with its predicates, an
   * attribute, or text()
   */
  private LocPath parsePath( String xpathExp ) {
    LocPath lp = new LocPath();

    eTok = new EFTokenizer( xpathExp );
    eTok.nextToken();
    while ( eTok.ttype != StreamTokenizer.TT_EOF ) {
      Assert( eTok.ttype == '/', "XPath step expected" );
      // '//' marks the location as ambiguous and turns later positions into lower bounds. Nothing
      // in this class resets currPosConstr afterwards.
      if ( eTok.nextToken() == '/' ) {
        lp.setFlag( LocPath.AMBIGLOC );
        lp.currPosConstr = Attribute.OP_GREATEQ;
        eTok.nextToken();
      }
      if ( eTok.ttype == '@' ) {
        readAttribute( lp );
      } else if ( eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equals( "text" ) ) {
        Assert( eTok.nextToken() == '(' && eTok.nextToken() == ')', "text() expected" );
        eTok.nextToken();
      } else {
        // Only element steps deepen the path, and each element becomes the context for the
        // attributes and predicates that follow it.
        lp.currPosition++;
        TagNode tn = readTag( lp, XPathTag.IS_ELEMENT );
        lp.setTopTagPos();
        lp.setCtxElem( tn.predicate.tagName, tn.predicate.tagNmSpc );
        // One step can carry several predicates, as in a[b][@c].
        while ( eTok.ttype == '[' )
          parsePredicate( lp );
      }
    }
    return lp;
  }

  /*
   * [ cond ( and | or cond )* ]: its tags join the path unless it holds 'or'
   */
  private void parsePredicate( LocPath lp ) {
    // The predicate gets its own path, starting at the step's depth and constraint, so its tags
    // are held apart until it is known to contain no 'or'.
    LocPath pp = new LocPath( lp.currPosition, lp.currPosConstr );

    do {
      eTok.nextToken();
      // A bare number, as in [2], is a position filter; it is skipped and adds no tag.
      if ( eTok.ttype == StreamTokenizer.TT_WORD && isNumber( eTok.sval ) ) {
        eTok.nextToken();   /* position filter */
      } else {
        // Each condition restarts from the step's depth and context, so in [b/c and d] the tag d
        // is a child of the step, not of c.
        pp.currPosition = lp.currPosition;
        pp.setCtxElem( lp.getCtxElem(), lp.getCtxNmspc() );
        parseCondition( pp );
      }
      // The loop goes on past both 'and' and 'or'; any other token ends the list and must be ']'.
      if ( eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equals( "or" ) )
        pp.setFlag( LocPath.HAS_OR );
      else if ( eTok.ttype != StreamTokenizer.TT_WORD || !eTok.sval.equals( "and" ) )
        break;
    } while ( true );
    Assert( eTok.ttype == ']', "XPath predicate not closed" );
    eTok.nextToken();

    // With an 'or', no single condition has to hold in every match, so none of the predicate's
    // tags are bound.
    if ( pp.isFlagSet( LocPath.HAS_OR ) )
      return;
    TagNode next;
    // next is taken before each node is inserted into lp, so the walk follows pp's chain.
    for ( TagNode tn = pp.topTag; tn != null; tn = next ) {
      next = tn.andTag;
      lp.insertTag( tn );
    }
  }

  /*
   * Relative path of child elements, or an attribute, with an optional '=' constant
   */
  private void parseCondition( LocPath pp ) {
    TagNode tn;

    for ( ;; ) {
      // An attribute ends the relative path; elements repeat while '/' joins them, each one level
      // deeper.
      if ( eTok.ttype == '@' ) {
        tn = readAttribute( pp );
        break;
      }
      pp.currPosition++;
      tn = readTag( pp, XPathTag.IS_ELEMENT );
      pp.setTopTagPos();
      pp.setCtxElem( tn.predicate.tagName, tn.predicate.tagNmSpc );
      if ( eTok.ttype != '/' )
        break;
      eTok.nextToken();
    }

    // A quoted string is kept as it stands. A number is rebuilt from its tokens: '-', '12', '.',
    // '5' gives "-12.5".
    if ( eTok.ttype == '=' ) {
      eTok.nextToken();
      if ( eTok.ttype == '\'' || eTok.ttype == '"' ) {
        tn.predicate.tagConst = eTok.sval;
        eTok.nextToken();
      } else {
        StringBuffer num = new StringBuffer();
        if ( eTok.ttype == '-' ) {
          num.append( '-' );
          eTok.nextToken();
        }
        // isNumber accepts digits only, so a '+' sign or an exponent fails here.
        Assert( eTok.ttype == StreamTokenizer.TT_WORD && isNumber( eTok.sval ), "constant expected" );
        num.append( eTok.sval );
        if ( eTok.nextToken() == '.' ) {
          Assert( eTok.nextToken() == StreamTokenizer.TT_WORD && isNumber( eTok.sval ),
                  "constant expected" );
          num.append( '.' ).append( eTok.sval );
          eTok.nextToken();
        }
        tn.predicate.tagConst = num.toString();
      }
    }
  }

  /*
   * '@' name: the tag is the context element's, one deeper than it
   */
  private TagNode readAttribute( LocPath lp ) {
    // The context name is taken before the attribute is read, so the tag name becomes
    // element@attribute, such as "ns:a@b".
    String elem = TagPredicate.qualName( lp.getCtxNmspc(), lp.getCtxElem() );

    eTok.nextToken();
    TagNode tn = readTag( lp, XPathTag.IS_ATTRIBUTE );
    tn.predicate.tagName = elem + "@" + tn.predicate.getQualName();
    tn.predicate.tagNmSpc = "";
    // An attribute sits one level below its element.
    tn.predicate.tagPos = lp.currPosition + 1;
    tn.predicate.posConstr = lp.currPosConstr;
    return tn;
  }

  /*
   * A name, which the tokenizer splits at '-', '.' and ':'
   */
  private TagNode readTag( LocPath lp, int tagFlag ) {
    Assert( eTok.ttype == StreamTokenizer.TT_WORD, "XPath name expected" );
    TagNode tn = new TagNode( eTok.sval, tagFlag );
    lp.insertTag( tn );
    // The '-' and '.' parts are joined back together with their separator; after ':' only the next
    // word is passed, with the flag set.
    while ( eTok.nextToken() == '-' || eTok.ttype == '.' || eTok.ttype == ':' ) {
      int sep = eTok.ttype;
      Assert( eTok.nextToken() == StreamTokenizer.TT_WORD, "XPath name expected" );
      if ( sep == ':' )
        lp.appendTopTagName( eTok.sval, true );
      else
        lp.appendTopTagName( (char)sep + eTok.sval, false );
    }
    return tn;
  }

  /**
   * Accepts digits only; a sign or a decimal point arrives as a separate token and is handled by
   * the caller.
   */
  private static boolean isNumber( String s ) {
    for ( int i = 0; i < s.length(); i++ )
      if ( !Character.isDigit( s.charAt( i ) ) )
        return false;
    return true;
  }

  /**
   * Any failed check aborts the whole parse with msg.
   */
  private void Assert( boolean cond, String msg ) {
    if ( !cond )
      throw new UnrecoverableError( msg );
  }
}

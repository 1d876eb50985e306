/*
 * Parses a condition string into a tree of predicate nodes, rewrites that tree as an OR of AND
 * chains, and then either counts per-attribute operator statistics or writes one predicate-table
 * row per disjunct. parseExpression drives the recursive-descent methods, from prsBExp down to
 * prsAFactor. They share the tokenizer eTok, the node stack predStack/topPred, the
 * open-parenthesis counter openPar and the function marker extensiblePred. generateDNF then leaves
 * one root on the stack, which collectStats, populatePredtab and regenExpression consume. In
 * populatePredtab, constant predicates on known attributes with commonly indexed operators become
 * operator/value parameter pairs, and the rest are ANDed into SQL text bound as parameter 2.
 * Static validators check action preferences, storage clauses and subexpressions, logging failures
 * to a message table.
 */
package oracle.expfil.sql;

import java.io.StreamTokenizer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import oracle.expfil.Attribute;
import oracle.expfil.AttributeSet;
import oracle.expfil.AttributeWStats;
import oracle.expfil.EFTokenizer;
import oracle.expfil.exceptions.ParenMismatch;
import oracle.expfil.exceptions.UnknownOperator;
import oracle.expfil.exceptions.UnrecoverableError;
import oracle.expfil.xpath.XPathDriver;

public class ExpParser 
{
	/**
	 * Current tokenizer. bindSpatialPred, addSpatial2Sparse and procNvlPred swap in a tokenizer
	 * over a substring and put the saved one back before returning, because the outer parse
	 * continues from it.
	 */
	private EFTokenizer eTok;
	/**
	 * Null when built by the static validators, which only use the parse methods that never read
	 * it.
	 */
	private AttributeSet aSet;
	private String currExp;
	/**
	 * Working stack of the parser: each completed factor, term or expression leaves one node on
	 * it, and pushPred doubles it when full.
	 */
	private PredicateNode [] predStack;
	/**
	 * Index of the top node, -1 when empty; a finished parse must leave exactly one node (index
	 * 0).
	 */
	private int topPred;
	/**
	 * Set by prsAFactor to one of the codes below when the LHS is a call to a recognised function;
	 * prsPredicate resets it before the LHS and after using it.
	 */
	private int extensiblePred = 0;
	/**
	 * Created on the first XPath predicate and reused for later ones.
	 */
	private XPathDriver xpDriver = null;
	/**
	 * Codes stored in extensiblePred, naming which function call began the predicate's left-hand
	 * side.
	 */
	private final static int XPATH_EXTRACT = 1;
	private final static int XPATH_EXISTS = 2;
	private final static int SDO_WIDISTANCE = 3;
	private final static int SDO_RELATE = 4;
	/**
	 * Number of '(' consumed by prsAFactor and not yet closed; endOfPredSExp uses it to decide
	 * whether a ')' belongs to the predicate, and it is zeroed whenever a ParenMismatch is thrown.
	 */
	private int openPar = 0;
	
	/**
	 * Turns a failed check into an unchecked UnrecoverableError, so callers that catch
	 * RuntimeException (collectStats, the validators) treat it as a parse failure.
	 */
	private void Assert(boolean cond, String msg)
	{
		if (!cond)
			throw new UnrecoverableError(msg);
	}
	
	public ExpParser(AttributeSet aSet)
	{
		this.aSet = aSet;
		// Starts with 16 slots; pushPred grows the array as nesting deepens.
		predStack = new PredicateNode[16];
	}
	
	/**
	 * Parses exp and, for each disjunct, counts the expression and its predicates in aSet.
	 * Predicates with complete text or a non-constant RHS are counted as sparse; the others bump
	 * the operator counter of the attribute named by their LHS. Any runtime failure while parsing
	 * or walking counts the whole expression as sparse instead.
	 */
	public void collectStats(String exp)
	{
		try 
		{
			parseExpression(exp);
			PredicateNode pn = popPred();
			// The DNF root is either an OR_HEAD whose orPred chain holds the disjuncts, or a
			// single disjunct.
			if (pn.type == PredicateNode.OR_HEAD)
				pn = pn.orPred;
			for (;pn != null;pn = pn.orPred)
			{
				aSet.statsNumExp++;
				PredicateNode andLL = pn;
				// A disjunct is either an AND_HEAD with its predicates on the andPred chain, or
				// one leaf predicate.
				if (andLL.type == PredicateNode.AND_HEAD)
					andLL = andLL.andPred;
				for (;andLL != null;andLL = andLL.andPred)
				{
					Predicate pred = andLL.predicate;
					aSet.statsNumPreds++;
					if (pred.complete != null || 
						!pred.isFlagSet(Predicate.RHS_IS_CONST)) 
					{
						aSet.statsSprPred++;
						continue;
					}
					// The cast relies on the attribute set holding AttributeWStats objects when
					// statistics are collected.
					AttributeWStats attr = (AttributeWStats)aSet.getAttribute(pred.lhs);
					if (attr == null)
					{
						// New attributes stop being created once the set holds 2000; such
						// predicates still count in statsNumPreds but add no operator statistics.
						if (aSet.getCount() >= 2000)
							continue;
						attr = new AttributeWStats(pred.lhs, null);
						aSet.addAttribute(attr);
					}
					attr.incrPred(pred.operator);
				}
			}
		}
		catch(RuntimeException re)
		{
			aSet.statsSprExp++;
		}
	}
	
	/**
	 * Writes one row per disjunct through pstat. Parameter 1 is rowid and 2 is the sparse text;
	 * attribute id a uses parameter 2a+1 for its operator code and 2a+2 for its value. predTypes
	 * gives the SQL type per parameter index for nulls. If any SQLException or RuntimeException
	 * occurs, rows already written for this expression are rolled back when a savepoint exists,
	 * and one row holding the whole expression as sparse text is written instead.
	 */
	public void populatePredtab(String exp, PreparedStatement pstat, Object rowid, int [] predTypes) throws SQLException
	{
		StringBuffer sparsePred;
		boolean sparseExp = false;
		int iter = 0;
		Savepoint sp = null;
		
		try 
		{
			parseExpression(exp);
			PredicateNode pn = popPred();
			// Indexed by attribute id, including duplicate-slot ids, to mark which operator/value
			// pairs the current disjunct has already filled.
			boolean [] attrIsSet = new boolean[aSet.getCount()+2];
			if (pn.type == PredicateNode.OR_HEAD)
			{
				// A savepoint is taken only when there are several disjuncts, since a single-row
				// insert has nothing earlier to undo.
				pn = pn.orPred;
				// rows of earlier disjuncts are undone if a later one fails
				sp = pstat.getConnection().setSavepoint();
			}
			for (;pn != null;pn = pn.orPred)
			{
				// Each disjunct starts with empty sparse text and no bound slots.
				sparsePred = new StringBuffer();
				for (int i=1;i<attrIsSet.length;i++)
					attrIsSet[i] = false;
				
				PredicateNode andLL = pn;
				if (andLL.type == PredicateNode.AND_HEAD)
					andLL = andLL.andPred;
				
				// Clears every attribute slot, from the highest parameter down to 3, so values
				// bound for the previous disjunct do not leak into this row. With 3 attributes
				// that is parameters 8 through 3. Geometry columns need the object type name for a
				// typed null.
				for (int i=(aSet.getCount()*2) + 2;i > 2;i--)
					if (predTypes[i] == java.sql.Types.STRUCT)
						pstat.setNull(i, predTypes[i], "MDSYS.SDO_GEOMETRY");
					else
						pstat.setNull(i, predTypes[i]); // other setNull variant 
				
				for (;andLL != null;andLL = andLL.andPred)
				{
					Predicate pred = andLL.predicate;
					int predOper = pred.operator;
					
					// After generateDNF every node on an AND chain is a leaf, so each has a
					// predicate.
					Assert(andLL.type == PredicateNode.FOR_PRED, 
							  "popularePredtab : parse tree is not in DNF form");

					// Predicates that cannot be bound as operator/value pairs keep their
					// reproduced text in the sparse clause.
					if (pred.complete != null || 
						!pred.isFlagSet(Predicate.RHS_IS_CONST)) 
					{
						addSparsePred(sparsePred, pred);
						continue;
					}
					
					Attribute attr = aSet.getAttribute(pred.lhs);
					
					// bindSpatialPred returns true when it bound the predicate or moved it to
					// sparse text; false means the call shape was not recognised and generic
					// handling follows. A database error during buffering falls back to the RELATE
					// rewrite.
					if (pred.isFlagSet(Predicate.SPATIAL_PRED))
					{
						boolean bound = false;
						try
						{
							bound = bindSpatialPred(pred, aSet, pstat, attrIsSet, sparsePred);
						}
						catch(SQLException se)
						{
							addSpatial2Sparse(sparsePred, pred, aSet);
							continue;
						}
						if (bound)
							continue;
					}
					else
					if (pred.isFlagSet(Predicate.XMLTYPE_PRED))
						bindXPathTags(pred.lhs, aSet, pstat, attrIsSet);
					
					
					if (attr == null)
						addSparsePred(sparsePred, pred);
					else
					{
						// The operator code indexes commOper and must lie below OP_SDOWID, which
						// is reserved for spatial bindings.
						Assert(predOper > 0 && predOper < Attribute.OP_SDOWID, 
							   "populatePredtab : Unknown operator " + predOper);
						// commOper marks which operators are indexed for this attribute; other
						// operators go to sparse text.
						if (!attr.commOper[predOper])
							addSparsePred(sparsePred, pred);
						else // commonly indexed operator
						{
							int curAttrId;
							// The primary slot is taken, so the zero-terminated duplAttrIds list
							// is searched for the first duplicate slot not yet bound in this
							// disjunct; reaching the terminator sends the predicate to sparse
							// text.
							if (attrIsSet[attr.attrId])
							{
								for (iter = 0;attr.duplAttrIds[iter] != 0;iter++)
									if (!attrIsSet[attr.duplAttrIds[iter]])
										break;
								
								if (attr.duplAttrIds[iter] <= 0) // even duplicate is set
								{
									addSparsePred(sparsePred, pred);
									continue;
								}
								else
									curAttrId = attr.duplAttrIds[iter];
								
								// now naturally we have one free space where we can 
								// bind the predicate !!
								if (pred.operator == Attribute.OP_BETWEEN)
								{
									if (sparsePred.length() > 0)
										sparsePred.append(" AND ");
									sparsePred.append(" " + pred.lhs + " <= " + pred.rhs2);
									predOper = Attribute.OP_GREATEQ;
								}
							}
							else
								curAttrId = attr.attrId;
							
							// Two passes are needed only for BETWEEN on a primary slot of an
							// attribute that has a duplicate: one pass per bound.
							int numOper = 1; // case of between, and still duplicate is free
							
							// For BETWEEN, with no duplicates the lower bound is bound as >= and
							// "lhs <= upper" is added as text. With a duplicate, both bounds are
							// bound. Example: A BETWEEN 5 AND 9, A id 2, first duplicate id 4:
							// parameter 6 gets 5 with >= at 5, then parameter 10 gets 9 with <= at
							// 9.
							if (predOper == Attribute.OP_BETWEEN)
							{
								if (attr.duplAttrIds[0] == 0)
								{
									if (sparsePred.length() > 0)
										sparsePred.append(" AND "); 	
									sparsePred.append(" " + pred.lhs + " <= " + pred.rhs2);
								}
								else
									numOper = 2;
								
								predOper = Attribute.OP_GREATEQ;
							}
							
							String predRhs = pred.rhs;
							
							for (int j=1;j<=numOper;j++)
							{
								// The second pass moves to the first duplicate slot and binds the
								// upper bound with <=.
								if (j == 2)
								{
									curAttrId = attr.duplAttrIds[0];
									predOper = Attribute.OP_LESSEQ;
									predRhs = pred.rhs2;
								}

								// IS NULL and IS NOT NULL have no RHS, so only their operator code
								// is bound and the value stays null.
								if (predRhs != null)
								{
									if (attr.attrType == Attribute.TYPE_INTEGER)
										try
										{
											pstat.setInt((curAttrId * 2) + 2, Integer.parseInt(predRhs));
										}
										catch(NumberFormatException nfe)
										{
											addSparsePred(sparsePred, pred);
											// A non-integer literal cannot be bound to an integer
											// slot; continue skips this pass without binding the
											// operator or marking the slot.
											continue;
										}
									else
									if (attr.attrType == Attribute.TYPE_DATE)
									{
										// Dates are evaluated by the database, so both quoted
										// literals and date expressions are accepted; null means
										// the evaluation failed.
										Object date = getDate(pstat.getConnection(), predRhs);
										if (date == null)
										{
											addSparsePred(sparsePred, pred);
											continue;
										}
										pstat.setObject((curAttrId * 2) + 2, date);
									}
									else
									if (predRhs.charAt(0) != '\'' &&
										!predRhs.startsWith("TO_CHAR(") &&
										!predRhs.startsWith("NLS_UPPER(") &&
										!predRhs.startsWith("NLS_LOWER("))
											pstat.setString((curAttrId * 2) + 2, predRhs);
									else
									{
										if (predRhs.charAt(0) == '\'')
											predRhs = getSQLLiteralWOEsc(predRhs);
										else
										{
											predRhs = getSQLLiteralDB(pstat.getConnection(), predRhs);
											if (predRhs == null)
											{
												addSparsePred(sparsePred, pred);
												continue;
											}
										}
										
										// For LIKE the full predicate is always kept as sparse
										// text, and the slot receives only the literal prefix
										// before the first wildcard, capped near 10 characters, as
										// a prefix filter.
										if (pred.operator == Attribute.OP_LIKE)
										{
											addSparsePred(sparsePred, pred);
											
											// optimize based on the location of the first
											// encountered & non-escaped regular expression 
											int pctpos = predRhs.indexOf('%');
											int udrscr = predRhs.indexOf('_');
											String esc = pred.rhs2;
											if (esc != null)
											{
												// process till the first non-escaped % as
												// % cannot be escaped if preceeded by escape
												int escpos=0,litlen=predRhs.length();
												// make bind string w/o escape since we 
												// only care about the position of regular expression
												esc = getSQLLiteralWOEsc(esc);
												// A multi-character escape gives no usable prefix,
												// so nothing is bound for this predicate.
												if (esc.length() > 1)
													continue; // no effective optimization
												escpos = predRhs.indexOf(esc.charAt(0));
												// Skips wildcards immediately preceded by the escape
												// character. Example 'AB\%C%' with escape '\': % at
												// 3 follows \ at 2, so the search moves on to the %
												// at 5.
												while (escpos == pctpos-1 || escpos == udrscr-1)
												{
													if (escpos == pctpos-1)
													{
														if (pctpos >= litlen)
														{
															pctpos = -1;
															break;
														}
														pctpos = predRhs.indexOf('%',pctpos+1);
													}
													if (escpos == udrscr-1)
													{
														if (udrscr >= litlen)
														{
															udrscr = -1;
															break;
														}
														udrscr = predRhs.indexOf('_',udrscr+1);
													}
													escpos = predRhs.indexOf(esc.charAt(0),escpos+1);
													if (escpos == -1)
														break;
												}
											}
											// The first live wildcard is the smaller of the
											// non-negative positions of % and _.
											if (pctpos == -1)
												pctpos = udrscr;
											else
											if (udrscr != -1)
												pctpos = Math.min(pctpos, udrscr);
											// pctpos now marks the position of the 
											// 1st regular expression element
											if (pctpos == 0)
												continue; // no effective optimization
											// With no wildcard, or one beyond position 10, a
											// literal shorter than 10 is bound whole. Otherwise it
											// is cut to 10 characters, or 11 when character 10 is
											// itself a wildcard.
											if (pctpos < 0 || pctpos > 10)
											{
												if (predRhs.length() < 10)
													pctpos = predRhs.length(); 
												else
													// there may be regular expression separator
													if (predRhs.charAt(10) == '%' || predRhs.charAt(10) == '_')
														pctpos = 11;
													else
														pctpos = 10; // 10 is cutoff point
											}
											
											predRhs = predRhs.substring(0, pctpos);
											// Removes each escape character that precedes % or _,
											// keeping the wildcard as plain text; a trailing
											// escape character is copied unchanged. Continuing the
											// example, the prefix AB\%C becomes AB%C.
											if (esc != null)
											{
												StringBuffer escbuf = new StringBuffer();
												int cpyFrom = 0;
												// modify predRhs to incorporate escape sequences
												int escpos = predRhs.indexOf(esc.charAt(0));
												while (true)
												{
													if (predRhs.length() - 1 == escpos)
													{
														// esc char set as regular expression
														// or set as escape, but trails at the end
														// of bound string
														escbuf.append(predRhs.substring(cpyFrom));
														break;
													}
													if (predRhs.charAt(escpos+1) == '%' || predRhs.charAt(escpos+1) == '_')
													{
														// something to be escaped
														// so final binds are possible
														// case of %% or _% etc
														if (cpyFrom < escpos)
															escbuf.append(predRhs.substring(cpyFrom,escpos));
														escbuf.append(predRhs.charAt(escpos+1));
														cpyFrom = escpos+2;
													}
													
													escpos = predRhs.indexOf(esc.charAt(0),escpos+1);
													if (escpos < 0)
													{
														escbuf.append(predRhs.substring(cpyFrom));
														break;
													}
												}
												predRhs = escbuf.toString();
											}

										}
										pstat.setString((curAttrId * 2) + 2, predRhs);
									}
								}
								// The operator code goes in the slot just before its value, and
								// the slot is then marked used for this disjunct.
								pstat.setInt((curAttrId * 2) + 1, predOper);
								attrIsSet[curAttrId] = true;
							} // for (int j...
						} // for if (!attr.commOper...)
					} // for if...else (attr == null...)
				} // for (;andll != null
				
				// Every disjunct writes its own row under the same rowid, with the unbound
				// predicates joined by AND.
				pstat.setObject(1, rowid);
				pstat.setString(2, sparsePred.toString());
				pstat.execute();
			} // for(;pn...
			// Normal completion must skip the fallback insert below.
			return;
		}
		catch(SQLException se)
		{
			sparseExp = true;
		}
		catch(RuntimeException re)
		{
			sparseExp = true;
		}
		
		if (sparseExp)
		{
			// A null expression writes no fallback row.
			if (exp == null)
				return;
			// Undoes rows already inserted for earlier disjuncts before the single fallback row.
			if (sp != null)
				pstat.getConnection().rollback(sp);
			
			// All attribute slots are cleared so the fallback row carries only rowid and the full
			// expression text.
			for (int i=(aSet.getCount()*2) + 2;i > 2;i--)
				if (predTypes[i] == java.sql.Types.STRUCT)
					pstat.setNull(i, predTypes[i], "MDSYS.SDO_GEOMETRY");
				else
					pstat.setNull(i, predTypes[i]); // other setNull variant 					
			
			pstat.setObject(1, rowid);
			pstat.setString(2, exp);
			pstat.execute();			
		}
	}

	/**
	 * Evaluates dtStr with a query on dual: a quoted literal is wrapped in to_date (session
	 * default format), and anything else is selected as written. Any failure, including an empty
	 * string or no row, closes the statement and returns null, which callers treat as not
	 * bindable.
	 */
	public static Date getDate(Connection ct, String dtStr)
	{
		Date retDt = null;
		Statement stmt = null;
		ResultSet rSet = null;
		
		try
		{
			stmt = ct.createStatement();
			if (dtStr.charAt(0) == '\'') // needs conversion using to_date(..)
				rSet = stmt.executeQuery("select to_date(" + dtStr + ") from dual");
			else
				rSet = stmt.executeQuery("select " + dtStr + " from dual");
				
			rSet.next();
			retDt = rSet.getDate(1);
			rSet.close();
			stmt.close();
			return retDt;
		}
		catch(Exception ex)
		{
			try
			{
				if (rSet != null) rSet.close();
				if (stmt != null) stmt.close();
			}
			catch (SQLException se) { }
			return null;
		}
	}
	
    /**
     * Evaluates a SQL string expression with a query on dual and returns its text. It returns null
     * on any failure or when the expression yields SQL NULL.
     */
    private static String getSQLLiteralDB(Connection ct, String litStr)
    {
    	String retDt = null;
    	Statement stmt = null;
    	ResultSet rSet = null;
    	
		try
		{
			stmt = ct.createStatement();
			rSet = stmt.executeQuery("select " + litStr + " from dual");
			rSet.next();
			retDt = rSet.getString(1);
			rSet.close();
			stmt.close();
			return retDt;
		}
		catch(Exception ex)
		{
			try
			{
				if (rSet != null) rSet.close();
				if (stmt != null) stmt.close();
			}
			catch (SQLException se) { }
			return null;
		}
    }
    
	/**
	 * Expects a quote at both ends; strips them and turns each doubled quote into one. Example
	 * 'it''s': the '' at index 3 gives "it", then the remaining "'s" is appended, yielding it's.
	 */
	public String getSQLLiteralWOEsc(String qStr)
	{
		int escIdx = qStr.indexOf("''",1);
		if (escIdx > 0)
		{
			StringBuffer sbuf = new StringBuffer(qStr.substring(1,escIdx));
			int escIdxn = qStr.indexOf("''",escIdx+2);
			while (escIdxn > 0)
			{
				sbuf.append(qStr.substring(escIdx+1,escIdxn));
				escIdx = escIdxn;
				escIdxn = qStr.indexOf("''",escIdx+2);
			}
			sbuf.append(qStr.substring(escIdx+1,qStr.length()-1));
			return sbuf.toString();
		}
		else
			return qStr.substring(1,qStr.length()-1);
	}

	/**
	 * Joins the predicate's reproduced text to the clause with AND, with no leading AND on the
	 * first entry.
	 */
	private void addSparsePred(StringBuffer sb, Predicate pred)
	{
		if (sb.length() > 0)
			sb.append(" AND ");
		sb.append(pred.reproduce());
	}
	
	/**
	 * Recognises SDO_WITHIN_DISTANCE(attr, geom, 'params') and SDO_RELATE(attr, geom, ...) on a
	 * known, unbound spatial attribute. Within-distance binds a buffer of geom by the DISTANCE
	 * parameter; relate binds geom itself and also adds an exact RELATE test to sparse text. Each
	 * bound value gets OP_SDOWID. It returns false on unrecognised shapes, and database errors
	 * propagate to the caller.
	 */
	private boolean bindSpatialPred(Predicate spatialPred, AttributeSet aSet,
					   PreparedStatement pstat, boolean [] attrIsSet, StringBuffer sparsePred) 
	throws SQLException
	{
		String predLHS = spatialPred.getLHS();
		String attr, sdoGeom;
		double dist = 0.0;
		int sdoopertyp = 0;
		String sdoParam;
		Predicate pred;
		Object buffObj;
		EFTokenizer currTok = eTok;
		
		eTok = new EFTokenizer(predLHS);
		eTok.nextToken();
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equals("SDO_WITHIN_DISTANCE"))
			sdoopertyp = SDO_WIDISTANCE;
		else
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equals("SDO_RELATE"))
			sdoopertyp = SDO_RELATE;
		else
		{
			eTok = currTok;
			return false;
		}
		
		if (eTok.nextToken() != '(')
		{
			eTok = currTok;
			return false;
		}

		String stmt;
		
		eTok.nextToken();
		attr = prsAExp();
		Attribute spatAttr = aSet.getAttribute(attr);
		// An unknown attribute or an already used slot cannot be bound, so the predicate is
		// rewritten as sparse text and reported as handled.
		if (spatAttr == null || attrIsSet[spatAttr.attrId])
		{
			eTok = currTok;
			addSpatial2Sparse(sparsePred, spatialPred, aSet);
			return true;
		}
		
		if (eTok.ttype != ',')
		{
			eTok = currTok;
			return false;
		}
		
		eTok.nextToken();
		sdoGeom = prsAExp();
		
		Statement connStmt;
		ResultSet buffRslt;
		
		if (sdoopertyp == SDO_WIDISTANCE)
		{
			if (eTok.ttype != ',')
			{
				eTok = currTok;
				return false;
			}
			eTok.nextToken();
			sdoParam = prsAExp();
			// process distance parameter
			eTok = new EFTokenizer(sdoParam.substring(1));
			eTok.nextToken();
			
			while (true)
			{
				pred = new Predicate();
				
				try
				{
					prsPredicate(pred);
				}
				catch(UnknownOperator uo)
				{
					eTok = currTok;
					return false;
				}

				if (pred.getLHS().equals("DISTANCE"))
				{
					try
					{
						dist = Double.parseDouble(pred.rhs);
					}
					catch(NumberFormatException nfe)
					{
						eTok = currTok;
						return false;
					}
				}
				else
				if (eTok.ttype != '\'' && eTok.ttype != StreamTokenizer.TT_EOF)
					continue;
				
				break;
			}
			
			// The buffer is computed in the database with the attribute's tolerance and the
			// original parameter string.
			stmt = "select sdo_geom.sdo_buffer(" + sdoGeom + "," +
						   dist + "," + spatAttr.getSpatialTolerance() + "," +
						   sdoParam + ") from dual";
			
		}
		else
			stmt = "select " + sdoGeom + " from dual";
		
		// The tokenizer is restored before the database call, so a failing query leaves the parser
		// state intact.
		eTok = currTok;
		connStmt = pstat.getConnection().createStatement();
		
		try
		{
			buffRslt = connStmt.executeQuery(stmt);
			buffRslt.next();
			buffObj = buffRslt.getObject(1);
			buffRslt.close();
		}
		finally
		{
			connStmt.close();
		}
		
		// The geometry fills the attribute's value parameter and OP_SDOWID its operator parameter.
		pstat.setObject((spatAttr.attrId*2) + 2, buffObj);
		pstat.setInt((spatAttr.attrId*2) + 1, Attribute.OP_SDOWID);
		attrIsSet[spatAttr.attrId] = true;
		
		if (sdoopertyp == SDO_RELATE)
			addSpatial2Sparse(sparsePred, spatialPred, aSet);
		
		return true;
	}
	
	/**
	 * Rewrites a spatial predicate as MDSYS.SDO_GEOM.RELATE(geom1, 'mask', geom2, tolerance) =
	 * 'TRUE' in the sparse text. Within-distance becomes ANYINTERACT against a buffer of the
	 * second geometry; SDO_RELATE takes its mask from the MASK parameter. Any unexpected shape
	 * appends the original predicate text instead. Tolerance is 0.005 when neither argument names
	 * a known attribute.
	 */
	private void addSpatial2Sparse(StringBuffer sparseExp, Predicate spatialPred, AttributeSet aSet)
	{
		boolean toCalcBuff = false;
		StringBuffer sb = new StringBuffer();
		String mask = null;
		Attribute spatAttr = null;
		
		if (sparseExp.length() > 0)
			sb.append(" AND ");
		// The rewrite is built in a local buffer, so sparseExp changes only when the whole rewrite
		// succeeds or falls back.
		sb.append(" MDSYS.SDO_GEOM.RELATE");
		EFTokenizer currTok = eTok;
		eTok = new EFTokenizer(spatialPred.getLHS());
		eTok.nextToken();
		if (eTok.ttype == StreamTokenizer.TT_WORD)
		{
			if (eTok.sval.equalsIgnoreCase("SDO_WITHIN_DISTANCE"))
			{ 
				mask = "ANYINTERACT";
				toCalcBuff = true;
			}
			else if (!eTok.sval.equalsIgnoreCase("SDO_RELATE"))
			{
				addSparsePred(sparseExp, spatialPred);
				eTok = currTok;
				return;
			}
			if (eTok.nextToken() != '(')
			{
				addSparsePred(sparseExp, spatialPred);
				eTok = currTok;
				return;
			}
			
			eTok.nextToken();
			String operarg = prsAExp();
			spatAttr = aSet.getAttribute(operarg);

			sb.append("(" + operarg);
			
			if (eTok.ttype != ',')
			{
				addSparsePred(sparseExp, spatialPred);
				eTok = currTok;
				return;
			}
			
			eTok.nextToken();
			operarg = prsAExp();

			// Either argument may be the indexed attribute; the first one found supplies the
			// tolerance.
			if (spatAttr == null)
				spatAttr = aSet.getAttribute(operarg);
			
			if (eTok.ttype != ',')
			{
				addSparsePred(sparseExp, spatialPred);
				eTok = currTok;
				return;
			}
			
			if (eTok.nextToken() != '\'')
			{
				addSparsePred(sparseExp, spatialPred);
				eTok = currTok;
				return;
			}
			
			// Retokenizes the contents of the quoted parameter string; its full text, eTok.expr,
			// is reused as the sdo_buffer parameter.
			eTok = new EFTokenizer(eTok.sval);
			eTok.nextToken();
			while (true)
			{
	            Predicate pred = new Predicate();
	            try
	            {
	                prsPredicate(pred);
	            }
	            catch(UnknownOperator uo)
	            {
	            	// cautious approach : add the predicate as is
	            	addSparsePred(sparseExp, spatialPred);
	            	eTok = currTok;
	            	return;
	            }

	            if (pred.getLHS().equals("DISTANCE"))
	            {
	            	// DISTANCE is only meaningful for within-distance and MASK only for relate; a
	            	// mismatch keeps the original text.
	            	if (!toCalcBuff)
	            	{	
	            		addSparsePred(sparseExp, spatialPred);
	            		eTok = currTok;
	            		return;
	            	}
	            	try
					{
						operarg = " sdo_geom.sdo_buffer(" + operarg + "," + Double.parseDouble(pred.rhs) +
							"," + ((spatAttr == null)?0.005:spatAttr.getSpatialTolerance()) + ",'" + eTok.expr + "') ";
					}
					catch(NumberFormatException nfe)
					{
	            		addSparsePred(sparseExp, spatialPred);
	            		eTok = currTok;
	            		return;
					}
					break;            			
	            }
	            
	            if (pred.getLHS().equals("MASK"))
	            {
	            	if (toCalcBuff)
	            	{	
	            		addSparsePred(sparseExp, spatialPred);
	            		eTok = currTok;
	            		return;
	            	}
	            	mask = pred.rhs;
	            	break;
	            }

				if (eTok.ttype == StreamTokenizer.TT_EOF)
					break;
			}

			eTok = currTok;
	            
       	    sb.append(", '" + mask + "'");
		    sb.append(", " + operarg);
			sb.append(", " + ((spatAttr == null)?0.005:spatAttr.getSpatialTolerance()) + ") = 'TRUE' ");
			sparseExp.append(sb.toString());
		}
		else
		{
			addSparsePred(sparseExp, spatialPred);
			eTok = currTok;
			return;
		}
	}
	
	/**
	 * Takes the XMLType attribute name between EXTRACT( or EXISTSNODE( and the first comma, then
	 * reads the quoted XPath and optional namespace literal, both unescaped. XPathDriver binds the
	 * matching tag slots. Other prefixes or unknown attributes bind nothing; a malformed literal
	 * fails an Assert, which populatePredtab turns into a whole-expression fallback.
	 */
	private void bindXPathTags(String xmlPred, AttributeSet aSet,
							   PreparedStatement pstat, boolean [] attrIsSet)
	throws SQLException
	{
		int startPos = 0,endPos = 0;
		String s, xpathExp, nmspcSpec = null;
		
		if (xmlPred.startsWith("EXTRACT("))
		{
			startPos = "EXTRACT(".length();
			endPos = xmlPred.indexOf(',');
			s = xmlPred.substring(startPos, endPos);
		}
		else
		if (xmlPred.startsWith("EXISTSNODE("))
		{
			startPos = "EXISTSNODE(".length();
			endPos = xmlPred.indexOf(',');
			s = xmlPred.substring(startPos, endPos);
		}
		else
			return;
		
		Attribute xmlType = aSet.getAttribute(s);
		if (xmlType == null)
			return;
		
		EFTokenizer eft = new EFTokenizer(xmlPred.substring(endPos + 1));
		eft.nextToken();
		Assert(eft.ttype == '\'',
			   "bindXPathTags : error recognizing XPath expression");
		xpathExp = getSQLLiteralWOEsc(eft.getSQLLiteral());
		eft.nextToken();
		if (eft.ttype == ',')
		{
			eft.nextToken();
			Assert(eft.ttype == '\'', 
			"bindXPathTags : error recognizing namespace specification");
			nmspcSpec = getSQLLiteralWOEsc(eft.getSQLLiteral());
		}
		
		if (xpDriver == null)
			xpDriver = new XPathDriver();

		xpDriver.parseXPExp(xpathExp, xmlType, pstat, attrIsSet, nmspcSpec);
	}
	
	/**
	 * Replaces the single stack entry with its disjunctive normal form and wraps several disjuncts
	 * in an OR_HEAD. Example: A AND (B OR C) becomes OR_HEAD -> (A AND B) -> (A AND C).
	 */
	private void generateDNF()
	{
		PredicateNode rootNode, orHead;
		
		rootNode = popPred();
		rootNode = genDNF4AND(rootNode);
		Assert((rootNode.andPred != null || rootNode.orPred != null || rootNode.predicate != null), "generateDNF : Node incorrect");
		if (rootNode.orPred != null)
		{
			orHead = new PredicateNode(PredicateNode.OR_HEAD);
			orHead.orPred = rootNode;
			rootNode = orHead;
		}
		
		pushPred(rootNode);
	}
	
	/**
	 * Multiplies out an AND chain: each member is either a leaf, copied via getClone, or a node
	 * with an orPred chain, expanded by genDNF4OR. The running result is multiplied by each member
	 * in turn; nodes that are neither are skipped.
	 */
	private PredicateNode genDNF4AND(PredicateNode predNode)
	{
		PredicateNode retNode = null;
		PredicateNode dnfNode = null;
		
		while (predNode != null)
		{
			if (predNode.orPred != null)
				dnfNode = genDNF4OR(predNode.orPred);
			else
			if (predNode.predicate != null)
				dnfNode = predNode.getClone();
			else
			{
				predNode = predNode.andPred;
				continue;
			}
			retNode = multiplyDNFNodes(retNode, dnfNode);
			predNode = predNode.andPred;
		}
		
		return retNode;
	}
	
	/**
	 * Concatenates the DNF of each OR member into one orPred chain. An AND member is expanded from
	 * its first conjunct, and a leaf is copied; since each piece may itself be a chain, the end is
	 * found before appending.
	 */
	private PredicateNode genDNF4OR(PredicateNode predNode)
	{
		PredicateNode retNode = null;
		PredicateNode dnfNode = null;
		PredicateNode lastNode = null;
		
		while (predNode != null)
		{
			if (predNode.andPred != null)
				dnfNode = genDNF4AND(predNode.andPred);
			else
			if (predNode.predicate != null)
				dnfNode = predNode.getClone();
			else
			{
				predNode = predNode.orPred;
				continue;
			}
			
			if (lastNode == null)
				lastNode = retNode = dnfNode;
			else
			{
				while (lastNode.orPred != null)
					lastNode = lastNode.orPred;
				lastNode.orPred = dnfNode;
			}
			predNode = predNode.orPred;
		}
		
		return retNode;
	}
	
	/**
	 * Copies the leaves of an AND chain into a new andPred chain, skipping head nodes, so the same
	 * conjuncts can appear in several products.
	 */
	private PredicateNode cloneAndChain(PredicateNode predNode)
	{
		PredicateNode retNode = null;
		PredicateNode lastNode = null;
		PredicateNode clnNode = null;
		
		while (predNode != null)
		{
			if (predNode.predicate != null)
			{
				clnNode = predNode.getClone();
				if (lastNode == null)
					lastNode = retNode = clnNode;
				else
				{
					lastNode.andPred = clnNode;
					lastNode = lastNode.andPred;
				}
			}
			predNode = predNode.andPred;
		}
		
		return retNode;
	}
	
	/**
	 * Cross product of two disjunct lists: each pair gets a new AND_HEAD with i1's conjuncts
	 * followed by i2's. Original nodes are used in place only in their last pairing and copied
	 * otherwise. Example: (A OR B) x (C OR D) yields A C, A D, B C, B D in that order. A null list
	 * returns the other unchanged.
	 */
	private PredicateNode multiplyDNFNodes(PredicateNode pn1, PredicateNode pn2)
	{
		PredicateNode i1, i2;
		PredicateNode ic1, ic2, retNode, lastOr, andHead;
		
		lastOr = retNode = null;
		
		if (pn1 == null)
			return pn2;
		
		if (pn2 == null)
			return pn1;
		
		i1 = pn1;
		while (i1 != null)
		{
			Assert((i1.andPred != null || i1.predicate != null), "multiplyDNFNodes : Node incorrect 1");
			i2 = pn2;
			while (i2 != null)
			{
				Assert((i2.andPred != null || i2.predicate != null), "multiplyNFNodes : Node incorrect 2");
				ic1 = (i2.orPred == null)?i1:cloneAndChain(i1);
				ic2 = (i1.orPred == null)?i2:cloneAndChain(i2);
					
				if (ic1.type == PredicateNode.AND_HEAD)
					ic1 = ic1.andPred;
				if (ic2.type == PredicateNode.AND_HEAD)
					ic2 = ic2.andPred;

				// advance before the chains are cut below
				i2 = i2.orPred;
				if (i2 == null)
					i1 = i1.orPred;
				
				ic1.orPred = ic2.orPred = null;
				
				andHead = new PredicateNode(PredicateNode.AND_HEAD);
				andHead.andPred = ic1;
				while (ic1.andPred != null)
					ic1 = ic1.andPred;
				ic1.andPred = ic2;
				
				if (lastOr != null)
					lastOr.orPred = andHead;
				lastOr = andHead;
				if (retNode == null)
					retNode = andHead;
			}
		}
		
		return retNode;
	}
	
	/**
	 * Accepts a comma-separated list of words or quoted names, each parsed as an arithmetic factor
	 * so calls like f(x) are allowed. On failure it logs a message with the first 8 input
	 * characters and returns null; on success it returns the input unchanged.
	 */
	public static String validateRclsActPref(String actpsp)
	{
		String msg = null;
		EFTokenizer eft = new EFTokenizer(actpsp);
		ExpParser ep = new ExpParser(null);
		
		ep.eTok = eft;
		ep.topPred = -1;
		ep.openPar = 0;
		
		eft.nextToken();
		try
		{	
			while (eft.ttype != StreamTokenizer.TT_EOF)
			{
				ep.Assert((eft.ttype == StreamTokenizer.TT_WORD || eft.ttype == '\"'),"invalid token");
				ep.prsAFactor();
				if (eft.ttype == ',')
					eft.nextToken();
			}
		}
		catch(RuntimeException re)
		{
			msg = "Invalid action preference specification " +
							actpsp.substring(0,Math.min(8, actpsp.length())) + ".. :" + re.getMessage();
		}
				
		if (msg != null)
		{
			Connection conn = null;
			PreparedStatement ps = null;
			
			try
			{
				// Uses the server-side default connection URL, so this logging only works when
				// running inside the database; insert failures are swallowed.
				conn = DriverManager.getConnection("jdbc:default:connection:");
				ps = conn.prepareStatement("insert into exf$javamsg (message) values (?) ");
				ps.setString(1, msg);
				ps.execute();
				ps.close();
				conn.close();
			}
			catch (SQLException se) 
			{ 
				try
				{
					if (ps != null) ps.close(); 
					if (conn != null) conn.close(); 
				}
				catch (SQLException sqle) { }
			}
			// Null tells the caller validation failed; the reason is in the message table.
			return null;
		}
		
		return actpsp;
	}
	
	/**
	 * Expects keyword/value pairs with keywords TABLESPACE, PCTFREE, PCTUSED or INITRANS; words
	 * are uppercased by prsAFactor, so case does not matter. A value must start with a word,
	 * quoted name or digit; digits arrive as single-character tokens that prsAFactor joins.
	 * Example: tablespace users pctfree 10 passes.
	 */
	public static String validateRclsStorageCls(String stgcls)
	{
		String msg = null;
		String str;
		EFTokenizer eft = new EFTokenizer(stgcls);
		ExpParser ep = new ExpParser(null);
		
		ep.eTok = eft;
		ep.topPred = -1;
		ep.openPar = 0;
		
		eft.nextToken();
		try
		{	
			while (eft.ttype != StreamTokenizer.TT_EOF)
			{
				ep.Assert((eft.ttype == StreamTokenizer.TT_WORD),"Invalid character");
				str = ep.prsAFactor();
				if (!str.equals("TABLESPACE") &&
					!str.equals("PCTFREE") &&
					!str.equals("PCTUSED") &&
					!str.equals("INITRANS"))
				{
					msg = "Invalid token in the storage clause :" + str;
					break;
				}
				ep.Assert((eft.ttype == StreamTokenizer.TT_WORD || eft.ttype == '\"' || 
					    (eft.ttype >= '0' && eft.ttype <= '9')),"Invalid value for" + str);
				str = ep.prsAFactor();
			}
		}
		catch(RuntimeException re)
		{
			msg = "Invalid storage clause " +
							stgcls.substring(0,Math.min(8, stgcls.length())) + ".. :" + re.getMessage();
		}
				
		if (msg != null)
		{
			Connection conn = null;
			PreparedStatement ps = null;
			
			try
			{
				conn = DriverManager.getConnection("jdbc:default:connection:");
				ps = conn.prepareStatement("insert into exf$javamsg (message) values (?) ");
				ps.setString(1, msg);
				ps.execute();
				ps.close();
				conn.close();
			}
			catch (SQLException se) 
			{ 
				try
				{
					if (ps != null) ps.close(); 
					if (conn != null) conn.close(); 
				}
				catch (SQLException sqle) { }
			}
			return null;
		}
		
		return stgcls;
	}

	/**
	 * Parses only to raise exceptions on bad syntax, which reach the caller; on success the input
	 * is returned unchanged.
	 */
	public static String validateExpression(String exp)
	{
		ExpParser ep = new ExpParser(null);
		
		ep.parseExpression(exp);
		return exp;
	}
	
	/**
	 * Normalises one arithmetic expression: words are uppercased and whitespace between tokens
	 * dropped, so a + b * 2 becomes A+B*2. Leftover tokens or a blank result are errors that are
	 * logged, and null is returned.
	 */
	public static String transformAExp(String exp)
	{
		String msg = null;
		String ret = null;
		EFTokenizer eft = new EFTokenizer(exp);
		
		eft.nextToken();
		try
		{
			ret = transformAExp(eft);
		}
		catch(RuntimeException re)
		{
			msg = "Invalid subexpression " +
							 exp + " :" + re.getMessage();
		}
		
		if (msg == null && eft.ttype != StreamTokenizer.TT_EOF)
			msg = "Invalid subexpression " + 
				exp + " :missing parenthesis or quotes";
		
		if (ret != null && ret.trim().length() == 0)
		{
			ret = null;
			msg = "Invalid subexpression :empty string";
		}
		
		if (msg != null)
		{
			Connection conn = null;
			PreparedStatement ps = null;
			
			try
			{
				conn = DriverManager.getConnection("jdbc:default:connection:");
				ps = conn.prepareStatement("insert into exf$javamsg (message) values (?) ");
				ps.setString(1, msg);
				ps.execute();
				ps.close();
				conn.close();
			}
			catch (SQLException se) 
			{ 
				try
				{
					if (ps != null) ps.close(); 
					if (conn != null) conn.close(); 
				}
				catch (SQLException sqle) { }
			}
			return null;
		}
		
		return ret;
	}
	
	/**
	 * The caller must already have read the first token; the tokenizer is left on the first token
	 * after the expression.
	 */
	public static String transformAExp(EFTokenizer efTok)
	{
		ExpParser ep = new ExpParser(null);
		
		// initialize to start parsing 
		ep.eTok = efTok;
		ep.topPred = -1;
		ep.openPar = 0;
		
		return ep.prsAExp();
	}
	
	/**
	 * Rebuilds text from the single root left by parseExpression and returns "" unless exactly one
	 * node is on the stack. Each AND or OR group is parenthesised, so A AND (B OR C) returns as
	 * ((A AND B) OR (A AND C)), with each leaf as its reproduce() text.
	 */
	public String regenExpression()
	{
		StringBuffer strBuf = new StringBuffer();
		PredicateNode topPN;
		
		if (topPred != 0)
			return "";
		
		topPN = predStack[0];
		regenPNode(topPN, strBuf);
		
		return strBuf.toString();
	}
	
	/**
	 * Dispatches on node type; only leaves print predicate text, while heads recurse into their
	 * chain.
	 */
	private void regenPNode(PredicateNode predNode, StringBuffer strBuf)
	{
		switch (predNode.type)
		{
			case PredicateNode.FOR_PRED:
				strBuf.append(predNode.predicate.reproduce());
				break;
				
			case PredicateNode.AND_HEAD:
				strBuf.append("(");
				regenConjunctions(predNode.andPred, strBuf);
				strBuf.append(")");
				break;
				
			case PredicateNode.OR_HEAD:
				strBuf.append("(");
				regenDisjunctions(predNode.orPred, strBuf);
				strBuf.append(")");
				break;
				
			default:
				Assert(false, "regenNode : Invalid predicate node");
				break;
		}
	}
	
	/**
	 * Emits every node on the orPred chain, separated by OR.
	 */
	private void regenDisjunctions(PredicateNode predNode, StringBuffer sbRet)
	{
		String orTok = "";
		PredicateNode pn = predNode;
		
		while (true)
		{
			sbRet.append(orTok);
			regenPNode(pn, sbRet);
			pn = pn.orPred;
			if (pn == null)
				break;
			orTok = " OR ";
		}
	}
	
	/**
	 * Emits every node on the andPred chain, separated by AND.
	 */
	private void regenConjunctions(PredicateNode predNode, StringBuffer sbRet)
	{
		String andTok = "";
		PredicateNode pn = predNode;
		
		while (true)
		{
			sbRet.append(andTok);
			regenPNode(pn, sbRet);
			pn = pn.andPred;
			if (pn == null)
				break;
			andTok = " AND ";
		}
	}
	
	/**
	 * Puts a space after every '('. Example: f((x) becomes "f( ( x)".
	 */
	public String preProc118(String exp)
	{
		StringBuffer sb = new StringBuffer();
		int loc0 = 0;
		int loc1;
		
		while ((loc1 = exp.substring(loc0).indexOf('(')) >= 0)
		{
			sb.append(exp.substring(loc0,loc0 + loc1 + 1) + " ");
			loc0 += loc1 + 1;
			while (exp.substring(loc0).indexOf('(') == 0)
			{
				sb.append(exp.substring(loc0,loc0 + 1) + " ");
				loc0 ++;
			}
		}
		sb.append(exp.substring(loc0));
		
		return sb.toString();
	}

	
	/**
	 * Resets all parser state. An empty expression returns with an empty stack and no DNF.
	 * Otherwise the whole input must be consumed into exactly one stack node before generateDNF
	 * rewrites it; exceptions pass to the caller unchanged.
	 */
	public void parseExpression(String exp)
	{
		currExp = exp;
		eTok = new EFTokenizer(exp);
		topPred = -1;
		openPar = 0;
		
		eTok.nextToken();
		try 
		{
			if (eTok.ttype == StreamTokenizer.TT_EOF)
				return;
			prsBExp();
			Assert(eTok.ttype == StreamTokenizer.TT_EOF, "Could not parse till the end of the expression");
			Assert(topPred == 0, "The predicate stack is not empty");
		}
		catch(UnrecoverableError ue)
		{
			throw ue; // possible to have exception handler for this
		}
		catch(ParenMismatch pm)
		{
			throw pm; // possible to have exception handler for this
		}
		catch(RuntimeException re)
		{
			throw re;
		}
		
		generateDNF();
	}

	/**
	 * Growing doubles the array and copies entries below the new top.
	 */
	private void pushPred(PredicateNode predNode)
	{
		topPred++;
		if (topPred >= predStack.length)
		{
			// extend array
			int i=0;
			PredicateNode [] oldPS = predStack;
			predStack = new PredicateNode[oldPS.length*2];
			for (;i<topPred;i++)
				predStack[i] = oldPS[i];
		}
		predStack[topPred] = predNode;
	}
	
	/**
	 * The vacated slot is cleared so the stack holds no stale node.
	 */
	public PredicateNode popPred()
	{
		PredicateNode retNode;
		
		Assert(topPred >= 0, "popPred : No elements in the stack to pop");
		retNode = predStack[topPred];
		predStack[topPred] = null;
		topPred--;
		
		return retNode;
	}
	
	/**
	 * OR level: after the first term, each further OR term is spliced onto one OR_HEAD chain. A
	 * term that is itself an OR_HEAD, from parentheses, is flattened into it. Net effect is one
	 * node on the stack.
	 */
	private void prsBExp()
	{
		prsBTerm();
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.toUpperCase().equals("OR"))
		{
			boolean moreOrs = false;
			PredicateNode orHead = new PredicateNode(PredicateNode.OR_HEAD);
			PredicateNode nextNode = popPred();
			if (nextNode.type == PredicateNode.OR_HEAD)
				nextNode = nextNode.orPred;
			orHead.orPred = nextNode;
			PredicateNode lastNode = orHead.orPred;
			
			do
			{
				eTok.nextToken();
				prsBTerm();
				// The previous term may have been a flattened chain of several nodes, so the true
				// end is found first.
				while (lastNode.orPred != null)
					lastNode = lastNode.orPred;
				nextNode = popPred();
				if (nextNode.type == PredicateNode.OR_HEAD)
					nextNode = nextNode.orPred;
				lastNode.orPred = nextNode;
				if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("OR"))
					moreOrs = true;
				else
					moreOrs = false;
			} while (moreOrs);
			pushPred(orHead);
		}
	}
	
	/**
	 * AND level, built like prsBExp; a nested AND_HEAD is flattened into the chain so conjunctions
	 * stay one level deep.
	 */
	private void prsBTerm()
	{
		prsBFactor();
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.toUpperCase().equals("AND"))
		{
			boolean moreAnds = false;
			PredicateNode andHead = new PredicateNode(PredicateNode.AND_HEAD);
			PredicateNode nextNode = popPred();
			if (nextNode.type == PredicateNode.AND_HEAD)
				nextNode = nextNode.andPred;
			andHead.andPred = nextNode;
			PredicateNode lastNode = andHead.andPred;
			
			do
			{
				eTok.nextToken();
				prsBFactor();
				while (lastNode.andPred != null)
					lastNode = lastNode.andPred;
				nextNode = popPred();
				if (nextNode.type == PredicateNode.AND_HEAD)
					nextNode = nextNode.andPred;
				lastNode.andPred = nextNode;
				if (eTok.ttype == StreamTokenizer.TT_WORD &&
					eTok.sval.equalsIgnoreCase("AND"))
					moreAnds = true;
				else
					moreAnds = false;
			} while (moreAnds);
			pushPred(andHead);
		}
	}
	
	/**
	 * A '(' may start a parenthesised operand like (A+B) > 3 or a boolean group like (A = 1 OR B =
	 * 2). The predicate reading is tried first. When it hits ParenMismatch, the tokenizer rewinds
	 * to the marked '(' and the group is parsed as a boolean expression that must close with ')'.
	 */
	private void prsBFactor()
	{
		// eTok should point to : NOT or ( or ???
		boolean is_not = false;
		PredicateNode pn;
		
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("NOT"))
		{
			is_not = true;
			eTok.nextToken();
		}
		// see the context of '(' whether to handle here or outside
		if (eTok.ttype == '(')
		{
			int stkSave = topPred;
			eTok.markEFT();
			try
			{
				processPredicate();
			}
			catch(ParenMismatch pm)
			{
				// Rewinds to the '(' and steps past it, discarding the failed attempt's tokens.
				eTok = EFTokenizer.resetEFT(eTok);
				eTok.nextToken();
				// Restores the stack height saved before the attempt.
				topPred = stkSave;
				prsBExp();
				Assert(eTok.ttype == ')', "prsBFactor : mismatch in parenthesis");
				eTok.nextToken();
			}
		}
		else
			processPredicate();
		/*
		 * Might have to handle formats like NOT (LHS = RHS1 AND LHS = RHS2)
		 * Internal format of such expressions is DNF (OR of ANDs)
		 */
		if (is_not)
		{
			// NOT applies only to a single leaf; groups raise an error instead of being negated.
			pn = popPred();
			if (pn.andPred != null || pn.orPred != null)
				throw new UnrecoverableError("Cannot handle NOT operator on multiple predicates");
			pn.predicate.applyNot();
			pushPred(pn);
		}
	}
	
	/**
	 * A predicate whose operator cannot be indexed is kept as text: the part already read plus the
	 * following tokens up to AND, OR or the end. It is stored with OP_UNINIT and no RHS.
	 */
	private void processPredicate()
	{
		PredicateNode predNode = new PredicateNode(PredicateNode.FOR_PRED);

		try
		{
			prsPredicate(predNode.predicate);
		}
		catch(UnknownOperator uo)
		{
			StringBuffer predStr = new StringBuffer();
			Assert(uo.getSubExpr() != null, "Unknown operator passed in with NULL left-hand-side");
			predStr.append(uo.getSubExpr());
			predStr.append(endOfPredSExp(false));
			predNode.predicate.setPredicate(predStr.toString(), null, Attribute.OP_UNINIT, null);
		}
		
		pushPred(predNode);
	}
	
	// this function should parse to the end of predicate
	// premature end of predicate is called for 
	// disjunction, conjunction or closing parenthesis
	private String endOfPredSExp(boolean recur)
	{
		// At top level, collection stops before AND, OR or the end. A ')' with no counted open
		// parenthesis also ends it and is left for the caller. Nested parentheses recurse and stop
		// at their own ')'. Words are padded with spaces.
		boolean endOfSExp = false;
		StringBuffer predSB = new StringBuffer();
		
		while (true)
		{
			switch(eTok.ttype)
			{
				case StreamTokenizer.TT_EOF:
					break; // end of predicate !!
				case StreamTokenizer.TT_WORD:
					predSB.append(" " + eTok.sval + " ");
					break;
			    case '(':
			    	predSB.append((char)eTok.ttype); // change this to append token
					eTok.nextToken();
					// recursive call to endOfPredSExp
					predSB.append(endOfPredSExp(true));
					predSB.append((char)eTok.ttype);// change this to append token
					break;
			    case ')':
					Assert(!recur, "Invalid assumption about closing parenthesis");
					if (openPar < 1)
						return predSB.toString();
					openPar--;
					predSB.append((char)eTok.ttype); // change this to append token
					break;
			    case '\'':
			    	// sequence could also be ...x = 'y';......x = z';.... 
			    	predSB.append(eTok.getSQLLiteral());
					break;
				case '\"':
					predSB.append((char)eTok.ttype); // modify this to take in the token
					predSB.append(eTok.sval);
					predSB.append((char)eTok.ttype); // modify this to append token
					break;
				default:
					predSB.append((char)eTok.ttype); // change this to append token
					break;
			}
			eTok.nextToken(); // maybe condition for disjunction or conjunction?
			
			// check end of expression OR if it matches disjunction / conjunction 
			if (recur)
				endOfSExp = eTok.ttype == StreamTokenizer.TT_EOF || eTok.ttype == ')';
			else
				endOfSExp = eTok.ttype == StreamTokenizer.TT_EOF || 
							(eTok.ttype == StreamTokenizer.TT_WORD && 
							 (eTok.sval.equalsIgnoreCase("AND") || eTok.sval.equalsIgnoreCase("OR")));
			
			if (endOfSExp)
				break;
		}
		
		return predSB.toString();
	}
	
	/**
	 * Parses LHS, operator and RHS into pred. UnknownOperator carries the text read so far for
	 * processPredicate. A ')' where an operator belongs raises ParenMismatch so prsBFactor can
	 * retry the group. The AND of BETWEEN is consumed here so prsBTerm never sees it.
	 */
	private void prsPredicate(Predicate pred)
	{
		boolean isNotLike = false, isNvl = false;
		
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("NVL"))
			isNvl = true;
		else
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("EXISTS"))
			throw new UnknownOperator("Predicates with 'EXISTS' not indexed", " ");
		
		// Reset so a function name seen in an earlier predicate cannot flag this one.
		extensiblePred = 0;
		pred.setLHS(prsAExp());
		
		// operator codes: 1 =, 2 <, 3 >, 4 <=, 5 >=, 6 <>, 7 IS NULL,
		// 8 IS NOT NULL, 9 BETWEEN, 11 LIKE
		switch (eTok.ttype)
		{
		case '<':
			pred.setOperator(Attribute.OP_LESST);
			eTok.nextToken();
			if (eTok.ttype == '=')
			{
				pred.setOperator(Attribute.OP_LESSEQ);
				eTok.nextToken();
			}
			else
			if (eTok.ttype == '>')
			{
				pred.setOperator(Attribute.OP_NOTEQ);
				eTok.nextToken();
			}
			break;
		case '>':
			pred.setOperator(Attribute.OP_GREAT);
			eTok.nextToken();
			if (eTok.ttype == '=')
			{
				pred.setOperator(Attribute.OP_GREATEQ);
				eTok.nextToken();
			}
			break;
		case '=':
			pred.setOperator(Attribute.OP_EQUAL);
			eTok.nextToken();
			break;
		case '!':
		case '^':
			// Both != and ^= mean not-equal.
			Assert((eTok.nextToken() == '='), "Invalid NOT EQUAL operator");
			pred.setOperator(Attribute.OP_NOTEQ);
			eTok.nextToken();
			break;
		case StreamTokenizer.TT_WORD:
			String uppTok = eTok.sval.toUpperCase();
			if (uppTok.equals("BETWEEN"))
				pred.setOperator(Attribute.OP_BETWEEN);
			else if (uppTok.equals("IS")) // case of 'IS [NOT] NULL'
			{
				boolean is_not = false;
				// After IS only NULL or NOT NULL can be indexed; anything else becomes an
				// unknown-operator predicate.
				if (eTok.nextToken() != StreamTokenizer.TT_WORD)
					throw new UnknownOperator("Operator IS " + (char)(eTok.ttype) + " cannot be indexed", 
	            			pred.getLHS() + " IS ");
				if (eTok.sval.equalsIgnoreCase("NOT"))
				{
					is_not = true;
					if (eTok.nextToken() != StreamTokenizer.TT_WORD)
						throw new UnknownOperator("Operator IS " + (char)(eTok.ttype) + " cannot be indexed", 
		            			pred.getLHS() + " IS NOT ");
				}
				if (!eTok.sval.equalsIgnoreCase("NULL"))
					throw new UnknownOperator("Operator IS " + (char)(eTok.ttype) + " cannot be indexed", 
            			pred.getLHS() + " IS " + ((is_not)?" NOT ":""));
				if (is_not)
					pred.setOperator(Attribute.OP_ISNNULL);
				else
					pred.setOperator(Attribute.OP_ISNULL);
			}
			else if (uppTok.equals("NOT"))
			{
				// NOT LIKE is stored as LIKE and negated after its RHS is read.
				if (eTok.nextToken() != StreamTokenizer.TT_WORD || !eTok.sval.equalsIgnoreCase("LIKE"))
					throw new UnknownOperator("Operator " + eTok.ttype + " cannot be indexed", 
		            			pred.getLHS() + " NOT ");
				pred.setOperator(Attribute.OP_LIKE);
				isNotLike = true;
			}
			else if (uppTok.equals("LIKE"))
				pred.setOperator(Attribute.OP_LIKE);
			else
				throw new UnknownOperator("Operator " + eTok.sval + " cannot be indexed", 
            			pred.getLHS());
            // Consumes the last operator word (BETWEEN, NULL or LIKE).
            eTok.nextToken();
            break;
            
		case StreamTokenizer.TT_EOF:
			Assert(false, "invalid syntax : missing relational operator");
			break;
			        	
		case ')':
			throw new ParenMismatch();
			        	
        default: // unknown relational operator - throw exception for refetch
            throw new UnknownOperator("Operator " + eTok.ttype + " cannot be indexed", 
            			pred.getLHS());
        }
		
        if (pred.getOperator() == Attribute.OP_LIKE)
        {
        	// The optional ESCAPE literal is kept in rhs2, which populatePredtab reads for LIKE
        	// prefixes.
        	pred.setRHS(prsAExp());
        	// look ahead for escape clause
		if (eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("ESCAPE"))
		{
			eTok.nextToken();
			pred.setRHS2(prsAExp());
		}
		if (isNotLike)
			pred.applyNot();
        }
        else if (pred.getOperator() == Attribute.OP_ISNULL ||
        	     pred.getOperator() == Attribute.OP_ISNNULL)
        	pred.setFlag(Predicate.RHS_IS_CONST);
        else
        	pred.setRHS(prsAExp());
        // ORACLE SPECIFIC SIGNATURES
		if (extensiblePred != 0 && 
			pred.isFlagSet(Predicate.RHS_IS_CONST))
		{
			// semantics for xpath extraction
			if (extensiblePred == XPATH_EXISTS)
				try {
					// A non-numeric RHS leaves the EXISTSNODE predicate unflagged.
					int rhsVal = Integer.parseInt(pred.rhs);
					if ((pred.getOperator() == Attribute.OP_EQUAL && rhsVal == 1) ||
					    (pred.getOperator() == Attribute.OP_NOTEQ && rhsVal == 0))
					    pred.setFlag(Predicate.XMLTYPE_PRED);
				} catch(NumberFormatException nfe) { }
			else
				if (extensiblePred == XPATH_EXTRACT)
				{
					if (pred.getOperator() != Attribute.OP_ISNULL &&
						pred.getOperator() != Attribute.OP_NOTEQ)
						pred.setFlag(Predicate.XMLTYPE_PRED);
				}
			else
				if (extensiblePred == SDO_WIDISTANCE ||
					extensiblePred == SDO_RELATE)
				{
					if (pred.getOperator() == Attribute.OP_EQUAL &&
						pred.rhs.equals("'TRUE'"))
						pred.setFlag(Predicate.SPATIAL_PRED);
				}
			extensiblePred = 0;
		}
		
		// need to check on between operator now !!!
		if (pred.getOperator() == Attribute.OP_BETWEEN)
		{
			// BETWEEN must be followed by AND and the upper bound, otherwise the expression is
			// rejected.
			Assert((eTok.ttype == StreamTokenizer.TT_WORD && eTok.sval.equalsIgnoreCase("AND")),
			       "Invalid predicate with between operator");
			eTok.nextToken();
			pred.setRHS2(prsAExp());
		}
		
		// now check for "NVL(<arg1>,<arg2>) = <arg2>"
		// and rewrite it as a single predicate on <arg1>
        if (isNvl && pred.getOperator() == Attribute.OP_EQUAL && 
        	pred.isFlagSet(Predicate.RHS_IS_CONST))
        	procNvlPred(pred);
	}
	
	/**
	 * Rewrites NVL(x, c) = c, where c is constant and the same on both sides, into x with OP_NVL
	 * and RHS c. Example: NVL(A,0) = 0 becomes A OP_NVL 0. Any other shape or runtime error leaves
	 * pred unchanged.
	 */
	private void procNvlPred(Predicate pred)
	{
		EFTokenizer saveEft = eTok;
		eTok = new EFTokenizer(pred.lhs);
		
		try 
		{
			eTok.nextToken();
			if (eTok.ttype == StreamTokenizer.TT_WORD && 
				eTok.sval.equalsIgnoreCase("NVL") &&
				eTok.nextToken() == '(')
			{
				Predicate newPred = new Predicate();
				eTok.nextToken();
				newPred.setLHS(prsAExp());
				newPred.setOperator(Attribute.OP_NVL);
				if (eTok.ttype == ',')
				{
					eTok.nextToken();
					newPred.setRHS(prsAExp());
					if (newPred.isFlagSet(Predicate.RHS_IS_CONST) &&
					    pred.rhs.equals(newPred.rhs))
					{
						pred.lhs = newPred.lhs;            	
						pred.operator = newPred.operator;
						pred.rhs = newPred.rhs;
						pred.setFlag(newPred.getFlags());
						eTok = null;
					}
				}
			}
		}
		catch(RuntimeException re)
		{
			// reset to original predicate
			eTok = saveEft;
		}
		eTok = saveEft;
	}

	/**
	 * Reads factors joined by + - * / or ||, with no spaces in the result. A sub-query is rejected
	 * because it cannot be indexed. It stops at the first token that is not one of these
	 * operators.
	 */
	private String prsAExp()
	{
		StringBuffer sb = new StringBuffer();
		boolean done = false;
		
		if (eTok.ttype == StreamTokenizer.TT_WORD &&
			eTok.sval.equalsIgnoreCase("SELECT"))
			Assert(false,"Expressions with sub-queries cannot be indexed");
		
		sb.append(prsAFactor());
		while (!done)
		{
			switch(eTok.ttype)
			{
			case '+':
			case '-':
			case '*':
			case '/':
				break;
			case '|':
				sb.append((char)eTok.ttype);
				// A single | is not an operator; only || is accepted.
				Assert(eTok.nextToken() == '|', " '||' expected for string concatenation");
				break;
			default:
				done = true;
				continue;
			}
			sb.append((char)eTok.ttype);
			eTok.nextToken();
			sb.append(prsAFactor());
		}
		return sb.toString();
	}

	/**
	 * Reads one operand: optional sign, then a parenthesised expression, string literal, digit
	 * run, or dotted identifier that may be a call. Words are uppercased and quoted names keep
	 * their case. Each '(' raises openPar and each ')' lowers it. A call named EXTRACT,
	 * EXISTSNODE, SDO_WITHIN_DISTANCE or SDO_RELATE sets extensiblePred.
	 */
	private String prsAFactor()
	{
		StringBuffer sb = new StringBuffer();
		
		if (eTok.ttype == '-' || eTok.ttype == '+') // unary negation / plus
		{
			sb.append((char)eTok.ttype);
			eTok.nextToken();
		}
		
		if (eTok.ttype == '(')
		{
			sb.append((char)eTok.ttype);
			eTok.nextToken();
			openPar++;
			
			sb.append(prsAExp());
			
			if (eTok.ttype != ')')
			{
				openPar = 0;
				throw new ParenMismatch();
			}
			sb.append((char)eTok.ttype);
			eTok.nextToken();
			openPar--;
		}
		else
		if (eTok.ttype == '\'')
		{
			sb.append(eTok.getSQLLiteral());
			eTok.nextToken();
			// At the end of input a literal must close with a quote, catching unterminated
			// strings.
			if (eTok.ttype == StreamTokenizer.TT_EOF)
				Assert(eTok.expr.trim().charAt(eTok.expr.trim().length()-1) == '\'', "Improper string termination");
		}
		else
		if ((eTok.ttype >= '0' && eTok.ttype <= '9') ||
			 eTok.ttype == '.') // copied as is
			 do
		{
			sb.append((char) eTok.ttype);
			eTok.nextToken();
		} while
		 ((eTok.ttype >= '0' && eTok.ttype <= '9') ||
			  eTok.ttype == '.');
		else
		if (eTok.ttype == StreamTokenizer.TT_WORD || eTok.ttype == '\"')
		{
	        do
	        {
	        	if (eTok.ttype == '.')
	        	{
	        		sb.append((char)eTok.ttype);
	        		eTok.nextToken();
	        	}
	        	if (eTok.ttype == '\"') // case sensitive token
	        	{
	        		sb.append(eTok.getSQLCasenName());
					eTok.nextToken();
					if (eTok.ttype == StreamTokenizer.TT_EOF)
						Assert(eTok.expr.trim().charAt(eTok.expr.trim().length()-1) == '\"', "Improper string termination");
	        	}
	        	else
	        	{
	        		sb.append(eTok.sval.toUpperCase());
	        		eTok.nextToken();
	        	}
	        } while (eTok.ttype == '.');
	        
	        // might just be a function !!!
	        if (eTok.ttype == '(')
	        {
	        	if (sb.toString().equals("EXTRACT"))
	        		extensiblePred = XPATH_EXTRACT;
	        	else
	        	if (sb.toString().equals("EXISTSNODE"))
	        		extensiblePred = XPATH_EXISTS;
	        	else
	        	if (sb.toString().equals("SDO_WITHIN_DISTANCE"))
	        		extensiblePred = SDO_WIDISTANCE;
	        	else
	        	if (sb.toString().equals("SDO_RELATE"))
	        		extensiblePred = SDO_RELATE;

	        	openPar++;
	        	
		        do
		        {
		        	sb.append((char)eTok.ttype);
		        	eTok.nextToken();
		        	// Allows an empty argument list such as f().
		        	if (eTok.ttype != ')')
		        		sb.append(prsAExp());
		        } while (eTok.ttype == ',');
		        
		        if (eTok.ttype != ')')
		        {
		        	// if could be case of something like: VARCHAR2(10 BYTE)
		        	if (!(sb.toString().startsWith("VARCHAR2(") && eTok.ttype == StreamTokenizer.TT_WORD &&
		        		 (eTok.sval.toUpperCase().equals("BYTE") ||
		        		  eTok.sval.toUpperCase().equals("CHAR"))))
		        	{
		        		openPar = 0;
		        		throw new ParenMismatch();
		        	}
		        	sb.append(" " + eTok.sval.toUpperCase());
		        	eTok.nextToken();
		        	if (eTok.ttype != ')')
		        	{
		        		openPar = 0;
		        		throw new ParenMismatch();
		        	}
		        }
		        sb.append((char)eTok.ttype);
		        eTok.nextToken();
		        openPar--;
	        }

		}
        
        // A factor that consumed nothing, as when an operator or end of input stands where a value
        // belongs, is a syntax error.
        if (sb == null || sb.length() == 0)
        	Assert(false, "invalid syntax : premature end of expression");
        
        return sb.toString();
	}
}

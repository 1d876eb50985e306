/*
 * Tests index creation, index maintenance and statistics by calling database functions and reading
 * back the tables they fill. setUp registers index CONS_IDX, whose predicate table has three
 * operator/value column pairs, for MODEL, PRICE and YEAR. Each test inserts expressions, makes a
 * call, and compares rows rendered as '|'-joined strings. A null call result means success;
 * otherwise the result is the error message.
 */
package oracle.expfil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import oracle.expfil.rlmgr.RLMPropertiesParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ExpfilIndexTest
{
  /**
   * Each test gets a fresh session as SCOTT, whose URL comes from a system property.
   */
  @Rule
  public StandinDb db = new StandinDb();

  @Before
  public void setUp() throws Exception
  {
    // Attribute ids 1 to 3 map to OP1/V1, OP2/V2 and OP3/V3. MILEAGE is not listed, so predicates
    // on it can only go to SPARSE.
    db.run("CREATE TABLE CONS_EXP (ID NUMBER, INTEREST VARCHAR2(4000));\n" +
           "CREATE TABLE CONS_PREDTAB (RID VARCHAR2(30), SPARSE VARCHAR2(4000)," +
           " OP1 NUMBER(2), V1 VARCHAR2(30), OP2 NUMBER(2), V2 NUMBER(10), OP3 NUMBER(2), V3 NUMBER(10));\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('SCOTT','CONS_IDX','CONS_PREDTAB','CONS_EXP','INTEREST');\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES" +
           " (OWNER,INDEX_NAME,ATTRIBUTE_ID,SUBEXPRESSION,DATA_TYPE,OPERATOR_LIST) VALUES" +
           " ('SCOTT','CONS_IDX',1,'MODEL','VARCHAR2(20)','=, like')," +
           " ('SCOTT','CONS_IDX',2,'PRICE','NUMBER','all, between')," +
           " ('SCOTT','CONS_IDX',3,'YEAR','NUMBER','>=, >');\n");
  }

  /**
   * Ids run from 1 in array order, and single quotes are doubled for the SQL literal.
   */
  private void addExpressions(String table, String[] exps) throws Exception
  {
    for (int i = 0; i < exps.length; i++)
      db.run("INSERT INTO " + table + " VALUES (" + (i + 1) + ", '" + exps[i].replace("'", "''") + "')");
  }

  /**
   * Each disjunct of an 'or' gets its own row under the same RID.
   */
  @Test
  public void createEFIndexWritesOneRowPerDisjunct() throws Exception
  {
    addExpressions("CONS_EXP", new String[] {
      "Model = 'Taurus' and Price < 15000 and Mileage < 25000",
      "Price between 10000 and 20000 or Model like 'Tau%'" });

    assertNull(db.call("CREATEEFINDEX('SCOTT', 'CONS_IDX')"));
    // For the between, PRICE binds operator 5 with 10000 and the upper bound goes to SPARSE. The
    // like row binds operator 11 with the prefix before '%' and keeps the whole predicate in
    // SPARSE.
    assertEquals(Arrays.asList(
      "1| MILEAGE < 25000 |1|Taurus|2|15000|null|null",
      "2| PRICE <= 20000|null|null|5|10000|null|null",
      "2| MODEL LIKE 'Tau%' |11|Tau|null|null|null|null"),
      db.rows("SELECT * FROM CONS_PREDTAB ORDER BY RID, OP1"));
  }

  /**
   * Errors come back as the call's string value, and no row is written.
   */
  @Test
  public void createEFIndexErrors() throws Exception
  {
    db.run("INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('HR','CONS_IDX','CONS_PREDTAB','CONS_EXP','INTEREST')");
    // An index registered under HR returns "Invalid Operation" when created from SCOTT's session.
    assertEquals("Invalid Operation", db.call("CREATEEFINDEX('HR', 'CONS_IDX')"));
    // An unknown index name returns the driver's no-data message.
    assertEquals("No data is available [2000-232]", db.call("CREATEEFINDEX('SCOTT', 'NO_IDX')"));
    assertEquals(0, db.rows("SELECT * FROM CONS_PREDTAB").size());
  }

  /**
   * All three predicates are indexed, so SPARSE is null: '=' gives operator 1, '!=' gives 6 and
   * '>=' gives 5.
   */
  @Test
  public void maintainEFIndexAddsTheGivenRow() throws Exception
  {
    assertNull(db.call("MAINTAINEFINDEX('SCOTT', 'CONS_IDX', 'AAAB', " +
                       "'Year >= 2000 and Model = ''Mustang'' and Price != 5')"));
    assertEquals(Arrays.asList("AAAB|null|1|Mustang|6|5|5|2000"),
                 db.rows("SELECT * FROM CONS_PREDTAB"));

    // another owner's index: the row goes to that owner's predicate table
    db.run("CREATE SCHEMA HR;\n" +
           "CREATE TABLE HR.CONS_PREDTAB AS SELECT * FROM CONS_PREDTAB WHERE 1 = 0;\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('HR','CONS_IDX','CONS_PREDTAB','CONS_EXP','INTEREST');\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES (OWNER,INDEX_NAME,ATTRIBUTE_ID,SUBEXPRESSION," +
           "DATA_TYPE,OPERATOR_LIST) SELECT 'HR',INDEX_NAME,ATTRIBUTE_ID,SUBEXPRESSION,DATA_TYPE,OPERATOR_LIST" +
           " FROM EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES");
    // A row for HR's index goes to HR's predicate table, and SCOTT's table still holds only AAAB.
    assertNull(db.call("MAINTAINEFINDEX('HR', 'CONS_IDX', 'AAAC', 'Model = ''Focus''')"));
    assertEquals(Arrays.asList("AAAC|null|1|Focus|null|null|null|null"),
                 db.rows("SELECT * FROM HR.CONS_PREDTAB"));
    assertEquals(1, db.rows("SELECT * FROM CONS_PREDTAB").size());
  }

  @Test
  public void getExpsetStatsCountsPredicates() throws Exception
  {
    addExpressions("CONS_EXP", new String[] {
      "Model = 'Taurus' and Price < 15000 and Mileage < 25000",
      "Price between 10000 and 20000 or Model like 'Tau%'",
      "Model = " });
    // DESCR appears in no expression and gets no statistics row.
    db.run("INSERT INTO EXFSYS.ADM_EXPFIL_ATTRIBUTES VALUES ('SCOTT','CAR4SALE','MODEL','VARCHAR2(20)','NO')," +
           " ('SCOTT','CAR4SALE','PRICE','NUMBER','NO'), ('SCOTT','CAR4SALE','DESCR','CLOB','NO');\n" +
           "INSERT INTO EXFSYS.EXF$EXPRSET (EXSOWNER,EXSTABNM,EXSCOLNM) VALUES ('SCOTT','CONS_EXP','INTEREST')");

    assertNull(db.call("GETEXPSETSTATS('SCOTT', 'CONS_EXP', 'INTEREST', 'CAR4SALE')"));
    // A between counts once under NOBETPREDS, and the expression that does not parse adds to no
    // counter.
    assertEquals(Arrays.asList(
      "MILEAGE|0|1|0|0|0|0|0|0|0|0|0",
      "MODEL|1|0|0|0|0|0|0|0|0|0|1",
      "PRICE|0|1|0|0|0|0|0|0|1|0|0"),
      db.rows("SELECT PREDLHS, NOEQPREDS, NOLTPREDS, NOGTPREDS, NOLTEQPRS, NOGTEQPRS, NONEQPRS," +
              " NOISNLPRS, NOISNNLPRS, NOBETPREDS, NONVLPREDS, NOLIKEPRS FROM EXF$EXPSETSTATS" +
              " WHERE ESETOWNER = 'SCOTT' AND ESETTABLE = 'CONS_EXP' ORDER BY PREDLHS"));
    // 5 predicates in 3 disjuncts, and one expression that doesn't parse
    assertEquals(Arrays.asList("3|1.6666666|1.6666666|true"),
                 db.rows("SELECT EXSETNEXP, AVGPRPEXP, EXSETSPRP, EXSETLANL IS NOT NULL FROM EXF$EXPRSET"));
  }

  @Test
  public void predicatesBoundByOperatorTypeAndDuplicate() throws Exception
  {
    // PRICE has two attribute ids, so a between can bind one bound in each pair. SOLD is a DATE,
    // and MAKE indexes only '!=' and like.
    db.run("CREATE TABLE DUP_EXP (ID NUMBER, E VARCHAR2(4000));\n" +
           "CREATE TABLE DUP_PREDTAB (RID VARCHAR2(30), SPARSE VARCHAR2(4000), OP1 NUMBER(2), V1 NUMBER(10)," +
           " OP2 NUMBER(2), V2 NUMBER(10), OP3 NUMBER(2), V3 DATE, OP4 NUMBER(2), V4 VARCHAR2(30));\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('SCOTT','DUP_IDX','DUP_PREDTAB','DUP_EXP','E');\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES" +
           " (OWNER,INDEX_NAME,ATTRIBUTE_ID,SUBEXPRESSION,DATA_TYPE,OPERATOR_LIST) VALUES" +
           " ('SCOTT','DUP_IDX',1,'PRICE','NUMBER','between'), ('SCOTT','DUP_IDX',2,'PRICE','NUMBER','between')," +
           " ('SCOTT','DUP_IDX',3,'SOLD','DATE','='), ('SCOTT','DUP_IDX',4,'MAKE','VARCHAR2(20)','!=, like')");
    addExpressions("DUP_EXP", new String[] {
      "Price between 10000 and 20000",
      "Price >= 7 and Price <= 9 and Price < 8",
      "Sold = TO_DATE('2020-01-31','YYYY-MM-DD') or Sold = '31-JAN-2020' or Sold = 'junk'",
      "Make != 'Ford' or Make >= 'A'",
      "Make like 'A!_B%' escape '!' or Make like '%x' or Make like 'Abcdefghijklmnop%'",
      "Price > " });

    assertNull(db.call("CREATEEFINDEX('SCOTT', 'DUP_IDX')"));
    // Price between binds >= 10000 (5) and <= 20000 (4); the third PRICE predicate falls to
    // SPARSE. Both date forms bind the same value, while 'junk' goes to SPARSE. Make >= is not
    // listed and goes to SPARSE. The like prefix drops its escape character, a leading '%' gives
    // no prefix, and a long prefix is cut to ten characters. The unparsable text is stored raw.
    assertEquals(Arrays.asList(
      "1|null|5|10000|4|20000|null|null|null|null",
      "2| PRICE < 8 |5|7|4|9|null|null|null|null",
      "3|null|null|null|null|null|1|2020-01-31 00:00:00.0|null|null",
      "3|null|null|null|null|null|1|2020-01-31 00:00:00.0|null|null",
      "3| SOLD = 'junk' |null|null|null|null|null|null|null|null",
      "4|null|null|null|null|null|null|null|6|Ford",
      "4| MAKE >= 'A' |null|null|null|null|null|null|null|null",
      "5| MAKE LIKE '%x' |null|null|null|null|null|null|null|null",
      "5| MAKE LIKE 'A!_B%'  ESCAPE '!' |null|null|null|null|null|null|11|A_B",
      "5| MAKE LIKE 'Abcdefghijklmnop%' |null|null|null|null|null|null|11|Abcdefghij",
      "6|Price > |null|null|null|null|null|null|null|null"),
      db.rows("SELECT * FROM DUP_PREDTAB ORDER BY RID, SPARSE NULLS FIRST"));
  }

  @Test
  public void spatialPredicateOnAnAttributeNotIndexedGoesToSparse() throws Exception
  {
    // Loc is not indexed, so both spatial predicates are rewritten into SPARSE text.
    addExpressions("CONS_EXP", new String[] {
      "SDO_WITHIN_DISTANCE(Loc, SDO_GEOMETRY(2001, NULL, NULL, NULL, NULL), 'distance=10') = 'TRUE'",
      "SDO_RELATE(Loc, SDO_GEOMETRY(2001, NULL, NULL, NULL, NULL), 'mask=inside') = 'TRUE'" });

    assertNull(db.call("CREATEEFINDEX('SCOTT', 'CONS_IDX')"));
    // The distance becomes an sdo_buffer of 10.0 with tolerance 0.005 and mask ANYINTERACT;
    // mask=inside becomes 'INSIDE'.
    assertEquals(Arrays.asList(
      "1| MDSYS.SDO_GEOM.RELATE(LOC, 'ANYINTERACT',  sdo_geom.sdo_buffer(SDO_GEOMETRY(2001,NULL,NULL,NULL,NULL)," +
      "10.0,0.005,'distance=10') , 0.005) = 'TRUE' ",
      "2| MDSYS.SDO_GEOM.RELATE(LOC, 'INSIDE', SDO_GEOMETRY(2001,NULL,NULL,NULL,NULL), 0.005) = 'TRUE' "),
      db.rows("SELECT RID, SPARSE FROM CONS_PREDTAB ORDER BY RID"));
  }

  @Test
  public void mainMethodsRunAgainstTheNamedDatabase() throws Exception
  {
    db.conn.close();
    // The database name and user are swapped in the URL, so the main methods run against a
    // separate database as EXFSDO.
    String url = System.getProperty("standin.url").replace("mem:expfil", "mem:j18").replace("SCOTT", "EXFSDO");
    db.open(url, "EXFSDO");
    db.run("CREATE TABLE EXP (E VARCHAR2(4000));\n" +
           "INSERT INTO EXP VALUES ('A = 1');\n" +
           "CREATE TABLE PREDTAB (RID VARCHAR2(30), SPARSE VARCHAR2(4000), OP1 NUMBER(2), V1 NUMBER(10));\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('EXFSDO','EXPIDX','PREDTAB','EXP','E');\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES" +
           " (OWNER,INDEX_NAME,ATTRIBUTE_ID,SUBEXPRESSION,DATA_TYPE,OPERATOR_LIST) VALUES" +
           " ('EXFSDO','EXPIDX',1,'A','NUMBER','=')");
    // main reads this property to find its connection.
    System.setProperty("hostdb.url", url + ";USER=EXFSDO");

    ExpfilIndex.main(new String[0]);
    RLMPropertiesParser.main(new String[0]);   // fails when it can't reach its tables
    // 'A = 1' becomes one indexed row: operator 1 with value 1.
    assertEquals(Arrays.asList("1|null|1|1"), db.rows("SELECT * FROM PREDTAB"));
  }
}

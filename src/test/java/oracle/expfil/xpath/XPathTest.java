/*
 * Tests how XPath predicates in stored expressions are bound to the tags of an expression filter
 * index, and how TagsLocator reads tags from a document. indexRows sets up a predicate table and
 * catalog rows for one index whose XMLType attribute DOC has five tags. It then loads the given
 * expressions, builds the index with CREATEEFINDEX and returns the predicate table rows, which the
 * tests compare with expected ones. The last test runs TagsLocator over an XML document and checks
 * the positions and values it collects into each tag's lists.
 */
package oracle.expfil.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import oracle.expfil.StandinDb;
import oracle.expfil.xpath.types.EfXptaginfo;
import oracle.expfil.xpath.types.TagsArray;

import org.junit.Rule;
import org.junit.Test;

public class XPathTest
{
  @Rule
  public StandinDb db = new StandinDb();

  /* the predicate table rows, without the sparse column, of an index whose XMLType attribute DOC
   * has the tags Publication, Publication@type, Author, Price and Author@pub-id */
  private List<String> indexRows(String[] exps) throws Exception
  {
    // The catalog rows give the tags IDs 1 to 5, and the table has one OP/V column pair for each.
    // V2 is a string column and V4 a number column, matching the CHAR VALUE and INT VALUE filter
    // types of tags 2 and 4.
    db.run("CREATE TABLE PUB_EXP (ID NUMBER, E VARCHAR2(4000));\n" +
           "CREATE TABLE PUB_PREDTAB (RID VARCHAR2(30), SPARSE VARCHAR2(4000), OP1 NUMBER(2), V1 NUMBER(3)," +
           " OP2 NUMBER(2), V2 VARCHAR2(30), OP3 NUMBER(2), V3 NUMBER(3), OP4 NUMBER(2), V4 NUMBER(10)," +
           " OP5 NUMBER(2), V5 NUMBER(3));\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_INDEXES VALUES ('SCOTT','PUB_IDX','PUB_PREDTAB','PUB_EXP','E');\n" +
           "INSERT INTO EXFSYS.ALL_EXPFIL_PREDTAB_ATTRIBUTES" +
           " (OWNER,INDEX_NAME,ATTRIBUTE_ID,SUBEXPRESSION,XMLTYPE_ATTR,XPTAG_TYPE,XPFILTER_TYPE) VALUES" +
           " ('SCOTT','PUB_IDX',1,'Publication','DOC','XML ELEMENT','POSITIONAL')," +
           " ('SCOTT','PUB_IDX',2,'Publication@type','DOC','XML ATTRIBUTE','CHAR VALUE')," +
           " ('SCOTT','PUB_IDX',3,'Author','DOC','XML ELEMENT','POSITIONAL')," +
           " ('SCOTT','PUB_IDX',4,'Price','DOC','XML ELEMENT','INT VALUE')," +
           " ('SCOTT','PUB_IDX',5,'Author@pub-id','DOC','XML ATTRIBUTE','POSITIONAL')");
    for (int i = 0; i < exps.length; i++)
      db.run("INSERT INTO PUB_EXP VALUES (" + (i + 1) + ", '" + exps[i].replace("'", "''") + "')");
    assertNull(db.call("CREATEEFINDEX('SCOTT', 'PUB_IDX')"));
    // There must be one row mentioning DOC in SPARSE per expression before the rows are returned.
    assertEquals(exps.length, db.rows("SELECT * FROM PUB_PREDTAB WHERE SPARSE LIKE '%(DOC,%'").size());
    // Each row comes back joined with '|', RID first, with empty columns shown as null.
    return db.rows("SELECT RID, OP1, V1, OP2, V2, OP3, V3, OP4, V4, OP5, V5 FROM PUB_PREDTAB ORDER BY RID");
  }

  @Test
  public void xpathPredicatesBindTheirTags() throws Exception
  {
    // Row 1 fills pairs 1 to 3: Publication, its type 'book', and Author. '//Author' in row 2
    // fills only pair 3, with a different operator code (5) than the child step of row 1. Row 4
    // puts the number 10 in pair 4. The or inside row 5's filter leaves only Publication bound,
    // and text() in row 6 adds nothing beyond its path tags.
    assertEquals(Arrays.asList(
      "1|1|1|1|book|1|2|null|null|null|null",
      "2|null|null|null|null|5|1|null|null|null|null",
      "3|1|1|null|null|5|2|null|null|null|null",
      "4|1|1|null|null|null|null|1|10|null|null",
      "5|1|1|null|null|null|null|null|null|null|null",
      "6|1|1|null|null|1|2|null|null|null|null"),
      indexRows(new String[] {
        "EXISTSNODE(Doc, '/Publication[@type=\"book\"]/Author') = 1",
        "EXISTSNODE(Doc, '//Author') = 1",
        "EXISTSNODE(Doc, '/Publication//Author') = 1",
        "EXISTSNODE(Doc, '/Publication[Price=10]') = 1",
        "EXISTSNODE(Doc, '/Publication[@type=\"book\" or Price=10]') = 1",
        "EXTRACT(Doc, '/Publication/Author/text()') IS NOT NULL" }));
  }

  @Test
  public void xpathRules() throws Exception
  {
    // Row 1 also fills pair 5 for @pub-id. Paths through Book, which is not a tag of the index,
    // leave pair 1 empty but still bind Author (rows 2 and 3). Price="ten" puts nothing in the
    // number column, the last() filter leaves its row empty, and in row 6 only the first
    // EXISTSNODE shows.
    assertEquals(Arrays.asList(
      "1|1|1|null|null|1|2|null|null|1|3",
      "2|null|null|null|null|5|2|null|null|5|3",
      "3|null|null|null|null|1|2|null|null|null|null",
      "4|1|1|null|null|null|null|null|null|null|null",
      "5|null|null|null|null|null|null|null|null|null|null",
      "6|1|1|null|null|null|null|null|null|null|null"),
      indexRows(new String[] {
        "EXISTSNODE(Doc, '/Publication/Author/@pub-id') = 1",
        "EXISTSNODE(Doc, '//Book/Author[@pub-id]') = 1",
        "EXISTSNODE(Doc, '/Book/Author') = 1",
        "EXISTSNODE(Doc, '/Publication[Price=\"ten\"]') = 1",
        "EXISTSNODE(Doc, '/Publication[last()]') = 1",
        "EXISTSNODE(Doc, '/Publication') = 1 and EXISTSNODE(Doc, '/Book/Publication') = 1" }));
  }

  @Test
  public void locateTagsFillsPositionsAndValues() throws Exception
  {
    // Publication@type appears three times with different flag bits, so the results show how each
    // flag changes what is collected.
    EfXptaginfo[] tags = {
      new EfXptaginfo("Author", new BigDecimal(0x08 | 0x20)),
      new EfXptaginfo("Publication@type", new BigDecimal(0x10 | 0x80)),
      new EfXptaginfo("Publication@type", new BigDecimal(0x10 | 0x20)),
      new EfXptaginfo("Price", new BigDecimal(0x08 | 0x100)),
      new EfXptaginfo("Publication@n", new BigDecimal(0x10 | 0x100)),
      new EfXptaginfo("Publication@type", new BigDecimal(0x10 | 0x100)) };
    String doc = "<Publication type=\"book\" n=\" 7 \"><Author>Scott</Author><Author>Kim</Author>" +
                 "<Price>10</Price><Price>ten</Price></Publication>";

    // locateTags fills the lists inside the given tags, which are read back afterwards.
    TagsLocator.locateTags(new ByteArrayInputStream(doc.getBytes("UTF-8")), new TagsArray(tags));
    assertEquals("[2, 2]", Arrays.asList(tags[0].getPoslst().getArray()).toString());
    assertEquals("[book]", Arrays.asList(tags[1].getVarclst().getArray()).toString());
    assertEquals("[2]", Arrays.asList(tags[2].getPoslst().getArray()).toString());
    // Price holds 'ten' besides 10, so its type becomes -1 and no numbers are kept.
    // Publication@type with the same flag gets -1 as well, because 'book' is not a number, while
    // n=" 7 " yields 7 with its spaces trimmed.
    assertEquals(-1, tags[3].getType().intValue());
    assertEquals(0, tags[3].getNumblst().getArray().length);
    assertEquals("[7]", Arrays.asList(tags[4].getNumblst().getArray()).toString());
    assertEquals(-1, tags[5].getType().intValue());
  }
}

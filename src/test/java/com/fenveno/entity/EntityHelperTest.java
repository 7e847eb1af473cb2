/*
 * Robolectric tests of EntityHelper against a schema written for each test. The helper method
 * writes an objects document into a temporary folder and builds an EntityHelper over a database in
 * the same folder. It then calls initEntityTable with a version number. The tests cover saving,
 * reading, updating and deleting rows together with their children, unknown tables and columns,
 * schema upgrades that keep data, and the daily log of failures.
 */
package com.fenveno.entity;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.fenveno.common.Constant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityHelperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A database made from a schema XML, as the app's helpers make theirs. */
    private EntityHelper helper(String xml, int version) throws IOException {
        // The schema and database paths are the same on every call within a test. A second call
        // therefore reopens the same database with a new schema and version, and the upgrade tests
        // rely on this.
        File schema = new File(dir.getRoot(), "schema.xml");
        try (FileWriter out = new FileWriter(schema)) {
            out.write("<objects>" + xml + "</objects>");
        }
        // The constructor is reached through an empty anonymous subclass.
        EntityHelper helper = new EntityHelper(new File(dir.getRoot(), "test.db").getPath(), schema.getPath()) {
        };
        assertTrue(helper.initEntityTable(version));
        return helper;
    }

    /**
     * Orders are keyed by wonum and declare line as their child object. Line has a single text
     * field.
     */
    private static final String ORDERS = "<object name=\"orders\"><field name=\"wonum\" iskey=\"yes\"/><field name=\"hrid\"/>"
            + "<childobject name=\"line\"/></object><object name=\"line\"><field name=\"text\"/></object>";

    @Test
    public void savesReadsUpdatesAndDeletesWithChildren() throws IOException {
        EntityHelper helper = helper(ORDERS, 0);
        assertEquals(Collections.singletonList("wonum"), helper.getSchema("orders").keys);
        Entity order = helper.newEntity("orders");
        order.put("wonum", "W1");
        order.put("hrid", "H1");
        Entity line = helper.newEntity("line");
        line.put("text", "first");
        // The child row is attached to the order, so one saveEntity call stores both.
        order.childrensAdd("line", Collections.singletonList(line));
        helper.saveEntity(order);

        Entity read = helper.getEntity("orders", "wonum = 'W1'");
        assertEquals("H1", read.get("hrid"));
        // A row read back from the database carries the Sync status.
        assertEquals(Entity.Sync.Sync, read.syncStatus);
        assertEquals("first", read.childrens.get("line").get(0).get("text"));

        read.put("hrid", "H2");
        helper.saveEntity(read);
        assertEquals("H2", helper.getEntitys("orders", "wonum = ?", new String[]{"W1"}).get(0).get("hrid"));
        // Saving the parent again does not add a second line row, so the count stays at 1.
        assertEquals(1, helper.getTotal("line", "").intValue());

        // Deleting the order also removes its line rows, as the next two checks show.
        helper.deleteEntities("orders", "wonum = 'W1'");
        assertTrue(helper.getEntitys("orders").isEmpty());
        assertTrue(helper.getEntitys("line").isEmpty());
    }

    @Test
    public void missingRowsAndUnknownColumnsStoreAndReturnNothing() throws IOException {
        EntityHelper helper = helper(ORDERS, 0);
        assertNull(helper.getEntity("orders", "wonum = 'none'"));
        Entity bad = helper.newEntity("orders");
        bad.put("nosuchcolumn", "x");
        // The entity's only value is a column the table lacks. No row is stored, and the entity
        // keeps its Create status.
        helper.saveEntity(bad);
        assertEquals(Entity.CRUD.Create, bad.CRUD_Status);
        assertEquals(0, helper.getTotal("orders", "").intValue());
        assertNull(helper.getSchema("nosuchtable"));
    }

    @Test
    public void newSchemaVersionKeepsRowsOfTheColumnsBothHave() throws IOException {
        EntityHelper old = helper("<object name=\"orders\"><field name=\"wonum\"/><field name=\"gone\"/></object>", 0);
        Entity order = old.newEntity("orders");
        order.put("wonum", "W1");
        order.put("gone", "x");
        old.saveEntity(order);

        // Version 1 over the version-0 database is an upgrade. wonum is in both schemas and keeps
        // W1. The new column added reads back as an empty string, and gone is dropped.
        EntityHelper upgraded = helper("<object name=\"orders\"><field name=\"wonum\"/><field name=\"added\"/></object>", 1);

        List<Entity> rows = upgraded.getEntitys("orders");
        assertEquals(1, rows.size());
        assertEquals("W1", rows.get(0).get("wonum"));
        assertEquals("", rows.get(0).get("added"));
        assertFalse(upgraded.getFieldNames("orders").contains("gone"));
    }

    @Test
    public void upgradeCreatesTablesNewToTheSchemaAndCreatdataInsertsAfterAClose() throws IOException {
        // Version 0 creates only the orders table. The ORDERS schema at version 1 must then add
        // the line table.
        helper("<object name=\"orders\"><field name=\"wonum\"/></object>", 0);
        EntityHelper upgraded = helper(ORDERS, 1);
        assertTrue(upgraded.getEntitys("line").isEmpty());
        // creatdata returns -1 on failure, so any other value means the insert succeeded.
        assertNotEquals(-1, upgraded.creatdata(upgraded.newEntity("line")));
        assertEquals(1, upgraded.getTotal("line", "").intValue());
    }

    @Test
    public void eachFailureOfTheDayStaysInItsLog() throws IOException {
        // Today's log is named yyyyMMdd.log under LOGPATH. It is deleted first so that only this
        // test's two failures are counted.
        File log = new File(Constant.LOGPATH, new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        log.delete();
        EntityHelper helper = helper(ORDERS, 0);
        helper.deleteTable("nosuch", "1 = 1");
        helper.deleteTable("nosuch", "1 = 1");
        // Each failed delete writes one ": Exception" entry. Two entries split the text into three
        // parts, hence 3.
        assertEquals(3, new String(Files.readAllBytes(log.toPath())).split(": Exception").length);
    }
}

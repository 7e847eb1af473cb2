/*
 * Maps entity objects onto a SQLite database whose tables are described by an XML schema file. The
 * constructor parses that file into EntitySchema objects keyed by entity name; initTable,
 * initEntityTable and createDB then build one table per schema, and initEntityTable migrates
 * existing tables by copying rows through a renamed temp table. Tables created here carry the
 * fixed columns pguid, guid, transid, bizstatus, syncstatus and errormsg plus one TEXT column per
 * schema field, and a child row points at its parent through pguid. Read methods turn cursor rows
 * into Entity objects and recursively load children, while saveEntityWithChildren dispatches on
 * CRUD_Status to insert, update or delete a whole tree. Many methods share one lazily opened
 * handle and close it when done, so the next call reopens it; others open a connection of their
 * own.
 */
package com.fenveno.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenveno.common.Constant;
import com.fenveno.common.Slog;
import com.fenveno.entity.Entity.CRUD;
import com.fenveno.entity.Entity.Status;
import com.fenveno.entity.Entity.Sync;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

 public abstract class EntityHelper {
	/**
	 * Schemas keyed by the "name" attribute of each object element; a later object with the same
	 * name replaces the earlier one in this map.
	 */
	Map<String, EntitySchema> _schemas;
	/**
	 * Path of the SQLite database file, used both by openDatabase and as a File for the existence
	 * checks in initTable and initEntityTable.
	 */
	String connStr;
	private String xmlFilePath;
	/**
	 * Shared handle handed out by getDbReadableWriteable; methods that close it after use leave it
	 * non-null but closed.
	 */
	SQLiteDatabase db;
	/**
	 * Parses the schema eagerly, but creates no tables; initTable or initEntityTable must run
	 * before queries so that the tables exist.
	 */
	EntityHelper(String connStr, String xmlFilePath) {
		this.connStr = connStr;
		this.xmlFilePath = xmlFilePath;
		_schemas = new HashMap<String, EntitySchema>();
		loadSchema();
	}

	/**
	 * Opens the database on first use and again whenever a previous method closed the shared
	 * handle, so callers may close what they get back. OPEN_READWRITE without a create flag needs
	 * the file to exist already, which initTable and createDB ensure.
	 */
	private SQLiteDatabase getDbReadableWriteable(){
		if(db == null){
			return db = SQLiteDatabase.openDatabase(connStr, null, SQLiteDatabase.OPEN_READWRITE);
		}else if(!db.isOpen()){
			return db = SQLiteDatabase.openDatabase(connStr, null, SQLiteDatabase.OPEN_READWRITE);
		}else {
			return db;
		}
	}



	/**
	 * Expects root children named object, each holding field elements (with an optional
	 * iskey="yes") and childobject elements whose names are later read by fillEntity as child
	 * table names.
	 */
	private void loadSchema() {
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			document = reader.read(new File(xmlFilePath));

			Element root = document.getRootElement();
			List objects = root.elements();

			EntitySchema schema;
			Element element;
			for (Object o : objects) {
				element = (Element) o;
				// Any root child other than object is ignored, so extra elements in the file do
				// not become schemas.
				if (!element.getName().equals("object"))
					continue;
				schema = new EntitySchema();
				schema.entityName = element.attributeValue("name");
				List fields = element.elements();
				for (Object field : fields) {
					element = (Element) field;
					if (element.getName().equals("field")) {
						String fieldName = element.attributeValue("name");
						schema.fields.add(fieldName);
						String isKey = element.attributeValue("iskey");
						// Only the exact text "yes" marks a key; a missing attribute or any other
						// value leaves the field out of keys.
						if ("yes".equals(isKey)) {
							schema.keys.add(fieldName);
						}
					}
					if (element.getName().equals("childobject")) {
						String childObjectName = element
								.attributeValue("name");
						schema.childrens.add(childObjectName);
					}
				}
				_schemas.put(schema.entityName, schema);
			}
		} catch (DocumentException e) {
			// On a parse failure the error is only logged, leaving _schemas with whatever was
			// added before the failure, possibly nothing; getSchema then returns null for those
			// names.
			Slog.LogEx(e);
		}
	}

	/**
	 * Plain CREATE TABLE fails if the table already exists, so this is only called for absent
	 * tables: by createDB on a fresh file, by updateTable after renaming, and by initEntityTable
	 * when sqlite_master lacks the name.
	 */
	synchronized void createTable(EntitySchema schema) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("CREATE TABLE [");
		sqlBuilder.append(schema.entityName);
		// bizstatus and syncstatus are declared INT, but the save methods store enum names as
		// text; SQLite keeps non-numeric text as text under INT affinity, so the names survive.
		sqlBuilder.append("] ([pguid] TEXT,[guid] TEXT,[transid] TEXT,[bizstatus] INT,[syncstatus] INT,[errormsg] TEXT");
		for (String field : schema.fields) {
			sqlBuilder.append(",");
			sqlBuilder.append("[");
			sqlBuilder.append(field);
			sqlBuilder.append("] TEXT");
		}
		sqlBuilder.append(")");
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		sqliteDb.execSQL(sqlBuilder.toString());
		// Closing the shared handle here is why each later step in updateTable fetches it again
		// through getDbReadableWriteable.
		sqliteDb.close();
	}

	/**
	 * Migrates one table to the current schema: rename it to temp_name, create the new layout,
	 * copy the shared columns, drop the temp table. Columns dropped from the schema are lost with
	 * the temp table; new columns start as NULL.
	 */
	private synchronized void updateTable(EntitySchema schema) {
		String tableName = schema.entityName;

		// The rename must come first so createTable can reuse the original name without a clash.
		alterTableName(tableName);
		createTable(schema);
		// Returns the new table's columns in order, with those absent from temp_name blanked to
		// empty strings, so both loops below skip them.
		List<String> fields = getFieldsList(tableName);

		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO ").append(tableName).append(" (");

		for (String field : fields) {
			if (!field.isEmpty()) {
				insertSql.append(field).append(",");
			}
		}
		// Removes the trailing comma left by the loop. Example: columns pguid,guid,a with a new
		// column b blanked gives INSERT INTO t (pguid,guid,a) SELECT pguid,guid,a FROM temp_t.
		insertSql.deleteCharAt(insertSql.length() - 1).append(") SELECT ");

		for (String field : fields) {
			if (!field.isEmpty()) {
				insertSql.append(field).append(",");
			}
		}
		insertSql.deleteCharAt(insertSql.length() - 1).append(" FROM ").append(
				"temp_").append(tableName);
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		sqliteDb.execSQL(insertSql.toString());


		// Dropped only after the copy succeeded; if execSQL throws earlier, temp_name stays in the
		// database.
		String dropStr = "drop table temp_" + tableName;
		sqliteDb.execSQL(dropStr);
		sqliteDb.close();

	}

	private void alterTableName(String tableName) {
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		String alterTable = "ALTER TABLE " + tableName + " RENAME TO "
				+ "temp_" + tableName;
		sqliteDb.execSQL(alterTable);
		sqliteDb.close();

	}

	private List<String> getFieldsList(String tableName) {
		List<String> tmpFieldsList;
		List<String> fieldsList;
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor oldCursor = sqliteDb.rawQuery("pragma table_info( " + "temp_"
				+ tableName + " )", null);
		Cursor newCursor = sqliteDb.rawQuery("pragma table_info(" + tableName
				+ ")", null);

		tmpFieldsList = new ArrayList<String>();
		fieldsList = new ArrayList<String>();
		while (oldCursor.moveToNext()) {
			String field = oldCursor.getString(oldCursor.getColumnIndex("name"));
			tmpFieldsList.add(field);
		}
		while (newCursor.moveToNext()) {
			String field = newCursor.getString(newCursor.getColumnIndex("name"));
			fieldsList.add(field);
		}
		oldCursor.close();
		newCursor.close();
		sqliteDb.close();

		return compareFields(fieldsList, tmpFieldsList);
	}

	// Keeps the new table's columns that also exist in the old table; the others become empty strings.
	private List<String> compareFields(List<String> fieldsList,
			List<String> tmpFieldsList) {
		List<String> list = new ArrayList<String>(fieldsList);
		Set<String> oldFieldSet = new HashSet<String>(tmpFieldsList);
		int len = fieldsList.size();
		for (int i = 0; i < len; i++) {
			String field = fieldsList.get(i);
			// HashSet.add returns true only when the field was not already present, that is when
			// the old table lacks it. Example: new [guid,a,b], old [guid,a] gives [guid,a,""].
			if (oldFieldSet.add(field)) {
				list.set(i, "");
			}
		}
		return list;
	}

	/**
	 * filterCause is pasted after WHERE as raw SQL, so it must be a complete condition such as
	 * "guid='x'". Returns null when nothing matches and only the first row otherwise; errormsg is
	 * not read here.
	 */
	public synchronized Entity getEntity(String entityName, String filterCause) {
		Entity entity = new Entity();
		entity.name = entityName;
		String sql = "SELECT * FROM [" + entityName + "] WHERE "
				+ filterCause;
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		// getCount forces the query to run; returning null here lets callers tell a missing row
		// from an empty entity.
		if (cursor.getCount() < 1) {
			cursor.close();
			sqliteDb.close();
			return null;
		}
		EntitySchema schema = this.getSchema(entityName);
		if (cursor.moveToNext()) {
			for (String field : schema.fields) {
				entity.put(field, cursor.getString(cursor
						.getColumnIndex(field)));
			}
			entity.GUID = cursor.getString(cursor.getColumnIndex("guid"));
			entity.PGUID = cursor.getString(cursor.getColumnIndex("pguid"));
			int index = cursor.getColumnIndex("bizstatus");
			// valueOf requires the column to hold the exact name of a Status constant; a NULL
			// column or unknown text throws.
			entity.biz_Status = Status.valueOf(cursor.getString(index));
			index = cursor.getColumnIndex("syncstatus");
			entity.syncStatus = Sync.valueOf(cursor.getString(index));

		}

		cursor.close();
		sqliteDb.close();
		entity.CRUD_Status = CRUD.Retrieve;
		// Runs after the cursor and handle are closed, because fillEntity goes through getEntitys,
		// which fetches and closes the shared handle itself.
		fillEntity(entity);
		return entity;
	}

	/**
	 * Builds an unsaved entity with every schema field set to null; unlike newEntity it assigns no
	 * GUID, so children saved under it would get a null pguid.
	 */
	public synchronized Entity getNullEntity(String entityName) {
		Entity entity = new Entity();

		EntitySchema schema = this.getSchema(entityName);
		for (String field : schema.fields) {
			entity.put(field, null);
		}
		entity.name = entityName;
		entity.biz_Status = Status.Create;
		entity.CRUD_Status = CRUD.Create;
		entity.syncStatus = Sync.Sync;
		return entity;
	}

	/**
	 * Loads each child table named in the schema with rows whose pguid equals this entity's GUID,
	 * then recurses into every child. Each getEntitys call already fills its results, so
	 * grandchildren are loaded again by the inner loop.
	 */
	private boolean fillEntity(Entity entity) {
		EntitySchema schema = this.getSchema(entity.name);
		for (String children : schema.childrens) {
			List<Entity> entites = getEntitys(children, "(pguid=?)",
					new String[] { entity.GUID });
			// Child tables with no matching rows are left out of childrens, so an absent key means
			// no children, not an empty list.
			if (entites.size() < 1) {
				continue;
			}
			entity.childrens.put(children, entites);
			for (Entity e : entites) {
				fillEntity(e);
			}
		}
		return true;

	}

	/**
	 * Returns null for a name that was not in the XML; callers that read schema.fields then throw
	 * a NullPointerException.
	 */
	public EntitySchema getSchema(String entityName) {
		if (_schemas.containsKey(entityName)) {
			return _schemas.get(entityName);
		}
		return null;
	}

	/**
	 * Passes an empty filter, which getEntitys turns into a query without WHERE, returning every
	 * row with its children.
	 */
	public List<Entity> getEntitys(String entityName) {
		return getEntitys(entityName, "");
	}

	/**
	 * Removes all rows but keeps the table; children in other tables are not touched.
	 */
	public synchronized Boolean clearTable(String tableName) {

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("DELETE FROM").append("[").append(tableName).append(
				"]");
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		sqliteDb.execSQL(sqlBuilder.toString());
		sqliteDb.close();
		return null;
	}


	/**
	 * Loads matching rows with their children first, so deletEntity can remove each whole tree row
	 * by row.
	 */
	public synchronized boolean deleteEntities(String entityName, String queryStr) {
		List<Entity> entityList = this.getEntitys(entityName, queryStr);
		for (Entity entity : entityList) {
			this.deletEntity(entity);
		}
		return true;
	}
	/**
	 * Uses a connection of its own rather than the shared handle, and returns false only when
	 * execSQL throws.
	 */
	public  boolean deleteTable(String tableName){
		SQLiteDatabase sqliteDb= SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);


		String sql="DELETE FROM " +"["+tableName+"]";
		try{
			sqliteDb.execSQL(sql);
			sqliteDb.close();
		} catch (Exception e) {
			Slog.LogEx(e);
			return false;
		} finally {
			sqliteDb.close();
		}
		return true;
	}

	/**
	 * Same as the one-argument form, but filterCause is pasted after WHERE to limit which rows are
	 * removed.
	 */
	public  boolean deleteTable(String tableName,String filterCause){
		SQLiteDatabase sqliteDb= SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);


		String sql="DELETE FROM " +"["+tableName+"] WHERE "+filterCause;
		try{
			sqliteDb.execSQL(sql);
			sqliteDb.close();
		} catch (Exception e) {
			Slog.LogEx(e);
			return false;
		} finally {
			sqliteDb.close();
		}
		return true;
	}



	/**
	 * filterCause must not be null, because isEmpty is called on it; an empty string selects the
	 * whole table. Every row is converted and its children loaded recursively.
	 */
	public synchronized List<Entity> getEntitys(String entityName, String filterCause
			) {
		List<Entity> entitys = new ArrayList<Entity>();
		String sql="";
		if (filterCause.isEmpty()) {
			sql = "SELECT * FROM [" + entityName + "]";
		} else {

			sql =   "SELECT  * FROM [" + entityName + "] WHERE "
					+ filterCause;
		}
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		EntitySchema schema = this.getSchema(entityName);
		Entity entity;
		while (cursor.moveToNext()) {
			entity = new Entity();
			entity.name = entityName;
			entity.fillFields(schema.fields);
			for (String field : schema.fields) {
				entity.put(field, cursor.getString(cursor
						.getColumnIndex(field)));
			}
			entity.GUID = cursor.getString(cursor.getColumnIndex("guid"));
			entity.PGUID = cursor.getString(cursor.getColumnIndex("pguid"));
			entity.biz_Status =  Status.valueOf(cursor.getString(cursor.getColumnIndex("bizstatus")));
			entity.syncStatus = Sync.valueOf(cursor.getString(cursor.getColumnIndex("syncstatus")));
			entity.errorMsg = cursor.getString(cursor.getColumnIndex("errormsg"));
			entity.CRUD_Status = CRUD.Retrieve;
			this.fillEntity(entity);
			entitys.add(entity);
		}
		cursor.close();
		sqliteDb.close();
		return entitys;
	}

	/**
	 * Appends filterCause directly after the table name with no WHERE, so the caller supplies the
	 * keyword, for example " WHERE a=1" or " ORDER BY a"; the leading space is needed too.
	 */
	public synchronized List<Entity> getEntitys1(String entityName, String filterCause
	) {
		List<Entity> entitys = new ArrayList<Entity>();
		String sql="";
		if (filterCause.isEmpty()) {
			sql = "SELECT * FROM [" + entityName + "]";
		} else {

			sql = "SELECT  * FROM [" + entityName + "]"+filterCause;
		}
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		EntitySchema schema = this.getSchema(entityName);
		Entity entity;
		while (cursor.moveToNext()) {
			entity = new Entity();
			entity.name = entityName;
			entity.fillFields(schema.fields);
			for (String field : schema.fields) {
				entity.put(field, cursor.getString(cursor
						.getColumnIndex(field)));
			}
			entity.GUID = cursor.getString(cursor.getColumnIndex("guid"));
			entity.PGUID = cursor.getString(cursor.getColumnIndex("pguid"));
			entity.biz_Status =  Status.valueOf(cursor.getString(cursor.getColumnIndex("bizstatus")));
			entity.syncStatus = Sync.valueOf(cursor.getString(cursor.getColumnIndex("syncstatus")));
			entity.errorMsg = cursor.getString(cursor.getColumnIndex("errormsg"));
			entity.CRUD_Status = CRUD.Retrieve;
			this.fillEntity(entity);
			entitys.add(entity);
		}
		cursor.close();
		sqliteDb.close();
		return entitys;
	}


	/**
	 * Returns true as soon as one row matches filterCause, which is pasted after WHERE as raw SQL.
	 */
	public synchronized Boolean hasEntity(String entityName, String filterCause
	) {

		String sql =  "SELECT  * FROM [" + entityName + "] WHERE "
				+ filterCause;

		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			cursor.close();
			sqliteDb.close();
			return true;
		}

		cursor.close();
		sqliteDb.close();
		return false;
	}
	/**
	 * Lists the table's column names as reported by a SELECT * cursor, including the fixed columns
	 * such as guid and pguid.
	 */
	public synchronized List<String> getFieldNames(String entityName
	) {
		String sql =  "SELECT  * FROM [" + entityName + "]" ;
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		cursor.close();

		sqliteDb.close();
		ArrayList<String> list = new ArrayList<>();
		Collections.addAll(list, cursor.getColumnNames());
		return list;
	}

	/**
	 * True when the table holds at least one row.
	 */
	public synchronized Boolean hasEntity(String entityName
	) {
		String sql =  "SELECT  * FROM [" + entityName + "] " ;
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			cursor.close();
			sqliteDb.close();
			return true;
		}
		cursor.close();
		sqliteDb.close();
		return false;
	}


	/**
	 * The only read that binds values: each ? in filterCause takes the next element of
	 * selectionArgs in order. fillEntity relies on this with "(pguid=?)" to load children by
	 * parent GUID.
	 */
	public synchronized List<Entity> getEntitys(String entityName, String filterCause,String[] selectionArgs
	) {
		List<Entity> entitys = new ArrayList<Entity>();

		String sql = "SELECT * FROM [" + entityName + "] WHERE "
				+ filterCause;
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, selectionArgs);
		EntitySchema schema = this.getSchema(entityName);
		Entity entity;
		while (cursor.moveToNext()) {
			entity = new Entity();
			entity.name = entityName;
			entity.fillFields(schema.fields);
			for (String field : schema.fields) {
				entity.put(field, cursor.getString(cursor
						.getColumnIndex(field)));
			}
			entity.GUID = cursor.getString(cursor.getColumnIndex("guid"));
			entity.PGUID = cursor.getString(cursor.getColumnIndex("pguid"));
			entity.biz_Status =  Status.valueOf(cursor.getString(cursor.getColumnIndex("bizstatus")));
			entity.syncStatus = Sync.valueOf(cursor.getString(cursor.getColumnIndex("syncstatus")));
			entity.errorMsg = cursor.getString(cursor.getColumnIndex("errormsg"));
			entity.CRUD_Status = CRUD.Retrieve;
			this.fillEntity(entity);
			entitys.add(entity);
		}
		cursor.close();
		sqliteDb.close();
		return entitys;
	}



	/**
	 * Selects only the requested fields plus the fixed columns, so other schema fields are left as
	 * fillFields set them. Children are not loaded.
	 */
	public synchronized List<Entity> getEntities(String table, String[] fields,
			String queryStr) {
		List<Entity> entities = new ArrayList<Entity>();
		Entity entity;
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		for (String field : fields) {
			sql.append(field).append(",");
		}
		// The fixed columns are always appended because the loop below reads them from every row;
		// a requested name that repeats one of them would be selected twice.
		sql.append("pguid,guid,bizstatus,syncstatus,errormsg");
		if (queryStr.isEmpty()) {
			sql.append(" from ").append(table);
		} else {
			sql.append(" from ").append(table).append(" where ").append(
					queryStr);
		}
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql.toString(), null);
		Log.e("cccc", sql.toString());

		EntitySchema schema = this.getSchema(table);
		while (cursor.moveToNext()) {
			entity = new Entity();
			entity.name = table;
			entity.fillFields(schema.fields);
			for (String field : fields) {
				entity.put(field, cursor.getString(cursor
						.getColumnIndex(field)));
			}
			entity.GUID = cursor.getString(cursor.getColumnIndex("guid"));
			entity.PGUID = cursor.getString(cursor.getColumnIndex("pguid"));
			entity.biz_Status = Status.valueOf(cursor.getString(cursor
					.getColumnIndex("bizstatus")));
			entity.syncStatus = Sync.valueOf(cursor.getString(cursor
					.getColumnIndex("syncstatus")));
			entity.errorMsg = cursor.getString(cursor
					.getColumnIndex("errormsg"));
			entity.CRUD_Status = CRUD.Retrieve;
			entities.add(entity);
		}
		cursor.close();
		sqliteDb.close();
		return entities;
	}

	/**
	 * Fills one Entity from the query; every row overwrites the same object, so with several
	 * matches the last row wins, and with none the entity is returned as constructed, without a
	 * name.
	 */
	public synchronized Entity getEntity(String table, String[] fields,
			String queryStr) {
		Entity entity = new Entity();
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		for (String field : fields) {
			sql.append(field).append(",");
		}
		sql.append("pguid,guid,bizstatus,syncstatus,errormsg");
		if (queryStr.isEmpty()) {
			sql.append(" from ").append(table);
		} else {
			sql.append(" from ").append(table).append(" where ").append(
					queryStr);
		}
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql.toString(), null);
		Log.e("cccc", sql.toString());

		EntitySchema schema = this.getSchema(table);
		while (cursor.moveToNext()) {
			entity.name = table;
			entity.fillFields(schema.fields);
			for (String field : fields) {
				entity.put(field, cursor.getString(cursor
						.getColumnIndex(field)));
			}
			entity.GUID = cursor.getString(cursor.getColumnIndex("guid"));
			entity.PGUID = cursor.getString(cursor.getColumnIndex("pguid"));
			entity.biz_Status = Status.valueOf(cursor.getString(cursor
					.getColumnIndex("bizstatus")));
			entity.syncStatus = Sync.valueOf(cursor.getString(cursor
					.getColumnIndex("syncstatus")));
			entity.errorMsg = cursor.getString(cursor
					.getColumnIndex("errormsg"));
			entity.CRUD_Status = CRUD.Retrieve;
		}
		cursor.close();
		sqliteDb.close();
		return entity;
	}

	/**
	 * Deletes the row by guid, then recurses into the children already held in memory; it does not
	 * query the database for children, so only loaded trees are removed fully.
	 */
	private synchronized boolean deletEntity(Entity oldEntity) {
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		StringBuilder sqlString = new StringBuilder();
		sqlString.append("DELETE FROM").append("[").append(oldEntity.name)
				.append("]").append(" WHERE ").append("([guid]=?)");
		sqliteDb.execSQL(sqlString.toString(), new Object[] { oldEntity.GUID });
		sqliteDb.close();
		oldEntity.isSubmit = true;
		if (oldEntity.hasChildren()) {
			for (List<Entity> childEntities : oldEntity.childrens.values()) {
				for (Entity childEntity : childEntities) {
					this.deletEntity(childEntity);
				}
			}
		}

		return true;
	}

	/**
	 * Inserts the row inside its own transaction and, on success, sets each child's PGUID to this
	 * GUID before inserting it recursively. Each child uses a separate transaction, so a failed
	 * child does not undo the parent.
	 */
	private synchronized boolean createEntity(Entity newEntity) {
		ContentValues values = new ContentValues();
		for (String field : newEntity.getFields()) {
			values.put(field, newEntity.get(field));
		}
		values.put("bizstatus", newEntity.biz_Status.toString());
		values.put("syncstatus", newEntity.syncStatus.toString());
		values.put("guid", newEntity.GUID);
		values.put("pguid", newEntity.PGUID);
		long id = 0;
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		// endTransaction in finally rolls back unless setTransactionSuccessful was reached, so an
		// exception from insert leaves no partial row.
		sqliteDb.beginTransaction();
		try {
			id = sqliteDb.insert(newEntity.name, null, values);
			sqliteDb.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sqliteDb.endTransaction();
			sqliteDb.close();
		}
		// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
		newEntity.isSubmit = id != -1;
		if (newEntity.isSubmit)
			newEntity.CRUD_Status = CRUD.Retrieve;
		if (newEntity.isSubmit)
			if (newEntity.hasChildren()) {
				for (List<Entity> childrenEntities : newEntity.childrens
						.values()) {
					for (Entity childEntity : childrenEntities) {
						childEntity.PGUID = newEntity.GUID;
						this.createEntity(childEntity);
					}
				}
			}

		sqliteDb.close();
		return newEntity.isSubmit;
	}

	/**
	 * Looks up rows where keyName equals keyValue; if any exist they are all updated, otherwise a
	 * new row is inserted. errormsg is not written.
	 */
	public synchronized boolean saveOrUpdateEntity(Entity newEntity,
			String keyName, String keyValue) {
		SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("select *from ").append(newEntity.name).append(" where ")
				.append(keyName).append("=?");
		Cursor cursor = sqliteDb.rawQuery(sqlStr.toString(),
				new String[] { keyValue });
		ContentValues values = new ContentValues();
		for (String field : newEntity.getFields()) {
			values.put(field, newEntity.get(field));
		}
		values.put("guid", newEntity.GUID);
		values.put("pguid", newEntity.PGUID);
		values.put("bizstatus", newEntity.biz_Status.toString());
		values.put("syncstatus", newEntity.syncStatus.toString());

		long result;
		try {
			sqliteDb.beginTransaction();
			// The lookup happens before the transaction starts, so a row inserted in between by
			// another connection is not seen.
			if (cursor.getCount() > 0) {
				result = sqliteDb.update(newEntity.name, values, keyName + "=?",
						new String[] { keyValue });
			} else {
				result = sqliteDb.insert(newEntity.name, null, values);
			}
			sqliteDb.setTransactionSuccessful();
		} finally {
			sqliteDb.endTransaction();
			cursor.close();
			sqliteDb.close();
		}
		// update returns the number of changed rows and insert the row id or -1, so any positive
		// value means something was written.
		return result > 0;
	}
	/**
	 * Multi-key form: keyName and keyValue are matched by position, so both arrays must have the
	 * same length and order.
	 */
	public synchronized boolean saveOrUpdateEntity(Entity newEntity,
																 String[] keyName, String[] keyValue) {
		SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("select *from ").append(newEntity.name).append(" where ");
		StringBuilder conditions=new StringBuilder();
		for (String kName: keyName){
			conditions.append(kName).append("=? and ");
		}
		// Cuts the text before the last "and". Example: {"code","site"} gives "code=? and site=?
		// ". An empty keyName array makes lastIndexOf return -1 and substring throws.
		StringBuilder whereClause = new StringBuilder(conditions.substring(0,conditions.lastIndexOf("and")));
		Cursor cursor = sqliteDb.rawQuery(sqlStr.toString()+whereClause,
				keyValue);
		ContentValues values = new ContentValues();
		for (String field : newEntity.getFields()) {
			values.put(field, newEntity.get(field));
		}
		values.put("guid", newEntity.GUID);
		values.put("pguid", newEntity.PGUID);
		values.put("bizstatus", newEntity.biz_Status.toString());
		values.put("syncstatus", newEntity.syncStatus.toString());

		long result;
		try {
			sqliteDb.beginTransaction();
			if (cursor.getCount() > 0) {
				result = sqliteDb.update(newEntity.name, values,
						whereClause.toString(),keyValue);

			} else {
				result = sqliteDb.insert(newEntity.name, null, values);
			}

			sqliteDb.setTransactionSuccessful();
		} finally {
			sqliteDb.endTransaction();
			cursor.close();
			sqliteDb.close();
		}
		return result > 0;
	}

	/**
	 * Writes all fields, statuses, errormsg and pguid to the row with this GUID. PGUID must be
	 * non-null because toString is called on it. On success children are saved according to their
	 * own CRUD_Status.
	 */
	public synchronized boolean updateEntity(Entity entity) {
		ContentValues values = new ContentValues();
		for (String field : entity.getFields()) {
			values.put(field, entity.get(field));
		}
		values.put("bizstatus", entity.biz_Status.toString());
		values.put("syncstatus", entity.syncStatus.toString());
		values.put("errormsg", entity.errorMsg);
		values.put("pguid", entity.PGUID.toString());

		SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);
		long result = sqliteDb.update(entity.name, values, "[guid]=?",
				new String[] { entity.GUID });
		entity.isSubmit = result > 0;
		if (entity.isSubmit)
			entity.CRUD_Status = CRUD.Retrieve;
		if (entity.isSubmit)
			if (entity.hasChildren()) {
				for (List<Entity> childrenEntities : entity.childrens.values()) {
					for (Entity childEntity : childrenEntities) {
						this.saveEntityWithChildren(childEntity);
					}
				}
			}
		sqliteDb.close();
		return result > 0;
	}
	/**
	 * Same steps as updateEntity: update by guid, mark as submitted and save the children by
	 * status.
	 */
	public synchronized boolean updateEntity1(Entity entity) {
		ContentValues values = new ContentValues();
		for (String field : entity.getFields()) {
			values.put(field, entity.get(field));
		}
		values.put("bizstatus", entity.biz_Status.toString());
		values.put("syncstatus", entity.syncStatus.toString());
		values.put("errormsg", entity.errorMsg);
		values.put("pguid", entity.PGUID.toString());

		SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);
		long result = sqliteDb.update(entity.name, values, "[guid]=?",
				new String[] { entity.GUID });
		entity.isSubmit = result > 0;
		if (entity.isSubmit)
			entity.CRUD_Status = CRUD.Retrieve;
		if (entity.isSubmit)
			if (entity.hasChildren()) {
				for (List<Entity> childrenEntities : entity.childrens.values()) {
					for (Entity childEntity : childrenEntities) {
						this.saveEntityWithChildren(childEntity);
					}
				}
			}
		sqliteDb.close();
		return result > 0;
	}
	/**
	 * Same steps as updateEntity; batchnum is not part of the update.
	 */
	public synchronized boolean updateEntity3(Entity entity,String batchnum) {
		ContentValues values = new ContentValues();
		for (String field : entity.getFields()) {
			values.put(field, entity.get(field));
		}
		values.put("bizstatus", entity.biz_Status.toString());
		values.put("syncstatus", entity.syncStatus.toString());
		values.put("errormsg", entity.errorMsg);
		values.put("pguid", entity.PGUID.toString());

		SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);
		long result = sqliteDb.update(entity.name, values, "[guid]=?",
				new String[] { entity.GUID });
		entity.isSubmit = result > 0;
		if (entity.isSubmit)
			entity.CRUD_Status = CRUD.Retrieve;
		if (entity.isSubmit)
			if (entity.hasChildren()) {
				for (List<Entity> childrenEntities : entity.childrens.values()) {
					for (Entity childEntity : childrenEntities) {
						this.saveEntityWithChildren(childEntity);
					}
				}
			}
		sqliteDb.close();
		return result > 0;
	}



	/**
	 * entityField is the raw SET list and condition the raw WHERE text, for example
	 * "syncstatus='Sync'" and "guid='x'". Returns false only when execSQL throws.
	 */
	public synchronized boolean updateEntities(String entityName, String entityField,
			String condition) {

		SQLiteDatabase sqliteDB= SQLiteDatabase.openDatabase(connStr, null,
				SQLiteDatabase.OPEN_READWRITE);

		try{
			String sql="UPDATE"+" [" +entityName+ "]"+" SET "+entityField+" WHERE "+condition;
			Log.i("313fm", sql);
			sqliteDB.execSQL(sql);

		}catch (Exception e) {
			Slog.LogEx(e);
			return false;
		}finally {
			sqliteDB.close();
		}



		return true;
	}

	/**
	 * Chooses the write by CRUD_Status: Create inserts, Updated updates and Deleted removes the
	 * tree. The return value is true in every case, whatever the write reported.
	 */
	public synchronized boolean saveEntityWithChildren(Entity entity) {
		if (entity.CRUD_Status == CRUD.Create) {
			this.createEntity(entity);
		} else if (entity.CRUD_Status == CRUD.Updated) {
			this.updateEntity(entity);
		} else if (entity.CRUD_Status == CRUD.Deleted) {
			this.deletEntity(entity);
		}
		return true;
	}

	public boolean saveEntity(Entity entity) {
		return saveEntityWithChildren(entity);
	}

	/**
	 * Keeps going after an entity that reports failure; since saveEntityWithChildren returns true,
	 * allSaved becomes false only when an exception escapes the loop, which also stops the
	 * remaining entities.
	 */
	public boolean saveAll(List<Entity> entities) {
		boolean allSaved = true;
		try {
			for (Entity e : entities) {
				if (!saveEntityWithChildren(e))
					allSaved = false;
			}
		} catch (Exception e) {
			Slog.LogEx(e);
			allSaved = false;
		}

		return allSaved;
	}

	/**
	 * Creates an unsaved entity with a random UUID as GUID; saving it through
	 * saveEntityWithChildren inserts it, because CRUD_Status is Create.
	 */
	public Entity newEntity(String entityName) {
		Entity entity = new Entity();
		entity.name = entityName;
		EntitySchema schema = getSchema(entityName);
		entity.fillFields(schema.fields);
		entity.GUID = java.util.UUID.randomUUID().toString();
		entity.CRUD_Status = CRUD.Create;
		entity.biz_Status = Status.Create;
		entity.syncStatus = Sync.Sync;
		return entity;
	}

	/**
	 * unSync is unboxed, so passing null throws a NullPointerException.
	 */
	public Entity newEntity(String entityName, Boolean unSync) {
		Entity entity = new Entity();
		entity.name = entityName;
		EntitySchema schema = getSchema(entityName);
		entity.fillFields(schema.fields);
		entity.GUID = java.util.UUID.randomUUID().toString();
		entity.CRUD_Status = CRUD.Create;
		entity.biz_Status = Status.Create;
		if (unSync)
			entity.syncStatus = Sync.UnSync;
		else
			entity.syncStatus = Sync.Sync;
		return entity;
	}

	/**
	 * Converts XML elements into entities: an element whose name is a known schema becomes an
	 * entity; unknown names are skipped.
	 */
	public List<Entity> buildEntities(List<Element> elements) {
		List<Entity> entities = new ArrayList<Entity>();
		EntitySchema schema;
		Element valueElement;
		for (Element element : elements) {
			schema = getSchema(element.getName());
			if (schema == null)
				continue;
			Entity entity = newEntity(element.getName());
			// CRUD_Status stays Create from newEntity, so saving the result inserts new rows even
			// though bizstatus reads Retrieve.
			entity.biz_Status = Status.Retrieve;
			entity.syncStatus = Sync.UnSync;
			for (Object object : element.elements()) {
				valueElement = (Element) object;
				// Child elements named like schema fields give trimmed text values; other
				// text-only elements are ignored.
				if (schema.fields.contains(valueElement.getName())) {
					entity.put(valueElement.getName(), valueElement
							.getTextTrim());
					continue;
				}
				if (valueElement.isTextOnly())
					continue;
				// A nested element is a container whose children are parsed recursively and stored
				// under the container's name. Example: order holding lines holding line elements
				// gives an order whose childrens maps "lines" to the line entities.
				List<Entity> childEntities = this.buildEntities(valueElement
						.elements());
				if (childEntities == null)
					continue;
				if (childEntities.size() > 0) {
					entity.childrensAdd(valueElement.getName(), childEntities);
				}
			}
			entities.add(entity);
		}
		return entities;
	}

	/**
	 * Same steps as buildEntities, recursing into itself instead.
	 */
	public List<Entity> buildEntityWithChildren(List<Element> elements) {
		List<Entity> entities = new ArrayList<Entity>();
		EntitySchema schema;
		Element valueElement;
		for (Element element : elements) {
			schema = getSchema(element.getName());
			if (schema == null)
				continue;
			Entity entity = newEntity(element.getName());
			entity.biz_Status = Status.Retrieve;
			entity.syncStatus = Sync.UnSync;
			for (Object object : element.elements()) {
				valueElement = (Element) object;
				if (schema.fields.contains(valueElement.getName())) {
					entity.put(valueElement.getName(), valueElement
							.getTextTrim());
					continue;
				}
				if (valueElement.isTextOnly())
					continue;
				List<Entity> childEntities = this
						.buildEntityWithChildren(valueElement.elements());
				if (childEntities == null)
					continue;
				if (childEntities.size() > 0) {
					entity.childrensAdd(valueElement.getName(), childEntities);
				}
			}
			entities.add(entity);
		}
		return entities;
	}

	/**
	 * Creates the database only on first run: if the file already exists nothing is done and no
	 * missing tables are added.
	 */
	public void initTable() {
		try {
			File dir = new File(Constant.DBPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File dbFile = new File(connStr);
			if (dbFile.isFile()) {
				return;
			}
			// SQLite treats an empty file as an empty database, so creating the file lets the
			// OPEN_READWRITE open in getDbReadableWriteable succeed without a create flag.
			dbFile.createNewFile();
			for (EntitySchema schema : _schemas.values()) {
				createTable(schema);
			}
		} catch (IOException e) {
			Slog.LogEx(e);
		}
	}

	/**
	 * Returns each distinct assetnum of the allmeterdeployment rows whose pguid matches, read from
	 * column 0 of the cursor.
	 */
	public List<String> getAssetnumOfLocationMeter(String pguid) {
		List<String> assetnums = new ArrayList<String>();
		String sql = "select distinct assetnum from allmeterdeployment where pguid=?";
		SQLiteDatabase sqlDB=getDbReadableWriteable();
		Cursor cursor = sqlDB.rawQuery(sql, new String[] { pguid });

		while (cursor.moveToNext()) {
			assetnums.add(cursor.getString(0));
		}
		cursor.close();
		return assetnums;
	}

	/**
	 * Inserts one row through the shared handle without a transaction or children, returning the
	 * row id or -1 as SQLiteDatabase.insert does.
	 */
	public long creatdata(Entity newEntity){
		ContentValues values = new ContentValues();
		for (String field : newEntity.getFields()) {
			values.put(field, newEntity.get(field));
		}
		values.put("bizstatus", newEntity.biz_Status.toString());
		values.put("syncstatus", newEntity.syncStatus.toString());
		values.put("guid", newEntity.GUID);
		values.put("pguid", newEntity.PGUID);
		return getDbReadableWriteable().insert(newEntity.name, null, values);
	}

	/**
	 * count(*) yields one row even when nothing matches, so the loop sets total to that count,
	 * zero included.
	 */
	public BigInteger getTotal(String entityName, String filterCause
	) {
		String sql="";
		if (filterCause.isEmpty()) {
			sql = "SELECT count(*) as 'total' FROM [" + entityName + "]";
		} else {

			sql =   "SELECT  count(*) as 'total' FROM [" + entityName + "] WHERE "
					+ filterCause;
		}
		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(sql, null);
		BigInteger total = null;
		while (cursor.moveToNext()) {
			total = BigInteger.valueOf(cursor.getInt(0));
		}
		cursor.close();
		sqliteDb.close();
		return total;
	}
	/**
	 * Builds "select f1,f2,count(*) as 'total' FROM t WHERE w GROUP BY g", pasting whereClause and
	 * groupBy as-is, so both must be valid non-empty SQL. Each group becomes an entity whose total
	 * field holds the count as text.
	 */
	public List<Entity> getTotalList(String table,String [] fields,String whereClause,String groupBy){
		List<Entity> entitys = new ArrayList<Entity>();
		StringBuilder sql = new  StringBuilder();
		sql.append("select ");
		for (String field : fields) {
			sql.append(field).append(",");
		}
		sql.append("count(*) as 'total'").append(" FROM ")
				.append(table)
				.append(" WHERE ")
				.append(whereClause)
				.append(" GROUP BY ")
				.append(groupBy);


		SQLiteDatabase sqliteDb = getDbReadableWriteable();
		Cursor cursor = sqliteDb.rawQuery(String.valueOf(sql), null);

		EntitySchema schema = this.getSchema(table);
		while (cursor.moveToNext()){
			Entity entity = new Entity();
			entity.name = table;
			entity.fillFields(schema.fields);
			for (String field : fields) {
				entity.put(field, cursor.getString(cursor.getColumnIndex(field)));
			}
			entity.put("total",cursor.getString(cursor.getColumnIndex("total")));
			entitys.add(entity);
		}
		cursor.close();
		sqliteDb.close();
		return entitys;
	}



	/**
	 * Version 0 discards the database file and rebuilds every table empty; any other version keeps
	 * the data and migrates each schema table. A missing file is created either way. Returns false
	 * only on an IOException.
	 */
	boolean initEntityTable(int version) {

		try {
			File dir = new File(Constant.DBPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File dbFile = new File(connStr);
			if (dbFile.isFile()) {
				// With an existing file, version 0 is the only path that deletes stored rows.
				if (version == 0) {
					dbFile.delete();
					createDB(dbFile);
				} else {
					for (EntitySchema schema : _schemas.values()) {
						// A table new to the schema has nothing to carry over, so it is created.
						if (DatabaseUtils.queryNumEntries(getDbReadableWriteable(), "sqlite_master",
								"type = 'table' and name = ?", new String[] { schema.entityName }) > 0) {
							updateTable(schema);
						} else {
							createTable(schema);
						}
					}
				}
			} else {
				createDB(dbFile);
			}

			return true;
		} catch (IOException e) {
			Slog.LogEx(e);
			return false;
		}
	}

	/**
	 * Creates the empty file, which SQLite accepts as a database, then one table per loaded
	 * schema.
	 */
	private void createDB(File dbFile) throws IOException {
		dbFile.createNewFile();
		for (EntitySchema schema : _schemas.values()) {
			createTable(schema);
		}
	}
}

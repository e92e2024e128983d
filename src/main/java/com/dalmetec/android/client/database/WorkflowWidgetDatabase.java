package com.dalmetec.android.client.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmetec.android.Database;

/**
 * Database to provide access to the workflow appwidgets database
 */
public final class WorkflowWidgetDatabase extends Database
{
	/**
	 * The same string names both the database and its only table.
	 */
	private static final String DB_NAME = "workflowidgets";

	private static final String CREATE_SQL = "create table " + DB_NAME + "(id int primary key,qname text,lcname text,qid int);";
	private static final String INSERT_SQL = "insert into " + DB_NAME + " values(?, ?, ?, ?);";
	/**
	 * %1$s takes the output of generateInClause. It is filled by String.format rather than bound,
	 * which works because the IDs are ints and only produce digits and commas.
	 */
	private static final String SELECT_SQL = "select id, qname, lcname, qid from " + DB_NAME + " where id in (%1$s)";
	private static final String DELETE_SQL = "delete from " + DB_NAME + " where id in (%1$s);";

	/**
	 * @param context the context to use
	 */
	public WorkflowWidgetDatabase(Context context)
	{
		super(context);
	}

	/**
	 * adds a workflow widget to the database
	 * @param row the row to add
	 */
	public void addWidget(WorkflowWidgetRow row)
	{
		getDB().execSQL(INSERT_SQL, new Object[] { row.getWidgetId(), row.getQueueName(), row.getLifecycleName(), row.getQueueId() });
	}

	/**
	 * Deletes the given widgets from the database
	 * @param widgetIds the row IDs to delete
	 */
	public void deleteWidgets(int ... widgetIds)
	{
		// An empty argument list gives "in ()", which SQLite accepts and matches no rows. Nothing
		// is deleted and queryWidgets returns an empty array.
		String ids = generateInClause(widgetIds);
		String sql = String.format(DELETE_SQL, ids);

		getDB().execSQL(sql);
	}

	/**
	 * Query the database for the widgets in the form of rows
	 * @param widgetIds the widget IDs to query for
	 */
	public WorkflowWidgetRow[] queryWidgets(int ... widgetIds)
	{
		String ids = generateInClause(widgetIds);
		String sql = String.format(SELECT_SQL, ids);

		Cursor cursor = null;
		//setup the array
		WorkflowWidgetRow[] rows;
		try
		{
			cursor = getDB().rawQuery(sql, null);

			int col_id     = cursor.getColumnIndex("id");
			int col_qid    = cursor.getColumnIndex("qid");
			int col_qname  = cursor.getColumnIndex("qname");
			int col_lcname = cursor.getColumnIndex("lcname");

			// The array is sized from the cursor count, and each loop step advances the cursor
			// once. Row order follows the cursor, and there is no ORDER BY.
			rows = new WorkflowWidgetRow[cursor.getCount()];
			for(int i = 0; i < rows.length; ++i)
			{
				cursor.moveToNext();

				WorkflowWidgetRow row = new WorkflowWidgetRow();
				row.setWidgetId(cursor.getInt(col_id));
				row.setQueueId(cursor.getLong(col_qid));
				row.setQueueName(cursor.getString(col_qname));
				row.setLifecycleName(cursor.getString(col_lcname));

				rows[i] = row;
			}
		}
		finally
		{
			// The cursor stays null if rawQuery throws; the exception still propagates after this
			// block.
			if(cursor != null)
			{
				cursor.close();
			}
		}

		return rows;
	}

	@Override
	protected void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_SQL);
	}

	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change fails at open, so getVersion must stay 1 unless onUpgrade handles the
		// older schema.
		throw new UnsupportedOperationException("Upgrade not implemented for WorkflowWidgetRow DB.");
	}

	/**
	 * Generates a string to fit a SQL IN clause
	 * @param ids The IDs to generate a string of.
	 * @return the comma-delimited string of ids
	 */
	private String generateInClause(int[] ids)
	{
		StringBuilder builder = new StringBuilder(ids.length);
		for(int id : ids)
		{
			builder.append(id);
			builder.append(',');
		}

		// For example, {3, 7} builds "3,7," and trimming gives "3,7". An empty array returns "".
		if(builder.length() > 0)
		{
			//remove the last comma
			builder.deleteCharAt(builder.length() - 1);
			return builder.toString();
		}

		return "";
	}

	@Override
	public String getName()
	{
		return DB_NAME;
	}

	@Override
	public int getVersion()
	{
		return 1;
	}
}

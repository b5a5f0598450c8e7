// Stand-in for the phone's contacts provider (content://contacts/people) under Robolectric: serves the rows a test inserts.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

public class PhoneContactsProvider extends ContentProvider
{
	private final String[] columns;

	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public PhoneContactsProvider()
	{
		this("_id", "display_name", "number");
	}

	/** A provider with these columns, _id first. */
	protected PhoneContactsProvider(String... columns)
	{
		this.columns = columns;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Takes the other columns' values; the row gets the next _id.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = rows.size() + 1;
		Object[] row = new Object[columns.length];
		row[0] = id;
		for (int i = 1; i < columns.length; i++)
		{
			row[i] = values.getAsString(columns[i]);
		}
		rows.add(row);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/**
	 * The row whose _id ends the URI, else every row, or those where a selection "column = value" holds.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(columns);
		String last = uri.getLastPathSegment();
		for (Object[] row : rows)
		{
			if (last.matches("\\d+") ? row[0].toString().equals(last) : selection == null || matches(row, selection))
			{
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	private boolean matches(Object[] row, String selection)
	{
		String[] parts = selection.split("=", 2);
		for (int i = 0; i < columns.length; i++)
		{
			if (parts.length == 2 && columns[i].equals(parts[0].trim()))
			{
				return String.valueOf(row[i]).equals(parts[1].trim());
			}
		}
		return false;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

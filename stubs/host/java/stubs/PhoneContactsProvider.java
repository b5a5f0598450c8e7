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
	private static final String[] COLUMNS = {"_id", "display_name", "number"};

	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Takes display_name and number; the row gets the next _id.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = rows.size() + 1;
		rows.add(new Object[]{id, values.getAsString("display_name"), values.getAsString("number")});
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/**
	 * Every row, or those where a selection "column = value" holds.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows)
		{
			if (selection == null || matches(row, selection))
			{
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	private static boolean matches(Object[] row, String selection)
	{
		String[] parts = selection.split("=", 2);
		for (int i = 0; i < COLUMNS.length; i++)
		{
			if (parts.length == 2 && COLUMNS[i].equals(parts[0].trim()))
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

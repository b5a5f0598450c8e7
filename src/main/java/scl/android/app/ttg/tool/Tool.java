/*
 * Static helpers whose only shared state is one private preferences file. The stream methods turn
 * a String into UTF-8 bytes, read a stream back into trimmed text, or count its bytes. Each
 * save/load pair writes or reads one key of that file, and clearStores wipes the file but writes
 * the remember flag and the login string back. The birthday checks format today's or tomorrow's
 * date and compare it with the end of a date string, and the remaining helpers look up a contact's
 * number or write a new file.
 */
package scl.android.app.ttg.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Tool {
	
	/**
	 * Counts bytes by reading one at a time until -1, so the stream is left at its end afterwards.
	 * A null stream gives 0, and an IOException stops the count and returns the bytes read so far.
	 */
	public static long getInputStreamLength(InputStream is) {
		long len = 0;
		try {
			if (is != null) {
				while (is.read() != -1) {
					len ++;
				}
			}
		} catch (IOException e) {
		}
		return len;
	}
	
	/**
	 * Returns null for null input; otherwise the stream holds the UTF-8 bytes, so
	 * getInputStreamLength on it gives the byte count, e.g. 2 for "é".
	 */
	public static InputStream stringToInputStream(String string) {
		try {
			if (string != null) {
				byte[] byte_str = string.getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(byte_str);
				return is;
			}
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Decodes with the platform default charset of InputStreamReader, collects chars one by one,
	 * then trims leading and trailing whitespace. A read error keeps the chars read so far, null
	 * input returns null, and the stream is not closed here.
	 */
	public static String InputStreamToString(InputStream is) {
		if (is != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			ArrayList<Character> cRes = new ArrayList<Character>();
			try {
				int c = br.read();
				while (c != -1) {
					cRes.add((char)c);
					c = br.read();
				}
			} catch (IOException e) {
			}
			char[] cs = new char[cRes.size()];
			for (int i = 0; i < cs.length; i ++) {
				cs[i] = cRes.get(i);
			}
			return String.valueOf(cs).trim();
		}
		return null;
	}
	
	/**
	 * Every setting below shares this one preferences file, private to the app.
	 */
	public static final String APP_STORES = "appstores";
	/**
	 * Every save uses commit, which writes synchronously; its boolean result is not checked.
	 */
	public static void saveRememberPwdStores(Context context, boolean value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isrememberpwd", value);
		editor.commit();
	}	
	/**
	 * Absent keys load as false, so on a fresh install all four flags read false.
	 */
	public static boolean loadRememberPwdStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getBoolean("isrememberpwd", false);
	}
	
	public static void saveNeedUpdateTreesStores(Context context, boolean value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("needupdatetrees", value);
		editor.commit();
	}	
	public static boolean loadNeedUpdateTreesStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getBoolean("needupdatetrees", false);
	}
	
	public static void saveNeedUpdatePersonsStores(Context context, boolean value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("needupdatepersons", value);
		editor.commit();
	}	
	public static boolean loadNeedUpdatePersonsStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getBoolean("needupdatepersons", false);
	}
	
	public static void saveNeedUpdatePersonStores(Context context, boolean value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("needupdateperson", value);
		editor.commit();
	}	
	public static boolean loadNeedUpdatePersonStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getBoolean("needupdateperson", false);
	}	
	
	public static void saveUserNamePwdStores(Context context, String value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("usernamepwd", value);
		editor.commit();
	}
	public static String loadUserNamePwdStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		// Absent string keys load as an empty string rather than null.
		return settings.getString("usernamepwd", "");
	}
	
	public static void saveUserTokenStores(Context context, String value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("appstoreusertoken", value);
		editor.commit();
	}	
	public static String loadUserTokenStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getString("appstoreusertoken", "");
	}
	
	public static void saveTreesXMLStores(Context context, String value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("usertreesxml", value);
		editor.commit();
	}	
	public static String loadTreesXMLStores(Context context) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getString("usertreesxml", "");
	}
	
	/**
	 * The key is the prefix plus the upper-cased tree ID, so IDs that differ only in case share
	 * one entry; a null treeID throws.
	 */
	public static void savePersonsXMLStores(Context context, String treeID, String value) {
		SharedPreferences settings= context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("personsxml_" + treeID.toUpperCase(), value);
		editor.commit();
	}	
	public static String loadPersonsXMLStores(Context context, String treeID) {
		SharedPreferences settings = context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getString("personsxml_" + treeID.toUpperCase(), "");
	}
	
	/**
	 * Tree "t1" and person "p9" give the key "personxml_T1_P9".
	 */
	public static void savePersonXMLStores(Context context, String treeID, String personID, String value) {
		SharedPreferences settings = context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("personxml_" + treeID.toUpperCase() + "_" + personID.toUpperCase(), value);
		editor.commit();
	}	
	public static String loadPersonXMLStores(Context context, String treeID, String personID) {
		SharedPreferences settings = context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		return settings.getString("personxml_" + treeID.toUpperCase() + "_" + personID.toUpperCase(), "");
	}
	
	/**
	 * The remember flag and login string are read before clear() and commit remove every key in
	 * the file, then written back in two separate commits. The returned editor is the one clear()
	 * handed back, already committed.
	 */
	public static SharedPreferences.Editor clearStores(Context context) {
		boolean isrpwd = loadRememberPwdStores(context);
		String logininfo = loadUserNamePwdStores(context);
		SharedPreferences settings = context.getSharedPreferences(Tool.APP_STORES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		SharedPreferences.Editor clearEditor = editor.clear();
		editor.commit();
		saveRememberPwdStores(context, isrpwd);
		saveUserNamePwdStores(context, logininfo);
		return clearEditor;
	}	

	/**
	 * Falls back to defVal on any parse failure, including null: ("12", 0) gives 12, ("1a", 0)
	 * gives 0.
	 */
	public static int stringToInteger(String strVal, int defVal) {
		int ret = defVal;
		try {
			ret = Integer.parseInt(strVal);
		} catch (NumberFormatException e) {
		}
		return ret;
	}
	
	/**
	 * Compares the end of birth with tomorrow's date, padded as "MM-dd" or unpadded as "-M-d". If
	 * tomorrow is March 5, "1980-03-05" matches on its last 5 chars and "1980-3-5" on its last 4.
	 * Calendar.add rolls over month and year, so Dec 31 looks for "01-01". Input shorter than 4
	 * chars never matches, and null throws.
	 */
	public static boolean isTomorrowBirth(String birth) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		return isBirthOn(birth, calendar.getTime());
	}
	
	/**
	 * Same matching as isTomorrowBirth, against the current date.
	 */
	public static boolean isTodayBirth(String birth) {
		return isBirthOn(birth, Calendar.getInstance().getTime());
	}
	
	private static boolean isBirthOn(String birth, Date date) {
		// Both formats use the default locale and time zone, so the date follows the device clock.
		SimpleDateFormat simpleDateFormat01 = new SimpleDateFormat("MM-dd");
		SimpleDateFormat simpleDateFormat02 = new SimpleDateFormat("M-d");
		
		String sdate01 = simpleDateFormat01.format(date);
		String sdate02 = simpleDateFormat02.format(date);
		
		String b01 = "";
		if (birth.length() >= 5) {
			b01 = birth.substring(birth.length() - 5);
		}
		
		String b03 = "";
		if (birth.length() >= 4) {
			b03 = birth.substring(birth.length() - 4);
		}
		
		// The unpadded date is matched with the "-" before its month, so "1980-11-5" is not taken
		// for January 5.
		return b01.equals(sdate01) 
				|| b01.equals("-" + sdate02) 
				|| b03.equals("-" + sdate02);
	}
	
	/**
	 * Scans contacts for the first display name equal to name, queries by that contact's _id and
	 * reads the number column of the first row. Returns an empty string when no name matches.
	 */
	public static String getContactsNumber(Activity act, String name) {
		String num = "";

		Uri uri = Uri.parse("content://contacts/people/");
		// managedQuery ties this cursor to the activity's lifecycle, so only the second cursor is
		// closed by hand.
		Cursor cursor = act.managedQuery(uri, null, null, null, null);
		while (cursor.moveToNext()) {
			String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
			if (!displayName.equals(name)) {
				continue;
			}
			int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
			Cursor phones = act.getContentResolver().query(
					Contacts.People.CONTENT_URI, null,
					"_id = " + contactId, null, null);
			phones.moveToFirst();
			num = phones.getString(phones.getColumnIndex("number"));
			phones.close();
			break;
		}
		return num;
	}
	
	/**
	 * Writes only when the file does not exist yet, so an existing file keeps its content. The
	 * bytes use the platform default charset, and an IOException is printed and otherwise ignored.
	 */
	public static void writeToFile(String fpathname, String content) {
		File file = new File(fpathname);
		if (!file.exists()) {
			 try {
				if (file.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(content.getBytes());
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
}

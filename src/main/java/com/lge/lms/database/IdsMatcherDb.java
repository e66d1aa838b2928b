package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IdsMatcherDb {
	private static final String TAG = IdsMatcherDb.class.getSimpleName();

	public static final int TRUE = 1;
	public static final int FALSE = 0;
	
	/**
	 * These indexes must follow the column order in PROJECTION.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_PRIMARY = 1;
	private static final int INDEX_SECONDARYS = 2;
	
	public static final String TABLE = "idsmatcher";
	public static final String ID = "_id";
	public static final String PRIMARY = "_primary";
	public static final String SECONDARYS = "_secondarys";
	private static final String[] PROJECTION = {
			ID, // 0
			PRIMARY, // 1
			SECONDARYS // 2
	};
	
	/**
	 * id stays -1 and the other fields stay null when no row has filled them.
	 */
	public static class Data {
		public int id = -1;
		public String primary = null;
		public List<String> secondarys = null;
	}
	
	/**
	 * Returns null for a null blob and for any blob that cannot be read back.
	 */
	private static List<String> bytesToStringList(final byte[] bytes) {
		if (bytes == null)
			return null;
		
		List<String> result = null;
		
		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objectInputStream = null;
		
		try {
			byteArrayInputStream = new ByteArrayInputStream(bytes);
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			
			// The blob must hold a serialized String array; anything else fails the cast and is
			// logged, leaving null. Arrays.asList gives a fixed-size list, so callers cannot add
			// to or remove from it.
			result = Arrays.asList((String[]) objectInputStream.readObject());
		} catch (Exception e) {
			CLog.exception(TAG, e);
		} finally {
			try {
				byteArrayInputStream.close();
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Removes every row with this primary; null arguments do nothing, and errors are only logged.
	 */
	public static void deleteValue(final Context context, final String primary) {
		if (context == null || primary == null)
			return;

		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return;
		
		try {
			String selection = PRIMARY + "=?";
			contentResolver.delete(getUri(), selection, new String[] { primary });
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}
	}
	
	/**
	 * The table name is appended as a path segment, e.g. the provider URI followed by
	 * "/idsmatcher".
	 */
	public static Uri getUri() {
		return Uri.parse(LmsProvider.getUri() + "/" + TABLE);
	}
	
	/**
	 * Returns the first row whose primary matches, or null when there is none, when an argument is
	 * null, or when the query throws.
	 */
	public static Data getValue(final Context context, final String primary) {
		if (context == null || primary == null)
			return null;
		
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return null;
		
		Cursor cursor = null;
		try {
			String selection = PRIMARY + "=?";
			cursor = contentResolver.query(getUri(), PROJECTION, selection, new String[] { primary }, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				Data data = new Data();
				data.id = cursor.getInt(INDEX_ID);
				data.primary = cursor.getString(INDEX_PRIMARY);
				data.secondarys = bytesToStringList(cursor.getBlob(INDEX_SECONDARYS));
				
				return data;
			}
		} catch (Exception e) {
			CLog.exception(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Returns null only for a missing context or resolver; on an empty table or a failed query the
	 * list is empty.
	 */
	public static List<Data> getValues(final Context context) {
		if (context == null)
			return null;
		
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return null;
		
		Cursor cursor = null;
		List<Data> result = new ArrayList<Data>();
		try {
			cursor = contentResolver.query(getUri(), PROJECTION, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				do {
					Data data = new Data();
					data.id = cursor.getInt(INDEX_ID);
					data.primary = cursor.getString(INDEX_PRIMARY);
					data.secondarys = bytesToStringList(cursor.getBlob(INDEX_SECONDARYS));
					result.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CLog.exception(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	/**
	 * A null argument makes this a no-op; an empty list is still stored, as an empty array.
	 */
	public static void setValue(final Context context, final String primary, final List<String> secondarys) {
		if (context == null || primary == null || secondarys == null)
			return;
		
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return;
		
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(PRIMARY, primary);
			contentValues.put(SECONDARYS, stringListToBytes(secondarys));
			
			String selection = PRIMARY + "=?";
			// Update first and insert only when no row matched, so repeated calls for the same
			// primary rewrite one row instead of adding another.
			if (contentResolver.update(getUri(), contentValues, selection, new String[] { primary }) <= 0) {
				contentResolver.insert(getUri(), contentValues);
			}
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}
	}
	
	/**
	 * Returns null for a null list or when serialization throws.
	 */
	private static byte[] stringListToBytes(final List<String> list) {
		if (list == null)
			return null;
		
		byte[] result = null;
		
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			
			// Written as a String array rather than the List itself, so that the String[] cast in
			// bytesToStringList matches.
			objectOutputStream.writeObject(list.toArray(new String[0]));
			result = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			CLog.exception(TAG, e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
		}
		
		return result;
	}
}

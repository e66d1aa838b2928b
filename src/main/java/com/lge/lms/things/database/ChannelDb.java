package com.lge.lms.things.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.util.LmsUtil;

import java.util.ArrayList;
import java.util.List;

public class ChannelDb {

	private static final String TAG = ChannelDb.class.getSimpleName();

	/**
	 * These indexes match the column order in PROJECTION. Reading a cursor with
	 * getInfo(ChannelInfo, Cursor) relies on that order, so change both together.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_SERVICE_ID = 1;
	public static final int INDEX_DEVICE_ID = 2;
	public static final int INDEX_DISPLAY_NUMBER = 3;
	public static final int INDEX_NAME = 4;
	public static final int INDEX_LOGO_URI = 5;
	public static final int INDEX_DESCRIPTION = 6;
	public static final int INDEX_CHANNEL_MODE = 7;
	public static final int INDEX_CHANNEL_TYPE = 8;
	public static final int INDEX_CHANNEL_CODE = 9;

	public static final String TABLE = "channel";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVICE_ID = "service_id";
	public static final String COLUMN_DEVICE_ID = "device_id";
	public static final String COLUMN_DISPLAY_NUMBER = "display_number";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LOGO_URI = "logo_uri";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_CHANNEL_MODE = "channel_mode";
	public static final String COLUMN_CHANNEL_TYPE = "channel_type";
	public static final String COLUMN_CHANNEL_CODE = "channel_code";

	public static final String[] PROJECTION_COUNT = { "count(*)" };
	public static final String DEFAULT_ORDER = COLUMN_ID + " ASC";
	/**
	 * Evaluates to "_id ASC LIMIT 1 OFFSET 0". It is initialized at class load, so it depends on
	 * DEFAULT_ORDER, which is declared above it.
	 */
	public static final String DEFAULT_ORDER_ONE = DEFAULT_ORDER_WITH_LIMIT(1, 0);

	public static final String[] PROJECTION = { COLUMN_ID, COLUMN_SERVICE_ID,
		COLUMN_DEVICE_ID, COLUMN_DISPLAY_NUMBER, COLUMN_NAME, COLUMN_LOGO_URI, 
		COLUMN_DESCRIPTION, COLUMN_CHANNEL_MODE, COLUMN_CHANNEL_TYPE, COLUMN_CHANNEL_CODE };

	public static final String[] PROJECTION_ID = { COLUMN_ID };

	/**
	 * The LIMIT clause is appended to the sort order because the resolver query has no separate
	 * limit argument. A negative limit or offset drops paging and returns plain DEFAULT_ORDER. For
	 * example, (20, 40) gives "_id ASC LIMIT 20 OFFSET 40".
	 */
	public static final String DEFAULT_ORDER_WITH_LIMIT(int limit, int offset) {
		return (limit < 0 || offset < 0) ? DEFAULT_ORDER : (DEFAULT_ORDER + " LIMIT " + limit + " OFFSET " + offset);
	}

	/**
	 * id -1 marks an object that has not been read from or inserted into the table.
	 */
	public final static class ChannelInfo {
		public long id = -1;
		public String serviceId = null;
		public String deviceId = null;
		public String displayNumber = null;
		public String name = null;
		public String logoUri = null;
		public String description = null;
		public String channelMode = null;
		public String channelType = null;
		public String channelCode = null;

		public ChannelInfo() {
		}

		public ChannelInfo(long id, String serviceId, String deviceId,
		    String displayNumber, String name, String logoUri,
		    String description, String channelMode, String channelType,
		    String channelCode) {
			this.id = id;
			this.serviceId = serviceId;
			this.deviceId = deviceId;
			this.displayNumber = displayNumber;
			this.name = name;
			this.logoUri = logoUri;
			this.description = description;
			this.channelMode = channelMode;
			this.channelType = channelType;
			this.channelCode = channelCode;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("id: " + id);
			sb.append(", serviceId: " + serviceId);
			sb.append(", deviceId: " + deviceId);
			sb.append(", displayNumber: " + displayNumber);
			sb.append(", name: " + name);
			sb.append(", logoUri: " + logoUri);
			sb.append(", description: " + description);
			sb.append(", channelMode: " + channelMode);
			sb.append(", channelType: " + channelType);
			sb.append(", channelCode: " + channelCode);
			return sb.toString();
		}
	}

	/**
	 * With a null selection, every channel row is removed. All failures return 0, so they look the
	 * same as an empty table.
	 */
	public static int deleteAll(Context context) {
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				try {
					String selection = null;
					return resolver.delete(getUri(), selection, null);
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the same codes as updateInfo: the delete count, -3 if the delete threw, -2 if there is
	 * no resolver, -1 if there is no context.
	 */
	public static int deleteInfo(Context context, long id) {
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				try {
					String selection = COLUMN_ID + "=" + "'" + id + "'";
					return resolver.delete(getUri(), selection, null);
				} catch (Exception e) {
					CLog.exception(TAG, e);
					return -3;
				}
			}

			return -2;
		}

		return -1;
	}

	public static int deleteInfos(Context context, long[] ids) {
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				try {
					String selection = getWhereClauseForIds(ids);
					return resolver.delete(getUri(), selection, null);
				} catch (Exception e) {
					CLog.exception(TAG, e);
					return -3;
				}
			}

			return -2;
		}

		return -1;
	}

	public static int deleteInfosWithDeviceId(Context context, String deviceId) {
		if (context != null && deviceId != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				// deviceId is passed as a bound argument. A null deviceId returns -1 before any
				// query runs.
				String selection = COLUMN_DEVICE_ID + " = ?";
				try {
					return resolver.delete(getUri(), selection, new String[] { deviceId });
				} catch (Exception e) {
					CLog.exception(TAG, e);
					return -3;
				}
			}

			return -2;
		}

		return -1;
	}

	public static boolean exist(Context context, long id) {

		if (context != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				String selection = COLUMN_ID + "=" + "'" + id + "'";
				Cursor cursor = null;

				try {
					cursor = cr.query(getUri(), PROJECTION_ID, selection, null,
							null);

					if (cursor != null) {
						if (cursor.getCount() > 0)
							return true;
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}

		return false;
	}

	/**
	 * count(*) yields a single row, which is read from column 0. Any failure reports 0.
	 */
	public static int getCount(Context context, long[] ids) {
		if (context != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor cursor = null;
				try {
					String selection = getWhereClauseForIds(ids);

					cursor = cr.query(getUri(), PROJECTION_COUNT, selection,
							null, null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						return cursor.getInt(0);
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		return 0;
	}

	/**
	 * The cursor is returned already moved to its first row and left open. The caller must close
	 * it.
	 */
	public static Cursor getCursor(Context context, String[] projection,
			String order) {
		if (context != null && projection != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor cursor = null;

				try {
					cursor = cr.query(getUri(), projection, null, null,
							order);
					if (cursor != null) {
						cursor.moveToFirst();
						return cursor;
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
		}
		return null;
	}

	/**
	 * The cursor must come from a PROJECTION query and already be on a row. Columns are read by
	 * position, not by name.
	 */
	private static void getInfo(ChannelInfo info, Cursor cursor) {
		info.id = cursor.getLong(INDEX_ID);
		info.serviceId = cursor.getString(INDEX_SERVICE_ID);
		info.deviceId = cursor.getString(INDEX_DEVICE_ID);
		info.displayNumber = cursor.getString(INDEX_DISPLAY_NUMBER);
		info.name = cursor.getString(INDEX_NAME);
		info.logoUri = cursor.getString(INDEX_LOGO_URI);
		info.description = cursor.getString(INDEX_DESCRIPTION);
		info.channelMode = cursor.getString(INDEX_CHANNEL_MODE);
		info.channelType = cursor.getString(INDEX_CHANNEL_TYPE);
		info.channelCode = cursor.getString(INDEX_CHANNEL_CODE);
	}

	/**
	 * A limit of 0 or less means no ORDER BY and no paging. An empty list means no match or a
	 * failed query, and null means there is no context or resolver.
	 */
	public static ArrayList<ChannelInfo> getInfos(Context context,
			String selection, int limit, int offset) {
		if (context != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				ArrayList<ChannelInfo> list = new ArrayList<ChannelInfo>();
				Cursor cursor = null;
				try {
					String order = null;
					if (limit > 0)
						order = DEFAULT_ORDER_WITH_LIMIT(limit, offset);

					cursor = cr.query(getUri(), PROJECTION, selection, null,
							order);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							ChannelInfo info = new ChannelInfo();
							
							getInfo(info, cursor);

							list.add(info);
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				} finally {
					if (cursor != null)
						cursor.close();
				}

				return list;
			}
		}

		return null;
	}

	/**
	 * Returns the ids from the input that no longer have a row. It returns null when every id
	 * still exists. It also returns null when context, ids or the resolver is null.
	 */
	public static long[] getRemovedIds(Context context, long[] ids) {
		if (context != null && ids != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor cursor = null;
				ArrayList<Long> list = new ArrayList<Long>();

				for (int i = 0; i < ids.length; i++)
					list.add(ids[i]);

				try {
					String selection = getWhereClauseForIds(ids);

					cursor = cr.query(getUri(), PROJECTION_ID, selection, null,
							null);
					if (cursor != null) {
						// If the number of matching rows equals the number of input ids, none were
						// removed and null is returned. This assumes the input holds no
						// duplicates.
						if (ids.length == cursor.getCount()) {
							// no removed.
							ids = null;
						} else if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							do {
								long removedId = cursor.getLong(0);
								// removedId is a long, so it boxes to Long and this calls
								// remove(Object). It deletes the matching value, not the element
								// at that index. Each found id is taken off the list, leaving only
								// the missing ones.
								list.remove(removedId);
							} while (cursor.moveToNext());

							ids = CUtil.listObjectToPrim(list);
						}
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
					// On failure, the full input list is returned as removed. Any ids already
					// taken off before the exception are left out.
					ids = CUtil.listObjectToPrim(list);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				return ids;
			}
		}

		return null;
	}

	public static int getTotal(Context context) {
		if (context != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor cursor = null;
				try {
					cursor = cr.query(getUri(), PROJECTION_COUNT, null, null,
							null);

					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						return cursor.getInt(0);
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}

		return 0;
	}

	/**
	 * Every method here addresses the same table URI, built from the provider's base URI plus
	 * "/channel".
	 */
	public static Uri getUri() {
		return Uri.parse(ThingsProvider.getUri() + "/channel");
	}

	/**
	 * Builds "(" + one "_id = '<id>'" term per id, joined with "OR " + ")". For example, {3} gives
	 * "(_id = '3')". A null array throws, and callers that catch exceptions turn that into their
	 * error result.
	 */
	private static String getWhereClauseForIds(long[] ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");

		for (int i = 0; i < ids.length; i++) {

			if (i > 0)
				sb.append("OR ");
			sb.append(COLUMN_ID + " = '" + ids[i] + "'");
		}

		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns the new row id taken from the last path segment of the returned URI. Returns null on
	 * any failure.
	 */
	public static Long insertInfo(Context context, ChannelInfo info) {
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				Uri uri;
				try {
					ContentValues values = new ContentValues();
					setInfo(values, info);
					uri = resolver.insert(getUri(), values);
					if (uri != null)
						return Long.parseLong(uri.getLastPathSegment());
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
		}

		return null;
	}

	public static int insertInfos(Context context, List<ChannelInfo> infos) {
		if (context != null && infos != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				// The batch path sends a single applyBatch call to the provider authority. The
				// non-batch path uses bulkInsert instead.
				boolean useBatch = !LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority);
				if (!useBatch) {
					ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
					try {
						for (ChannelInfo info : infos) {
							ContentValues values = new ContentValues();
							setInfo(values, info);
							valuesList.add(values);
						}
						// This path does not write generated ids back into the ChannelInfo
						// objects. Only the inserted count is returned.
						int insertedCount = resolver.bulkInsert(getUri(), valuesList
						    .toArray(new ContentValues[0]));

						return insertedCount;
					} catch (Exception e) {
						CLog.exception(TAG, e);
						return -1;
					}
				} else {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					try {
						for (ChannelInfo info : infos) {
							ContentValues values = new ContentValues();
							setInfo(values, info);

							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri());
							builder.withValues(values);
							ops.add(builder.build());
						}

						// An empty list skips applyBatch and falls through to return -1. The
						// bulkInsert path would instead return the provider's count for an empty
						// array.
						if (ops.size() > 0) {
							ContentProviderResult[] results = resolver.applyBatch(ThingsProvider.sProviderAuthority, ops);
							if (results != null) {

								ArrayList<Long> id_list = new ArrayList<Long>();
								int i = 0;

								for (ContentProviderResult result : results) {
									// Results come back in the same order as ops, so result i
									// belongs to infos.get(i). Each generated id is copied back
									// into that info.
									ChannelInfo info = infos.get(i);
									long id = -1;
									try {
										// An id that cannot be parsed is stored as -1 but still
										// counted in the returned size.
										id = Long.parseLong(result.uri.getLastPathSegment());
									} catch (Exception e) {
										CLog.exception(TAG, e);
									}
									info.id = id;

									id_list.add(id);
									i++;
								}

								return id_list.size();
							}
						}
					} catch (Exception e) {
						CLog.exception(TAG, e);
					}
				}
			}
		}

		return -1;
	}

	/**
	 * The returned cursor is not positioned and must be closed by the caller. It is null if the
	 * query threw.
	 */
	public static Cursor query(Context context, long[] ids) {
		if (context != null && ids != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				Cursor cursor = null;
				try {
					String selection = getWhereClauseForIds(ids);

					cursor = cr.query(getUri(), PROJECTION, selection, null, null);
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}

				return cursor;
			}
		}

		return null;
	}

	/**
	 * Only non-null fields are written. During an update, a null field leaves the stored column
	 * unchanged rather than clearing it. The id is never written here.
	 */
	private static void setInfo(ContentValues values, ChannelInfo info) {
		String serviceId = info.serviceId;
		if (serviceId != null)
			values.put(COLUMN_SERVICE_ID, serviceId);

		String deviceId = info.deviceId;
		if (deviceId != null)
			values.put(COLUMN_DEVICE_ID, deviceId);

		String displayNumber = info.displayNumber;
		if (displayNumber != null)
			values.put(COLUMN_DISPLAY_NUMBER, displayNumber);

		String name = info.name;
		if (name != null)
			values.put(COLUMN_NAME, name);

		String logoUri = info.logoUri;
		if (logoUri != null)
			values.put(COLUMN_LOGO_URI, logoUri);

		String description = info.description;
		if (description != null)
			values.put(COLUMN_DESCRIPTION, description);

		String channelMode = info.channelMode;
		if (channelMode != null)
			values.put(COLUMN_CHANNEL_MODE, channelMode);

		String channelType = info.channelType;
		if (channelType != null)
			values.put(COLUMN_CHANNEL_TYPE, channelType);

		String channelCode = info.channelCode;
		if (channelCode != null)
			values.put(COLUMN_CHANNEL_CODE, channelCode);

	}

	/**
	 * Return values: the number of updated rows, -3 if the update threw, -2 if there is no
	 * resolver, -1 if there is no context.
	 */
	public static int updateInfo(Context context, ChannelInfo info) {

		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				try {
					ContentValues values = new ContentValues();
					setInfo(values, info);
					String selection = COLUMN_ID + "=" + "'" + info.id + "'";
					int updatedCount = resolver.update(getUri(), values,
							selection, null);

					return updatedCount;
				} catch (Exception e) {
					CLog.exception(TAG, e);
					return -3;
				}
			}

			return -2;
		}

		return -1;
	}

	public static int updateInfos(Context context, List<ChannelInfo> infos) {
		if (context != null && infos != null) {
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				boolean useBatch = !LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority);
				if (useBatch) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					try {
						for (ChannelInfo info : infos) {
							ContentValues values = new ContentValues();
							setInfo(values, info);

							ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getUri());

							builder.withSelection(COLUMN_ID + "=" + "'"
									+ info.id + "'", null);
							builder.withValues(values);
							ops.add(builder.build());
						}

						if (ops.size() > 0) {
							// results.length is the number of operations applied, not the number
							// of rows each one changed.
							ContentProviderResult[] results = resolver.applyBatch(ThingsProvider.sProviderAuthority, ops);
							if (results != null)
								return results.length;
						}
					} catch (Exception e) {
						CLog.exception(TAG, e);
					}
				} else {
					try {
						int updatedCount = 0;
						// Updates run one at a time without a batch. An exception partway through
						// keeps the updates already done and returns -3.
						for (ChannelInfo info : infos) {
							ContentValues values = new ContentValues();
							setInfo(values, info);
							String selection = COLUMN_ID + "=" + "'" + info.id + "'";
							updatedCount += resolver.update(getUri(), values, selection, null);
						}

						return updatedCount;
					} catch (Exception e) {
						CLog.exception(TAG, e);	
					}
				}
				return -3;
			}

			return -2;
		}

		return -1;
	}

	/**
	 * A ChannelInfo is always returned when a resolver exists. If the row is missing, it comes
	 * back with id -1 and null fields.
	 */
	public static ChannelInfo getInfo(Context context, long id) {
		if (context != null) {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				ChannelInfo info = new ChannelInfo();

				Cursor cursor = null;
				try {
					String selection = COLUMN_ID + "='" + id + "'";

					cursor = cr.query(getUri(), PROJECTION, selection, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						getInfo(info, cursor);
					}
				} catch (Exception e) {
					CLog.exception(TAG, e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				return info;
			}
		}

		return null;
	}
}

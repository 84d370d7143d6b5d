/*
 * Maps strings to small integer indexes stored in the local provider's string index table, keeping
 * a static cache in both directions. getIndex loads the cache on first use, then returns the
 * cached index or assigns the next number above the highest seen, inserting it into the table and
 * both maps. toProtobufObj uses the reverse map to turn a set of indexes back into name entries.
 * clearCache drops both maps so the next call reloads them.
 */
package com.lanretro.smrs.model.extra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanretro.smrs.collector.provider.CollectorDataProvider;
import com.lanretro.smrs.collector.provider.LocalContentProvider;
import com.lanretro.smrs.model.SmrsData;

import java.util.HashMap;
import java.util.Set;

/**
 * For optimization purpose, we use this class to translate Strings into smaller data format,integer
 * 
 */
public class StringIndexHelper {

	/**
	 * Highest index read from the table or handed out; each new string gets the next value.
	 */
	static private int max_key = 0;
	static private HashMap<String, Integer> indexes = null;
	static private HashMap<Integer, String> reverseIndexes = null;
	
	
	/**
	 * read the data from db into cache
	 */
	private static void init(Context context) {
		// Loads only when the cache is absent, so later calls reuse the maps until clearCache.
		if (indexes  == null) {
			CollectorDataProvider provider = LocalContentProvider
				.getContentProvider(context);
			Cursor cursor = provider.query(CollectorDataProvider.STRING_INDEX_URI,
				new String[] { "name", "idx" },
				null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (indexes == null) {
						// A capacity of twice the row count keeps the map below its resize
						// threshold while loading.
						indexes = new HashMap<String, Integer>(cursor.getCount() * 2);
						reverseIndexes = new HashMap<Integer, String>(cursor.getCount() * 2);
					}
					do {
						String name = cursor.getString(0);
						int index = cursor.getInt(1);
						indexes.put(name, index);
						reverseIndexes.put(index, name);
						if (index > max_key) {
							max_key = index;
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// A null cursor or an empty table still leaves empty maps, so callers can use them
			// after init.
			if (indexes == null) {
				indexes = new HashMap<String, Integer>(100);
				reverseIndexes = new HashMap<Integer, String>(100);
			}
		}
	}
	
	/**
	 * add new string into db
	 */
	private static int writeNewString(String name, Context context) {
		// Example: with stored indexes 1 to 5, max_key is 5 and this string gets 6.
		int newkey = ++max_key;
		CollectorDataProvider provider = LocalContentProvider
				.getContentProvider(context);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("idx", newkey);
		provider.insert(CollectorDataProvider.STRING_INDEX_URI, values);
		indexes.put(name, newkey);
		reverseIndexes.put(newkey, name);
		return newkey;
	}
	
	/**
	 * Get an index given a string. If no such index exists, a new one is created
	 * and return the index
	 */
	static public int getIndex(String name, Context context) {
		int index = 0;
		// A null name maps to 0 without touching the cache or the table.
		if (name == null) {
			index = 0;
		} else {
			init(context);
			if (indexes.containsKey(name)) {
				index = indexes.get(name);
			} else {
				index = writeNewString(name, context);
			}
		}
		return index;
	}
	
	public static void clearCache() {
		if (indexes != null) {
			indexes.clear();
			reverseIndexes.clear();
			indexes = null;
			reverseIndexes = null;
		}
	}
	
	public static SmrsData.StringIndex toProtobufObj(Context context, Set<Integer> keys) { 
		SmrsData.StringIndex obj = null;
		if (indexes == null) {
			init(context);
		}
        // A null or empty key set gives null rather than an empty message.
        if (keys == null || keys.isEmpty()) {
            return obj;
        } else {
            SmrsData.StringIndex.Builder builder = SmrsData.StringIndex.newBuilder();
            SmrsData.StringIndex.Entry.Builder eb = null;
            String tmpStr = null;
            for (Integer index : keys)
            {
                // Null keys and indexes with no known name are skipped, so the message can hold
                // fewer entries than keys.
                if (index != null) {
                    eb = SmrsData.StringIndex.Entry.newBuilder();
                    eb.setIndex(index);
                    tmpStr = reverseIndexes.get(index);
                    if (tmpStr != null) {
                        eb.setName(tmpStr);
                        builder.addEntries(eb.build());
                    }
                }
            }
            obj = builder.build();
        } 
		return obj;
	}
}

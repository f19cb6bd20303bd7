/*
 * Writes and reads the statistics map, which goes from source page URL to a LastTransitions list
 * of destination URLs, using the two SQLite tables. Saving wipes both tables and reinserts
 * everything inside one outer transaction. Each URL is stored once in the page table, and each
 * destination is stored with its position in the list. Loading joins the tables back into URL
 * pairs, groups the rows by source, sorts each group by the stored position and rebuilds
 * LastTransitions from it. Every insert of an instance reuses one ContentValues buffer.
 */
package com.talrotra.lib.game.cache.proxy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrotra.lib.game.cache.proxy.LastTransitions;

import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides common operations with {@link android.database.sqlite.SQLiteDatabase}
 * for storing statistics about users' transitions through game pages.
 *
 */
public final class TransitionsStatisticsDataAccess {

	/**
	 * Only non-null database connection object must be provided with constructor.
	 */
	public TransitionsStatisticsDataAccess(SQLiteDatabase _db) {

		if (_db == null)
			throw new IllegalArgumentException("'db' must be non-null reference");

		db=_db;
	}

	private void clear(){

		// Transitions rows are deleted first, then pages. When called from saveStatistics this
		// transaction nests inside the outer one, so the deletes commit only together with the new
		// data.
		db.beginTransaction();

		try{
			db.execSQL("DELETE FROM "+SchemeTransitionsStatistics.TABLE_TRANSITIONS);
			db.execSQL("DELETE FROM "+SchemeTransitionsStatistics.TABLE_GAME_PAGES);

			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Returns the row id for url. On the first sight of a URL it inserts a page row and caches the
	 * id in pagesInDb, so each URL gets one row per save. A missing key yields the map's no-entry
	 * value, which populate sets to -1.
	 */
	private long getPageDbId(TObjectLongHashMap<String> pagesInDb, String url) throws StatisticsSavingException{

		long id=pagesInDb.get(url);

		if (pagesInDb.getNoEntryValue()==id){

			valuesList.clear();
			valuesList.put(SchemeTransitionsStatistics.GamePagesColumn.URL.getName(), url);

			id=db.insert(SchemeTransitionsStatistics.TABLE_GAME_PAGES, null, valuesList);

			// SQLiteDatabase.insert returns -1 on failure. The exception then unwinds populate and
			// saveStatistics without marking their transactions successful, so the earlier deletes
			// roll back too.
			if (0<=id){

				pagesInDb.put(url, id);
			}else{

				throw new StatisticsSavingException("'INSERT' operation has failed");
			}
		}

		return id;
	}

	private void populate(HashMap<String, LastTransitions> data) throws StatisticsSavingException {

		db.beginTransaction();

		try{
			// The arguments are capacity 10, load factor 0.5 and no-entry value -1. The map is
			// created fresh for each save because clear() has just emptied the page table, so ids
			// from earlier saves no longer exist.
			final TObjectLongHashMap<String> pagesInDb=new TObjectLongHashMap<String>(10, 0.5f, -1);

			for (final Map.Entry<String, LastTransitions> entry : data.entrySet()) {

				final long sourcePageDbId=getPageDbId(pagesInDb, entry.getKey());

				// This is the position of each destination within its source's list, starting at
				// 0. For a list [a, b], a is stored with 0 and b with 1, and loadStatistics sorts
				// by these numbers to restore the order.
				int counter=0;

				for (final String destination : entry.getValue().getLastRecentTransitions()) {

					final long destinationPageDbId=getPageDbId(pagesInDb, destination);

					valuesList.clear();
					valuesList.put(SchemeTransitionsStatistics.TransitionsColumn.SOURCE_GAME_PAGE_ID.getName(), sourcePageDbId);
					valuesList.put(SchemeTransitionsStatistics.TransitionsColumn.DESTINATION_GAME_PAGE_ID.getName(), destinationPageDbId);
					valuesList.put(SchemeTransitionsStatistics.TransitionsColumn.HISTORY_ORDER_NUMBER.getName(), counter);

					db.insert(SchemeTransitionsStatistics.TABLE_TRANSITIONS, null, valuesList);

					counter++;
				}
			}

			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Replaces all stored statistics with data. clear and populate each open a transaction nested
	 * in this one; if either throws, nothing commits and the old rows remain. An empty map leaves
	 * both tables empty.
	 */
	public void saveStatistics(HashMap<String, LastTransitions> data) throws StatisticsSavingException{

		db.beginTransaction();

		try{
			clear();
			populate(data);
			db.setTransactionSuccessful();
		}finally{

			db.endTransaction();
		}
	}

	/**
	 * Rebuilds the map that saveStatistics wrote. A source whose list was empty produced no
	 * transition rows, so it does not appear in the result.
	 */
	public HashMap<String, LastTransitions> loadStatistics(){

		final HashMap<String, ArrayList<RawTransition>> resultZygote=new HashMap<String, ArrayList<RawTransition>>();

		// Joins Transitions with GamePages twice, under the aliases source and destination, to
		// return the source URL, destination URL and order number for each transition.
		final String select=String.format(
			"SELECT source.%s, destination.%s, %s FROM %s AS source, %s, %s AS destination WHERE source.%s = %s AND destination.%s = %s",
			SchemeTransitionsStatistics.GamePagesColumn.URL,
			SchemeTransitionsStatistics.GamePagesColumn.URL,
			SchemeTransitionsStatistics.TransitionsColumn.HISTORY_ORDER_NUMBER, 
			SchemeTransitionsStatistics.TABLE_GAME_PAGES,
			SchemeTransitionsStatistics.TABLE_TRANSITIONS,
			SchemeTransitionsStatistics.TABLE_GAME_PAGES,
			SchemeTransitionsStatistics.GamePagesColumn.ID, 
			SchemeTransitionsStatistics.TransitionsColumn.SOURCE_GAME_PAGE_ID,
			SchemeTransitionsStatistics.GamePagesColumn.ID, 
			SchemeTransitionsStatistics.TransitionsColumn.DESTINATION_GAME_PAGE_ID
		);

		final Cursor cursor=db.rawQuery(select, new String[0]);

		try{
			// These indices follow the column order of the SELECT list above.
			final int indexSourceUrl=0;
			final int indexDestinationUrl=1;
			final int indexHistoryOrderNumber=2;

			while (cursor.moveToNext()) {

				final String source=cursor.getString(indexSourceUrl);
				final String destination=cursor.getString(indexDestinationUrl);
				final int order=cursor.getInt(indexHistoryOrderNumber);

				ArrayList<RawTransition> transitions=resultZygote.get(source);

				if (null==transitions){

					transitions=new ArrayList<TransitionsStatisticsDataAccess.RawTransition>();
					resultZygote.put(source, transitions);
				}

				transitions.add(new RawTransition(destination, order));
			}
		}finally{

			cursor.close();
		}

		// Sorting restores each list's saved order, because the join returns rows in no guaranteed
		// order.
		for (final ArrayList<RawTransition> transitions : resultZygote.values()) {

			Collections.sort(transitions);
		}

		final HashMap<String, LastTransitions> result=new HashMap<String, LastTransitions>();

		for (final Map.Entry<String, ArrayList<RawTransition>> transitionsZygote : resultZygote.entrySet()) {

			final LastTransitions transitions=new LastTransitions();

			final ArrayList<RawTransition> value=transitionsZygote.getValue();

			for (int i=0, valueSize=value.size(); i<valueSize; i++) {

				transitions.add(value.get(i).getDestination());
			}

			result.put(transitionsZygote.getKey(), transitions);
		}

		return result;
	}

	/**
	 * Connection to the sqlite DB with the statistics.
	 */
	private final SQLiteDatabase db;

	/**
	 * Cleared before every use, so values from a previous insert never leak into the next one.
	 */
	private final ContentValues valuesList=new ContentValues();

    /**
     * Holds one loaded row, the destination and its position, until each list is sorted.
     */
    private static final class RawTransition implements Comparable<RawTransition>{

        private final int order;
        private final String destination;

        private RawTransition(String destination, int order) {

            this.destination=destination;
            this.order=order;
        }

        public String getDestination(){
        	
        	return destination;
        }

        @Override
        public int compareTo(RawTransition other) {

            // Sorts ascending. Both values are non-negative positions written from the counter, so
            // the difference cannot overflow.
            return order-other.order;
        }
    }
}

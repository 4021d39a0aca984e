/*
 * Set the table and any where clauses first, then call query, update or delete. Each call builds
 * its SQL from the state gathered so far, and the builder keeps that state afterwards.
 */
package com.galnovia.yunzhai.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds the table and the where clause of a provider call; clauses are joined with AND and
 * their values are kept as parameters.
 */
public class SelectionBuilder {
	private String mTable = null;
	private final StringBuilder mSelection = new StringBuilder();
	private final ArrayList<String> mSelectionArgs = Lists.newArrayList();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	public SelectionBuilder where(String selection, String... selectionArgs) {
		// A null or empty clause is skipped with all its arguments, so no stray AND or empty
		// parentheses appear.
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// The parentheses keep an OR from mixing with the ANDs. For example, where("a=?","1") then
		// where("b=? OR c=?","2","3") gives "(a=?) AND (b=? OR c=?)" with args 1, 2, 3.
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				mSelectionArgs.add(arg);
			}
		}
		return this;
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}

/*
 * Opens the inbox SQLite database through ORMLite. The Message table is created on first open and
 * dropped and recreated on any version change, which discards every stored message. getMessageDao
 * hands out one DAO for the life of the helper.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrerel.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The inbox database: one "message" table mapped from {@link Message}.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "melrerel.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<Message, Long> messageDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			Utils.Debug("DatabaseHelper error: cannot create the message table");
			// The override can't throw SQLException, so the failure is rethrown unchecked and
			// opening the database fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Passing true makes dropTable ignore errors, for example when the table doesn't
			// exist.
			TableUtils.dropTable(connectionSource, Message.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Utils.Debug("DatabaseHelper error: cannot upgrade the message table");
			throw new RuntimeException(e);
		}
	}

	public Dao<Message, Long> getMessageDao() throws SQLException {
		// The DAO is created on the first call and returned from the field after that.
		if (messageDao == null) {
			messageDao = getDao(Message.class);
		}
		return messageDao;
	}
}

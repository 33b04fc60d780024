/*
 * Defines and checks the SQLite schema of a database of ten tables, and gives out the single data
 * access object that works on them. The callback built in createOpenHelper creates the tables and
 * the index on each table when the database is new. It drops them on a destructive migration, and
 * after a migration it compares the live schema with the expected one, table by table.
 * createInvalidationTracker watches the same ten table names so observers hear about writes.
 * clearAllTables empties every table in one transaction, then compacts the file. mangaDao lazily
 * builds one MangaDao_Impl tied to this database and caches it in a volatile field.
 */
package com.renledor.core.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renledor.core.db.dao.MangaDao;
import com.renledor.core.db.dao.MangaDao_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills in the abstract hooks of MangaDatabase: open helper, invalidation tracker, table clearing,
 * converter map and DAO access, all kept consistent over the same ten table names.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MangaDatabase_Impl extends MangaDatabase {
    // Holds the cached DAO, or null until mangaDao first runs. It is volatile so that a thread
    // taking the unlocked fast path in mangaDao sees a fully built instance, not a half-published
    // reference.
    public volatile MangaDao _mangaDao;

    // Wraps the schema logic in a RoomOpenHelper callback, then asks the configured SQLite factory
    // for a helper that uses this callback. The database file is opened only later, when the
    // helper's database is first requested.
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built for schema version 9. The first string passed after the delegate
        // is the same value that createAllTables writes into room_master_table, so a freshly
        // created database passes RoomOpenHelper's identity check on open. Any change to a table
        // below must keep the CREATE statements, the validation maps and these strings in step.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `all_manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `imgUrl` TEXT NOT NULL, `urlManga` TEXT NOT NULL, `source` TEXT NOT NULL)");
                // The unique index on (name, source) means two rows in all_manga can never share
                // both values, although the same name may appear once for each source.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_all_manga_name_source` ON `all_manga` (`name`, `source`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `fav_manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `press` INTEGER NOT NULL, `collection` TEXT NOT NULL, `name` TEXT NOT NULL, `imgUrl` TEXT NOT NULL, `urlManga` TEXT NOT NULL, `newChapter` INTEGER NOT NULL, `source` TEXT NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fav_manga_name_source` ON `fav_manga` (`name`, `source`)");
                // Unlike the other tables, id here has no AUTOINCREMENT, so every insert must
                // supply its own id. The unique index that follows covers the same column as the
                // primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `save_inst` (`id` INTEGER NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_save_inst_id` ON `save_inst` (`id`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `history_search` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `history` TEXT NOT NULL)");
                // A unique index on the history text means each search string can be stored only
                // once.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_history_search_history` ON `history_search` (`history`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `current_manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `desc` TEXT NOT NULL, `author` TEXT NOT NULL, `status` TEXT NOT NULL, `genre` TEXT NOT NULL, `chapters` TEXT NOT NULL, `fullName` TEXT NOT NULL, `source` TEXT NOT NULL)");
                // Uniqueness here is keyed on fullName plus source. current_manga has no name
                // column, unlike the other manga tables.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_current_manga_fullName_source` ON `current_manga` (`fullName`, `source`)");
                // br is the only REAL column in the schema. Every other non-text column is
                // INTEGER, and every column is NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `reader_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `source` TEXT NOT NULL, `webtoon` INTEGER NOT NULL, `reversed` INTEGER NOT NULL, `customBR` INTEGER NOT NULL, `tapSwap` INTEGER NOT NULL, `volumeSwap` INTEGER NOT NULL, `volumeSwapInvert` INTEGER NOT NULL, `br` REAL NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_reader_settings_name_source` ON `reader_settings` (`name`, `source`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `recent_manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `imgUrl` TEXT NOT NULL, `urlManga` TEXT NOT NULL, `chapter` TEXT NOT NULL, `name` TEXT NOT NULL, `data` INTEGER NOT NULL, `source` TEXT NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recent_manga_name_source` ON `recent_manga` (`name`, `source`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `notify_update` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `source` TEXT NOT NULL, `number` INTEGER NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notify_update_name_source` ON `notify_update` (`name`, `source`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `popular_manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `imgUrl` TEXT NOT NULL, `urlManga` TEXT NOT NULL, `source` TEXT NOT NULL)");
                // This index covers name alone, so popular_manga cannot hold two rows with the
                // same name even when their sources differ. It is the only table among those with
                // a source column where that holds.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_popular_manga_name` ON `popular_manga` (`name`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `download_manga` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `imgUrl` TEXT NOT NULL, `urlManga` TEXT NOT NULL, `source` TEXT NOT NULL)");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_manga_name_source` ON `download_manga` (`name`, `source`)");
                // The bookkeeping table used by Room. It is created here but never dropped by
                // dropAllTables or emptied by clearAllTables.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the identity hash that RoomOpenHelper reads back on each open.
                // INSERT OR REPLACE lets this statement run again without a conflict on the
                // primary key.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f144200f360f8544b5e6812ea40864c0')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `all_manga`");
                db.execSQL("DROP TABLE IF EXISTS `fav_manga`");
                db.execSQL("DROP TABLE IF EXISTS `save_inst`");
                db.execSQL("DROP TABLE IF EXISTS `history_search`");
                db.execSQL("DROP TABLE IF EXISTS `current_manga`");
                db.execSQL("DROP TABLE IF EXISTS `reader_settings`");
                db.execSQL("DROP TABLE IF EXISTS `recent_manga`");
                db.execSQL("DROP TABLE IF EXISTS `notify_update`");
                db.execSQL("DROP TABLE IF EXISTS `popular_manga`");
                db.execSQL("DROP TABLE IF EXISTS `download_manga`");
                // mCallbacks is null when no callbacks were registered, so the loop is guarded.
                // Callbacks run only after every table is dropped, so they see the emptied schema.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase has to be set before the tracker is set up and before callbacks run.
                // Any of them may issue queries through this object straight away.
                mDatabase = db;
                // Sets up the tracking of table changes on this connection. Writes to the ten
                // tables listed in createInvalidationTracker can then notify observers from the
                // first query on.
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration. None of the ten tables is an FTS table, so there are
                // no triggers of this schema for it to remove, but the step is kept so that
                // migrations start from a uniform state.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsAllManga = new HashMap<String, TableInfo.Column>(5);
                // The Column arguments are the name, the SQL type affinity, notNull, the position
                // in the primary key (1 for id, 0 for columns not in the key), the default value
                // (none) and where the column came from. So id is expected as a non-null INTEGER
                // that is the first and only key column.
                _columnsAllManga.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAllManga.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAllManga.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAllManga.put("urlManga", new TableInfo.Column("urlManga", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAllManga.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // An empty set still takes part in the comparison, so a live table that has gained
                // a foreign key would fail validation.
                final HashSet<TableInfo.ForeignKey> _foreignKeysAllManga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAllManga = new HashSet<TableInfo.Index>(1);
                // The expected unique index must match in name, uniqueness and column order. An
                // index built on (source, name) instead would not match.
                _indicesAllManga.add(new TableInfo.Index("index_all_manga_name_source", true, Arrays.asList("name", "source")));
                final TableInfo _infoAllManga = new TableInfo("all_manga", _columnsAllManga, _foreignKeysAllManga, _indicesAllManga);
                // Reads the live columns, foreign keys and indices of the table from SQLite, so
                // the comparison reflects the file on disk after migration.
                final TableInfo _existingAllManga = TableInfo.read(db, "all_manga");
                if (!_infoAllManga.equals(_existingAllManga)) {
                    // The message names the table, the model class it maps to, and both schemas in
                    // full. RoomOpenHelper raises it as an error, so a migration that leaves the
                    // table in the wrong shape stops the open instead of letting queries run
                    // against it.
                    return new RoomOpenHelper.ValidationResult(false, "all_manga(com.renledor.core.db.model.AllManga).\n"
                            + " Expected:\n" + _infoAllManga + "\n"
                            + " Found:\n" + _existingAllManga);
                }
                // Eight columns are expected, matching the CREATE statement for fav_manga column
                // for column. Adding one in only one of the two places makes every open fail.
                final HashMap<String, TableInfo.Column> _columnsFavManga = new HashMap<String, TableInfo.Column>(8);
                _columnsFavManga.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("press", new TableInfo.Column("press", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("collection", new TableInfo.Column("collection", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("urlManga", new TableInfo.Column("urlManga", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("newChapter", new TableInfo.Column("newChapter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsFavManga.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFavManga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFavManga = new HashSet<TableInfo.Index>(1);
                _indicesFavManga.add(new TableInfo.Index("index_fav_manga_name_source", true, Arrays.asList("name", "source")));
                final TableInfo _infoFavManga = new TableInfo("fav_manga", _columnsFavManga, _foreignKeysFavManga, _indicesFavManga);
                final TableInfo _existingFavManga = TableInfo.read(db, "fav_manga");
                if (!_infoFavManga.equals(_existingFavManga)) {
                    return new RoomOpenHelper.ValidationResult(false, "fav_manga(com.renledor.core.db.model.FavoriteManga).\n"
                            + " Expected:\n" + _infoFavManga + "\n"
                            + " Found:\n" + _existingFavManga);
                }
                // id is both the whole primary key (position 1) and the subject of its own unique
                // index, and both must be present in the live table for validation to pass.
                final HashMap<String, TableInfo.Column> _columnsSaveInst = new HashMap<String, TableInfo.Column>(2);
                _columnsSaveInst.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSaveInst.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSaveInst = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSaveInst = new HashSet<TableInfo.Index>(1);
                _indicesSaveInst.add(new TableInfo.Index("index_save_inst_id", true, Arrays.asList("id")));
                final TableInfo _infoSaveInst = new TableInfo("save_inst", _columnsSaveInst, _foreignKeysSaveInst, _indicesSaveInst);
                final TableInfo _existingSaveInst = TableInfo.read(db, "save_inst");
                if (!_infoSaveInst.equals(_existingSaveInst)) {
                    return new RoomOpenHelper.ValidationResult(false, "save_inst(com.renledor.core.db.model.SavedInst).\n"
                            + " Expected:\n" + _infoSaveInst + "\n"
                            + " Found:\n" + _existingSaveInst);
                }
                // Two columns are expected. The unique index on history is part of the comparison,
                // so dropping it during a migration would fail validation.
                final HashMap<String, TableInfo.Column> _columnsHistorySearch = new HashMap<String, TableInfo.Column>(2);
                _columnsHistorySearch.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistorySearch.put("history", new TableInfo.Column("history", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistorySearch = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistorySearch = new HashSet<TableInfo.Index>(1);
                _indicesHistorySearch.add(new TableInfo.Index("index_history_search_history", true, Arrays.asList("history")));
                final TableInfo _infoHistorySearch = new TableInfo("history_search", _columnsHistorySearch, _foreignKeysHistorySearch, _indicesHistorySearch);
                final TableInfo _existingHistorySearch = TableInfo.read(db, "history_search");
                if (!_infoHistorySearch.equals(_existingHistorySearch)) {
                    return new RoomOpenHelper.ValidationResult(false, "history_search(com.renledor.core.db.model.HistorySearch).\n"
                            + " Expected:\n" + _infoHistorySearch + "\n"
                            + " Found:\n" + _existingHistorySearch);
                }
                // The index expected here is keyed on fullName and source, mirroring the CREATE
                // statement. Renaming either column means changing the index name and its column
                // list as well.
                final HashMap<String, TableInfo.Column> _columnsCurrentManga = new HashMap<String, TableInfo.Column>(8);
                _columnsCurrentManga.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("desc", new TableInfo.Column("desc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("author", new TableInfo.Column("author", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("genre", new TableInfo.Column("genre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("chapters", new TableInfo.Column("chapters", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("fullName", new TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCurrentManga.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCurrentManga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCurrentManga = new HashSet<TableInfo.Index>(1);
                _indicesCurrentManga.add(new TableInfo.Index("index_current_manga_fullName_source", true, Arrays.asList("fullName", "source")));
                final TableInfo _infoCurrentManga = new TableInfo("current_manga", _columnsCurrentManga, _foreignKeysCurrentManga, _indicesCurrentManga);
                final TableInfo _existingCurrentManga = TableInfo.read(db, "current_manga");
                if (!_infoCurrentManga.equals(_existingCurrentManga)) {
                    return new RoomOpenHelper.ValidationResult(false, "current_manga(com.renledor.core.db.model.CurrentManga).\n"
                            + " Expected:\n" + _infoCurrentManga + "\n"
                            + " Found:\n" + _existingCurrentManga);
                }
                // Ten columns are expected. br is declared REAL, and a live column with INTEGER or
                // NUMERIC affinity would make the comparison fail.
                final HashMap<String, TableInfo.Column> _columnsReaderSettings = new HashMap<String, TableInfo.Column>(10);
                _columnsReaderSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("webtoon", new TableInfo.Column("webtoon", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("reversed", new TableInfo.Column("reversed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("customBR", new TableInfo.Column("customBR", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("tapSwap", new TableInfo.Column("tapSwap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("volumeSwap", new TableInfo.Column("volumeSwap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("volumeSwapInvert", new TableInfo.Column("volumeSwapInvert", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReaderSettings.put("br", new TableInfo.Column("br", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReaderSettings = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReaderSettings = new HashSet<TableInfo.Index>(1);
                _indicesReaderSettings.add(new TableInfo.Index("index_reader_settings_name_source", true, Arrays.asList("name", "source")));
                final TableInfo _infoReaderSettings = new TableInfo("reader_settings", _columnsReaderSettings, _foreignKeysReaderSettings, _indicesReaderSettings);
                final TableInfo _existingReaderSettings = TableInfo.read(db, "reader_settings");
                if (!_infoReaderSettings.equals(_existingReaderSettings)) {
                    return new RoomOpenHelper.ValidationResult(false, "reader_settings(com.renledor.core.db.model.ReaderSettings).\n"
                            + " Expected:\n" + _infoReaderSettings + "\n"
                            + " Found:\n" + _existingReaderSettings);
                }
                // The column list matches recent_manga's CREATE statement, including position and
                // data as INTEGER, with uniqueness on (name, source).
                final HashMap<String, TableInfo.Column> _columnsRecentManga = new HashMap<String, TableInfo.Column>(8);
                _columnsRecentManga.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("urlManga", new TableInfo.Column("urlManga", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("chapter", new TableInfo.Column("chapter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("data", new TableInfo.Column("data", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecentManga.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRecentManga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRecentManga = new HashSet<TableInfo.Index>(1);
                _indicesRecentManga.add(new TableInfo.Index("index_recent_manga_name_source", true, Arrays.asList("name", "source")));
                final TableInfo _infoRecentManga = new TableInfo("recent_manga", _columnsRecentManga, _foreignKeysRecentManga, _indicesRecentManga);
                final TableInfo _existingRecentManga = TableInfo.read(db, "recent_manga");
                if (!_infoRecentManga.equals(_existingRecentManga)) {
                    return new RoomOpenHelper.ValidationResult(false, "recent_manga(com.renledor.core.db.model.RecentManga).\n"
                            + " Expected:\n" + _infoRecentManga + "\n"
                            + " Found:\n" + _existingRecentManga);
                }
                // notify_update is expected with four columns. number is a non-null INTEGER that
                // has no default.
                final HashMap<String, TableInfo.Column> _columnsNotifyUpdate = new HashMap<String, TableInfo.Column>(4);
                _columnsNotifyUpdate.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsNotifyUpdate.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsNotifyUpdate.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsNotifyUpdate.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNotifyUpdate = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesNotifyUpdate = new HashSet<TableInfo.Index>(1);
                _indicesNotifyUpdate.add(new TableInfo.Index("index_notify_update_name_source", true, Arrays.asList("name", "source")));
                final TableInfo _infoNotifyUpdate = new TableInfo("notify_update", _columnsNotifyUpdate, _foreignKeysNotifyUpdate, _indicesNotifyUpdate);
                final TableInfo _existingNotifyUpdate = TableInfo.read(db, "notify_update");
                if (!_infoNotifyUpdate.equals(_existingNotifyUpdate)) {
                    return new RoomOpenHelper.ValidationResult(false, "notify_update(com.renledor.core.db.model.NotifyUpdate).\n"
                            + " Expected:\n" + _infoNotifyUpdate + "\n"
                            + " Found:\n" + _existingNotifyUpdate);
                }
                // The expected index covers name alone. A migration that rebuilt it on (name,
                // source), like the other tables, would be reported as a mismatch here.
                final HashMap<String, TableInfo.Column> _columnsPopularManga = new HashMap<String, TableInfo.Column>(5);
                _columnsPopularManga.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPopularManga.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPopularManga.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPopularManga.put("urlManga", new TableInfo.Column("urlManga", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPopularManga.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPopularManga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPopularManga = new HashSet<TableInfo.Index>(1);
                _indicesPopularManga.add(new TableInfo.Index("index_popular_manga_name", true, Arrays.asList("name")));
                final TableInfo _infoPopularManga = new TableInfo("popular_manga", _columnsPopularManga, _foreignKeysPopularManga, _indicesPopularManga);
                final TableInfo _existingPopularManga = TableInfo.read(db, "popular_manga");
                if (!_infoPopularManga.equals(_existingPopularManga)) {
                    return new RoomOpenHelper.ValidationResult(false, "popular_manga(com.renledor.core.db.model.Popular).\n"
                            + " Expected:\n" + _infoPopularManga + "\n"
                            + " Found:\n" + _existingPopularManga);
                }
                // download_manga has the same column layout as all_manga and popular_manga. It is
                // validated on its own, with its own index name.
                final HashMap<String, TableInfo.Column> _columnsDownloadManga = new HashMap<String, TableInfo.Column>(5);
                _columnsDownloadManga.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadManga.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadManga.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadManga.put("urlManga", new TableInfo.Column("urlManga", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadManga.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadManga = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDownloadManga = new HashSet<TableInfo.Index>(1);
                _indicesDownloadManga.add(new TableInfo.Index("index_download_manga_name_source", true, Arrays.asList("name", "source")));
                final TableInfo _infoDownloadManga = new TableInfo("download_manga", _columnsDownloadManga, _foreignKeysDownloadManga, _indicesDownloadManga);
                final TableInfo _existingDownloadManga = TableInfo.read(db, "download_manga");
                if (!_infoDownloadManga.equals(_existingDownloadManga)) {
                    return new RoomOpenHelper.ValidationResult(false, "download_manga(com.renledor.core.db.model.DownloadManga).\n"
                            + " Expected:\n" + _infoDownloadManga + "\n"
                            + " Found:\n" + _existingDownloadManga);
                }
                // Reached only when all ten tables matched. A null message signals success.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f144200f360f8544b5e6812ea40864c0", "21b4178fef16ca8359d1f9b1cc75aff2");
        // The helper configuration takes the context, the database name and the callback above.
        // The name chosen in the configuration decides which database is opened.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // Delegating to the factory in the configuration lets the SQLite implementation be swapped
        // without touching the schema code above.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "all_manga","fav_manga","save_inst","history_search","current_manga","reader_settings","recent_manga","notify_update","popular_manga","download_manga");
    }

    @Override
    public void clearAllTables() {
        // Enforces that the method runs off the main thread, where the DELETE, checkpoint and
        // VACUUM work may block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction is started through the superclass rather than on _db directly, so
            // the database's own transaction handling runs as well.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `all_manga`");
            _db.execSQL("DELETE FROM `fav_manga`");
            _db.execSQL("DELETE FROM `save_inst`");
            _db.execSQL("DELETE FROM `history_search`");
            _db.execSQL("DELETE FROM `current_manga`");
            _db.execSQL("DELETE FROM `reader_settings`");
            _db.execSQL("DELETE FROM `recent_manga`");
            _db.execSQL("DELETE FROM `notify_update`");
            _db.execSQL("DELETE FROM `popular_manga`");
            _db.execSQL("DELETE FROM `download_manga`");
            // Marks the deletes for commit. If any DELETE throws, this is skipped and
            // endTransaction rolls everything back.
            super.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure alike, so the transaction is always closed before the
            // file is compacted.
            super.endTransaction();
            // The query returns a cursor that is closed at once. Only its side effect is wanted: a
            // full checkpoint that moves pending write-ahead log pages into the main file before
            // VACUUM.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. If a caller still holds an outer
            // transaction, compaction is skipped and the rows stay deleted.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(MangaDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public MangaDao mangaDao() {
        // Fast path without locking once the DAO exists. It relies on the field being volatile.
        if (_mangaDao != null) {
            return _mangaDao;
        } else {
            synchronized(this) {
                // Checked again under the lock so that two threads that both saw null on the fast
                // path do not each build a separate instance.
                if(_mangaDao == null) {
                    _mangaDao = new MangaDao_Impl(this);
                }
                return _mangaDao;
            }
        }
    }
}

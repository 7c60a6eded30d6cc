/*
 * Creates and migrates the app's SQLite database of word groups, words, sync tasks, audio and exam
 * records. onCreate builds the newest schema in one transaction. onUpgrade reads the stored
 * version and either runs the chain of private steps that brings an old database to
 * DATABASE_VERSION, or drops the tables and rebuilds them. The upgrade runs while holding
 * upgradeLock and clears the static isReady and isAccessible flags, which other threads can read
 * to tell whether an upgrade is underway. The version 2 migration also queues an 'insert' row in
 * TASKS for every existing group and word.
 */
package com.obreno.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obreno.activity.R;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;

import java.util.UUID;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Passed to the superclass in the constructor, so SQLiteOpenHelper compares it with the
     * version stored in the file and calls onCreate or onUpgrade; each upgrade branch below also
     * checks newVersion against this value.
     */
    private static int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "Words";

    public static int getVersion() {
        return DATABASE_VERSION;
    }

    /**
     * Cleared at the start of onUpgrade and set back to true only after the migration inside the
     * lock has finished.
     */
    public static boolean isReady = true;

    /**
     * Cleared at the start of onUpgrade; nothing in this class sets it back to true.
     */
    public static boolean isAccessible = true;


    /**
     * Monitor held for the whole migration; onUpgrade calls notify on it before releasing it,
     * which wakes one thread waiting on it.
     */
    public static Object upgradeLock = new Object();

    public DatabaseOpenHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Moves a version 2 database from its old ids to random UUID text ids and puts every existing
     * group under one new dictionary group. It then queues an insert task for each group, each
     * word and the dictionary. The two column additions run before beginTransaction, outside the
     * transaction.
     */
    private void upgradeFrom2(final SQLiteDatabase db) {

        Log.i("DataBaseOpenHelper", "Start to upgrade2");

        db.execSQL("ALTER TABLE Groupp ADD FirstCardSide integer DEFAULT(1)");
        db.execSQL("ALTER TABLE Groupp ADD ParentGroupId VARCHAR(50)");

        db.beginTransaction();
        // TASKS is rebuilt from scratch, discarding any rows it held, and the first row queued is
        // a 'migrate' command with empty FirstW and TableID.
        db.execSQL("DROP TABLE IF EXISTS TASKS");
        db.execSQL("create table TASKS ( _id INTEGER AUTO INCREMENT PRIMARY KEY, FirstW VARCHAR(100) NOT NULL, SecondW VARCHAR(100), Command VARCHAR(50), TableID VARCHAR(50) NOT NULL, r_obj_id VARCHAR(50), type integer)");
        db.execSQL("INSERT INTO TASKS (Command, FirstW, TableID) VALUES ('migrate', '', '')");


        // SQL expression generating a random version 4 UUID
        db.execSQL("update Groupp set ParentGroupId = "
                + "lower(hex( randomblob(4)) || '-' || hex( randomblob(2)) || '-' || '4' || substr( hex( randomblob(2)), 2) || '-' || substr('ab89', 1 + (abs(random()) % 4) , 1) || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6)))");
        // Must run before the next statement: each word looks up its group by the old Groupp._id
        // and takes the fresh UUID parked in ParentGroupId. If Groupp._id were replaced first, the
        // subquery would match nothing and GroupId would become NULL.
        db.execSQL("update Word set GroupID = (select ParentGroupId from Groupp where Groupp._id = Word.GroupId)");
        // Copies the parked UUID into _id and clears ParentGroupId so the column can be used for
        // the parent link set below.
        db.execSQL("update Groupp set _id = ParentGroupId, ParentGroupId = null;");
        // Words get new UUID ids as well; their GroupId was already remapped above.
        db.execSQL("UPDATE Word SET _id = "
                + "lower(hex( randomblob(4)) || '-' || hex( randomblob(2)) || '-' || '4' || substr( hex( randomblob(2)), 2) || '-' || substr('ab89', 1 + (abs(random()) % 4) , 1) || substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6)))");

        // Generated in Java rather than in SQL because the same id is needed by the update, the
        // group insert and the task insert below.
        final String dictionaryId = UUID.randomUUID().toString();

        final String migrateDictionaryName = App.getContext().getResources()
                .getString(R.string.migrate_dict);

        final ContentValues values = new ContentValues();
        values.put("ParentGroupId", dictionaryId);

        // The dictionary row is not inserted yet, so this condition matches every group and each
        // one gets the new dictionary as its parent.
        db.update("Groupp", values, "_id != ?", new String[]{dictionaryId});

        // Type 0 marks a group task, with r_obj_id holding the parent dictionary id. This runs
        // before the dictionary row is inserted, so the dictionary is not among these rows and
        // gets its own type 2 task below.
        db.execSQL("INSERT INTO TASKS (FirstW, Command, TableID, type, r_obj_id)"
                + " SELECT Name, 'insert', _id, 0, ParentGroupId FROM Groupp");

        // Type 1 marks a word task, with SecondW holding the translation and r_obj_id the word's
        // already remapped group id.
        db.execSQL("INSERT INTO TASKS (FirstW, SecondW, Command, TableID, type, r_obj_id) SELECT Word, Translate, 'insert', _id, 1, GroupId FROM Word");

        final ContentValues groupValues = new ContentValues();
        groupValues.put("Name", migrateDictionaryName);
        // SortName is declared NOT NULL in the Groupp schema, so it is derived from the name
        // through DisplayUtils.toSortName.
        groupValues.put("SortName", DisplayUtils.toSortName(migrateDictionaryName));
        groupValues.put("_id", dictionaryId);
        db.insert("Groupp", null, groupValues);

        final ContentValues taskValues = new ContentValues();
        taskValues.put("FirstW", migrateDictionaryName);
        taskValues.put("Command", "insert");
        taskValues.put("TableID", dictionaryId);
        taskValues.put("type", 2);
        db.insert("TASKS", null, taskValues);

        db.setTransactionSuccessful();
        db.endTransaction();


        Log.i("DataBaseOpenHelper", "Completed upgrade2");

    }

    /**
     * Adds ownership and purchase columns to Groupp, TASKS and Word, all in one transaction.
     * Existing rows are then backfilled with an empty OwnerLogin and an IsBought of no, so they
     * hold text instead of NULL.
     */
    private void upgradeFrom3(SQLiteDatabase db) {

        db.beginTransaction();

        db.execSQL("ALTER TABLE Groupp ADD OwnerLogin TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD IsBought TEXT ");
        db.execSQL("ALTER TABLE TASKS ADD OwnerLogin TEXT ");
        db.execSQL("ALTER TABLE Word ADD IsBought TEXT ");

        db.execSQL("UPDATE Groupp set OwnerLogin= '' where OwnerLogin is  NULL ");
        db.execSQL("UPDATE Groupp set IsBought=\"no\" where IsBought is  NULL ");
        db.execSQL("UPDATE TASKS set OwnerLogin= '' where OwnerLogin is  NULL ");
        db.execSQL("UPDATE Word set IsBought=\"no\" where IsBought is  NULL ");

        db.setTransactionSuccessful();
        db.endTransaction();


        // Runs only after the transaction has been committed.
        AppSettings.setNeedFindOut("yes");

        Log.i("DataBaseOpenHelper", "Completed upgrade3");

    }


    /**
     * Creates the Audio and AudioForWord tables with the same definitions as onCreate and adds
     * eight TEXT columns to Groupp. No transaction wraps these statements.
     */
    private void addAudioTables(SQLiteDatabase db) {
        // create tables

        db.execSQL("create table Audio ( _id VARCHAR(50) PRIMARY KEY NOT NULL, AudioWord TEXT NOT NULL, Language TEXT NOT NULL, Gender TEXT NOT NULL, Version integer DEFAULT(-1), Path_to_audio TEXT NOT NULL)");
        // The composite primary key allows each audio and word pairing only once, while one audio
        // record can link to many words and one word to many audio records.
        db.execSQL("create table AudioForWord ( AudioId VARCHAR(50), WordId VARCHAR(50),  PRIMARY KEY (AudioId, WordId ) )");


        // add columns to table Groupp

        db.execSQL("ALTER TABLE Groupp ADD FirstLanguage TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD SecondLanguage TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD WordsCount TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD HasAudio TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD DictionaryVersion TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD AudioSize TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD SortOrder TEXT ");
        db.execSQL("ALTER TABLE Groupp ADD DownloadedWordsCount TEXT ");

        // Each new column is set to the empty string on existing rows, so they hold '' rather than
        // NULL, as upgradeFrom3 does for its own columns.
        db.execSQL("UPDATE Groupp set FirstLanguage= '' where FirstLanguage is  NULL ");
        db.execSQL("UPDATE Groupp set SecondLanguage= '' where SecondLanguage is  NULL ");
        db.execSQL("UPDATE Groupp set WordsCount= '' where WordsCount is  NULL ");
        db.execSQL("UPDATE Groupp set HasAudio= '' where HasAudio is  NULL ");
        db.execSQL("UPDATE Groupp set DictionaryVersion= '' where DictionaryVersion is  NULL ");
        db.execSQL("UPDATE Groupp set AudioSize= '' where AudioSize is  NULL ");
        db.execSQL("UPDATE Groupp set SortOrder= '' where SortOrder is  NULL ");
        db.execSQL("UPDATE Groupp set DownloadedWordsCount= '' where DownloadedWordsCount is  NULL ");

        // end of modify table Groupp

    }

    private void addDifficultColumn(final SQLiteDatabase db) {
        // No default is given, so existing words get NULL in IsDifficult.
        db.execSQL("ALTER TABLE Word ADD IsDifficult INTEGER ");
    }

    /**
     * Adds Word.Transcription and, for rows whose IsBought is 'yes', moves into it the text after
     * the last newline in Translate. Example: Translate "house\nhaus" has its newline at index 5,
     * so Translate becomes "house" and Transcription becomes "haus". Rows without a newline are
     * left unchanged, with a NULL Transcription.
     */
    private void addTranscriptionColumn(final SQLiteDatabase db) {

        final String transcriptionDelimiter = "\n";
        Cursor c = null;

        db.execSQL("ALTER TABLE Word ADD Transcription TEXT ");

        try {
            c = db.rawQuery("select _id , Translate from Word where IsBought= 'yes' ", null);

            c.moveToFirst();

            while (!c.isAfterLast()) {

                String id = c.getString(0);
                String translate = c.getString(1);
                // lastIndexOf means only the last line is moved: "a\nb\nc" keeps "a\nb" as the
                // translation and "c" as the transcription.
                int delimiterPos = translate.lastIndexOf(transcriptionDelimiter);

                if (delimiterPos == -1) {
                    c.moveToNext();
                    continue;
                }

                String transcription = translate.substring(delimiterPos + 1);
                String translation = translate.substring(0, delimiterPos);

                final ContentValues values = new ContentValues();
                values.put("Translate", translation);
                values.put("Transcription", transcription);
                db.update("Word", values, "_id = ?", new String[]{id});

                c.moveToNext();
            }
        } finally {
            // Closes the cursor even when a row update throws; the null check covers rawQuery
            // failing before c is assigned.
            if (c != null) c.close();
        }
    }


    /**
     * Same definition as in onCreate, so upgraded and new databases end up with the same Exam
     * table.
     */
    private void createExamTable(SQLiteDatabase db) {
        db.execSQL("create table Exam ( _id AUTO INCREMENT PRIMARY KEY, User TEXT NOT NULL, Word TEXT NOT NULL, Mark integer DEFAULT(0))");
    }

    /**
     * Removes every queued task whose TableID is default_dictionary.
     */
    private void deleteDefaultTasks(SQLiteDatabase db) {
        db.execSQL("delete from TASKS where TableID=\"default_dictionary\"");
    }


    /**
     * Builds the current schema in one transaction, declaring directly the columns that the
     * upgrade steps add. DEVICEID gets a single row holding a random UUID.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.beginTransaction();

        db.execSQL("create table Word ( _id VARCHAR(50) PRIMARY KEY NOT NULL, GroupId VARCHAR(50) NOT NULL, Word TEXT NOT NULL, Translate TEXT NOT NULL, Transcription TEXT, Learned BOOLEAN DEFAULT(0), IsBought TEXT, IsDifficult BOOLEAN )");
        Log.i("DataBaseOpenHelper", "CREATE_WORD");
        db.execSQL("create table Groupp ( _id VARCHAR(50) PRIMARY KEY NOT NULL, Name TEXT NOT NULL, SortName TEXT NOT NULL, SelectExam BOOLEAN DEFAULT(0), LastEstimate integer DEFAULT(-1), FirstCardSide integer DEFAULT(1), ParentGroupId VARCHAR(50) , OwnerLogin TEXT, IsBought TEXT, FirstLanguage TEXT, SecondLanguage TEXT, WordsCount TEXT, HasAudio TEXT,DictionaryVersion TEXT, AudioSize TEXT, SortOrder TEXT, DownloadedWordsCount TEXT  )");
        Log.i("DataBaseOpenHelper", "CREATE_GROUP");
        db.execSQL("create table RND ( _id INTEGER AUTO INCREMENT PRIMARY KEY, WordID VARCHAR(50) NOT NULL, RndValue integer DEFAULT(0), Passed BOOLEAN DEFAULT(0), GroupId integer)");
        Log.i("DataBaseOpenHelper", "CREATE_RND");
        db.execSQL("create table TASKS ( _id INTEGER AUTO INCREMENT PRIMARY KEY, FirstW VARCHAR(100) NOT NULL, SecondW VARCHAR(100), Command VARCHAR(50), TableID VARCHAR(50) NOT NULL, r_obj_id VARCHAR(50), type integer, OwnerLogin TEXT);");
        Log.i("DataBaseOpenHelper", "CREATE_TASKS");
        db.execSQL("create table DEVICEID ( _id VARCHAR(50) PRIMARY KEY)");
        Log.i("DataBaseOpenHelper", "CREATE_DEVISEID");

        db.execSQL("create table Audio ( _id VARCHAR(50) PRIMARY KEY NOT NULL, AudioWord TEXT NOT NULL, Language TEXT NOT NULL, Gender TEXT NOT NULL, Version integer DEFAULT(-1), Path_to_audio TEXT NOT NULL)");
        Log.i("DataBaseOpenHelper", "CREATE_AUDIO");
        db.execSQL("create table AudioForWord ( AudioId VARCHAR(50), WordId VARCHAR(50),  PRIMARY KEY (AudioId, WordId ) )");
        Log.i("DataBaseOpenHelper", "CREATE_AUDIO_FOR_WORD");
        db.execSQL("create table Exam ( _id AUTO INCREMENT PRIMARY KEY, User TEXT NOT NULL, Word TEXT NOT NULL, Mark integer DEFAULT(0))");
        Log.i("DataBaseOpenHelper", "CREATE_EXAM");


        final ContentValues values = new ContentValues();
        // A new random UUID is generated each time onCreate runs, including on the
        // drop-and-rebuild path in onUpgrade.
        values.put("_id", UUID.randomUUID().toString());
        db.insert("DEVICEID", null, values);
        values.clear();

        Log.i("DataBaseOpenHelper", "insert TABLE_DEVICEID");

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upgrade steps are cumulative: each start version enters the chain at its own point and runs
     * every later step, and each branch ends with deleteDefaultTasks. Example: from version 5 it
     * runs addDifficultColumn, addTranscriptionColumn, createExamTable and deleteDefaultTasks. A
     * branch runs only when newVersion equals DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cleared before the lock is taken, so readers see the database as unavailable at once.
        isAccessible = false;
        isReady = false;
        Log.i("DataBaseOpenHelper", String.format("Need to upgrade database. Old version - %s. New version - %s", oldVersion, newVersion));
        synchronized (upgradeLock) {
            // Versions outside 2..DATABASE_VERSION lose their data: the tables are dropped and
            // rebuilt by onCreate. No step migrates version 1.
            if (oldVersion <= DATABASE_VERSION && oldVersion >= 2) {

                // Version 2 runs upgradeFrom2 first, because upgradeFrom3 alters the TASKS table
                // that upgradeFrom2 recreates and relies on the UUID ids it assigns.
                if (oldVersion == 2 && newVersion == DATABASE_VERSION) {
                    upgradeFrom2(db);
                    upgradeFrom3(db);
                    addAudioTables(db);
                    addDifficultColumn(db);
                    addTranscriptionColumn(db);
                    createExamTable(db);
                    deleteDefaultTasks(db);
                }
                if (oldVersion == 3 && newVersion == DATABASE_VERSION) {
                    upgradeFrom3(db);
                    addAudioTables(db);
                    addDifficultColumn(db);
                    addTranscriptionColumn(db);
                    createExamTable(db);
                    deleteDefaultTasks(db);
                }
                if (oldVersion == 4 && newVersion == DATABASE_VERSION) {
                    addAudioTables(db);
                    addDifficultColumn(db);
                    addTranscriptionColumn(db);
                    createExamTable(db);
                    deleteDefaultTasks(db);
                }
                if (oldVersion == 5 && newVersion == DATABASE_VERSION) {
                    addDifficultColumn(db);
                    addTranscriptionColumn(db);
                    createExamTable(db);
                    deleteDefaultTasks(db);
                }
                if (oldVersion == 6 && newVersion == DATABASE_VERSION) {
                    addTranscriptionColumn(db);
                    createExamTable(db);
                    deleteDefaultTasks(db);
                }
                if (oldVersion == 7 && newVersion == DATABASE_VERSION) {
                    createExamTable(db);
                    deleteDefaultTasks(db);
                }
                if (oldVersion == 8 && newVersion == DATABASE_VERSION) {
                    deleteDefaultTasks(db);
                }
            } else {

                // SQLite create new

                // Drop older table if existed
                db.execSQL("DROP TABLE IF EXISTS Word");
                db.execSQL("DROP TABLE IF EXISTS Groupp");
                db.execSQL("DROP TABLE IF EXISTS RND");
                db.execSQL("DROP TABLE IF EXISTS TASKS");
                db.execSQL("DROP TABLE IF EXISTS DEVICEID");

                // onCreate recreates every table and inserts a new device id, so the previous
                // DEVICEID row is not kept.
                onCreate(db);
            }
            // notify must be called while holding the monitor, which is why it sits inside the
            // synchronized block; it wakes at most one waiting thread.
            upgradeLock.notify();
            isReady = true;
        }
    }
}

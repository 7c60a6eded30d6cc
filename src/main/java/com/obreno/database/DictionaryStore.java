/*
 * Stores and queries a vocabulary app's SQLite data. Dictionaries are Groupp rows with no
 * ParentGroupId. Their groups are Groupp rows that point at them, and the groups hold Word rows.
 * Audio reaches words through AudioForWord, and training uses the RND scratch table and per-user
 * Exam rows. Local edits change these tables and also queue a TASKS row (Command
 * insert/update/delete; type 1 for words, 0 or 2 for groups), while applyServerTasks replays
 * incoming tasks without queuing anything. Ids are often qualified as "<id>@<login>" in lower
 * case, and the pseudo-group "DIFF#<dictionaryId>" stands for the difficult words of every group
 * under that dictionary.
 */
package com.obreno.database;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obreno.dictionary.Dictionary;
import com.obreno.dictionary.FlaggedItem;
import com.obreno.dictionary.LanguageFilter;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.Review;
import com.obreno.dictionary.WordItem;
import com.obreno.dictionary.WordSummary;
import com.obreno.activity.R;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.CryptoUtils;
import com.obreno.utils.DisplayUtils;
import com.obreno.utils.FileUtils;
import com.obreno.utils.PairedSlots;
import com.obreno.web.model.Task;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Every method runs its SQL directly on the one writable handle taken at construction, on the
 * caller's thread.
 */
public class DictionaryStore {
	private DatabaseOpenHelper dbHelper;
	/**
	 * Opened in the constructor; isOpen() reports on it, and getInstance builds a new store once
	 * it is closed.
	 */
	private SQLiteDatabase database;
	private static final String logTag = DictionaryStore.class.getSimpleName();
	private static DictionaryStore instance;
	/**
	 * Read once when the class loads; supplies the localized name of the difficult pseudo-group,
	 * the app's language code and the raw audio resources used for seeding.
	 */
	private static Resources res = App.getContext().getResources();
	/**
	 * Cached by getDeviceId after the first non-empty read, so the DEVICEID table is queried at
	 * most until it yields a value.
	 */
	private String deviceId;
	/**
	 * Static, so it is shared by every instance. It only counts nesting levels: the begin/end
	 * methods move it along with real SQLite transactions, but incrementDepth and decrementDepth
	 * touch nothing else.
	 */
	private static int transactionDepth = 0;

	public static int getTransactionDepth() {
		return transactionDepth;
	}

	/**
	 * The writable database is requested here, so any opening or schema work in the helper happens
	 * at construction time.
	 */
	public DictionaryStore(DatabaseOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.database = dbHelper.getWritableDatabase();
	}

	/**
	 * Removes the word's training row and the word itself without queuing a task. applyServerTasks
	 * uses it for deletes that came from the server, while removeWord queues its own DELETE first.
	 */
	private void deleteWord(String wordId) {
		database.execSQL("delete from RND where WordID=?", new Object[]{wordId});
		database.execSQL("delete from Word where _id=?", new Object[]{wordId});
	}

	/**
	 * Deletes the group row and only the words whose GroupId is that group. Child groups, RND rows
	 * and audio links are left as they are.
	 */
	private void deleteGroupRows(String groupId) {
		database.execSQL("delete from Groupp where _id=?", new Object[]{groupId});
		database.execSQL("delete from Word where GroupId=?", new Object[]{groupId});
	}

	/**
	 * Each id is lowercased and deleted as given. Unless it is already qualified or is the
	 * built-in dictionary, it is also deleted as "<id>@<login>". For example, "ABC" with login
	 * "Bob" deletes "abc" and then "abc@bob".
	 */
	public static void deleteDictionaries(ArrayList<String> ids) {
		for (String id : ids) {
			id = id.toLowerCase();
			DictionaryStore.getInstance().deleteDictionary(id);

			if (!id.contains("@") && !id.equals("default_dictionary")) {
				id = id + "@"
						+ AppSettings.getCredentials().getLogin().toLowerCase();
				DictionaryStore.getInstance().deleteDictionary(id);
			}
		}
	}

	/**
	 * Only the counter changes here; no SQLite transaction is begun.
	 */
	public static void incrementDepth() {
		transactionDepth++;
	}

	/**
	 * The guard keeps the counter at zero or above when calls are unmatched.
	 */
	public static void decrementDepth() {
		if (transactionDepth > 0)
			transactionDepth--;
	}

	/**
	 * Rebuilds RND from scratch: every candidate word gets a random() key and Passed=0. For a
	 * plain group the candidates are its unlearned words plus notLearnedWordId even if learned.
	 * For "DIFF#<dict>" they are the difficult words of all groups whose parent is <dict>. A null
	 * id is bound as the text "null".
	 */
	private boolean fillRandomTable(String groupId, String notLearnedWordId) {
		try {
			clearRandomTable();
			if (groupId.startsWith("DIFF#")) {
				database.execSQL("insert into RND (WordID, RndValue, Passed, GroupId) select _id, random(), 0, GroupId from Word where GroupId in (select _id from Groupp gg where gg.ParentGroupId=?) and IsDifficult = 1  and (not Learned or _id = ?)",
						new Object[]{groupId.replace("DIFF#", ""), String.valueOf(notLearnedWordId)});
			} else
				database.execSQL("insert into RND (WordID, RndValue, Passed, GroupId) select _id, random(), 0, GroupId from Word where GroupId=? and (not Learned or _id = ?)",
						new Object[]{groupId, String.valueOf(notLearnedWordId)});
			// Runs after the insert so that rows sharing a RndValue get new values before
			// getRandomWords orders by that column.
			randomizeDuplicates();
			return true;
		} catch (SQLException e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}
		// Reached only when an SQLException was caught and logged; by then RND may already be
		// cleared.
		return false;
	}

	/**
	 * Rewrites only the text and the group; Transcription, Learned and IsDifficult are kept.
	 * Returns the number of rows changed, which is 0 when the id is unknown.
	 */
	private int updateWord(LanguageItem lItem) {
		ContentValues cVals = new ContentValues();
		cVals.put("Word", lItem.firstWord);
		cVals.put("Translate", lItem.secondWord);
		cVals.put("GroupId", lItem.rObjId);
		return database.update("Word", cVals, "_id=?", new String[]{lItem.id});
	}

	/**
	 * Builds a store with its own helper and connection, apart from the shared instance that
	 * getInstance keeps.
	 */
	public static DictionaryStore newInstance() {
		DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(App.getContext());
		return new DictionaryStore(dbHelper);
	}

	/**
	 * Rewrites name, sort key, parent and owner only; counts, languages and flags stay as stored.
	 * Returns the number of rows changed.
	 */
	private int updateGroup(WordItem item) {
		ContentValues cVals = new ContentValues();
		cVals.put("Name", item.word);
		cVals.put("SortName", DisplayUtils.toSortName(item.word));
		cVals.put("ParentGroupId", item.rObjId);
		cVals.put("OwnerLogin", item.ownerLogin);
		return database.update("Groupp", cVals, "_id=?", new String[]{item.id});
	}

	/**
	 * Synchronized so that concurrent callers share one store. A closed store is replaced rather
	 * than reused.
	 */
	public static synchronized DictionaryStore getInstance() {
		if ((instance == null) || (!instance.isOpen()))
			instance = new DictionaryStore(new DatabaseOpenHelper(App.getContext()));
		return instance;
	}

	private void clearRandomTable() {
		database.execSQL("delete from RND");
	}

	/**
	 * One pass: rows whose values collide get fresh random() values, so only that set is
	 * re-rolled. For example, two rows both holding 42 both get new numbers, and a new collision
	 * is not checked again.
	 */
	private void randomizeDuplicates() {
		database.execSQL("update RND set RndValue = random() where RndValue in " +
				"(select RndValue from RND group by RndValue Having count(*)>1)");
	}

	/**
	 * Matches both "<id>@<login>" and the bare lowercased id, the login lowercased as well.
	 */
	public int countDictionaryWords(String dictionaryId) {
		Log.d(logTag, "countDictionaryWords: " + dictionaryId);
		int count = 0;
		Cursor cursor = null;
		// lowerId keeps the bare lowercased form. With "ABC" and login "Bob", the query binds
		// "abc@bob" and "abc".
		dictionaryId = dictionaryId.toLowerCase();
		String lowerId = dictionaryId;
		if (!dictionaryId.contains("@")) {
			dictionaryId = dictionaryId
					+ "@"
					+ AppSettings.getCredentials().getLogin().toLowerCase();
		}
		try {
			// Joins dictionary to child groups to words, so only words in groups one level below a
			// matching dictionary are counted. count(*) yields one row, so the loop body runs
			// once.
			String query =
					"select count(*) from Groupp d " +
							"inner join Groupp g on (g.ParentGroupId=d._id) " +
							"inner join Word w on (w.GroupId=g._id) " +
							"WHERE d._id=? or d._id=?";
			cursor = database.rawQuery(query, new String[]{dictionaryId, lowerId});

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				if (cursor.getString(0) == null)
					return 0;
				count = Integer.valueOf(cursor.getString(0));
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
			// A failure returns 0, the same value as an empty dictionary.
			return 0;
		} finally {
			if (cursor != null) cursor.close();
		}
		Log.d(logTag, "count is: " + count);
		return count;
	}

	/**
	 * Counts AudioForWord links that have a non-empty Path_to_audio and whose word sits in a group
	 * under the dictionary. The login is appended before lowercasing, so the whole id ends up
	 * lowercased. Returns -1 for a null id or a failed query.
	 */
	public int countDownloadedAudioWords(String dictionaryId) {
		Log.d(logTag, "countDownloadedAudioWords: " + dictionaryId);
		if (dictionaryId != null) {
			int count = 0;
			Cursor cursor = null;
			if (!dictionaryId.contains("@"))
				dictionaryId = dictionaryId
						+ "@"
						+ AppSettings.getCredentials().getLogin();
			dictionaryId = dictionaryId.toLowerCase();
			// Counts link rows rather than distinct words, so a word with two downloaded audio
			// entries adds two.
			String query =
					"select COUNT (*) FROM (" +
							"SELECT GroupId " +
							"from ( " +
							"(select  aw.WordId from (Audio a INNER JOIN AudioForWord aw ON  a._id = aw.AudioId ) where a.Path_to_audio != '' ) xx " +

							"INNER JOIN Word w2  ON w2._id = xx.WordId )" +
							") w1 " +

							"INNER JOIN Groupp g ON g._id = w1.GroupId WHERE g.ParentGroupId = ?";

			try {
				cursor = database.rawQuery(query, new String[]{dictionaryId});
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					count = Integer.parseInt(cursor.getString(0));
					cursor.moveToNext();
				}
				cursor.close();

			} catch (Exception e) {
				Log.e(logTag, Log.getStackTraceString(e));
				count = -1;
			} finally {
				if (cursor != null) cursor.close();
			}
			return count;
		} else
			Log.d(logTag, "returning -1");
		return -1;
	}

	public void setWordsCount(String dictionaryId) {
		Log.d(logTag, "setWordsCount: " + dictionaryId);
		try {
			// The count comes from getWordsCountInDictionary and is written into the SQL as a
			// number. The id is matched with LIKE, so any % or _ in it acts as a wildcard.
			// Failures are printed and otherwise ignored.
			database.execSQL("update Groupp SET WordsCount=" + getWordsCountInDictionary(dictionaryId) + "  where _id like ?", new Object[]{dictionaryId});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The word named by notLearnedId is held back while reading and added after all others, then
	 * moveToTail() makes it the current one. Words already marked Passed are left out.
	 */
	public PairedSlots<LanguageItem> getRandomWords(String groupId, String notLearnedId) {
		// The boolean result is not checked; the query below reads whatever RND holds afterwards.
		fillRandomTable(groupId, notLearnedId);
		String query = "select w._id, w.Word, w.Translate, w.Transcription, w.GroupId, w.Learned, r.RndValue, coalesce(w.IsDifficult,0) from Word w inner join RND r ON w._id = r.WordID "
				+ "where not r.Passed order by r.RndValue";
		Cursor allRecs = database.rawQuery(query, null);
		allRecs.moveToFirst();
		PairedSlots<LanguageItem> result = new PairedSlots<LanguageItem>();
		LanguageItem notLearned = null;

		while (!allRecs.isAfterLast()) {
			// Column 7 is coalesced, so a NULL IsDifficult reads as not difficult. Column 5 is
			// taken as learned when non-zero.
			LanguageItem word = new LanguageItem(allRecs.getString(0),
					allRecs.getString(1), allRecs.getString(2),
					allRecs.getString(3), allRecs.getString(4),
					allRecs.getInt(5) != 0, allRecs.getShort(7) == 1);
			// With a null notLearnedId every row goes straight into the result in RndValue order.
			if ((notLearnedId == null) || (!notLearnedId.equals(word.id)))
				result.add(word);
			else
				notLearned = word;
			allRecs.moveToNext();
		}
		// Adding the held-back word last and then moving to the tail makes it the current card,
		// ahead of the shuffled rest.
		if (notLearned != null) {
			result.add(notLearned);
			result.moveToTail();
		}
		allRecs.close();
		return result;
	}

	/**
	 * The user key is the lowercased login, or "" without saved credentials, which is the same key
	 * addToExam and clearExam use. Only that user's Exam rows for the word get the mark.
	 */
	public void setExamMark(String wordId, int mark) {
		String user = "";
		if (AppSettings.hasSavedCredentials())
			user = AppSettings.getCredentials().getLogin()
					.toLowerCase();
		database.execSQL("update Exam set Mark = " + mark + " where Word =? and User =?", new Object[]{wordId, user});
	}

	/**
	 * A missing id gets a UUID before the insert. The UUID is written back into groupItem, so the
	 * caller sees the stored id.
	 */
	public boolean addGroup(WordItem groupItem) {
		boolean result = false;

		if (DisplayUtils.isEmpty(groupItem.id))
			groupItem.id = UUID.randomUUID().toString();

		if (insertGroup(groupItem) < 0)
			return false;
		ContentValues cVals = new ContentValues();
		cVals.put("FirstW", groupItem.word);
		cVals.put("Command", TaskCommand.INSERT.toString());
		cVals.put("TableID", groupItem.id);
		// Task type 2 marks a group with no parent, that is a dictionary; 0 marks a group inside
		// one. For example, rObjId "d1" gives 0 and an empty rObjId gives 2.
		cVals.put("type", DisplayUtils.isEmpty(groupItem.rObjId) ? 2 : 0);
		cVals.put("r_obj_id", groupItem.rObjId);
		cVals.put("OwnerLogin", groupItem.ownerLogin);
		// The TASKS row is written only after the Groupp insert succeeded; the method returns true
		// when both inserts succeed.
		result = database.insert("TASKS", null, cVals) >= 0;

		return result;
	}

	/**
	 * Same flow as addGroup for a word, with task type 1. The owner is the lowercased login, or ""
	 * without saved credentials, instead of a value carried by the item.
	 */
	public boolean addWord(LanguageItem lItem) {
		Log.d(logTag, "addWord: " + lItem.firstWord);
		boolean result = false;
		if (DisplayUtils.isEmpty(lItem.id))
			lItem.id = UUID.randomUUID().toString();
		if (insertWord(lItem) < 0)
			return result;
		ContentValues cVals = new ContentValues();
		cVals.put("FirstW", lItem.firstWord);
		cVals.put("SecondW", lItem.secondWord);
		cVals.put("Command", TaskCommand.INSERT.toString());
		cVals.put("TableID", lItem.id);
		cVals.put("type", 1);
		cVals.put("r_obj_id", lItem.rObjId);
		cVals.put("OwnerLogin", AppSettings.hasSavedCredentials() ? AppSettings.getCredentials().getLogin()
				.toLowerCase() : "");

		result = database.insert("TASKS", null, cVals) >= 0;

		return result;
	}

	/**
	 * Sets Learned and then drops the word from RND, so the current training round stops offering
	 * it. Returns true only if the word row was updated and the delete did not throw.
	 */
	public boolean markLearned(String wordId) {
		boolean result = false;
		ContentValues cVals = new ContentValues();
		cVals.put("Learned", true);
		if (database.update("Word", cVals, "_id=?", new String[]{wordId}) >= 1) {
			try {
				database.execSQL("delete from RND where WordID=?", new Object[]{wordId});
				result = true;
			} catch (SQLException e) {
				Log.e(logTag, Log.getStackTraceString(e));
				result = false;
			}
		}
		return result;
	}

	/**
	 * Makes sure the Audio row exists, then links it to the word. local=true links the lowercased
	 * word id; otherwise the id becomes "<word>@<login>" lowercased, so "W1" with login "Ann"
	 * gives "w1@ann". Returns true only when a new link row was inserted; an existing link or any
	 * caught exception gives false.
	 */
	public boolean addAudio(String wordId, WordSummary audio, boolean local) {
		Log.d(logTag, "addAudio: " + wordId + " " + audio);
		boolean added = false;
		Cursor cursor = null;

		try {

			cursor = database.rawQuery("select _id from Audio " +
					"where _id = ?", new String[]{audio.getLocalId()});
			if (cursor.getCount() == 0) {
				ContentValues audioValues = new ContentValues();
				audioValues.put("_id", audio.getLocalId());
				audioValues.put("AudioWord", audio.getFirstWord());
				audioValues.put("Language", audio.getLanguage());
				audioValues.put("Gender", audio.getGender());
				audioValues.put("Version", audio.getVersion());
				// New audio starts with an empty path, which getAudioToDownload treats as not yet
				// downloaded.
				audioValues.put("Path_to_audio", "");

				if (database.insert("Audio", null, audioValues) < 0L) {
					cursor.close();
					return added;
				}
			}
			cursor.close();


			if (local) wordId = wordId.toLowerCase();
			else
				wordId = wordId
						.toLowerCase()
						+ "@"
						+ AppSettings.getCredentials().getLogin().toLowerCase();

			cursor = database.rawQuery("select AudioId from AudioForWord " +
					"where (AudioId = ? and WordId = ?) ",
					new String[]{audio.getLocalId(), wordId});
			if (cursor.getCount() == 0) {
				ContentValues linkValues = new ContentValues();
				linkValues.put("AudioId", audio.getLocalId());
				linkValues.put("WordId", wordId);

				if (database.insert("AudioForWord", null, linkValues) < 0L) {
					cursor.close();
					return added;
				}
				added = true;
			}
			cursor.close();
		} catch (Exception e) {

		} finally {
			if (cursor != null) cursor.close();
		}
		return added;
	}

	/**
	 * Each StringBuilder starts with '' so that each IN list is valid SQL even with no ids of its
	 * kind. Plain guids are matched as Word.GroupId values, and "DIFF#<dict>" entries pick the
	 * difficult words of <dict>'s child groups. For example, ["g1","DIFF#d1"] gives "in ('',?)"
	 * bound to g1 and "in ('',?)" bound to d1.
	 */
	public boolean addToExam(List<String> guids) {
		StringBuilder words = new StringBuilder("''");
		StringBuilder groups = new StringBuilder("''");
		List<Object> wordArgs = new ArrayList<Object>();
		List<Object> groupArgs = new ArrayList<Object>();
		for (String guid : guids)
			if (guid.startsWith("DIFF#")) {
				groups.append(",?");
				groupArgs.add(guid.replace("DIFF#", ""));
			} else {
				words.append(",?");
				wordArgs.add(guid);
			}

		try {
			String user = "";
			if (AppSettings.hasSavedCredentials())
				user = AppSettings.getCredentials().getLogin().toLowerCase();
			// The argument order user, words, groups follows the order of the placeholders in the
			// statement below.
			List<Object> args = new ArrayList<Object>();
			args.add(user);
			args.addAll(wordArgs);
			args.addAll(groupArgs);
			// A null _id lets SQLite assign one, and ORDER BY RANDOM() shuffles the insert order.
			// Existing Exam rows are kept, so repeated calls can add the same word again.
			database.execSQL("insert into Exam ( _id,Word, User) " +
					"select null,_id, ? " +
					"from Word where GroupId in (" + words.toString() + ") or " +
					"(GroupId in ( select _id from Groupp gg where gg.ParentGroupId in (" + groups.toString() + ")) and IsDifficult=1) " +
					"ORDER BY RANDOM()", args.toArray());
			return true;
		} catch (SQLException e) {
			Log.e(logTag, Log.getStackTraceString(e));
			return false;
		}
	}

	/**
	 * Several WordItem fields are stored under other column names: hidden goes to IsBought,
	 * audioUrl to WordsCount, label to DownloadedWordsCount, imageUrl to HasAudio, note to
	 * DictionaryVersion and translation to AudioSize. No task is queued. Returns the new row id,
	 * or -1 when the insert fails.
	 */
	public long insertGroup(WordItem groupItem) {
		ContentValues groupCv = new ContentValues();
		groupCv.put("Name", groupItem.word);
		groupCv.put("SortName", DisplayUtils.toSortName(groupItem.word));
		groupCv.put("_id", groupItem.id);
		groupCv.put("ParentGroupId", groupItem.rObjId);
		groupCv.put("OwnerLogin", groupItem.ownerLogin);
		groupCv.put("IsBought", groupItem.hidden);
		groupCv.put("FirstLanguage", groupItem.sourceLanguage);
		groupCv.put("SecondLanguage", groupItem.targetLanguage);
		groupCv.put("WordsCount", groupItem.audioUrl);
		groupCv.put("DownloadedWordsCount", groupItem.label);

		groupCv.put("HasAudio", groupItem.imageUrl);
		groupCv.put("DictionaryVersion", groupItem.note);
		groupCv.put("AudioSize", groupItem.translation);
		groupCv.put("SortOrder", groupItem.order);


		return database.insert("Groupp", null, groupCv);
	}

	/**
	 * extra is stored as Transcription and status as IsBought. No task is queued, and the return
	 * value is the row id or -1.
	 */
	public long insertWord(LanguageItem lItem) {
		ContentValues cv = new ContentValues();
		cv.put("_id", lItem.id);
		cv.put("Word", lItem.firstWord);
		cv.put("Translate", lItem.secondWord);
		cv.put("Transcription", lItem.extra);
		cv.put("GroupId", lItem.rObjId);
		cv.put("IsBought", lItem.status);

		return database.insert("Word", null, cv);
	}

	/**
	 * Reads the word first because the DELETE task needs its text and group. An unknown id returns
	 * false and changes nothing.
	 */
	public boolean removeWord(String id) {
		Cursor cursor = database.rawQuery("select Word, Translate, GroupId from Word where _id=?", new String[]{id});
		cursor.moveToFirst();
		boolean result = false;
		if (cursor.getCount() > 0) {
			// Clears every pending task of type 1 for this word, so the queue is left holding only
			// the DELETE added below.
			database.execSQL("delete from TASKS where TableID=? and type=1", new Object[]{id});
			ContentValues cVals = new ContentValues();
			cVals.put("FirstW", cursor.getString(0));
			cVals.put("SecondW", cursor.getString(1));
			cVals.put("Command", TaskCommand.DELETE.toString());
			cVals.put("TableID", id);
			cVals.put("type", 1);
			cVals.put("r_obj_id", cursor.getString(2));
			cVals.put("OwnerLogin", AppSettings.hasSavedCredentials() ? AppSettings.getCredentials().getLogin()
					.toLowerCase() : "");
			cursor.close();

			// If queuing fails, the word is kept and false is returned; the word is deleted only
			// after its task is stored.
			if (database.insert("TASKS", null, cVals) < 0) {
				cursor.close();
				return false;
			}
			try {
				deleteWord(id);
				return true;
			} catch (SQLException e) {
				Log.e(logTag, Log.getStackTraceString(e));
				return false;
			} finally {
				if (cursor != null) cursor.close();
			}
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Returns true when at least one Groupp row matched the id.
	 */
	public boolean setFirstCardSide(String groupId, int side) {
		ContentValues cVals = new ContentValues();
		cVals.put("FirstCardSide", side);
		return database.update("Groupp", cVals, "_id=?", new String[]{groupId}) >= 1;
	}

	/**
	 * execSQL reports no row count, so the result is true even when no Audio row has that id;
	 * false means the statement threw.
	 */
	public boolean saveAudioPath(String filePath, String audioId) {
		Log.d(logTag, "saveAudioPath: " + filePath + " " + audioId);
		boolean result = true;
		try {
			String query = "UPDATE Audio set Path_to_audio=? where _id=?";
			database.execSQL(query, new Object[]{filePath, audioId});
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Tasks are applied one by one, and a failure in one does not stop the rest. The result turns
	 * false when an insert returns -1, an update changes no row, or a task throws; deletes only
	 * affect it by throwing. Unknown object types are skipped, and nothing is written to TASKS.
	 */
	public boolean applyServerTasks(List<Task> tasks) {
		boolean result = true;
		if ((tasks == null) || (tasks.isEmpty()))
			return result;
		for (Task task : tasks)
			try {
				// The owner login is set on every task before it is turned into an item. It is not
				// lowercased here, whereas addWord lowercases it.
				task.setOwnerLogin(AppSettings.hasSavedCredentials() ? AppSettings.getCredentials().getLogin() : "");
				if (task.getCommand().equals(TaskCommand.INSERT.toString())) {
					Log.i(logTag, "insert " + task.getFirstWord() + " " + task.getId().toLowerCase());
					if (task.getObjType() == 1) {
						if (insertWord(new LanguageItem(task)) < 0)
							result = false;
					} else {
						if ((task.getObjType() == 0) || (task.getObjType() == 2))
							if (insertGroup(new WordItem(task)) < 0)
								result = false;
					}
				} else if (task.getCommand().equals(TaskCommand.DELETE.toString())) {
					Log.i(logTag, "delete " + task.getFirstWord() + " " + task.getId());
					if (task.getObjType() == 1)
						deleteWord(task.getId());
					else if ((task.getObjType() == 0)
							|| (task.getObjType() == 2))
						deleteGroupRows(task.getId());
				} else if (task.getCommand().equals(TaskCommand.UPDATE.toString())) {
					Log.i(logTag, "update " + task.getFirstWord()
							+ " " + task.getId());
					if (task.getObjType() == 1) {
						if (updateWord(new LanguageItem(task)) < 1)
							result = false;
					} else if ((task.getObjType() == 0)
							|| (task.getObjType() == 2)) {
						if (updateGroup(new WordItem(task)) < 1)
							result = false;
					}
				}
			} catch (Exception e) {
				Log.e(logTag, Log.getStackTraceString(e));
				result = false;
			}
		return result;
	}

	/**
	 * Loads every stored Audio row, then compares it with each item in the reviews.
	 */
	public List<String> getAudioToDownload(List<Review> reviews) {
		Log.d(logTag, "getAudioToDownload: " + reviews.size());
		if (reviews != null) {

			List<WordSummary> storedAudio = new ArrayList<WordSummary>();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("select _id , Version , Path_to_audio from Audio", null);
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					WordSummary audio = new WordSummary();
					audio.setLocalId(cursor.getString(0));
					// Version is parsed as an integer. A failure ends the loading early, and the
					// rows read so far are still compared below.
					audio.setVersion(Integer.valueOf(cursor.getString(1)));
					audio.setAudioPath(cursor.getString(2));
					storedAudio.add(audio);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.e(logTag, Log.getStackTraceString(e));
			} finally {
				if (cursor != null) cursor.close();
			}
			List<String> toDownload = new ArrayList<String>();
			for (Review review : reviews) {
				for (WordSummary aSummary : review.getItems()) {

					for (WordSummary aFile : storedAudio) {
						// An entry is listed when the ids match and the stored path is empty or
						// the stored version is older. For example, stored v1 with path "" is
						// listed, and stored v2 with a path against a v3 item is listed. Ids with
						// no Audio row never appear, and an id repeats once per matching review
						// item.
						if ((aFile.getLocalId().equals(aSummary.getLocalId())) && ((aFile.getAudioPath().equals("")) || (aFile.getVersion() < aSummary.getVersion())))
							toDownload.add(aFile.getLocalId());
					}
				}
			}

			return toDownload;
		}
		return null;
	}

	public void setDownloadedWordsCount(String dictionaryId, int count) {
		Log.d(logTag, "setDownloadedWordsCount: " + dictionaryId + " " + count);
		// Unqualified ids get "@<login>". Unlike getDictionaryDownloadedWordsCount,
		// "default_dictionary" is qualified here as well.
		dictionaryId = dictionaryId.toLowerCase();
		if (!dictionaryId.contains("@")) {
			dictionaryId = dictionaryId
					+ "@"
					+ AppSettings.getCredentials().getLogin().toLowerCase();

		}

		try {
			// Matched with LIKE, the same as setWordsCount; errors are printed and swallowed.
			database.execSQL("update Groupp SET DownloadedWordsCount=" + count + "  where _id like ?", new Object[]{dictionaryId});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean updateGroupSynced(WordItem groupItem) {
		boolean result = false;
		// updateGroup returns a row count, which is never negative, so the task work below runs
		// even when no row changed.
		if (updateGroup(groupItem) >= 0) {
			database.beginTransaction();
			try {
				// Drops earlier UPDATE tasks of type 0 for this group inside the transaction. If
				// the new insert fails, the transaction is not marked successful, so the deletion
				// is undone.
				database.execSQL("delete from TASKS where TableID=? and type=0" +
						" and Command='" + TaskCommand.UPDATE.toString() + "'", new Object[]{groupItem.id});
				ContentValues cVals = new ContentValues();
				cVals.put("FirstW", groupItem.word);
				cVals.put("Command", TaskCommand.UPDATE.toString());
				cVals.put("TableID", groupItem.id);
				cVals.put("type", 0);
				cVals.put("r_obj_id", groupItem.rObjId);
				cVals.put("OwnerLogin", groupItem.ownerLogin);
				if (database.insert("TASKS", null, cVals) >= 0) {
					try {
						// Ownership spreads one level. An item with an owner gives it to its
						// parent dictionary row and that row's task when they have none. An
						// ownerless item takes its parent's owner onto its own row and tasks.
						// Errors here are logged, and the task change still commits.
						if (groupItem.rObjId != null) {
							if (groupItem.ownerLogin.length() > 0) {
								database.execSQL("UPDATE Groupp set " +
										"OwnerLogin=? where " +
										"OwnerLogin='' and ParentGroupId is null and _id = ?",
										new Object[]{groupItem.ownerLogin, groupItem.rObjId});
								database.execSQL("UPDATE TASKS set " +
										"OwnerLogin=? where " +
										"OwnerLogin='' and r_obj_id is null and TableID = ?",
										new Object[]{groupItem.ownerLogin, groupItem.rObjId});

							} else {
								WordItem parent = getGroup(groupItem.rObjId);
								if ((parent != null) && (parent.ownerLogin.length() > 0)) {
									database.execSQL(" UPDATE Groupp set OwnerLogin=?" +
											" where _id = ?", new Object[]{parent.ownerLogin, groupItem.id});
									database.execSQL(" UPDATE TASKS set OwnerLogin=?" +
											" where TableID = ?", new Object[]{parent.ownerLogin, groupItem.id});
								}
							}
						}
					} catch (Exception e) {
						Log.e(logTag, Log.getStackTraceString(e));
					}
					database.setTransactionSuccessful();
					result = true;
				}
			} finally {
				// Ended on every path: a failed insert or a throw rolls the delete back.
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * No transaction here: the old UPDATE tasks of type 1 are deleted and a new one inserted as
	 * separate statements. The owner is the login as returned, not lowercased.
	 */
	public boolean updateWordSynced(LanguageItem lItem) {

		boolean result = false;

		// updateWord returns a row count, so this early return is never taken; an unknown id still
		// queues a task.
		if (updateWord(lItem) < 0)
			return result;
		database.execSQL("delete from TASKS where TableID=? and type=1" +
				" and Command='" + TaskCommand.UPDATE.toString() + "'", new Object[]{lItem.id});
		ContentValues cVals = new ContentValues();
		cVals.put("FirstW", lItem.firstWord);
		cVals.put("SecondW", lItem.secondWord);
		cVals.put("Command", TaskCommand.UPDATE.toString());
		cVals.put("TableID", lItem.id);
		cVals.put("type", 1);
		cVals.put("r_obj_id", lItem.rObjId);
		cVals.put("OwnerLogin", AppSettings.hasSavedCredentials() ? AppSettings.getCredentials().getLogin() : "");

		result = database.insert("TASKS", null, cVals) >= 0;

		return result;
	}

	/**
	 * Always returns true, because execSQL reports no row count.
	 */
	public boolean markDifficult(String wordId) {
		database.execSQL("update Word set IsDifficult = 1 where _id=?", new Object[]{wordId});
		return true;
	}

	/**
	 * Returns the child groups of item plus one synthetic row: id "DIFF#<item>", the localized
	 * difficult-group name, parent item, and sort value Integer.MAX_VALUE as text. The synthetic
	 * row appears only if item itself exists in Groupp. Counts are joined per GroupId. For the
	 * synthetic row they cover difficult words across all child groups, and its count(*)
	 * subqueries always yield a row, so it gets counts even when they are zero.
	 */
	public List<WordItem> getChildGroups(WordItem item) {
		Log.d(logTag, "getChildGroups: " + item);
		String groupId = String.valueOf(item.id);
		String diffId = "DIFF#" + item.id;
		String query = "select * "
				+ "from (select _id, Name, FirstCardSide, ParentGroupId, IsBought, OwnerLogin, SortOrder from Groupp where ParentGroupId =?" +
				" union all select ?, ?, FirstCardSide, ?, IsBought, OwnerLogin, \"" + String.valueOf(Integer.MAX_VALUE) + "\" from Groupp where _id=?) g "
				+ "left outer join (select wordCount, learnedWordCount, w1.GroupId "
				+ "from (select count(*) as wordCount, GroupId from Word group by GroupId) w1 "
				+ "left outer join (select count(*) as learnedWordCount, GroupId from Word where Learned group by GroupId) w2 on w1.GroupId = w2.GroupId "
				+ "union all select wordCount, learnedWordCount, w1.GroupId "
				+ "from (select count(*) as wordCount, ? as GroupId from Word where GroupId in (select _id as GroupId from Groupp gg1 where gg1.ParentGroupId = ?) and coalesce(IsDifficult,0) = 1) w1 "
				+ "left outer join (select count(*) as learnedWordCount, ? as GroupId from Word where GroupId in (select _id as GroupId from Groupp gg1 where gg1.ParentGroupId = ?) and coalesce(IsDifficult,0) = 1 and Learned=1) w2 on w1.GroupId = w2.GroupId) "
				+ "w on w.GroupId = g._id";
		Log.d(logTag, query);
		// The nine arguments follow the placeholders in order: children's parent, synthetic id,
		// name, synthetic parent, source row id, then id/parent pairs for the two difficult-word
		// counts.
		Cursor allRecs = database.rawQuery(query, new String[]{groupId, diffId,
				res.getString(R.string.group_difficult_name), groupId, groupId,
				diffId, groupId, diffId, groupId});
		allRecs.moveToFirst();
		List<WordItem> result = new ArrayList<WordItem>();
		while (!allRecs.isAfterLast()) {
			// Column indexes: 0 _id, 1 Name, 2 FirstCardSide, 3 ParentGroupId, 4 IsBought, 5
			// OwnerLogin, 6 SortOrder, 7 total words, 8 learned words. A group with no words, or
			// no learned ones, gets NULL from the outer joins.
			WordItem group = new WordItem(allRecs.getString(0),
					allRecs.getString(1), allRecs.getInt(2),
					allRecs.getString(3), allRecs.getInt(7), allRecs.getInt(8),
					allRecs.getString(5), allRecs.getString(4));
			int order = 0;
			// An empty SortOrder gives 0, and so does text that cannot be parsed. The synthetic
			// row's MAX_VALUE text parses, giving it the largest order.
			if (!allRecs.getString(6).equals("")) {
				try {
					order = Integer.valueOf(allRecs.getString(6));
				} catch (Exception ignored) {

				}
			}
			group.setOrder(order);
			result.add(group);
			allRecs.moveToNext();
		}
		allRecs.close();
		return result;
	}

	public boolean unmarkDifficult(String wordId) {
		database.execSQL("update Word set IsDifficult = 0 where _id=?", new Object[]{wordId});
		return true;
	}

	/**
	 * Clears only the flag; RND is not refilled, so the word returns to training on the next
	 * fillRandomTable.
	 */
	public boolean resetLearned(String wordId) {
		database.execSQL("update Word set Learned = 0 where _id=?", new Object[]{wordId});
		return true;
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * Clears Learned in one transaction, first for the group's own words and then for the words of
	 * every group whose parent is groupId. Only rows changed through update() add to result. The
	 * DIFF# branch uses execSQL, which reports no count, and its child query binds the prefixed id
	 * as given.
	 */
	public boolean resetProgress(String groupId) {
		database.beginTransaction();
		int result = 0;
		try {
			ContentValues cVals = new ContentValues();
			cVals.put("Learned", false);
			if (groupId.startsWith("DIFF#")) {
				database.execSQL("update Word set Learned = 0 where GroupId in (select _id from Groupp gg where gg.ParentGroupId = ? and IsDifficult = 1)",
						new Object[]{groupId.replace("DIFF#", "")});
			} else
				result += database.update("Word", cVals, "GroupId = ?", new String[]{groupId});
			Cursor cursor = database.query("Groupp", new String[]{"_id"}, "ParentGroupId = ?", new String[]{groupId}, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result += database.update("Word", cVals, "GroupId = ?", new String[]{cursor.getString(0)});
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// No setTransactionSuccessful on this path, so endTransaction undoes the updates
			// already made.
			Log.e(logTag, "Ошибка при сбросе пометок Выучил у группы", e);
		} finally {
			database.endTransaction();
		}
		return result > 0;
	}

	/**
	 * The sixth value is IsBought. Returns null when no row has the id; the cursor is closed in
	 * finally on both paths.
	 */
	public LanguageItem getWord(String wordId) {
		Cursor cursor = database.rawQuery("select _id, Word, Translate, Transcription, GroupId, IsBought from Word where _id=?", new String[]{wordId});
		cursor.moveToFirst();
		try {
			if (cursor.getCount() > 0)
				return new LanguageItem(cursor.getString(0),
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),
						cursor.getString(5));
			else
				return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes only the current user's exam rows, keyed the same way as addToExam ("" without saved
	 * credentials).
	 */
	public void clearExam() {
		String user = "";
		if (AppSettings.hasSavedCredentials())
			user = AppSettings.getCredentials().getLogin().toLowerCase();
		database.execSQL("delete from Exam where User =?", new Object[]{user});
	}

	/**
	 * The cursor is already on its first row. The caller owns it and must close it.
	 */
	public Cursor getWordsCursor(String groupId) {
		Cursor cursor = null;
		if (groupId.startsWith("DIFF#")) {
			cursor = database.rawQuery("select _id, Word, Translate from Word " +
					"where GroupId in (" +
					"select _id from Groupp gg " +
					"where gg.ParentGroupId=? and IsDifficult=1 )", new String[]{groupId.replace("DIFF#", "")});
			cursor.moveToFirst();
		} else {
			cursor = database.rawQuery("select _id, Word, Translate from Word where GroupId=?", new String[]{groupId});
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * The left join on AudioForWord returns a word once per audio link, and once with a null
	 * AudioId when it has none. The last FlaggedItem flag is true when an AudioId is present.
	 */
	public List<FlaggedItem> getExamWords() {
		String user = "";
		if (AppSettings.hasSavedCredentials())
			user = AppSettings.getCredentials().getLogin()
					.toLowerCase();
		Cursor allRecs = database.rawQuery("select w._id, w.Word, w.Translate, w.GroupId, 1, " +
				"coalesce(w.IsDifficult,0), w.IsBought, r.Mark, a.AudioId " +
				"from Word w inner join Exam r ON w._id = r.Word " +
				"left join AudioForWord a ON w._id = a.WordId " +
				"where r.User =?", new String[]{user});
		allRecs.moveToFirst();

		List<FlaggedItem> result = new ArrayList<FlaggedItem>();
		while (!allRecs.isAfterLast()) {
			result.add(new FlaggedItem(allRecs.getString(0), allRecs
					.getString(1), allRecs.getString(2), allRecs.getString(3),
					allRecs.getString(6), (allRecs.getShort(5) == 1), allRecs
					.getInt(7), allRecs.getString(8) != null));
			allRecs.moveToNext();
		}
		allRecs.close();
		return result;
	}

	/**
	 * For "DIFF#<dict>" the dictionary row is read, but the returned item keeps the DIFF# id,
	 * carries the localized difficult name, and takes <dict> as its parent. Both branches return
	 * zero counts, and null comes back for a null or unknown id.
	 */
	public WordItem getGroup(String groupId) {
		Cursor cursor = null;
		if (groupId != null) {
			if (groupId.startsWith("DIFF#")) {
				cursor = database.rawQuery("select _id, Name, FirstCardSide, ParentGroupId, OwnerLogin, IsBought, AudioSize from Groupp where _id=?", new String[]{groupId.replace("DIFF#", "")});
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					cursor.close();
					return null;
				} else {
					String dictionaryId = groupId.replace("DIFF#", "");
					WordItem result = new WordItem(groupId, res.getString(R.string.group_difficult_name), cursor.getInt(2), dictionaryId, 0, 0, cursor.getString(4), cursor.getString(5), cursor.getString(6));
					cursor.close();
					return result;
				}
			} else {
				cursor = database.rawQuery("select _id, Name, FirstCardSide, ParentGroupId, OwnerLogin, IsBought, AudioSize from Groupp where _id=?", new String[]{groupId});
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					cursor.close();
					return null;
				} else {
					WordItem result = new WordItem(cursor.getString(0),
							cursor.getString(1), cursor.getInt(2),
							cursor.getString(3), 0, 0, cursor.getString(4),
							cursor.getString(5), cursor.getString(6));
					cursor.close();
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Takes the first row's _id. While the table is empty, deviceId stays empty and the table is
	 * queried again on the next call.
	 */
	public String getDeviceId() {
		if (DisplayUtils.isEmpty(deviceId)) {
			Cursor cursor = database.query("DEVICEID",
					new String[]{"_id"}, null, null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				deviceId = cursor.getString(0);
			cursor.close();
		}

		return deviceId;
	}

	/**
	 * Rows are ordered by _id ascending. The cursor starts on the first row, and the caller must
	 * close it.
	 */
	public Cursor getTasksCursor() {
		Cursor cursor = database.query("TASKS",
				new String[]{"FirstW", "SecondW", "Command", "TableID",
								"r_obj_id", "type", "_id", "OwnerLogin"}, null, null, null,
						null, "_id");
		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * deleteGroup queues a DELETE for the dictionary (except the built-in one) and removes its row
	 * and direct words. The two statements below then remove its child groups and their words
	 * without queuing tasks. The result is false when the dictionary row was missing, even if
	 * children were removed.
	 */
	public boolean deleteDictionary(String dictionaryId) {
		boolean result = deleteGroup(dictionaryId);
		try {
			database.execSQL("delete from Word where GroupId in ( select _id from Groupp where ParentGroupId=?)", new Object[]{dictionaryId});
			database.execSQL("delete from Groupp where ParentGroupId=?", new Object[]{dictionaryId});
		} catch (Exception e) {
			result = false;
			Log.e(logTag, Log.getStackTraceString(e));
		}

		return result;
	}

	/**
	 * Top level means ParentGroupId is NULL or blank. WordsCount is passed as the item's count and
	 * the second count is 0.
	 */
	public List<WordItem> getParentGroups() {
		Log.d(logTag, "getParentGroups");
		Cursor allRecs = database.rawQuery(
				"select _id, Name, FirstCardSide, ParentGroupId, OwnerLogin,IsBought,AudioSize, WordsCount from Groupp where ParentGroupId is NULL or trim(ParentGroupId) = ''",
				null);
		allRecs.moveToFirst();
		List<WordItem> result = new ArrayList<WordItem>();
		while (!allRecs.isAfterLast()) {
			result.add(new WordItem(allRecs.getString(0),
					allRecs.getString(1), allRecs.getInt(2),
					allRecs.getString(3), allRecs.getInt(7), 0,
					allRecs.getString(4), allRecs.getString(5), allRecs.getString(6)));
			allRecs.moveToNext();
		}
		allRecs.close();
		return result;
	}

	/**
	 * Same as deleteDictionary, except that each child group also gets a DELETE task after its
	 * pending type 0 tasks are cleared. The children are read after deleteGroup because that call
	 * removes only the dictionary row and its direct words, so the child rows are still there to
	 * supply names.
	 */
	public boolean deleteDictionaryWithTasks(String dictionaryId) {
		boolean result = deleteGroup(dictionaryId);
		Cursor cursor = database.rawQuery("select _id , Name from Groupp where ParentGroupId=?", new String[]{dictionaryId});

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			database.execSQL("delete from TASKS where TableID=? and type=0", new Object[]{cursor.getString(0)});
			ContentValues cVals = new ContentValues();
			cVals.put("FirstW", cursor.getString(1));
			cVals.put("Command", TaskCommand.DELETE.toString());
			cVals.put("TableID", cursor.getString(0));
			cVals.put("type", 0);
			cVals.put("OwnerLogin", AppSettings.hasSavedCredentials() ? AppSettings.getCredentials().getLogin()
					.toLowerCase() : "");
			// The child's task has no r_obj_id, and an insert failure here is not checked.
			database.insert("TASKS", null, cVals);
			cursor.moveToNext();
		}
		cursor.close();
		try {
			database.execSQL("delete from Word where GroupId in ( select _id from Groupp where ParentGroupId=?)", new Object[]{dictionaryId});
			database.execSQL("delete from Groupp where ParentGroupId=?", new Object[]{dictionaryId});
		} catch (Exception e) {
			result = false;
			Log.e(logTag, Log.getStackTraceString(e));
		} finally {
			if (cursor != null) cursor.close();
		}


		return result;
	}

	/**
	 * Lists top-level non-bought dictionaries of the current login, or ownerless ones when the
	 * login is empty. Only dictionaries with at least one non-bought child group are included.
	 * ownerCondition also closes the parenthesis opened before OwnerLogin.
	 */
	public List<WordItem> getUserCreatedDictionaries() {
		Log.d(logTag, "getUserCreatedDictionaries");
		// The login is lowercased. An empty login switches to the ownerless test with no
		// arguments, because rawQuery needs exactly one argument per placeholder.
		String ownerLogin = AppSettings.getCredentials().getLogin()
				.toLowerCase();

		String ownerCondition = " = ?)";
		String[] ownerArgs = new String[]{ownerLogin};
		if (DisplayUtils.isEmpty(ownerLogin)) {
			ownerCondition = " is NULL or trim (OwnerLogin) = '')";
			ownerArgs = null;
		}

		String query = "select _id, Name, FirstCardSide, ParentGroupId, OwnerLogin, IsBought, AudioSize, WordsCount from Groupp where (ParentGroupId is NULL or trim(ParentGroupId) = '') and IsBought = 'no' and (OwnerLogin" + ownerCondition;

		query += " and _id in (select ParentGroupId from Groupp where (" +
				"ParentGroupId is not NULL or trim(ParentGroupId) != '') and " +
				"IsBought = 'no')";

		Cursor allRecs = database.rawQuery(query,
				ownerArgs);
		allRecs.moveToFirst();
		List<WordItem> result = new ArrayList<WordItem>();
		while (!allRecs.isAfterLast()) {
			result.add(new WordItem(allRecs.getString(0),
					allRecs.getString(1), allRecs.getInt(2),
					allRecs.getString(3), allRecs.getInt(7), 0,
					allRecs.getString(4), allRecs.getString(5), allRecs.getString(6)));
			allRecs.moveToNext();
		}
		allRecs.close();
		return result;
	}

	/**
	 * Only tasks with type 0 for the id are cleared before the DELETE is queued. No task is queued
	 * for "default_dictionary". The result is true when the row existed, but deleteGroupRows runs
	 * either way.
	 */
	public boolean deleteGroup(String groupId) {
		Cursor cursor = database.rawQuery("select Name from Groupp where _id=?", new String[]{groupId});
		boolean result = false;
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			database.execSQL("delete from TASKS where TableID=? and type=0", new Object[]{groupId});
			if (!groupId.equals("default_dictionary")) {
				ContentValues cVals = new ContentValues();
				cVals.put("FirstW", cursor.getString(0));
				cVals.put("Command", TaskCommand.DELETE.toString());
				cVals.put("TableID", groupId);
				cVals.put("type", "0");
				cVals.put("OwnerLogin", AppSettings.hasSavedCredentials() ? AppSettings.getCredentials().getLogin()
						.toLowerCase() : "");
				database.insert("TASKS", null, cVals);
			}
			result = true;
		}
		cursor.close();
		try {
			deleteGroupRows(groupId);
		} catch (Exception e) {
			result = false;
			Log.e(logTag, Log.getStackTraceString(e));
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}


	/**
	 * Seeds the built-in dictionary only when no top-level group exists. Each group entry whose
	 * language is blank or equals the app's language code becomes a child group. A word is stored
	 * only if a raw resource named after its translation exists. That resource's bytes are
	 * encrypted with a 16-byte key cut from a SHA-256 digest and saved to a file, and no
	 * Path_to_audio is written.
	 */
	public void addBaseDictionaries() {
		List<WordItem> groups = getParentGroups();
		if ((groups == null) || (groups.isEmpty()))
			try {
				Log.i(logTag, "Добавляем базовые словари");
				List<DefaultDictionaryReader.GroupEntry> groupBeans = DefaultDictionaryReader.loadGroups(App.getContext());
				int wordCount = 0;
				String lang = res.getString(R.string.lang);
				WordItem parent = new WordItem();
				parent.id = "default_dictionary";
				// The first group entry supplies the dictionary's name; with no entries the
				// localized default name is used.
				parent.word = ((groupBeans.size() > 0) ? groupBeans.get(0).dictionaryName : App.getContext().getResources().getString(R.string.basic_dict));
				parent.hidden = "yes";
				parent.imageUrl = "yes";
				parent.sourceLanguage = "RU";
				parent.targetLanguage = "EN";
				parent.translation = "1";
				MessageDigest digest = null;
				try {
					digest = MessageDigest.getInstance("SHA-256");
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
				byte[] byteKey = Arrays.copyOfRange(digest.digest(CryptoUtils.getEncryptionKey().getBytes()), 0, 16);

				for (DefaultDictionaryReader.GroupEntry bean : groupBeans) {
					if ((bean.language == null) || (bean.language.equals(""))
							|| (lang.equals(bean.language.toLowerCase()))) {
						// wordCount adds every word of a matched entry, including words later
						// skipped for lack of audio, so WordsCount can exceed the rows inserted.
						wordCount += bean.words.size();
						WordItem group = new WordItem();
						group.id = UUID.randomUUID().toString();
						group.rObjId = parent.id;
						group.word = bean.name;
						group.hidden = "yes";
						group.sourceLanguage = "RU";
						group.targetLanguage = "EN";
						group.translation = "1";
						group.audioUrl = String.valueOf(bean.words.size());
						insertGroup(group);
						for (DefaultDictionaryReader.WordEntry wordBean : bean.words) {
							LanguageItem item = new LanguageItem();
							item.id = UUID.randomUUID().toString();
							item.firstWord = wordBean.word;
							item.secondWord = wordBean.translation;
							item.extra = wordBean.transcription;
							item.rObjId = group.id;
							item.status = "yes";

							String audioId = UUID.randomUUID().toString().toUpperCase();
							// Spaces and commas are removed and the text lowercased to form the
							// resource name; for example "Good morning, sir" looks up
							// "goodmorningsir".
							String fileName = wordBean.translation.replace(" ", "").replace(",", "").toLowerCase();
							int resId = res.getIdentifier(fileName, "raw", App.getContext().getPackageName());
							if (resId != 0) {
								try {
									WordSummary audio = new WordSummary();
									audio.setFirstWord(fileName);
									audio.setLocalId(audioId);
									audio.setGender("female");
									audio.setLanguage("EN");
									audio.setVersion(1);
									// The link uses the word id as given (local=true). The Audio
									// row and link are written before the word row itself is
									// inserted.
									addAudio(item.id, audio, true);
								} catch (Exception e) {
									e.printStackTrace();
									// Any failure here or while saving the file ends seeding
									// entirely, and the rows written so far remain.
									return;
								}
								InputStream raw = res.openRawResource(resId);
								try {
									byte[] encrypted = CryptoUtils.encrypt(byteKey, IOUtils.toByteArray(raw));
									FileUtils.saveBytesToFile(audioId,
											encrypted, audioId);

									insertWord(item);
								} catch (IOException e) {
									e.printStackTrace();
									return;
								} finally {
									IOUtils.closeQuietly(raw);
								}
							}
						}
						// The parent is written after every matched group. The first write inserts
						// it; when a later insert fails, the running totals are written to the
						// existing id instead.
						parent.audioUrl = String.valueOf(wordCount);
						parent.label = String.valueOf(wordCount);
						if (insertGroup(parent) < 0)
							database.execSQL("update Groupp set WordsCount=?, DownloadedWordsCount=? where _id=?",
									new Object[]{parent.audioUrl, parent.label, parent.id});
					}
				}
			} catch (Exception e) {
				Log.e(logTag, "Добавление базовых словарей", e);
			}
	}

	/**
	 * Removes the given login's tasks together with all tasks whose owner is "". The login is
	 * compared exactly as passed.
	 */
	public boolean deleteTasks(String ownerLogin) {
		boolean result;
		try {
			database.execSQL("delete from TASKS where OwnerLogin=?  or OwnerLogin=''", new Object[]{ownerLogin});
			result = true;
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
			result = false;
		}
		return result;
	}

	/**
	 * Substring match on either side of the word; % and _ inside text also act as LIKE wildcards.
	 * The join needs the group to have a parent row, so words in top-level groups are not
	 * returned.
	 */
	public List<LanguageFilter> searchWords(String text) {
		String pattern = "%" + text + "%";
		Cursor allRecs = database.rawQuery("select w._id, w.Word, w.Translate, g1._id, g1.Name, g2.Name, g2.OwnerLogin " +
				"from Groupp g1, Groupp g2, Word w " +
				"where g1.ParentGroupId = g2._id and g1._id = w.GroupId and " +
				"(w.Word like ? or w.Translate like ?)", new String[]{pattern, pattern});
		allRecs.moveToFirst();
		List<LanguageFilter> result = new ArrayList<LanguageFilter>();
		while (!allRecs.isAfterLast()) {
			result.add(new LanguageFilter(allRecs.getString(0), allRecs.getString(1),
					allRecs.getString(2), allRecs.getString(3), allRecs.getString(4),
					allRecs.getString(5), allRecs.getString(6)));
			allRecs.moveToNext();
		}
		allRecs.close();
		return result;
	}

	/**
	 * Runs in one transaction. First, ownerless non-bought dictionaries get the login. Then
	 * bought, ownerless content outside the built-in dictionary is re-keyed by appending the raw
	 * lowercased login with no separator, so "g1" with "bob" becomes "g1bob". Rows with a NULL
	 * ParentGroupId fail the != comparison in SQL, so the last four statements match child groups
	 * and their content only.
	 */
	public void claimOwnerlessDictionaries() {
		Log.d(logTag, "claimOwnerlessDictionaries");
		database.beginTransaction();
		try {
			String login = AppSettings.getCredentials().getLogin().toLowerCase();
			String query = "UPDATE Groupp set " +
					"OwnerLogin=? where " +
					"OwnerLogin='' and ParentGroupId is null and IsBought!='yes'";
			database.execSQL(query, new Object[]{login});

			// Runs before Word ids change, because it selects words through their current GroupId
			// and rewrites the AudioForWord.WordId values that point at them.
			query = "UPDATE AudioForWord set " +
					"WordId = WordId || ? where " +
					"WordId in ( select _id from Word where GroupId in (select _id from Groupp " +
					"where coalesce(OwnerLogin,'')='' and IsBought='yes'  and ParentGroupId != 'default_dictionary'))";
			database.execSQL(query, new Object[]{login});

			// Renames words while their group ids still match the unrenamed Groupp rows chosen by
			// the subquery.
			query = "UPDATE Word set " +
					"_id = _id || ?, " +
					"GroupId = GroupId || ? where " +
					"GroupId in (select _id from Groupp " +
					"where coalesce(OwnerLogin,'')='' and IsBought='yes' and ParentGroupId != 'default_dictionary')";
			database.execSQL(query, new Object[]{login, login});

			// Must run before the last statement: that one sets OwnerLogin, after which these rows
			// would no longer pass the ownerless filter.
			query = "UPDATE Groupp " +
					"set ParentGroupId = ParentGroupId || ?" +
					" where coalesce(OwnerLogin,'')='' and IsBought='yes' and ParentGroupId != 'default_dictionary' and coalesce(ParentGroupId,'')!=''";
			database.execSQL(query, new Object[]{login});

			query = "UPDATE Groupp " +
					"set OwnerLogin=?, " +
					"_id = _id || ? where " +
					"coalesce(OwnerLogin,'')='' and IsBought='yes' and ParentGroupId != 'default_dictionary'";
			database.execSQL(query, new Object[]{login, login});
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Non-bought top-level groups only, with counts 0. A query error is logged and the rows read
	 * so far are returned.
	 */
	public List<WordItem> getTopLevelGroups() {
		List<WordItem> result = new ArrayList<WordItem>();
		try {
			Cursor allRecs = database.rawQuery("select _id, Name, FirstCardSide, ParentGroupId, OwnerLogin,IsBought from Groupp where (ParentGroupId is NULL or trim(ParentGroupId) = '') and IsBought = 'no'", null);
			allRecs.moveToFirst();
			while (!allRecs.isAfterLast()) {
				result.add(new WordItem(allRecs.getString(0),
						allRecs.getString(1), allRecs.getInt(2),
						allRecs.getString(3), 0, 0, allRecs.getString(4), allRecs.getString(5)));
				allRecs.moveToNext();
			}
			allRecs.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * The parent id is matched exactly, with no qualification; WordsCount is used as the count.
	 */
	public List<WordItem> getDictionaryGroups(String parentGroupId) {

		Log.d(logTag, "getDictionaryGroups");
		String query = "select _id, Name, FirstCardSide, ParentGroupId, OwnerLogin,IsBought,AudioSize, WordsCount from Groupp where ParentGroupId = ?";
		Cursor allRecs = database.rawQuery(query,
				new String[]{parentGroupId});
		allRecs.moveToFirst();
		List<WordItem> result = new ArrayList<WordItem>();
		while (!allRecs.isAfterLast()) {
			result.add(new WordItem(allRecs.getString(0),
					allRecs.getString(1), allRecs.getInt(2),
					allRecs.getString(3),allRecs.getInt(7), 0 ,
					allRecs.getString(4), allRecs.getString(5), allRecs.getString(6)));
			allRecs.moveToNext();
		}
		allRecs.close();
		return result;
	}

	/**
	 * Wraps the id in a bare WordItem so that getChildGroups, synthetic DIFF# row included, can be
	 * reused.
	 */
	public List<WordItem> getChildGroupsById(String parentId) {
		Log.d(logTag, "getChildGroupsById: " + parentId);
		WordItem dummyWordItem = new WordItem();
		dummyWordItem.setId(parentId);
		return getChildGroups(dummyWordItem);
	}

	/**
	 * Android nests SQLite transactions on one handle, and the counter is raised in step. Returns
	 * false only when there is no database handle.
	 */
	public boolean beginNestedTransaction() {
		if (database != null) {
			database.beginTransaction();
			transactionDepth++;
			return true;
		} else
			return false;

	}

	/**
	 * For "DIFF#<dict>" it counts difficult words across all groups whose parent is <dict>; any
	 * other id counts the words whose GroupId equals it.
	 */
	public int getWordsCountForGroup(String groupId) {
		Log.d(logTag, "getWordsCountForGroup: " + groupId);
		if (groupId.startsWith("DIFF#")) {
			String query = "select COUNT(*) from Word where GroupId in ("
					+ "select _id from Groupp g where g.ParentGroupId=? ) and IsDifficult = 1";
			Cursor cursor = database.rawQuery(query, new String[]{groupId.replace("DIFF#", "")});

			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} else {
			Cursor cursor = database.rawQuery("select COUNT(*) from Word where GroupId=?", new String[]{groupId});
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}

	}

	/**
	 * Every call marks the current level successful before ending it, so this method always
	 * commits its level and offers no way to roll back.
	 */
	public void endNestedTransaction() {
		if (transactionDepth > 0)
			transactionDepth--;
		if (database != null) {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}


	/**
	 * Sums getWordsCountForGroup over getChildGroups, which includes the DIFF# row. For example,
	 * groups of 10 and 5 words with 3 difficult words sum to 10 + 5 + 3 = 18.
	 */
	public int getWordsCountInDictionary(String dictionaryId) {
		Log.d(logTag, "getWordsCountInDictionary: " + dictionaryId);
		List<WordItem> childGroupsById = getChildGroupsById(dictionaryId);
		int count = 0;
		for (WordItem item: childGroupsById) {
			count += getWordsCountForGroup(item.getId());
		}
		return count;
	}

	/**
	 * Only ids of the form "<dict>@<login>" are kept. The part after "@" must equal the current
	 * login lowercased, and the part before it is returned upper-cased. For example, "abc@u" gives
	 * "ABC" for login "u".
	 */
	public List<Dictionary> getBoughtDictionaries() {
		List<Dictionary> result = new ArrayList<Dictionary>();
		try {
			Cursor allRecs = database.rawQuery("select _id from Groupp where IsBought = 'yes' and  ( ParentGroupId is  NULL or ParentGroupId is \"\" ) ", null);
			allRecs.moveToFirst();

			while (!allRecs.isAfterLast()) {
				// Without "@", devider is -1, so ownerID is the whole id; the devider check below
				// then rejects the row.
				int devider = allRecs.getString(0).toUpperCase().indexOf("@");
				String ownerID = allRecs.getString(0).substring(devider+1, allRecs.getString(0).length());
				String userEmail = AppSettings.getCredentials().getLogin().toLowerCase();
				if ((devider != -1) && ownerID.equals(userEmail))
					result.add(new Dictionary(allRecs.getString(0).toUpperCase().substring(0, devider)));
				allRecs.moveToNext();
			}
			allRecs.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Uses the same id filter as getBoughtDictionaries and pairs each kept id with its
	 * DictionaryVersion text.
	 */
	public List<com.obreno.dictionary.Package> getBoughtDictionaryVersions() {
		List<com.obreno.dictionary.Package> result = new ArrayList<>();
		try {
			Cursor allRecs = database.rawQuery("select _id , DictionaryVersion from Groupp where IsBought = 'yes' and  ( ParentGroupId is  NULL or ParentGroupId is \"\" ) ", null);
			allRecs.moveToFirst();

			while (!allRecs.isAfterLast()) {
				int devider = allRecs.getString(0).toUpperCase().indexOf("@");
				String ownerID = allRecs.getString(0).substring(devider+1, allRecs.getString(0).length());
				String userEmail = AppSettings.getCredentials().getLogin().toLowerCase();
				if ((devider != -1) && ownerID.equals(userEmail)) {
					com.obreno.dictionary.Package pack = new com.obreno.dictionary.Package();
					pack.setId(allRecs.getString(0).toUpperCase().substring(0, devider));
					pack.setVersion(allRecs.getString(1));
					result.add(pack);
				}
				allRecs.moveToNext();
			}
			allRecs.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Returns each linked audio path as stored, empty ones included. wordId must match
	 * AudioForWord.WordId exactly, which is the qualified form when addAudio was called with
	 * local=false.
	 */
	public List<String> getAudioFilePaths(String wordId) {
		Cursor cursor = null;
		Log.d(logTag, "getAudioFilePaths: " + wordId);
		List<String> paths = new ArrayList<>();
		try {
			cursor = database.rawQuery("select Path_to_audio from Audio INNER JOIN AudioForWord ON Audio._id = AudioForWord.AudioId WHERE WordId = ?", new String[]{wordId});
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String audioPath = cursor.getString(0);
				paths.add(audioPath);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));

		} finally {
			if (cursor != null) cursor.close();
		}
		Log.d(logTag, "file paths: " + paths);
		return paths;
	}

	/**
	 * synchronized covers only this call; the delegate and the other methods run unsynchronized.
	 */
	public synchronized int getDownloadedAudioWordsCount(String dictionaryId) {
		Log.d(logTag, "getDownloadedAudioWordsCount: " + dictionaryId);
		return getDictionaryDownloadedWordsCount(dictionaryId);
	}

	/**
	 * Lists top-level dictionaries whose WordsCount was never set, so their counts can be
	 * computed. Returns null on a query error.
	 */
	public ArrayList<String> getUncountedDictionaries() {
		Log.d(logTag, "getUncountedDictionaries");
		Cursor cursor = null;
		ArrayList<String> result = new ArrayList<>();
		try {
			cursor = database.rawQuery("select _id from Groupp WHERE WordsCount is  NULL "
					+ " and  ( ParentGroupId is  NULL  or ParentGroupId is '' )", null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				if (cursor.getString(0) != null) {
					result.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
		Log.d(logTag, "returning list count: " + result.size());
		return result;
	}

	/**
	 * Reads the group's ParentGroupId, then reads that id back from Groupp so that only an
	 * existing parent is returned. An empty cursor makes getString throw, and the catch returns
	 * null. A DIFF# id returns its dictionary id without a query.
	 */
	public String getParentId(String id) {
		Log.d(logTag, "getParentId: " + id);
		Cursor cursor = null;

		if (!id.startsWith("DIFF#")) {
			try {
				cursor = database.rawQuery("select ParentGroupId from Groupp WHERE _id = ?", new String[]{id});
				cursor.moveToFirst();
				String parentId = cursor.getString(0);
				cursor.close();
				cursor = database.rawQuery("select _id from Groupp WHERE _id = ?", new String[]{parentId});
				cursor.moveToFirst();
				return cursor.getString(0);
			} catch (Exception e) {
				Log.e(logTag, Log.getStackTraceString(e));
			} finally {
				if (cursor != null) cursor.close();
			}
		} else
		{
			return id.replace("DIFF#", "");
		}
		return null;
	}

	/**
	 * Qualifies the id with the login before lowercasing, then keeps only child group ids that
	 * contain "@". A null id or a failed query gives an empty list.
	 */
	public List<String> getGroupsId(String dictId) {
		Log.d(logTag, "getGroupsId: " + dictId);
		if (dictId != null) {
			Cursor cursor = null;
			dictId = dictId.contains("@") ? dictId : dictId + "@" + AppSettings.getCredentials().getLogin();
			dictId = dictId.toLowerCase();
			try {
				List<String> groupsId = new ArrayList<>();
				cursor = database.rawQuery("select _id from Groupp where ParentGroupId = ?", new String[]{dictId});

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					String groupId = cursor.getString(0);
					if (groupId.indexOf("@") != -1)
						groupsId.add(groupId);
					cursor.moveToNext();
				}

				cursor.close();
				return groupsId;
			} catch (Exception e) {
				return new ArrayList<>();
			} finally {
				if (cursor != null) cursor.close();
			}

		} else
			return new ArrayList<>();
	}

	/**
	 * Returns the dictionary's WordsCount only when AudioSize is not '0'. A NULL AudioSize fails
	 * that comparison in SQL, so -1 comes back for such rows, for missing rows and on errors. The
	 * built-in dictionary's id is not qualified.
	 */
	public int getTotalAudioWordsCount(String dictId) {
		Log.d(logTag, "getTotalAudioWordsCount: " + dictId);
		Cursor cursor = null;
		int count = -1;
		dictId = dictId.contains("@") || dictId.equals("default_dictionary") ? dictId : dictId + "@" + AppSettings.getCredentials().getLogin();
		dictId = dictId.toLowerCase();
		try {
			cursor = database.rawQuery("select WordsCount from Groupp " +
					"where _id = ? and AudioSize != '0'", new String[]{dictId});
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				count = Integer.valueOf(cursor.getString(0));
				cursor.close();
				Log.d(logTag, "count is: " + count);
				return count;
			} else {
				Log.d(logTag, "cursor.isAfterLast");
			}
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		} finally {
			if (cursor != null) cursor.close();
		}
		return count;
	}

	/**
	 * Runs as one nested transaction. It unlinks the audio of every word in the dictionary's "@"
	 * groups, then deletes each Audio row that no word links to, in any dictionary, removing its
	 * file first. Finally it resets DownloadedWordsCount to 0.
	 */
	public void deleteAudio(String dictId) {
		Log.d(logTag, "deleteAudio: " + dictId);
		beginNestedTransaction();
		ArrayList<String> groupsId = new ArrayList<>(getGroupsId(dictId));
		if (groupsId.size() > 0) {
			Iterator<String> it = groupsId.iterator();
			String query = "select _id from Word where (";
			while (it.hasNext()) {
				it.next();
				query += "GroupId = ?   or ";
			}
			// Cutting the last four characters drops the trailing " or ". Two groups give
			// "(GroupId = ?   or GroupId = ?   )".
			query = query.substring(0, query.length() - 4);
			query += " )";
			Cursor cursor = database.rawQuery(query, groupsId.toArray(new String[0]));
			cursor.moveToFirst();
			try {
				while (!cursor.isAfterLast()) {
					String wordId = cursor.getString(0);
					database.execSQL("delete from AudioForWord where WordId = ? ", new Object[]{wordId});
					cursor.moveToNext();
				}
				cursor.close();
				cursor = database.rawQuery(" SELECT Audio._id  FROM Audio LEFT JOIN AudioForWord ON Audio._id = AudioForWord.AudioId WHERE AudioForWord.AudioId is null", null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String orphanAudioId = cursor.getString(0);
					Cursor pathCursor = database.rawQuery("select Path_to_audio from Audio where _id = ?", new String[]{orphanAudioId});
					pathCursor.moveToFirst();
					while (!pathCursor.isAfterLast()) {
						String pathToAudio = pathCursor.getString(0);
						FileUtils.deleteFile(pathToAudio);
						pathCursor.moveToNext();
					}
					pathCursor.close();
					database.execSQL("delete from Audio where _id = ? ", new Object[]{orphanAudioId});
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(logTag, Log.getStackTraceString(e));
				// On error the level is still committed, so unlinks done so far stay and the
				// downloaded count is not reset.
				endNestedTransaction();
				return;
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		setDownloadedWordsCount(dictId, 0);
		endNestedTransaction();
	}

	/**
	 * Only the first linked path is checked on disk; with no linked audio the answer is false.
	 */
	public boolean audioFileExists(String wordId) {
		Cursor cursor = null;
		Log.d(logTag, "Check if audio file exists: " + wordId);
		List<String> paths = new ArrayList<>();
		try {
			cursor = database.rawQuery("select Path_to_audio from Audio INNER JOIN AudioForWord ON Audio._id = AudioForWord.AudioId WHERE WordId = ?", new String[]{wordId});
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String audioPath = cursor.getString(0);
				paths.add(audioPath);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
		} finally {
			if (cursor != null) cursor.close();
		}
		if (paths.size() > 0) {
			Log.d(logTag, "returning " + FileUtils.fileExists(paths.get(0)));
			return FileUtils.fileExists(paths.get(0));
		} else {
			Log.d(logTag, "false");
			return false;
		}
	}

	/**
	 * Qualifies unqualified ids except "default_dictionary". A NULL column, a missing row or an
	 * error each give 0.
	 */
	public int getDictionaryDownloadedWordsCount(String dictionaryId) {
		Cursor cursor = null;
		Log.d(logTag, "getDictionaryDownloadedWordsCount: " + dictionaryId);
		int count = 0;
		dictionaryId = dictionaryId.toLowerCase();
		if (!dictionaryId.contains("@") && !dictionaryId.equals("default_dictionary")) {
			dictionaryId = dictionaryId
					+ "@"
					+ AppSettings.getCredentials().getLogin().toLowerCase();

		}
		try {
			cursor = database.rawQuery("select DownloadedWordsCount from Groupp WHERE _id=?", new String[]{dictionaryId});

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				if (cursor.getString(0) == null)
					return 0;
				count = Integer.valueOf(cursor.getString(0));
				cursor.moveToNext();

			}
			cursor.close();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
			return 0;
		} finally {
			if (cursor != null) cursor.close();
		}
		Log.d(logTag, "count is: " + count);
		return count;
	}

	/**
	 * toString returns the lowercase text that is stored in TASKS.Command and compared against
	 * Task.getCommand(). Changing that text changes what matches, but renaming a constant does
	 * not.
	 */
	public static enum TaskCommand {
		INSERT("insert"), UPDATE("update"), DELETE("delete");

		private final String commandName;

		TaskCommand(String commandName) {
			this.commandName = commandName;
		}

		@Override
		public String toString() {
			return commandName;
		}
	}
}

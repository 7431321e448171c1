package com.miletor.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room access for the review_logs_local table. Each write runs in its own transaction, and every
 * read filters by user_id, passed in as scope. deleteForWord and rekey act across all users.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReviewLogDao_Impl implements ReviewLogDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ReviewLogLocalEntity> __insertionAdapterOfReviewLogLocalEntity;

  private final SharedSQLiteStatement __preparedStmtOfMarkSynced;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForWord;

  private final SharedSQLiteStatement __preparedStmtOfRekey;

  private final SharedSQLiteStatement __preparedStmtOfRetargetUser;

  private final SharedSQLiteStatement __preparedStmtOfClearScope;

  public ReviewLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfReviewLogLocalEntity = new EntityInsertionAdapter<ReviewLogLocalEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // An id of 0 is sent as NULL rather than stored as 0, so a fresh entity leaves the key to
        // SQLite, while any other id is inserted as given. OR ABORT makes a clash with an existing
        // id throw and roll back the transaction.
        return "INSERT OR ABORT INTO `review_logs_local` (`id`,`word_id`,`grade`,`judge`,`answer_raw`,`latency_ms`,`reviewed_at`,`synced`,`user_id`,`session_id`,`quiz_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ReviewLogLocalEntity entity) {
        // Bind positions follow the column list in createQuery one for one. Adding or reordering a
        // column means shifting every index after it.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getWordId());
        // Grade, judge, session id and quiz type are bound with no null check, so an entity must
        // hold non-null values there.
        statement.bindString(3, entity.getGrade());
        statement.bindString(4, entity.getJudge());
        // Only answer_raw and latency_ms may be NULL, and each gets an explicit bindNull.
        if (entity.getAnswerRaw() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAnswerRaw());
        }
        if (entity.getLatencyMs() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLatencyMs());
        }
        statement.bindLong(7, entity.getReviewedAt());
        statement.bindLong(8, entity.getSynced());
        statement.bindLong(9, entity.getUserId());
        statement.bindString(10, entity.getSessionId());
        statement.bindString(11, entity.getQuizType());
      }
    };
    this.__preparedStmtOfMarkSynced = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE review_logs_local SET synced = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForWord = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM review_logs_local WHERE word_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRekey = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE review_logs_local SET word_id = ? WHERE word_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRetargetUser = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE review_logs_local SET user_id = ? WHERE user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearScope = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM review_logs_local WHERE user_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final ReviewLogLocalEntity log,
      final Continuation<? super Long> $completion) {
    // With inTransaction set to true, the write runs on Room's transaction dispatcher. The
    // explicit begin and end below commit only when the insert returns normally.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // insertAndReturnId hands back the row id of the new row. Callers need it, because an
          // entity passed in with id 0 has no other way to learn its key.
          final Long _result = __insertionAdapterOfReviewLogLocalEntity.insertAndReturnId(log);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets synced to 1 for one row, and an unknown id updates nothing without an error. Rows marked
  // here stop appearing in unsynced and unsyncedCount.
  @Override
  public Object markSynced(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The compiled statement is shared by all callers. Releasing it in the finally block hands
        // it back even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSynced.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkSynced.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the word's logs for every user, since the query has no user_id filter, unlike byWord.
  @Override
  public Object deleteForWord(final long wordId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForWord.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, wordId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteForWord.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves every log of oldId onto newId for all users at once. Logs already under newId stay put,
  // so the two sets merge, and synced flags are left as they are.
  @Override
  public Object rekey(final long oldId, final long newId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRekey.acquire();
        int _argIndex = 1;
        // newId takes slot 1 because the SET placeholder comes before the WHERE one in the query.
        // Swapping the two binds would run the move backwards.
        _stmt.bindLong(_argIndex, newId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, oldId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfRekey.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reassigns every log from one user id to another, synced or not. Logs the target already holds
  // remain and are merged with the moved ones.
  @Override
  public Object retargetUser(final long from, final long to,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRetargetUser.acquire();
        int _argIndex = 1;
        // to is bound first for the same reason: SET comes before WHERE, so the bind order is the
        // reverse of the parameter order.
        _stmt.bindLong(_argIndex, to);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, from);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfRetargetUser.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every log of the user, including ones not yet synced.
  @Override
  public Object clearScope(final long scope, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearScope.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, scope);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearScope.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the oldest pending logs first. The id tiebreak keeps the order fixed when two reviews
  // share a timestamp, so repeated batches taken between markSynced calls neither skip nor repeat
  // rows. A limit of 0 yields an empty list, and SQLite treats a negative limit as no cap.
  @Override
  public Object unsynced(final long scope, final int limit,
      final Continuation<? super List<ReviewLogLocalEntity>> $completion) {
    final String _sql = "SELECT * FROM review_logs_local WHERE user_id = ? AND synced = 0 ORDER BY reviewed_at ASC, id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Reads pass false for the transaction flag and carry a cancellation signal, so cancelling the
    // coroutine can stop the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ReviewLogLocalEntity>>() {
      @Override
      @NonNull
      public List<ReviewLogLocalEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter. A
          // missing column throws instead of filling the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWordId = CursorUtil.getColumnIndexOrThrow(_cursor, "word_id");
          final int _cursorIndexOfGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "grade");
          final int _cursorIndexOfJudge = CursorUtil.getColumnIndexOrThrow(_cursor, "judge");
          final int _cursorIndexOfAnswerRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_raw");
          final int _cursorIndexOfLatencyMs = CursorUtil.getColumnIndexOrThrow(_cursor, "latency_ms");
          final int _cursorIndexOfReviewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewed_at");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfQuizType = CursorUtil.getColumnIndexOrThrow(_cursor, "quiz_type");
          // Sized from the cursor count so the list does not have to grow while it fills.
          final List<ReviewLogLocalEntity> _result = new ArrayList<ReviewLogLocalEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReviewLogLocalEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpWordId;
            _tmpWordId = _cursor.getLong(_cursorIndexOfWordId);
            final String _tmpGrade;
            _tmpGrade = _cursor.getString(_cursorIndexOfGrade);
            final String _tmpJudge;
            _tmpJudge = _cursor.getString(_cursorIndexOfJudge);
            final String _tmpAnswerRaw;
            if (_cursor.isNull(_cursorIndexOfAnswerRaw)) {
              _tmpAnswerRaw = null;
            } else {
              _tmpAnswerRaw = _cursor.getString(_cursorIndexOfAnswerRaw);
            }
            final Long _tmpLatencyMs;
            // Checking isNull first keeps a stored NULL as null, since getLong alone would read it
            // as 0.
            if (_cursor.isNull(_cursorIndexOfLatencyMs)) {
              _tmpLatencyMs = null;
            } else {
              _tmpLatencyMs = _cursor.getLong(_cursorIndexOfLatencyMs);
            }
            final long _tmpReviewedAt;
            _tmpReviewedAt = _cursor.getLong(_cursorIndexOfReviewedAt);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpQuizType;
            _tmpQuizType = _cursor.getString(_cursorIndexOfQuizType);
            _item = new ReviewLogLocalEntity(_tmpId,_tmpWordId,_tmpGrade,_tmpJudge,_tmpAnswerRaw,_tmpLatencyMs,_tmpReviewedAt,_tmpSynced,_tmpUserId,_tmpSessionId,_tmpQuizType);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally returns the pooled query object
          // even on error. The statement must not be used after this point.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object unsyncedCount(final long scope, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM review_logs_local WHERE user_id = ? AND synced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the else branch only guards an empty cursor and
          // reports 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Newest first, but reviews sharing a reviewed_at come back in no fixed order.
  @Override
  public Object recent(final long scope, final int limit,
      final Continuation<? super List<ReviewLogLocalEntity>> $completion) {
    final String _sql = "SELECT * FROM review_logs_local WHERE user_id = ? ORDER BY reviewed_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ReviewLogLocalEntity>>() {
      @Override
      @NonNull
      public List<ReviewLogLocalEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWordId = CursorUtil.getColumnIndexOrThrow(_cursor, "word_id");
          final int _cursorIndexOfGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "grade");
          final int _cursorIndexOfJudge = CursorUtil.getColumnIndexOrThrow(_cursor, "judge");
          final int _cursorIndexOfAnswerRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_raw");
          final int _cursorIndexOfLatencyMs = CursorUtil.getColumnIndexOrThrow(_cursor, "latency_ms");
          final int _cursorIndexOfReviewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewed_at");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfQuizType = CursorUtil.getColumnIndexOrThrow(_cursor, "quiz_type");
          final List<ReviewLogLocalEntity> _result = new ArrayList<ReviewLogLocalEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReviewLogLocalEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpWordId;
            _tmpWordId = _cursor.getLong(_cursorIndexOfWordId);
            final String _tmpGrade;
            _tmpGrade = _cursor.getString(_cursorIndexOfGrade);
            final String _tmpJudge;
            _tmpJudge = _cursor.getString(_cursorIndexOfJudge);
            final String _tmpAnswerRaw;
            if (_cursor.isNull(_cursorIndexOfAnswerRaw)) {
              _tmpAnswerRaw = null;
            } else {
              _tmpAnswerRaw = _cursor.getString(_cursorIndexOfAnswerRaw);
            }
            final Long _tmpLatencyMs;
            if (_cursor.isNull(_cursorIndexOfLatencyMs)) {
              _tmpLatencyMs = null;
            } else {
              _tmpLatencyMs = _cursor.getLong(_cursorIndexOfLatencyMs);
            }
            final long _tmpReviewedAt;
            _tmpReviewedAt = _cursor.getLong(_cursorIndexOfReviewedAt);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpQuizType;
            _tmpQuizType = _cursor.getString(_cursorIndexOfQuizType);
            _item = new ReviewLogLocalEntity(_tmpId,_tmpWordId,_tmpGrade,_tmpJudge,_tmpAnswerRaw,_tmpLatencyMs,_tmpReviewedAt,_tmpSynced,_tmpUserId,_tmpSessionId,_tmpQuizType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts over a half-open range, from inclusive and to exclusive. With from = 1000 and to =
  // 2000, a review at 1000 counts and one at 2000 does not, so back-to-back windows never count a
  // review twice. A to at or below from gives 0.
  @Override
  public Object countBetween(final long scope, final long from, final long to,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM review_logs_local WHERE user_id = ? AND reviewed_at >= ? AND reviewed_at < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every grade other than 'again' counts as correct, over the same half-open range as
  // countBetween. For equal arguments the result therefore never exceeds countBetween.
  @Override
  public Object correctBetween(final long scope, final long from, final long to,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM review_logs_local WHERE user_id = ? AND grade != 'again' AND reviewed_at >= ? AND reviewed_at < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Scoped to one user and one word, newest first, at most limit rows.
  @Override
  public Object byWord(final long scope, final long wordId, final int limit,
      final Continuation<? super List<ReviewLogLocalEntity>> $completion) {
    final String _sql = "SELECT * FROM review_logs_local WHERE user_id = ? AND word_id = ? ORDER BY reviewed_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    _argIndex = 2;
    _statement.bindLong(_argIndex, wordId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ReviewLogLocalEntity>>() {
      @Override
      @NonNull
      public List<ReviewLogLocalEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWordId = CursorUtil.getColumnIndexOrThrow(_cursor, "word_id");
          final int _cursorIndexOfGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "grade");
          final int _cursorIndexOfJudge = CursorUtil.getColumnIndexOrThrow(_cursor, "judge");
          final int _cursorIndexOfAnswerRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_raw");
          final int _cursorIndexOfLatencyMs = CursorUtil.getColumnIndexOrThrow(_cursor, "latency_ms");
          final int _cursorIndexOfReviewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewed_at");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfQuizType = CursorUtil.getColumnIndexOrThrow(_cursor, "quiz_type");
          final List<ReviewLogLocalEntity> _result = new ArrayList<ReviewLogLocalEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReviewLogLocalEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpWordId;
            _tmpWordId = _cursor.getLong(_cursorIndexOfWordId);
            final String _tmpGrade;
            _tmpGrade = _cursor.getString(_cursorIndexOfGrade);
            final String _tmpJudge;
            _tmpJudge = _cursor.getString(_cursorIndexOfJudge);
            final String _tmpAnswerRaw;
            if (_cursor.isNull(_cursorIndexOfAnswerRaw)) {
              _tmpAnswerRaw = null;
            } else {
              _tmpAnswerRaw = _cursor.getString(_cursorIndexOfAnswerRaw);
            }
            final Long _tmpLatencyMs;
            if (_cursor.isNull(_cursorIndexOfLatencyMs)) {
              _tmpLatencyMs = null;
            } else {
              _tmpLatencyMs = _cursor.getLong(_cursorIndexOfLatencyMs);
            }
            final long _tmpReviewedAt;
            _tmpReviewedAt = _cursor.getLong(_cursorIndexOfReviewedAt);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpQuizType;
            _tmpQuizType = _cursor.getString(_cursorIndexOfQuizType);
            _item = new ReviewLogLocalEntity(_tmpId,_tmpWordId,_tmpGrade,_tmpJudge,_tmpAnswerRaw,_tmpLatencyMs,_tmpReviewedAt,_tmpSynced,_tmpUserId,_tmpSessionId,_tmpQuizType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // There is no LIMIT, so the whole tail from "from" onwards (inclusive) is loaded into memory,
  // oldest first.
  @Override
  public Object since(final long scope, final long from,
      final Continuation<? super List<ReviewLogLocalEntity>> $completion) {
    final String _sql = "SELECT * FROM review_logs_local WHERE user_id = ? AND reviewed_at >= ? ORDER BY reviewed_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scope);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ReviewLogLocalEntity>>() {
      @Override
      @NonNull
      public List<ReviewLogLocalEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWordId = CursorUtil.getColumnIndexOrThrow(_cursor, "word_id");
          final int _cursorIndexOfGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "grade");
          final int _cursorIndexOfJudge = CursorUtil.getColumnIndexOrThrow(_cursor, "judge");
          final int _cursorIndexOfAnswerRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "answer_raw");
          final int _cursorIndexOfLatencyMs = CursorUtil.getColumnIndexOrThrow(_cursor, "latency_ms");
          final int _cursorIndexOfReviewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reviewed_at");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfQuizType = CursorUtil.getColumnIndexOrThrow(_cursor, "quiz_type");
          final List<ReviewLogLocalEntity> _result = new ArrayList<ReviewLogLocalEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReviewLogLocalEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpWordId;
            _tmpWordId = _cursor.getLong(_cursorIndexOfWordId);
            final String _tmpGrade;
            _tmpGrade = _cursor.getString(_cursorIndexOfGrade);
            final String _tmpJudge;
            _tmpJudge = _cursor.getString(_cursorIndexOfJudge);
            final String _tmpAnswerRaw;
            if (_cursor.isNull(_cursorIndexOfAnswerRaw)) {
              _tmpAnswerRaw = null;
            } else {
              _tmpAnswerRaw = _cursor.getString(_cursorIndexOfAnswerRaw);
            }
            final Long _tmpLatencyMs;
            if (_cursor.isNull(_cursorIndexOfLatencyMs)) {
              _tmpLatencyMs = null;
            } else {
              _tmpLatencyMs = _cursor.getLong(_cursorIndexOfLatencyMs);
            }
            final long _tmpReviewedAt;
            _tmpReviewedAt = _cursor.getLong(_cursorIndexOfReviewedAt);
            final int _tmpSynced;
            _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpQuizType;
            _tmpQuizType = _cursor.getString(_cursorIndexOfQuizType);
            _item = new ReviewLogLocalEntity(_tmpId,_tmpWordId,_tmpGrade,_tmpJudge,_tmpAnswerRaw,_tmpLatencyMs,_tmpReviewedAt,_tmpSynced,_tmpUserId,_tmpSessionId,_tmpQuizType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed, because every column maps directly to a long, int or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

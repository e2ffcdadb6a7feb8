/*
 * Mirrors the device address book and a server-side friend list into local SQLite tables
 * (fdr_contacts, fdr_contacts_phone, fdr_friends) and keeps them in step. Contact imports read
 * ContactsContract, normalise numbers and upsert rows inside one transaction. They then hand the
 * collected numbers to the server in chunks, whose replies are handled on a dedicated handler
 * thread and merged by serverToFriendsDb. Friend actions (add, delete, block, favourite) call the
 * server synchronously through SesManager and update the same tables, and checkServerChangedAsync
 * applies server-side change lists. Changes are announced through notifyFriendsDbChanged, which
 * posts callbacks onto each registered listener's Activity UI thread.
 */
package com.miritor.friends.etc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import com.miritor.FdrApplication;
import com.miritor.cmn.CmnCode;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrOption;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.Keys;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsManager {
    private static final String THIS_FILE = "ContactsManager";
    /**
     * Handler on handlerThread's looper. It is created by startWorker and nulled by stopWorker,
     * and ServerTask attaches it to each 1041 upload, whose 1042 replies WorkerHandler processes
     * off the UI thread.
     */
    public static WorkerHandler contactsHandler;
    private static HandlerThread handlerThread;
    /**
     * Guards startWorker and stopWorker: both synchronize on this one object and flip its bool, so
     * repeated starts or repeated stops are no-ops until the opposite call has run.
     */
    private static FdrManager.BooleanLock started = new FdrManager.BooleanLock(false);

    /**
     * Set to true by addFriend after a server-confirmed add; nothing in this class sets it back to
     * false.
     */
    public static boolean existIsNew = false;
    /**
     * Set to true by notifyContactsChanged; nothing in this class sets it back to false.
     */
    public static boolean contactsChangedInStop = false;

    /**
     * Columns read from ContactsContract.Contacts; readers look them up with getColumnIndex, so
     * their order here is not relied on.
     */
    static final String[] CONTACTS_PROJECTION = {
        ContactsContract.Contacts._ID, // 0
        ContactsContract.Contacts.DISPLAY_NAME, // 1
        ContactsContract.Contacts.HAS_PHONE_NUMBER, // 2
        ContactsContract.Contacts.IN_VISIBLE_GROUP, // 3
    };
    /**
     * Single-column projection: allContactsToFriendsDb reads the version with getInt(0), so
     * VERSION must stay the first column.
     */
    static final String[] RAW_CONTACTS_PROJECTION = { //
        ContactsContract.RawContacts.VERSION, // 0
    };

    /**
     * Per-number columns; the number is normalised with FdrUtil.onlyNumber before use, while type
     * and label are copied into fdr_contacts_phone unchanged.
     */
    static final String[] PHONE_PROJECTION = {
        ContactsContract.CommonDataKinds.Phone.NUMBER, // 0
        ContactsContract.CommonDataKinds.Phone.TYPE, // 1
        ContactsContract.CommonDataKinds.Phone.LABEL, // 2
    };

    /**
     * Lazily creates the worker thread and its handler under the started lock. Each piece is built
     * only when null, so a call after stopWorker builds fresh ones, while a second call during a
     * run does nothing.
     */
    public static void startWorker(Context context) {
        synchronized (started) {
            if (!started.bool) {
                // 서버 모듈 비동기핸들러 객체 생성
                if (handlerThread == null) {
                    handlerThread = new HandlerThread("UAStateAsyncWorker");
                    handlerThread.start();
                }

                if (contactsHandler == null) {
                    contactsHandler = new WorkerHandler(handlerThread.getLooper());
                }

                started.bool = true;
            }
        }
    }

    public static void stopWorker() {
        synchronized (started) {
            if (started.bool) {
                // Stops the thread through the common helper, then drops both references so the
                // next startWorker builds new ones instead of reusing these.
                CmnCode.Threading.stopHandlerThread(handlerThread, true);
                handlerThread = null;
                contactsHandler = null;
                started.bool = false;
            }

        }
    }

    /**
     * Full resync. It shows the progress popup, then on a background thread optionally wipes the
     * friend tables, re-imports every device contact, runs the two-step server refresh in
     * prepareSendNumber, stamps LastSyncTime and finally uploads the collected numbers in chunks.
     * The writable database is fetched on the calling thread and passed in through execute. The
     * popup is dismissed in onPostExecute.
     */
    public static void rebuildFriendsDbAsync(boolean clear) {
        new AsyncTask<Object, Void, Void>() {
            boolean confirm = false;

            @Override
            protected void onPreExecute() {
                // AsyncTask runs onPreExecute before doInBackground, so confirm is already true
                // when the import step checks it, and that step runs on every call.
                confirm = true;

                FdrManager.showProgressPopup();
            }

            @Override
            protected Void doInBackground(Object... params) {
                boolean clear = (Boolean) params[0];
                SQLiteDatabase db = (SQLiteDatabase) params[1];

                List<String> mobileNumberList = null;

                if (clear) {
                    long start = System.currentTimeMillis();

                    // The one-argument overload keeps flag-2 rows of fdr_friends and backs up
                    // favourite and blocked contact ids, so the import below can restore them.
                    clearFriends(db);

                    long end = System.currentTimeMillis();
                    FdrUtil.log(THIS_FILE + ".rebuildFriendsDbAsync: ContactsManager.clearFriends()=" + (end - start));
                }

                if (confirm) {
                    long start = System.currentTimeMillis();

                    mobileNumberList = allContactsToFriendsDb(db);

                    long end = System.currentTimeMillis();
                    FdrUtil.log(THIS_FILE + ".rebuildFriendsDbAsync: allContactsToFriendsDb()=" + (end - start) + ", size="
                            + mobileNumberList.size());
                }

                long start = System.currentTimeMillis();

                // Runs after the import and before the upload; it blocks this background thread on
                // two synchronous server round trips.
                prepareSendNumber(db);

                long end = System.currentTimeMillis();
                FdrUtil.log(THIS_FILE + ".rebuildFriendsDbAsync: prepareSendNumber()=" + (end - start));

                // 마지막 서버 싱크시간 설정
                FdrConfig.setValue(db, FdrConfig.ConfigKey.LastSyncTime, String.valueOf(System.currentTimeMillis()));

                start = System.currentTimeMillis();

                // Each chunk is dispatched as its own ServerTask and the replies are merged later
                // by WorkerHandler, so this step returns before the server has answered.
                sendNumbersToServer(mobileNumberList);

                end = System.currentTimeMillis();
                FdrUtil.log(THIS_FILE + ".rebuildFriendsDbAsync: sendNumbersToServer()=" + (end - start));

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                FdrManager.dismissProgressPopup();
            }

            @Override
            protected void onPostExecute(Void result) {
                FdrManager.dismissProgressPopup();
            }
        }.execute(clear, FdrApplication.getWritableDatabase());
    }

    // 전체주소록 동기화
    private static List<String> allContactsToFriendsDb(SQLiteDatabase db) {
        // Copies every device contact that has a phone number into fdr_contacts, and each of its
        // numbers into fdr_contacts_phone. It upserts by contact_id and by contact_id plus number,
        // all in one transaction. Returns each distinct normalised number in first-seen order.
        // Rows are only inserted or updated here, so stale rows disappear only when clearFriends
        // ran first. On SQLiteException the transaction rolls back, but the numbers gathered so
        // far are still returned.
        List<String> phoneNumberList = new ArrayList<String>();

        Context context = FdrManager.getAppContext();
        ContentResolver cr = context.getContentResolver();
        // Shared argument arrays: slot 0 of args is rewritten with the current contact id before
        // each query that uses it, while args1 and args2 serve the null-number and
        // contact-plus-number phone lookups.
        String[] args = FdrUtil.formatQueryArg(null);
        String[] args1 = new String[1];
        String[] args2 = new String[2];

        Cursor cursor = null;
        Cursor vCursor = null;
        Cursor cursor2 = null;

        ContentValues cv = new ContentValues();

        boolean debugContactsDetail = FdrOption.isDebugContactsDetail();
        try {
            // A single transaction spans all contacts, so a failure part-way through rolls back
            // every write of this import.
            db.beginTransaction();

            // 단말 주소록으로부터 친구 DB로 데이터를 이전
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null, null);
            {
                // Cursor Field Index
                int _idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int displayNameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int hasPhoneNumberIdx = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                int inVisibleGroupIdx = cursor.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP);

                while (cursor.moveToNext()) {

                    if (debugContactsDetail) {
                        FdrUtil.log(FdrUtil.toString(cursor));
                    }

                    int contactId = cursor.getInt(_idIdx);
                    String displayName = cursor.getString(displayNameIdx);
                    // Contacts with no phone number are skipped entirely: they get no fdr_contacts
                    // row and no version lookup.
                    boolean bHasPhoneNumber = FdrUtil.isIntToTf(cursor.getInt(hasPhoneNumberIdx));
                    FdrUtil.isIntToTf(cursor.getInt(inVisibleGroupIdx));
                    int version = 0;
                    if (bHasPhoneNumber) {
                        // Raw Contact 테이블에서 버전 가져오기
                        args[0] = String.valueOf(contactId);
                        vCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
                                ContactsContract.RawContacts.CONTACT_ID + " = ?", args, null);
                        {

                            // Only the first raw contact's VERSION is taken; when several raw
                            // contacts share one contact id, the rest are not read.
                            if (vCursor.moveToNext()) {
                                version = vCursor.getInt(0);
                            }
                        }
                        vCursor.close();

                        // cv is reused across rows, so it is cleared first; contact_id is added
                        // only in the insert branch because the update selects the row by it.
                        cv.clear();
                        cv.put("display_name", displayName);
                        cv.put("version", version);
                        // Count-then-write upsert keyed on contact_id: a contact 42 that is
                        // already stored gets its name and version overwritten, while a new
                        // contact 43 is inserted.
                        int rc = FdrUtil.getRowCount(db, "fdr_contacts", "contact_id = ?", args);
                        if (rc > 0) {
                            db.update("fdr_contacts", cv, "contact_id = ?", args);
                        } else {
                            cv.put("contact_id", contactId);
                            db.insert("fdr_contacts", null, cv);
                        }

                        // 전화번호부를 가져온다.
                        cursor2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            args, null);
                        int numberIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int typeIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        int labelIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                        while (cursor2.moveToNext()) {

                            if (debugContactsDetail) {
                                FdrUtil.log(FdrUtil.toString(cursor2));
                            }

                            String number = cursor2.getString(numberIdx);
                            // The stored, compared and uploaded value is this normalised one; the
                            // code below also handles a null result.
                            number = FdrUtil.onlyNumber(number);
                            int type = cursor2.getInt(typeIdx);
                            String label = cursor2.getString(labelIdx);

                            cv.clear();
                            cv.put("type", type);
                            cv.put("label", label);
                            int rc2;
                            // SQL "= ?" never matches NULL, so a null number needs its own "is
                            // null" predicate and its own one-slot argument array.
                            if (number != null) {
                                args2[0] = String.valueOf(contactId);
                                args2[1] = number;
                                rc2 = FdrUtil.getRowCount(db, "fdr_contacts_phone", "contact_id = ? and number = ?", args2);
                            } else {
                                args1[0] = String.valueOf(contactId);
                                rc2 = FdrUtil.getRowCount(db, "fdr_contacts_phone", "contact_id = ? and number is null", args1);
                            }
                            if (rc2 > 0) {
                                if (number != null) {
                                    db.update("fdr_contacts_phone", cv, "contact_id = ? and number = ?", args2);
                                } else {
                                    db.update("fdr_contacts_phone", cv, "contact_id = ? and number is null", args1);
                                }
                            } else {
                                cv.put("contact_id", contactId);
                                // An empty number is left out of the insert, so the column stays
                                // NULL.
                                if (!FdrUtil.isNullOrEmpty(number)) {
                                    cv.put("number", number);
                                }
                                db.insert("fdr_contacts_phone", null, cv);
                            }

                            // The linear contains keeps the list distinct, so a number shared by
                            // two contacts is uploaded once.
                            if (!phoneNumberList.contains(number)) {
                                phoneNumberList.add(number);
                            }
                        }

                        FdrUtil.closeDb(cursor2);
                    }
                }
            }

            FdrUtil.closeDb(cursor);

            // After the import, favourite and block marks are restored from fdr_favorite and
            // fdr_block, which clearFriends fills from the old rows before deleting them. Without
            // this step a clear-and-rebuild would lose both marks.
            cv.clear();
            cv.put("is_favor", 1);
            db.update("fdr_contacts", cv, "contact_id in (select contact_id from fdr_favorite)",
                null);

            cv.clear();
            cv.put("is_block", 1);
            db.update("fdr_contacts", cv, "contact_id in (select contact_id from fdr_block)",
                null);

            db.setTransactionSuccessful();
        } catch (SQLiteException sqlite) {
            FdrUtil.log(sqlite);
        } finally {
            FdrUtil.closeDb(cursor);
            FdrUtil.closeDb(vCursor);
            FdrUtil.closeDb(cursor2);

            if (db != null) {
                try {
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise every change above is rolled back.
                    db.endTransaction();
                } catch (Exception e) {
                    FdrUtil.log(e);
                }
            }
        }

        if (debugContactsDetail) {
            FdrUtil.log("phoneNumberList=" + phoneNumberList);
        }

        return phoneNumberList;
    }

    /**
     * Makes two synchronous server round trips. The first is a 1031 request carrying an empty NL
     * list. Only when its 1032 reply has RT 0 does a 1071 request follow, and the FL array of its
     * 1072 reply is merged into fdr_friends by serverToFriendsDb. Listeners are notified only if
     * that merge changed something. Failures are logged and not reported to the caller, so the
     * rebuild continues either way.
     */
    private static void prepareSendNumber(SQLiteDatabase db) {
        // 전체번호 전송을 서버에 요청함.
        List<String> empty = new ArrayList<String>();

        boolean success = false;
        String errmsg = null;
        SesData d1031 = new SesData(1031);
        d1031.putBodyArray("NL", empty);
        d1031.setTimeoutMsec(FriendsConst.FRIENDS_REGISTER_TIMEOUT_MSEC);
        // sendWithWait blocks this thread until the reply or the timeout; a null return is handled
        // as failure.
        SesData d1032 = SesManager.sendWithWait(d1031);
        if (d1032 != null) {
            int rt = d1032.getRT();
            if (rt == 0) {
                success = true;
            } else {
                errmsg = "rt=" + rt;
            }
        } else {
            errmsg = "d1032=null";
        }

        if (!success) {
            FdrUtil.log(THIS_FILE + ".sendNumbersToServer: success-1==false [" + errmsg + "]");
        } else {
            // 친구정보를 전달받음
            success = false;
            SesData d1071 = new SesData(1071);
            d1071.setTimeoutMsec(FriendsConst.FRIENDS_REGISTER_TIMEOUT_MSEC);
            SesData d1072 = SesManager.sendWithWait(d1071);
            if (d1072 != null) {
                // 서버로 부터 내려온 친구정보 DB에 추가
                if (serverToFriendsDb(d1072.getBodyArray("FL"), false, db)) {
                    // 친구들이 추가되었으니 UI에게 알림
                    notifyFriendsDbChanged(THIS_FILE + ".sendNumbersToServer");
                }

                success = true;
            } else {
                errmsg = "d1072=null";
            }

            if (!success) {
                FdrUtil.log(THIS_FILE + ".sendNumbersToServer: success-2==false [" + errmsg + "]");
            }
        }
    }

    /**
     * Splits the list into consecutive sublists of getServerTaskSize() numbers and fires one
     * ServerTask per sublist. Example with 250 numbers and size 100: [0,100), [100,200), then the
     * bound 300 exceeds 250, is clipped to 250 and marked last, and [200,250) ends the loop. With
     * exactly 200 numbers the second pass is not last, so a third pass sends the empty sublist
     * [200,200).
     */
    private static void sendNumbersToServer(List<String> mobileNumberList) {
        if (mobileNumberList == null || mobileNumberList.size() == 0) {
            FdrUtil.logw(THIS_FILE + ".sendNumberToServer: mobileNumberList is null or empty.");
            return;
        }

        int taskSize = getServerTaskSize();

        int listSize = mobileNumberList.size();
        int posIdx = 0;
        while (true) {
            int boundIdx = posIdx + taskSize;
            boolean last = false;
            if (boundIdx > listSize) {
                boundIdx = listSize;
                last = true;
            }
            // subList returns views backed by mobileNumberList that the tasks read later on other
            // threads, so the source list must not be structurally changed after this call.
            List<String> numberList = mobileNumberList.subList(posIdx, boundIdx);

            ServerTask stask = new ServerTask();
            stask.execute(numberList);

            if (last) {
                break;
            }
            posIdx = boundIdx;
        }
    }

    /**
     * The chunk size depends on the connection type at the moment of the call: one constant on
     * Wi-Fi, another otherwise.
     */
    private static int getServerTaskSize() {
        return SesManager.isWifi() ? FriendsConst.SERVER_TASK_SIZE_IN_WIFI : FriendsConst.SERVER_TASK_SIZE_IN_3G;
    }

    /**
     * Merges server friend entries (FI id, FN number, NM, TD, PP, TP, ST) into fdr_friends in one
     * transaction and returns whether any entry was written. Each entry first links its number in
     * fdr_contacts_phone to the friend id; flag is 0 when that matched an address-book number and
     * 1 when it did not. Existing friends are updated and their image cache cleared, and new ones
     * are inserted. A null or empty array returns false without touching the database.
     */
    private static boolean serverToFriendsDb(JSONArray jary, boolean setIsNew, SQLiteDatabase db) {
        FdrUtil.log(THIS_FILE + ".serverToFriendsDb: jary=" + jary);

        boolean changed = false;
        if (jary != null && jary.length() != 0) {
            boolean debugContactsDetail = FdrOption.isDebugContactsDetail();

            ContentValues cv = new ContentValues();
            String[] args = FdrUtil.formatQueryArg(null);
            // The device's own number and nation code are read once per call and drive the two
            // skip rules below.
            String myPhoneNumber = FdrManager.vars.phoneNumber;
            String myNationCode = FdrManager.vars.nationCode;

            Cursor cursor = null;
            try {
                db.beginTransaction();

                int len = jary.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jo = jary.optJSONObject(i);
                    String fdrId = jo.optString("FI", null);
                    // FN defaults to "" rather than null, so the equals and startsWith calls below
                    // never see null.
                    String number = jo.optString("FN", "");
                    String name = jo.optString("NM", null);
                    String today = jo.optString("TD", null);
                    String photoPath = jo.optString("PP", null);
                    String thumbPath = jo.optString("TP", null);
                    String status = jo.optString("ST", null);

                    // With the except-me option on, the server's entry for this device's own
                    // number is dropped before any write.
                    if (FdrOption.isExceptMe() && number.equals(myPhoneNumber)) {
                        continue;
                    }

                    // 서버로부터 친구번호가 내려왔으므로 주소록의 친구번호도 업데이트 해준다.
                    cv.clear();
                    cv.put("fdr_id", fdrId);
                    args[0] = number;
                    // Every phone row holding exactly this number gets the friend id, whichever
                    // contact owns it, and the affected-row count decides the flag.
                    int affectedRows = db.update("fdr_contacts_phone", cv, "number = ?", args);
                    // 주소록에 있는 번호면 0, 없으면 1
                    int flag;
                    if (affectedRows > 0) {
                        flag = 0;
                    } else {
                        flag = 1;
                    }

                    boolean isNew = true;
                    String fdrNumber = null;

                    String query = "select number from fdr_friends where fdr_id = ?";
                    args[0] = fdrId;
                    // A friend row found by fdr_id marks the entry as an update, and its stored
                    // number is kept for the skip test below.
                    cursor = db.rawQuery(query, args);
                    if (cursor.moveToFirst()) {
                        fdrNumber = cursor.getString(0);
                        isNew = false;
                    }
                    cursor.close();

                    // 이미 번호가 있는 친구이고 번호가 내 국가번호로 시작하면 건너뛴다.
                    if (fdrNumber != null && number.startsWith(myNationCode)) {
                        // Example: if myNationCode were "82", an existing friend with a non-null
                        // stored number that arrives with FN "8210..." is skipped, so neither its
                        // profile nor its flag is refreshed. New friends are never skipped here
                        // because fdrNumber stays null for them.
                        FdrUtil.logw(THIS_FILE + ".serverToFriendsDb: skip to friends: fdrNumber=" + fdrNumber + ", number="
                            + number);
                        continue;
                    }

                    cv.clear();
                    // fdr_friends 테이블에서 표시할이름, 오늘한마디, 사진, 썸네일, 상태는 무조건 업데이트 해준다.
                    cv.put("name", name);
                    cv.put("today", today);
                    cv.put("photo_path", photoPath);
                    cv.put("thumb_path", thumbPath);
                    cv.put("status", status);

                    // flag is always rewritten, but number is stored only for flag 0, so an entry
                    // that matched no address-book number keeps the row's existing number on
                    // update and gets NULL on insert.
                    cv.put("flag", flag);
                    if (flag == 0) {
                        cv.put("number", number);
                    }
                    if (isNew) {
                        cv.put("fdr_id", fdrId);
                        if (debugContactsDetail) {
                            FdrUtil.logw(THIS_FILE + ".serverToFriendsDb: insert-cv=" + FdrUtil.toString(cv));
                        }
                        db.insert("fdr_friends", null, cv);
                    } else {
                        args[0] = fdrId;
                        if (debugContactsDetail) {
                            FdrUtil.logw(THIS_FILE + ".serverToFriendsDb: update-cv=" + FdrUtil.toString(cv));
                        }
                        db.update("fdr_friends", cv, "fdr_id = ?", args);
                        // Cached images for this id are dropped after an update because photo_path
                        // and thumb_path may have changed.
                        ImageHelper.clearFdrCache(fdrId);
                    }

                    if (!changed) {
                        changed = true;
                    }
                }

                // The return inside try still runs the finally block, so the transaction is
                // committed before the value reaches the caller. A SQLiteException skips the
                // success mark, so the writes are rolled back.
                db.setTransactionSuccessful();

                return changed;
            } catch (SQLiteException sqlite) {
                FdrUtil.log(sqlite);
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        FdrUtil.log(e);
                    }
                }
                FdrUtil.closeDb(cursor);
            }
        }

        return changed;
    }

    // 한글/영문/숫자/기타(특수문자 및 외국어 문자) 순서로 정렬하는 Order By구문 작성하는 메서드
    public static String getOrderByClause(String field) {
        // Builds an ORDER BY that ranks rows by the first character of field: 1 for characters
        // from 'ㄱ' to '힣' under SQLite's binary comparison, 2 for ASCII letters, 3 for digits, and
        // 4 for anything else, including NULL. Within each rank rows are ordered with COLLATE
        // LOCALIZED. Example: 홍길동, Bob, 3rd and #tag sort in that order, although '#' and '3'
        // precede 'B' by code point. field is spliced into the SQL unquoted, so it must be a
        // column name or expression.
        StringBuilder sb = new StringBuilder();
        sb.append(" ORDER BY ");
        sb.append("   ( ");
        sb.append("   CASE ");
        sb.append("     WHEN substr(").append(field).append(", 1, 1) BETWEEN 'ㄱ' AND '힣' THEN 1 ");
        sb.append("     WHEN substr(").append(field).append(", 1, 1) BETWEEN 'A' AND 'Z' THEN 2 ");
        sb.append("     WHEN substr(").append(field).append(", 1, 1) BETWEEN 'a' AND 'z' THEN 2 ");
        sb.append("     WHEN substr(").append(field).append(", 1, 1) BETWEEN '0' AND '9' THEN 3 ");
        sb.append("     ELSE 4 ");
        sb.append("   END ");
        sb.append("   ) ASC ");
        sb.append("   , ").append(field).append(" COLLATE LOCALIZED ASC ");
        return sb.toString();
    }

    /**
     * Registered friend-table listeners. The list itself is the lock for register, unregister and
     * notify, so notify never iterates while another thread is changing it.
     */
    private static List<OnFriendsDbChangeListener> onFriendsDbChangeListenerList = new ArrayList<OnFriendsDbChangeListener>();

    /**
     * Registering a listener that is already present is ignored, so each listener is called at
     * most once per notification.
     */
    public static void registerOnFriendsDbChangeListener(OnFriendsDbChangeListener listener) {
        synchronized (onFriendsDbChangeListenerList) {
            if (!onFriendsDbChangeListenerList.contains(listener)) {
                onFriendsDbChangeListenerList.add(listener);
            }
        }
    }

    public static void unregisterFriendsDbChangeListener(OnFriendsDbChangeListener listener) {
        synchronized (onFriendsDbChangeListenerList) {
            onFriendsDbChangeListenerList.remove(listener);
        }
    }

    // FdrFriendsDB에 변경이 있을 경우 리스너 객체에게 알림.
    public static void notifyFriendsDbChanged(String where) {
        // Callable from any thread. Each listener's onFriendsDbChange is queued on the UI thread
        // of the Activity it supplies, in registration order, so when called off that thread the
        // callbacks run after this method returns. getActivityToRun must therefore return a live
        // Activity. where only feeds the log line.
        FdrUtil.log("notifyFriendsDbChanged: where=" + where);

        synchronized (onFriendsDbChangeListenerList) {
            for (final OnFriendsDbChangeListener listener : onFriendsDbChangeListenerList) {
                listener.getActivityToRun().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFriendsDbChange();
                    }
                });
            }
        }
    }

    private static List<OnContactsChangeListener> onContactsChangeListenerList = new ArrayList<OnContactsChangeListener>();

    public static void registerOnContactsChangeListener(OnContactsChangeListener listener) {
        synchronized (onContactsChangeListenerList) {
            if (!onContactsChangeListenerList.contains(listener)) {
                onContactsChangeListenerList.add(listener);
            }
        }
    }

    public static void unregisterContactsChangeListener(OnContactsChangeListener listener) {
        synchronized (onContactsChangeListenerList) {
            onContactsChangeListenerList.remove(listener);
        }
    }

    public static void notifyContactsChanged(String where) {
        FdrUtil.log("notifyContactsChanged: where=" + where);

        synchronized (onContactsChangeListenerList) {
            // Same dispatch as notifyFriendsDbChanged, except that contactsChangedInStop is raised
            // first and stays set after the listeners have run.
            if (!contactsChangedInStop) {
                contactsChangedInStop = true;
            }
            FdrUtil.logw(THIS_FILE + ".contactsChangedInStop=" + contactsChangedInStop);
            for (final OnContactsChangeListener listener : onContactsChangeListenerList) {
                listener.getActivityToRun().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onContactsChange();
                    }
                });
            }
        }
    }

    /**
     * Empties the address-book tables and friend rows in one transaction. Before deleting, it
     * replaces fdr_favorite and fdr_block with the contact ids currently marked is_favor or
     * is_block, which allContactsToFriendsDb reads back, and clears cached images for the rows
     * about to go. There is no catch block: an exception rolls back and propagates. Listeners are
     * notified from finally whether or not the clear succeeded.
     */
    public static void clearFriends(SQLiteDatabase db, boolean remainFlag2) {
        FdrUtil.log(THIS_FILE + ".clearFriends()");
        Cursor cursor = null;
        try {
            db.beginTransaction();

            // fdr_contacts 테이블에서 is_favor, is_block 값이 설정된 contact_id를 보관 테이블에 insert해주는 쿼리문.
            db.execSQL("delete from fdr_favorite");
            db.execSQL("delete from fdr_block");
            db.execSQL("insert into fdr_favorite select contact_id from fdr_contacts where is_favor = 1");
            db.execSQL("insert into fdr_block select contact_id from fdr_contacts where is_block = 1");

            // contacts db를 삭제하기 이전에 이미지 캐시를 삭제한다.
            cursor = db.rawQuery("select contact_id from fdr_contacts", null);
            // Cache entries are keyed by ids that vanish with the rows, so they are cleared while
            // the ids can still be read.
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);

                ImageHelper.clearContactCache(contactId);
            }
            cursor.close();

            db.delete("fdr_contacts", null, null);
            db.delete("fdr_contacts_phone", null, null);

            // 친구를 삭제하기 이전에 이미지 캐시를 삭제한다.
            cursor = db.rawQuery("select fdr_id from fdr_friends where flag in (0, 1)", null);
            while (cursor.moveToNext()) {
                String fdrId = cursor.getString(0);

                ImageHelper.clearFdrCache(fdrId);
            }
            cursor.close();

            String whereClause = null;
            // Example: with rows of flags 0, 1, 2 and 3, remainFlag2 true deletes the flag 0 and 1
            // rows and keeps the others, while a null whereClause deletes every row.
            if (remainFlag2) {
                whereClause = "flag in (0, 1)";
            }
            db.delete("fdr_friends", whereClause, null);

            db.setTransactionSuccessful();
        } finally {
            FdrUtil.closeDb(cursor);
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    FdrUtil.log(e);
                }
            }

            notifyFriendsDbChanged(THIS_FILE + ".clearFriends");
        }
    }

    /**
     * Overload used by the full rebuild; it keeps friend rows whose flag is outside 0 and 1.
     */
    private static void clearFriends(SQLiteDatabase db) {
        clearFriends(db, true);
    }

    /**
     * Returns true as soon as fdr_contacts or fdr_friends has at least one row. Contacts are
     * checked first, so the second count is skipped when contacts exist; false comes only when
     * both tables are empty.
     */
    public static boolean hasContactFriend(SQLiteDatabase rDb) {
        int ret = 0;
        Cursor cursor = null;
        try {
            String query = "select count(*) from fdr_contacts";
            cursor = rDb.rawQuery(query, null);
            if (cursor.moveToNext()) {
                ret = cursor.getInt(0);
            }
            cursor.close();

            if (ret > 0) {
                return true;
            }

            query = "select count(*) from fdr_friends";
            cursor = rDb.rawQuery(query, null);
            if (cursor.moveToNext()) {
                ret = cursor.getInt(0);
            }
            cursor.close();

            if (ret > 0) {
                return true;
            }

        } finally {
            FdrUtil.closeDb(cursor);
        }

        return false;
    }

    /**
     * Pairs a device contact id with a server friend id; either may be absent (contact id 0 or
     * less, friend id null or empty). toString gives contactId#fdrId, such as 42#abc or 42#, and
     * parseIdPair reads that form back, so the string can serve as a key. The hash is computed
     * once from toString in the constructor, so the package-visible fields must not change
     * afterwards or the hash would stop matching equals.
     */
    public static class IdPair implements Serializable {
        private static final long serialVersionUID = 2704422661072686103L;

        long contactId = 0;
        String fdrId = null;
        private int hashcode;

        public IdPair(long contactId, String fdrId) {
            this.contactId = contactId;
            this.fdrId = fdrId;
            hashcode = toString().hashCode();
        }

        /**
         * Ids of 0 or less count as absent; parseIdPair yields 0 when the leading part is not a
         * number.
         */
        public boolean hasContactId() {
            return contactId > 0;
        }

        public boolean hasFdrId() {
            return !FdrUtil.isNullOrEmpty(fdrId);
        }

        public long contactId() {
            return contactId;
        }

        public String fdrId() {
            return fdrId;
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(contactId)).append("#").append(fdrId != null ? fdrId : "").toString();
        }

        @Override
        public boolean equals(Object other) {
            // Equal when the contact ids match and the friend ids are both null or equal strings.
            // An empty id and a null id are not equal, though both print as 42# and so share a
            // hash code.
            if (other == this) {
                return true;
            } else if (other instanceof IdPair) {
                IdPair ip = (IdPair) other;
                if (contactId != ip.contactId) {
                    return false;
                }

                if (fdrId == ip.fdrId) {
                    return true;
                }

                if (fdrId != null) {
                    return fdrId.equals(ip.fdrId);
                }

                return false;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hashcode;
        }

        /**
         * Inverse of toString: "42#abc" gives (42, "abc"), "42#" splits into one element because
         * split drops trailing empty strings and gives (42, null), and "x#abc" gives (0, "abc")
         * because the failed number parse is ignored. Parts after a second '#' are not kept. Null
         * or empty input returns null.
         */
        public static IdPair parseIdPair(String key) {
            if (!FdrUtil.isNullOrEmpty(key)) {
                long contactId = 0;
                String fdrId = null;
                String[] array = key.split("#");
                if (array.length > 0) {
                    try {
                        contactId = Long.parseLong(array[0]);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (array.length > 1) {
                    fdrId = array[1];
                }
                return new IdPair(contactId, fdrId);
            }

            return null;
        }
    }

    public interface OnListenerActivity {
        // 리스너에게 Activity객체를 제공해 주는 메서드
        public Activity getActivityToRun();
    }

    /**
     * Notified through notifyFriendsDbChanged, on the UI thread of getActivityToRun(), after the
     * friend tables change.
     */
    public interface OnFriendsDbChangeListener extends OnListenerActivity {
        public void onFriendsDbChange();
    }

    /**
     * Notified through notifyContactsChanged, on the UI thread of the Activity the listener
     * supplies.
     */
    public interface OnContactsChangeListener extends OnListenerActivity {
        public void onContactsChange();
    }

    /**
     * Receives the add flag that was passed to favoriteContactAsync once that task has finished.
     */
    public interface IOnFavoriteListener extends OnListenerActivity {
        public void onFavorite(boolean favorite);
    }

    /**
     * Reads the stored confirm state from the default preferences and returns the NONE constant
     * when nothing has been saved yet.
     */
    public static int getConfirmStateContactSync() {
        SharedPreferences pref = FdrManager.getDefaultSharedPref();

        return pref.getInt(Keys.CONFIRM_STATE_CONTACTS_SYNC, FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_NONE);
    }

    /**
     * Writes with commit, which blocks until the value is persisted, and returns the given state
     * so callers can store and assign in one step.
     */
    public static int setConfirmStateContactSync(int state) {
        SharedPreferences pref = FdrManager.getDefaultSharedPref();

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(Keys.CONFIRM_STATE_CONTACTS_SYNC, state);
        editor.commit();

        return state;
    }

    /**
     * Synchronous 1141 lookup with TP "F" that blocks the calling thread for up to 20 seconds. A
     * reply yields error 0 and a map holding FI, NM, TD, PP and TP; there is no FN or ST, so
     * callers such as insertUnknownFriend see null for both. No reply yields a null map and
     * Errors.SES_TIMEOUT, which also makes hasFdrId false.
     */
    public static FriendInfor getFriendInfoFromServerByFdrId(String fdrId) {
        SesData d1141 = new SesData(1141);
        d1141.putBodyVal("TP", "F");
        d1141.putBodyVal("ID", fdrId);
        d1141.setTimeoutMsec(20000L);
        SesData d1142 = SesManager.sendWithWait(d1141);
        FriendInfor infor;
        if (d1142 != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("FI", d1142.getBodyString("FI"));
            map.put("NM", d1142.getBodyString("NM"));
            map.put("TD", d1142.getBodyString("TD"));
            map.put("PP", d1142.getBodyString("PP"));
            map.put("TP", d1142.getBodyString("TP"));

            infor = new FriendInfor(map, 0);
        } else {
            infor = new FriendInfor(null, Errors.SES_TIMEOUT);
        }

        return infor;
    }

    /**
     * Uses the same 1141 request and result mapping as the friend-id lookup, but sends TP "A" with
     * the user id as ID.
     */
    public static FriendInfor getFriendInfoFromServerByUserId(String userId) {
        SesData d1141 = new SesData(1141);
        d1141.putBodyVal("TP", "A");
        d1141.putBodyVal("ID", userId);
        d1141.setTimeoutMsec(20000L);
        SesData d1142 = SesManager.sendWithWait(d1141);
        FriendInfor infor;
        if (d1142 != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("FI", d1142.getBodyString("FI"));
            map.put("NM", d1142.getBodyString("NM"));
            map.put("TD", d1142.getBodyString("TD"));
            map.put("PP", d1142.getBodyString("PP"));
            map.put("TP", d1142.getBodyString("TP"));

            infor = new FriendInfor(map, 0);
        } else {
            infor = new FriendInfor(null, Errors.SES_TIMEOUT);
        }

        return infor;
    }

    /**
     * Asks the server about one number with a synchronous 1041 request. With RT 0 and a non-empty
     * FL, the first entry's seven fields fill the map, and a 1161 message carrying its friend id
     * is sent without waiting; deleteFriend sends the same message type. The reply's RT becomes
     * the error code, so a non-zero RT gives a null map, and RT 0 with an empty FL gives a null
     * map with error 0. No reply gives SES_TIMEOUT.
     */
    public static FriendInfor getFriendInfoFromServerByNumber(String number) {
        SesData d1041 = new SesData(1041);
        String[] numbers = { number };
        d1041.putBodyArray("NL", numbers);
        d1041.setTimeoutMsec(20000L);
        SesData d1042 = SesManager.sendWithWait(d1041);
        FriendInfor infor;
        if (d1042 != null) {
            Map<String, String> map = null;
            int rt = d1042.getRT();
            if (rt == 0) {
                JSONArray fl = d1042.getBodyArray("FL");
                if (fl.length() > 0) {
                    JSONObject jo = fl.optJSONObject(0);
                    map = new HashMap<String, String>();
                    String fdrId = jo.optString("FI", null);
                    map.put("FI", fdrId);
                    map.put("FN", jo.optString("FN", null));
                    map.put("NM", jo.optString("NM", null));
                    map.put("TD", jo.optString("TD", null));
                    map.put("PP", jo.optString("PP", null));
                    map.put("TP", jo.optString("TP", null));
                    map.put("ST", jo.optString("ST", null));

                    SesData d1161 = new SesData(1161);
                    d1161.putBodyVal("FI", fdrId);
                    SesManager.send(d1161);
                }
            }

            infor = new FriendInfor(map, rt);
        } else {
            infor = new FriendInfor(null, Errors.SES_TIMEOUT);
        }

        return infor;
    }

    /**
     * Returns null without querying for ids of 0 or less; otherwise returns the first matching row
     * of vw_fdr_contacts_list, or null when nothing matches.
     */
    public static FdrContactFriend getContactFromDbByContactId(long contactId, SQLiteDatabase db) {
        if (contactId <= 0) {
            return null;
        }

        FdrContactFriend friend = null;

        String sql = "select * from vw_fdr_contacts_list where contact_id=?";
        String[] args = FdrUtil.formatQueryArg(String.valueOf(contactId));
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor.moveToNext()) {
                friend = new FdrContactFriend().initByCursor(cursor);
            }
            cursor.close();
        } finally {
            FdrUtil.closeDb(cursor);
        }

        return friend;
    }

    /**
     * Returns null, not an empty list, when fdrId is null or no row matches, so callers test for
     * null. Otherwise it returns one FdrContactFriend per view row, in query order.
     */
    public static List<FdrContactFriend> getContactsFromDbByFdrId(String fdrId, SQLiteDatabase rDb) {
        if (fdrId == null) {
            return null;
        }

        String sql = "select * from vw_fdr_contacts_list where fdr_id=?";
        String[] args = FdrUtil.formatQueryArg(fdrId);
        List<FdrContactFriend> contactList = null;
        Cursor cursor = rDb.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            if (contactList == null) {
                contactList = new ArrayList<FdrContactFriend>();
            }
            FdrContactFriend friend = new FdrContactFriend().initByCursor(cursor);
            contactList.add(friend);
        }
        cursor.close();
        return contactList;
    }

    /**
     * Takes the first row from getContactsFromDbByFdrId, or null when there is none.
     */
    public static FdrContactFriend getOneContactFromDbByFdrId(String fdrId, SQLiteDatabase rDb) {
        List<FdrContactFriend> list = getContactsFromDbByFdrId(fdrId, rDb);

        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Looks the view up by call_id, which the updateBy300x methods write into fdr_friends; it
     * opens the writable database itself rather than taking one as a parameter.
     */
    public static FdrContactFriend getContactFromDbByCallId(String callId) {
        if (callId == null) {
            return null;
        }

        FdrContactFriend friend = null;

        String sql = "select * from vw_fdr_contacts_list where call_id=?";
        String[] args = FdrUtil.formatQueryArg(callId);
        Cursor cursor = null;
        try {
            SQLiteDatabase rDb = FdrApplication.getWritableDatabase();
            cursor = rDb.rawQuery(sql, args);
            if (cursor.moveToNext()) {
                friend = new FdrContactFriend().initByCursor(cursor);
            }
            cursor.close();
        } finally {
            FdrUtil.closeDb(cursor);
        }

        return friend;
    }

    /**
     * Matches the number as exact text, first against fdr_contacts_phone, where numbers are stored
     * after FdrUtil.onlyNumber. Only when that yields no id does it try fdr_friends.number, so a
     * phone row whose fdr_id is NULL also leads to the second query. Returns null for a null
     * number or when neither table has the number.
     */
    public static String getFdrIdFromDbByNumber(String number, SQLiteDatabase db) {
        if (number == null) {
            return null;
        }

        String fdrId = null;

        String sql = "select fdr_id from fdr_contacts_phone where number=?";
        String[] args = FdrUtil.formatQueryArg(number);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor.moveToNext()) {
                fdrId = cursor.getString(0);
            }
            cursor.close();

            if (fdrId == null) {
                sql = " select fdr_id from fdr_friends where number=? ";
                cursor = db.rawQuery(sql, args);
                if (cursor.moveToNext()) {
                    fdrId = cursor.getString(0);
                }
                cursor.close();
            }
            return fdrId;
        } finally {
            FdrUtil.closeDb(cursor);
        }
    }

    //서버로 부터 3001(Call Receive)를 받으면 해당 callerFdrId의 call_id를 등록하는 코드.
    public static void updateBy3001RecvWhenInCall(String callerFdrId, String callerCallId, String callerName, SQLiteDatabase wDb) {
        // For a 3001 message, makes sure a local record exists for the caller's friend id. If the
        // view has no row, it fetches the profile from the server and inserts it as a flag-2
        // friend. It then stores the caller's call id on the fdr_friends row, where
        // getContactFromDbByCallId can find it. Both ids must be non-empty, or only a log line is
        // written. The server fetch can block for up to 20 seconds, and the part-N log lines time
        // each stage.
        if (!FdrUtil.isNullOrEmpty(callerFdrId) && !FdrUtil.isNullOrEmpty(callerCallId)) {
            long start = System.currentTimeMillis();
            FdrContactFriend cf = ContactsManager.getOneContactFromDbByFdrId(callerFdrId, wDb);
            long end = System.currentTimeMillis();
            FdrUtil.logw(THIS_FILE + ".updateBy3001RecvWhenInCall: part-1=" + (end - start));
            if (cf == null) {
                start = System.currentTimeMillis();
                FriendInfor friendInfo = getFriendInfoFromServerByFdrId(callerFdrId);
                end = System.currentTimeMillis();
                FdrUtil.logw(THIS_FILE + ".updateBy3001RecvWhenInCall: part-2=" + (end - start));

                start = System.currentTimeMillis();
                insertUnknownFriend(friendInfo, wDb);
                end = System.currentTimeMillis();
                FdrUtil.logw(THIS_FILE + ".updateBy3001RecvWhenInCall: part-3=" + (end - start));
            }

            start = System.currentTimeMillis();
            String[] args = FdrUtil.formatQueryArg(callerFdrId);
            ContentValues cv = new ContentValues();
            cv.put("call_id", callerCallId);
            try {
                // When no fdr_friends row exists, for example because the server lookup got no
                // reply, the update touches 0 rows, and that is only logged.
                int rowcnt = wDb.update("fdr_friends", cv, "fdr_id = ?", args);
                FdrUtil.logw(THIS_FILE + ".updateBy3001RecvWhenInCall: rowcnt=" + rowcnt + " (callerFdrId=" + callerFdrId + ", callerCallId=" + callerCallId + ")");
            } catch (Exception e) {
                FdrUtil.log(e);
            }
            end = System.currentTimeMillis();
            FdrUtil.logw(THIS_FILE + ".updateBy3001RecvWhenInCall: part-4=" + (end - start));
        } else {
            FdrUtil.log("updateBy3001RecvWhenInCall: skip: callerFdrId=" + callerFdrId + ", callerCallId=" + callerCallId);
        }
    }

    //서버로 부터 3002(Call Send)를 받으면 해당 calleeFdrId의 call_id를 등록하는 코드.
    public static void updateBy3002RecvWhenToCall(String calleeFdrId, String calleeCallId) {
        // Callee-side counterpart of updateBy3001RecvWhenInCall with the same steps: ensure a
        // friend row exists for calleeFdrId, then store calleeCallId on it. Empty ids skip both
        // steps after the initial log line.
        FdrUtil.log(THIS_FILE + ".updateBy3002RecvWhenToCall: calleeFdrId=" + calleeFdrId + ", calleeCallId=" + calleeCallId);
        if (!FdrUtil.isNullOrEmpty(calleeFdrId) && !FdrUtil.isNullOrEmpty(calleeCallId)) {
            SQLiteDatabase wDb = FdrApplication.getReadableDatabase();
            FdrContactFriend cf = ContactsManager.getOneContactFromDbByFdrId(calleeFdrId, wDb);
            if (cf == null) {
                FriendInfor friendInfo = getFriendInfoFromServerByFdrId(calleeFdrId);
                insertUnknownFriend(friendInfo, wDb);
            }

            String[] args = FdrUtil.formatQueryArg(calleeFdrId);
            ContentValues cv = new ContentValues();
            cv.put("call_id", calleeCallId);
            try {
                int rowcnt = wDb.update("fdr_friends", cv, "fdr_id = ?", args);
                FdrUtil.log(THIS_FILE + ".updateBy3002RecvWhenToCall: rowcnt=" + rowcnt + " (calleeFdrId=" + calleeFdrId + ", calleeCallId=" + calleeCallId + ")");
            } catch (Exception e) {
                FdrUtil.log(e);
            }
        }
    }

    /**
     * Inserts a server-described friend as flag 2, but only when no fdr_friends row with that id
     * exists; an existing row is left untouched. Null fields are left out of the insert. Once the
     * insert has run, FdrApplication.existUnreadRecommandFriends is raised and listeners are
     * notified. Missing info, a missing FI, this device's own number under the except-me option,
     * or an exception (logged) ends without notification.
     */
    public static void insertUnknownFriend(FriendInfor friendInfo, SQLiteDatabase db) {
        if (friendInfo != null && friendInfo.hasFdrId()) {
            String fdrId = friendInfo.get("FI");
            String number = friendInfo.get("FN");
            String name = friendInfo.get("NM");
            String today = friendInfo.get("TD");
            String photoPath = friendInfo.get("PP");
            String thumbPath = friendInfo.get("TP");
            String status = friendInfo.get("ST");

            // number is null here whenever the info came from the friend-id or user-id lookups,
            // since they put no FN in the map, so this check only applies to number-based info.
            if (FdrOption.isExceptMe() && number != null && number.equals(FdrManager.vars.phoneNumber)) {
                return;
            }

            boolean changed = false;
            try {
                String[] args = FdrUtil.formatQueryArg(fdrId);
                int rc = FdrUtil.getRowCount(db, "fdr_friends", "fdr_id = ?", args);
                if (rc > 0) {
                    return;
                }

                ContentValues cv = new ContentValues();
                cv.put("fdr_id", fdrId);
                if (name != null) {
                    cv.put("name", name);
                }
                if (today != null) {
                    cv.put("today", today);
                }
                if (photoPath != null) {
                    cv.put("photo_path", photoPath);
                }
                if (thumbPath != null) {
                    cv.put("thumb_path", thumbPath);
                }
                if (status != null) {
                    cv.put("status", status);
                }

                cv.put("flag", 2);
                db.insert("fdr_friends", null, cv);
                changed = true;

                if (!FdrApplication.existUnreadRecommandFriends) {
                    FdrApplication.existUnreadRecommandFriends = true;
                }
            } catch (Exception e) {
                FdrUtil.logw(e.toString());
            }
            if (changed) {
                notifyFriendsDbChanged(THIS_FILE + ".insertUnknownFriend");
            }
        }
    }

    /**
     * Fetches the profile by friend id and inserts it on a new plain thread, because the fetch
     * waits on the network; nothing is reported back to the caller.
     */
    public static void insertUnknownFriendFromServerByFdrIdAsync(final String fdrId) {
        // 서버에서 정보를 받아오므로 쓰레드에서 처리한다.
        new Thread() {
            @Override
            public void run() {
                FriendInfor friendInfo = getFriendInfoFromServerByFdrId(fdrId);

                SQLiteDatabase db = FdrApplication.getWritableDatabase();

                insertUnknownFriend(friendInfo, db);
            }
        }.start();
    }

    /**
     * Adds a friend through a synchronous 1151 request and returns its RT or an error code. Null
     * info gives Errors.SES_TIMEOUT, info without FI gives Errors.NO_FDR_FRIEND, and this device's
     * own number under the except-me option gives 0 with no request sent. No reply gives
     * SES_TIMEOUT. On RT 0 the local row is written with flag 1 and is_new 1, existIsNew is
     * raised, and listeners are notified.
     */
    public static int addFriend(FriendInfor friendInfo, SQLiteDatabase db) {
        int rt;

        if (friendInfo == null) {
            FdrUtil.logw("addFriend: friendInfo is null.");
            rt = Errors.SES_TIMEOUT;
            return rt;
        }

        if (!friendInfo.hasFdrId()) {
            FdrUtil.logw("addFriend: fdrId is invalid.");
            rt = Errors.NO_FDR_FRIEND;
            return rt;
        }

        String number = friendInfo.get("FN");

        if (FdrOption.isExceptMe() && !FdrUtil.isNullOrEmpty(number) && number.equals(FdrManager.vars.phoneNumber)) {
            return 0;
        }

        String fdrId = friendInfo.get("FI");
        SesData d1151 = new SesData(1151);
        d1151.putBodyVal("FI", fdrId);
        d1151.setTimeoutMsec(20000L);
        SesData d1152 = SesManager.sendWithWait(d1151);
        if (d1152 != null) {
            rt = d1152.getRT();

            if (rt == 0) {
                String name = friendInfo.get("NM");
                String today = friendInfo.get("TD");
                String photoPath = friendInfo.get("PP");
                String thumbPath = friendInfo.get("TP");
                String status = friendInfo.get("ST");

                String[] args = FdrUtil.formatQueryArg(fdrId);
                ContentValues cv = new ContentValues();
                if (number != null) {
                    cv.put("number", number);
                }
                if (name != null) {
                    cv.put("name", name);
                }
                if (today != null) {
                    cv.put("today", today);
                }
                if (photoPath != null) {
                    cv.put("photo_path", photoPath);
                }
                if (thumbPath != null) {
                    cv.put("thumb_path", thumbPath);
                }
                if (status != null) {
                    cv.put("status", status);
                }

                cv.put("flag", 1);
                cv.put("is_new", 1);
                // A flag-2 row for this id is promoted in place; when no such row exists (no row
                // at all, or one with another flag), a fresh row carrying the id is inserted
                // instead.
                int rowcnt = db.update("fdr_friends", cv, "fdr_id = ? and flag = 2", args);
                if (rowcnt == 0) {
                    cv.put("fdr_id", fdrId);
                    db.insert("fdr_friends", null, cv);
                }

                if (!existIsNew) {
                    existIsNew = true;
                }

                notifyFriendsDbChanged(THIS_FILE + ".addFriend");
            }
        } else {
            rt = Errors.SES_TIMEOUT;
        }

        return rt;
    }

    /**
     * Convenience form where only FI is known. number is null, so the except-me check does not
     * apply, and the row gets only fdr_id, flag and is_new, plus whatever an existing flag-2 row
     * already held.
     */
    public static int addFriend(String fdrId, SQLiteDatabase db) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("FI", fdrId);
        FriendInfor friendInfo = new FriendInfor(map, 0);

        int rt = addFriend(friendInfo, db);

        return rt;
    }

    /**
     * Deletes on a background thread behind the progress popup. A pair with a contact id removes
     * that contact locally and from the device address book. Its friend is then removed only if no
     * remaining contact with contact_id > 0 in vw_fdr_contacts_list points at the friend id. A
     * pair with only a friend id removes just the friend. Listeners are notified if anything
     * changed, and the optional delete listener is called after the popup closes.
     */
    public static void deleteContactFriendAsync(IdPair idPair, IOnDeleteListener onDeleteListener) {
        new AsyncTask<Object, Void, Void>() {
            IOnDeleteListener onDeleteListener;

            @Override
            protected void onPreExecute() {
                FdrManager.showProgressPopup();
            }

            @Override
            protected Void doInBackground(Object... params) {
                IdPair idPair = (IdPair) params[0];
                // The listener is kept in a field so onPostExecute, which AsyncTask runs after
                // doInBackground, can reach it.
                onDeleteListener = (IOnDeleteListener) params[1];
                SQLiteDatabase db = (SQLiteDatabase) params[2];

                String[] args = FdrUtil.formatQueryArg(null);

                Context context = FdrManager.getAppContext();

                boolean changed = false;
                if (idPair.hasContactId()) {
                    if (deleteContact(idPair.contactId, db, context)) {
                        if (!changed) {
                            changed = true;
                        }
                    }

                    if (idPair.hasFdrId()) {
                        // 다른 주소록에 연결되어 있지 않으면 친구도 삭제
                        String fdrId = idPair.fdrId;

                        args[0] = fdrId;

                        int cnt = 0;
                        Cursor cursor = null;
                        try {
                            // This count runs after deleteContact, so the contact just removed no
                            // longer counts toward keeping the friend.
                            cursor = db.rawQuery("select count(*) from vw_fdr_contacts_list where contact_id > 0 and fdr_id = ?", args);
                            if (cursor.moveToNext()) {
                                cnt = cursor.getInt(0);
                            }
                            cursor.close();
                        } finally {
                            FdrUtil.closeDb(cursor);
                        }
                        if (cnt == 0) {
                            if (deleteFriend(fdrId, db)) {
                                if (!changed) {
                                    changed = true;
                                }
                            }
                        }
                    }
                } else if (idPair.hasFdrId()) {
                    if (deleteFriend(idPair.fdrId, db)) {
                        if (!changed) {
                            changed = true;
                        }
                    }
                }

                if (changed) {
                    notifyFriendsDbChanged(THIS_FILE + ".deleteContactFriendAsync");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FdrManager.dismissProgressPopup();

                if (onDeleteListener != null) {
                    final IOnDeleteListener flistener = onDeleteListener;

                    // onPostExecute already runs on the main thread; routing through the
                    // listener's Activity still works, because runOnUiThread runs the action at
                    // once when called from its UI thread.
                    onDeleteListener.getActivityToRun().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flistener.onDelete();
                        }
                    });
                }
            }
        }.execute(idPair, onDeleteListener, FdrApplication.getWritableDatabase());
    }

    /**
     * Removes the contact's rows from fdr_contacts and fdr_contacts_phone, then asks the
     * ContentResolver to delete every device raw contact with that contact id. The return value
     * reflects only the local rows: it is true when either local delete removed at least one row,
     * whatever the device deletion did.
     */
    static boolean deleteContact(long contactId, SQLiteDatabase db, Context context) {
        boolean changed = false;
        String[] args = FdrUtil.formatQueryArg(String.valueOf(contactId));
        int rowcnt = 0;
        rowcnt += db.delete("fdr_contacts", "contact_id = ?", args);
        rowcnt += db.delete("fdr_contacts_phone", "contact_id = ?", args);
        if (rowcnt > 0) {
            if (!changed) {
                changed = true;
            }
        }

        // 휴대전화 주소록 단말에서 삭제.
        context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " = ?", args);

        return changed;
    }

    static boolean deleteFriend(String fdrId, SQLiteDatabase db) {
        boolean changed = false;

        // 서버통신
        SesData d1161 = new SesData(1161);
        // Tells the server with a synchronous 1161 request that has a 20-second timeout, and only
        // a reply with RT 0 changes the database. The fdr_friends row is kept but demoted to flag
        // 2, with number cleared and the favourite, block and new marks reset. Returns true when a
        // row was updated. A failed or missing reply is logged and returns false.
        d1161.putBodyVal("FI", fdrId);
        d1161.setTimeoutMsec(20000L);
        SesData d1162 = SesManager.sendWithWait(d1161);
        if (d1162 != null && d1162.getRT() == 0) {
            String[] args = FdrUtil.formatQueryArg(fdrId);
            ContentValues cv = new ContentValues();
            cv.put("flag", 2);
            cv.putNull("number");
            cv.put("is_favor", 0);
            cv.put("is_block", 0);
            cv.put("is_new", 0);
            int rowcnt = db.update("fdr_friends", cv, "fdr_id = ?", args);
            if (rowcnt > 0) {
                if (!changed) {
                    changed = true;
                }
            }
        } else {
            FdrUtil.logw(THIS_FILE + ".deleteFriend: d1162=" + d1162);
        }

        return changed;
    }

    public interface IOnDeleteListener extends OnListenerActivity {
        public void onDelete();
    }

    public interface IOnAddListener extends OnListenerActivity {
        public void onAdd();
    }

    public interface IOnBlockListener extends OnListenerActivity {
        public void onBlock(boolean bBlockFlag);
    }

    /**
     * Blocks (add true, message 2061) or unblocks (add false, message 2071) each pair's friend on
     * the server and mirrors is_block into fdr_friends. When the friend row changed and the pair
     * has a contact id, the mark also goes into fdr_contacts. Pairs without a friend id are
     * skipped, as are pairs whose request fails or returns a non-zero RT. The server calls run one
     * after another while the database transaction is open.
     */
    public static void blockFriendAsync(IdPair[] idPairAry, boolean add, IOnBlockListener onBlockListener) {
        new AsyncTask<Object, Void, Void>() {
            IOnBlockListener onBlockListener;
            boolean add;

            @Override
            protected void onPreExecute() {
                FdrManager.showProgressPopup();
            }

            @Override
            protected Void doInBackground(Object... params) {
                IdPair[] idPairAry = (IdPair[]) params[0];
                add = (boolean) params[1];
                // The listener and add are taken from params before the null check, so a null
                // array still ends with onBlock(add) being called.
                onBlockListener = (IOnBlockListener) params[2];
                SQLiteDatabase db = (SQLiteDatabase) params[3];

                if (idPairAry == null) {
                    return null;
                }

                boolean changed = false;

                int typeInt;
                if (add) {
                    typeInt = 2061;
                } else {
                    typeInt = 2071;
                }

                // The integer form of add is the value stored in is_block, and the same cv serves
                // every update in the loop.
                int isInt = FdrUtil.tfToIsInt(add);

                String[] args = FdrUtil.formatQueryArg(null);
                ContentValues cv = new ContentValues();

                cv.put("is_block", isInt);

                try {
                    db.beginTransaction();

                    for (IdPair idPair : idPairAry) {
                        FdrUtil.log(THIS_FILE + ".blockFriendAsync: idPair=" + idPair + ", isInt=" + isInt);

                        if (idPair.hasFdrId()) {
                            String fdrId = idPair.fdrId;

                            // 서버통신
                            SesData sdata = new SesData(typeInt);
                            sdata.putBodyVal("FI", fdrId);
                            sdata.setTimeoutMsec(20000L);
                            // Each request blocks for up to 20 seconds, so a long array keeps the
                            // popup up for roughly the sum of the round trips.
                            SesData rdata = SesManager.sendWithWait(sdata);
                            if (rdata != null && rdata.getRT() == 0) {
                                // 차단
                                args[0] = fdrId;
                                int rowcnt = db.update("fdr_friends", cv, "fdr_id = ?", args);
                                FdrUtil.log(THIS_FILE + ".blockFriendAsync: rowcnt=" + rowcnt + ", fdrId=" + fdrId);
                                // The contact row is touched only when the friend row existed, so
                                // a pair whose friend id has no local row changes nothing.
                                if (rowcnt > 0) {
                                    if (idPair.hasContactId()) {
                                        // blockContact
                                        args[0] = String.valueOf(idPair.contactId);
                                        db.update("fdr_contacts", cv, "contact_id = ?", args);
                                    }

                                    if (!changed) {
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (SQLiteException sqlite) {
                    FdrUtil.log(sqlite);
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                            FdrUtil.log(e);
                        }
                    }
                }

                if (changed) {
                    notifyFriendsDbChanged(THIS_FILE + ".blockFriendAsync");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FdrManager.dismissProgressPopup();

                if (onBlockListener != null) {
                    final IOnBlockListener flistener = onBlockListener;

                    onBlockListener.getActivityToRun().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flistener.onBlock(add);
                        }
                    });
                }
            }
        }.execute(idPairAry, add, onBlockListener, FdrApplication.getWritableDatabase());
    }

    /**
     * Sets or clears is_favor locally, with no server request: on fdr_friends by friend id, on
     * fdr_contacts by contact id, and on both when the pair has both. The fdr_contacts mark is
     * what clearFriends saves into fdr_favorite and a full rebuild restores. A null array returns
     * early, but as in blockFriendAsync the listener still receives add.
     */
    public static void favoriteContactAsync(IdPair[] idPairAry, boolean add, IOnFavoriteListener onFavoriteListener) {
        new AsyncTask<Object, Void, Void>() {
            IOnFavoriteListener onFavoriteListener;
            boolean add;

            @Override
            protected void onPreExecute() {
                FdrManager.showProgressPopup();
            }

            @Override
            protected Void doInBackground(Object... params) {
                IdPair[] idPairAry = (IdPair[]) params[0];
                add = (boolean) params[1];
                onFavoriteListener = (IOnFavoriteListener) params[2];
                SQLiteDatabase db = (SQLiteDatabase) params[3];

                if (idPairAry == null) {
                    return null;
                }

                boolean changed = false;
                int isInt = FdrUtil.tfToIsInt(add);

                String[] args = FdrUtil.formatQueryArg(null);
                ContentValues cv = new ContentValues();

                cv.put("is_favor", isInt);

                try {
                    db.beginTransaction();

                    for (IdPair idPair : idPairAry) {
                        FdrUtil.log(THIS_FILE + ".favoriteContactAsync: idPair=" + idPair + ", isInt=" + isInt);

                        int rowcnt = 0;
                        if (idPair.hasFdrId()) {
                            args[0] = idPair.fdrId;
                            rowcnt += db.update("fdr_friends", cv, "fdr_id = ?", args);
                            FdrUtil.log(THIS_FILE + ".favoriteContactAsync: rowcnt-1=" + rowcnt + ", idPair.fdrId=" + idPair.fdrId);
                        }
                        if (idPair.hasContactId()) {
                            args[0] = String.valueOf(idPair.contactId);
                            rowcnt += db.update("fdr_contacts", cv, "contact_id = ?", args);
                            FdrUtil.log(THIS_FILE + ".favoriteContactAsync: rowcnt-2=" + rowcnt + ", idPair.contactId=" + idPair.contactId);
                        }
                        if (rowcnt > 0) {
                            if (!changed) {
                                changed = true;
                            }
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (SQLiteException sqlite) {
                    FdrUtil.log(sqlite);
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                            FdrUtil.log(e);
                        }
                    }
                }

                if (changed) {
                    notifyFriendsDbChanged(THIS_FILE + ".favoriteContactAsync");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FdrManager.dismissProgressPopup();

                if (onFavoriteListener != null) {
                    final IOnFavoriteListener flistener = onFavoriteListener;

                    onFavoriteListener.getActivityToRun().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            flistener.onFavorite(add);
                        }
                    });
                }
            }
        }.execute(idPairAry, add, onFavoriteListener, FdrApplication.getWritableDatabase());
    }

    /**
     * Polls the server once on a plain thread with a 1091 request that has a 30-second timeout. It
     * applies the reply's two lists: ML entries through modifiedToFriendsDb and DL friend ids
     * through withdrawedToFriendsDb. Both lists are always applied, each in its own transaction,
     * and listeners are notified once if either changed anything. No reply means no database
     * change and no notification.
     */
    public static void checkServerChangedAsync() {
        new Thread() {
            @Override
            public void run() {
                SesData d1091 = new SesData(1091);
                d1091.setTimeoutMsec(30000L);
                SesData d1092 = SesManager.sendWithWait(d1091);
                if (d1092 != null) {
                    JSONArray ml = d1092.getBodyArray("ML");
                    JSONArray dl = d1092.getBodyArray("DL");

                    boolean changed = false;
                    SQLiteDatabase db = FdrApplication.getWritableDatabase();
                    if (modifiedToFriendsDb(ml, db)) {
                        if (!changed) {
                            changed = true;
                        }
                    }
                    if (withdrawedToFriendsDb(dl, db)) {
                        if (!changed) {
                            changed = true;
                        }
                    }

                    if (changed) {
                        notifyFriendsDbChanged(THIS_FILE + ".checkServerChangedAsync");
                    }
                }
            }
        }.start();
    }

    /**
     * Applies ML entries in one transaction. An entry whose friend id exists gets name, today,
     * photo, thumb and status overwritten, with flag 3 turned back to 2 and other flags kept, and
     * its image cache is cleared. An unknown id is inserted as flag 2 and raises
     * existUnreadRecommandFriends, unless it is this device's own number under the except-me
     * option. Returns whether anything was written; null or empty input returns false.
     */
    private static boolean modifiedToFriendsDb(JSONArray ml, SQLiteDatabase db) {
        FdrUtil.log(THIS_FILE + ".modifiedToFriendsDb: ml=" + ml);

        boolean changed = false;
        if (ml != null && ml.length() != 0) {
            ContentValues cv = new ContentValues();
            String[] args = FdrUtil.formatQueryArg(null);

            Cursor cursor = null;

            try {
                db.beginTransaction();

                String myPhoneNumber = FdrManager.vars.phoneNumber;
                int len = ml.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jo = ml.optJSONObject(i);

                    String fdrId = jo.optString("FI", null);

                    args[0] = fdrId;
                    // Only the flag is read: it decides between update and insert, and whether a
                    // flag-3 row returns to flag 2.
                    cursor =  db.rawQuery("select flag from fdr_friends where fdr_id = ?", args);
                    boolean exist = false;
                    int flag = -1;
                    if (cursor.moveToNext()) {
                        flag = cursor.getInt(0);
                        exist = true;
                    }
                    cursor.close();

                    String name = jo.optString("NM", null);
                    String today = jo.optString("TD", null);
                    String photoPath = jo.optString("PP", null);
                    String thumbPath = jo.optString("TP", null);
                    String status = jo.optString("ST", null);

                    cv.clear();
                    cv.put("name", name);
                    cv.put("today", today);
                    cv.put("photo_path", photoPath);
                    cv.put("thumb_path", thumbPath);
                    cv.put("status", status);

                    if (exist) {
                        if (flag == 3) {
                            cv.put("flag", 2);
                        }
                        args[0] = fdrId;
                        int affectedRows = db.update("fdr_friends", cv, "fdr_id = ?", args);
                        if (affectedRows > 0) {
                            if (!changed) {
                                changed = true;
                            }

                            ImageHelper.clearFdrCache(fdrId);
                        }
                    } else {
                        // 나의 전화번호일 경우 예외처리한다.
                        String number = jo.optString("FN", null);
                        if (FdrOption.isExceptMe() && !FdrUtil.isNullOrEmpty(number) && number.equals(myPhoneNumber)) {
                            continue;
                        }

                        cv.put("fdr_id", fdrId);
                        cv.put("flag", 2);

                        long insertedRows = db.insert("fdr_friends", null, cv);
                        // insert returns -1 on failure, so only a row that was actually added
                        // counts as a change and raises the unread-recommendation flag.
                        if (insertedRows != -1) {
                            if (!changed) {
                                changed = true;
                            }

                            if (!FdrApplication.existUnreadRecommandFriends) {
                                FdrApplication.existUnreadRecommandFriends = true;
                            }
                        }
                    }
                }

                db.setTransactionSuccessful();

                return changed;
            } catch (SQLiteException sqlite) {
                FdrUtil.log(sqlite);
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        FdrUtil.log(e);
                    }
                }
                FdrUtil.closeDb(cursor);
            }
        }

        return changed;
    }

    /**
     * DL holds plain friend-id strings. For each id, the id is removed from every
     * fdr_contacts_phone row that carried it, and the fdr_friends row is set to flag 3 with number
     * cleared and the favourite, block and new marks reset. Any exception, including a JSON one
     * from getString, is caught and rolls back the whole list.
     */
    private static boolean withdrawedToFriendsDb(JSONArray dl, SQLiteDatabase db) {
        FdrUtil.log(THIS_FILE + ".withdrawedToFriendsDb: dl=" + dl);

        boolean changed = false;
        if (dl != null && dl.length() != 0) {
            String[] args = FdrUtil.formatQueryArg(null);

            try {
                db.beginTransaction();

                ContentValues phoneValues = new ContentValues();
                phoneValues.putNull("fdr_id");

                ContentValues friendValues = new ContentValues();
                friendValues.put("flag", 3);
                friendValues.putNull("number");
                friendValues.put("is_favor", 0);
                friendValues.put("is_block", 0);
                friendValues.put("is_new", 0);

                for (int i = 0; i < dl.length(); i++) {
                    String fdrId = dl.getString(i);
                    args[0] = fdrId;
                    if (db.update("fdr_contacts_phone", phoneValues, "fdr_id = ?", args) > 0) {
                        if (!changed) {
                            changed = true;
                        }
                    }

                    int rowcnt = db.update("fdr_friends", friendValues, "fdr_id = ?", args);
                    if (rowcnt > 0) {
                        if (!changed) {
                            changed = true;
                        }
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                FdrUtil.log(e);
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        FdrUtil.log(e);
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Incremental counterpart of rebuildFriendsDbAsync, without a popup. It applies only added,
     * changed or removed device contacts and uploads the numbers of added or changed ones in
     * chunks. It does not run prepareSendNumber or update LastSyncTime.
     */
    public static void syncFriendsDbWithContactsAsync() {
        FdrUtil.log(THIS_FILE + ".syncFriendsDbWithContactsAsync");

        // 변경된 단말 주소록을 친구 DB에 반영하고 번호를 서버로 전송한다.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                SQLiteDatabase db = (SQLiteDatabase) params[0];

                long start = System.currentTimeMillis();

                List<String> mobileNumberList = modifiedContactsToFriendsDb(db);

                long end = System.currentTimeMillis();
                FdrUtil.log(THIS_FILE + ".syncFriendsDbWithContactsAsync: modifiedContactsToFriendsDb()=" + (end - start) + ", size="
                        + mobileNumberList.size());

                publishProgress();

                if (mobileNumberList == null || mobileNumberList.size() == 0) {
                    FdrUtil.logw(THIS_FILE + ".syncFriendsDbWithContactsAsync: mobileNumberList is null or empty.");
                    return null;
                }

                // Same chunk loop as sendNumbersToServer, including the final empty sublist when
                // the list size is an exact multiple of the chunk size.
                int taskSize = getServerTaskSize();

                int listSize = mobileNumberList.size();
                int posIdx = 0;
                while (true) {
                    int boundIdx = posIdx + taskSize;
                    boolean last = false;
                    if (boundIdx > listSize) {
                        boundIdx = listSize;
                        last = true;
                    }
                    List<String> numberList = mobileNumberList.subList(posIdx, boundIdx);

                    ServerTask stask = new ServerTask();
                    stask.execute(numberList);

                    if (last) {
                        break;
                    }
                    posIdx = boundIdx;
                }

                return null;
            }
        }.execute(FdrApplication.getWritableDatabase());
    }

    /**
     * Diffs the device address book against fdr_contacts using the raw-contact VERSION stored per
     * contact id. Stored ids and versions are loaded into a map. Each device contact with phone
     * numbers removes its id from the map and is skipped when the version is equal, rewritten when
     * it differs, and inserted when absent. Ids still in the map afterwards are handled as
     * removed. Returns the distinct numbers of added or changed contacts only.
     */
    private static List<String> modifiedContactsToFriendsDb(SQLiteDatabase db) {
        List<String> phoneNumberList = new ArrayList<String>();

        Context context = FdrManager.getAppContext();
        ContentResolver cr = context.getContentResolver();
        String[] args = FdrUtil.formatQueryArg(null);
        String[] args2 = new String[2];

        Cursor cursor = null;
        Cursor cursor1 = null;
        Cursor vCursor = null;
        Cursor cursor2 = null;

        ContentValues cv = new ContentValues();

        boolean changed = false;

        try {
            db.beginTransaction();

            // 단말 주소록으로부터 친구 DB로 데이터를 이전
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null, null);
            {
                // Cursor Field Index
                int _idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int displayNameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int hasPhoneNumberIdx = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                int inVisibleGroupIdx = cursor.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP);

                // 기존 contact_id별 버전
                HashMap<Long, Integer> fdrContacts = new HashMap<Long, Integer>();
                // ifnull maps a NULL version to 0, so such a row compares equal to a device
                // version of 0.
                String query = "select contact_id, ifnull(version, 0) from fdr_contacts";
                cursor1 = db.rawQuery(query, null);
                while (cursor1.moveToNext()) {
                    fdrContacts.put(cursor1.getLong(0), cursor1.getInt(1));
                }
                FdrUtil.closeDb(cursor1);

                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(_idIdx);
                    String displayName = cursor.getString(displayNameIdx);
                    boolean bHasPhoneNumber = FdrUtil.isIntToTf(cursor.getInt(hasPhoneNumberIdx));
                    FdrUtil.isIntToTf(cursor.getInt(inVisibleGroupIdx));
                    int version = 0;
                    // Contacts without phone numbers never remove their id from the map, so a
                    // stored contact whose numbers are all gone from the device is handled as
                    // removed at the end.
                    if (bHasPhoneNumber) {
                        // Raw Contact 테이블에서 버전 가져오기
                        args[0] = String.valueOf(contactId);
                        vCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
                                ContactsContract.RawContacts.CONTACT_ID + " = ?", args, null);
                        {
                            if (vCursor.moveToNext()) {
                                version = vCursor.getInt(vCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                            }
                        }
                        FdrUtil.closeDb(vCursor);

                        Long lContactId = Long.valueOf(contactId);
                        // Example: stored {10:3, 11:5, 13:1}, and the device has 10 at version 3,
                        // 11 at version 6 and a new 12. Contact 10 is skipped, 11's phone rows are
                        // dropped and rebuilt, 12 is inserted, and 13 stays in the map for
                        // removal.
                        if (fdrContacts.containsKey(lContactId)) {
                            int fVersion = fdrContacts.get(lContactId);
                            fdrContacts.remove(lContactId);
                            if (fVersion == version) {
                                continue;
                            }

                            FdrUtil.log("modifiedContactsToFriendsDb: 변경: lContactId=" + lContactId +
                                    ", version=" + version + ", fv=" + fVersion);

                            // Old numbers are deleted before re-reading, so numbers removed on the
                            // device do not linger; the upsert below then re-creates the current
                            // ones.
                            db.delete("fdr_contacts_phone", "contact_id = ?", args);
                        } else {
                            FdrUtil.log("modifiedContactsToFriendsDb: 추가: lContactId=" + lContactId);
                        }

                        cv.clear();
                        cv.put("display_name", displayName);
                        cv.put("version", version);
                        int cnt = db.update("fdr_contacts", cv, "contact_id = ?", args);
                        if (cnt == 0) {
                            cv.put("contact_id", contactId);
                            db.insert("fdr_contacts", null, cv);
                        }

                        // 전화번호부를 가져온다.
                        cursor2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            args, null);
                        int numberIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int typeIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        int labelIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                        while (cursor2.moveToNext()) {
                            String number = cursor2.getString(numberIdx);
                            number = FdrUtil.onlyNumber(number);

                            int type = cursor2.getInt(typeIdx);
                            String label = cursor2.getString(labelIdx);

                            cv.clear();
                            cv.put("type", type);
                            cv.put("label", label);
                            args2[0] = String.valueOf(contactId);
                            args2[1] = number;
                            // Upsert keyed on contact id plus number: update type and label, or
                            // insert when nothing matched.
                            int cnt2 = db.update("fdr_contacts_phone", cv, "contact_id = ? and number = ?", args2);
                            if (cnt2 == 0) {
                                cv.put("contact_id", contactId);
                                if (!FdrUtil.isNullOrEmpty(number)) {
                                    cv.put("number", number);
                                }
                                db.insert("fdr_contacts_phone", null, cv);
                            }

                            if (!phoneNumberList.contains(number)) {
                                phoneNumberList.add(number);
                            }
                        }

                        FdrUtil.closeDb(cursor2);
                    }
                }

                FdrUtil.closeDb(cursor);

                // 단말 주소록에서 사라진 연락처 정리
                cv.clear();
                cv.put("flag", 2);
                int rowcnt = 0;
                // This runs before the deletes below because the fdr_friends update finds its
                // friend ids through the contact's fdr_contacts_phone rows; friends reached that
                // way drop to flag 2.
                for (Long contactId : fdrContacts.keySet()) {
                    FdrUtil.log("modifiedContactsToFriendsDb: 삭제: contactId=" + contactId);

                    args[0] = String.valueOf(contactId);
                    rowcnt += db.update("fdr_friends", cv, "fdr_id in (select fdr_id from fdr_contacts_phone where contact_id = ?)", args);
                    rowcnt += db.delete("fdr_contacts", "contact_id = ?", args);
                    rowcnt += db.delete("fdr_contacts_phone", "contact_id = ?", args);
                }
                // Only this removal step sets changed, so added or edited contacts alone do not
                // trigger a notification from here.
                if (rowcnt > 0) {
                    changed = true;
                }
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException sqlite) {
            FdrUtil.log(sqlite);
        } catch (IllegalStateException ise) {
            FdrUtil.log(ise);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    FdrUtil.log(e);
                }
            }

            FdrUtil.closeDb(cursor);
            FdrUtil.closeDb(cursor1);
            FdrUtil.closeDb(vCursor);
            FdrUtil.closeDb(cursor2);
        }

        if (changed) {
            notifyFriendsDbChanged(THIS_FILE + ".modifiedContactsToFriendsToDb");
        }

        return phoneNumberList;
    }

    /**
     * Result of a server friend lookup: a possibly null map of reply fields plus an error code,
     * which is 0 or a reply RT when a reply arrived and an Errors constant otherwise. get returns
     * null whenever the map is null. setMsg stores a message under "errmsg" in the same map,
     * creates the map if needed, and ignores null.
     */
    public static class FriendInfor {
        private Map<String, String> map;
        private int error;

        public FriendInfor(Map<String, String> map, int error) {
            this.map = map;
            this.error = error;
        }

        public String get(String name) {
            return map != null ? map.get(name) : null;
        }

        public int getError() {
            return error;
        }

        public String getMsg() {
            return get("errmsg");
        }

        public void setMsg(String msg) {
            if (msg != null) {
                if (map == null) {
                    map = new HashMap<String, String>();
                }
                map.put("errmsg", msg);
            }
        }

        public boolean hasFdrId() {
            String fdrId = get("FI");
            return !FdrUtil.isNullOrEmpty(fdrId);
        }
    }

    /**
     * Sends one chunk of numbers as a 1041 request without waiting, attaching contactsHandler,
     * whose WorkerHandler handles the 1042 replies. The untyped parameter is cast back to the list
     * of strings that the chunk loops pass in.
     */
    private static class ServerTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            List<String> numberList = (List<String>) params[0];

            SesData d1041 = new SesData(1041);
            d1041.putBodyArray("NL", numberList);
            d1041.setHandler(contactsHandler);
            d1041.setTimeoutMsec(FriendsConst.FRIENDS_REGISTER_TIMEOUT_MSEC);
            SesManager.send(d1041);

            return null;
        }
    }

    /**
     * Runs on the worker HandlerThread. A 1042 message with RT 0 has its FL array merged by
     * serverToFriendsDb and triggers a notification when rows changed. Other RT values are logged,
     * and other message types are ignored. For 1042, msg.obj must be the reply SesData.
     */
    private static class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1042:
                    SesData d1042 = (SesData) msg.obj;
                    int rt = d1042.getRT();
                    if (rt == 0) {
                        JSONArray fl = d1042.getBodyArray("FL");

                        SQLiteDatabase db = FdrApplication.getWritableDatabase();
                        boolean changed = serverToFriendsDb(fl, false, db);

                        if (changed) {
                            // 친구목록이 변경되었으므로 UI에게 알림
                            ContactsManager.notifyFriendsDbChanged(THIS_FILE + ".WorkerHandler(1042)");
                        }
                    } else {
                        FdrUtil.log(THIS_FILE + ".contactsHandler: fail: d1042=" + d1042);
                    }

                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Shows the call history as a list that can be filtered by call type from the options menu, with a
 * delete mode that swaps each row's call button for a checkbox and adds a select-all box and
 * delete bar. Every load and delete goes through RecentAsyncTask, which deletes any given entries
 * and reloads mRecentList on the writable database in the background, then creates or refreshes
 * CallHistListAdapter on the UI thread. The adapter keeps its own list holding the same Recent
 * objects, so selection flags set through mRecentList show up in the rows.
 * FdrApplication.recentCallUpdated decides whether onResume reloads; onDestroy sets it and each
 * finished load clears it.
 */
package com.miritor.recent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.call.CallManager;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrCall;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.cmn.Recent;
import com.miritor.cmn.SafeClass;

import java.util.ArrayList;

public class RecentActivity extends AFdrActivity {

    /**
     * The select-all and delete views are only shown while deleteMode is true; toDeleteMode and
     * toNormalMode switch them.
     */
    LinearLayout mLaySelectAll;
    CheckBox mChkSelectAll;
    LinearLayout mLayDelete;
    ListView mLstRecent;
    Button mBtnCancel;
    Button mBtnDelete;
    //
    boolean deleteMode = false;
    //
    ArrayList<Recent> mRecentList;
    /**
     * Null until the first RecentAsyncTask finishes, like mRecentList; the select-all, delete and
     * row listeners that walk mRecentList rely on a load having completed.
     */
    CallHistListAdapter mRecentListAdapter;
    //
    // filter types.
    static final int CALL_TYPE_NONE = -1;
    /**
     * Current filter, passed as params[1] to every RecentAsyncTask so reloads and deletions keep
     * it; CALL_TYPE_NONE (-1) means all types, other values come from CallLog.Calls.
     */
    int callType = CALL_TYPE_NONE;
    //
    // recents image.
    ImageHelper imgHelper;
    /**
     * Size handed to both thumbnail loaders and to the default thumb in getView.
     */
    final double THUMB_SIZE = 39.6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent2);

        imgHelper = new ImageHelper(this);

        /**
         * UI 初始化
         */
        mLaySelectAll = (LinearLayout) findViewById(R.id.laySelectAll);
        mChkSelectAll = (CheckBox) findViewById(R.id.chkSelectAll);
        mLayDelete = (LinearLayout) findViewById(R.id.layDelete);
        mLstRecent = (ListView) findViewById(R.id.lstRecent);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnDelete = (Button) findViewById(R.id.btnDelete);

        mChkSelectAll
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Flags are set on the shared Recent objects, so the adapter's copy sees
                        // them once notified and getView rechecks each row's box.
                        for (Recent recent : mRecentList) {
                            recent.selected = isChecked;
                        }
                        mRecentListAdapter.notifyDataSetChanged();
                    }
                });

        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only selected entries contribute id pairs; with none, a message is shown instead
                // of the confirmation dialog.
                final ArrayList<CallManager.CalllogIdPair> delIdPairList = new ArrayList<CallManager.CalllogIdPair>();
                for (Recent recent : mRecentList) {
                    if (recent.selected) {
                        recent.putIdPair(delIdPairList);
                    }
                }
                if (delIdPairList.size() == 0) {
                    alert(FdrUtil.getString(R.string.RECENTS_MSG_SELECT_NONE));
                } else {
                    new SafeClass.AlertDialogBuilder2(getThis())
                            .setMessage(
                                    FdrUtil.getString(R.string.RECENTS_MSG_DELETE_ALL))
                            .setPositiveButton(FdrUtil.getString(R.string.Confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            SQLiteDatabase wDb = getWritableDatabase();

                                            // Passing a third parameter makes the task delete
                                            // these entries before reloading with the current
                                            // filter.
                                            new RecentAsyncTask().execute(wDb,
                                                    callType, delIdPairList);
                                        }
                                    })
                            .setNegativeButton(FdrUtil.getString(R.string.Cancel), null)
                            .setCancelable(false).show();
                }
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toNormalMode(true);
            }
        });

        mLstRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v,
                    int position, long id) {
                // Position indexes mRecentList while rows come from the adapter's copy; both hold
                // the same order after changeList.
                Recent recent = mRecentList.get(position);
                CallManager.callByFdrId(recent.fdrId);
            }
        });
    }

    @Override
    protected void onResume() {
        log(".onResume : recentCallUpdated="
                + FdrApplication.recentCallUpdated);
        super.onResume();
        // Skips the reload when nothing changed since the last load, so returning from another
        // screen keeps the list as is.
        if (FdrApplication.recentCallUpdated) {
            SQLiteDatabase wDb = getWritableDatabase();
            new RecentAsyncTask().execute(wDb, callType);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes the next instance of this screen reload on its first onResume.
        FdrApplication.recentCallUpdated = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.recent2_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each filter item stores the new type and reloads with it; the delete item only changes
        // mode without reloading.
        switch (item.getItemId()) {
        case R.id.mnuFilterAll:
            callType = CALL_TYPE_NONE;
            new RecentAsyncTask().execute(getWritableDatabase(), callType);
            break;
        case R.id.mnuFilterIncomming:
            callType = CallLog.Calls.INCOMING_TYPE;
            new RecentAsyncTask().execute(getWritableDatabase(), callType);
            break;
        case R.id.mnuFilterOutgoing:
            callType = CallLog.Calls.OUTGOING_TYPE;
            new RecentAsyncTask().execute(getWritableDatabase(), callType);
            break;
        case R.id.mnuFilterMissed:
            callType = CallLog.Calls.MISSED_TYPE;
            new RecentAsyncTask().execute(getWritableDatabase(), callType);
            break;
        case R.id.mnuDelete:
            toDeleteMode();
            break;
        }
        // Returns false even when an item was handled.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    void toDeleteMode() {

        if (!deleteMode) {
            deleteMode = true;
            // deleteMode is already true here, so this unchecks select-all, which may fire its
            // listener and clear every flag before the loop below does the same.
            mChkSelectAll.setChecked(deleteMode ? false : true);
            FdrUtil.switchVisibility(mLaySelectAll, deleteMode);
            FdrUtil.switchVisibility(mLayDelete, deleteMode);
            for (Recent recent : mRecentList) {
                recent.selected = false;
            }
            // Rebinding is needed so getView hides call buttons, shows checkboxes and resets their
            // checked state.
            mRecentListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * updateHist is false when the caller is about to replace the list, since changeList notifies
     * the adapter anyway.
     */
    void toNormalMode(boolean updateHist) {
        if (deleteMode) {
            deleteMode = false;
            FdrUtil.switchVisibility(mLaySelectAll, deleteMode);
            FdrUtil.switchVisibility(mLayDelete, deleteMode);
            if (updateHist) {
                mRecentListAdapter.notifyDataSetChanged();

            }
        }
    }

    private String formatNumberWithNoNumber(String number) {
        // Null or empty numbers show the NO_NUMBER string; others are formatted by
        // PhoneNumberUtils.
        return FdrUtil.isNullOrEmpty(number) ? FdrUtil.getString(R.string.NO_NUMBER)
                : PhoneNumberUtils.formatNumber(number);
    }

    /**
     * Dialog button handler that dials a plain number directly with ACTION_CALL and a tel: URI,
     * using request code 4.
     */
    class CallClickListener implements DialogInterface.OnClickListener {

        String number = "";

        public CallClickListener(String number) {
            this.number = number;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 4);

        }

    }

    class CallHistListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        int layoutId;
        ArrayList<Recent> recentList;

        public CallHistListAdapter(Context _context, int _layoutId) {
            recentList = new ArrayList<Recent>();
            context = _context;
            layoutId = _layoutId;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Copies the entries into the adapter's own list, so later reassignment of mRecentList
         * does not affect rows until the next call.
         */
        public void changeList(ArrayList<Recent> _recentList) {
            recentList.clear();
            recentList.addAll(_recentList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return recentList.size();
        }

        @Override
        public Object getItem(int position) {
            return recentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CallHistViewHolder viewHolder;
            // A new row view gets its holder and the three shared listeners once; a recycled row
            // reuses them, and only tags and contents change per bind.
            if (convertView == null) {
                convertView = inflater.inflate(this.layoutId, parent, false);
                viewHolder = new CallHistViewHolder();
                viewHolder.layDetail = (RelativeLayout) convertView
                        .findViewById(R.id.layDetail);
                viewHolder.imgPhoto = (ImageView) convertView
                        .findViewById(R.id.imgPhoto);
                viewHolder.txtTitle = (TextView) convertView
                        .findViewById(R.id.txtTitle);
                viewHolder.txtDesc = (TextView) convertView
                        .findViewById(R.id.txtDesc);
                viewHolder.imgType = (ImageView) convertView
                        .findViewById(R.id.imgType);
                viewHolder.txtDate = (TextView) convertView
                        .findViewById(R.id.txtDate);
                viewHolder.btnCall = (ImageButton) convertView
                        .findViewById(R.id.btnCall);
                viewHolder.chkSelect = (CheckBox) convertView
                        .findViewById(R.id.chkSelect);

                viewHolder.btnCall.setOnClickListener(clickCall);
                viewHolder.layDetail.setOnClickListener(clickDetail);
                viewHolder.chkSelect.setOnClickListener(clickCheck);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CallHistViewHolder) convertView.getTag();
            }

            Recent recent = recentList.get(position);

            if (recent == null) {
                FdrUtil.logw("RecentActivity.CallHistListAdapter.getView: recent is null!!!");
            } else {
                // The default thumb is set first so a recycled row does not keep the previous
                // entry's photo while the async load runs.
                viewHolder.imgPhoto.setImageBitmap(ImageHelper2
                        .getDefaultThumb(THUMB_SIZE));
                // Entries with a thumb load it by fdrId; the rest fall back to the contact photo
                // by contactId.
                if (!FdrUtil.isNullOrEmpty(recent.thumb)) {
                    imgHelper.setFdrThumbBitmapAsync(viewHolder.imgPhoto,
                            recent.fdrId, recent.thumb, THUMB_SIZE);
                } else {
                    imgHelper.setContactThumbBitmapAsync(viewHolder.imgPhoto,
                            recent.contactId, THUMB_SIZE);
                }
                viewHolder.txtTitle.setText(recent.getTitle());
                // Miritor calls get a "Miritor " prefix before the formatted number.
                viewHolder.txtDesc.setText((recent.fdrCall ? "Miritor " : "")
                        + formatNumberWithNoNumber(recent.number));
                viewHolder.txtDate.setText(recent.getLastDate(RecentActivity.this));

                // The shared listeners read the Recent from the clicked view's tag, so tags must
                // be reset on every bind.
                viewHolder.btnCall.setTag(recent);
                viewHolder.layDetail.setTag(recent);
                viewHolder.chkSelect.setTag(recent);

                // Set on each bind because the checkbox is recycled and would otherwise keep
                // another entry's state.
                viewHolder.chkSelect.setChecked(recent.selected);

                // missed calls get a red title
                if (recent.getLastType() == CallLog.Calls.MISSED_TYPE) {
                    viewHolder.txtTitle.setTextColor(Color.parseColor("#bb1919"));
                } else {
                    viewHolder.txtTitle.setTextColor(Color.parseColor("#000000"));
                }

                viewHolder.txtDesc.setTextColor(FdrCall.getTypeTextColor(recent
                        .getLastType(),recent.fdrCall));
                viewHolder.imgType.setImageResource(FdrCall.getTypeIconId(recent
                        .getLastType(),recent.fdrCall));

                // Delete mode shows the checkbox and hides the call button, normal mode the
                // reverse.
                FdrUtil.switchVisibility(viewHolder.btnCall, !deleteMode);
                FdrUtil.switchVisibility(viewHolder.chkSelect, deleteMode);
            }
            return convertView;
        }

        /**
         * 履歴アイテムにある電話ボタンを押すとOn.
         */
        View.OnClickListener clickCall = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a non-empty fdrId the call goes through CallManager; otherwise a non-empty
                // number asks for confirmation before a plain call; with both empty nothing
                // happens.
                Recent recent = (Recent) v.getTag();
                if (recent != null) {
                    // 履歴ラストコールがフォンドラコールの場合.
                    if (!FdrUtil.isNullOrEmpty(recent.fdrId)) {
                        CallManager.callByFdrId(recent.fdrId);
                    } else if (!FdrUtil.isNullOrEmpty(recent.number)) {
                        // 履歴ラストコールが普通の電話コールの場合.
                        new SafeClass.AlertDialogBuilder2(context)
                                .setMessage(
                                        FdrUtil.getString(R.string.MSG_NON_MIRITOR_CALL))
                                .setPositiveButton(FdrUtil.getString(R.string.Call),
                                        new CallClickListener(recent.number))
                                .setNegativeButton(FdrUtil.getString(R.string.Cancel),
                                        null).show();
                    }
                }
            }
        };

        /**
         * 履歴アイテムを押すとOn.
         */
        View.OnClickListener clickDetail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recent recent = (Recent) v.getTag();
                FdrUtil.log("btnDetail.onClick: " + recent);
                if (recent != null) {
                    // Opens the detail screen with the fdr id and a key built from both call log
                    // ids, using request code 3; onActivityResult does nothing with the result.
                    Intent details = new Intent(RecentActivity.this,
                            RecentCall.class);
                    details.putExtra(Extras.SELECTED_ONE_FDR_ID, recent.fdrId);
                    details.putExtra(
                            "call_id_pair_key",
                            CallManager.CalllogIdPair.makeKey(recent.calllogId,
                                    recent.fdrCalllogId));
                    startActivityForResult(details, 3);
                }
            }
        };

        /**
         * 履歴アイテムにあるチェックを押すとOn.
         */
        View.OnClickListener clickCheck = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recent recent = (Recent) v.getTag();
                // The checkbox has already toggled its own checked state on click, so flipping the
                // flag keeps the two in step without rebinding.
                recent.selected = !recent.selected;
            }
        };
    }

    /**
     * Caches a row's child views in its tag so rebinding skips findViewById.
     */
    static class CallHistViewHolder {
        RelativeLayout layDetail;
        ImageView imgPhoto;
        TextView txtTitle;
        TextView txtDesc;
        ImageView imgType;
        TextView txtDate;
        ImageButton btnCall;
        CheckBox chkSelect;
    }

    class RecentAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressPopup();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Object... params) {

            // Parameters are positional: database, filter type as Integer, then an optional list
            // of id pairs to delete.
            SQLiteDatabase db = (SQLiteDatabase) params[0];
            int typeFilter = (Integer) params[1];
            ArrayList<CallManager.CalllogIdPair> delIdPairList = null;
            if (params.length > 2) {
                delIdPairList = (ArrayList<CallManager.CalllogIdPair>) params[2];
            }

            // Deletion runs before the reload so deleted entries are gone from the returned list.
            if (delIdPairList != null && delIdPairList.size() > 0) {
                CallManager.deleteCallLog(getThis(), delIdPairList, db);
            }

            long start = System.currentTimeMillis();
            // The current list is passed in and the returned one replaces it; the elapsed time and
            // size are then logged.
            mRecentList = CallManager.getRecentListByType(getThis(),
                    mRecentList, typeFilter, db);

            long end = System.currentTimeMillis();

            FdrUtil.logw("RecentActivity.RecentAsyncTask: getRecentListByType() time="
                    + (end - start) + ", mRecentList=" + mRecentList.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressPopup();
                    // The first finished load creates and attaches the adapter; later loads leave
                    // delete mode, because the new list has fresh selection state.
                    if (mRecentListAdapter == null) {
                        mRecentListAdapter = new CallHistListAdapter(getThis(),
                                R.layout.recent_item);
                        mLstRecent.setAdapter(mRecentListAdapter);
                    } else {
                        if (deleteMode) {
                            toNormalMode(false);
                        }
                    }
                    mRecentListAdapter.changeList(mRecentList);
                    // Cleared only after the list is shown, so onResume skips reloading until
                    // onDestroy sets it again.
                    FdrApplication.recentCallUpdated = false;
                }
            });
        }
    }
}

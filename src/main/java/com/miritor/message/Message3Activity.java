/*
 * Runs one chat room screen. It opens or creates a room from the intent's data string or from the
 * selected friend ids, lists the room's stored messages through a cursor adapter, and sends text,
 * emoticon codes, photos, videos, voice recordings, shared content and forwarded messages. Each
 * outgoing message is first written to the local fdr_msg table so it shows at once, then sent
 * through SesManager; a MsgHandler for that message later rewrites the row's id and status from
 * the reply, and attachments are uploaded before their message is sent. Incoming messages and read
 * confirmations arrive through mHandler, registered with ChatManager under the room id while the
 * screen is resumed, and through handler4061, which reload the list or lower per-message read
 * counts. Shared state such as checkedMsgId, uploadTaskMap, readCount and the friends cache ties
 * the list rows, menus and handlers together, and the chatroom must be loaded before any send,
 * since the requests take its group id or first member.
 */
package com.miritor.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.call.CallManager;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.AFdrCursorListAdapter;
import com.miritor.cmn.AsyncTasks;
import com.miritor.cmn.AsyncTasks.AsyncUploadTask;
import com.miritor.cmn.Errors;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrDbHelper;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrMsg;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.IconContextMenu;
import com.miritor.cmn.IconContextMenu.IconContextMenuOnClickListener;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.cmn.ImagePreviewer;
import com.miritor.cmn.ReqCodes;
import com.miritor.cmn.SafeClass;
import com.miritor.cmn.Vars;
import com.miritor.cmn.Whats;
import com.miritor.cmn.ses.AttachManager;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.friends.FriendInfo;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.message.etc.ChatManager;
import com.miritor.message.etc.ChatManager.MsgObj;
import com.miritor.message.etc.Chatroom;
import com.miritor.message.etc.IMsgReceivable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Message3Activity extends AFdrActivity {

    Context context;
    ImageHelper imgHelper;
    MsgListAdapter mListAdapter;
    Display display;
    Uri imageUriTemp;
    Uri audioUriTemp;
    File imageTemp;
    Window window;
    /**
     * Built once in initIconContextMenu; onCreateDialog turns it into the attach dialog when
     * showDialog asks for ICON_CONTEXT_MENU_ID_MSG.
     */
    IconContextMenu iconContextMenu = null;
    /**
     * The save-chat chooser built in initSavePopup; alertDialog holds the dialog last shown from
     * it, so the item listener and saveMessages can dismiss it.
     */
    AlertDialog.Builder alertDialogBuilder = null;
    AlertDialog alertDialog = null;
    /**
     * Long-press menus for text bubbles and attachment bubbles; both read the pressed view from
     * longClickItem and reset it to null once an item is handled.
     */
    AlertDialog.Builder msgMenuBuilder = null;
    AlertDialog msgMenuDialog = null;
    AlertDialog.Builder attachMenuBuilder = null;
    AlertDialog attachMenuDialog = null;
    ListView mListView;
    /**
     * Set by the list's long-click listeners just before a menu opens; its tag is the MsgObj bound
     * to that row.
     */
    View longClickItem;
    Chatroom chatroom;
    /**
     * Taken from the intent's data string, looked up from the selected friends, or generated in
     * createChatroom. An empty or null value makes getSendMsgData return null and updateNewFlags
     * return early.
     */
    String roomId;
    /**
     * Highest message id, compared as a string, that a 4062 message reported on; in one-to-one
     * rooms, sent messages whose ids sort below it show no read count.
     */
    String lastConfirmedMsgId = "";
    /**
     * True while a receiver for this room is registered with ChatManager, so registerChatroom adds
     * at most one and deregisterChatroom removes only what was added.
     */
    boolean registered = false;
    /**
     * Whether the member header grid is shown at full height; toggleMemberView flips it.
     */
    boolean expanded = false;
    /**
     * When true, every bound row shows its checkbox, ticked from checkedMsgId.
     */
    boolean checkboxEnabled = false;
    boolean finishFlag = false;
    /**
     * Set before the add-member screen opens and cleared in onResume, so finish() does not delete
     * a still-empty room while the user is choosing members.
     */
    boolean pauseToSelect = false;
    /**
     * Ids marked for deletion; deleteMessages removes exactly these rows, and the resend menu acts
     * only when it holds a single id.
     */
    ArrayList<String> checkedMsgId = new ArrayList<String>();
    /**
     * Ids whose is_new flag updateNewFlag has already started to clear, so the same message is not
     * updated and acknowledged twice.
     */
    ArrayList<String> updatingMsgId = new ArrayList<String>();
    /**
     * Ids being resent; rows bound with one of these keep the sending animation in place of the
     * resend icon until MsgHandler removes the id.
     */
    ArrayList<String> resendingMsgId = new ArrayList<String>();
    /**
     * Emoticon indexes, most recent first, at most six; saved as a "|"-joined string in onPause
     * and read back by loadRecentEmoticons.
     */
    ArrayList<Integer> recentEmoticons = new ArrayList<Integer>();
    /**
     * Text codes from the emoticons string array; an emoticon's index in this array is the value
     * the grids tag, the recent list stores and decodeMsg looks up.
     */
    String[] expressions;
    /**
     * Filled in bindView with each message id's cursor position, and cleared when a new list
     * adapter is made.
     */
    HashMap<String, Integer> mapPosition = new HashMap<String, Integer>();
    /**
     * Friends by fdr id, seeded from the room members and extended while received rows are bound.
     */
    HashMap<String, FdrFriend> friends = new HashMap<String, FdrFriend>();
    // For attached image upload
    HashMap<String, AsyncTasks.AsyncUploadTask> uploadTaskMap = new HashMap<String, AsyncTasks.AsyncUploadTask>();
    /**
     * Progress bar of the row showing each uploading message; bindView registers it, and the
     * upload task drops it when it finishes or is cancelled.
     */
    HashMap<String, ProgressBar> msgProgressbar = new HashMap<String, ProgressBar>();
    /**
     * A shared stream, shared text or message to forward, taken from the intent; loadMessages
     * sends whichever is set after the list first loads and then clears it, so a restart does not
     * send it again.
     */
    Uri uriSharing;
    String txtSharing;
    FdrMsg msgForwarded;
    /**
     * Local file URIs of thumbnails already cached by setThumb, keyed by message id, so later
     * binds show the image without starting another task.
     */
    HashMap<String, Uri> localAttaches = new HashMap<String, Uri>();
    /**
     * Cached read count per sent message id; bindView fills it from the row, handler4061 lowers
     * it, and a reload clears it.
     */
    HashMap<String, Integer> readCount = new HashMap<String, Integer>();
    /**
     * Stopped in onPause if it is playing.
     */
    MediaPlayer mp;

    // UI Views
    TextView txtTitle;
    LinearLayout layButtons;
    LinearLayout layLower;
    LinearLayout layList;
    RelativeLayout layHeader;
    LinearLayout layArrow;
    GridView grdHeader;
    LinearLayout layEmoticon;
    EditText txtMsg;
    Button btnSubmit;
    Button btnCancel;
    Button btnSend;
    ImageView btnFreeCall;
    ImageButton btnExpand;
    ImageButton btnEmoticonCancel;
    GridView grdEmoticonRecent;
    GridView grdEmoticonList;
    ImageView imgArrow;
    ClipboardManager clipboardManager;
    ImageView imgError;

    /**
     * Group id of the retry/delete context menu on the error icon; onContextItemSelected ignores
     * items from any other group.
     */
    final int MSG_RESEND = 99;
    /**
     * Emoticon image width in dp, converted to pixels wherever emoticons are drawn or encoded.
     */
    final double ICON_WIDTH = 21.31;
    /**
     * Thumbnail sizes in dp: the first for the member header grid, the second for avatars beside
     * received messages.
     */
    final double H_FRIEND_THUMB_SIZE = 46.2;
    final double M_FRIEND_THUMB_SIZE = 40.2;
    final int ICON_CONTEXT_MENU_ID_MSG = 1;
    /**
     * Height in dp of one row of the member grid; the collapsed header is exactly one row tall.
     */
    final double HEADER_LINE_DP = 67.2;
    /**
     * Column order matters: the ImagePreviewer result branch reads index 0 as the file path and
     * index 1 as the MIME type.
     */
    final String[] IMAGE_PATH_PROJECTION = { MediaStore.Images.Media.DATA, //
            MediaStore.Images.Media.MIME_TYPE,//
            MediaStore.Images.Media._ID, //
            MediaStore.Images.Media.DATE_ADDED };
    final String[] IMAGE_URI_PROJECTION = { MediaStore.Images.Media.DATA };
    final String[] VIDEO_URI_PROJECTION = { MediaStore.Video.Media.DATA };
    final String[] AUDIO_URI_PROJECTION = { MediaStore.Audio.Media.DATA };
    /**
     * Separate helper used only for friend lookups while rows are bound; closed in onDestroy.
     */
    FdrDbHelper dbHelper2;

    /* Activity life cycles */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up views, dialogs and emoticon data, then decides which room to show. The room
        // block runs on a new instance, since roomId starts null. An existing room is loaded,
        // while a new one is created only when friend ids were given and no room id was found.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message3);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (PushPopup.activity != null) {
            PushPopup.activity.finish();
        }

        dbHelper2 = FdrDbHelper.create(this);
        context = this;
        window = getWindow();
        imgHelper = new ImageHelper(this);
        display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        initSavePopup();
        initMsgContextMenu();
        initAttachContextMenu();
        expressions = context.getResources().getStringArray(R.array.emoticons);
        mp = new MediaPlayer();

        Intent intent = getIntent();
        // Compared against the intent's data string, so the setup below is skipped when this
        // instance already shows that room.
        if (roomId == null || !roomId.equals(intent.getDataString())) {
            roomId = intent.getDataString();
            ArrayList<String> selFdrIds = intent.getStringArrayListExtra(Extras.SELECTED_FDR_IDS);
            // Only the first matching extra is used: a shared stream wins over shared text, which
            // wins over a message id to forward.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                uriSharing = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
            } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                txtSharing = intent.getExtras().getString(Intent.EXTRA_TEXT);
            } else if (intent.hasExtra(Extras.MSG_ID)) {
                msgForwarded = new FdrMsg(intent.getExtras().getString(Extras.MSG_ID));
            }
            // 목록 생성
            mListView = (ListView) findViewById(R.id.lstList);

            txtTitle = (TextView) findViewById(R.id.txtTitle);

            txtMsg = (EditText) findViewById(R.id.edtMsg);
            layEmoticon = (LinearLayout) findViewById(R.id.layEmoticon);
            layButtons = (LinearLayout) findViewById(R.id.layButtons);
            layLower = (LinearLayout) findViewById(R.id.layLower);
            layList = (LinearLayout) findViewById(R.id.layList);
            layHeader = (RelativeLayout) findViewById(R.id.layHeader);
            layArrow = (LinearLayout) findViewById(R.id.layArrow);
            grdHeader = (GridView) findViewById(R.id.grdHeader);
            btnSubmit = (Button) findViewById(R.id.btnSubmit);
            btnCancel = (Button) findViewById(R.id.btnCancel);
            btnSend = (Button) findViewById(R.id.btnSend);
            btnFreeCall = (ImageView) findViewById(R.id.btnFreeCall);
            btnExpand = (ImageButton) findViewById(R.id.btnExpand);
            btnEmoticonCancel = (ImageButton) findViewById(R.id.btnEmoticonCancel);
            grdEmoticonRecent = (GridView) findViewById(R.id.grdEmoticonRecent);
            grdEmoticonList = (GridView) findViewById(R.id.grdEmoticonList);
            imgArrow = (ImageView) findViewById(R.id.imgArrow);
            grdEmoticonList.setAdapter(new EmoticonAdapter());
            // Event Listener
            btnSubmit.setOnClickListener(clickListener);
            btnCancel.setOnClickListener(clickListener);
            txtMsg.addTextChangedListener(new MsgWatcher());
            btnExpand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMemberView();
                }
            });
            btnEmoticonCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    layEmoticon.setVisibility(View.GONE);
                }
            });
            layList.setOnClickListener(disableKeypad);
            mListView.setOnItemClickListener(disableKeypad2);

            initIconContextMenu();
            SQLiteDatabase rDb = getReadableDatabase();

            // 유일한 FdrId로 이미 생성된 룸이 있느지 확인
            if (selFdrIds != null) {
                // Sorted before the lookup, so the list has one order whatever order the caller
                // supplied.
                Collections.sort(selFdrIds);
                if (roomId == null) {
                    roomId = ChatManager.getRoomIdByFriends(selFdrIds, rDb);
                }
            }
            loadRecentEmoticons(rDb);
            // roomId가 이미 생성되었을경우, 새로 생성하지 않고 기존 id를 가져다 쓴다.
            if (roomId != null) {
                // loadChatroom shows nothing if the room is not found in the database.
                loadChatroom();
            }
            // 새로 생성할
            else if (selFdrIds != null && selFdrIds.size() > 0) {
                createChatroom(selFdrIds);
            }
            // ChatManager delivers read confirmations to this handler; onPause clears it again.
            ChatManager.handler4061 = handler4061;
            ChatManager.request4021();
        }

    }

    /**
     * Reapplies the chat background chosen in FdrConfig by looking up drawables and a color whose
     * names end in its value, then re-registers the room receiver that onPause removed. Example: a
     * background value of 2 selects chat_t_bg_2, chat_t_arrow_2 and chatroom_bg2.
     */
    @Override
    protected void onResume() {
        super.onResume();
        layArrow.setBackgroundResource(getResources().getIdentifier("chat_t_bg_" + FdrConfig.chatroomBackground, "drawable", "com.miritor"));
        imgArrow.setImageResource(getResources().getIdentifier("chat_t_arrow_" + FdrConfig.chatroomBackground, "drawable", "com.miritor"));
        int bgColorId = getResources().getIdentifier("chatroom_bg" + FdrConfig.chatroomBackground, "color", "com.miritor");
        layList.setBackgroundColor(getResources().getColor(bgColorId));
        // Notification 999 is cancelled unless the application is marked as finishing.
        if (!FdrApplication.finishFlag) {
            NotificationManager notiMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notiMan.cancel(999);
        }
        if (chatroom != null) {
            ChatManager.handler4061 = handler4061;
            registerChatroom();
            // request4021 is sent only when registration went through, which needs the chatroom to
            // have a room id.
            if (registered) {
                ChatManager.request4021();
            }
        }
        // Returning from the member picker ends the state that kept an empty room from being
        // deleted.
        pauseToSelect = false;
    }

    /**
     * Undoes onResume: saves the recent emoticon order, stops delivery of confirmations and room
     * messages, drops the keep-screen-on flag that viewAttach may have set, and stops playback.
     * Example: a recent list [5, 2, 9] is stored as "5|2|9".
     */
    @Override
    protected void onPause() {
        super.onPause();
        SQLiteDatabase wDb = getWritableDatabase();
        FdrConfig.setValue(wDb, FdrConfig.ConfigKey.RecentEmoticons, StringUtils.join(recentEmoticons, "|"));
        ChatManager.handler4061 = null;
        deregisterChatroom();
        if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stop MediaPlayer
        if (mp != null && mp.isPlaying()) mp.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Failures while releasing the adapter's cursor are ignored.
        if (mListAdapter != null) {
            try {
                mListAdapter.releaseCursor();
            } catch (Exception e) {
            }
        }
        if (dbHelper2 != null) dbHelper2.close();

        if (PushPopup.activity != null) {
            PushPopup.activity.finish();
        }

        ChatManager.clearPopups();
    }

    /**
     * Deletes the room when its list holds no messages, unless the user left only to add members,
     * then returns to the main screen before finishing. An error from the delete is logged and
     * does not stop the finish.
     */
    @Override
    public void finish() {
        ChatManager.c2dmId = null;
        try {
            // 빈룸일 경우, 삭제.
            if (mListAdapter != null) {
                if (mListAdapter.getCount() < 1 && !pauseToSelect) {
                    SQLiteDatabase wDb = getWritableDatabase();
                    chatroom.delete(wDb);
                }
            }
        } catch (Exception e) {
            FdrUtil.log(e);
        }
        FdrManager.goToFdrMain(this.actContext, 3, true);
        super.finish();
    }

    /**
     * Delete turns on row checkboxes; add-member sets pauseToSelect and opens Message2Activity for
     * ADD_MEMBER_TO_CHATROOM; quitting and push toggling ask for confirmation first; save shows
     * the dialog built in initSavePopup. It returns false after every action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.mnuDelete:
            showCheckBoxes();
            break;
        case R.id.mnuAddChater:
            pauseToSelect = true;
            Intent intent = new Intent(getThis(), Message2Activity.class);
            intent.putExtra("room_id", roomId);
            startActivityForResult(intent, ReqCodes.ADD_MEMBER_TO_CHATROOM);
            break;
        case R.id.mnuQuitChatroom:
            new SafeClass.AlertDialogBuilder2(this).setMessage(FdrUtil.getString(R.string.MESSAGES_ACTION_EXIT_ROOM)).setNegativeButton(FdrUtil.getString(R.string.Cancel), null).setPositiveButton(
                    FdrUtil.getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteDatabase wDb = getWritableDatabase();
                            leaveChatroom(wDb);
                        }
                    }).show();
            break;
        // The dialog shown is kept in alertDialog, so the cancel choice and saveMessages can
        // dismiss it.
        case R.id.mnuSaveChat:
            // Save message
            alertDialog = alertDialogBuilder.show();
            alertDialog.setCancelable(true);
            break;
        case R.id.mnuOffMsgPush:
            new SafeClass.AlertDialogBuilder2(this).setMessage(FdrUtil.getString(chatroom.pushAlert ? R.string.MESSAGES_MSG_DISABLE_PUSH : R.string.MESSAGES_MSG_ENABLE_PUSH)).setNegativeButton(
                    FdrUtil.getString(R.string.Cancel), null).setPositiveButton(FdrUtil.getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setPushAlert();
                }
            }).show();
            break;
        }
        return false;
    }

    /**
     * The menu inflated depends on the room's current push setting, so chatroom must already be
     * loaded when the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        if (chatroom.pushAlert) {
            inflater.inflate(R.menu.message34_menu, menu);
        } else {
            inflater.inflate(R.menu.message32_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and inflated again each time it opens, so a push setting changed
        // since the last opening picks the matching menu.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (chatroom.pushAlert) {
            inflater.inflate(R.menu.message34_menu, menu);
        } else {
            inflater.inflate(R.menu.message32_menu, menu);
        }
        return true;
    }

    /**
     * Result code 19 marks the application as finishing but still processes the result; any other
     * code except RESULT_OK is ignored. Camera and gallery photos go through ImagePreviewer first
     * under request code 3, whose result is sent as a photo; videos and voice recordings are sent
     * directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log(".onActivityResult :  requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        if (resultCode == 19) {
            FdrApplication.finishFlag = true;
        } else if (resultCode != RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        String path;
        String type = null;
        FdrApplication.locked = false;
        switch (requestCode) {
        case ReqCodes.CAMERA_IMAGE:
            Intent intent = new Intent(context, ImagePreviewer.class);
            // The camera wrote to the file chosen in attachFromCamera, so its URI is taken from
            // imageUriTemp, not from the result intent.
            intent.setData(imageUriTemp);
            startActivityForResult(intent, 3);
            break;
        case ReqCodes.CAMERA_VIDEO:
        case ReqCodes.GALLERY_VIDEO:
            // Videos are sent with their media store path and the content resolver's MIME type.
            Uri videoUri = data.getData();
            path = getVideoPath(videoUri);
            type = getContentResolver().getType(videoUri);
            sendAttach("V", path, type);
            break;
        case ReqCodes.GALLERY_IMAGE:
            Intent intent2 = new Intent(context, ImagePreviewer.class);
            intent2.setData(data.getData());
            startActivityForResult(intent2, 3);
            break;
        case 3:
            Uri imageUri = data.getData();
            path = imageUri.getPath();
            // For content URIs, the path and MIME type come from the media store row, using the
            // last row. For other URIs, the MIME type is looked up from the text after the last
            // dot in the path, e.g. ".jpg" from "/x/a.jpg" gives the extension "jpg".
            if (imageUri.getScheme().equals("content")) {
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(imageUri, IMAGE_PATH_PROJECTION, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            path = cursor.getString(0);
                            type = cursor.getString(1);
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    toast("file error");
                } finally {
                    FdrUtil.closeDb(cursor);
                }
            } else {
                int startidx = path.lastIndexOf(".");
                String ext = path.substring(startidx);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                ext = MimeTypeMap.getFileExtensionFromUrl(ext);
                type = mime.getMimeTypeFromExtension(ext);
            }
            sendAttach("P", path, type);
            break;
        case ReqCodes.VOICE:
            Uri voiceUri = data.getData();
            if (voiceUri != null) {
                path = voiceUri.getPath();
                // Voice recordings are sent with message type "I" and a fixed audio/m4a MIME type.
                type = "audio/m4a";
                sendAttach("I", path, type);
            }
            break;
        case ReqCodes.ADD_MEMBER_TO_CHATROOM:
            // Reloads the room so the title and member header pick up the new members.
            loadChatroom();
            break;
        }
    }

    /* ContextMenu */
    @Override
    public void onCreateContextMenu(ContextMenu cm, View v, ContextMenuInfo ci) {
        // Only the error icon of a sent row gets this menu; item 0 retries that message and item 1
        // deletes it.
        log(".onCreateContextMenu");
        if (v.getId() == R.id.imgError) {
            cm.setHeaderTitle(context.getResources().getString(R.string.AlertSelection));
            cm.add(MSG_RESEND, 0, 0, context.getResources().getString(R.string.MESSAGES_ACTION_RETRY));
            cm.add(MSG_RESEND, 1, 0, context.getResources().getString(R.string.Delete));
        }
    }

    /**
     * checkedMsgId holds the id that the error icon's click listener stored by the time an item is
     * picked. Retry swaps the icon for the sending animation and records the id so that rebinding
     * keeps it; delete removes that one message and reloads the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MSG_RESEND && checkedMsgId.size() == 1) {
            log(".onContextItemSelected : RESEND " + checkedMsgId.get(0));
            switch (item.getItemId()) {
            case 0:
                imgError.setBackgroundResource(R.drawable.ani_sending);
                AnimationDrawable sending = (AnimationDrawable) imgError.getBackground();
                sending.start();

                resendingMsgId.add(checkedMsgId.get(0));
                log(".onContextItemSelected : " + checkedMsgId.get(0));

                SQLiteDatabase wDb = getWritableDatabase();
                resendMsg(checkedMsgId.get(0), wDb);
                break;
            case 1:
                SQLiteDatabase wDb2 = getWritableDatabase();
                deleteMessages(wDb2);
                break;
            default:
                break;
            }
        }
        return false;
    }

    /* UI Handlers */
    void initIconContextMenu() {
        // 사진 첨부 아이콘 생성
        Resources res = getResources();
        // Menu ids 11, 12, 31, 21 and 22 are the values attachContent switches on to pick camera
        // photo, camera video, voice, gallery photo and gallery video.
        iconContextMenu = new IconContextMenu(this, ICON_CONTEXT_MENU_ID_MSG);

        iconContextMenu.addItem(res, FdrUtil.getString(R.string.MESSAGES_ACTION_TAKE_PHOTO), R.drawable.icon_attach_picture1, 11);
        iconContextMenu.addItem(res, FdrUtil.getString(R.string.MESSAGES_ACTION_RECORD_VIDEO), R.drawable.icon_attach_movie1, 12);
        iconContextMenu.addItem(res, FdrUtil.getString(R.string.MESSAGES_ACTION_RECORD_VOICE), R.drawable.icon_attach_voice, 31);
        iconContextMenu.addItem(res, FdrUtil.getString(R.string.MESSAGES_ACTION_SELECT_PHOTO), R.drawable.icon_attach_picture2, 21);
        iconContextMenu.addItem(res, FdrUtil.getString(R.string.MESSAGES_ACTION_SELECT_VIDEO), R.drawable.icon_attach_movie2, 22);

        iconContextMenu.setOnClickListener(new IconContextMenuOnClickListener() {
            @Override
            public void onClick(int menuId) {
                attachContent(menuId);
            }
        });
    }

    /**
     * Item positions go to saveMessages as they are: 0 saves text only, 1 also copies attachments,
     * and 2 only dismisses. Position 2 is preselected.
     */
    void initSavePopup() {
        String[] arrSaveMsg = { FdrUtil.getString(R.string.MESSAGES_SAVE_TEXTONLY), FdrUtil.getString(R.string.MESSAGES_SAVE_ALL), FdrUtil.getString(R.string.MESSAGES_SAVE_CANCEL) };
        DialogInterface.OnClickListener alertDialog_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 2) {
                    alertDialog.dismiss();
                } else {
                    saveMessages(which);
                }
            }
        };

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(FdrUtil.getString(R.string.MESSAGES_SAVE_TITLE));
        alertDialogBuilder.setSingleChoiceItems(arrSaveMsg, 2, alertDialog_listener);
    }

    /**
     * The item listener is set on the dialog's list view, not through the builder; positions 0, 1
     * and 2 copy, forward and share the pressed message's text.
     */
    void initMsgContextMenu() {
        // 롱프레스시 컨텍스트 메뉴 생성
        msgMenuBuilder = new AlertDialog.Builder(this);
        msgMenuBuilder.setTitle(FdrUtil.getString(R.string.AlertSelection));
        String[] arr = new String[3];
        arr[0] = FdrUtil.getString(R.string.Copy);
        arr[1] = FdrUtil.getString(R.string.Forward);
        arr[2] = FdrUtil.getString(R.string.Share);
        msgMenuBuilder.setItems(arr, null);
        // create the alert dialog
        msgMenuDialog = msgMenuBuilder.create();

        msgMenuDialog.getListView().setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (longClickItem != null) {
                    MsgObj msg = (MsgObj) longClickItem.getTag();
                    String text = msg.msgStr;
                    if (position == 0) {
                        clipboardManager.setText(text);
                        toast(FdrUtil.getString(R.string.Copied));
                    } else if (position == 1) {
                        // 메시지 포워딩
                        Intent intent = new Intent(context, Message2Activity.class);
                        // Only the message id is passed on; this activity treats an incoming
                        // Extras.MSG_ID as a message to forward once its list has loaded.
                        intent.putExtra(Extras.MSG_ID, msg.getMsgId());
                        startActivity(intent);
                    } else if (position == 2) {
                        FdrUtil.shareText(context, text);
                    }
                    msgMenuDialog.dismiss();
                    longClickItem = null;
                }
            }
        });
    }

    /**
     * Same pattern as initMsgContextMenu, with forwarding as the only item for attachment bubbles.
     */
    void initAttachContextMenu() {
        // 롱프레스시 컨텍스트 메뉴 생성
        attachMenuBuilder = new AlertDialog.Builder(this);
        attachMenuBuilder.setTitle(FdrUtil.getString(R.string.AlertSelection));
        String[] arr = new String[1];
        arr[0] = FdrUtil.getString(R.string.Forward);
        attachMenuBuilder.setItems(arr, null);
        // create the alert dialog
        attachMenuDialog = attachMenuBuilder.create();

        attachMenuDialog.getListView().setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (longClickItem != null) {
                    MsgObj msg = (MsgObj) longClickItem.getTag();
                    if (position == 0) {
                        // 메시지 포워딩
                        Intent intent = new Intent(context, Message2Activity.class);
                        intent.putExtra(Extras.MSG_ID, msg.getMsgId());
                        startActivity(intent);
                    }
                    attachMenuDialog.dismiss();
                    longClickItem = null;
                }
            }
        });
    }

    /**
     * Ids other than the five added in initIconContextMenu do nothing.
     */
    void attachContent(int menuId) {
        switch (menuId) {
        case 11:
            attachFromCamera(false);
            break;
        case 12:
            attachFromCamera(true);
            break;
        case 31:
            attachVoice();
            break;
        case 21:
            attachFromGallery(false);
            break;
        case 22:
            attachFromGallery(true);
            break;
        }
    }

    /**
     * For photos, the camera is asked to write to a JPEG under the public DCIM folder named
     * miritor_ plus the yyyyMMddHHmmss time, whose URI is kept in imageUriTemp for
     * onActivityResult. Videos get no output location and come back as the result's data URI. If
     * building the file fails, the intent is still started without an output.
     */
    void attachFromCamera(boolean isVideo) {
        log(".attachFromCamera");
        Intent intent = new Intent();
        String action = null;
        int requestCode = 0;

        if (isVideo) {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
            requestCode = ReqCodes.CAMERA_VIDEO;
        } else {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
            requestCode = ReqCodes.CAMERA_IMAGE;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                imageTemp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/miritor_" + sdf.format(new Date()) + ".jpg");
                imageUriTemp = Uri.fromFile(imageTemp);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriTemp);
                // The "crop" extra is added only on API levels below 16.
                if (Build.VERSION.SDK_INT < 16) {
                    intent.putExtra("crop", "true");
                }
            } catch (Exception ex) {
                log(".attachFromCamera : " + ex);
            }
        }
        intent.setAction(action);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a picker for images or videos; the request code decides how onActivityResult treats
     * the returned URI.
     */
    void attachFromGallery(boolean isVideo) {
        String type = null;
        int requestCode = 0;

        if (isVideo) {
            type = "video/*";
            requestCode = ReqCodes.GALLERY_VIDEO;
        } else {
            type = "image/*";
            requestCode = ReqCodes.GALLERY_IMAGE;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType(type);
        startActivityForResult(intent, requestCode);
    }

    /**
     * FdrRecorder returns the recording's URI; onActivityResult ignores a null URI.
     */
    void attachVoice() {
        Intent intent = new Intent(this, FdrRecorder.class);
        startActivityForResult(intent, ReqCodes.VOICE);
    }

    /**
     * Each of these three path helpers returns the DATA column of the first row the content
     * resolver gives for the URI; the finally block closes the cursor if the query or a read
     * fails.
     */
    String getImagePath(Uri uri) {
        Cursor cursor = null;
        String ret = null;
        try {
            cursor = getContentResolver().query(uri, IMAGE_URI_PROJECTION, null, null, null);
            cursor.moveToFirst();
            ret = cursor.getString(0);
            cursor.close();
        } finally {
            FdrUtil.closeDb(cursor);
        }
        return ret;
    }

    String getVideoPath(Uri uri) {
        Cursor cursor = null;
        String ret = null;
        try {
            cursor = getContentResolver().query(uri, VIDEO_URI_PROJECTION, null, null, null);
            cursor.moveToFirst();
            ret = cursor.getString(0);
            cursor.close();
        } finally {
            FdrUtil.closeDb(cursor);
        }
        return ret;
    }

    String getAudioPath(Uri uri) {
        Cursor cursor = null;
        String ret = null;
        try {
            cursor = getContentResolver().query(uri, AUDIO_URI_PROJECTION, null, null, null);
            cursor.moveToFirst();
            ret = cursor.getString(0);
            cursor.close();
        } finally {
            FdrUtil.closeDb(cursor);
        }
        return ret;
    }

    /**
     * Opens an attachment in MessageAttach. The background task gets a local copy path of the
     * attachment's server path from AttachManager and builds the viewer title as the sender name,
     * " - ", and the occur time in the CALL_DATE_FORMAT pattern; own messages (gbn 1) use the
     * user's own name. The screen is kept on meanwhile. If the file does not exist afterwards, the
     * error text is shown as a toast and no viewer opens.
     */
    void viewAttach(MsgObj msg) {
        log(".viewAttach : msg=" + msg);
        if (msg.getGbn() == 1) {
            msg.fromName = FdrManager.vars.fdrName;
        }
        showProgressPopup();
        if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new AsyncTask<MsgObj, Void, String>() {
            String msgType;
            String msgTitle;

            @Override
            protected String doInBackground(MsgObj... msg) {
                SimpleDateFormat sdf = new SimpleDateFormat(FdrUtil.getString(R.string.CALL_DATE_FORMAT));
                msgType = msg[0].msgType;
                Attach attach = Attach.parse(msg[0].msgStr);
                String tmppath = AttachManager.getInstance().cacheMsgFile(attach.path);
                msgTitle = msg[0].fromName + " - " + sdf.format(new Date(msg[0].getOccurTime()));
                return tmppath;
            }

            @Override
            protected void onPostExecute(String cacheUri) {
                try {
                    dismissProgressPopup();
                    if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (!new File(cacheUri).exists()) {
                        throw new Exception("No file was downloaded.");
                    }
                    Intent intent = new Intent(context, MessageAttach.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(Extras.MSG_TYPE, msgType);
                    intent.putExtra(Extras.MSG_ATTACH, cacheUri);
                    intent.putExtra(Extras.MSG_TITLE, msgTitle);
                    startActivity(intent);
                } catch (Exception e) {
                    toast(e.toString());
                }
            }

        }.execute(msg);
    }

    String getUploadType(String msgType) {
        if ("P".equals(msgType)) {
            return "IMAGE";
        } else if ("V".equals(msgType)) {
            return "VIDEO";
        } else if ("I".equals(msgType)) {
            return "SOUND";
        }
        return null;
    }

    /* INTERNAL PROCESSES */
    void createChatroom(ArrayList<String> fdrIds) {
        // Builds a new room from friend ids. One id makes a one-to-one room that is saved and
        // loaded at once; two or more make a group room, saved only after the 2011 request,
        // listing the friends plus the user's own id, gets its 2012 reply in mHandler. Ids missing
        // from the local friend table are left out of the members, but the one-or-many choice uses
        // the count of ids given. The progress popup shown here is dismissed in loadChatroom.
        showProgressPopup();
        if (roomId == null) {
            roomId = Chatroom.createRoomId();
        }

        SesData d2011;
        chatroom = new Chatroom(roomId);
        int friendCnt = fdrIds.size();
        if (friendCnt > 1) { // 2명 이상일 경우만 그룹채팅으로 결정. 자신을 제외하고
            chatroom.hasGroup = true;
        }
        log(".createChatroom : roomId=" + roomId);
        SQLiteDatabase rDb = getReadableDatabase();
        // DB에서
        for (String fdrId : fdrIds) {
            FdrFriend friend = FdrFriend.getFriendFromDbById(fdrId, rDb);
            if (friend != null) {
                chatroom.fdrIdList.add(fdrId);
                chatroom.members.add(friend);
            }
        }
        if (friendCnt == 1) {
            updateChatroom();
        } else if (friendCnt > 1) {
            ArrayList<String> array = new ArrayList<String>();
            array.addAll(chatroom.fdrIdList);
            array.add(FdrManager.vars.userId);
            d2011 = new SesData(2011);
            d2011.putBodyArray("FL", array);
            d2011.setHandler(mHandler);
            SesManager.send(d2011);
        }
    }

    /**
     * Rebuilds chatroom from the database and, when it is a group or has members, fills the
     * friends cache, registers the receiver, sets the title, loads messages and draws the member
     * header. A one-to-one room without members is reported and closed. The group title count adds
     * the user: three members show a count of 4.
     */
    void loadChatroom() {
        log(".loadChatroom");
        dismissProgressPopup();
        // Load Chatroom
        SQLiteDatabase rDb = getReadableDatabase();
        chatroom = new Chatroom(roomId);

        if (chatroom.load(rDb)) {
            log(".loadChatroom : roomId=" + roomId + ", groupId=" + chatroom.groupId + ", group=" + chatroom.hasGroup + ", count=" + chatroom.members.size());
            if (chatroom.hasGroup || chatroom.members.size() > 0) {
                friends.clear();
                for (FdrFriend friend : chatroom.members) {
                    friends.put(friend.fdrId, friend);
                }
                registerChatroom();
                // Quick Set Title
                if (!chatroom.hasGroup) {
                    txtTitle.setText(FdrUtil.getString(R.string.MESSAGES_GROUP_TITLE, chatroom.members.get(0).name));
                } else if (chatroom.members.size() > 0) {
                    txtTitle.setText(FdrUtil.getString(R.string.MESSAGES_GROUP_TITLE_WITH_COUNT, chatroom.members.get(0).name, chatroom.members.size() + 1));
                }
                loadMessages();
                loadChatMembers();
            } else {
                toast(FdrUtil.getString(R.string.MESSAGES_MSG_CREATE_ERROR));
                finish();
            }
        }
    }

    /**
     * The receiver's id is the room id and its handler is mHandler, so ChatManager can route this
     * room's messages here; deregisterChatroom removes it by the same room id.
     */
    void registerChatroom() {
        if (chatroom.roomId != null && !registered) {
            ChatManager.addMsgReceiver(new IMsgReceivable() {
                @Override
                public String getId() {
                    return String.valueOf(chatroom.roomId);
                }

                @Override
                public Handler getHandler() {
                    return mHandler;
                }
            });
            registered = true;
        }
    }

    void deregisterChatroom() {
        if (roomId != null && registered) {
            ChatManager.removeMsgReceiver(roomId); // room 번호로 삭제해야함.
            registered = false;
        }
    }

    /**
     * Reads at most the first six entries; an unset value leaves the list empty. Example: "4|11|0"
     * gives [4, 11, 0].
     */
    void loadRecentEmoticons(SQLiteDatabase rDb) {
        recentEmoticons.clear();
        String temp = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.RecentEmoticons);
        if (!FdrUtil.isNullOrEmpty(temp)) {
            String[] temps = temp.split("\\|");
            for (int i = 0; i < temps.length; i++) {
                if (i >= 6) break;
                recentEmoticons.add(Integer.parseInt(temps[i]));
            }
        }
    }

    /**
     * One-to-one rooms show a single column and a free-call button for the only member; groups
     * show five columns of fixed width, with the expand button only when there are more than five
     * members. Tapping a member opens FriendInfo with that friend's contact and fdr ids.
     */
    void loadChatMembers() {
        log(".loadChatMembers");
        if (!chatroom.hasGroup) {
            grdHeader.setNumColumns(1);
            grdHeader.setColumnWidth(-1);
            btnFreeCall.setTag(chatroom.members.get(0));
            btnFreeCall.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FdrFriend friend = (FdrFriend) v.getTag();
                    CallManager.call(friend);
                }
            });
        } else {
            grdHeader.setNumColumns(5);
            grdHeader.setColumnWidth(imgHelper.convDip2Pixcel(46.62));
            // expanded 값을 반전 시키고, toggleMemberView 호출.
            expanded = !expanded;
            // Flipping expanded first makes the toggle reapply the current state: false becomes
            // true, and toggleMemberView then collapses the header to one line and sets it back to
            // false.
            toggleMemberView();
        }
        btnFreeCall.setVisibility(chatroom.hasGroup ? View.GONE : View.VISIBLE);
        btnExpand.setVisibility(chatroom.members.size() > 5 ? View.VISIBLE : View.GONE);
        final MsgFriendAdapter gridAdapter = new MsgFriendAdapter(this);
        grdHeader.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FdrFriend friend = chatroom.members.get(position);
                Intent intent = new Intent(getThis(), FriendInfo.class);
                intent.putExtra(Extras.SELECTED_ONE_ID_PAIR, new ContactsManager.IdPair(friend.contactId, friend.fdrId));
                startActivity(intent);
            }
        });
        runOnUiThread(new Runnable() {
            public void run() {
                if (gridAdapter != null) grdHeader.setAdapter(gridAdapter);
            }
        });
    }

    /**
     * Expanding sets the header height to WRAP_CONTENT and shows the close icon; collapsing sets
     * it to one HEADER_LINE_DP line and shows the open icon. The expanded field is updated to
     * match.
     */
    void toggleMemberView() {
        LinearLayout.LayoutParams params;
        // 접혔을 경우
        int heightPx;
        boolean bExpanded;
        int btnResrcId;
        if (!expanded) {
            params = (LinearLayout.LayoutParams) layHeader.getLayoutParams();
            bExpanded = true;
            heightPx = imgHelper.convDip2Pixcel(HEADER_LINE_DP) * 3;
            btnResrcId = R.drawable.btn_flist_close;
            heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // 펼쳤을 경우
        else {
            params = (LinearLayout.LayoutParams) layHeader.getLayoutParams();
            bExpanded = false;
            heightPx = imgHelper.convDip2Pixcel(HEADER_LINE_DP);
            btnResrcId = R.drawable.btn_flist_open;
        }
        params.height = heightPx;
        layHeader.setLayoutParams(params);
        expanded = bExpanded;
        btnExpand.setImageResource(btnResrcId);
    }

    /**
     * Queries all of the room's messages in occur_time order on a background task, which also
     * starts marking unread ones as read. The first result creates the list adapter with the item
     * layout matching the chat background and also gives it the query, arguments and database;
     * later results swap the cursor. A null cursor leaves the list unchanged.
     */
    void loadMessages() {
        log(".loadMessages");
        String query = "select " + ChatManager.getMsgColumns() + " from fdr_msg where room_id = ? order by occur_time ";
        String[] args = FdrUtil.formatQueryArg(roomId);

        new AsyncTask<Object, Void, Cursor>() {
            SQLiteDatabase rDb;

            @Override
            protected Cursor doInBackground(Object... param) {
                rDb = (SQLiteDatabase) param[0];
                String query = (String) param[1];
                String[] args = (String[]) param[2];
                updateNewFlags();
                Cursor cursor = null;
                try {
                    cursor = rDb.rawQuery(query, args);
                } catch (Exception e) {
                    log(".loadMessages.doInBackground : err=" + e);
                }
                return cursor;
            }

            @Override
            protected void onPostExecute(final Cursor result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            if (mListAdapter == null) {
                                int itemLayout = context.getResources().getIdentifier("message_chatroom_msg" + FdrConfig.chatroomBackground, "layout", "com.miritor");
                                MsgListAdapter listAdapter = new MsgListAdapter(getThis(), result, itemLayout, query, args, rDb);
                                mListAdapter = listAdapter;
                                mListView.setAdapter(listAdapter);
                            } else {
                                mListAdapter.changeCursor(result);
                            }
                        }

                        // uriSharing와 txtSharing을 초기화할 것이므로 ChatActivity가 restart되어도 발송되지 않음.
                        if (uriSharing != null) {
                            String mimeType = getContentResolver().getType(uriSharing);
                            if (mimeType != null) {
                                if (mimeType.indexOf("image/") == 0) {
                                    sendAttach("P", getImagePath(uriSharing), mimeType);
                                } else if (mimeType.indexOf("video/") == 0) {
                                    sendAttach("V", getVideoPath(uriSharing), mimeType);
                                } else if (mimeType.indexOf("audio/") == 0) {
                                    sendAttach("I", getAudioPath(uriSharing), mimeType);
                                }
                            } else {
                                toast(FdrUtil.getString(R.string.MESSAGES_ERR_UNKNOWN_FILE));
                            }
                            uriSharing = null;
                        } else if (!FdrUtil.isNullOrEmpty(txtSharing)) {
                            sendMsg(txtSharing);
                            txtSharing = null;
                        } else if (msgForwarded != null) {
                            msgForwarded.load(getReadableDatabase());
                            forwardMsg(msgForwarded, getWritableDatabase());
                            msgForwarded = null;
                        }
                        log(".loadMessages : executed");
                    }
                });
            }

        }.execute(getReadableDatabase(), query, args);
    }

    /* UI Event handlers */
    public void mOnClick(View v) {
        // Send turns emoticon spans back into their text codes before sending, then clears the
        // field and hides the emoticon panel. A fresh recent-emoticon adapter is set each time the
        // panel opens, so it shows the latest order.
        switch (v.getId()) {
        case R.id.btnSend:
            String msg = decodeMsg(txtMsg.getText());
            sendMsg(msg);
            txtMsg.setText("");
            layEmoticon.setVisibility(View.GONE);
            break;
        case R.id.btnAttach:
            showDialog(ICON_CONTEXT_MENU_ID_MSG);
            break;
        case R.id.btnEmoticon:
            grdEmoticonRecent.setAdapter(new RecentEmoticonAdapter());
            layEmoticon.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Local id of a new outgoing message: the current milliseconds, a dash, then
     * FdrUtil.getRandomFlag(). Ids made in the same millisecond differ only by that suffix.
     */
    String genMsgId() {
        return System.currentTimeMillis() + "-" + FdrUtil.getRandomFlag();
    }

    /**
     * Writes the message through ChatManager and reloads the list so the row appears at once.
     */
    void addToDb(MsgObj msgObj) {
        log(".addToDb : msgObj=" + msgObj);
        SQLiteDatabase wDb = getWritableDatabase();
        ChatManager.addMsgObjToDb(msgObj, wDb);
        if (mListAdapter != null) {
            mListAdapter.reload();
        }
    }

    /**
     * Empty or null text is not sent. The row is stored as gbn 1 with type M before the request
     * goes out, so it shows while sending; its MsgHandler later sets the status and server id.
     */
    void sendMsg(String msg) {
        if (FdrUtil.isNullOrEmpty(msg)) return;
        String msgId = genMsgId();
        MsgObj msgObj = new MsgObj(msgId, roomId, 1);
        if (chatroom.groupId != null) {
            msgObj.groupId = chatroom.groupId;
        }
        msgObj.msgType = "M";
        msgObj.msgStr = msg;
        log(".sendMsg : " + msgObj);

        addToDb(msgObj);

        // send sesdata to server
        SesData mdata = getSendMsg(msg);
        mdata.setHandler(new MsgHandler(msgObj));
        SesManager.send(mdata);
    }

    /**
     * Sends a photo (P), video (V) or voice recording (I). The limits are 2 MB for images and 30
     * MB for video and audio, and an oversized file only shows a toast. Otherwise the row is
     * stored with the local path as its text and the file is uploaded. On success the row's text
     * becomes "1.0|path|thumb", the file is copied into the message cache and the message is sent;
     * an upload failure or a cancel deletes the row.
     */
    void sendAttach(String msgType, String path, String mimeType) {
        log(".sendAttach : msgType=" + msgType + ", path=" + path + ", mimeType=" + mimeType);
        String msgId = genMsgId();
        MsgObj msgObj = new MsgObj(msgId, roomId, 1);
        if (chatroom.groupId != null) {
            msgObj.groupId = chatroom.groupId;
        }
        msgObj.msgType = msgType;
        msgObj.msgStr = path;

        String uploadType = getUploadType(msgType);
        File file = new File(path);
        // The division is on longs, so the size is whole megabytes rounded down: 2,621,440 bytes
        // gives 2, which passes the image limit, and 3,145,728 bytes gives 3, which does not.
        double fileSize = file.length() / 1024 / 1024;
        log(".sendAttach : fileSize=" + fileSize + ", uploadType=" + uploadType + ", msgType=" + msgType);
        if (uploadType.equals("IMAGE") && fileSize > 2.0) {
            toast(FdrUtil.getString(R.string.MAX_IMAGE_SIZE_EXCEED, 2));
        } else if (uploadType.equals("VIDEO") && fileSize > 30.0) {
            toast(FdrUtil.getString(R.string.MAX_VIDEO_SIZE_EXCEED, 30));
        } else if (uploadType.equals("SOUND") && fileSize > 30.0) {
            toast(FdrUtil.getString(R.string.MAX_AUDIO_SIZE_EXCEED, 30));
        } else {
            addToDb(msgObj);
            mListAdapter.reload();
            AsyncUploadTask uploadTask = new AsyncUploadTask(msgObj) {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Progress is drawn only when a row has registered its progress bar for this
                    // message.
                    if (values == null) return;
                    if (msgProgressbar.get(msgObj.getMsgId()) != null) {
                        msgProgressbar.get(msgObj.getMsgId()).setProgress(values[0]);
                    }
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    try {
                        // Both maps are cleared first, so the row stops showing upload progress
                        // whatever the result.
                        msgProgressbar.remove(msgObj.getMsgId());
                        uploadTaskMap.remove(msgObj.getMsgId());
                        if (result == null) throw new Exception("json is null");
                        log(".sendAttach : ATTACH RESULT = " + result);
                        // A RESULT of 0 means success; any other value, or a null JSON, goes to
                        // the catch, which deletes the row. An empty PATH with RESULT 0 does
                        // nothing further.
                        int code = result.optInt("RESULT");
                        if (code == 0) {
                            String attached_path = result.optString("PATH");
                            String thumb_path = result.optString("THUMB");
                            // 파일목록 문자열 조합
                            attached_path = AttachManager.encodeIfNeed(attached_path);
                            thumb_path = AttachManager.encodeIfNeed(thumb_path);
                            if (!FdrUtil.isNullOrEmpty(attached_path)) {
                                if (FdrUtil.isNullOrEmpty(thumb_path)) {
                                    // Without a thumbnail, the full file's path serves as the
                                    // thumbnail too.
                                    thumb_path = attached_path;
                                }
                                msgObj.msgStr = "1.0|" + attached_path + "|" + thumb_path;
                                addToDb(msgObj);
                                // Copy file to cache
                                try {
                                    // The cache copy is named after the last segment of the server
                                    // path: for "a/b/c.jpg" it is FdrManager.cacheRootDir +
                                    // "/msg/c.jpg". A copy failure is only logged.
                                    File cache = new File(FdrManager.cacheRootDir + "/msg/" + attached_path.replaceAll("^.*/", ""));
                                    FileInputStream is = new FileInputStream(file);
                                    FileOutputStream os = new FileOutputStream(cache);
                                    FileChannel source = is.getChannel();
                                    FileChannel dest = os.getChannel();
                                    dest.transferFrom(source, 0, source.size());
                                    is.close();
                                    os.close();
                                } catch (Exception ex) {
                                    log(".sendAttach : cache file=" + file.getPath() + ex.toString());
                                }
                                log(".sendAttach : msgStr=" + msgObj.msgStr);
                                SesData mdata = getSendMsgData(msgObj.msgType, msgObj.msgStr);
                                mdata.setHandler(new MsgHandler(msgObj));
                                SesManager.send(mdata);
                            }
                        } else {
                            throw new Exception("result=" + code);
                        }
                    } catch (Exception ex) {
                        toast(FdrUtil.getString(R.string.MSG_UPLOAD_FAILED));
                        // checkedMsgId is replaced by this one id, so deleteMessages removes only
                        // this row.
                        checkedMsgId.clear();
                        checkedMsgId.add(msgObj.getMsgId());
                        SQLiteDatabase wDb = getWritableDatabase();
                        deleteMessages(wDb);
                    }
                }

                @Override
                protected void onCancelled() {
                    log(".onCancelled : msg_id=" + msgObj.getMsgId());
                    msgProgressbar.remove(msgObj.getMsgId());
                    uploadTaskMap.remove(msgObj.getMsgId());
                    stopProgressTimer();
                    // Also stops the task's progress timer and shuts down its HTTP connection
                    // manager.
                    httpClient.getConnectionManager().shutdown();
                    // 삭제 - 방금 보낸메시지를 미리삭제함.
                    checkedMsgId.clear();
                    checkedMsgId.add(msgId);
                    SQLiteDatabase wDb = getWritableDatabase();
                    deleteMessages(wDb);
                }
            };
            // Keyed by the task's id; bindView and the cancel button look the task up by message
            // id.
            uploadTaskMap.put(uploadTask.getId(), uploadTask);
            uploadTask.execute(FdrManager.vars.userId, FdrManager.vars.userPass, uploadType, file, mimeType);
        }
    }

    /**
     * Reads the stored row, sets its status back to 0 and sends its type and text again with a new
     * MsgHandler; nothing happens when the id is not found.
     */
    void resendMsg(String msgId, SQLiteDatabase wDb) {
        Cursor cursor = null;
        try {
            cursor = wDb.rawQuery("select * from fdr_msg where msg_id = ?", new String[] { msgId });
            if (cursor.moveToNext()) {
                MsgObj msgObj = new MsgObj(msgId, cursor.getString(cursor.getColumnIndex("room_id")), 1);
                msgObj.msgType = cursor.getString(cursor.getColumnIndex("msg_type"));
                msgObj.msgStr = cursor.getString(cursor.getColumnIndex("msg_str"));
                msgObj.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                // UPDATE MESSAGE STATUS
                wDb.execSQL("update fdr_msg set status = 0 where msg_id = ?", new Object[] { msgId });
                SesData mdata = getSendMsgData(msgObj.msgType, msgObj.msgStr);
                mdata.setHandler(new MsgHandler(msgObj));
                SesManager.send(mdata);
            }
            cursor.close();
            cursor = null;
        } finally {
            FdrUtil.closeDb(cursor);
        }
    }

    /**
     * Makes a new own message with a fresh id, carrying the loaded message's type and content and
     * the user as sender, then stores it and sends it to this room.
     */
    void forwardMsg(FdrMsg msg, SQLiteDatabase wDb) {
        Vars vars = FdrManager.vars;
        log(".forwardMsg : msg=" + msg);
        MsgObj msgObj = new MsgObj(genMsgId(), chatroom.roomId, 1);
        msgObj.msgType = msg.type;
        msgObj.msgStr = msg.content;
        msgObj.groupId = chatroom.groupId;
        msgObj.fromId = vars.userId;
        msgObj.fromNumber = vars.phoneNumber;
        msgObj.fromName = vars.fdrName;
        addToDb(msgObj);
        SesData mdata = getSendMsgData(msgObj.msgType, msgObj.msgStr);
        mdata.setHandler(new MsgHandler(msgObj));
        SesManager.send(mdata);
    }

    // SESSION 40##
    SesData getSendMsgData(String msgType, String msgBody) {
        // Group rooms send a 4031 request with "GI" set to the group id; one-to-one rooms send
        // 4001 with "FI" set to the first member's fdr id. Both carry "MT" and "MS". The result is
        // null when roomId is empty or a one-to-one room has no members. The callers here call
        // setHandler again with a MsgHandler.
        log(".getSendMsgData(" + chatroom.hasGroup + ") : msgType=" + msgType + ", msgBody=" + msgBody);
        if (FdrUtil.isNullOrEmpty(roomId)) {
            return null;
        } else if (chatroom.hasGroup) {
            SesData d4031 = new SesData(4031);
            d4031.putBodyVal("GI", chatroom.groupId);
            d4031.putBodyVal("MT", msgType);
            d4031.putBodyVal("MS", msgBody);
            d4031.setHandler(mHandler);
            return d4031;
        } else {
            if (chatroom.members.size() > 0) {
                String fdrId = null;
                try {
                    fdrId = chatroom.members.get(0).fdrId;
                } catch (Exception ex) {
                    log(".getSendMsgData : err=" + ex);
                }
                SesData d4001 = new SesData(4001);
                d4001.putBodyVal("FI", fdrId);
                d4001.putBodyVal("MT", msgType);
                d4001.putBodyVal("MS", msgBody);
                d4001.setHandler(mHandler);
                return d4001;
            }
        }
        return null;
    }

    /**
     * Text messages use type M.
     */
    SesData getSendMsg(String msg) {
        return getSendMsgData("M", msg);
    }

    /* OVERRIDE METHODS */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ICON_CONTEXT_MENU_ID_MSG is handled here, producing the attach-media menu.
        switch (id) {
        case ICON_CONTEXT_MENU_ID_MSG:
            return iconContextMenu.createMenu(FdrUtil.getString(R.string.MESSAGES_ACTION_ATTACH_MEDIA));
        }
        return super.onCreateDialog(id);
    }

    /* CLASSES */
    static class Attach {
        /**
         * Parsed form of an attachment message's text: either a bare path, or "ratio|path|thumb"
         * as written by sendAttach.
         */
        String path;
        String thumb;
        float ratio;

        /**
         * Returns null for null or blank input. A text with no "|" is taken whole as the path;
         * otherwise the first part is read as a float ratio, so a non-numeric first part throws.
         * Example: "1.0|a/b.jpg|a/b_t.jpg" gives ratio 1.0, path "a/b.jpg" and thumb "a/b_t.jpg".
         */
        public static Attach parse(String ms) {
            Attach ret = null;
            if (ms != null) {
                String tms = ms.trim();
                if (tms.length() != 0) {
                    ret = new Attach();
                    String[] sary = tms.split("\\|");
                    if (sary.length == 1) {
                        ret.path = tms;
                    } else {
                        if (sary.length > 0) {
                            ret.ratio = Float.parseFloat(sary[0]);
                        }
                        if (sary.length > 1) {
                            ret.path = sary[1].trim();
                        }
                        if (sary.length > 2) {
                            ret.thumb = sary[2].trim();
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * View references of one message row, filled once in newView and reused by bindView.
     */
    class MsgViewHolder {
        ViewGroup layRecvMsg, laySendMsg, layDate, layNoti;
        LinearLayout laySendBar, laySendBar2;
        ImageView imgPhotoRecv, imgAttachRecv, imgAttachSend, imgError;
        TextView txtNameRecv, txtTimeRecv, txtMsgRecv, txtTimeSend, txtMsgSend, txtDate, txtNoti, txtReadCnt;
        CheckBox chkSelect;
        ImageButton btnUploadCancel;
        ProgressBar prgUpload;
    }

    /**
     * Feeds the member header grid from chatroom.members, so it must be created after the chatroom
     * is loaded.
     */
    class MsgFriendAdapter extends BaseAdapter {
        Context context;

        public MsgFriendAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return chatroom.members.size();
        }

        @Override
        public Object getItem(int position) {
            return chatroom.members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The item layout depends on whether the room is a group, and the "today" text is filled
         * only when the layout has that view. The default thumbnail is set before the async load,
         * so a recycled view shows it instead of the previous member's photo while loading.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgFriendViewHolder viewHolder;
            if (convertView == null) {
                if (!chatroom.hasGroup) {
                    convertView = View.inflate(context, R.layout.message_friend2, null);
                } else {
                    convertView = View.inflate(context, R.layout.message_friend, null);
                }
                viewHolder = new MsgFriendViewHolder();
                viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                if (convertView.findViewById(R.id.txtToday) != null) {
                    viewHolder.txtToday = (TextView) convertView.findViewById(R.id.txtToday);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MsgFriendViewHolder) convertView.getTag();
            }
            FdrFriend friend = chatroom.members.get(position);
            viewHolder.imgPhoto.setImageBitmap(ImageHelper2.getDefaultThumb(H_FRIEND_THUMB_SIZE)); // DEFAULT image
            friend.setThumbAsync(viewHolder.imgPhoto, H_FRIEND_THUMB_SIZE);
            viewHolder.txtName.setText(friend.name);
            if (viewHolder.txtToday != null) {
                viewHolder.txtToday.setText(friend.today);
            }
            return convertView;
        }
    }

    class MsgFriendViewHolder {
        ImageView imgPhoto;
        TextView txtName, txtToday;
    }

    /**
     * Binds fdr_msg rows as received, sent or notice bubbles with date bars, read counts, upload
     * progress and resend state, reading activity state such as checkedMsgId, readCount,
     * uploadTaskMap, localAttaches and friends.
     */
    class MsgListAdapter extends AFdrCursorListAdapter {
        /**
         * Calendar of each row's message by cursor position; a row compares its day with the
         * previous position's to decide whether to show the date bar.
         */
        HashMap<Integer, Calendar> mapDate = new HashMap<Integer, Calendar>();
        /**
         * Message id to the image view waiting for that message's thumbnail.
         */
        HashMap<String, ImageView> mapAttach = new HashMap<String, ImageView>();
        /**
         * sdf1 formats the date bar, sdf2 compares days, and sdf3 formats message times.
         */
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd(E)");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf3 = new SimpleDateFormat("H:mm a");
        boolean updateFlag = false;
        int scrollState = 0;
        /**
         * Long-press on text bubbles opens the copy/forward/share menu; returning false leaves the
         * event unconsumed.
         */
        OnLongClickListener longClickListener = new OnLongClickListener() {
            public boolean onLongClick(View v) {
                longClickItem = v;
                msgMenuDialog.show();
                return false;
            }
        };
        OnLongClickListener attachLongClickListener = new OnLongClickListener() {
            public boolean onLongClick(View v) {
                longClickItem = v;
                attachMenuDialog.show();
                // Consumed, so the tap that ends the press does not also open the viewer.
                return true;
            }
        };

        /**
         * Tapping an attachment opens it through viewAttach, using the MsgObj tagged in bindView.
         */
        OnClickListener attachListener = new OnClickListener() {
            public void onClick(View v) {
                MsgObj msgObj = (MsgObj) v.getTag();
                viewAttach(msgObj);
            }
        };

        /**
         * Clears the shared per-list caches, since a new adapter means a freshly loaded list.
         */
        public MsgListAdapter(Context context, Cursor c, int layoutId, String query, String[] args, SQLiteDatabase rDb) {
            super(context, c, layoutId, query, args, rDb);
            mapPosition.clear();
            readCount.clear();
            mapAttach.clear();
        }

        /**
         * Before each reload, the cached read counts and waiting thumbnail views are dropped and
         * unread rows are marked read.
         */
        @Override
        public void reload() {
            readCount.clear();
            mapAttach.clear();
            updateNewFlags();
            super.reload();
        }

        /**
         * Listeners are attached once per inflated view and find their message through the tags
         * set in bindView. Received text is at most the screen width minus 126.54 dp wide, and
         * both bubble texts use the chat font size from FdrConfig converted to pixels.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(layoutId, parent, false);
            MsgViewHolder viewHolder = new MsgViewHolder();
            viewHolder.layRecvMsg = (ViewGroup) view.findViewById(R.id.layRecvMsg);
            viewHolder.imgPhotoRecv = (ImageView) view.findViewById(R.id.imgPhotoRecv);
            viewHolder.txtNameRecv = (TextView) view.findViewById(R.id.txtNameRecv);
            viewHolder.txtTimeRecv = (TextView) view.findViewById(R.id.txtTimeRecv);
            viewHolder.txtMsgRecv = (TextView) view.findViewById(R.id.txtMsgRecv);
            viewHolder.imgAttachRecv = (ImageView) view.findViewById(R.id.imgAttachRecv);
            viewHolder.laySendMsg = (ViewGroup) view.findViewById(R.id.laySendMsg);
            viewHolder.txtTimeSend = (TextView) view.findViewById(R.id.txtTimeSend);
            viewHolder.txtMsgSend = (TextView) view.findViewById(R.id.txtMsgSend);
            viewHolder.txtReadCnt = (TextView) view.findViewById(R.id.txtReadCnt);
            viewHolder.imgAttachSend = (ImageView) view.findViewById(R.id.imgAttachSend);
            viewHolder.layDate = (ViewGroup) view.findViewById(R.id.layDate);
            viewHolder.txtDate = (TextView) view.findViewById(R.id.txtDate);
            viewHolder.layNoti = (ViewGroup) view.findViewById(R.id.layNoti);
            viewHolder.txtNoti = (TextView) view.findViewById(R.id.txtNoti);
            viewHolder.chkSelect = (CheckBox) view.findViewById(R.id.chkSelect);
            viewHolder.prgUpload = (ProgressBar) view.findViewById(R.id.prgUpload);
            viewHolder.btnUploadCancel = (ImageButton) view.findViewById(R.id.btnUploadCancel);
            viewHolder.laySendBar = (LinearLayout) view.findViewById(R.id.laySendBar);
            viewHolder.laySendBar2 = (LinearLayout) view.findViewById(R.id.laySendBar2);
            viewHolder.imgError = (ImageView) view.findViewById(R.id.imgError);
            viewHolder.imgAttachRecv.setOnClickListener(attachListener);
            viewHolder.imgAttachSend.setOnClickListener(attachListener);
            viewHolder.txtMsgSend.setOnLongClickListener(longClickListener);
            viewHolder.txtMsgRecv.setOnLongClickListener(longClickListener);
            viewHolder.imgPhotoRecv.setOnClickListener(photoListener);
            viewHolder.imgAttachSend.setOnLongClickListener(attachLongClickListener);
            viewHolder.imgAttachRecv.setOnLongClickListener(attachLongClickListener);
            viewHolder.txtMsgRecv.setMaxWidth(display.getWidth() - imgHelper.convDip2Pixcel(126.54));
            viewHolder.txtMsgSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, imgHelper.convDip2Pixcel(FdrConfig.chatroomFontSize));
            viewHolder.txtMsgRecv.setTextSize(TypedValue.COMPLEX_UNIT_PX, imgHelper.convDip2Pixcel(FdrConfig.chatroomFontSize));
            registerForContextMenu(viewHolder.imgError);
            // Tapping the error icon opens its context menu and stores the row's message id as the
            // only checked id, which onContextItemSelected needs.
            viewHolder.imgError.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    openContextMenu(v);
                    imgError = (ImageView) v;
                    checkedMsgId.clear();
                    checkedMsgId.add(v.getTag().toString());
                }
            });

            view.setTag(viewHolder);
            return view;
        }

        /**
         * Tags each clickable view with this row's message or id, lets switchChatItemView fill the
         * bubble, then decides the date bar. Position 0 shows it; any other row hides it when the
         * previous position's message falls on the same yyyyMMdd day, and shows the formatted date
         * otherwise.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MsgObj msgObj = ChatManager.getMsgFromCursor(cursor);
            MsgViewHolder viewHolder = (MsgViewHolder) view.getTag();

            viewHolder.imgAttachRecv.setTag(msgObj);
            viewHolder.imgAttachSend.setTag(msgObj);
            viewHolder.txtMsgSend.setTag(msgObj);
            viewHolder.txtMsgRecv.setTag(msgObj);
            viewHolder.btnUploadCancel.setTag(msgObj.getMsgId());
            viewHolder.chkSelect.setTag(msgObj.getMsgId());
            // Ticking toggles the row's id in checkedMsgId.
            viewHolder.chkSelect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        String msgId = v.getTag().toString();
                        if (checkedMsgId.contains(msgId)) {
                            checkedMsgId.remove(msgId);
                        } else {
                            checkedMsgId.add(msgId);
                        }
                    }
                }
            });
            // ERROR ID 에 TAG 달아줌.
            viewHolder.imgError.setTag(msgObj.getMsgId());
            mapPosition.put(msgObj.getMsgId(), cursor.getPosition());
            switchChatItemView(view, viewHolder, msgObj);

            Calendar msgDate = Calendar.getInstance();
            msgDate.setTime(new Date(msgObj.getOccurTime()));
            // 첫번째 아이템은 항상 날자를 표시해야한다.
            if (mapDate.get(cursor.getPosition()) == null) {
                // Only the first date cached for a position is kept.
                mapDate.put(cursor.getPosition(), msgDate);
            }
            // Fill in the previous row's date from the cursor when it is not cached yet
            if (cursor.getPosition() != 0 && mapDate.get(cursor.getPosition() - 1) == null && cursor.moveToPrevious()) {
                Calendar msgDate2 = Calendar.getInstance();
                msgDate2.setTime(new Date(cursor.getLong(cursor.getColumnIndex("occur_time"))));
                mapDate.put(cursor.getPosition(), msgDate2);
                // Returns the cursor to this row, since it was stepped back to read the previous
                // one.
                cursor.moveToNext();
            }
            if (cursor.getPosition() != 0 && mapDate.get(cursor.getPosition() - 1) != null && sdf2.format(mapDate.get(cursor.getPosition() - 1).getTime()).equals(sdf2.format(msgDate.getTime()))) {
                viewHolder.layDate.setVisibility(View.GONE);
            } else {
                viewHolder.layDate.setVisibility(View.VISIBLE);
                viewHolder.txtDate.setText(sdf1.format(msgDate.getTime()));
            }
        }

        /**
         * gbn 3 rows show only the notice layout, gbn 2 only the received bubble and gbn 1 only
         * the sent bubble; inside a bubble, type M shows text and any other type the attachment
         * image. Layouts hidden here are shown again by enableChatItemView.
         */
        void switchChatItemView(View convertView, MsgViewHolder viewHolder, MsgObj msgObj) {
            int gbn = msgObj.getGbn();
            if (gbn == 3) {
                disableChatItemView(viewHolder.layRecvMsg);
                disableChatItemView(viewHolder.laySendMsg);
            } else {
                disableChatItemView(viewHolder.layNoti);
                if (gbn == 2) {
                    disableChatItemView(viewHolder.laySendMsg);
                    if (msgObj.msgType.equals("M")) {
                        viewHolder.txtMsgRecv.setVisibility(View.VISIBLE);
                        viewHolder.imgAttachRecv.setVisibility(View.GONE);
                    } else {
                        viewHolder.txtMsgRecv.setVisibility(View.GONE);
                        viewHolder.imgAttachRecv.setVisibility(View.VISIBLE);
                    }
                } else if (gbn == 1) {
                    disableChatItemView(viewHolder.layRecvMsg);
                    if (msgObj.msgType.equals("M")) {
                        viewHolder.txtMsgSend.setVisibility(View.VISIBLE);
                        viewHolder.imgAttachSend.setVisibility(View.GONE);
                    } else {
                        viewHolder.txtMsgSend.setVisibility(View.GONE);
                        viewHolder.imgAttachSend.setVisibility(View.VISIBLE);
                    }
                }
            }
            enableChatItemView(viewHolder, msgObj);
        }

        /**
         * Fills the visible layout. Received rows look up the sender in the friends cache, reading
         * the database on a miss, and show text, a photo thumbnail, or a fixed icon for video and
         * voice. Sent rows show the time, read count and one of three status views: the sending
         * bar, the upload bar, or the error icon when both bars are hidden.
         */
        void enableChatItemView(MsgViewHolder viewHolder, MsgObj msgObj) {
            int msgGbn = msgObj.getGbn();
            String msgType = msgObj.msgType;
            String msgStr = msgObj.msgStr;
            ViewGroup layout = null;
            if (resendingMsgId.contains(msgObj.getMsgId())) {
                viewHolder.imgError.setBackgroundResource(R.drawable.ani_sending);
                AnimationDrawable sending = (AnimationDrawable) viewHolder.imgError.getBackground();
                sending.start();
            } else {
                viewHolder.imgError.setBackgroundResource(R.drawable.resend);
            }
            if (msgGbn == 3) {
                layout = viewHolder.layNoti;
                viewHolder.txtNoti.setText(msgStr);
            } else if (msgGbn == 2) {
                layout = viewHolder.layRecvMsg;
                FdrFriend friend;
                if (friends.get(msgObj.fromId) == null) {
                    SQLiteDatabase db2 = dbHelper2.getReadableDatabase();
                    friend = FdrFriend.getFriendFromDbById(msgObj.fromId, db2);
                    friends.put(msgObj.fromId, friend);
                    db2.close();
                } else {
                    friend = friends.get(msgObj.fromId);
                }
                if (friend != null) {
                    friend.setThumbAsync(viewHolder.imgPhotoRecv, M_FRIEND_THUMB_SIZE);
                    viewHolder.txtNameRecv.setText(friend.name);
                    viewHolder.txtTimeRecv.setText(sdf3.format(new Date(msgObj.getOccurTime())));
                    viewHolder.imgPhotoRecv.setTag(friend);
                    if ("M".equals(msgType)) {
                        viewHolder.txtMsgRecv.setText(FdrUtil.encodeMsg(msgStr, imgHelper.convDip2Pixcel(ICON_WIDTH)));
                    } else if ("P".equals(msgType)) {
                        // A thumbnail cached earlier is used directly; otherwise a thumbnail task
                        // starts only when the message has a thumb path, and the placeholder shows
                        // until it finishes.
                        Uri localUri = null;
                        if (localAttaches.get(msgObj.getMsgId()) != null) {
                            localUri = localAttaches.get(msgObj.getMsgId());
                        } else {
                            Attach attach = Attach.parse(msgStr);
                            if (!FdrUtil.isNullOrEmpty(attach.thumb)) {
                                setThumb(msgObj, viewHolder.imgAttachRecv);
                            }
                        }
                        if (localUri != null) {
                            viewHolder.imgAttachRecv.setImageURI(localUri);
                        } else {
                            viewHolder.imgAttachRecv.setImageResource(R.drawable.msg_photo);
                        }
                    } else if ("V".equals(msgType)) {
                        viewHolder.imgAttachRecv.setImageResource(R.drawable.icon_movie);
                    } else if ("I".equals(msgType)) {
                        viewHolder.imgAttachRecv.setImageResource(R.drawable.icon_vms);
                    } else {
                        viewHolder.txtMsgRecv.setText("");
                    }
                }
            } else if (msgGbn == 1) {
                layout = viewHolder.laySendMsg;
                // While the upload task exists, this row's bar receives its progress.
                if (uploadTaskMap.get(msgObj.getMsgId()) != null) {
                    msgProgressbar.put(msgObj.getMsgId(), viewHolder.prgUpload);
                }
                viewHolder.btnUploadCancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msgId = v.getTag().toString();
                        if (uploadTaskMap.get(msgId) != null) {
                            uploadTaskMap.get(msgId).cancel(true);
                        }
                    }
                });

                // In one-to-one rooms, a sent message whose id sorts below the last confirmed one
                // gets a count of 0, which hides the count.
                if (!chatroom.hasGroup && msgObj.getMsgId().compareTo(lastConfirmedMsgId) < 0) {
                    readCount.put(msgObj.getMsgId(), 0);
                }
                // The cached count wins over the row's value, so decrements from handler4061
                // survive rebinding until the next reload.
                if (readCount.get(msgObj.getMsgId()) != null) {
                    msgObj.readCnt = readCount.get(msgObj.getMsgId());
                } else {
                    readCount.put(msgObj.getMsgId(), msgObj.readCnt);
                }
                if (msgObj.readCnt > 0) {
                    viewHolder.txtReadCnt.setVisibility(View.VISIBLE);
                    viewHolder.txtReadCnt.setText(String.valueOf(msgObj.readCnt));
                } else {
                    viewHolder.txtReadCnt.setVisibility(View.GONE);
                }

                viewHolder.txtTimeSend.setText(sdf3.format(new Date(msgObj.getOccurTime())));
                if ("M".equals(msgType)) {
                    viewHolder.txtMsgSend.setText(FdrUtil.encodeMsg(msgStr, imgHelper.convDip2Pixcel(ICON_WIDTH)));
                    viewHolder.laySendBar2.setVisibility(View.GONE);
                    // For text, a status below 0 hides the sending bar, so the error icon appears.
                    viewHolder.laySendBar.setVisibility(msgObj.status < 0 ? View.GONE : View.VISIBLE);
                } else {
                    // For attachments, the upload bar shows while status is 0 and the upload task
                    // is alive, and the sending bar shows for status 0 or above once no task is
                    // alive. Example: status -1 with no task hides both, so the error icon
                    // appears.
                    viewHolder.laySendBar2.setVisibility((msgObj.status == 0 && uploadTaskMap.get(msgObj.getMsgId()) != null) ? View.VISIBLE : View.GONE);
                    viewHolder.laySendBar.setVisibility((msgObj.status > -1 && uploadTaskMap.get(msgObj.getMsgId()) == null) ? View.VISIBLE : View.GONE);
                    if ("P".equals(msgType)) {
                        Uri localUri = null;
                        if (localAttaches.get(msgObj.getMsgId()) != null) {
                            localUri = localAttaches.get(msgObj.getMsgId());
                        } else {
                            Attach attach = Attach.parse(msgStr);
                            if (!FdrUtil.isNullOrEmpty(attach.thumb)) {
                                setThumb(msgObj, viewHolder.imgAttachSend);
                            }
                        }
                        if (localUri != null) {
                            viewHolder.imgAttachSend.setImageURI(localUri);
                        } else {
                            viewHolder.imgAttachSend.setImageResource(R.drawable.msg_photo);
                        }
                    } else if ("V".equals(msgType)) {
                        viewHolder.imgAttachSend.setImageResource(R.drawable.icon_movie);
                    } else if ("I".equals(msgType)) {
                        viewHolder.imgAttachSend.setImageResource(R.drawable.icon_vms);
                    }
                }
                viewHolder.imgError.setVisibility(((viewHolder.laySendBar.getVisibility() == View.GONE) && (viewHolder.laySendBar2.getVisibility() == View.GONE)) ? View.VISIBLE : View.GONE);
            }
            if (layout != null) {
                if (layout.getVisibility() == View.GONE) {
                    layout.setVisibility(View.VISIBLE);
                }
            }
            // Checkboxes follow the delete mode; a row is ticked when its id is in checkedMsgId.
            if (checkboxEnabled) {
                viewHolder.chkSelect.setVisibility(View.VISIBLE);
                viewHolder.chkSelect.setChecked(checkedMsgId.contains(msgObj.getMsgId()));
            } else {
                viewHolder.chkSelect.setVisibility(View.GONE);
            }
        }

        void disableChatItemView(ViewGroup layout) {
            if (layout.getVisibility() == View.VISIBLE) {
                layout.setVisibility(View.GONE);
            }
        }

        /**
         * The view is recorded under the message id, so the finished task draws into the view last
         * recorded for that id, and draws nothing if a reload cleared the map meanwhile. A found
         * thumbnail is also saved in localAttaches for later binds; a missing one leaves the
         * placeholder.
         */
        public void setThumb(MsgObj msg, ImageView view) {
            mapAttach.put(msg.getMsgId(), view);
            AsyncTask<MsgObj, Void, Uri> thumbTask = new AsyncTask<MsgObj, Void, Uri>() {
                MsgObj msg = null;

                @Override
                protected Uri doInBackground(MsgObj... param) {
                    this.msg = param[0];
                    Uri localUri = null;
                    Attach attach = Attach.parse(this.msg.msgStr);
                    if (!FdrUtil.isNullOrEmpty(attach.thumb)) {
                        String localPath = AttachManager.getInstance().cacheMsgFile(attach.thumb);
                        File localFile = new File(localPath);
                        if (localFile.exists()) {
                            localUri = Uri.fromFile(localFile);
                        }
                    }
                    return localUri;
                }

                @Override
                protected void onPostExecute(Uri localUri) {
                    if (mapAttach.get(this.msg.getMsgId()) != null) {
                        ImageView view = mapAttach.get(this.msg.getMsgId());
                        if (localUri != null) {
                            view.setImageURI(localUri);
                            localAttaches.put(this.msg.getMsgId(), localUri);
                        } else {
                            view.setImageResource(R.drawable.msg_photo);
                        }
                    }
                }

            };
            thumbTask.execute(msg);
        }

    }

    /**
     * Grid of up to six recent emoticons; each icon's tag is its emoticon index, and its drawable
     * is found by the name ImageHelper gives for that index.
     */
    class RecentEmoticonAdapter extends BaseAdapter {

        public RecentEmoticonAdapter() {
        }

        public int getCount() {
            return recentEmoticons.size();
        }

        public Integer getItem(int position) {
            String strResId = ImageHelper.getEmoticonFileName(recentEmoticons.get(position));
            int emoticonId = context.getResources().getIdentifier(strResId, "drawable", "com.miritor");
            return emoticonId;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(context, R.layout.message_emoticon_icon, null);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.emoticon);
            icon.setImageResource(getItem(position));
            icon.setTag(recentEmoticons.get(position));
            icon.setOnClickListener(emoticonClickListener);
            return view;
        }
    }

    /**
     * One icon per entry of expressions; each icon's tag is its position, the index that
     * emoticonClickListener and decodeMsg use.
     */
    class EmoticonAdapter extends BaseAdapter {

        public EmoticonAdapter() {
        }

        @Override
        public int getCount() {
            return expressions.length;
        }

        @Override
        public Integer getItem(int position) {
            String strResId = ImageHelper.getEmoticonFileName(position);
            int emoticonId = context.getResources().getIdentifier(strResId, "drawable", "com.miritor");
            return emoticonId;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(context, R.layout.message_emoticon_icon, null);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.emoticon);
            icon.setImageResource(getItem(position));
            icon.setTag(position);
            icon.setOnClickListener(emoticonClickListener);
            return view;
        }
    }

    /**
     * Moves the clicked emoticon to the front of the recent list, trims the list to six, and
     * inserts the emoticon's image at the cursor through Html.fromHtml with an image getter sized
     * to ICON_WIDTH. Example: [3, 7, 1] after clicking 7 becomes [7, 3, 1]; clicking a new one
     * when six are listed drops the last.
     */
    View.OnClickListener emoticonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = Integer.parseInt(v.getTag().toString());

            // Removed by value, not by index, since the argument is an Integer object.
            if (recentEmoticons.contains(position)) recentEmoticons.remove(Integer.valueOf(position));
            recentEmoticons.add(0, position);
            if (recentEmoticons.size() > 6) recentEmoticons.removeAll(recentEmoticons.subList(6, recentEmoticons.size()));
            txtMsg.getText().insert(txtMsg.getSelectionStart(), Html.fromHtml("<img src=\"" + ImageHelper.getEmoticonFileName(position) + "\" />", ImageHelper.getImageGetter(imgHelper
                    .convDip2Pixcel(ICON_WIDTH)), null));
            txtMsg.requestFocus();
        }
    };

    /* ---------------------------------------------------------------------- */
    /* SYSTEM PROCESSES */
    Handler handler4061 = new Handler() {
        // On 4062, lowers the cached read count of the reported message by one and keeps the
        // highest such id in lastConfirmedMsgId; messages with no cached count are ignored. The
        // list is not redrawn here, so the new counts show at the next bind. Errors are swallowed.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4062) {
                log(".handler4061.handleMessage");
                try {
                    String msgId = msg.getData().getString("msg_id");
                    if (readCount.get(msgId) != null) {
                        readCount.put(msgId, readCount.get(msgId) - 1);
                        if (FdrUtil.isNullOrEmpty(lastConfirmedMsgId) || lastConfirmedMsgId.compareTo(msgId) < 0) {
                            lastConfirmedMsgId = msgId;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Handles session replies for the room: MSG_RECVED reloads the list; 2012 stores the returned
     * group id, then saves and loads a group room or closes a one-to-one room, and finishes early
     * only on a timeout; 2022 rebuilds the member list.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            log(".mHandler.handleMessage : msg=" + msg);
            SesData result = null;
            switch (msg.what) {
            case Whats.MSG_RECVED:
                // Update message
                if (mListAdapter != null) {
                    mListAdapter.reload();
                }
                break;

            case 2012:
                result = (SesData) msg.obj;
                chatroom.groupId = result.getBodyString("GI");
                if (result.getRT() != 0) {
                    if (result.getRT() == Errors.SES_TIMEOUT) {
                        finish();
                        FdrUtil.toastTimeout(actContext);
                        break;
                    }
                }
                if (chatroom.hasGroup) {
                    updateChatroom();
                    log(".mHandler.handleMessage : " + chatroom.groupId + " group-room created");
                } else {
                    toast("room_id wasn't created.");
                    finish();
                }
                break;

            case 2022:
                result = (SesData) msg.obj;
                adjustChatroom(result);
                break;
            }
        }
    };

    /**
     * Replaces the member list with the "FL" entries, skipping the user's own id and repeated ids.
     * A member unknown locally is inserted as a new friend with its "NM" name and flag 2, and the
     * result is saved with updateMembers. A missing "FL" leaves the members untouched.
     */
    void adjustChatroom(SesData d2022) {
        log(".adjustChatroom : " + d2022);
        JSONArray fl = d2022.getBodyArray("FL");
        if (fl != null) {
            JSONObject jo;
            String fi;
            String nm;
            int len = fl.length();
            FdrFriend friend;
            chatroom.fdrIdList.clear();
            chatroom.members.clear();
            final SQLiteDatabase wDb = getWritableDatabase();
            for (int i = 0; i < len; i++) {
                jo = fl.optJSONObject(i);
                fi = jo.optString("FI", null);
                nm = jo.optString("NM", null);
                if (fi.equals(FdrManager.vars.userId)) continue;
                if (chatroom.fdrIdList.contains(fi)) continue;
                friend = FdrFriend.getFriendFromDbById(fi, wDb);
                if (friend == null) {
                    friend = new FdrFriend(fi);
                    friend.name = nm;
                    friend.flag = 2;
                    friend.insert(wDb);
                }
                chatroom.fdrIdList.add(friend.fdrId);
                chatroom.members.add(friend);

            }
            chatroom.updateMembers(wDb);
        }
    }

    /**
     * Saves the room through ChatManager, then reloads it, which also fills the title, list and
     * header.
     */
    void updateChatroom() {
        // insert new chat room
        log(".updateChatroom : roomId=" + roomId + ", groupId=" + chatroom.groupId);
        SQLiteDatabase wDb = getWritableDatabase();
        ChatManager.chatroomToDb(chatroom, wDb);
        loadChatroom();
    }

    // 그룹채팅 나가기
    void leaveChatroom(SQLiteDatabase wDb) {
        // Group rooms send a 2051 request and wait for ChatroomHandler; one-to-one rooms are
        // deleted locally and closed at once.
        chatroom.load(wDb);
        if (chatroom.hasGroup) {
            SesData data = new SesData(2051);
            data.putBodyVal("GI", chatroom.groupId);
            data.setHandler(new ChatroomHandler(chatroom));
            showProgressPopup();
            SesManager.send(data);
        } else {
            chatroom.delete(wDb);
            finish();
        }

    }

    /**
     * Holds the room passed when the leave request was sent. On a 2052 reply it deletes that room
     * only when the result is 0, shows a toast on timeout, and finishes the screen in each case.
     */
    class ChatroomHandler extends Handler {
        Chatroom chatroom;

        public ChatroomHandler(Chatroom chatroom) {
            this.chatroom = chatroom;
        }

        public void handleMessage(Message msg) {
            dismissProgressPopup();
            if (msg.what == 2052) {
                SesData response = (SesData) msg.obj;
                if (response.getRT() == 0) {
                    SQLiteDatabase wDb = getWritableDatabase();
                    chatroom.delete(wDb);
                } else if (response.getRT() == Errors.SES_TIMEOUT) {
                    FdrUtil.toastTimeout(actContext);
                }
                finish();
            }
        }
    }

    /**
     * Deletes the checked ids in one transaction; an id that removes no row or more than one
     * aborts the whole batch, because setTransactionSuccessful is skipped and endTransaction then
     * rolls back. The checkboxes are hidden and the list reloaded either way.
     */
    void deleteMessages(SQLiteDatabase wDb) {
        log(".deleteMessages : checkedMsgId=" + checkedMsgId);
        try {
            wDb.beginTransaction();
            for (int i = 0; i < checkedMsgId.size(); i++) {
                int affectedRows = wDb.delete("fdr_msg", "msg_id = ?", FdrUtil.formatQueryArg(checkedMsgId.get(i)));
                if (affectedRows != 1) {
                    // 데이터가 삭제될 경우는 1개이다.
                    // 그러나 데이터가 없다거나 2개 이상 삭제될 경우는 오류사항 임.
                    throw new Exception(".deleteMessages : affectedRows=" + affectedRows);
                }
            }
            wDb.setTransactionSuccessful();
        } catch (Exception ex) {
            log(".deleteMessages : " + ex.toString());
        } finally {
            if (wDb != null) {
                try {
                    wDb.endTransaction();
                } catch (Exception ex) {
                    FdrUtil.log(ex);
                }
            }
        }
        hideCheckBoxes(true);
    }

    /**
     * Writes the room's messages in occur_time order to Fondorachat.txt on a background task, one
     * line each: the insert time as "yyyy.MM.dd a HH:mm", the sender name with " :" when present,
     * then the text or the attachment's path. When which is 1, cached attachments are also copied
     * in, and photos are added to the media store and scanned. On failure it tries to delete the
     * folder and reports the failure.
     */
    void saveMessages(int which) {
        showProgressPopup();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
        // Each save goes to a new folder named by the save time under /Miritor/Chat/, holding
        // Fondorachat.txt and any copied files.
        final String filePath = Environment.getExternalStorageDirectory() + "/Miritor/Chat/" + sdf2.format(new Date()) + "/";
        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... arg) {
                int which = arg[0];
                boolean result = false;
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd a HH:mm");
                boolean hasImages = false;
                File path = new File(filePath);
                Cursor cursor = null;
                try {
                    if (!path.exists()) path.mkdirs();
                    SQLiteDatabase rDb = getReadableDatabase();
                    String query = "select * from fdr_msg where room_id = ? order by occur_time";
                    cursor = rDb.rawQuery(query, FdrUtil.formatQueryArg(roomId));
                    StringBuilder sb = new StringBuilder();
                    while (cursor.moveToNext()) {
                        Date chatTime = new Date(cursor.getLong(cursor.getColumnIndex("insert_time")));
                        String fromName = cursor.getString(cursor.getColumnIndex("from_name"));
                        String message = cursor.getString(cursor.getColumnIndex("msg_str"));
                        String msgType = cursor.getString(cursor.getColumnIndex("msg_type"));
                        sb.append(sdf1.format(chatTime));
                        if (!FdrUtil.isNullOrEmpty(fromName)) sb.append(" " + fromName + " :");
                        if (msgType.equals("M")) {
                            sb.append(" " + message);
                        } else {
                            Attach attach = Attach.parse(message);
                            sb.append(" " + attach.path);
                            if (which == 1) {
                                String localPath = AttachManager.getInstance().cacheMsgFile(attach.path);
                                File localFile = new File(localPath);
                                log("localPath=" + localPath + ", exists=" + localFile.exists());
                                if (localFile.exists() && localFile.isFile()) {
                                    String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                                    File file = new File(filePath + fileName);
                                    FileInputStream is = new FileInputStream(localFile);
                                    FileOutputStream os = new FileOutputStream(file);
                                    FileChannel source = is.getChannel();
                                    FileChannel dest = os.getChannel();
                                    dest.transferFrom(source, 0, source.size());
                                    // 갤러리 등록하기
                                    if (msgType.equals("P")) {
                                        MediaStore.Images.Media.insertImage(getContentResolver(), filePath + fileName, null, null);
                                        hasImages = true;
                                    }
                                    is.close();
                                    os.close();
                                }
                            }
                        }
                        sb.append("\n");
                    }
                    cursor.close();
                    cursor = null;
                    File file = new File(filePath + "Fondorachat.txt");
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(sb.toString().getBytes());
                    fos.close();
                    result = true;
                } catch (Exception ex) {
                    log(".saveMessages : " + ex.toString());
                    if (path.exists()) {
                        path.delete();
                    }
                } finally {
                    FdrUtil.closeDb(cursor);
                    // 이미지가 첨부되었을 경우에만 스캔하자.
                    if (hasImages) FdrUtil.scanImages(context);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) toast(FdrUtil.getString(R.string.SAVED_IN_FOLDER, filePath));
                else toast(FdrUtil.getString(R.string.MSG_SAVE_FAILED));
                alertDialog.dismiss();
                dismissProgressPopup();
            }
        };

        task.execute(which);
    }

    /**
     * Group rooms send 2091 with "PV" taken from the value before the change (1 when push is on)
     * and flip the local setting only after a 2092 reply with result 0; one-to-one rooms flip it
     * locally at once. The in-memory flag changes only when the database update reports success.
     */
    void setPushAlert() {
        log(".setPushAlert : pushAlert=" + chatroom.pushAlert);
        if (chatroom.hasGroup) {
            SesData request = new SesData(2091);
            request.putBodyVal("GI", chatroom.groupId);
            request.putBodyVal("PV", (chatroom.pushAlert ? 1 : 0));
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        if (msg.what == 2092) {
                            SesData result = (SesData) msg.obj;
                            if (result.getRT() == 0) {
                                SQLiteDatabase wDb = getWritableDatabase();
                                if (new Chatroom(roomId).setPushAlert(!chatroom.pushAlert, wDb)) {
                                    chatroom.pushAlert = !chatroom.pushAlert;
                                    toast("설정되었습니다.");
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            request.setHandler(handler);
            SesManager.send(request);
        } else {
            SQLiteDatabase wDb = getWritableDatabase();
            if (new Chatroom(roomId).setPushAlert(!chatroom.pushAlert, wDb)) {
                chatroom.pushAlert = !chatroom.pushAlert;
                toast("설정되었습니다.");
            }
        }
    }

    // 수신메시지 업데이트 로직
    void updateNewFlag(MsgObj msg, SQLiteDatabase db) {
        // Marks one received message read. It does nothing when the room id or message id is
        // missing, or the id is already being handled. gbn 2 messages send a receipt to the
        // sender, gbn 3 notices ask for the group again with a 2021 request, and every other gbn,
        // 2 included, sets the adapter's updateFlag. Those steps run even if the database update
        // throws, which also forgets the id so it can be tried again.
        log(".updateNewFlag : msg=" + msg);
        if (FdrUtil.isNullOrEmpty(roomId) || msg == null || FdrUtil.isNullOrEmpty(msg.getMsgId())) {
            return;
        } else if (updatingMsgId.contains(msg.getMsgId())) {
            return;
        }
        try {
            updatingMsgId.add(msg.getMsgId());
            final ContentValues values = new ContentValues();
            values.put("is_new", 0);
            String[] args = new String[] { roomId, msg.getMsgId() };
            db.update("fdr_msg", values, "room_id=? and msg_id=?", args);
        } catch (Exception ex) {
            log(".updateNewFlag(" + msg.getMsgId() + ") : " + ex);
            updatingMsgId.remove(msg.getMsgId());
        } finally {
            if (msg.getGbn() == 2) {
                ChatManager.sendReceiptNotification(msg.fromId, msg.fromNumber, msg.getMsgId(), null);
            }
            if (msg.getGbn() == 3) {
                SesData request = new SesData(2021);
                request.putBodyVal("GI", chatroom.groupId);
                request.setHandler(mHandler);
                SesManager.send(request);
            } else {
                mListAdapter.updateFlag = true;
            }
        }

    }

    /**
     * On its own thread, sends a receipt for each unread received (gbn 2) message in insert order,
     * then marks every unread row of the room read in one update. Unread notices (gbn 3) lead to a
     * single 2021 request afterwards, however many there were. Returns at once when no room id is
     * set.
     */
    void updateNewFlags() {
        log(".updateNewFlags");
        if (FdrUtil.isNullOrEmpty(roomId)) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean notiFlag = false;
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = getWritableDatabase();
                    String[] args = { roomId };
                    String query = "select gbn, from_id, from_number, msg_id from fdr_msg where room_id=? and is_new=1 order by insert_time";
                    cursor = db.rawQuery(query, args);
                    while (cursor.moveToNext()) {
                        int gbn = cursor.getInt(0);
                        if (gbn == 2) {
                            ChatManager.sendReceiptNotification(cursor.getString(1), cursor.getString(2), cursor.getString(3), null);
                        } else if (gbn == 3) {
                            notiFlag = true;
                        }
                    }
                    cursor.close();
                    cursor = null;
                    final ContentValues values = new ContentValues();
                    values.put("is_new", 0);
                    db.update("fdr_msg", values, "room_id=? and is_new=1", args);
                } catch (Exception ex) {
                    log(".updateNewFlags : " + ex);
                } finally {
                    FdrUtil.closeDb(cursor);
                    if (notiFlag) {
                        SesData request = new SesData(2021);
                        request.putBodyVal("GI", chatroom.groupId);
                        request.setHandler(mHandler);
                        SesManager.send(request);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Fills the attachment cache for a server path in the background; there is no result.
     */
    void cacheAttach(String serverPath) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... param) {
                AttachManager.getInstance().cacheMsgFile(param[0]);
                return null;
            }
        }.execute(serverPath);
    }

    // Replaces each emoticon image span with its text code
    String decodeMsg(CharSequence msg) {
        // Spans inserted by emoticonClickListener take their source from
        // ImageHelper.getEmoticonFileName, and the digits of each span's source are read as the
        // index into expressions. A span that fails to parse or index keeps its placeholder text,
        // and clearSpans then strips all formatting, so plain text is returned.
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
        ImageSpan[] emoticons = ssb.getSpans(0, ssb.length(), ImageSpan.class);
        if (emoticons != null) {
            for (ImageSpan emoticon : emoticons) {
                try {
                    int position = Integer.parseInt(emoticon.getSource().replaceAll("\\D", ""));
                    String emoticonCode = expressions[position];
                    ssb.replace(ssb.getSpanStart(emoticon), ssb.getSpanEnd(emoticon), emoticonCode);
                } catch (Exception e) {
                }
            }
        }
        ssb.clearSpans();
        return ssb.toString();
    }

    /**
     * Keeps Send enabled only while the field has text, and when the text holds a parenthesised
     * token with no brackets or spaces, e.g. "(abc)", swaps the text for its encoded form.
     */
    class MsgWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean enabled = btnSend.isEnabled();
            String msg = s.toString();
            if (msg.length() > 0) {
                if (!enabled) {
                    btnSend.setEnabled(true);
                }
                Pattern p = Pattern.compile("\\([^\\(\\)\\[\\]\\{\\}\\s]+\\)");
                Matcher m = p.matcher(s);
                if (m.find()) {
                    Editable str = FdrUtil.encodeMsg(s, imgHelper.convDip2Pixcel(ICON_WIDTH));
                    // The comparison ends the loop: setText calls this watcher again, and only
                    // text that changes on encoding is replaced. Example: 12 characters with the
                    // cursor at 6 keep a tail of 6, so encoded text of 9 characters puts the
                    // cursor at 3.
                    if (!str.toString().equals(txtMsg.getEditableText().toString())) {
                        // The codes typed sit before the cursor, so it keeps its distance from
                        // the end.
                        int tail = s.length() - txtMsg.getSelectionEnd();
                        txtMsg.setText(str);
                        txtMsg.setSelection(Math.max(0, str.length() - tail));
                    }
                }
            } else if (enabled) {
                btnSend.setEnabled(false);
            }
        }
    }

    /**
     * Submit deletes the checked messages and reloads; cancel leaves delete mode without a reload.
     */
    OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            log(".clickListener : id=" + v.getId());
            // 삭제
            if (v.getId() == R.id.btnSubmit) {
                SQLiteDatabase wDb = getWritableDatabase();
                deleteMessages(wDb);
                // 삭제체크 해체
            } else if (v.getId() == R.id.btnCancel) {
                hideCheckBoxes(false);
            }
        }
    };

    /**
     * A new list starts each delete session, and the adapter is notified so every row rebinds with
     * its checkbox.
     */
    void showCheckBoxes() {
        log(".showCheckBoxes");
        layLower.setVisibility(View.GONE);
        layButtons.setVisibility(View.VISIBLE);
        checkboxEnabled = true;
        checkedMsgId = new ArrayList<String>();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * A reload is needed only after a deletion; otherwise rebinding is enough to hide the
     * checkboxes.
     */
    void hideCheckBoxes(boolean bReload) {
        layLower.setVisibility(View.VISIBLE);
        layButtons.setVisibility(View.GONE);
        checkboxEnabled = false;
        if (bReload) {
            loadMessages();
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Taps on the list area or on a list item close the soft keyboard.
     */
    View.OnClickListener disableKeypad = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(txtMsg.getWindowToken(), 0);
            }
        }

    };

    AdapterView.OnItemClickListener disableKeypad2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(txtMsg.getWindowToken(), 0);
            }
        }
    };

    /**
     * The tapped avatar's tag is the sender set in enableChatItemView; the photo path is fetched
     * in the background and shown in MessageAttach as type P, or a no-photo toast is shown.
     */
    OnClickListener photoListener = new View.OnClickListener() {
        FdrFriend friend = null;

        public void onClick(View v) {
            friend = (FdrFriend) v.getTag();
            showProgressPopup();
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return friend.getPhotoPath();
                }

                @Override
                protected void onPostExecute(String cachePath) {
                    dismissProgressPopup();
                    if (!FdrUtil.isNullOrEmpty(cachePath)) {
                        Intent intent = new Intent(context, MessageAttach.class);
                        intent.putExtra(Extras.MSG_TYPE, "P");
                        intent.putExtra(Extras.MSG_ATTACH, cachePath);
                        startActivity(intent);
                    } else {
                        toast(FdrUtil.getString(R.string.CONTACTS_MSG_NOPHOTO));
                    }
                }
            }.execute();
        }
    };

    /**
     * Reply handler for one message; it carries the locally stored MsgObj so the reply updates
     * that row.
     */
    class MsgHandler extends Handler {
        MsgObj msg;

        public MsgHandler(MsgObj msg) {
            this.msg = msg;
        }

        /**
         * On 4002 or 4032, a reply with an "MI" id renames the row to that id, sets status 1 and
         * moves its occur_time to now, so it sorts as the newest; a reply without one sets status
         * -1, which brings up the error icon. The id then leaves resendingMsgId and the list
         * reloads. Other reply codes only dismiss the progress popup.
         */
        public void handleMessage(Message m) {
            log(".MsgHandler.handleMessage : " + m);
            dismissProgressPopup();
            if (m.what == 4002 || m.what == 4032) {
                SesData result = (SesData) m.obj;
                SQLiteDatabase wDb = null;
                try {
                    wDb = getWritableDatabase();
                    String msgId = result.getBodyString("MI");
                    wDb.beginTransaction();
                    ContentValues values = new ContentValues();
                    if (!FdrUtil.isNullOrEmpty(msgId)) {
                        values.put("msg_id", msgId);
                        values.put("status", 1);
                        values.put("occur_time", new Date().getTime());
                    } else {
                        values.put("status", -1);
                    }
                    wDb.update("fdr_msg", values, "msg_id=?", FdrUtil.formatQueryArg(msg.getMsgId()));

                    // 재전송한 파일의 경우, 해당자원을 맵에서 삭제함.
                    if (uploadTaskMap.get(msgId) != null) {
                        uploadTaskMap.remove(msgId);
                    }
                    resendingMsgId.remove(msg.getMsgId());
                    loadMessages();
                    wDb.setTransactionSuccessful();
                } catch (Exception ex) {
                    log(".MsgHandler : " + ex.toString());
                } finally {
                    if (wDb != null) {
                        try {
                            wDb.endTransaction();
                        } catch (Exception ex) {
                            FdrUtil.log(ex);
                        }
                    }
                }
            }
        }
    }
}

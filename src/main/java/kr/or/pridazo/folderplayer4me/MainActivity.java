/*
 * Runs a folder-based audio player and file manager on one screen: it lists a folder on internal
 * or removable storage, plays audio by sending command intents to PlayerService, and copies,
 * moves, deletes, renames and creates folders in background tasks. Each listing comes from
 * GetDirAsyncTask, whose result list feeds the ListView adapter and becomes the play queue when an
 * audio row is tapped. Player broadcasts come back through LocalReceiver, which drives the seek
 * bar, the time labels and the play button. Repeat mode, speed, the last folder, the playing file
 * and the removable-storage tree URI are kept in the general SharedPreferences, and onResume
 * restores the play queue from the database. Paths under the removable root go through
 * DocumentFile with the stored tree URI; all other paths use java.io.File and Commons IO.
 */
package kr.or.pridazo.folderplayer4me;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import kr.or.pridazo.folderplayer4me.utils.AlphaNumericStringComparator;
import kr.or.pridazo.folderplayer4me.utils.MediaScanning;
import kr.or.pridazo.folderplayer4me.utils.PermissionUtil;
import kr.or.pridazo.folderplayer4me.utils.Storage;
import kr.or.pridazo.folderplayer4me.utils.SystemUtils;
import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MainActivity extends AppCompatActivity {
    private static final String    TAG                             = "MainActivity";

    // Class
    Activity                mActivity;
    /**
     * Both hold this activity once onCreate runs; the inner listeners and tasks use them for
     * toasts, dialogs, intents and permission checks instead of MainActivity.this.
     */
    Context                 mContext;
    Resources               mResources;

    // Views
    CircleProgress          main_btn_int, main_btn_ext, main_circle_progress_internal, main_circle_progress_external;
    Button                  main_btn_sleep_timer, main_btn_play, main_btn_file_copy, main_btn_file_paste, main_btn_file_delete, main_btn_file_rename, main_btn_file_mkdir, main_btn_change_ringtone;
    ImageButton             main_btn_up, main_btn_up_2, main_btn_prev, main_btn_next, main_btn_stop;
    /**
     * Three-state repeat button; each state is saved as OFF, ONE or ALL under Repeat, and onResume
     * restores it with ButtonEnum.valueOf, so the stored strings must match the enum constant
     * names exactly.
     */
    ButtonThree             main_btn_repeat;
    CheckBox                main_cb_speed_enable;
    /**
     * main_sb_progress takes its max from each new media duration the player broadcasts;
     * main_sb_speed stores speed times ten, so progress 15 stands for 1.5.
     */
    SeekBar                 main_sb_progress, main_sb_speed;
    TextView                main_tv_appname, main_tv_creator, main_tv_duration_0, main_tv_duration_max, main_tv_currpath, main_tv_currpath_items, main_tv_filename, main_tv_speed;
    TextView                main_tv_int_storage_total, main_tv_int_storage_used, main_tv_int_storage_avail;
    TextView                main_tv_ext_storage_total, main_tv_ext_storage_used, main_tv_ext_storage_avail;
    ListView                mListView;
    LinearLayout            main_include_layout_storage, main_include_layout_mediaplayer, main_include_layout_up, main_linearLayout_external, main_include_layout_filemanager;
    AdView                  mAdView_Admob;
    InterstitialAd          mInterstitialAd_Admob;

    // DB
    DbOpenHelper            mDbOpenHelper;

    // ArrayList
    ArrayList<FileItem>     mArrayListAll = null, mArrayListDir = null, mArrayListFile = null;
    /**
     * Queue sent to PlayerService with every command except STOP. It is set to the same list
     * object as mArrayListAll, either when an audio row is tapped or when onResume loads the
     * database, so mCurrPosition indexes both until a new listing replaces mArrayListAll.
     */
    ArrayList<FileItem>     mPlayingList = null;

    // String
    String                  mInternalRootPath = null, mExternalRootPath = null;
    /**
     * mCurrDirectory is the folder on screen and is saved as Last_Directory. mPlayingFilePath is
     * the playing file's path and stays equal to mInternalRootPath while nothing has been played.
     * mPlayingDirectory is that file's parent; it is compared with mCurrDirectory before the
     * playing row is highlighted.
     */
    String                  mCommandReceived, mCurrDirectory, mPlayingDirectory, mPlayingNow, mPlayingFilePath;

    // Integer, Long
    int                     mCurrPosition = 0;
    /**
     * Cached size of mPlayingList, used for wrap-around in the previous and next handlers; it has
     * to be updated whenever mPlayingList is replaced.
     */
    int                     mPlayingListSize;
    /**
     * Latest position and duration from the player's Progress broadcast. mSaved_duration_media
     * keeps the last duration applied to the seek bar, so only a differing value triggers the max,
     * total-time and button refresh.
     */
    int                     mCurr_duration_media, mCurr_position_progress, mSaved_duration_media;
    /**
     * Version code stored in preferences and the installed one; onResume compares them so the
     * permission dialog appears once after each install or upgrade.
     */
    private int             mVersionCode;
    private int             mVersionCodeNew;

    // Handler
    Handler                 mHandlerProgress1, mHandlerProgress2;

    // File
    File                    mCurrFile;

    // Custom Class
    FileItem                mCurrFileItem = null;
    /**
     * Rebuilt by every GetDirAsyncTask; the checked flags that the copy, delete and rename buttons
     * read live on its FileItems.
     */
    FileListAdapter         mFileListAdapter;

    // Broadcast
    LocalBroadcastManager   mLocalBroadcastManager;
    BroadcastReceiver       mReceiver;

    // SharedPreferences
    SharedPreferences       mPref_Settings, mPref_Generals;
    /**
     * Shared editor for the general preferences. Nearly every write is followed by commit(), which
     * writes synchronously, so values such as Speed_Value are stored before setSpeed sends its
     * command.
     */
    SharedPreferences.Editor mEditor_Generals;

    // AlertDialog
    AlertDialog             mDialogBackPress;

    // AdapterView
    AdapterView.OnItemClickListener mItemClickListener_Origin;
    /**
     * mItemClickListener_Origin opens folders and plays or opens files; mItemClickListener_New
     * toggles checkboxes in selection mode. A long press switches to the second listener, and
     * emptying the selection, copying or a new listing switches back.
     */
    AdapterView.OnItemClickListener mItemClickListener_New;
    /**
     * Kept in a field so checkUseFileManager can attach or remove it, which turns selection mode
     * on or off together with the file manager setting.
     */
    AdapterView.OnItemLongClickListener mItemLongClickListener;

    // ArrayList
    ArrayList<String>       mArrayListFilePathToCopy = new ArrayList<>();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Binds the views, opens the database, prepares preferences and handlers and derives
     * mInternalRootPath, then calls init(). The root path must be set first, because init() ends
     * with viewStorageState(), which compares the removable root against it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        mActivity = this;

        getSupportActionBar().hide();

        // TextView
        main_tv_appname                     = (TextView) findViewById(R.id.main_tv_appname);
        main_tv_creator                     = (TextView) findViewById(R.id.main_tv_creator);

        // Internal, External Storage State
        main_include_layout_storage         = (LinearLayout) findViewById(R.id.main_include_layout_storage);
        main_circle_progress_internal       = (CircleProgress) findViewById(R.id.main_circle_progress_internal);
        main_circle_progress_external       = (CircleProgress) findViewById(R.id.main_circle_progress_external);
        main_linearLayout_external          = (LinearLayout) findViewById(R.id.main_linearLayout_external);
        main_btn_up                         = (ImageButton) findViewById(R.id.main_btn_up);
        main_btn_up_2                       = (ImageButton) findViewById(R.id.main_btn_up_2);
        main_tv_currpath                    = (TextView) findViewById(R.id.main_tv_currpath);
        main_tv_currpath_items              = (TextView) findViewById(R.id.main_tv_currpath_items);

        main_tv_int_storage_total           = (TextView) findViewById(R.id.main_tv_int_storage_total);
        main_tv_int_storage_used            = (TextView) findViewById(R.id.main_tv_int_storage_used);
        main_tv_int_storage_avail           = (TextView) findViewById(R.id.main_tv_int_storage_avail);
        main_tv_ext_storage_total           = (TextView) findViewById(R.id.main_tv_ext_storage_total);
        main_tv_ext_storage_used            = (TextView) findViewById(R.id.main_tv_ext_storage_used);
        main_tv_ext_storage_avail           = (TextView) findViewById(R.id.main_tv_ext_storage_avail);

        // Player Buttons
        main_include_layout_mediaplayer     = (LinearLayout) findViewById(R.id.main_include_layout_mediaplayer);
        // The player controls are looked up inside the included player layout, not in the whole
        // window.
        main_btn_sleep_timer                = (Button) main_include_layout_mediaplayer.findViewById(R.id.main_btn_sleep_timer);
        main_btn_prev                       = (ImageButton) main_include_layout_mediaplayer.findViewById(R.id.main_btn_prev);
        main_btn_next                       = (ImageButton) main_include_layout_mediaplayer.findViewById(R.id.main_btn_next);
        main_btn_play                       = (Button) main_include_layout_mediaplayer.findViewById(R.id.main_btn_play);
        main_btn_stop                       = (ImageButton) main_include_layout_mediaplayer.findViewById(R.id.main_btn_stop);
        main_btn_repeat                     = (ButtonThree) main_include_layout_mediaplayer.findViewById(R.id.main_btn_repeat);

        // Player SeekBars
        main_sb_progress                    = (SeekBar) main_include_layout_mediaplayer.findViewById(R.id.main_sb_progress);
        main_tv_filename                    = (TextView) main_include_layout_mediaplayer.findViewById(R.id.main_tv_filename);
        main_tv_duration_0                  = (TextView) main_include_layout_mediaplayer.findViewById(R.id.main_tv_duration_0);
        main_tv_duration_max                = (TextView) main_include_layout_mediaplayer.findViewById(R.id.main_tv_duration_max);
        main_sb_speed                       = (SeekBar) main_include_layout_mediaplayer.findViewById(R.id.main_sb_speed);
        main_tv_speed                       = (TextView) main_include_layout_mediaplayer.findViewById(R.id.main_tv_speed);
        main_cb_speed_enable                = (CheckBox) main_include_layout_mediaplayer.findViewById(R.id.main_cb_speed_enable);

        // Buttons
        main_btn_int                        = (CircleProgress) main_include_layout_mediaplayer.findViewById(R.id.main_btn_int);
        main_btn_ext                        = (CircleProgress) main_include_layout_mediaplayer.findViewById(R.id.main_btn_ext);

        // FileManager
        main_include_layout_up              = (LinearLayout) findViewById(R.id.main_include_layout_up);
        mListView                           = (ListView) findViewById(R.id.main_lv_file_items);
        main_include_layout_filemanager     = (LinearLayout) findViewById(R.id.main_include_layout_filemanager);
        main_btn_file_copy                  = (Button) main_include_layout_filemanager.findViewById(R.id.main_btn_file_copy);
        main_btn_file_paste                 = (Button) main_include_layout_filemanager.findViewById(R.id.main_btn_file_paste);
        main_btn_file_delete                = (Button) main_include_layout_filemanager.findViewById(R.id.main_btn_file_delete);
        main_btn_file_rename                = (Button) main_include_layout_filemanager.findViewById(R.id.main_btn_file_rename);
        main_btn_file_mkdir                 = (Button) main_include_layout_filemanager.findViewById(R.id.main_btn_file_mkdir);
        main_btn_change_ringtone            = (Button) main_include_layout_filemanager.findViewById(R.id.main_btn_change_ringtone);

        // Class
        mResources = getResources();

        // Broadcast, BroadcastReceiver
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // LocalReceiver is registered only between onStart and onStop.
        mReceiver = new LocalReceiver();

        // DB
        mDbOpenHelper = new DbOpenHelper(mContext);
        // The database stays open for the activity's lifetime and is closed in onDestroy; onResume
        // reads the saved play queue from it.
        mDbOpenHelper.open();

        // SharedPreferences
        mPref_Settings = UtilStatic.getPrefSettings(mContext);
        mPref_Generals = UtilStatic.getPrefGenerals(mContext);
        mEditor_Generals = mPref_Generals.edit();

        // Handler
        mHandlerProgress1 = new Handler();
        // Handlers built without a looper argument bind to the thread that creates them, here the
        // main thread, so runnables posted from LocalReceiver's worker threads run where views may
        // be touched.
        mHandlerProgress2 = new Handler();

        // Setting, App TextView
        File rootFile = Storage.getInternalFileDir(mContext);
        // Walks four parent levels up from the directory Storage returns and uses the result as
        // the internal root. goUpDirectory stops there, Last_Directory and Playing_Directory
        // default to it, and isExistPlayingFile treats a playing path equal to it as nothing
        // selected.
        mInternalRootPath = rootFile.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();

        String name_ver = getResources().getString(R.string.app_name) + " Ver. " + UtilStatic.getVersionName(mContext);
        main_tv_appname.setText(name_ver);
        main_tv_creator.setText(getResources().getString(R.string.creator));

        // Admob
        AdView adview_admob_main = (AdView) findViewById(R.id.adview_admob_main);
        UtilStatic.showAdmobBanner(adview_admob_main);

        // Init MainActivity
        init();
    } // End of void onCreate(Bundle savedInstanceState)

    /**
     * Attaches every click, seek and dialog listener once, from onCreate. Behaviour that follows
     * the settings, such as the long-click listener and speed handling, is applied again in
     * onResume instead.
     */
    private void init() {
        // TextView
        main_tv_appname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the app name shows or hides the player panel.
                int curr_visibility = main_include_layout_mediaplayer.getVisibility();
                if (curr_visibility == View.VISIBLE) {
                    main_include_layout_mediaplayer.setVisibility(View.GONE);
                } else {
                    main_include_layout_mediaplayer.setVisibility(View.VISIBLE);
                }
            }
        });

        main_include_layout_storage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The storage panel hides itself when tapped. A GONE view receives no clicks, so
                // reopening it goes through the creator text below.
                int curr_visibility = main_include_layout_storage.getVisibility();
                if (curr_visibility == View.VISIBLE) {
                    main_include_layout_storage.setVisibility(View.GONE);
                } else {
                    main_include_layout_storage.setVisibility(View.VISIBLE);
                }
            }
        });

        main_tv_creator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage figures are recomputed only when the panel opens; closing it runs no
                // disk queries.
                int curr_visibility = main_include_layout_storage.getVisibility();
                if (curr_visibility == View.VISIBLE) {
                    main_include_layout_storage.setVisibility(View.GONE);
                } else {
                    main_include_layout_storage.setVisibility(View.VISIBLE);
                    viewStorageState();
                }
            }
        });

        // Button
        main_btn_repeat.setButtonListener(new ButtonThree.ButtonListener() {
            @Override
            public void onOff() {
                // Each repeat state is saved as the exact name of a ButtonEnum constant, because
                // onResume restores it with ButtonEnum.valueOf.
                mEditor_Generals.putString("Repeat", "OFF");
                mEditor_Generals.commit();
            }

            @Override
            public void onOne() {
                mEditor_Generals.putString("Repeat", "ONE");
                mEditor_Generals.commit();
            }

            @Override
            public void onAll() {
                mEditor_Generals.putString("Repeat", "ALL");
                mEditor_Generals.commit();
            }
        });

        main_btn_sleep_timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sleep timer button opens SettingsActivity. Its label is replaced by the
                // remaining time from Sleep_Timer_Remain_TIme broadcasts.
                Intent intent = new Intent(mContext, SettingsActivity.class);
                startActivity(intent);
            }
        });

        main_btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous wraps around: with five items, position 0 goes to 4; any other position
                // drops by one. With no queue yet, only a toast is shown.
                if(mPlayingList != null) {
                    if(mCurrPosition > 0) {
                        mCurrPosition--;
                    } else {
                        mCurrPosition = mPlayingListSize - 1;
                    }
                    mCurrFileItem = mPlayingList.get(mCurrPosition);
                    mCurrFile = new File(mCurrFileItem.getFilePath());
                    FolderPlayer("PREV", mCurrPosition);
                } else showToastPlayListNone();
            }
        });

        main_btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPlayingList != null) {
                    // Next wraps around: with five items, position 4 goes back to 0; any other
                    // position rises by one.
                    if(mCurrPosition < mPlayingListSize - 1) {
                        mCurrPosition++;
                    } else {
                        mCurrPosition = 0;
                    }
                    mCurrFileItem = mPlayingList.get(mCurrPosition);
                    mCurrFile = new File(mCurrFileItem.getFilePath());
                    FolderPlayer("NEXT", mCurrPosition);
                } else showToastPlayListNone();
            }
        });

        main_btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isExistPlayingFile must pass first, since it rejects the root-path placeholder
                // and deleted files before mPlayingList is indexed.
                if(isExistPlayingFile()) {
                    mPlayingNow = mPref_Generals.getString("Playing_Now", "STOP");
                    mCurrFileItem = mPlayingList.get(mCurrPosition);
                    mCurrFile = new File(mCurrFileItem.getFilePath());

                    Log.w(TAG, "mPlayingNow: " + mPlayingNow);
                    // The button toggles on the Playing_Now string. Any playing state (PLAY, NEXT,
                    // PREV or CONTINUE) sends PAUSE, PAUSE sends CONTINUE, and STOP starts over
                    // with PLAY; any other value sends nothing.
                    if (mPlayingNow.equals("PLAY") || mPlayingNow.equals("NEXT") || mPlayingNow.equals("PREV") || mPlayingNow.equals("CONTINUE")) {
                        FolderPlayer("PAUSE", mCurrPosition);
                    } else if (mPlayingNow.equals("PAUSE")) {
                        FolderPlayer("CONTINUE", mCurrPosition);
                    } else if (mPlayingNow.equals("STOP")) {
                        FolderPlayer("PLAY", mCurrPosition);
                    }
                } // End of if
            }
        });

        main_btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isExistPlayingFile()) {
                    // STOP carries only the position, not the queue; see FolderPlayer.
                    FolderPlayer("STOP", mCurrPosition);
                }
            }
        });

        // SeekBar
        main_sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            // While the thumb is dragged, Sb_Progress_Tracking is true so LocalReceiver stops
            // moving it. The seek request goes out once, on release, with the bar's final value.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mEditor_Generals.putBoolean("Sb_Progress_Tracking", true);
                mEditor_Generals.commit();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEditor_Generals.putBoolean("Sb_Progress_Tracking", false);
                mEditor_Generals.commit();
                int seekPosition = seekBar.getProgress();

                playSeekPosition(seekPosition);
            }
        });

        main_tv_filename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isExistPlayingFile()) {
                    // Tapping the playing file's name lists the folder it plays from;
                    // GetDirAsyncTask then scrolls to and highlights the row at mCurrPosition.
                    new GetDirAsyncTask().execute(mPlayingDirectory);
                }
            }
        });

        main_circle_progress_internal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission no listing is attempted, and DialogPermission is
                // shown instead.
                if (PermissionUtil.isPermissionStorageGranted(mActivity)) {
                    new GetDirAsyncTask().execute(mInternalRootPath);
                }
                else showPermissionDialog();
            }
        });

        main_circle_progress_external.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtil.isPermissionStorageGranted(mActivity)) {
                    // checkStorageAccessFramework returns false only while it is asking for a tree
                    // URI. The listing therefore waits until the user has picked a folder and taps
                    // again.
                    if (checkStorageAccessFramework()) {
                        new GetDirAsyncTask().execute(mExternalRootPath);
                    }
                }
                else showPermissionDialog();
            }
        });

        main_btn_int.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the storage panel circles, reached from the player panel.
                if (PermissionUtil.isPermissionStorageGranted(mActivity)) {
                    new GetDirAsyncTask().execute(mInternalRootPath);
                }
                else showPermissionDialog();
            }
        });

        main_btn_ext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtil.isPermissionStorageGranted(mActivity)) {
                    if (checkStorageAccessFramework()) {
                        new GetDirAsyncTask().execute(mExternalRootPath);
                    }
                }
                else showPermissionDialog();
            }
        });

        // Both up buttons go through goUpDirectory, which refuses to climb past either storage
        // root.
        main_btn_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtil.isPermissionStorageGranted(mActivity)) {
                    goUpDirectory();
                }
                else showPermissionDialog();
            }
        });

        main_btn_up_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionUtil.isPermissionStorageGranted(mActivity)) {
                    goUpDirectory();
                }
                else showPermissionDialog();
            }
        });

        // ListView
        mItemClickListener_Origin = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // The tapped row is resolved through the adapter, and its index is reused below as
                // the play position.
                mCurrFileItem = mFileListAdapter.getItem(position);
                final String currFilePath = mCurrFileItem.getFilePath();
                final File file = new File(currFilePath);

                if(file.isDirectory()) {
                    // Unreadable folders are not listed; a toast explains why instead.
                    if(file.canRead()) {
                        new GetDirAsyncTask().execute(currFilePath);
                    } else Toast.makeText(mContext, mResources.getString(R.string.can_not_read), Toast.LENGTH_SHORT).show();
                } else if (file.isFile()) {
                    // The worker thread only hands the work back with runOnUiThread, so everything
                    // below runs on the main thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCurrFile = file;

                                    // An audio file makes the whole listing, folders included, the
                                    // new queue, with the tapped row's index as the position, so
                                    // mCurrPosition and the adapter rows stay aligned. Any other
                                    // file goes to an external viewer through openFile.
                                    if(UtilStatic.isAudioFile(mCurrFile)) {
                                        mCurrPosition = position;
                                        mPlayingList = mArrayListAll;
                                        mPlayingListSize = mPlayingList.size();
                                        mPlayingFilePath = mCurrFile.getAbsolutePath();
                                        mPlayingDirectory = mCurrFile.getParent();
                                        FolderPlayer("PLAY", mCurrPosition);
                                    } else openFile(mCurrFile);
                                }
                            });
                        }
                    });

                    thread.start();
                } else Toast.makeText(mContext, mResources.getString(R.string.do_not_know), Toast.LENGTH_SHORT).show();
            }
        };

        mItemClickListener_New = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap flips the row's checked flag and redraws the list with
                // checkboxes visible.
                mFileListAdapter.getItem(position).setChecked(!mFileListAdapter.getItem(position).isChecked());
                mFileListAdapter.setCheckBoxState(true);
                mFileListAdapter.notifyDataSetChanged();

                // 모든 리스트의 선택 해제시 원래 상태로 전환
                if(getCheckedItems(mFileListAdapter).size() == 0) {
                    mListView.setOnItemClickListener(mItemClickListener_Origin);
                    mFileListAdapter.setCheckBoxState(false);
                    mFileListAdapter.notifyDataSetChanged();
                }
            }
        };

        mListView.setOnItemClickListener(mItemClickListener_Origin);

        mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mListView.setOnItemClickListener(mItemClickListener_New);
                mFileListAdapter.setCheckBoxState(true);
                mFileListAdapter.notifyDataSetChanged();
                // Returning false leaves the long press unconsumed. The listener only switches the
                // list into selection mode and shows checkboxes; it checks nothing itself.
                return false;
            }
        };

        mListView.setOnItemLongClickListener(mItemLongClickListener);

        // Button
        main_btn_file_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ArrayList 중복 방지를 위해 기존 String List 초기화
                if(mArrayListFilePathToCopy.size() > 0) {
                    mArrayListFilePathToCopy.clear();
                }

                // The selection is read from the checked flags of the adapter's current items, so
                // one copy takes only rows of the folder on screen.
                ArrayList<FileItem> arrListChecked = getCheckedItems(mFileListAdapter);

                if(arrListChecked.size() == 0) {
                    Toast.makeText(mContext,mResources.getString(R.string.copy_file_toast_zero),Toast.LENGTH_SHORT).show();
                } else {
                    for (FileItem fileItem : arrListChecked) {
                        // Only paths are kept, so the copy survives moving to another folder; the
                        // files are read again when pasting.
                        mArrayListFilePathToCopy.add(fileItem.getFilePath());
                        // Unchecked with the checkboxes hidden, so delete and rename see no
                        // hidden selection.
                        fileItem.setChecked(false);
                    }

                    // The red paste label marks a pending copy. PasteAsyncTask and the empty-paste
                    // checks set it back to black.
                    main_btn_file_paste.setTextColor(ContextCompat.getColor(mContext, R.color.IndianRed));
                    mListView.setOnItemClickListener(mItemClickListener_Origin);
                    mFileListAdapter.setCheckBoxState(false);
                    mFileListAdapter.notifyDataSetChanged();
                    Toast.makeText(mContext, mResources.getString(R.string.copy_file_toast),Toast.LENGTH_SHORT).show();
                }
            }
        });

        main_btn_file_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is remembered, or UtilStatic counts no files in the remembered paths,
                // the pending marker is reset.
                if(mArrayListFilePathToCopy.size() < 1) {
                    Toast.makeText(mContext,mResources.getString(R.string.paste_file_toast_zero),Toast.LENGTH_SHORT).show();
                    main_btn_file_paste.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
                } else {
                    // The count from UtilStatic becomes the progress dialog's max, and
                    // PasteAsyncTask advances the bar by one for each file it reaches.
                    final int totalFileCount = UtilStatic.getFileCountFromArrayListString(mArrayListFilePathToCopy);
                    if(totalFileCount < 1) {
                        Toast.makeText(mContext,mResources.getString(R.string.paste_file_toast_zero),Toast.LENGTH_SHORT).show();
                        main_btn_file_paste.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
                    } else {

                        // One-element array, so the anonymous checkbox listener can update a value
                        // that the positive button reads later; move stays off unless the box is
                        // ticked.
                        final boolean[] isMove = {false};

                        View innerView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_paste, null);
                        CheckBox cb_paste_ismove = (CheckBox) innerView.findViewById(R.id.cb_paste_ismove);
                        TextView tv_paste_message = (TextView) innerView.findViewById(R.id.tv_paste_message);

                        cb_paste_ismove.setText(mResources.getString(R.string.paste_file_ismove));
                        // The message names the destination, which is the folder on screen when
                        // the dialog opens, and the number of items.
                        tv_paste_message.setText(mResources.getString(R.string.current_folder) + ":\n" +
                                mCurrDirectory + "\n\n" +
                                mResources.getString(R.string.paste_file) + ": " + totalFileCount + " " + mResources.getString(R.string.items));

                        // CheckBox
                        cb_paste_ismove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                isMove[0] = buttonView.isChecked();
                            }
                        });

                        // Dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        AlertDialog dialog = builder.setTitle(mResources.getString(R.string.paste_file_title))
                                .setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // File Paste Task
                                        PasteAsyncTask pasteTask = new PasteAsyncTask(totalFileCount, isMove[0]);
                                        // The task reads mCurrDirectory as its destination when it
                                        // runs, not when the dialog was built.
                                        pasteTask.execute(mArrayListFilePathToCopy);
                                    }
                                })
                                .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setView(innerView)
                                .create();
                        dialog.show();
                    }
                }
            }
        });

        main_btn_file_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<FileItem> arrListChecked = getCheckedItems(mFileListAdapter);

                // Renaming needs exactly one checked item; zero or several items only show a
                // toast.
                if(arrListChecked.size() == 1) {
                    final FileItem item = arrListChecked.get(0);

                    View innerView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_rename, null);
                    TextView tv_rename_filename = (TextView) innerView.findViewById(R.id.tv_rename_filename);
                    final EditText et_rename_filename = (EditText) innerView.findViewById(R.id.et_rename_filename);

                    tv_rename_filename.setText(mResources.getString(R.string.file_name) + ":\n" + item.getFileName());
                    et_rename_filename.setText(item.getFileName());

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    AlertDialog dialog = builder.setTitle(mResources.getString(R.string.rename_file_title))
                            .setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String rename = et_rename_filename.getText().toString();
                                    // getDirectory() is 1 for folders and 0 for files, as
                                    // GetDirAsyncTask builds them.
                                    int dir_int = item.getDirectory();

                                    // 폴더의 경우 이름이 없을 경우(rename.length() == 0)만 예외처리
                                    // 파일의 경우 이름과 확장자를 포함해서 5글자 미만일 경우 예외처리
                                    if(dir_int == 1) {
                                        if(rename.length() < 1) {
                                            Toast.makeText(mContext, mResources.getString(R.string.rename_file_toast_folder),Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The task takes the old full path and the new bare
                                            // name, and renames within the same parent folder.
                                            new RenameAsyncTask().execute(item.getFilePath(), rename);
                                        }
                                    } else {
                                        // For example, 'a.mp3' has five characters and is
                                        // accepted, while 'a.mp' has four and is refused; names
                                        // are not checked any further here.
                                        if(rename.length() < 5) {
                                            Toast.makeText(mContext, mResources.getString(R.string.rename_file_toast_file),Toast.LENGTH_SHORT).show();
                                        } else {
                                            new RenameAsyncTask().execute(item.getFilePath(), rename);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .setView(innerView)
                            .create();
                    dialog.show();
                } else Toast.makeText(mContext,mResources.getString(R.string.rename_file_toast_one),Toast.LENGTH_SHORT).show();
            }
        });

        main_btn_file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<FileItem> arrListChecked = getCheckedItems(mFileListAdapter);

                if(arrListChecked.size() < 1) {
                    Toast.makeText(mContext,mResources.getString(R.string.delete_file_toast_zero),Toast.LENGTH_SHORT).show();
                } else {

                    // The paths are collected before the dialog opens, so the task works on a
                    // fixed list even if the adapter changes in the meantime.
                    final ArrayList<String> arrListFilePathToDelete = new ArrayList<>();
                    for (FileItem fileItem : arrListChecked) {
                        arrListFilePathToDelete.add(fileItem.getFilePath());
                    }

                    // The same file count used for paste sets the delete dialog's message and the
                    // progress max.
                    final int totalFileCount = UtilStatic.getFileCountFromArrayListString(arrListFilePathToDelete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    AlertDialog dialog = builder.setTitle(mResources.getString(R.string.delete_file_title))
                            .setMessage(mResources.getString(R.string.delete_file) + ": " + totalFileCount + " " + mResources.getString(R.string.items))
                            .setCancelable(false)
                            .setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DeleteAsyncTask deleteTask = new DeleteAsyncTask(totalFileCount);
                                    deleteTask.execute(arrListFilePathToDelete);
                                }
                            })
                            .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        });

        main_btn_file_mkdir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View innerView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_makefolder, null);
                TextView tv_makefolder_foldername = (TextView) innerView.findViewById(R.id.tv_makefolder_foldername);
                final EditText et_makefolder_foldername = (EditText) innerView.findViewById(R.id.et_makefolder_foldername);

                // The new folder is created inside mCurrDirectory, read at the moment
                // MkDirAsyncTask runs.
                tv_makefolder_foldername.setText(mResources.getString(R.string.current_folder) + ":\n" + mCurrDirectory);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                AlertDialog dialog = builder.setTitle(mResources.getString(R.string.make_folder_title))
                        .setCancelable(false)
                        .setView(innerView)
                        .setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String folder_name = et_makefolder_foldername.getText().toString();

                                // Empty names are refused; any other name goes to the task
                                // unchanged.
                                if(folder_name.length() < 1) {
                                    Toast.makeText(mContext,mResources.getString(R.string.make_folder_toast_zero),Toast.LENGTH_SHORT).show();
                                } else {
                                    // MkDir Task
                                    new MkDirAsyncTask().execute(folder_name);
                                }
                            }
                        })
                        .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();
                dialog.show();

            }
        });

        main_btn_change_ringtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ringtone candidate is the file at mPlayingFilePath, not a checked list row.
                if(isExistPlayingFile()) {
                    boolean bool = PermissionUtil.isPermissionStorageGranted(mActivity);
                    if (bool) {
                        final File playingFile = new File(mPlayingFilePath);

                        // The current default ringtone's title is shown in the dialog only for
                        // comparison.
                        Uri current_ringtone_uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
                        Ringtone current_ringtone = RingtoneManager.getRingtone(mContext, current_ringtone_uri);

                        View innerView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_change_ringtone, null);
                        final Button btn_change_ringtone_mediascanning = (Button) innerView.findViewById(R.id.btn_change_ringtone_mediascanning);
                        final Button btn_go_sound_settings = (Button) innerView.findViewById(R.id.btn_go_sound_settings);
                        TextView tv_change_ringtone_current = (TextView) innerView.findViewById(R.id.tv_change_ringtone_current);
                        TextView tv_change_ringtone_new = (TextView) innerView.findViewById(R.id.tv_change_ringtone_new);

                        // Rescans both storage roots through MediaScanning; the second button
                        // opens the system sound settings.
                        btn_change_ringtone_mediascanning.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // MediaScann
                                startMediaScanningAll();
                            }
                        });

                        btn_go_sound_settings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_SOUND_SETTINGS);
                                startActivity(intent);
                            }
                        });

                        tv_change_ringtone_current.setText(mResources.getString(R.string.change_ringtone_current) + ": " + current_ringtone.getTitle(mContext));
                        tv_change_ringtone_new.setText(mResources.getString(R.string.change_ringtone_new) + ": " + playingFile.getName());

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        AlertDialog dialog = builder.setTitle(mResources.getString(R.string.change_ringtone_file_title))
                                .setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // On Android 6 and later, writing the default ringtone
                                        // needs the WRITE_SETTINGS grant. Without it the settings
                                        // page opens, and the user has to confirm this dialog
                                        // again afterwards.
                                        if (!checkPermission_WRITE_SETTINGS()) {
                                            return;
                                        }
                                        try {
                                            String playingFileName = playingFile.getName();
                                            String playingFilePath = playingFile.getAbsolutePath();
                                            long playingFileSize = playingFile.length();

                                            // Describes the playing file as a media row flagged as
                                            // ringtone and music, with its MIME type from
                                            // UtilStatic.getMimeType.
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.MediaColumns.DATA, playingFilePath);
                                            values.put(MediaStore.MediaColumns.TITLE, playingFileName);
                                            values.put(MediaStore.MediaColumns.SIZE, playingFileSize);
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, UtilStatic.getMimeType(playingFilePath));
                                            values.put(MediaStore.Audio.Media.ARTIST, mResources.getString(R.string.app_name));
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(playingFilePath);
                                            // Any row already registered for the same path is
                                            // deleted first, so repeated use leaves a single row.
                                            // The fresh insert returns the URI that becomes the
                                            // default ringtone.
                                            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{playingFilePath});
                                            Uri newUri = getContentResolver().insert(uri, values);

                                            // Set Ringtone settings
                                            RingtoneManager.setActualDefaultRingtoneUri(
                                                    mContext,
                                                    RingtoneManager.TYPE_RINGTONE,
                                                    newUri
                                            );

                                            // A rescan follows the change. Any exception before
                                            // this point is only logged, and no toast appears.
                                            startMediaScanningAll();
                                            Toast.makeText(mContext, mResources.getString(R.string.toast_change_ringtone) + "\n" + playingFileName, Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Log.e(TAG, "main_btn_set_ringtone: " + e.toString());
                                        }
                                    }
                                })
                                .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setView(innerView)
                                .create();
                        dialog.show();
                    }
                } // End of if isExistPlayingFile()
            }
        });

        // Init Views(Storage State)
        viewStorageState();
    }

    /**
     * Returns false, with a toast, when nothing has been played yet or the playing file no longer
     * exists. Nothing played means mPlayingFilePath still equals the internal root, its default in
     * onResume. The playback buttons and the ringtone dialog check this before indexing
     * mPlayingList.
     */
    private boolean isExistPlayingFile() {
        if(mPlayingFilePath.equals(mInternalRootPath)) {
            Log.w(TAG, "playing file is not selected. be executed at first.");
            showToastPlayListNone();
            return false;
        } else {
            File file = new File(mPlayingFilePath);
            if(!file.exists()) {
                Log.w(TAG, "playing file is not exist");
                showToastPlayListNone();
                return false;
            }
        }

        return true;
    }

    private void startMediaScanningAll() {
        try {
            // Scans the internal root, then the removable root when viewStorageState found one; an
            // exception on the first scan skips the second.
            new MediaScanning(mContext, new File(mInternalRootPath));
            if(mExternalRootPath != null) {
                new MediaScanning(mContext, new File(mExternalRootPath));
            }
        } catch (Exception e) {
            Log.e(TAG, "startMediaScanningAll(): "+e.toString());
        }
    }

    /**
     * Queries the DATA column of a content URI and returns the path in the first row, or null when
     * the query or the read throws.
     */
    private String getFilePathFromContentUri(Uri uri, ContentResolver contentResolver) {
        String filePath = null;
        try {
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);

            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);

            cursor.close();

        } catch (Exception e) {
            e.toString();
        } // End of catch

        return filePath;
    }

    private void showToastPlayListNone() {
        Toast.makeText(mContext, getResources().getString(R.string.toast_playlist_none), Toast.LENGTH_LONG).show();
    }

    /**
     * Computes used-storage percentages and shows the removable section only when a removable root
     * exists and differs from the internal one. mExternalRootPath is assigned only in this method,
     * so it stays null until this runs.
     */
    private void viewStorageState() {
        int percent_used_int = getInternalStorageSize();
        int percent_used_ext = 0;

        File sdCardFile = Storage.getExternalFileDir(mContext);
        if (sdCardFile != null) {
            // The same four-level climb as for the internal root, applied to the directory Storage
            // reports for removable storage.
            mExternalRootPath = sdCardFile.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();

            // If both climbs reach the same path, there is no separate card. The removable views
            // are hidden, and null marks the absence for the SAF, paste, delete, rename and mkdir
            // branches.
            if (!mExternalRootPath.equals(mInternalRootPath)) {
                percent_used_ext = getExternalStorageSize(mExternalRootPath);
            } else {
                mExternalRootPath = null;
                main_linearLayout_external.setVisibility(View.GONE);
                main_btn_ext.setVisibility(View.GONE);
            }
        } else {
            mExternalRootPath = null;
            main_linearLayout_external.setVisibility(View.GONE);
            main_btn_ext.setVisibility(View.GONE);
        } // End of if Internal, External Paths


        // Thread 돌려서 % 값을 넘겨주는 부분
        startThreadHandler(percent_used_int, handler_internal);
        // Both animations run at the same time. A percentage of 0 sends no messages, so the
        // external circles stay as they are.
        startThreadHandler(percent_used_ext, handler_external);
    }

    /**
     * Returns false only after showing the SAF explanation dialog, which happens on Lollipop or
     * later with a removable root present and no tree URI saved yet. Below Lollipop it shows a
     * snackbar and returns true. With no removable root, or a URI already saved, it returns true
     * at once.
     */
    private boolean checkStorageAccessFramework() {
        boolean granted = false;
        // SAF로 External Area 접근
        if(mExternalRootPath != null) { // Device가 External Storage가 있을 경우
            String treeUri = mPref_Generals.getString("External_Storage_Tree_Uri", null);
            Log.w(TAG, "treeUri: "+treeUri);
            if(SystemUtils.isLollipop_Over()) {
                if (treeUri == null) {
                    View innerView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_saf, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    AlertDialog dialog = builder.setTitle(mResources.getString(R.string.storage_access_framework_title))
                            .setPositiveButton(mResources.getString(R.string.storage_access_framework_positive_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Launches the system folder picker; onActivityResult saves
                                    // the chosen URI.
                                    triggerStorageAccessFramework();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setView(innerView)
                            .create();
                    dialog.show();
                    return granted;
                } // End of if(treeUri == null)
            } else { // Under Lollipop
                Snackbar.make(mListView, mResources.getString(R.string.storage_access_framework_snackbar), Snackbar.LENGTH_LONG).show();
            }
        }

        return true;
    } // End of private boolean checkStorageAccessFramework()

    // Go To Prev Folder
    private void goUpDirectory() {
        // Climbing stops at either storage root, whichever the current folder is; from any other
        // folder the parent is listed.
        if(!mCurrDirectory.equals(mInternalRootPath) && !mCurrDirectory.equals(mExternalRootPath)) {
            File file = new File(mCurrDirectory).getParentFile();
            String upPath = file.getAbsolutePath();
            new GetDirAsyncTask().execute(upPath);
        } else Snackbar.make(mListView, mResources.getString(R.string.up_btn_alert_root), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Filters the adapter's list by the checked flag, keeping list order; it returns an empty list
     * when nothing is checked.
     */
    private ArrayList<FileItem> getCheckedItems(FileListAdapter adapter) {
        ArrayList<FileItem> arrListGet = adapter.getArrayList();
        ArrayList<FileItem> arrListNew = new ArrayList<>();
        for(FileItem fileItem : arrListGet) {
            if(fileItem.isChecked()) {
                arrListNew.add(fileItem);
            }
        }

        return arrListNew;
    }

    /**
     * Highlights and scrolls to the playing row only when the folder on screen is the playing
     * folder, because position indexes the play queue and not necessarily this listing.
     */
    private void goCurrentPosition(int position) {
        if(mCurrDirectory.equals(mPlayingDirectory)) {
            mFileListAdapter.setSelectedItemPosition(position);
            mFileListAdapter.notifyDataSetChanged();
            // A 500 ms smooth scroll with offset 0 brings the row to the top of the list.
            int duration = 500;
            int offset = 0;
            mListView.smoothScrollToPositionFromTop(position, offset, duration);
        }
    }

    /**
     * Sends only the SPEED command; the value itself is committed under Speed_Value just before
     * each call.
     */
    private void setSpeed() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
        intent.putExtra("Command", "SPEED");
        startService(intent);
    }

    /**
     * The seek goes out together with the queue. The position uses the units of the broadcast
     * progress, because the bar's max is the broadcast duration.
     */
    private void playSeekPosition(int seekPosition) {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
        intent.putParcelableArrayListExtra("Play_List", mPlayingList);
        intent.putExtra("Seek_Position", seekPosition);
        intent.putExtra("Command", "SEEK");
        startService(intent);
    }

    /**
     * Every playback request goes to PlayerService as an explicit intent with the shared local
     * action, the queue position and a command string such as PLAY, PAUSE, CONTINUE, PREV, NEXT or
     * STOP.
     */
    private void FolderPlayer(String command, int position) {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
        intent.putExtra("Curr_Position_List", position);
        intent.putExtra("Command", command);
        // STOP sends no queue; every other command carries the whole mPlayingList as a parcelable
        // list.
        if(!command.equals("STOP")) {
            intent.putParcelableArrayListExtra("Play_List", mPlayingList);
        }
        startService(intent);
    }

    /**
     * Hands a non-audio file to whichever app handles its MIME type; failures, such as no matching
     * app, are only logged.
     */
    private void openFile(File file) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // file uri not allowed ver. Nougat
            Uri uri = Uri.fromFile(file);
            // From Nougat on, file URIs may not leave the app, so a FileProvider URI under the
            // package name plus .provider is used, with a read grant.
            if (SystemUtils.isNougat_Over()) {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.w(TAG, "openFile(): Up to 7.0 Nougat");
            }

            intent.setDataAndType(uri, UtilStatic.getMimeType(file.getAbsolutePath()));
            // NEW_TASK is added after setFlags, because setFlags replaces all flags and would
            // otherwise drop it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }  catch (Exception e) {
            Log.e(TAG, "openFile(): "+e.toString());
        }
    }

    /**
     * Fills the three internal storage labels and returns the used space as a whole percentage.
     * For example, 64 GB total and 16 GB free give 48 GB used and a result of 75. A total of 0
     * makes the division NaN, which the int cast turns into 0.
     */
    private int getInternalStorageSize() {
        long totalBytes = Storage.getInternalStorageTotalSize(mInternalRootPath);
        long availableBytes = Storage.getInternalStorageAvailableSize(mInternalRootPath);
        long usedBytes = totalBytes - availableBytes;

        main_tv_int_storage_total.setText(mResources.getString(R.string.total_storage) + Storage.formatSizeLong(totalBytes));
        main_tv_int_storage_used.setText(mResources.getString(R.string.used_storage) + Storage.formatSizeLong(usedBytes));
        main_tv_int_storage_avail.setText(mResources.getString(R.string.avail_storage) + Storage.formatSizeLong(availableBytes));

        int percent_used = (int) (((double) usedBytes/ totalBytes) * 100);

        return percent_used;
    }

    /**
     * The same computation for the removable root, using the Storage methods that take the
     * context.
     */
    private int getExternalStorageSize(String extPath) {
        long totalBytes = Storage.getExternalStorageTotalSize(extPath, mContext);
        long availableBytes = Storage.getExternalStorageAvailableSize(extPath, mContext);
        long usedBytes = totalBytes - availableBytes;

        main_tv_ext_storage_total.setText(mResources.getString(R.string.total_storage) + Storage.formatSizeLong(totalBytes));
        main_tv_ext_storage_used.setText(mResources.getString(R.string.used_storage) + Storage.formatSizeLong(usedBytes));
        main_tv_ext_storage_avail.setText(mResources.getString(R.string.avail_storage) + Storage.formatSizeLong(availableBytes));

        int percent_used = (int) (((double) usedBytes/ totalBytes) * 100);

        return percent_used;
    }

    /**
     * Receives a percentage as msg.what and moves both internal circles, the one in the storage
     * panel and the button in the player panel, in step.
     */
    Handler handler_internal = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int progress = msg.what;

            main_circle_progress_internal.setProgress(progress);
            main_btn_int.setProgress(progress);
        }
    };

    /**
     * External counterpart; it receives messages only when percent_used_ext is above 0.
     */
    Handler handler_external = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int progress = msg.what;

            main_circle_progress_external.setProgress(progress);
            main_btn_ext.setProgress(progress);
        }
    };


    /**
     * Animates a circle from 1 up to percent, sending one message per step 20 ms apart from a
     * worker thread. For example, 75 sends messages 1 to 75 over about 1.5 seconds; 0 or a
     * negative value sends none.
     */
    private void startThreadHandler(final int percent, final Handler handler) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < percent; i++) {
                    handler.sendEmptyMessage(i + 1);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * The field holds the latest duration thread, so a new listing can interrupt the previous one.
     */
    Handler handlerUpdateDurationOnGetDir = new Handler();
    Thread threadUpdateDurationOnGetDir = null;

    /**
     * Fills in real durations for a listing after it is shown, on a background thread, refreshing
     * the adapter after each file.
     */
    private void updateDurationOnGetDir(final ArrayList<FileItem> arrList) {
        if(arrList.size() > 0) {
            // Interrupting the old thread makes it stop at its next item check, so it stops
            // writing durations into items of a folder that is no longer shown.
            if(threadUpdateDurationOnGetDir != null && threadUpdateDurationOnGetDir.isAlive()) {
                threadUpdateDurationOnGetDir.interrupt();
            }

            threadUpdateDurationOnGetDir = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (FileItem fItem : arrList) {
                            if(Thread.currentThread().isInterrupted()) {
                                Log.w(TAG, "Interrupted updateDurationOnGetDir()");
                                return;
                            }

                            // Folders (directory flag 1) are skipped. getSongDuration returns 0
                            // for non-audio files, so only audio can get a nonzero length.
                            if(fItem.getDirectory() == 0) {
                                int duration = getSongDuration(fItem.getFilePath());
                                fItem.setTimeLength(duration);
                                // Each update is posted to the main thread, since the adapter may
                                // only be notified there.
                                handlerUpdateDurationOnGetDir.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFileListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } catch(Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });

            threadUpdateDurationOnGetDir.start();
        }
    }

    /**
     * Reads an audio file's duration metadata, in milliseconds. It returns 0 for non-audio files,
     * missing metadata or any error, and releases the retriever whenever one was created.
     */
    public int getSongDuration(String songPath) {
        int duration = 0;
        File file = new File(songPath);
        if(UtilStatic.isAudioFile(file)) {
            MediaMetadataRetriever metaRetriever = null;
            try {
                metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(songPath);

                String songDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (songDuration != null) {
                    // Integer.parseInt throws on a non-numeric string; the catch then leaves
                    // duration at 0.
                    duration = Integer.parseInt(songDuration);
                }
            } catch (Exception e) {
                Log.e(TAG, "getSongDuration(): " + e.toString());
            } finally {
                if (metaRetriever != null) {
                    // release() declares IOException from API 29 on.
                    try {
                        metaRetriever.release();
                    } catch (Exception e) {
                        Log.e(TAG, "getSongDuration(): " + e.toString());
                    }
                }
            }
        }

        return duration;
    }

    /**
     * Chooses the Korean or English image for each of the three back-dialog images; any other id
     * falls back to the English close image.
     */
    private int getDialogImageResource(int id_ImageView) {
        int id_resource = R.drawable.dialog_alert_close_en;
        switch (id_ImageView) {
            case R.id.iv_dialog_go_blog:
                if(SystemUtils.isLocale_ko()) {
                    id_resource = R.drawable.dialog_alert_go_blog_ko;
                } else {
                    id_resource = R.drawable.dialog_alert_go_blog_en;
                }
                break;
            case R.id.iv_dialog_info:
                if(SystemUtils.isLocale_ko()) {
                    id_resource = R.drawable.dialog_alert_info_ko;
                } else {
                    id_resource = R.drawable.dialog_alert_info_en;
                }
                break;
            case R.id.iv_dialog_close:
                if(SystemUtils.isLocale_ko()) {
                    id_resource = R.drawable.dialog_alert_close_ko;
                } else {
                    id_resource = R.drawable.dialog_alert_close_en;
                }
                break;
        }

        return id_resource;
    }


    /**
     * Back opens an exit dialog instead of leaving. Only the dialog's yes button or its close
     * image finishes the activity, through dialogClose.
     */
    @Override
    public void onBackPressed() {

        View innerView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_close, null);
        ImageView iv_dialog_go_blog = (ImageView) innerView.findViewById(R.id.iv_dialog_go_blog);
        iv_dialog_go_blog.setImageResource(getDialogImageResource(R.id.iv_dialog_go_blog));
        iv_dialog_go_blog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://blog.example"));
                startActivity(intent);
            }
        });

        ImageView iv_dialog_info = (ImageView) innerView.findViewById(R.id.iv_dialog_info);
        iv_dialog_info.setImageResource(getDialogImageResource(R.id.iv_dialog_info));
        iv_dialog_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store page by package name.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });

        ImageView iv_dialog_close = (ImageView) innerView.findViewById(R.id.iv_dialog_close);
        iv_dialog_close.setImageResource(getDialogImageResource(R.id.iv_dialog_close));
        iv_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogClose(mDialogBackPress);
            }
        });

        AdView adview_admob_dialog = (AdView) innerView.findViewById(R.id.adview_admob_dialog);
        UtilStatic.showAdmobBanner(adview_admob_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mDialogBackPress = builder.setMessage(mResources.getString(R.string.closeDialog))
                .setPositiveButton(mResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogClose(mDialogBackPress);
                    }
                })
                .setNegativeButton(mResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .setView(innerView)
                .show();

        // 전체 가로 width를 사용하고 화면 아래쪽에 붙는 dialog
        Window dialogWindow = mDialogBackPress.getWindow();
        // Width and gravity are applied to the shown dialog's window, so the dialog spans the
        // screen and sits at the bottom.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogWindow.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;  // Match_Parent : 전체 가로 사용
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Dismisses any dialog, but finishes the activity only when that dialog is the back-press
     * dialog.
     */
    private void dialogClose(Dialog dialog) {
        dialog.dismiss();

        if(dialog == mDialogBackPress) {
            finish();
        }
    }

    /**
     * Turns every remaining cursor row into a FileItem, in cursor order; a missing column throws.
     * The caller closes the cursor.
     */
    private ArrayList<FileItem> getArrayListFromDb(Cursor cursor) {
        // db -> arraylist
        ArrayList<FileItem> arrayListFileItem = new ArrayList<>();

        while(cursor.moveToNext()) {
            int position = cursor.getInt(cursor.getColumnIndexOrThrow("position_int"));
            String file_path = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
            String file_name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
            int time_length = cursor.getInt(cursor.getColumnIndexOrThrow("time_length"));
            int directory = cursor.getInt(cursor.getColumnIndexOrThrow("directory_int"));

            FileItem fileItem = new FileItem(position, file_path, file_name, time_length, directory);
            arrayListFileItem.add(fileItem);
        } // End of while(cursor.moveToNext())

        return arrayListFileItem;
    }

    /**
     * Recomputes each item's duration on a worker thread and writes it back to its database row,
     * keyed by the item's position.
     */
    private void updatDurationDb(final ArrayList<FileItem> arrayList) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < arrayList.size(); i++) {
                    FileItem fi = arrayList.get(i);
                    int position = fi.getPosition();
                    int duration = getSongDuration(fi.getFilePath());
                    mDbOpenHelper.updateRow(position, fi.getFilePath(), fi.getFileName(), duration, fi.getDirectory());
                }
            }
        });

        t.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LocalReceiver listens only while the activity is started, so broadcasts sent while it is
        // stopped are not handled.
        mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "onPause()");
        if (mAdView_Admob != null) {
            mAdView_Admob.pause();
        }

        // The folder on screen is saved on every pause, so resume_getDir can reopen it.
        mEditor_Generals.putString("Last_Directory", mCurrDirectory);
        mEditor_Generals.commit();
    }

    /**
     * Shows the storage panel with fresh figures, or hides it, according to the View_Storage_State
     * setting.
     */
    private void checkViewStorageState() {
        if (mPref_Settings.getBoolean("View_Storage_State", false)) {
            main_include_layout_storage.setVisibility(View.VISIBLE);
            viewStorageState();
        } else {
            main_include_layout_storage.setVisibility(View.GONE);
        }
    }

    /**
     * With the sleep timer off, the label returns to its default text; with it on, the label is
     * left to the remaining-time broadcasts.
     */
    private void checkUseSleepTimer() {
        if (mPref_Settings.getBoolean("Use_Sleep_Timer", false)) {
            main_btn_sleep_timer.setBackgroundResource(R.drawable.btn_sleep_timer_on);
        } else {
            main_btn_sleep_timer.setBackgroundResource(R.drawable.btn_sleep_timer);
            main_btn_sleep_timer.setText(mResources.getString(R.string.settings_sleep_timer));
        }
    }

    /**
     * The file manager bar and long-press selection appear and disappear together with the
     * Use_File_Manager setting, which is on by default.
     */
    private void checkUseFileManager() {
        boolean bool = mPref_Settings.getBoolean("Use_File_Manager", true);
        if (bool) {
            main_include_layout_filemanager.setVisibility(View.VISIBLE);
            mListView.setOnItemLongClickListener(mItemLongClickListener);
        } else {
            main_include_layout_filemanager.setVisibility(View.GONE);
            mListView.setOnItemLongClickListener(null);
        }
    }

    /**
     * Restores state each time the screen returns: the play queue from the database, the views
     * that follow settings, the repeat and speed controls, the play position and playing file, and
     * then the folder listing if storage permission allows it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResume()");
        if (mAdView_Admob != null) {
            mAdView_Admob.resume();
        }

        // DB
        Cursor cursor = mDbOpenHelper.getAllRows();
        // An empty table leaves mPlayingList as it was, which is null on first launch.
        if (cursor.getCount() > 0) {
            mPlayingList = getArrayListFromDb(cursor);
            mArrayListAll = mPlayingList;
            mPlayingListSize = cursor.getCount();
        }
        cursor.close();

        checkViewStorageState();
        checkUseSleepTimer();
        checkUseFileManager();

        String repeat = mPref_Generals.getString("Repeat", "OFF");
        // valueOf throws if the stored string is not a ButtonEnum constant; this file only ever
        // writes OFF, ONE and ALL.
        main_btn_repeat.setState(ButtonThree.ButtonEnum.valueOf(repeat));

        checkSpeedEnableVersion();

        mCurrPosition = mPref_Generals.getInt("Curr_Position_List", 0);
        // The value stored under Playing_Directory is used as the playing file's path. Its parent
        // becomes mPlayingDirectory, or the internal root when the file is gone.
        mPlayingFilePath = mPref_Generals.getString("Playing_Directory", mInternalRootPath);
        File f = new File(mPlayingFilePath);
        if(f.exists()) {
            mPlayingDirectory = f.getParent();
        } else {
            mPlayingDirectory = mInternalRootPath;
        }

        // Get Difference VersionCode
        mVersionCode = mPref_Generals.getInt("versionCode", 0);
        mVersionCodeNew = UtilStatic.getVersionCode(mContext);

        // After an update, show the permission dialog once and save the new VersionCode
        if(mVersionCodeNew > mVersionCode) {
            showPermissionDialog();

            mEditor_Generals.putInt("versionCode", mVersionCodeNew);
            mEditor_Generals.apply();
        }

        // Get Permission and get dir via int sdk ver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later the folder is listed only when storage permission is granted;
            // earlier versions grant it at install, so the folder is listed directly.
            if (PermissionUtil.isPermissionStorageGranted(this)) {
                resume_getDir();
            }
        } else {
            resume_getDir();
        }
    }

    private void showPermissionDialog() {
        DialogPermission dialog = new DialogPermission(mContext, this);
        dialog.show();
    }

    /**
     * Sets the play button from Playing_Now: PAUSE in red while playing, PLAY in blue when paused,
     * and PLAY in black otherwise.
     */
    private void checkPalyButtonStatus() {
        mPlayingNow = mPref_Generals.getString("Playing_Now", "STOP");
        if (mPlayingNow.equals("PLAY") || mPlayingNow.equals("CONTINUE") || mPlayingNow.equals("PREV") || mPlayingNow.equals("NEXT")) {
            main_btn_play.setText("PAUSE");
            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
        } else if (mPlayingNow.equals("PAUSE")) {
            main_btn_play.setText("PLAY");
            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Blue));
        } else {
            main_btn_play.setText("PLAY");
            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
        }
    }

    /**
     * Lists the last saved folder if it still exists, and the internal root otherwise.
     */
    private void resume_getDir() {
        try {
            String lastDirectory = mPref_Generals.getString("Last_Directory", mInternalRootPath);
            File f = new File(lastDirectory);
            if(f.exists()) {
                new GetDirAsyncTask().execute(lastDirectory);
            } else {
                new GetDirAsyncTask().execute(mInternalRootPath);
            }
        } catch (Exception e) {
            Log.e(TAG, "resume_getDir(): "+e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy()");
        if (mAdView_Admob != null) {
            mAdView_Admob.destroy();
        }

        // Save Directory
        mEditor_Generals.putString("Last_Directory", mCurrDirectory);
        // The folder is saved here as well as in onPause.
        mEditor_Generals.commit();

        // DB Close
        if(mDbOpenHelper != null) {
            mDbOpenHelper.close();
        }
    }

    /**
     * Dispatches the player's local broadcasts by their Command extra: progress ticks, sleep timer
     * text and state, a request to close, and any other command as a change of playback state.
     */
    class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                mCommandReceived = intent.getStringExtra("Command");

                // Progress ticks carry the queue position, the elapsed position and the media
                // duration.
                if(mCommandReceived.equals("Progress")) {
                    mCurrPosition = intent.getIntExtra("Curr_Position_List", 0);
                    mCurr_position_progress = intent.getIntExtra("Curr_Position_Progress", 0);
                    mCurr_duration_media = intent.getIntExtra("Curr_Duration_Media", 0);

                    // The thread only posts to the main-thread handler, so the view updates below
                    // run on the main thread.
                    Thread t1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mHandlerProgress1.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The max, the total-time text and the button state refresh
                                    // only when the broadcast duration differs from the last one
                                    // applied; equal durations skip them.
                                    if(mCurr_duration_media != mSaved_duration_media) {
                                        mSaved_duration_media = mCurr_duration_media;
                                        String duration = UtilStatic.getTimeString(mCurr_duration_media);
                                        main_tv_duration_max.setText(duration);
                                        main_sb_progress.setMax(mCurr_duration_media);
                                        Log.w(TAG, "mCommandReceived: " + "PROGRESS");

                                        // 플레이어 버튼 상태 변경
                                        mPlayingNow = mPref_Generals.getString("Playing_Now", "STOP");
                                        if (mPlayingNow.equals("PLAY")) {
                                            main_btn_play.setText("PAUSE");
                                            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                        } else if (mPlayingNow.equals("PAUSE")) {
                                            main_btn_play.setText("PLAY");
                                            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Blue));
                                        } else if (mPlayingNow.equals("CONTINUE")) {
                                            main_btn_play.setText("PAUSE");
                                            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                        } else if (mPlayingNow.equals("PREV")) {
                                            main_btn_play.setText("PAUSE");
                                            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                        } else if (mPlayingNow.equals("NEXT")) {
                                            main_btn_play.setText("PAUSE");
                                            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                        } else if (mPlayingNow.equals("STOP")) {
                                            main_btn_play.setText("PLAY");
                                            main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
                                        }
                                    }

                                    main_tv_duration_0.setText(UtilStatic.getTimeString(mCurr_position_progress));
                                    // The thumb is left alone while the user drags it.
                                    if(!mPref_Generals.getBoolean("Sb_Progress_Tracking", false)) {
                                        main_sb_progress.setProgress(mCurr_position_progress);
                                    }
                                }
                            });

                        }
                    });

                    t1.start();
                } else if(mCommandReceived.equals("Sleep_Timer_Remain_TIme")) {
                        String remain_time = intent.getStringExtra("Remain_Time");
                        refreshSleepTimer(remain_time);
                } else if(mCommandReceived.equals("Sleep_Timer_Ischecked")) {
                    checkUseSleepTimer();
                } else if(mCommandReceived.equals("Destroy_MainActivity")) {
                    destroyMainActivity();
                } else {
                    // Any other command is treated as a change of playback state: the filename,
                    // the button and the highlighted row follow the new position.
                    mCurrPosition = intent.getIntExtra("Curr_Position_List", 0);
                    Thread t2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mHandlerProgress2.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w(TAG, "mCommandReceived: "+"Button Command");
                                    // Playing Now
                                    mPlayingNow = mPref_Generals.getString("Playing_Now", "STOP");
                                    // mCurrFile Update
                                    mPlayingFilePath = mPlayingList.get(mCurrPosition).getFilePath();

                                    // The broadcast position is used as an index into
                                    // mPlayingList.
                                    main_tv_filename.setText(mPlayingList.get(mCurrPosition).getFileName());
                                    if (mPlayingNow.equals("PLAY")) {
                                        main_btn_play.setText("PAUSE");
                                        main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                    } else if (mPlayingNow.equals("PAUSE")) {
                                        main_btn_play.setText("PLAY");
                                        main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Blue));
                                    } else if (mPlayingNow.equals("CONTINUE")) {
                                        main_btn_play.setText("PAUSE");
                                        main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                    } else if (mPlayingNow.equals("PREV")) {
                                        main_btn_play.setText("PAUSE");
                                        main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                    } else if (mPlayingNow.equals("NEXT")) {
                                        main_btn_play.setText("PAUSE");
                                        main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
                                    } else if (mPlayingNow.equals("STOP")) {
                                        main_btn_play.setText("PLAY");
                                        main_btn_play.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
                                        // On STOP, the elapsed time and the thumb are reset to
                                        // zero.
                                        main_tv_duration_0.setText("00:00");
                                        main_sb_progress.setProgress(0);
                                    }

                                    // Scrolls to the new row only when the playing folder is on
                                    // screen.
                                    goCurrentPosition(mCurrPosition);
                                }
                            });

                        }
                    });

                    t2.start();
                }
            }
        }
    }


    /**
     * Lists a folder in the background, dropping hidden entries and putting folders before files,
     * each group sorted alphanumerically. The result is stored in mArrayListAll and then drives
     * the adapter, the header and the duration thread.
     */
    public class GetDirAsyncTask extends AsyncTask<String, Void, ArrayList<FileItem>> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // A spinner covers the screen until the listing is shown.
            pd = new ProgressDialog(mContext, R.style.MyDialogTheme);
            pd.show();
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... strings) {
            // Only a non-empty path that exists is listed; otherwise null is returned and
            // mCurrDirectory keeps its old value.
            if(strings[0] != null && !strings[0].equals("") && new File(strings[0]).exists()) {
                // mCurrDirectory is set here, on the worker thread, before the listing is
                // finished; the header, the up button and the file tasks read it afterwards.
                mCurrDirectory = strings[0];

                mArrayListDir = new ArrayList<FileItem>();
                mArrayListFile = new ArrayList<FileItem>();

                // 폴더, 파일 리스트 모두 보여주기 위해 새 리스트 생성
                mArrayListAll = new ArrayList<FileItem>();

                File f = new File(mCurrDirectory);
                File[] files = f.listFiles();

                String fName, fPath;
                int time_length;
                int i = 0;
                for (File file : files) {
                    fName = file.getName();
                    fPath = file.getAbsolutePath();

                    // Names starting with a dot are skipped, but the counter still advances, so an
                    // item's position is its index in the raw listing, not its row.
                    if(!fName.startsWith(".")) {
                        if (file.isDirectory()) {
                            // Folders get length 0 and directory flag 1; files get flag 0, and
                            // updateDurationOnGetDir fills in their length later.
                            mArrayListDir.add(new FileItem(i, fPath, fName, 0, 1));
                        } else {
                            time_length = 0;

                            try {
                                if(UtilStatic.isAudioFile(file)) {
                                    // Audio files and other files are stored the same way here,
                                    // with length 0.
                                    mArrayListFile.add(new FileItem(i, fPath, fName, time_length, 0));
                                } else {
                                    mArrayListFile.add(new FileItem(i, fPath, fName, 0, 0));
                                }
                            } catch(Exception e) {
                                Log.e(TAG, "GetDirAsyncTask: "+e.toString());
                            }
                        }
                    }

                    i++;
                }

                // 정렬 : 폴더 먼저, 그 다음 파일을 각각 AlphaNumeric(알파벳, 숫자 순서) 로 정렬
                Comparator<FileItem> comparatorFileName = new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem o1, FileItem o2) {
                        AlphaNumericStringComparator comparator = new AlphaNumericStringComparator();
                        return comparator.compare(o1.getFileName(), o2.getFileName());
                    }
                };

                Collections.sort(mArrayListDir, comparatorFileName);
                Collections.sort(mArrayListFile, comparatorFileName);

                // Folders come first, then files, in one list that becomes the adapter data and,
                // when audio is tapped, the play queue.
                mArrayListAll.addAll(mArrayListDir);
                mArrayListAll.addAll(mArrayListFile);

                return mArrayListAll;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> arrayList) {
            pd.dismiss();
            // Reloads the playing file path, so the filename label matches the preferences after
            // returning to the screen.
            mPlayingFilePath = mPref_Generals.getString("Playing_Directory", mInternalRootPath);
            mFileListAdapter = new FileListAdapter(mContext, arrayList);

            if(mFileListAdapter != null) {
                File file = new File(mPlayingFilePath);
                // The internal root is the stored default when nothing has played, so no filename
                // is shown in that case.
                if(!file.getAbsolutePath().equals(mInternalRootPath)) {
                    main_tv_filename.setText(file.getName());
                }
                main_tv_currpath.setText(mCurrDirectory);
                main_tv_currpath_items.setText(mFileListAdapter.getCount()+" "+mResources.getString(R.string.items));
                mListView.setAdapter(mFileListAdapter);

                if(mCurrDirectory.equals(mPlayingDirectory)) {
                    goCurrentPosition(mCurrPosition);
                }
                // Each listing returns to normal tap handling and leaves selection mode.
                mListView.setOnItemClickListener(mItemClickListener_Origin);

                // updateDurationOnGetDir
                updateDurationOnGetDir(arrayList);
            }
        }
    } // End of class GetDirAsyncTask

    /**
     * Creates a folder with the user's name inside mCurrDirectory, through SAF when the folder
     * lies under the removable root and with Commons IO otherwise, then lists the folder again.
     */
    class MkDirAsyncTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext, R.style.MyDialogTheme);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String dirName = params[0];
                // contains() matches the removable root anywhere in the path; a null root sends
                // every path to the java.io branch.
                if(mExternalRootPath != null && mCurrDirectory.contains(mExternalRootPath)) {
                    File fDest = new File(mCurrDirectory);
                    DocumentFile documentFileDirectory = UtilStatic.getDocumentFile(mContext, fDest, fDest.isDirectory(), mExternalRootPath);
                    documentFileDirectory.createDirectory(dirName);
                } else {
                    File newDirFile = new File(mCurrDirectory + File.separator + dirName);
                    FileUtils.forceMkdir(newDirFile);
                }
            } catch (Exception e) {
                // Failures are only logged; the refresh in onPostExecute still runs.
                Log.e(TAG, "MkDirAsyncTask: "+e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            new GetDirAsyncTask().execute(mCurrDirectory);
        }
    }

    /**
     * Renames one file or folder within its parent: removable storage goes through
     * DocumentFile.renameTo, internal storage through Commons IO moves.
     */
    class RenameAsyncTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext, R.style.MyDialogTheme);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String currPath = params[0];
                String rename = params[1];

                File file = new File(currPath);
                if (mExternalRootPath != null && currPath.contains(mExternalRootPath)) {
                    DocumentFile documentFile = UtilStatic.getDocumentFile(mContext, file, file.isDirectory(), mExternalRootPath);
                    documentFile.renameTo(rename);
                } else {
                    File srcFile = new File(currPath);
                    String dirPath = srcFile.getParent();
                    File destFile = new File(dirPath + File.separator + rename);
                    // moveFile and moveDirectory throw when the destination already exists; the
                    // exception lands in the catch and the original stays in place.
                    if (srcFile.isFile()) {
                        FileUtils.moveFile(srcFile, destFile);
                    } else if (srcFile.isDirectory()) {
                        FileUtils.moveDirectory(srcFile, destFile);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "RenameAsyncTask: " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            new GetDirAsyncTask().execute(mCurrDirectory);
        }
    }


    /**
     * Deletes the given paths under a horizontal progress dialog that counts files. Folders are
     * walked recursively and each folder is deleted after its contents. Cancel sets flagCancel,
     * which the loops check once per file.
     */
    class DeleteAsyncTask extends AsyncTask<ArrayList<String>, String, Void> {
        ProgressDialog pd;
        /**
         * Written by the dialog's cancel button on the main thread and read by the worker loops.
         */
        boolean flagCancel = false;
        int progress = 0, max = 0;

        public DeleteAsyncTask(int totalFileCount) {
            max = totalFileCount;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle(mResources.getString(R.string.delete_file_deleting));
            pd.setMessage(mResources.getString(R.string.please_wait));
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    flagCancel = true;
                    dialog.dismiss();
                }
            });
            pd.show();
            // The title and message views are found by the platform's own ids after show(), when
            // the dialog's views exist.
            TextView title = (TextView) pd.findViewById(mResources.getIdentifier("alertTitle", "id", "android"));
            TextView message = (TextView) pd.findViewById(mResources.getIdentifier("message", "id", "android"));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setTextColor(Color.BLUE);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            message.setLines(2);
            message.setEllipsize(TextUtils.TruncateAt.END);
            message.setTextColor(Color.BLACK);
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            try {
                ArrayList<String> transArrayList = params[0];

                // Progress messages are string arrays: 'max' followed by a number, or 'progress'
                // followed by a count and a filename.
                publishProgress("max", Integer.toString(max));

                // delete file
                for (String fPath : transArrayList) {
                    File file = new File(fPath);
                    if (mExternalRootPath != null && fPath.contains(mExternalRootPath)) {
                        if (file.isFile()) {
                            // Cancel is checked after each file is counted and shown but before it
                            // is deleted, so the displayed count can include one file that was
                            // kept.
                            progress++;
                            publishProgress("progress", Integer.toString(progress), file.getName());
                            // 수행 중 Cancel을 누를 경우
                            if (flagCancel) {
                                return null;
                            }
                            DocumentFile documentFile = UtilStatic.getDocumentFile(mContext, file, file.isDirectory(), mExternalRootPath);
                            documentFile.delete();
                        } else if (file.isDirectory()) {
                            // Folders go through the recursive helpers, which count only files.
                            deleteExternalDirectory(file);
                        }
                    } else {
                        if (file.isFile()) {
                            progress++;
                            publishProgress("progress", Integer.toString(progress), file.getName());
                            if (!flagCancel) {
                                FileUtils.forceDelete(new File(fPath));
                            } else return null;
                        } else if (file.isDirectory()) {
                            deleteInternalDirectory(file);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "DeleteAsyncTask: "+e.toString());
            }


            return null;
        }

        /**
         * Deletes each file, recurses into subfolders, and then deletes the folder itself in
         * finally unless the run was cancelled. forceDelete on the folder also removes anything
         * still inside it.
         */
        private void deleteInternalDirectory(File sourceDirFile) {
            try {
                File[] arr = sourceDirFile.listFiles();
                for (File file : arr) {
                    if (file.isFile()) {
                        try {
                            progress++;
                            publishProgress("progress", Integer.toString(progress), file.getName());
                            if (!flagCancel) {
                                FileUtils.forceDelete(file);
                            } else return;
                        } catch (Exception e) {
                            Log.e(TAG, "deleteInternalDirectory(): "+e.toString());
                        }
                    } else if (file.isDirectory()) {
                        deleteInternalDirectory(file);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "deleteInternalDirectory(): "+e.toString());
            } finally {
                // The folder is removed even after an error while listing it, unless the run was
                // cancelled.
                if(!flagCancel) {
                    try {
                        FileUtils.forceDelete(sourceDirFile);
                    } catch (Exception e) {
                        Log.e(TAG, "deleteInternalDirectory(): "+e.toString());
                    }
                }
            }
        }

        /**
         * Removable-storage counterpart: each file, and finally the folder, is deleted through
         * DocumentFile.
         */
        private void deleteExternalDirectory(File sourceDirFile) {
            try {
                File[] arr = sourceDirFile.listFiles();
                for (File file : arr) {
                    if (file.isFile()) {
                        try {
                            progress++;
                            publishProgress("progress", Integer.toString(progress), file.getName());
                            if (!flagCancel) {
                                DocumentFile documentFile = UtilStatic.getDocumentFile(mContext, file, file.isDirectory(), mExternalRootPath);
                                documentFile.delete();
                            } else return;
                        } catch (Exception e) {
                            Log.e(TAG, "deleteExternalDirectory(): " + e.toString());
                        }
                    } else if (file.isDirectory()) {
                        deleteExternalDirectory(file);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "deleteExternalDirectory(): " + e.toString());
            } finally {
                if(!flagCancel) {
                    try {
                        DocumentFile documentFile = UtilStatic.getDocumentFile(mContext, sourceDirFile, sourceDirFile.isDirectory(), mExternalRootPath);
                        documentFile.delete();
                    } catch (Exception e) {
                        Log.e(TAG, "deleteExternalDirectory(): "+e.toString());
                    }
                }
            }
        }

        /**
         * Runs on the main thread with the arrays from publishProgress; 'max' sets the bar length,
         * and 'progress' sets its value and the filename shown.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress[0].equals("progress")) {
                pd.setProgress(Integer.parseInt(progress[1]));
                pd.setMessage(progress[2]);
            } else if(progress[0].equals("max")) {
                pd.setMax(Integer.parseInt(progress[1]));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            new GetDirAsyncTask().execute(mCurrDirectory);
            // After deleting, the folder is listed again and the storage figures are redrawn.
            viewStorageState();
        }
    }

    /**
     * Copies or moves the remembered paths into mCurrDirectory. The destination decides the
     * method: DocumentFile streams under the removable root, Commons IO elsewhere. Sources are
     * read as java.io.File in both cases.
     */
    class PasteAsyncTask extends AsyncTask<ArrayList<String>, String, Void> {
        ProgressDialog pd;
        boolean isMove = false;
        boolean flagCancel = false;
        int progress = 0, max = 0;

        public PasteAsyncTask(int totalFileCount, boolean isMove) {
            max = totalFileCount;
            this.isMove = isMove;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle(mResources.getString(R.string.paste_file_pasting));
            pd.setMessage(mResources.getString(R.string.please_wait));
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    flagCancel = true;
                    dialog.dismiss();
                }
            });
            pd.show();

            TextView title = (TextView) pd.findViewById(mResources.getIdentifier("alertTitle", "id", "android"));
            TextView message = (TextView) pd.findViewById(mResources.getIdentifier("message", "id", "android"));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setTextColor(Color.BLUE);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            message.setLines(2);
            message.setEllipsize(TextUtils.TruncateAt.END);
            message.setTextColor(Color.BLACK);
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            try {
                ArrayList<String> transArrayList = params[0];
                publishProgress("max", Integer.toString(max));
                // paste file
                for (String filePath : transArrayList) {
                    final File file = new File(filePath);
                    // The branch depends on where the destination lies, not on where each source
                    // lies.
                    if (mExternalRootPath != null && mCurrDirectory.contains(mExternalRootPath)) {
                        File currDirectoryFile = new File(mCurrDirectory);
                        // Both the source and the destination folder are resolved as DocumentFiles
                        // within the removable root's tree.
                        DocumentFile documentFile = UtilStatic.getDocumentFile(mContext, file, file.isDirectory(), mExternalRootPath);
                        DocumentFile documentFileDirectory = UtilStatic.getDocumentFile(mContext, currDirectoryFile, currDirectoryFile.isDirectory(), mExternalRootPath);
                        if (file.isFile()) {
                            progress++;
                            publishProgress("progress", Integer.toString(progress), file.getName());
                            if (!flagCancel) {
                                // A new file with the source's type and name is created in the
                                // destination and filled by a buffered stream copy;
                                // try-with-resources closes all four streams even on failure.
                                DocumentFile newFile = documentFileDirectory.createFile(documentFile.getType(), documentFile.getName());
                                try (OutputStream out = mContext.getContentResolver().openOutputStream(newFile.getUri());
                                     BufferedOutputStream bos = new BufferedOutputStream(out);
                                     FileInputStream fis = new FileInputStream(file);
                                     BufferedInputStream bis = new BufferedInputStream(fis)) {
                                    IOUtils.copy(bis, bos);
                                    bis.close();
                                    bos.close();
                                    // The source goes only once its copy is complete.
                                    if (isMove) {
                                        documentFile.delete();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "PasteAsyncTask: "+e.toString());
                                }
                            } else return null;
                        } else if (file.isDirectory()) {
                            try {
                                // The destination folder is created first and filled recursively.
                                // createExternalDirectory returns false on any failed file or on
                                // cancel, and a move then keeps the source.
                                DocumentFile newFile = documentFileDirectory.createDirectory(documentFile.getName());
                                // The source folder goes only when all of it was copied.
                                if (createExternalDirectory(file, newFile) && isMove) {
                                    documentFile.delete();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "PasteAsyncTask: "+e.toString());
                            }
                        }
                    } else {
                        if (file.isFile()) {
                            progress++;
                            publishProgress("progress", Integer.toString(progress), file.getName());
                            if (!flagCancel) {
                                File srcFile = new File(filePath);
                                File destDir = new File(mCurrDirectory);
                                try {
                                    // copyFileToDirectory keeps the file name and overwrites a
                                    // file of the same name in the destination.
                                    FileUtils.copyFileToDirectory(srcFile, destDir);
                                    // The source goes only once its copy is complete.
                                    if (isMove) {
                                        FileUtils.forceDelete(file);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "PasteAsyncTask: "+e.toString());
                                }
                            } else return null;
                        } else if (file.isDirectory()) {
                            // Sub Directory
                            boolean isCopied = false;
                            try {
                                // Each folder is recreated by name inside mCurrDirectory before
                                // its contents are copied into it.
                                File df = new File(mCurrDirectory + "/" + file.getName());
                                FileUtils.forceMkdir(df);
                                // If forceMkdir or the copy throws, isCopied stays false, so the
                                // finally block never deletes a source that was not fully copied;
                                // the exception then reaches the outer catch and ends the loop.
                                isCopied = createInternalDirectory(file, df);
                            } finally {
                                // The source folder goes only when all of it was copied.
                                if (isMove && isCopied) {
                                    FileUtils.forceDelete(file);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "PasteAsyncTask: "+e.toString());
            }

            return null;
        } // End of doInBackground

        /**
         * Returns false when a copy failed or the run was cancelled.
         */
        private boolean createInternalDirectory(File sourceDirFile, File currDirectory) {
            // Starts true and turns false for any file that fails, while the loop carries on with
            // the rest. For example, with three files where the second fails, the first and third
            // are copied and the method returns false.
            boolean isCopied = true;
            try {
                final File[] arr = sourceDirFile.listFiles();
                for (final File file : arr) {
                    if (file.isFile()) {
                        progress++;
                        publishProgress("progress", Integer.toString(progress), file.getName());
                        // Cancel returns false at once and leaves the copy partial.
                        if (!flagCancel) {
                            try {
                                FileUtils.copyFileToDirectory(file, currDirectory);
                            } catch(Exception e) {
                                Log.e(TAG, "createInternalDirectory(): "+e.toString());
                                isCopied = false;
                            }
                        } else return false;
                    } else if (file.isDirectory()) {
                        File currDirFile = new File(currDirectory.getAbsolutePath() + File.separator + file.getName());
                        FileUtils.forceMkdir(currDirFile);
                        // A failed subfolder marks the whole tree as not copied.
                        if (!createInternalDirectory(file, currDirFile)) {
                            isCopied = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "createInternalDirectory: "+e.toString());
                return false;
            }
            return isCopied;
        }

        /**
         * Returns false when a copy failed or the run was cancelled.
         */
        private boolean createExternalDirectory(File sourceDirFile, DocumentFile currDirectoryDocumentFile) {
            boolean isCopied = true;
            try {
                File[] arr = sourceDirFile.listFiles();
                for (File file : arr) {
                    // Each source entry is also resolved as a DocumentFile, which supplies the
                    // MIME type and name for the new file.
                    DocumentFile documentFile = UtilStatic.getDocumentFile(mContext, file, file.isDirectory(), mExternalRootPath);
                    if (file.isFile()) {
                        progress++;
                        publishProgress("progress", Integer.toString(progress), file.getName());
                        if (!flagCancel) {
                            DocumentFile newFile = currDirectoryDocumentFile.createFile(documentFile.getType(), documentFile.getName());
                            try (OutputStream out = mContext.getContentResolver().openOutputStream(newFile.getUri());
                                 BufferedOutputStream bos = new BufferedOutputStream(out);
                                 FileInputStream fis = new FileInputStream(file);
                                 BufferedInputStream bis = new BufferedInputStream(fis)) {
                                IOUtils.copy(bis, bos);
                                bis.close();
                                bos.close();
                            } catch (Exception e) {
                                Log.e(TAG, "createExternalDirectory(): "+e.toString());
                                isCopied = false;
                            }
                        } else return false;
                    } else if (file.isDirectory()) {
                        // Each subfolder is created in the destination tree before the recursion
                        // fills it.
                        DocumentFile newFile = currDirectoryDocumentFile.createDirectory(documentFile.getName());
                        if (!createExternalDirectory(file, newFile)) {
                            isCopied = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "createExternalDirectory(): "+ e.toString());
                return false;
            }
            return isCopied;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress[0].equals("progress")) {
                pd.setProgress(Integer.parseInt(progress[1]));
                pd.setMessage(progress[2]);
            } else if(progress[0].equals("max")) {
                pd.setMax(Integer.parseInt(progress[1]));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();

            // The pending-paste marker is cleared, but the path list is kept, so the same
            // selection can be pasted again.
            main_btn_file_paste.setTextColor(ContextCompat.getColor(mContext, R.color.Black));
            new GetDirAsyncTask().execute(mCurrDirectory);
            viewStorageState();
        }
    }

    /**
     * Maps files to their bare names, in iteration order.
     */
    private Collection<String> filesToFilenames(Collection<File> files) {
        Collection<String> filenames = new ArrayList<String>(files.size());
        for (Iterator<File> i = files.iterator(); i.hasNext();) {
            filenames.add(i.next().getName());
        }
        return filenames;
    }


    /**
     * On Android 6 and later, returns whether the app may write system settings, and opens this
     * app's settings page with a toast when it may not. Earlier versions always return true.
     */
    private boolean checkPermission_WRITE_SETTINGS() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0 이상 버전 권한 요청
            retVal = Settings.System.canWrite(mContext);
            if (!retVal) {
                Toast.makeText(mContext, mResources.getString(R.string.write_settings_toast), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        return retVal;
    }


    /**
     * Handles the answer to the storage permission request: a grant lists the last folder, while a
     * refusal or a cancelled request shows a toast. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.REQUEST_PERMISSION_INT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resume_getDir();
                } else {
                    Toast.makeText(mContext, mResources.getString(R.string.storage_toast_need_permission), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Request code matched in onActivityResult for the SAF folder picker.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 7002;

    private void triggerStorageAccessFramework() {
        // ACTION_OPEN_DOCUMENT_TREE: launch the system document browser
        // to pick the root of a storage provider.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Stores the picked tree URI, where checkStorageAccessFramework will find it, and keeps read
     * and write access to it; a cancelled picker stores nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE:
                    Uri treeUri = data.getData();

                    mEditor_Generals.putString("External_Storage_Tree_Uri", treeUri.toString());
                    mEditor_Generals.commit();

                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // takePersistableUriPermission keeps the grant across restarts, so the
                        // stored URI stays usable in later sessions.
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    break;
            }
        } // End of if(resultCode == RESULT_OK)
    }


    /**
     * Restores the speed controls from preferences and attaches their listeners; speed changes are
     * offered only from Marshmallow on.
     */
    private void checkSpeedEnableVersion() {
        final boolean cb_speed_enabled = mPref_Generals.getBoolean("Cb_Speed_Enable", false);
        main_sb_speed.setEnabled(cb_speed_enabled);
        main_cb_speed_enable.setChecked(cb_speed_enabled);

        float speedFloat = mPref_Generals.getFloat("Speed_Value", 1.0f);
        String speedString = String.valueOf(speedFloat);
        // Speed is stored as a float and shown on a bar scaled by ten: 1.0 gives progress 10, and
        // 1.5 gives 15.
        int speedInt = (int) (speedFloat*10.0f);

        main_sb_speed.setProgress(speedInt);
        main_tv_speed.setText(speedString);

        // 속도 조절은 Marshmallow 이상에서만 사용
        if(SystemUtils.isMarshmallow_Over()) {
            main_sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // 0 이하로 내려가지 않게 처리
                    if(i < 1) {
                        // Progress 0 is pushed back to 1, so the lowest speed is 0.1.
                        seekBar.setProgress(1);
                    }

                    int progress = seekBar.getProgress();
                    // Dragging only updates the label; the value is saved and sent on release.
                    float floatProgress = progress/10.0f;
                    main_tv_speed.setText(String.valueOf(floatProgress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    float floatProgress = progress/10.0f;
                    main_tv_speed.setText(String.valueOf(floatProgress));

                    mEditor_Generals.putFloat("Speed_Value", floatProgress);
                    mEditor_Generals.commit();
                    setSpeed();
                }
            });

            // Ticking the box enables the bar and saves its current value. Unticking it resets the
            // bar to progress 10, so the stored speed becomes 1.0. In both cases SPEED is sent.
            main_cb_speed_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    boolean bool = compoundButton.isChecked();
                    main_sb_speed.setEnabled(bool);
                    mEditor_Generals.putBoolean("Cb_Speed_Enable", bool);

                    if(bool) {
                        int progress = main_sb_speed.getProgress();
                        float floatProgress = progress/10.0f;
                        mEditor_Generals.putFloat("Speed_Value", floatProgress);
                    } else {
                        // 기본 변수(1.0f) 사용하지 않고 SeekBarProgress 사용
                        main_sb_speed.setProgress(10);
                        int progress = main_sb_speed.getProgress();
                        float floatProgress = progress/10.0f;
                        mEditor_Generals.putFloat("Speed_Value", floatProgress);
                    }

                    mEditor_Generals.commit();
                    setSpeed();
                }
            });
        } else { // Below Marshmallow: speed fixed at 1.0
            // Below Marshmallow the checkbox only shows a toast and unticks itself.
            main_cb_speed_enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(mContext, mResources.getString(R.string.speed_toast), Toast.LENGTH_SHORT).show();
                    main_cb_speed_enable.setChecked(false);
                }
            });

            // 기본 변수(1.0f) 사용하지 않고 SeekBarProgress 사용
            main_cb_speed_enable.setChecked(false);
            main_sb_speed.setProgress(10);
            main_sb_speed.setEnabled(false);
            // The speed label shows X in red to mark speed control as unavailable.
            main_tv_speed.setText("X");
            main_tv_speed.setTextColor(ContextCompat.getColor(mContext, R.color.Red));
        }
    }

    /**
     * Main-thread handler for the sleep timer label updates.
     */
    Handler handler_sleep_timer = new Handler();

    /**
     * Posts the remaining time to the sleep timer button's label through the main-thread handler.
     */
    private void refreshSleepTimer(final String remain_time) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler_sleep_timer.post(new Runnable() {
                    @Override
                    public void run() {
                        main_btn_sleep_timer.setText(remain_time);
                    }
                });
            }
        });

        thread.start();
    }

    // "Destroy_MainActivity" 수신 시 호출
    private void destroyMainActivity() {
        finish();
    }

}

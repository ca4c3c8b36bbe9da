/*
 * Runs audio playback in the background for a list of files handed over in start intents, and
 * keeps the app's screen and notification in step with it. Every command arrives through
 * onStartCommand under one action string. The play, pause, continue, stop, seek and speed paths
 * all drive one shared MediaPlayer, record state in the general preferences, rebuild the
 * foreground notification and announce the command by local broadcast. Preparation is
 * asynchronous, so playback begins in onPrepared, which also starts the progress thread, and
 * onCompletion picks the next item by the Repeat setting. A sleep timer and a call-state listener
 * feed STOP commands back through startService.
 */
package kr.or.pridazo.folderplayer4me;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/**
 * Receives the player's prepared, completion and error callbacks itself; onCreate registers them
 * on the player.
 */
public class PlayerService extends Service implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	Context mContext;
	NotificationManager mNotificationManager;

	LocalBroadcastManager mLocalBroadcastManager;

	SharedPreferences mPref_Settings;
	SharedPreferences.Editor mEditor_Settings;
	SharedPreferences mPref_Generals;
	SharedPreferences.Editor mEditor_Generals;

	TelephonyManager mTelephonyManager;
	CallStateListener mCallStateListener;

	Resources mResources;

	MediaPlayer mPlayer = null;
	ArrayList<FileItem> mPlayingList;
	String mPlayingDirectory;  // 이전 실행 경로
	String mPlayingFilePath;
	/**
	 * Last command handled; showNotification reads it to choose the play button's label, colour
	 * and next command, so it is set before any path that rebuilds the notification.
	 */
	String mReceivedCommand;
	String mRepeat;

	File mCurrFile;
	FileItem mCurrFileItem;

	private static final String TAG = "PlayerService";

	/**
	 * Index of the current item in mPlayingList; it is also saved to preferences and sent with
	 * every broadcast.
	 */
	int mCurrPosition = 0;
	/**
	 * Cached size of mPlayingList, used for wrap-around in getPrevPosition and getNextPosition and
	 * for the end-of-list test in onCompletion.
	 */
	int mPlayingSize = 0;
	/**
	 * Playback offset in ms, stored by pausePlayer and sought to by continuePlayer.
	 */
	int mCurrMediaPosition = 0;
	/**
	 * Duration of the prepared item in ms; the progress thread stops once the position reaches it.
	 */
	int mDuration;
	ThreadProgress mThreadProgress = null;

	DbOpenHelper mDbOpenHelper;

	// Sleep Timer 관련 변수들
	Timer mTimer = null;
	MyTimerTask mTimerTask;
	TimerCheckTask mTimerCheckTask;

	/**
	 * True between onPrepared and onCompletion; setPlayerSpeed does nothing while it is false.
	 */
	boolean mPlayerPrepared = false;

	public PlayerService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;

		mResources = mContext.getResources();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

		mPref_Settings = UtilStatic.getPrefSettings(mContext);
		mEditor_Settings = mPref_Settings.edit();

		mPref_Generals = UtilStatic.getPrefGenerals(mContext);
		mEditor_Generals = mPref_Generals.edit();

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mDbOpenHelper = new DbOpenHelper(mContext);
		// The database stays open for the service's lifetime and is closed in onDestroy; saveDB
		// writes to it from worker threads.
		mDbOpenHelper.open();

		mPlayer = new MediaPlayer();

		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		mTelephonyManager = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
		mCallStateListener = new CallStateListener();
		// Call-state changes reach CallStateListener, which stops playback on a ringing call;
		// onDestroy removes this registration.
		mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as when the system restarts a sticky service, is ignored.
		if (intent != null) {

			String action = intent.getAction();

			// Any failure, including a null action or a missing Command extra, is logged and the
			// command is dropped.
			try {

				if (action.equals("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local")) {

					mReceivedCommand = intent.getStringExtra("Command");

					if (mReceivedCommand.equals("PLAY")) {

						playProcess(mReceivedCommand, intent);

					} else if (mReceivedCommand.equals("PREV")) {

						playProcess(mReceivedCommand, intent);

					} else if (mReceivedCommand.equals("NEXT")) {

						playProcess(mReceivedCommand, intent);

					} else if (mReceivedCommand.equals("PAUSE")) {

						// PAUSE also carries the list and position so that, when nothing is
						// playing, pausePlayer can start the item instead.
						mPlayingList = intent.getParcelableArrayListExtra("Play_List");
						mCurrPosition = intent.getIntExtra("Curr_Position_List", 0);
						mPlayingSize = mPlayingList.size();

						pausePlayer();

					} else if (mReceivedCommand.equals("CONTINUE")) {

						continuePlayer();

					} else if (mReceivedCommand.equals("STOP")) {

						stopPlayer();

					} else if (mReceivedCommand.equals("SPEED")) {

						setPlayerSpeed();

					} else if (mReceivedCommand.equals("SEEK")) {

						// Progress updates stop during the seek; seekPlayer starts a new thread
						// afterwards.
						if (mThreadProgress != null && mThreadProgress.isAlive()) {
							mThreadProgress.stopThread();
						}

						int seek = intent.getIntExtra("Seek_Position", 0);

						seekPlayer(seek);

					} else if (mReceivedCommand.equals("SLEEP_TIMER")) {

						String command = intent.getStringExtra("Sleep_Timer_Command");

						Log.w(TAG, command);

						sleepTimerCommand(command);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "onStartCommand(): " + e.toString());
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}

	/**
	 * Replaces the playlist and position from the intent. For PREV and NEXT the sender has already
	 * computed the target index, so all three commands play the item at Curr_Position_List. An
	 * index outside the list throws, and onStartCommand logs it.
	 */
	private void playProcess(String command, Intent intent) {

		mPlayingList = intent.getParcelableArrayListExtra("Play_List");
		mCurrPosition = intent.getIntExtra("Curr_Position_List", 0);
		mPlayingSize = mPlayingList.size();

		File file = new File(mPlayingList.get(mCurrPosition).getFilePath());

		playPlayer(command, file);
	}

	/**
	 * Loads file into the player and starts asynchronous preparation. The call returns before
	 * playback begins, which happens in onPrepared. It then saves state, refreshes the
	 * notification and broadcasts command.
	 */
	private void playPlayer(String command, File file) {

		try {

			// Interrupting breaks the progress thread out of its sleep; run catches the resulting
			// exception and leaves its loop.
			if (mThreadProgress != null && mThreadProgress.isAlive()) {
				mThreadProgress.interrupt();
			}

			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				Log.w(TAG, "new MediaPlayer()");
			}

			// reset returns the player to the idle state, the only state where setDataSource is
			// allowed, whatever it was doing before.
			mPlayer.reset();

			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(file.getAbsolutePath());
			mPlayer.prepareAsync();

			// The playlist is written to the database only when the folder changes; moving to the
			// next song in the same folder skips the write.
			if (!file.getParent().equals(mPlayingDirectory)) {
				// 이전 실행 경로와 달라짐
				saveDB(mPlayingList);
			}

			mPlayingFilePath = file.getAbsolutePath();
			mPlayingDirectory = file.getParent();

			mEditor_Generals.putString("Playing_Now", command);
			mEditor_Generals.putString("Playing_Directory", mPlayingFilePath);
			mEditor_Generals.putInt("Curr_Position_List", mCurrPosition);
			mEditor_Generals.commit();

			showNotification(mCurrPosition);

			sendBroadcastToActivity(command);

		} catch (Exception e) {
			Log.e(TAG, "playPlayer(): " + e.toString());
		}
	}

	/**
	 * Seeks to mCurrMediaPosition, the offset stored by the last pause, before starting.
	 */
	private void continuePlayer() {

		try {
			if (mPlayer != null) {
				mPlayer.seekTo(mCurrMediaPosition);
				mPlayer.start();
			}

			mEditor_Generals.putString("Playing_Now", "CONTINUE");
			mEditor_Generals.commit();

			showNotification(mCurrPosition);

			sendBroadcastToActivity("CONTINUE");

		} catch (Exception e) {
			Log.e(TAG, "continuePlayer(): " + e.toString());
		}
	}

	/**
	 * Works as a toggle: a playing player is paused and its offset stored, otherwise the current
	 * item is played from its beginning.
	 */
	private void pausePlayer() {

		try {

			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
				mCurrMediaPosition = mPlayer.getCurrentPosition();

				mEditor_Generals.putString("Playing_Now", "PAUSE");
				mEditor_Generals.commit();

				showNotification(mCurrPosition);

				sendBroadcastToActivity("PAUSE");
			} else {

				// Set to PLAY first so the rebuilt notification shows a PAUSE button.
				mReceivedCommand = "PLAY";
				File file = new File(mPlayingList.get(mCurrPosition).getFilePath());
				playPlayer(mReceivedCommand, file);
			}

			Log.e(TAG, "pausePlayer()");

		} catch (Exception e) {
			Log.e(TAG, "pausePlayer(): " + e.toString());
		}
	}

	/**
	 * Only a playing player is stopped and reset; the preference, notification and broadcast are
	 * updated in every case.
	 */
	private void stopPlayer() {

		try {
			if (mPlayer != null && mPlayer.isPlaying()) {

				if (mThreadProgress != null && mThreadProgress.isAlive()) {
					mThreadProgress.stopThread();
					mThreadProgress = null;
				}

				mPlayer.stop();
				mPlayer.reset();
			}

			mEditor_Generals.putString("Playing_Now", "STOP");
			mEditor_Generals.commit();

			showNotification(mCurrPosition);

			sendBroadcastToActivity("STOP");

		} catch (Exception e) {
			Log.e(TAG, "stopPlayer(): " + e.toString());
		}
	}

	/**
	 * Seeks only while playing, and replaces a progress thread that onStartCommand stopped so
	 * updates resume from the new position.
	 */
	private void seekPlayer(int seek) {

		try {

			if (mPlayer.isPlaying()) {

				mPlayer.seekTo(seek);

				if (!mThreadProgress.isAlive()) {
					mThreadProgress = new ThreadProgress();
					mThreadProgress.start();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "seekPlayer(): " + e.toString());
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so each call builds a new daemon timer. It
	 * holds a one-shot stop task after milliSeconds and a countdown that runs at once and then
	 * every second. Callers cancel the previous timer first.
	 */
	public void reScheduleTimer(long milliSeconds) {

		// 타이머 초기화
		mTimer = new Timer("SLEEP_TIMER", true);

		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, milliSeconds);

		mTimerCheckTask = new TimerCheckTask(milliSeconds);
		mTimer.schedule(mTimerCheckTask, 0, 1000);
	}

	private void sleepTimerCommand(String command) {

		// START always clears any running timer before scheduling, so a repeated start restarts
		// the countdown instead of stacking timers.
		if (command.equals("START")) {

			if (mTimerTask != null) {
				mTimerTask.cancel();
			}

			if (mTimerCheckTask != null) {
				mTimerCheckTask.cancel();
			}

			if (mTimer != null) {
				mTimer.cancel();
			}

			// Sleep_Time holds minutes as a string; for example 30 gives 30 * 60 * 1000 =
			// 1,800,000 ms, and the long literal makes the final product a long.
			int minutes = Integer.parseInt(mPref_Settings.getString("Sleep_Time", "1"));
			long milliSeconds = minutes * 60 * 1000L;

			reScheduleTimer(milliSeconds);

			Toast.makeText(mContext, mResources.getString(R.string.sleep_timer_started) +
					": " + minutes + " " + mResources.getString(R.string.minutes), Toast.LENGTH_SHORT).show();

		} else if (command.equals("CANCEL")) {

			if (mTimerTask != null) {
				mTimerTask.cancel();
			}

			if (mTimerCheckTask != null) {
				mTimerCheckTask.cancel();
			}

			if (mTimer != null) {
				mTimer.cancel();
			}

			// Clearing Use_Sleep_Timer keeps the stored setting in step with the cancelled timer.
			mEditor_Settings.putBoolean("Use_Sleep_Timer", false);
			mEditor_Settings.commit();

			Toast.makeText(mContext, mResources.getString(R.string.sleep_timer_canceled), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Every broadcast goes through the local broadcast manager under the service's own action
	 * string, so only receivers inside this app process get it.
	 */
	private void sendBroadcastToActivity(String command) {

		Intent intent = new Intent("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent.putExtra("Command", command);
		intent.putExtra("Curr_Position_List", mCurrPosition);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by the progress thread about four times a second, with the play offset and the duration
	 * in ms.
	 */
	private void sendBroadcastToActivity_Progress(int currPosition_progress, int duration) {

		Intent intent = new Intent("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent.putExtra("Command", "Progress");
		intent.putExtra("Curr_Position_List", mCurrPosition);
		intent.putExtra("Curr_Position_Progress", currPosition_progress);
		intent.putExtra("Curr_Duration_Media", duration);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Countdown text from TimerCheckTask, sent once a second.
	 */
	private void sendBroadcastToActivity_RemainTime(String remain_time) {

		Intent intent = new Intent("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent.putExtra("Command", "Sleep_Timer_Remain_TIme");
		intent.putExtra("Remain_Time", remain_time);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Rebuilds the whole custom notification on each state change. Each button gets a
	 * PendingIntent with its own request code, 1 to 6, so FLAG_UPDATE_CURRENT replaces only that
	 * button's extras rather than merging them into one intent.
	 */
	private void showNotification(int position) {

		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);

		Intent intent = new Intent(mContext, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		remoteViews.setOnClickPendingIntent(R.id.noti_iv, PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));


		Intent intent_prev = new Intent(mContext, PlayerService.class);
		intent_prev.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent_prev.putParcelableArrayListExtra("Play_List", mPlayingList);
		// The prev and next indexes are computed now, so a tap sends the target position; these
		// calls can show the wrap-around toast while the notification is built.
		intent_prev.putExtra("Curr_Position_List", getPrevPosition(position));
		intent_prev.putExtra("Command", "PREV");
		remoteViews.setOnClickPendingIntent(R.id.noti_btn_prev, PendingIntent.getService(mContext, 2, intent_prev, PendingIntent.FLAG_UPDATE_CURRENT));


		Intent intent_next = new Intent(mContext, PlayerService.class);
		intent_next.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent_next.putParcelableArrayListExtra("Play_List", mPlayingList);
		intent_next.putExtra("Curr_Position_List", getNextPosition(position));
		intent_next.putExtra("Command", "NEXT");
		remoteViews.setOnClickPendingIntent(R.id.noti_btn_next, PendingIntent.getService(mContext, 3, intent_next, PendingIntent.FLAG_UPDATE_CURRENT));


		Intent intent_play = new Intent(mContext, PlayerService.class);
		intent_play.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent_play.putParcelableArrayListExtra("Play_List", mPlayingList);
		intent_play.putExtra("Curr_Position_List", position);

		// The button offers the opposite of the current state. After PLAY, PREV, NEXT or CONTINUE
		// it sends PAUSE, after PAUSE it sends CONTINUE, and after STOP it sends PLAY. Any other
		// last command leaves the play intent without a Command.
		if (mReceivedCommand.equals("PLAY") || mReceivedCommand.equals("PREV") || mReceivedCommand.equals("NEXT")) {
			remoteViews.setTextViewText(R.id.noti_btn_play, "PAUSE");
			remoteViews.setTextColor(R.id.noti_btn_play, ContextCompat.getColor(mContext, R.color.Red));

			intent_play.putExtra("Command", "PAUSE");

		} else if (mReceivedCommand.equals("PAUSE")) {

			remoteViews.setTextViewText(R.id.noti_btn_play, "PLAY");
			remoteViews.setTextColor(R.id.noti_btn_play, ContextCompat.getColor(mContext, R.color.Blue));

			intent_play.putExtra("Command", "CONTINUE");

		} else if (mReceivedCommand.equals("CONTINUE")) {

			remoteViews.setTextViewText(R.id.noti_btn_play, "PAUSE");
			remoteViews.setTextColor(R.id.noti_btn_play, ContextCompat.getColor(mContext, R.color.Red));

			intent_play.putExtra("Command", "PAUSE");

		} else if (mReceivedCommand.equals("STOP")) {

			remoteViews.setTextViewText(R.id.noti_btn_play, "PLAY");
			remoteViews.setTextColor(R.id.noti_btn_play, ContextCompat.getColor(mContext, R.color.Black));

			intent_play.putExtra("Command", "PLAY");
		}

		remoteViews.setOnClickPendingIntent(R.id.noti_btn_play, PendingIntent.getService(mContext, 4, intent_play, PendingIntent.FLAG_UPDATE_CURRENT));


		Intent intent_stop = new Intent(mContext, PlayerService.class);
		intent_stop.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
		intent_stop.putParcelableArrayListExtra("Play_List", mPlayingList);
		intent_stop.putExtra("Curr_Position_List", position);
		intent_stop.putExtra("Command", "STOP");
		remoteViews.setOnClickPendingIntent(R.id.noti_btn_stop, PendingIntent.getService(mContext, 5, intent_stop, PendingIntent.FLAG_UPDATE_CURRENT));


		// The close button goes to a broadcast receiver rather than to this service, passing the
		// notification id with a Stop_Service command.
		Intent intent_notification = new Intent(mContext, ReceiverNotification.class);
		intent_notification.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Notification");
		intent_notification.putExtra("Notification_Id", UtilStatic.NOTIFICATION_ID_NUMBER);
		intent_notification.putExtra("Command", "Stop_Service");
		remoteViews.setOnClickPendingIntent(R.id.noti_btn_close, PendingIntent.getBroadcast(mContext, 6, intent_notification, PendingIntent.FLAG_UPDATE_CURRENT));

		if (mPlayingList != null) {
			remoteViews.setTextViewText(R.id.noti_tv_filename, mPlayingList.get(position).getFileName());
		}


		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

		builder
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContent(remoteViews)
				.setSmallIcon(R.drawable.folderplayer4me_512)
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_MAX);

		Notification notification = builder.build();
		// Called on every state change; reusing the id updates the same ongoing notification.
		startForeground(UtilStatic.NOTIFICATION_ID_NUMBER, notification);
	}

	/**
	 * Wraps to the last index at the start of the list and shows the first-item toast; for
	 * example, position 0 with 5 items gives 4.
	 */
	private int getPrevPosition(int position) {

		int prevPosition;

		if (position > 0) {
			prevPosition = position - 1;
		} else {
			prevPosition = mPlayingSize - 1;
			Toast.makeText(mContext, mResources.getString(R.string.first), Toast.LENGTH_SHORT).show();
		}

		return prevPosition;
	}

	/**
	 * Wraps to 0 past the end and shows the last-item toast; for example, position 4 of 5 items
	 * gives 0.
	 */
	private int getNextPosition(int position) {

		int nextPosition;

		if (position < mPlayingSize - 1) {
			nextPosition = position + 1;
		} else {
			nextPosition = 0;
			Toast.makeText(mContext, mResources.getString(R.string.last), Toast.LENGTH_SHORT).show();
		}

		return nextPosition;
	}

	/**
	 * Rewrites the stored playlist on a background thread. All rows are deleted, then each item is
	 * inserted with its list index, so the table mirrors the order of playList.
	 */
	private void saveDB(final ArrayList<FileItem> playList) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				mDbOpenHelper.deleteAllRows();

				for (int i = 0; i < playList.size(); i++) {

					FileItem fi = playList.get(i);
					mDbOpenHelper.insertRow(i, fi.getFilePath(), fi.getFileName(), fi.getTimeLength(), fi.getDirectory());

				}
			}
		});

		thread.start();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not offered.
		return null;
	}

	/**
	 * Tears down in this order: announce STOP, record it, stop call monitoring, cancel any sleep
	 * timer, release the player, close the database, and finally tell the activity to finish.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		sendBroadcastToActivity("STOP");

		mEditor_Generals.putString("Playing_Now", "STOP");
		mEditor_Generals.commit();

		mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);

		// Cancelled for the same reason: the sleep timer would start this service again.
		if (mTimer != null) {
			mTimer.cancel();
			mEditor_Settings.putBoolean("Use_Sleep_Timer", false);
			mEditor_Settings.commit();
		}

		releasePlayer();

		mDbOpenHelper.close();

		// MainActivity 파괴
		sendBroadcastToActivity("Destroy_MainActivity");
	}

	/**
	 * Stops the progress thread, releases the player and nulls the field; playPlayer creates a new
	 * player when it finds null.
	 */
	private void releasePlayer() {

		if (mThreadProgress != null && mThreadProgress.isAlive()) {
			mThreadProgress.stopThread();
		}

		if (mPlayer != null) {
			mPlayer.release();
		}

		mPlayer = null;
	}

	/**
	 * Advances through the list by the Repeat preference, which is read again on each pass of the
	 * loop below.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

		// After onError the player is in the error state, where stop() throws; reset() below
		// works in any state.
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, "onCompletion(): " + e.toString());
		}
		mediaPlayer.reset();
		mPlayerPrepared = false;

		mEditor_Generals.putString("Playing_Now", "STOP");
		mEditor_Generals.commit();

		Log.w(TAG, "onCompletion");

		// The loop repeats only when the chosen entry is not an audio file, and in OFF and ALL
		// modes that moves the search on one more index. With 3 items and Repeat ALL, finishing
		// index 1 plays index 2 and finishing index 2 wraps to index 0.
		while (true) {

			mRepeat = mPref_Generals.getString("Repeat", "OFF");

			// In ONE mode the last item is played again too, rather than stopping.
			if (mCurrPosition < mPlayingSize - 1 || mRepeat.equals("ONE")) {

				if (!mRepeat.equals("ONE")) {
					// ONE 모드가 아니면 다음 곡을 설정
					mCurrPosition += 1;
				}

				try {
					mCurrFileItem = mPlayingList.get(mCurrPosition);
					mCurrFile = new File(mCurrFileItem.getFilePath());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}

				if (!UtilStatic.isAudioFile(mCurrFile)) {
					continue;
				}

				// Set before playPlayer so the notification shows a PAUSE button for the new
				// playback, whatever command came last.
				mReceivedCommand = "PLAY";
				playPlayer(mReceivedCommand, mCurrFile);
				break;

			} else {

				// Repeat=ALL 이면 처음부터 재생
				Log.w(TAG, "mCurrPosition: " + mCurrPosition);

				if (mRepeat.equals("ALL")) {

					mCurrPosition = 0;

					try {
						mCurrFileItem = mPlayingList.get(mCurrPosition);
						mCurrFile = new File(mCurrFileItem.getFilePath());

					} catch (Exception e) {
						Log.e(TAG, "onCompletion(): " + e.toString());
					}

					if (!UtilStatic.isAudioFile(mCurrFile)) {
						continue;
					}

					mReceivedCommand = "PLAY";
					playPlayer(mReceivedCommand, mCurrFile);
					break;

				} else {

					// End of the list with Repeat OFF: the service marks itself stopped and
					// refreshes the notification so its button offers PLAY.
					mReceivedCommand = "STOP";
					showNotification(mCurrPosition);
					sendBroadcastToActivity(mReceivedCommand);
					break;
				}
			}
		}
	}

	/**
	 * Reached after prepareAsync in playPlayer. Speed is applied before start, then the duration
	 * is recorded and a fresh progress thread replaces any running one.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {

		mPlayerPrepared = true;

		setPlayerSpeed();

		mediaPlayer.start();
		Log.w(TAG, "mediaPlayer.start()");

		mDuration = mediaPlayer.getDuration();

		if (mThreadProgress != null && mThreadProgress.isAlive()) {
			mThreadProgress.stopThread();
		}

		mThreadProgress = new ThreadProgress();
		mThreadProgress.start();
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion next, so a failing file is followed by
	 * the next item under the Repeat rules.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		Log.w(TAG, "mediaPlayer onError");

		return false;
	}


	/**
	 * Applies the Speed_Value preference, default 1.0, on API 23 and later, where PlaybackParams
	 * exists; earlier versions and an unprepared player keep normal speed. Called from onPrepared
	 * and from the SPEED command.
	 */
	private void setPlayerSpeed() {

		if (mPlayerPrepared) {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					float speed = mPref_Generals.getFloat("Speed_Value", 1.0f);

					PlaybackParams playbackParams = new PlaybackParams();
					playbackParams.setSpeed(speed);

					Log.w("speed", "speed: " + speed);

					mPlayer.setPlaybackParams(playbackParams);

				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * On a ringing phone, sends STOP through startService so it passes through onStartCommand like
	 * any other command, and shows a toast with the caller's number; idle and off-hook states are
	 * ignored.
	 */
	class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {

				case TelephonyManager.CALL_STATE_IDLE:
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;

				case TelephonyManager.CALL_STATE_RINGING:

					Intent intent = new Intent(mContext, PlayerService.class);
					intent.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
					intent.putParcelableArrayListExtra("Play_List", mPlayingList);
					intent.putExtra("Command", "STOP");
					startService(intent);

					Toast.makeText(mContext,
							mResources.getString(R.string.incoming) +
									": " + incomingNumber, Toast.LENGTH_LONG).show();

					break;

				default:

					break;
			}
		}
	}

	/**
	 * Polls the player every 250 ms and broadcasts its position until stopThread, an interrupt, a
	 * seek bar drag, or the end of the item ends the loop. A finished thread is never restarted;
	 * callers create a new instance.
	 */
	class ThreadProgress extends Thread {

		public boolean isRun = true;
		private boolean m_isWait = false;

		/**
		 * While m_isWait is true, the loop waits on this object until it is notified again.
		 */
		public void pauseNResume(boolean isWait) {

			m_isWait = isWait;

			synchronized (this) {
				notify();
			}
		}

		public void stopThread() {

			isRun = false;

			synchronized (this) {
				notify();
			}
		}

		public void run() {

			while (isRun) {

				synchronized (this) {

					if (m_isWait) {
						try {
							wait();

						} catch (InterruptedException e) {
						}
					}

					// Breaking ends the thread; seekPlayer or onPrepared starts a new one.
					if (mPref_Generals.getBoolean("Sb_Progress_Tracking", false)) {
						// SeekBar 드래그 중일 때는 진행상황을 Broadcast 하지 않음
						break;
					}

					try {
						int currPosition_progress = mPlayer.getCurrentPosition();

						if (currPosition_progress >= mDuration) {
							break;
						} else {
							sendBroadcastToActivity_Progress(currPosition_progress, mDuration);
						}

						sleep(250);

					} catch (Exception e) {
						Log.e(TAG, "ThreadProgress: " + e.toString());
						break;

					}
				}
			}
		}
	}

	/**
	 * Counts down 1000 ms per run. The first run happens at once, so a 1,800,000 ms timer first
	 * reports 1,799,000 ms. Broadcasts stop once the remainder reaches 0, and MyTimerTask cancels
	 * this task.
	 */
	private class TimerCheckTask extends TimerTask {

		private long mMilliSeconds;

		public TimerCheckTask(long milliSeconds) {
			mMilliSeconds = milliSeconds;
		}

		public void run() {

			mMilliSeconds = mMilliSeconds - 1000;

			String remain_time = UtilStatic.getRemainTimeToString(mMilliSeconds);

			if (this.mMilliSeconds > 0) {
				// Activity 로 전송
				sendBroadcastToActivity_RemainTime(remain_time);
			}
		}
	}

	/**
	 * Fires once when the sleep time ends, on the timer's thread. It clears the setting, stops the
	 * countdown, and requests STOP through startService so the stop itself runs in onStartCommand.
	 */
	private class MyTimerTask extends TimerTask {

		public void run() {

			mEditor_Settings.putBoolean("Use_Sleep_Timer", false);
			mEditor_Settings.commit();

			if (mTimerCheckTask != null) {
				mTimerCheckTask.cancel();
			}

			Intent intent = new Intent(mContext, PlayerService.class);
			intent.setAction("kr.or.pridazo.folderplayer4me.PlayerService.Action.Local");
			intent.putExtra("Command", "STOP");
			startService(intent);

			// Checkbox 선택 해제 및 체크표시 삭제
			sendBroadcastToActivity("Sleep_Timer_Ischecked");
		}
	}
}

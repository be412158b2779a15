/*
 * Plays one audio file at a time with a MediaPlayer and is driven through a Messenger. Clients
 * bind, send CLIENT_MESSAGE ordinals in msg.what, and get SERVICE_MESSAGE replies through
 * ServiceManager.sendMessageToClient. The expected order is REGISTER, then CREATE_AUDIO with a
 * path, which prepares asynchronously and reports PREPARED and the length, then PLAY, PAUSE,
 * SEEK_TO or STOP. A thread started by the first REGISTER reports the position each second while
 * playing, sharing the player, state, client list and progress flags with the handler.
 */
package com.seldelia.batex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.seldelia.batex.utils.Logger;

import java.util.ArrayList;

public final class BatexAudioPlayerService extends Service
{
	private final static String TAG = "###BatexAudioPlayerService###";

	public enum SERVICE_STATE
	{
		/**
		 * Clients receive a state as its ordinal under STATE_KEY, so inserting or reordering
		 * values changes the numbers they decode.
		 */
		SERVICE_STARTED, INIT, AUDIO_CREATED, PREPARED, PLAYING, STOPPED, PAUSED, RELEASED, ERROR, SERVICE_DESTROY;
	}

	private volatile MediaPlayer mMediaPlayer;
	private volatile SERVICE_STATE mState;
	private Messenger mServiceMessenger;
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Created with the service object, so the Handler binds to the looper of the thread
	 * constructing the service, and messages are handled there one at a time.
	 */
	private Messenger mAudioPlayerMessenger = new Messenger(new ClientMessageHandler());
	private AudioManager manager;
	/**
	 * Makes cleanPlayer stop and release a player at most once. CREATE_AUDIO, PLAY and a repeated
	 * REGISTER clear it again.
	 */
	private boolean mIsCleaned = false;
	private volatile boolean _exiting;
	/**
	 * _resetProgress cuts short the progress thread's reporting loop, and _userChangeProgress
	 * makes it skip reports during a seek.
	 */
	private volatile boolean _resetProgress, _userChangeProgress;
	private Thread mProgressThread;

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.d(TAG, "in onBind()");
		return mAudioPlayerMessenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Set before cleanPlayer so the progress thread leaves its outer loop, although it may
		// still be inside a sleep when this runs.
		_exiting = true;
		cleanPlayer();
	}

	/**
	 * Afterwards mMediaPlayer is null and mState is RELEASED, so the handlers that test for a
	 * player do nothing until CREATE_AUDIO builds a new one.
	 */
	private void cleanPlayer()
	{
		if (!mIsCleaned && mMediaPlayer != null)
		{
			Logger.d(TAG, "Cleaning media player");
			mMediaPlayer.stop();
			mState = SERVICE_STATE.STOPPED;
			mMediaPlayer.release();
			mState = SERVICE_STATE.RELEASED;
			mMediaPlayer = null;
			mIsCleaned = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		mState = SERVICE_STATE.SERVICE_STARTED;
		Logger.d(TAG, "onStartCommand");
		return (START_NOT_STICKY);
	}

	private Bundle getStateBundle()
	{
		Bundle data = new Bundle();
		data.putInt(ServiceManager.STATE_KEY, mState.ordinal());
		return data;
	}

	private class ClientMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			Log.v("BatexAudioPlayerService", "get bundle data "+data);
			// msg.what must be a CLIENT_MESSAGE ordinal; a number outside 0 to 7 throws here
			// before any case runs.
			ServiceManager.CLIENT_MESSAGE receivedMessage = ServiceManager.CLIENT_MESSAGE.values()[msg.what];
			switch (receivedMessage)
			{
			case REGISTER:
				Logger.d(TAG, "Client registered");

				// Only a single client is kept; a new registration replaces the previous one
				if (mClients.size() > 0)
				{
					// Cleared first because cleanPlayer skips its work while the flag is set, so a
					// player still held for the previous client is released.
					mIsCleaned = false;
					cleanPlayer();
				}
				mClients.clear();
				mClients.add(msg.replyTo);

				/*
				 * Thread that reports the playback position to the client.
				 */
				// Only the first REGISTER starts the progress thread. It keeps running until
				// onDestroy sets _exiting.
				if (mProgressThread == null)
				{
					createProgressThread();
				}
				mState = SERVICE_STATE.INIT;
				ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.STATE, getStateBundle());
				break;

			case UNREGISTER:
				Logger.d(TAG, "Client unregistered");
				mState = SERVICE_STATE.SERVICE_DESTROY;
				mClients.remove(msg.replyTo);
				cleanPlayer();
				break;

			case UNREGISTER_LAST:
				Logger.d(TAG, "Client last unregistered");
				mState = SERVICE_STATE.SERVICE_DESTROY;
				// Removes the last list entry. Since REGISTER keeps one client, that entry is the
				// registered client; with an empty list, remove(-1) throws
				// IndexOutOfBoundsException.
				mClients.remove(mClients.size() - 1);
				cleanPlayer();
				break;

			case CREATE_AUDIO:
				// Ends the progress thread's reporting loop so it stops reading the player that is
				// about to be replaced.
				_resetProgress = true;
				Logger.d(TAG, "Creating audio");
				try
				{
					final String pathToAudioFile = data.getString(ServiceManager.AUDIO_PATH);
					Log.v("BatexAudioPlayerService", "BatexAudioPlayerService get audio path "+pathToAudioFile);
					// With no path in the bundle this equals throws and is caught below, and an
					// empty path skips the block, so in both cases the current player is left as
					// it is.
					if (!pathToAudioFile.equals(""))
					{
						// A player still held is released before the new one replaces it.
						cleanPlayer();
						mMediaPlayer = new MediaPlayer();
						mIsCleaned = false;
						mMediaPlayer.setLooping(false);

						if (mMediaPlayer.isPlaying() || mState.equals(SERVICE_STATE.STOPPED))
						{
							Logger.d(TAG, "media player playing ");
						}

						mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
						{
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra)
							{
								// Returning true marks the error as handled, so MediaPlayer does
								// not go on to call the completion listener for it.
								mState = SERVICE_STATE.ERROR;
								ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.STATE, getStateBundle());
								Logger.d(TAG, "in OnError");
								return true;
							}
						});

						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mediaPlayer)
							{
								// Ends the progress thread's reporting loop at the end of the
								// file.
								_resetProgress = true;
								ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.PLAYBACK_COMPLETE, null);
							}
						});

						Logger.d(TAG, "b4 datasource, " + mState);
						if (pathToAudioFile != null)
						{
							// Bundled audio is read from the assets, anything else is used as a file path
							if (pathToAudioFile.startsWith("Levels") || pathToAudioFile.equals("instructions.m4a"))
							{
								Log.v("BatexAudioPlayerService","BatexAudioPlayerService pathToAudioFile.equals(\"instructions.m4a\") "+pathToAudioFile.equals("instructions.m4a") );
								AssetFileDescriptor assetAudioFileDesc = getAssets().openFd(pathToAudioFile);
								mMediaPlayer.setDataSource(assetAudioFileDesc.getFileDescriptor(), assetAudioFileDesc.getStartOffset(), assetAudioFileDesc.getLength());
								assetAudioFileDesc.close();
							}
							else
							{
								mMediaPlayer.setDataSource(pathToAudioFile);
							}
							// AUDIO_CREATED lasts until onPrepared runs, and PAUSE and STOP ignore
							// the player during that window.
							mState = SERVICE_STATE.AUDIO_CREATED;
							Logger.d(TAG, "after datasource, " + mState);
							mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
							{
								@Override
								public void onPrepared(MediaPlayer mediaPlayer)
								{
									try
									{
										Logger.d(TAG, " in onPrepared()");
										mState = SERVICE_STATE.PREPARED;
										ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.STATE, getStateBundle());

										Bundle outgoingData = new Bundle();
										outgoingData.putInt(ServiceManager.AUDIO_LENGTH, mMediaPlayer.getDuration());
										ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.TOTAL_LENGTH, outgoingData);

										// data is the CREATE_AUDIO bundle captured by this
										// listener. AUTO_PLAY only tells the client; playback
										// starts when the client sends PLAY.
										boolean doAutoPlay = data.getBoolean("auto_play");
										if (doAutoPlay)
										{
											Logger.d(TAG, "auto playing, " + mState);
											ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.AUTO_PLAY, null);
										}
										Logger.d(TAG, "MediaPlayer prepared successfully");
									}
									catch (Exception ignore)
									{
									}
								}
							});

							// Preparation runs in the background; onPrepared then sends PREPARED,
							// then TOTAL_LENGTH, then AUTO_PLAY if it was requested.
							mMediaPlayer.prepareAsync();
						}
					}
				}
				catch (Exception e)
				{
					// Covers a missing path, an unreadable asset or file and player state errors;
					// the client gets no state message in these cases.
					Logger.d(TAG, "something went wrong " + e.getMessage());
					e.printStackTrace();
				}
				break;

			case PLAY:
				mIsCleaned = false;
				// After STOP or UNREGISTER the player is null, so PLAY does nothing until a new
				// CREATE_AUDIO.
				if (mMediaPlayer != null && !mState.equals(SERVICE_STATE.STOPPED))
				{
					Logger.d(TAG, "Playing audio");
					mState = SERVICE_STATE.PLAYING;
					mMediaPlayer.start();
					_resetProgress = false;
					ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.STATE, getStateBundle());
				}
				break;

			case PAUSE:
				Logger.d(TAG, "Pause audio");
				if (mMediaPlayer != null && !mState.equals(SERVICE_STATE.AUDIO_CREATED))
				{
					mState = SERVICE_STATE.PAUSED;
					mMediaPlayer.pause();
					ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.STATE, getStateBundle());
				}
				break;

			case STOP:
				Logger.d(TAG, "Stop audio");

				// Read before the player is released, then echoed back in the INIT state bundle
				// below.
				boolean doAutoPlay = data.getBoolean("auto_play");

				if (mMediaPlayer != null && !mState.equals(SERVICE_STATE.AUDIO_CREATED))
				{
					cleanPlayer();
					mState = SERVICE_STATE.INIT;
					Bundle outgoingData = getStateBundle();
					outgoingData.putBoolean("auto_play", doAutoPlay);
					ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.STATE, outgoingData);
				}
				break;

			case SEEK_TO:
				if (mMediaPlayer != null)
				{
					// Raised only while seekTo runs, so the progress thread skips a report that
					// would overlap the seek.
					_userChangeProgress = true;
					int pos = data.getInt(ServiceManager.CURRENT_SEEK_POSITION);
					mMediaPlayer.seekTo(pos);
					_userChangeProgress = false;
				}
				break;
			}
		}
	}

	/**
	 * Called only when no progress thread exists yet, so one thread serves all later players. It
	 * keeps polling until _exiting is set, even while there is no player.
	 */
	private void createProgressThread()
	{
		/*
		 * Runnable that reports the playback position once a second.
		 */
		Runnable _progressUpdater = new Runnable()
		{
			public void run()
			{
				_userChangeProgress = false;
				while (!_exiting)
				{
					// Cleared on each outer pass, so a reset raised by CREATE_AUDIO or completion
					// ends only the current reporting run.
					_resetProgress = false;
					try
					{
						// Reporting starts only when the state is PLAYING and the player confirms
						// it; otherwise the outer loop checks again at once, without sleeping.
						if (mMediaPlayer != null && mState.equals(SERVICE_STATE.PLAYING) && mMediaPlayer.isPlaying())
						{
							int current = 0;
							int total = mMediaPlayer.getDuration();
							// Runs until the position reaches the duration, the player is released
							// or a reset is raised. For example, a 5000 ms file played through
							// gives reports near 1000, 2000, 3000 and 4000 ms; then completion
							// raises the reset and the loop ends.
							while ((mMediaPlayer != null) && (current < total) && !_resetProgress)
							{
								if (!_userChangeProgress)
								{
									try
									{
										Thread.sleep(1000);
										current = mMediaPlayer.getCurrentPosition();
										Bundle data = new Bundle();
										data.putInt(ServiceManager.CURRENT_SEEK_POSITION, current);
										data.putInt(ServiceManager.AUDIO_LENGTH, mMediaPlayer.getDuration());
										ServiceManager.sendMessageToClient(mClients, ServiceManager.SERVICE_MESSAGE.SEEK_POSITION, data);
										Log.d("xxxstate of audio", "run: "+String.valueOf(mMediaPlayer.getDuration()));
									}
									catch (InterruptedException ignore)
									{
									}
									catch (Exception ignore)
									{
									}
								}
							}
						}
					}
					catch (Exception ignore)
					{
					}
				}
			}
		};

		/*
		 * Start thread
		 */
		mProgressThread = new Thread(_progressUpdater);
		mProgressThread.start();
	}
}

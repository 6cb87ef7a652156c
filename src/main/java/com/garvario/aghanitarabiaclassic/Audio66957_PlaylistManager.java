/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, and reports each outcome by broadcast. LOAD reads a stored playlist and
 * keeps it only if it is fresh enough. EXPAND appends tracks from string-array resources to the
 * current playlist and can chain into a save. SAVE writes the current playlist to a file. The
 * static currentPlaylist links these steps, so EXPAND and SAVE rely on an earlier LOAD or
 * setCurrentPlaylist; each status change is committed to private SharedPreferences so other
 * components can poll it through the static helpers.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66957_PlaylistManager extends IntentService {
	
	/**
	 * Store used by the latest load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread uses it.
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared in this class; LOAD and EXPAND consult it after
	 * their work.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, kept in step with the stored one by setStatus; onDestroy
	 * and the broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by every instance: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio66957_PlaylistManager() {
		super("Audio66957_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the read succeeds and the data is fresh; otherwise it returns
	 * null and leaves the reason in status. A read that ends cancelled without failing leaves
	 * status at LOADING, and the caller turns that into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				// Taken before the read, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A max age of zero or less turns the check off, and a timestamp in the future
					// (negative age) counts as stale. Example: now 100000, timestamp 40000, max
					// 50000 gives age 60000, so STALE and null.
					boolean isStale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so it works from any component with a context,
	 * and gives UNKNOWN before anything has been written. The stored text is an enum name written
	 * by setStatus, which valueOf maps back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio66957_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename up front. On success it reports
	 * PLAYLIST_SAVED and returns early; a rejected argument or a write IOException falls through
	 * to ERROR_SAVING and an error broadcast carrying the filename when there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then commits the name synchronously, so a getStatus call made right
	 * after already sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences settings = getSharedPreferences("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status into the broadcast, so callers set the failure status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last step committed, not a live
	 * check of the worker.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While status is SAVING the store is left alone, so an unfinished write is not marked
	 * cancelled; a pending or running load and any pending or running expansion are cancelled
	 * before the service ends.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent; a null intent or an unknown action does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed before anything else so pollers see work in progress. The
				// max age defaults to 86400000 ms, one day.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename is reported as ERROR_LOADING without any read.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load, because a CANCEL arriving mid-read
					// only sets flags. The service flag, the store or an earlier expander being
					// cancelled each turn the result into CANCELLED_LOADING.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// A null playlist without a cancel goes out as PLAYLIST_NOT_LOADED
							// with the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent errorBroadcastIntent = new Intent();
							errorBroadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorBroadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
							errorBroadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(errorBroadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist loaded or set earlier; with none it ends at
				// ERROR_EXPANDING with neither filename nor id.
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					// Captured before expanding and used in the cancel and error reports.
					String playlistId = current.getId();
					// Each of the four array ids defaults to 0 when absent, so the intent is
					// expected to carry all four.
					int filesResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Only a non-empty filename lets the flag be read; a null filename still
					// passes this test, and savePlaylist then ends at ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlist = null;
					// A cancel seen before the work starts is reported here and skips building, so
					// playlist stays null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// A fresh builder gets the current id and name. The existing tracks,
							// description, created time and default track type are copied in
							// before the resource tracks are appended.
							playlistExpander = new PlaylistExpander(current.getId(), current.getName());
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = playlistExpander
									.withTracks(current.getTracks())
									.withDescription(current.getDescription())
									.withCreated(current.getCreated())
									.withDefaultTrackType(current.getDefaultTrackType())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked after build, so a cancel from onStartCommand or onDestroy during the
					// build wins even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// EXPANDED is committed and the shared playlist replaced before any save,
						// so with save set the final status is SAVED or ERROR_SAVING.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(broadcastIntent);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						}
						else if (!cancelled) { // a cancel seen above is already reported
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.action.SAVE".equals(action)) {
				// Status moves to SAVING before savePlaylist's own checks. A missing current
				// playlist or filename then ends at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME"));
			}
			// cancelling is handled in onStartCommand
			else if ("com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}
	
	/**
	 * Runs on the main thread when an intent arrives, before it is queued, so a CANCEL acts while
	 * the worker is still busy rather than after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.garvario.aghanitarabiaclassic.Audio66957.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Flags the service and marks the live store and expander; the worker sees this after
			// its current step.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, reaching onHandleIntent, where it
		// is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so readStatus and its helpers can tell other components what
 * the service is doing. A LOAD reads a file and, if it is recent enough, keeps the result as the
 * static current playlist. An EXPAND rebuilds that playlist with extra tracks taken from
 * string-array resources and can chain a save, and a SAVE writes the current playlist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, where it marks the cancelled flag, the
 * active store and the expander so that a running request ends as cancelled.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66964_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status of this class only, under PREFS_KEY_STATUS; it
	 * is written by setStatus and read by readStatus.
	 */
	public static final String PREFS_NAME = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Intent actions this service accepts; they carry this class's own prefix, so they do not
	 * reach the other playlist manager.
	 */
	private static final String ACTION_LOAD = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the broadcasts sent back to receivers; each is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.garvario.aghanitarabiaclassic.Audio66964.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys carry no class-specific prefix, so requests and broadcasts of both playlist
	 * managers use the same key strings.
	 */
	private static final String EXTRA_FILENAME = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored value must be the name of a
	 * PlaylistStatus constant, as setStatus writes it, because valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS))
				currentStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}


	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so any component holding a context can poll it without binding
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so the playlist outlives a single service instance and is shared by every caller in
	 * the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The store of the LOAD or SAVE in progress; it is replaced on each call so that cancel and
	 * onDestroy reach the current one.
	 */
	private volatile PlaylistStore store;

	private volatile PlaylistExpander expander;

	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it for
	 * their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	private static Playlist currentPlaylist;

	public Audio66964_PlaylistManager() {
		super("Audio66964_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file write is not marked cancelled when the
		// service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = TaskState.CANCELLED;
				}
			}
		}
		// An expansion is cancelled whatever the status, and EXPAND then reports
		// CANCELLED_EXPANDING.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is 86400000 ms, which is 24 hours; loadPlaylist
				// treats zero or a negative value as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, and no store is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel counts whether it was seen through the flag, the store or an
					// expander still held in the field; this wins over any playlist loadPlaylist
					// returned.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver that calls
								// getCurrentPlaylist already sees the new playlist; the status
								// stays FRESH as loadPlaylist left it.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}


			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field of the same name in the rest of this branch.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.getId();
					// Each id must name a string-array resource: getStringArray throws
					// Resources.NotFoundException for the default 0 or any unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false. With the
					// boolean extra true, savePlaylist then receives null and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that a CANCEL arriving during build() can
							// reach this expander.
							expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies description, tracks, tags and extras from the current
								// playlist, then adds tracks built from the four resource arrays.
								playlist = expander.description(currentPlaylist.getDescription())
										.add(currentPlaylist.getTracks())
										.add(currentPlaylist.getTags())
										.add(currentPlaylist.getExtras())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Takes the success path only if the expander exists and was not cancelled
					// during the build.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the current playlist before the broadcast, so receivers
								// see the expanded one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
								sendBroadcast(broadcast);
							}
							// The save runs on this same worker call, and its own SAVED or error
							// broadcast follows the EXPANDED one.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) { // a cancel seen above is already reported
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// The expander was cancelled mid-build, so the playlist is dropped and the
						// stored current playlist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}


				} else {
					// no current playlist!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status is set here and again inside savePlaylist; a null current playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the queued work returns; this instance's onDestroy then
				// cancels whatever is still pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent; CANCEL does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status extra is read from the field, so callers must set the failing status first, as
	 * every call site does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough. Otherwise it returns null
	 * and leaves the reason in status, or leaves LOADING when the store was cancelled, which the
	 * caller then reports.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null; // (re)initialize
		store = new PlaylistStore();
		if (store != null) {
			// FileNotFoundException is a subclass of IOException, so its catch must stay first or
			// NOT_FOUND would never be set.
			try {
				// The time is taken before the load, so a slow read does not add to the computed
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long ageInMillisecs = currentTimeMillis - store.timestamp;
					// Example: now 90000000, stored timestamp 10000000, giving age 80000000, which
					// is within 86400000, so the playlist is FRESH; a timestamp later than now
					// gives a negative age and so STALE.
					if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates its inputs itself, because it is reached both from SAVE and after EXPAND.
	 */
	private void savePlaylist(final Playlist saveThisPlaylist, final String filename) {
		if (saveThisPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A fresh store wraps the playlist, and the field points at it so a CANCEL can mark
			// it.
			store = new PlaylistStore(saveThisPlaylist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field changes first, then the value is persisted for readStatus in any component.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so the new status is on disk before the broadcast
				// that follows.
				prefsEditor.commit();
			}
		}
	}

}

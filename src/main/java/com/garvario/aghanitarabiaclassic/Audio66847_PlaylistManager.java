/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, choosing the work by the intent's action. LOAD reads a stored playlist, rejects it when
 * too old, and publishes it in the static current playlist. EXPAND builds a new playlist from that
 * current one plus four string-array resources and can then save it. SAVE writes the current
 * playlist to a file. Each step records its status both in a field and in private shared
 * preferences, so the static helpers can answer from any context. A CANCEL intent is caught in
 * onStartCommand and flags the running store or expander.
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
 * The worker thread handles queued intents one by one, while onStartCommand and onDestroy run on
 * the main thread; that split is why the task fields are volatile.
 */
public class Audio66847_PlaylistManager extends IntentService {
	public Audio66847_PlaylistManager() {
		super("Audio66847_PlaylistManager");
	}

	/**
	 * Returns the playlist last loaded or expanded by any instance, or whatever setCurrentPlaylist
	 * stored; null until one of those happens.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Lets other code supply the input for a later EXPAND or SAVE, since both read this static
	 * rather than an intent extra.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio66847_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the stored playlist is stale, missing, unreadable, cancelled or failed,
	 * and status records which. A cancel without an exception leaves status as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy can flag it
		// cancelled while the load runs.
		store = new PlaylistStore();
		
		if (store != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasFailed()) {
					// Example: with the default max age of 86,400,000 ms and a timestamp 25 hours
					// old, delta is 90,000,000, over the limit, so status becomes STALE and null
					// is returned; a max age of 0 or less accepts any timestamp.
					long deltaMillisecs = (now - store.timestamp);
					
					// A stored playlist older than the allowed age (or dated in the future) is stale
					if (maxAgeMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after the read succeeds, so an IOException from
						// readPlaylist ends in ERROR_LOADING instead.
						result = store.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					// A store that is cancelled without failing sets no status here, leaving
					// LOADING for the caller's cancel check to replace.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException, so a missing file is told apart from a
				// read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Saves only a non-null playlist to a non-empty filename; any other input, or an IOException,
	 * falls through to the ERROR_SAVING status and error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load store in the field, so a CANCEL arriving during the save reaches
			// this store.
			store = new PlaylistStore(playlist);
			
			if (store != null) {
				try {
					store.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedBroadcast = new Intent();
					
					savedBroadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(savedBroadcast);
					
					// Returning here skips the shared failure tail, which every other path
					// reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Status must be set before broadcastError, because that method copies the status field
		// into its STATUS extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * Records the enum name under the STATUS key; the field feeds broadcasts and the preference
	 * feeds readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name matching no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers can tell a load or save
	 * failure from an expand failure.
	 */
	private void broadcastError(String filename, String playlistId) { 
		Intent broadcast = new Intent();
	
		broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.broadcast.ERROR");
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * These read the persisted status rather than the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING the store is left alone so the write can finish; otherwise a pending
	 * or running store is flagged cancelled. A live expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * A null intent or unknown action does nothing; each branch sets its in-progress status first
	 * so the is…OrExpanding helpers see it during the work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String playlistStoreFilename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
				// The default max age, 86,400,000 ms, is 24 hours.
				long playlistMaxAgeMillisecs = intent.getLongExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				
				// A null or empty filename skips loading; a null one also leaves FILENAME off the
				// error broadcast.
				if (playlistStoreFilename != null && !"".equals(playlistStoreFilename)) {
					loadedPlaylist = loadPlaylist(playlistStoreFilename, playlistMaxAgeMillisecs);
					
					// Any cancel signal wins over the load result: the service flag, a cancelled
					// store, or a cancelled expander left from an earlier EXPAND.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadedBroadcast = new Intent();
								
								loadedBroadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Published before broadcasting, so PLAYLIST_LOADED receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								
								loadedBroadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", playlistStoreFilename);
								
								sendBroadcast(loadedBroadcast);
							}
						} else {
							// STATUS carries the reason loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent wasntLoadedBroadcast = new Intent();
							
							wasntLoadedBroadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							wasntLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							wasntLoadedBroadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
							
							wasntLoadedBroadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", playlistStoreFilename);
							
							sendBroadcast(wasntLoadedBroadcast);
						}
					} else {
						// Overwrites whatever loadPlaylist set, so a cancelled load is reported as
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistStoreFilename, null); 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistStoreFilename, null);
				}
			} else if ("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Input comes from the static, so a LOAD or setCurrentPlaylist must come first;
				// with none the request ends in ERROR_EXPANDING.
				Playlist inputPlaylist = currentPlaylist;
				Playlist outputPlaylist = null;
				
				if (inputPlaylist != null) {
					// Each id defaults to 0 when absent; the caller must pass all four array ids
					// for getStringArray to find them.
					int inputPlaylistFilesResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesResId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistStoreFilename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
					// A missing filename passes this check as null, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistStoreFilename) && intent.getBooleanExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId()); 
					} else {
						if (inputPlaylist != null) {
							Resources srcResources = getResources();
							
							if (srcResources != null) {
								// Stored in the field before building so a CANCEL or onDestroy on
								// the main thread can stop it mid-build.
								expander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getTitle());
								
								if (expander != null) {
									String[] inputPlaylistFiles = srcResources.getStringArray(inputPlaylistFilesResId);
									String[] playlistTrackTitles = srcResources.getStringArray(playlistTitlesResId);
									String[] playlistTrackDescriptions = srcResources.getStringArray(playlistDescriptionsResId);
									String[] playlistTrackTypes = srcResources.getStringArray(playlistTrackTypesResId);

									// The output keeps the input's id, title, description,
									// category, cover image and language, and takes its tracks
									// from the four arrays.
									outputPlaylist = expander.withDescription(inputPlaylist.getDescription())
															 .with(inputPlaylist.getCategory())
															 .with(inputPlaylist.getCoverImage())
															 .with(inputPlaylist.getLanguage())
															 .withTracks(inputPlaylistFiles, playlistTrackTitles, playlistTrackDescriptions, playlistTrackTypes)
															 .build();
								}
							}
						}
					}
					
					// Cancellation is checked before the output, so a build cancelled partway is
					// reported as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId()); 
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (outputPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							
							expandedBroadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = outputPlaylist;
							
							expandedBroadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.getId());
							
							sendBroadcast(expandedBroadcast);
						}
						
						// Runs after the EXPANDED broadcast, so status moves from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, playlistStoreFilename);
						}
					} else if (!cancelled) {	// a cancel seen above is already reported
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.getId());
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.action.SAVE".equals(action)) {
				// Set here so onDestroy's guard sees SAVING before savePlaylist starts; a null
				// current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME"));
			} else if ("com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches the work running
		// now instead of waiting behind it.
		if (intent != null && "com.garvario.aghanitarabiaclassic.Audio66847.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (store != null) {
				store.state = TaskState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}

		// The CANCEL intent is still queued by super, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, so it outlives each service instance and is shared through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Once set by CANCEL it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}

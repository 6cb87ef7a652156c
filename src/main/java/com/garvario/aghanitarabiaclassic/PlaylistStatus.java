package com.garvario.aghanitarabiaclassic;

/**
 * The state of the playlist a manager is dealing with. Managers persist it by name(), so
 * renaming a constant breaks statuses stored earlier.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

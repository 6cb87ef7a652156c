package com.garvario.aghanitarabiaclassic;

/** The state of a PlaylistStore or a PlaylistExpander. */
enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}

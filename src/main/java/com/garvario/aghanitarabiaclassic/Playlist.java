/*
 * Holds a playlist's descriptive fields and its ordered track list as one Serializable value.
 * PlaylistExpander writes the package-private fields directly, and the getters hand back the live
 * collections rather than copies.
 */
package com.garvario.aghanitarabiaclassic;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A playlist and its tracks. It is built by PlaylistExpander and persisted by PlaylistStore,
 * so every field is a plain serializable type.
 */
class Playlist implements Serializable {
	/**
	 * Java serialization compares this number with the one in stored data, so changing it makes
	 * playlists written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** One track: one index of the four string arrays that a manager expands from. */
	static class Track implements Serializable {
		/**
		 * Tracks are serialized inside the playlist's list, so they carry their own stable version
		 * number too.
		 */
		private static final long serialVersionUID = 1L;
		final String file;
		final String title;
		final String description;
		final String type;

		/**
		 * Each argument is stored as given, nulls included; nothing here checks them.
		 */
		Track( final String file, final String title, final String description, final String type ) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * The id is fixed at construction. Every other field stays non-final and package-private so
	 * that PlaylistExpander can set it.
	 */
	final String id;
	String name;
	String title;
	String subtitle;
	String description;
	String source;
	String downloadUrl;
	String directory;
	String category;
	String icon;
	String defaultTrackType;
	URI coverImage;
	Locale language;
	/** Serves both getCreated() and getCreatedAt(). */
	long created;
	long lastModified;
	int flags;
	/**
	 * The collections start empty rather than null, so a playlist with no tracks or tags still
	 * returns usable objects. LinkedHashSet and LinkedHashMap keep insertion order, and the set
	 * drops a repeated tag.
	 */
	ArrayList<Track> tracks = new ArrayList<Track>();
	LinkedHashSet<String> tags = new LinkedHashSet<String>();
	LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
	LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
	LinkedHashMap<String, String> metadata = new LinkedHashMap<String, String>();
	LinkedHashMap<String, String> extras = new LinkedHashMap<String, String>();

	Playlist( final String id, final String name ) {
		this.id = id;
		this.name = name;
	}

	String getId() { return id; }
	String getName() { return name; }
	String getTitle() { return title; }
	String getSubtitle() { return subtitle; }
	String getDescription() { return description; }
	String getSource() { return source; }
	String getDownloadUrl() { return downloadUrl; }
	String getDirectory() { return directory; }
	String getCategory() { return category; }
	String getIcon() { return icon; }
	String getDefaultTrackType() { return defaultTrackType; }
	URI getCoverImage() { return coverImage; }
	Locale getLanguage() { return language; }
	long getCreated() { return created; }
	long getCreatedAt() { return created; }
	long getLastModified() { return lastModified; }
	int getFlags() { return flags; }
	/**
	 * Returns the list itself, so adding to it or clearing it changes this playlist.
	 */
	List<Track> getTracks() { return tracks; }
	Set<String> getTags() { return tags; }
	Map<String, String> getSettings() { return settings; }
	Map<String, String> getOptions() { return options; }
	Map<String, String> getMetadata() { return metadata; }
	Map<String, String> getExtras() { return extras; }
}

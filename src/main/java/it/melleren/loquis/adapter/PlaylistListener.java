/*
 * Callback through which the adapters report the playlist a user tapped.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.Playlist;

public interface PlaylistListener {
    void onPlaylistClicked(Playlist playlist);
}

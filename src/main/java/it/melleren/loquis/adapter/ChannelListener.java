/*
 * Callbacks for a tapped channel and for loading a channel's loquis page.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.Channel;

public interface ChannelListener {
    void onChannelClicked(Channel channel, String listName);
    void onLoadLoquisRequired(Channel channel, String listName, int page);
}

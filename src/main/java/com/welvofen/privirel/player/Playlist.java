/*
 * Holds a growing list of playables that the player reads by index.
 */
package com.welvofen.privirel.player;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Playable;

/**
 * The items queued for the player, in play order.
 */
public class Playlist {
    private final List<Playable> items;

    public Playlist(List<? extends Playable> items) {
        // Copies the given list, so appends here leave the caller's list untouched.
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Playable getItem(int index) {
        return items.get(index);
    }

    public void appendItem(Playable item) {
        items.add(item);
    }
}

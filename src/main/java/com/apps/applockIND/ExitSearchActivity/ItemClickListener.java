package com.apps.applockIND.ExitSearchActivity;

/**
 * Receives the tapped entry from any of the row's three clickable views.
 */
public interface ItemClickListener {
    void onItemClick(AppItem item);  // Interface to handle item click
}

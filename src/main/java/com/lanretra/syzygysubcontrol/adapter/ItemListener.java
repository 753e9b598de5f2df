package com.lanretra.syzygysubcontrol.adapter;

import android.view.View;

public interface ItemListener {
    void onItemClicked(View item);
    /**
     * Gets a row's committed volume and its mac string.
     */
    void onItemSelected(int volume, String mac);
}

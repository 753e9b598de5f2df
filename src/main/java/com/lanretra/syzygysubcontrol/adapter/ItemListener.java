package com.lanretra.syzygysubcontrol.adapter;

import android.view.View;

public interface ItemListener {
    void onItemClicked(View item);
    /**
     * Gets the selected row's position and its mac string.
     */
    void onItemSelected(int position, String mac);
}

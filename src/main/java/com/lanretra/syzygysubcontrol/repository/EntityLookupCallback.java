/*
 * Load callback for a stored entity. On success it posts an EntityRegistrar to the main looper so
 * that the repository's shared list and map change on the main thread. A missing entity is only
 * logged.
 */
package com.lanretra.syzygysubcontrol.repository;

import android.os.Handler;
import android.os.Looper;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;

class EntityLookupCallback implements DeviceDataSource.DeviceLoadCallback {

    final StoredEntityLoader handler;

    EntityLookupCallback(StoredEntityLoader handler) {

        this.handler = handler;
    }

    @Override
    public void onNotFound() {

        android.util.Log.d("Repository", "DEVICE DOESN'T EXIST");
    }

    @Override
    public void onLoaded(DeviceEntity entity) {

        new Handler(Looper.getMainLooper()).post(new EntityRegistrar(EntityLookupCallback.this, entity));
    }
}

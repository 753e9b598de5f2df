/*
 * Runs on the main thread after a save and forwards the packet, its device and its request id from
 * the wrapped SaveResultCallback to whichever listener the repository holds at the moment it runs.
 */
package com.lanretra.syzygysubcontrol.repository;

/**
 * Passes the applied packet to the current listener together with its request id.
 */
class PacketNotifier implements Runnable {

    final SaveResultCallback callback;

    PacketNotifier(SaveResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Packets with request id 0 are not passed on to the listener
        if(callback.value != 0)
            callback.repository.listener.onPacket(callback.device, callback.packet, callback.value);
    }
}

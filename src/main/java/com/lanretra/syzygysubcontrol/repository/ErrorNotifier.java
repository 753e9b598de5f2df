package com.lanretra.syzygysubcontrol.repository;

/**
 * Passes the failed packet to the current listener together with its request id.
 */
class ErrorNotifier implements Runnable {

    final SaveErrorCallback callback;

    ErrorNotifier(SaveErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Packets with request id 0 are not passed on to the listener
        if(callback.value != 0)
            callback.repository.listener.onPacket(callback.device, callback.packet, callback.value);
    }
}

// Stand-in (stub) for libVLC's org.videolan.libvlc.interfaces.AbstractVLCEvent (libvlc-all):
// the base of the events a Media or a MediaPlayer sends. Only what the app uses.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    protected AbstractVLCEvent(int type) {
        this.type = type;
    }
}

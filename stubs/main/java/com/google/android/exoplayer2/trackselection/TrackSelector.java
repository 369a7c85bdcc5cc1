// Stand-in for ExoPlayer r2.0.4 TrackSelector: holds the active selections and tells its listeners of them.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class TrackSelector<T> {
    public interface EventListener<T> {
        void onTrackSelectionsChanged(TrackSelections<? extends T> trackSelections);
    }

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener<? super T>> listeners = new CopyOnWriteArraySet<>();
    private Runnable invalidationListener;
    private TrackSelections<T> activeSelections;

    protected TrackSelector(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public final void addListener(EventListener<? super T> listener) {
        listeners.add(listener);
    }

    public final TrackSelections<T> getCurrentSelections() {
        return activeSelections;
    }

    /** Called by the player: {@code invalidationListener} selects again when the selector's parameters change. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Called by the player once {@code selections} play. */
    public final void onSelectionActivated(final TrackSelections<T> selections) {
        activeSelections = selections;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener<? super T> listener : listeners) {
                    listener.onTrackSelectionsChanged(selections);
                }
            }
        });
    }

    protected final void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }
}

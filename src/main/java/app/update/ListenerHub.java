/*
 * Holds the activity, a back callback field the constructor leaves null, and a copy-on-write
 * listener list that iterates over a snapshot while others change it.
 */
package app.update;

import java.util.concurrent.CopyOnWriteArrayList;

import land.deepseek.app.MainActivity;

public final class ListenerHub {
    public final MainActivity activity;
    public androidx.activity.v_2 backCallback;
    public final CopyOnWriteArrayList listeners;

    public ListenerHub(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.listeners = new CopyOnWriteArrayList();
    }
}

/*
 * Holds one lazily created instance that stores a Context; getContext returns null until init has
 * been called.
 */
package com.mitaro.beyondscreenshot.manager;

import android.content.Context;

public class Contextor {

    private static Contextor instance;

    public static Contextor getInstance() {
        if (instance == null)
            instance = new Contextor();
        return instance;
    }

    private Context mContext;

    private Contextor() {

    }

    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

/*
 * Keeps a list of quota listeners without nulls or duplicates, and wipes the private "QUOTA"
 * shared preferences on request.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

import privirel.ng.data.Quota;

public class QuotaProvider {

    public interface QuotaListener {

    }

    private CopyOnWriteArrayList<QuotaListener> listeners;
    private Quota lastQuota = null;

    public QuotaProvider() {
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Null is ignored and the contains check stops duplicates; CopyOnWriteArrayList lets the list
     * be iterated while it changes.
     */
    public void addListener(QuotaListener listener) {
        if (listener == null) {
            return;
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearWarnings(Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("QUOTA", Context.MODE_PRIVATE).edit();
        editor.clear();
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }
}

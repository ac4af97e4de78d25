/*
 * Process-wide registry of back-press, stop, activity-result and flush listeners, each kept in its
 * own list in registration order. Callers register and unregister through the add and remove
 * pairs, and host code triggers the matching query or notify method. Adding a listener that is
 * already present, or removing one that is absent, changes nothing, so each listener is called at
 * most once per dispatch. The lists are plain ArrayLists shared by every caller of this object.
 */
package com.huawei.astp.macle.listener

import androidx.activity.result.ActivityResult

object ListenerRegistry {
    private val readyListeners = ArrayList<BackPressListener>()
    private val stopListeners = ArrayList<ListenerCallback>()
    private val resultListeners = ArrayList<ResultListener>()
    private val flushListeners = ArrayList<FlushListener>()

    /**
     * Returns true if at least one back-press listener handled the press, and false when none did
     * or none are registered; with listeners A, B and C where B returns true, A and B are asked, C
     * is not, and the result is true.
     */
    fun isReady(): Boolean {
        var valid = false
        for (listener in readyListeners) {
            // once a listener has answered true, the remaining ones are not asked
            valid = valid || listener.handleBackPress()
        }
        return valid
    }

    fun notifyFlushListeners() {
        for (listener in flushListeners) {
            listener.flush();
        }
    }

    fun notifyStopListeners() {
        // Iterates over a snapshot so a listener that unregisters itself inside onStop does not
        // change the list being looped over.
        for (listener in stopListeners.toList()) {
            listener.onStop();
        }
    }

    fun dispatchActivityResult(activityResult: ActivityResult) {
        // Snapshot for the same reason as stop dispatch: result listeners may remove themselves
        // while handling the result.
        for (listener in resultListeners.toList()) {
            listener.onResult(activityResult);
        }
    }

    /**
     * Removing an unregistered listener is a silent no-op.
     */
    fun removeReadyListener(listener: BackPressListener) {
        if (!readyListeners.contains(listener)) {
            return;
        }
        readyListeners.remove(listener)
    }

    /**
     * Membership uses equals, so an equal listener already in the list blocks the add and keeps
     * dispatch to one call per listener.
     */
    fun addReadyListener(listener: BackPressListener) {
        if (readyListeners.contains(listener)) {
            return;
        }
        readyListeners.add(listener)
    }

    fun removeStopListener(listener: ListenerCallback) {
        if (!stopListeners.contains(listener)) {
            return;
        }
        stopListeners.remove(listener)
    }

    fun addStopListener(listener: ListenerCallback) {
        if (stopListeners.contains(listener)) {
            return;
        }
        stopListeners.add(listener)
    }

    fun removeResultListener(listener: ResultListener) {
        if (!resultListeners.contains(listener)) {
            return;
        }
        resultListeners.remove(listener)
    }

    fun addResultListener(listener: ResultListener) {
        if (resultListeners.contains(listener)) {
            return;
        }
        resultListeners.add(listener)
    }

    fun removeFlushListener(listener: FlushListener) {
        if (!flushListeners.contains(listener)) {
            return;
        }
        flushListeners.remove(listener)
    }

    fun addFlushListener(listener: FlushListener) {
        if (flushListeners.contains(listener)) {
            return;
        }
        flushListeners.add(listener)
    }
}

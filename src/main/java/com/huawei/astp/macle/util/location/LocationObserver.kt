/*
 * Relays location start and end notices from LocationUtil to a MaBaseActivity, which refreshes its
 * left toolbar menu; any other value is only logged.
 */
package com.huawei.astp.macle.util.location

import android.util.Log
import com.huawei.astp.macle.ui.MaBaseActivity
import java.util.Observable
import java.util.Observer

class LocationObserver(val activity: MaBaseActivity) : Observer {

    /**注册到观察者列表中 */
    fun registerObserver() {
        LocationUtil.addObserver(this)
    }

    /**从观察者列表中删除 */
    fun unregisterObserver() {
        LocationUtil.deleteObserver(this)
    }

    override fun update(o: Observable?, arg: Any?) {
        // These are equality checks against the value given to notifyObservers, so the sender's
        // strings must match exactly.
        if (arg == "start location"
            || arg == "end location"){
            activity.changeLeftToolBarMenu()
        }else{
            Log.d("LocationObserver:", "not support arg name:" + arg)
        }
    }
}

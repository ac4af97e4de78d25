package com.evdelia.udxp.datatracker.apis.model;

public class TimeLine extends AppData {

    public long timestamp;
    public int longSessionCount;

    /**
     * Copies name, packageName, time, total, type, system, count, timestamp, eventType and
     * duration. firstTime, lastTime, foreground, icon, category and uid keep their defaults.
     */
    public TimeLine copy() {
        TimeLine timeLine = new TimeLine();
        timeLine.appName = appName;
        timeLine.packageName = packageName;
        timeLine.time = time;
        timeLine.totalUsage = totalUsage;
        timeLine.type = type;
        timeLine.system = system;
        timeLine.count = count;
        timeLine.timestamp = timestamp;
        timeLine.eventType = eventType;
        timeLine.duration = duration;
        return timeLine;
    }

    /**
     * The app's own figures for this entry (name, package and session duration), without the
     * timeline's timestamp.
     */
    public AppData toAppData() {
        AppData appData = new AppData();
        appData.appName = appName;
        appData.packageName = packageName;
        appData.duration = duration;
        return appData;
    }
}

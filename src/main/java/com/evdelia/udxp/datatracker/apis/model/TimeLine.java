package com.evdelia.udxp.datatracker.apis.model;

public class TimeLine extends AppData {

    /**
     * Copies only name, packageName, time, total, type, system and count. firstTime, lastTime,
     * foreground, icon, category and uid keep their defaults.
     */
    public TimeLine copy() {
        TimeLine timeLine = new TimeLine();
        timeLine.name = name;
        timeLine.packageName = packageName;
        timeLine.time = time;
        timeLine.total = total;
        timeLine.type = type;
        timeLine.system = system;
        timeLine.count = count;
        return timeLine;
    }
}

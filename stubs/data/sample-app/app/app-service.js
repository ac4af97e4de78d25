// Sample mini-app service layer: no logic, the host calls the bridges under Robolectric.

package com.huawei.astp.macle.ui.refreshcomponent

// The pull-down refresh parts are androidx's, under the names the SDK uses.
typealias SwipeRefreshLayout = androidx.swiperefreshlayout.widget.SwipeRefreshLayout
typealias MacleOnRefreshListener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
typealias MacleOnChildScrollUpCallback = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnChildScrollUpCallback
typealias MacleCircularProgressDrawable = androidx.swiperefreshlayout.widget.CircularProgressDrawable

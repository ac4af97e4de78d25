package com.huawei.astp.macle.event

/**
 * The event name sent to the mini-app.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EventAnnotation(val value: String)

package com.huawei.astp.macle.model;

parcelable CallbackInfo;

package com.huawei.astp.macle.model

//二维码类型
enum class QRCodeType(val value: String){
    /**
     * Each value repeats its constant name exactly.
     */
    MAPP_CODE("MAPP_CODE"),//正式码
    TRIAL_CODE("TRIAL_CODE"),//临时码
    TEST_CODE("TEST_CODE"),//测试码
    PROMOTION_CODE("PROMOTION_CODE")//链接转码
}

package com.huawei.astp.macle.model

/**
 * value is the numeric callback code: -1 and 0 are generic failure and success, and specific
 * errors start at 995000. Nothing checks values for uniqueness, and 995005, 995007, 995008 and
 * 995014 are unused here, so pick new numbers with care.
 */
enum class CallbackCodeEnum(val value: Int) {
    /**
     * Common failure
     */
    FAIL(-1),

    /**
     * Common success
     */
    SUCCESS(0),

    /**
     * Framework download address is empty
     */
    FWK_URL_EMPTY(995000),

    /**
     * Framework download failed
     */
    DOWNLOAD_FWK_FAIL(995001),

    /**
     * Framework move failed
     */
    FWK_MOVE_ERROR(995002),

    /**
     * Failed to move local framework
     */
    MOVE_LOCAL_FWK_FAIL(995003),

    /**
     * Get access token failed
     */
    ACCESS_TOKEN_FAIL(995004),

    /**
     * App ID validation failed
     */
    OPEN_MINI_PROGRAM_APPID_VALID(995006),

    /**
     * Mini program inactive
     */
    MINI_PROGRAM_INACTIVE(995009),

    /**
     * Mini program package deprecated
     */
    MINI_PROGRAM_DEPRECATE(995010),

    /**
     * Mini program decompression failed
     */
    MINI_PROGRAM_UNZIP_FAIL(995011),

    /**
     * Mini program signature validation failed
     */
    MINI_PROGRAM_SIGN_CHECK_FAIL(995012),

    /**
     * Mini program download failed
     */
    MINI_PROGRAM_DOWNLOAD_FAILED(995013),

    /**
     * Invalid third-party ID
     */
    THIRD_PARTY_ID_INVALID(995015),

    /**
     * Bundle ID does not correspond to the third-party ID
     */
    BUNDLE_ID_THIRD_PARTY_ID_NOT_CORRSPOND(995016),

    /**
     * Mini program query failed
     */
    QUERY_MINI_PROGRAM_FAIL(995017),

    /**
     * Mini program package invalid
     */
    MINI_PROGRAM_ZIP_INVALID(995018),

    /**
     * App file error
     */
    APP_FILE_ERROR(995019),

    /**
     * Mini program download URL is empty
     */
    MINI_PROGRAM_DOWNLOAD_URL_EMPTY(995020),

    /**
     * Tenant device control verification failed
     */
    TENANT_DEVICE_CONTROL(995021),

    /**
     * Host app unavailable
     */
    HOST_APP_UNAVAILABLE(995022),

    /**
     * Host app license query failed
     */
    HOST_APP_LICENSE_QUERY_FAIL(995023),

    /**
     * QR code expired
     */
    QRCODE_EXPIRED(995024),

    /**
     * Third-party ID has no permission
     */
    THIRD_PARTY_ID_NO_PERMISSION(995025)
}

/*
 * Enumerates the object storage backends, each carrying a code string and a Chinese display
 * description, with NONE meaning no backend.
 */
package com.gizwits.core.enums;

public enum ObjectStorageType {

    NONE("none", "无类型"),
    TENCENT_COS("tencent_cos", "腾讯 COS"),
    ALI_OSS("ali_oss", "阿里 OSS"),
    AMAZON_S3("amazon_s3", "亚马逊 S3");

    private final String code;
    private final String description;

    ObjectStorageType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Tencent COS settings as a Lombok @Data bean with generated getters, setters, equals and
 * toString.
 */
package com.gizwits.core.config;

import lombok.Data;

/**
 * <p>
 * 腾讯 COS 配置
 * </p>
 */
@Data
public class TencentCosConfig {

    private String secretId;

    private String secretKey;

    private String region;

    private String bucketName;

    private String appId;
}

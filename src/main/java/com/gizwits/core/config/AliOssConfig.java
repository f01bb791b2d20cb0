package com.gizwits.core.config;

import lombok.Data;

/**
 * <p>
 * 阿里 OSS 配置
 * </p>
 */
@Data
public class AliOssConfig {

    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucketName;
}

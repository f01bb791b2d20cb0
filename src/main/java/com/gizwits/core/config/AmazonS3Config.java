package com.gizwits.core.config;

import lombok.Data;

/**
 * <p>
 * 亚马逊 S3 配置
 * </p>
 */
@Data
public class AmazonS3Config {

    private String region;

    private String bucketName;
}

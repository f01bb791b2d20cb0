/*
 * Routes upload, pre-signed URL and download calls to an object storage driver chosen by type,
 * using defaultStorageType when the caller gives none. Configs arrive through setters. dispatch
 * builds the matching driver on first use and caches it in driverMap, so each type's config must
 * be set before that type is first called, and later config changes do not reach a driver that is
 * already cached. Types without a config branch, including the default NONE, get a placeholder
 * driver that refuses uploads and returns empty results.
 */
package com.gizwits.core;

import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.config.AliOssConfig;
import com.gizwits.core.config.AmazonS3Config;
import com.gizwits.core.config.TencentCosConfig;
import com.gizwits.core.driver.AliOssObjectStorageDriver;
import com.gizwits.core.driver.AmazonS3ObjectStorageDriver;
import com.gizwits.core.driver.ObjectStorageDriver;
import com.gizwits.core.driver.TencentCosObjectStorageDriver;
import com.gizwits.core.enums.ObjectStorageType;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * oss 对象存储启动引导
 * </p>
 *
 */
@Slf4j
public final class GossBootstrap {

    @Setter
    @Getter
    private AliOssConfig aliOssConfig;

    @Setter
    @Getter
    private TencentCosConfig tencentCosConfig;

    @Setter
    @Getter
    private AmazonS3Config amazonS3Config;

    /**
     * Starts as NONE, so calls that use the default type reach the placeholder driver until a real
     * type is set.
     */
    @Setter
    @Getter
    private ObjectStorageType defaultStorageType = ObjectStorageType.NONE;

    /**
     * Holds one driver per type, shared by all threads that call this instance; a null type would
     * fail as a key here, so the entry points check it first with a clearer message.
     */
    private final Map<ObjectStorageType, ObjectStorageDriver> driverMap = new ConcurrentHashMap<>();

    static {
        // Runs once at class load, before any driver exists; drivers are created later in
        // dispatch.
        log.info("初始化对象存储驱动路由成功.");
    }

    public UploadRetVO upload(String key, File file) {
        // An empty bucket name lets the Ali and S3 drivers substitute their configured bucket.
        return upload("", key, file);
    }

    public UploadRetVO upload(String bucketName, String key, File file) {
        return upload(getDefaultStorageType(), bucketName, key, file);
    }

    /**
     * 上传文件
     *
     * @param objectStorageType 对象存储类型
     * @param bucketName        桶名称
     * @param key               路径key
     * @param file              文件
     * @return 上传结果
     */
    public UploadRetVO upload(ObjectStorageType objectStorageType, String bucketName, String key, File file) {
        Preconditions.checkNotNull(objectStorageType, "对象存储类型不能为空");
        return dispatch(objectStorageType).upload(bucketName, key, file);
    }

    public String generatePresignedUrl(String key, long expirationSecond) {
        return generatePresignedUrl("", key, expirationSecond);
    }

    public String generatePresignedUrl(String bucketName, String key, long expirationSecond) {
        return generatePresignedUrl(getDefaultStorageType(), bucketName, key, expirationSecond);
    }

    public String generatePresignedUrl(ObjectStorageType objectStorageType, String bucketName, String key, long expirationSecond) {
        Preconditions.checkNotNull(objectStorageType, "对象存储类型不能为空");
        return dispatch(objectStorageType).generatePresignedUrl(bucketName, key, expirationSecond);
    }

    public boolean download(String bucketName, String key, String localPath) {
        return download(getDefaultStorageType(), bucketName, key, localPath);
    }

    public boolean download(ObjectStorageType objectStorageType, String bucketName, String key, String localPath) {
        Preconditions.checkNotNull(objectStorageType, "对象存储类型不能为空");
        return dispatch(objectStorageType).download(bucketName, key, localPath);
    }

    private ObjectStorageDriver dispatch(ObjectStorageType objectStorageType) {
        // computeIfAbsent builds the driver at most once per type; if a config check throws,
        // nothing is cached, so a later call can succeed once the config is set.
        return driverMap.computeIfAbsent(objectStorageType, type -> {
            switch (type) {
                case ALI_OSS:
                    Preconditions.checkNotNull(aliOssConfig, "阿里OSS配置不能为空");
                    return new AliOssObjectStorageDriver(aliOssConfig);
                case TENCENT_COS:
                    Preconditions.checkNotNull(tencentCosConfig, "腾讯COS配置不能为空");
                    return new TencentCosObjectStorageDriver(tencentCosConfig);
                case AMAZON_S3:
                    Preconditions.checkNotNull(amazonS3Config, "S3配置不能为空");
                    return new AmazonS3ObjectStorageDriver(amazonS3Config);
                default:
                    // Placeholder for NONE and for any type without a case: upload throws,
                    // pre-signing and the default bucket give empty strings, and download gives
                    // false. It is cached like a real driver.
                    return new ObjectStorageDriver() {
                        @Override
                        public UploadRetVO upload(String bucketName, String key, File localFile) {
                            throw new RuntimeException("对象存储类型无效. " + type);
                        }

                        @Override
                        public String generatePresignedUrl(String bucketName, String key, long expirationSecond) {
                            return "";
                        }

                        @Override
                        public String getDefaultBucketName() {
                            return "";
                        }

                        @Override
                        public boolean download(String bucketName, String key, String localPath) {
                            return false;
                        }

                        @Override
                        public ObjectStorageType objectStorageType() {
                            return ObjectStorageType.NONE;
                        }
                    };
            }
        });
    }
}

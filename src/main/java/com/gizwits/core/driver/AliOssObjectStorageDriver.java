/*
 * Implements the storage driver contract on Alibaba Cloud OSS by uploading a local file under a
 * key, signing time-limited URLs and downloading objects to a local path. Every operation resolves
 * a blank bucket to the configured default and goes through one lazily built OSSClient. Transfer
 * and signing failures are logged and reported as a false, empty or unsuccessful result rather
 * than thrown, while the argument checks at the start of upload throw instead.
 */
package com.gizwits.core.driver;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.config.AliOssConfig;
import com.gizwits.core.enums.ObjectStorageType;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j(topic = "ali oss driver")
public class AliOssObjectStorageDriver extends AbstractObjectStorageDriver implements ObjectStorageDriver {

    private final AliOssConfig config;

    @Override
    public UploadRetVO upload(String bucketName, String key, File localFile) {
        // A blank key or a missing local file throws IllegalArgumentException here, outside the
        // try, so the caller sees an exception instead of a failed UploadRetVO.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key 不能为空");
        bucketName = getDefaultBucketName(bucketName);
        String absolutePath = returnAbsolutePathIfFileExisted(localFile);
        // 获取文件名
        String filename = StringUtils.substringAfterLast(absolutePath, File.separator);
        // Only one leading slash is removed, e.g. "/dir/a.txt" becomes "dir/a.txt"; the stripped
        // key is what sourceUrl reports.
        if (StringUtils.startsWith(key, "/")) {
            key = StringUtils.substring(key, 1);
        }
        try (InputStream inputStream = new FileInputStream(localFile)) {
            long contentLength = localFile.length();
            PutObjectResult putObjectResult = getOssClient().putObject(bucketName, key, inputStream);
            String eTag = putObjectResult.getETag();
            log.info("上传文件结束. etag[{}] filename[{}] bucketName[{}] key[{}] contentLength[{}]",
                    eTag, filename, bucketName, key, contentLength);
            // contentLength is the local file's size, not a value returned by OSS.
            return new UploadRetVO().setSuccess(true).setSourceUrl(key).setContentLength(contentLength).setStorageType(ObjectStorageType.ALI_OSS);
        } catch (Exception e) {
            log.warn("上传文件失败. bucketName[{}] key[{}] localFilename[{}]", bucketName, key, absolutePath);
            e.printStackTrace();
            return new UploadRetVO().setSuccess(false).setErrorMsg(e.getMessage()).setStorageType(ObjectStorageType.ALI_OSS);
        }
    }

    @Override
    public String generatePresignedUrl(String bucketName, String key, long expirationSecond) {
        bucketName = getDefaultBucketName(bucketName);
        try {
            // Expiry is now plus the given seconds in milliseconds, e.g. 600 gives now + 600000
            // ms; no lower bound is checked here.
            Date expiration = new Date(System.currentTimeMillis() + 1000 * expirationSecond);
            URL url = getOssClient().generatePresignedUrl(bucketName, key, expiration);
            log.info("生成预授权链接成功. bucketName[{}] key[{}] expiration[{}]", bucketName, key, expiration);
            return url.toString();
        } catch (Exception e) {
            log.warn("生成预授权链接失败. bucketName[{}] key[{}]", bucketName, key, e);
            return "";
        }
    }

    @Override
    public String getDefaultBucketName() {
        return config.getBucketName();
    }

    @Override
    public boolean download(String bucketName, String key, String localPath) {
        bucketName = getDefaultBucketName(bucketName);
        try {
            // Any failure, including an unusable localPath, is caught and reported as false.
            getOssClient().getObject(new GetObjectRequest(bucketName, key), Paths.get(localPath).toFile());
            log.info("下载文件成功. bucketName[{}] key[{}] localPath[{}]", bucketName, key, localPath);
            return true;
        } catch (Exception e) {
            log.warn("下载文件失败. bucketName[{}] key[{}] localPath[{}]", bucketName, key, localPath, e);
            return false;
        }
    }

    @Override
    public ObjectStorageType objectStorageType() {
        return ObjectStorageType.ALI_OSS;
    }

    public AliOssObjectStorageDriver(AliOssConfig config) {
        this.config = config;
    }

    private volatile OSSClient client;

    /**
     * Double-checked lazy init builds the client on first use from the endpoint and key pair, and
     * volatile makes the finished instance visible to other threads without locking on later
     * calls.
     */
    private OSSClient getOssClient() {
        if (Objects.isNull(client)) {
            synchronized (AliOssObjectStorageDriver.class) {
                if (Objects.isNull(client)) {
                    client = new OSSClient(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
                    log.info("初始化阿里oss驱动成功.");
                }
            }
        }
        return client;
    }
}

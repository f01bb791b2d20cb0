package com.gizwits.core.driver;

import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.enums.ObjectStorageType;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public interface ObjectStorageDriver {

    /**
     * 上传文件，返回文件路径/key信息
     *
     * @param bucketName 桶名称
     * @param key        key，格式: dir/dir2/file.txt
     * @param localFile  本地文件
     * @return 上传结果
     */
    UploadRetVO upload(String bucketName, String key, File localFile);

    /**
     * 生成预授权下载链接
     *
     * @param bucketName       bucket name
     * @param key              key
     * @param expirationSecond 过期时间，单位秒
     * @return 返回预授权链接
     */
    String generatePresignedUrl(String bucketName, String key, long expirationSecond);

    String getDefaultBucketName();

    /**
     * 从 bucketName 参数中获取有效的 bucketName
     *
     * @param bucketName bucketName(有可能为 blank)
     * @return firstNotBlank(bucketName, getDefaultBucketName());
     */
    default String getDefaultBucketName(String bucketName) {
        return StringUtils.isNotBlank(bucketName) ? bucketName : getDefaultBucketName();
    }

    /**
     * 从对象存储中下载文件
     *
     * @param bucketName bucket 名称
     * @param key        key
     * @param localPath  本地路径
     * @return 返回 boolean 类型
     */
    boolean download(String bucketName, String key, String localPath);

    /**
     * 获取当前驱动类型
     *
     * @return ObjectStorageType
     */
    ObjectStorageType objectStorageType();
}

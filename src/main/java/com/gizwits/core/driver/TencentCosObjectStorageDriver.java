/*
 * Stores, links to and fetches files in Tencent COS through the COS SDK, as one implementation of
 * the project's object storage driver. Every operation reaches COS through a single client per
 * instance, which getClient builds lazily on first use from the config's secret id, secret key and
 * region. Each bucket argument first goes through the inherited getDefaultBucketName(String).
 * Upload, presigned-URL and download failures are logged and reported as a false flag or an empty
 * string instead of being thrown.
 */
package com.gizwits.core.driver;

import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.config.TencentCosConfig;
import com.gizwits.core.enums.ObjectStorageType;
import com.google.common.base.Preconditions;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.PutObjectResult;
import com.qcloud.cos.model.StorageClass;
import com.qcloud.cos.region.Region;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j(topic = "tencent cos driver")
public class TencentCosObjectStorageDriver extends AbstractObjectStorageDriver
        implements ObjectStorageDriver {

    /**
     * Supplies the credentials and region for building the client, and the bucket name and app id
     * for the default bucket.
     */
    private final TencentCosConfig config;

    /**
     * Each driver instance builds its own client from its own config on the first call.
     */
    private volatile COSClient client;

    public TencentCosObjectStorageDriver(TencentCosConfig config) {
        this.config = config;
    }

    /**
     * 初始化 cos 客户端
     *
     * @return {@link COSClient}
     */
    private COSClient getClient() {
        // Double-checked locking. The field is volatile so other threads never see a half-built
        // client.
        if (Objects.isNull(client)) {
            // The lock is the class object, so client creation is serialized across all driver
            // instances even though each instance stores its own client.
            synchronized (TencentCosObjectStorageDriver.class) {
                if (Objects.isNull(client)) {
                    COSCredentials cred =
                            new BasicCOSCredentials(config.getSecretId(), config.getSecretKey());
                    ClientConfig clientConfig = new ClientConfig(new Region(config.getRegion()));
                    client = new COSClient(cred, clientConfig);
                    log.info("初始化腾讯cos驱动成功.");
                }
            }
        }
        return client;
    }

    @Override
    public UploadRetVO upload(String bucketName, String key, File localFile) {
        // Resolved before the try, so whatever the inherited lookup throws reaches the caller
        // instead of becoming a failed result.
        bucketName = getDefaultBucketName(bucketName);
        // Also outside the try: whatever this check throws propagates rather than producing a
        // result with success false.
        String absolutePath = returnAbsolutePathIfFileExisted(localFile);
        // Keeps only the text after the last separator, e.g. "/tmp/a/b.txt" gives "b.txt"; it is
        // used only in the success log.
        String filename = StringUtils.substringAfterLast(absolutePath, File.separator);
        try {
            InputStream inputStream = new FileInputStream(localFile);
            long contentLength = localFile.length();
            ObjectMetadata objectMetadata = new ObjectMetadata();
            // Declaring the length up front tells the SDK how many bytes to read from the stream.
            objectMetadata.setContentLength(contentLength);
            // 请求对象
            PutObjectRequest putObjectRequest =
                    new PutObjectRequest(bucketName, key, inputStream, objectMetadata);
            // Stores the object in the infrequent-access (Standard_IA) class rather than the
            // standard one.
            putObjectRequest.setStorageClass(StorageClass.Standard_IA);
            PutObjectResult putObjectResult = getClient().putObject(putObjectRequest);

            String eTag = putObjectResult.getETag();
            // A second request fetches the just-written object only to read the URL it was served
            // from.
            COSObject cosObject = getClient().getObject(bucketName, key);

            // This is the plain URI of that GET request, not a presigned link, and it is returned
            // as the source URL; the object is closed next to release its content stream.
            String sourceUrl = cosObject.getObjectContent().getHttpRequest().getURI().toString();
            cosObject.close();
            log.info("上传文件成功. bucketName[{}] key[{}] filename[{}] eTag[{}] sourceUrl[{}]", bucketName, key, filename, eTag,
                    sourceUrl);
            return new UploadRetVO().setSuccess(true).setSourceUrl(sourceUrl)
                    .setContentLength(contentLength).setStorageType(ObjectStorageType.TENCENT_COS);
        } catch (Exception e) {
            log.warn("上传文件失败. bucketName[{}] localFilename[{}]", bucketName, absolutePath);
            e.printStackTrace();
            // The failure result carries only the exception message and storage type; source URL
            // and content length stay unset.
            return new UploadRetVO().setSuccess(false).setErrorMsg(e.getMessage())
                    .setStorageType(ObjectStorageType.TENCENT_COS);
        }
    }

    @Override
    public String generatePresignedUrl(String bucketName, String key, long expirationSecond) {
        bucketName = getDefaultBucketName(bucketName);
        try {
            // The arithmetic is done in long because expirationSecond is long; e.g. 3600 gives a
            // time one hour from now.
            Date expiration = new Date(System.currentTimeMillis() + 1000 * expirationSecond);
            URL url = getClient().generatePresignedUrl(bucketName, key, expiration);
            log.info("生成预授权链接成功. bucketName[{}] cosKey[{}] expiration[{}]", bucketName, key, expiration);
            return url.toString();
        } catch (Exception e) {
            log.warn("生成预授权链接失败. bucketName[{}] cosKey[{}]", bucketName, key, e);
            // An empty string marks failure, so callers must check for it rather than catch an
            // exception.
            return "";
        }
    }

    @Override
    public String getDefaultBucketName() {
        // Joins the configured bucket name and app id with a hyphen, e.g. "photos" and
        // "1250000000" give "photos-1250000000".
        return config.getBucketName() + "-" + config.getAppId();
    }

    @Override
    public boolean download(String bucketName, String key, String localPath) {
        // Checked outside the try, so a blank key throws IllegalArgumentException to the caller
        // instead of returning false.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key 不能为空");
        bucketName = getDefaultBucketName(bucketName);
        try {
            log.info("开始下载文件. cosKey[{}] localPath[{}]", key, localPath);
            File downFile = Paths.get(localPath).toFile();
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, key);
            // The SDK writes the object's content into the file at localPath.
            getClient().getObject(getObjectRequest, downFile);
            log.info("下载文件成功. bucketName[{}] cosKey[{}] localFilePath[{}]", bucketName, key, localPath);
            return true;
        } catch (Exception e) {
            log.warn("下载文件失败. bucketName[{}] cosKey[{}] localFilePath[{}]", bucketName, key, localPath, e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ObjectStorageType objectStorageType() {
        return ObjectStorageType.TENCENT_COS;
    }
}

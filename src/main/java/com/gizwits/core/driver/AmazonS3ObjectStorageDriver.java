/*
 * Implements the storage driver contract on Amazon S3 by uploading local files, signing GET URLs
 * and downloading objects, with a blank bucket resolved to the configured one. The client is built
 * lazily for the configured region, and its credentials come from the SDK's default provider chain
 * because none are passed. Each upload first makes sure the bucket has a CORS configuration, then
 * puts the file with its length set, and counts as successful only when S3 returns an ETag. Most
 * SDK failures are logged and turned into false, empty or unsuccessful results.
 */
package com.gizwits.core.driver;

import com.amazonaws.HttpMethod;
import com.amazonaws.SdkClientException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.config.AmazonS3Config;
import com.gizwits.core.enums.ObjectStorageType;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j(topic = "amazon s3 driver")
public class AmazonS3ObjectStorageDriver extends AbstractObjectStorageDriver implements ObjectStorageDriver {

    private final AmazonS3Config config;

    public AmazonS3ObjectStorageDriver(AmazonS3Config config) {
        this.config = config;
    }

    /**
     * Removes every leading slash from the path string, e.g. "/dir/a.txt" becomes "dir/a.txt", so
     * the object key never starts with a separator.
     */
    private static String targetPath(String originalFileName) {
        String key = Paths.get(originalFileName).toString();
        while (StringUtils.startsWith(key, "/")) {
            key = StringUtils.substring(key, 1);
        }
        return key;
    }

    private volatile AmazonS3 client;

    /**
     * Uses the same double-checked pattern as the OSS driver. A blank region throws
     * IllegalArgumentException, and Regions.fromName also rejects names it does not know, so a bad
     * region surfaces on the first call that needs the client.
     */
    private AmazonS3 getClient() {
        if (Objects.isNull(client)) {
            synchronized (AmazonS3ObjectStorageDriver.class) {
                if (Objects.isNull(client)) {
                    String region = config.getRegion();
                    Preconditions.checkArgument(StringUtils.isNotBlank(region), "区域信息不能为空");
                    Regions regions = Regions.fromName(region);
                    client = AmazonS3ClientBuilder.standard().withRegion(regions).build();
                    log.info("初始化s3驱动成功.");
                }
            }
        }
        return client;
    }

    @Override
    public UploadRetVO upload(String remoteRepo, String key, File localFile) {
        // The missing-file check runs before the try, so it throws rather than returning a failed
        // result; later failures, including client creation, are caught.
        String absolutePath = returnAbsolutePathIfFileExisted(localFile);
        String bucketName = getDefaultBucketName(remoteRepo);
        try {
            AmazonS3 amazonS3 = getClient();

            // Runs on every upload and looks up the bucket's CORS settings first; if that lookup
            // fails, the upload is reported as failed.
            setS3Cors(amazonS3, bucketName);

            PutObjectRequest request = new PutObjectRequest(bucketName, targetPath(key), localFile);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(localFile.length());
            request.setMetadata(metadata);
            PutObjectResult putObjectResult = amazonS3.putObject(request);
            String eTag = putObjectResult.getETag();
            // An empty or missing ETag counts as failure even when no exception was thrown.
            boolean success = StringUtils.isNotBlank(eTag);
            log.info("上传文件结束.success[{}] remoteRepo[{}] localFilename[{}]", success, remoteRepo, absolutePath);
            return new UploadRetVO().setSuccess(success).setStorageType(ObjectStorageType.AMAZON_S3);
        } catch (Exception e) {
            log.info("上传文件失败. remoteRepo[{}] localFilename[{}]", remoteRepo, absolutePath);
            e.printStackTrace();
            return new UploadRetVO().setSuccess(false).setErrorMsg(e.getMessage()).setStorageType(ObjectStorageType.AMAZON_S3);
        }
    }

    @Override
    public String generatePresignedUrl(String bucketName, String key, long expirationSecond) {
        // Only values above 60 pass, so 60 itself throws IllegalArgumentException. This check and
        // a bad region in getClient reach the caller, because only SdkClientException is caught
        // below.
        Preconditions.checkArgument(expirationSecond > 60, "过期时间不能小于60");
        if (StringUtils.isBlank(bucketName)) {
            bucketName = config.getBucketName();
        }
        try {
            // Set the pre-signed URL to expire after expirationSecond seconds.
            Date expiration = new Date();
            long expTimeMillis = expiration.getTime();
            // 1000 * expirationSecond is computed as long, e.g. 3600 adds 3600000 ms to the
            // current time.
            expTimeMillis += 1000 * expirationSecond;
            expiration.setTime(expTimeMillis);

            // Generate the pre-signed URL.
            System.out.println("Generating pre-signed URL.");
            // The URL is signed for GET only, so it serves downloads, not uploads.
            GeneratePresignedUrlRequest generatePresignedUrlRequest =
                    new GeneratePresignedUrlRequest(bucketName, key)
                            .withMethod(HttpMethod.GET)
                            .withExpiration(expiration);
            URL url = getClient().generatePresignedUrl(generatePresignedUrlRequest);
            return url.toString();
        } catch (SdkClientException e) {
            log.warn("生成预授权链接失败. key[{}] error:{}", key, e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getDefaultBucketName() {
        return config.getBucketName();
    }

    /**
     * Writes a CORS rule only when the bucket has none, so an existing configuration is left
     * unchanged. The new rule allows GET from any origin with any header, exposes two S3 response
     * headers and lets browsers cache preflight results for 3000 seconds.
     */
    private void setS3Cors(AmazonS3 amazonS3, String bucketName) {
        // 设置跨域
        BucketCrossOriginConfiguration configuration = amazonS3.getBucketCrossOriginConfiguration(bucketName);
        if (null == configuration) {
            List<CORSRule.AllowedMethods> allowedMethods = new ArrayList<>();
            allowedMethods.add(CORSRule.AllowedMethods.GET);
            CORSRule rule = new CORSRule().withId("CORSRule")
                    .withAllowedMethods(allowedMethods)
                    .withAllowedOrigins(Arrays.asList("*"))
                    // The time in seconds that your browser is to cache the preflight response for the specified resource.
                    .withMaxAgeSeconds(3000)
                    .withAllowedHeaders(Arrays.asList("*"))
                    .withExposedHeaders(Arrays.asList("x-amz-server-side-encryption", "x-amz-request-id"));
            // Add the rule to a new CORS configuration.
            List<CORSRule> rules = new ArrayList<>();
            rules.add(rule);

            configuration = new BucketCrossOriginConfiguration();
            configuration.setRules(rules);

            amazonS3.setBucketCrossOriginConfiguration(bucketName, configuration);
        }
    }

    @Override
    public boolean download(String bucketName, String key, String localPath) {
        bucketName = getDefaultBucketName(bucketName);
        // Download the object.
        try {
            // Writes the object straight to localPath; any exception is logged and yields false
            // below.
            getClient().getObject(new GetObjectRequest(bucketName, key), Paths.get(localPath).toFile());
            log.info("下载文件成功. bucketName[{}] key[{}] localPath[{}]", bucketName, key, localPath);
            return true;
        } catch (Exception e) {
            log.warn("下载文件失败. bucketName[{}] key[{}] localPath[{}]", bucketName, key, localPath);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将从S3中获取到的文件存到本地
     *
     * @param input          输入流
     * @param targetFilePath 文件名称
     * @throws IOException io源异常
     */
    private static void saveS3ObjectToLocal(InputStream input, String targetFilePath) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            byte[] data = new byte[8192];
            int len = 0;
            fileOutputStream = new FileOutputStream(targetFilePath);
            while ((len = input.read(data)) != -1) { // 循环读取
                fileOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches the storage type set on every UploadRetVO this driver returns.
     */
    @Override
    public ObjectStorageType objectStorageType() {
        return ObjectStorageType.AMAZON_S3;
    }
}

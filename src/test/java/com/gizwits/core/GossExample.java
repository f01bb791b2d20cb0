/*
 * Builds a GossBootstrap with configs for all three providers and, from main, uploads a local
 * file, prints a presigned link and downloads it again for a provider named on the command line.
 * GossBootstrapTest shares newBootstrap, so these values are what its expected URLs rest on:
 * goss-oss, goss-cos with app id 1250000000 in ap-guangzhou, and goss-s3 in us-west-2.
 */
package com.gizwits.core;

import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.config.AliOssConfig;
import com.gizwits.core.config.AmazonS3Config;
import com.gizwits.core.config.TencentCosConfig;
import com.gizwits.core.enums.ObjectStorageType;

import java.io.File;

/**
 * <p>
 * 示例: 上传一个本地文件, 生成预授权链接, 再下载到新的本地路径.
 * 用法: GossExample ALI_OSS|TENCENT_COS|AMAZON_S3 本地文件
 * </p>
 */
public class GossExample {

    public static GossBootstrap newBootstrap() {
        AliOssConfig aliOssConfig = new AliOssConfig();
        aliOssConfig.setEndpoint("https://oss-cn-hangzhou.aliyuncs.com");
        aliOssConfig.setAccessKeyId("local");
        aliOssConfig.setAccessKeySecret("local");
        aliOssConfig.setBucketName("goss-oss");

        TencentCosConfig tencentCosConfig = new TencentCosConfig();
        tencentCosConfig.setSecretId("local");
        tencentCosConfig.setSecretKey("local");
        tencentCosConfig.setRegion("ap-guangzhou");
        tencentCosConfig.setBucketName("goss-cos");
        tencentCosConfig.setAppId("1250000000");

        AmazonS3Config amazonS3Config = new AmazonS3Config();
        amazonS3Config.setRegion("us-west-2");
        amazonS3Config.setBucketName("goss-s3");

        GossBootstrap bootstrap = new GossBootstrap();
        bootstrap.setAliOssConfig(aliOssConfig);
        bootstrap.setTencentCosConfig(tencentCosConfig);
        bootstrap.setAmazonS3Config(amazonS3Config);
        return bootstrap;
    }

    public static void main(String[] args) {
        // An unknown provider name makes valueOf throw IllegalArgumentException, and fewer than
        // two arguments give ArrayIndexOutOfBoundsException.
        ObjectStorageType type = ObjectStorageType.valueOf(args[0]);
        File file = new File(args[1]);
        // For example, report.txt is stored under example/report.txt.
        String key = "example/" + file.getName();
        GossBootstrap bootstrap = newBootstrap();

        UploadRetVO ret = bootstrap.upload(type, "", key, file);
        System.out.println("上传结果: " + ret);
        System.out.println("预授权链接: " + bootstrap.generatePresignedUrl(type, "", key, 300));
        // Written beside, not over, the source: report.txt comes back as goss-report.txt in the
        // temp directory.
        String localPath = new File(System.getProperty("java.io.tmpdir"), "goss-" + file.getName()).getPath();
        System.out.println("下载到 " + localPath + ": " + bootstrap.download(type, "", key, localPath));
    }
}

/*
 * Runs upload, a presigned-link fetch and download for each provider through a GossBootstrap from
 * GossExample.newBootstrap, against a local object store process. The process is started once
 * before all tests and stopped after them, and the job file is written into a class-wide temp
 * directory at startup. Every test compares the bytes it gets back with CONTENT. Further tests
 * cover the overloads that use the default type and bucket, missing keys and argument checks.
 */
package com.gizwits.core;

import com.gizwits.core.bean.UploadRetVO;
import com.gizwits.core.enums.ObjectStorageType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the three drivers, through GossBootstrap, against the local stand-in in stubs/.
 */
class GossBootstrapTest {

    /**
     * Mixes ASCII with Chinese so byte comparisons also catch charset changes; in UTF-8 it is 18
     * bytes (5 ASCII, 4 characters of 3 bytes, 1 newline), the length expected for ALI_OSS and
     * TENCENT_COS below.
     */
    private static final byte[] CONTENT = "goss 对象存储\n".getBytes(StandardCharsets.UTF_8);

    private static Process standIn;

    @TempDir
    static Path dir;

    private static File file;

    /**
     * A new bootstrap per test instance, so the default type set in one test does not reach the
     * others.
     */
    private final GossBootstrap bootstrap = GossExample.newBootstrap();

    @BeforeAll
    static void startStandIn() throws Exception {
        // Runs the store's source file with the launcher of the running JDK; the relative path
        // means tests must run from the project root, and stderr is inherited so the store's stack
        // traces appear in the test output.
        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/LocalObjectStore.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the store prints its startup line, or returns null if it exits
        // first; isAlive then tells a start from a crash.
        String started = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(standIn.isAlive(), "stand-in did not start: " + started);
        file = Files.write(dir.resolve("job.txt"), CONTENT).toFile();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.destroy();
        // waitFor blocks until the process has really ended after destroy.
        standIn.waitFor();
    }

    private static HttpResponse<byte[]> fetch(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * An empty unquoted CSV value becomes null, so the AMAZON_S3 row expects a null source URL and
     * a length of 0; the COS bucket carries the app id 1250000000 that newBootstrap sets.
     */
    @ParameterizedTest
    @CsvSource({
            "ALI_OSS, goss-oss, jobs/job.txt, 18",
            "TENCENT_COS, goss-cos-1250000000, https://goss-cos-1250000000.cos.ap-guangzhou.myqcloud.com/jobs/job.txt, 18",
            "AMAZON_S3, goss-s3, , 0"})
    void uploadPresignAndDownloadOnEachProvider(ObjectStorageType type, String bucketName, String sourceUrl,
                                                long contentLength) throws Exception {
        UploadRetVO ret = bootstrap.upload(type, bucketName, "jobs/job.txt", file);
        assertTrue(ret.isSuccess(), ret.getErrorMsg());
        assertEquals(sourceUrl, ret.getSourceUrl());
        assertEquals(contentLength, ret.getContentLength());
        assertEquals(type, ret.getStorageType());

        // The presigned link is fetched by a plain HTTP client with no credentials, so a 200 with
        // the exact bytes shows the link alone grants access.
        HttpResponse<byte[]> presigned = fetch(bootstrap.generatePresignedUrl(type, bucketName, "jobs/job.txt", 300));
        assertEquals(200, presigned.statusCode());
        assertArrayEquals(CONTENT, presigned.body());

        // Named after the type, so each parameterized run keeps its own downloaded file.
        Path local = dir.resolve(type + ".txt");
        assertTrue(bootstrap.download(type, bucketName, "jobs/job.txt", local.toString()));
        assertArrayEquals(CONTENT, Files.readAllBytes(local));
    }

    @Test
    void overloadsUseTheDefaultTypeAndBucket() throws Exception {
        bootstrap.setDefaultStorageType(ObjectStorageType.AMAZON_S3);
        assertTrue(bootstrap.upload("default/job.txt", file).isSuccess());
        // After the default-type upload the bucket goss-s3 is expected to hold a CORS
        // configuration that allows GET.
        String cors = new String(fetch("https://goss-s3.s3.us-west-2.amazonaws.com/?cors").body(), StandardCharsets.UTF_8);
        assertTrue(cors.contains("<AllowedMethod>GET</AllowedMethod>"), cors);
        // the upload opens no object of the bucket to anonymous readers
        assertEquals(404, fetch("https://goss-s3.s3.us-west-2.amazonaws.com/?policy").statusCode());

        assertArrayEquals(CONTENT, fetch(bootstrap.generatePresignedUrl("default/job.txt", 300)).body());
        Path local = dir.resolve("default.txt");
        // An empty bucket name is expected to select the configured bucket.
        assertTrue(bootstrap.download("", "default/job.txt", local.toString()));
        assertArrayEquals(CONTENT, Files.readAllBytes(local));
    }

    @ParameterizedTest
    @EnumSource(value = ObjectStorageType.class, names = {"ALI_OSS", "TENCENT_COS", "AMAZON_S3"})
    void downloadOfAMissingKeyFails(ObjectStorageType type) {
        // A missing key must make download return false rather than throw, for every provider.
        assertFalse(bootstrap.download(type, "", "jobs/missing.txt", dir.resolve("missing.txt").toString()));
    }

    @Test
    void driversRefuseBadArguments() {
        IllegalArgumentException missingFile = assertThrows(IllegalArgumentException.class,
                () -> bootstrap.upload(ObjectStorageType.TENCENT_COS, "", "jobs/none.txt", dir.resolve("none.txt").toFile()));
        // Checked by suffix because the message starts with the temp directory's path.
        assertTrue(missingFile.getMessage().endsWith("none.txt]不存在"), missingFile.getMessage());

        // A key of one space counts as empty too.
        assertEquals("key 不能为空", assertThrows(IllegalArgumentException.class,
                () -> bootstrap.upload(ObjectStorageType.ALI_OSS, "", " ", file)).getMessage());
        assertEquals("key 不能为空", assertThrows(IllegalArgumentException.class,
                () -> bootstrap.download(ObjectStorageType.TENCENT_COS, "", "", dir.resolve("blank.txt").toString())).getMessage());
        // An expiry of 60 seconds is refused, while 300 is accepted elsewhere.
        assertEquals("过期时间不能小于60", assertThrows(IllegalArgumentException.class,
                () -> bootstrap.generatePresignedUrl(ObjectStorageType.AMAZON_S3, "", "jobs/job.txt", 60)).getMessage());
    }
}

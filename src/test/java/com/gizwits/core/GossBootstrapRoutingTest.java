/*
 * Checks the three ways GossBootstrap refuses a job it cannot route: the type a new instance
 * starts with, a null default type, and an explicit type whose config was never set.
 */
package com.gizwits.core;

import com.gizwits.core.enums.ObjectStorageType;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What GossBootstrap cannot route.
 */
class GossBootstrapRoutingTest {

    /**
     * JUnit makes a new instance for each test, so setDefaultStorageType(null) below does not
     * carry into other tests.
     */
    private final GossBootstrap bootstrap = new GossBootstrap();

    private final File file = new File("pom.xml");

    @Test
    void noneTypeRefusesEveryJob() {
        // Each job fails in its own way here: upload throws, presigning returns an empty string
        // and download returns false.
        RuntimeException e = assertThrows(RuntimeException.class, () -> bootstrap.upload("k", file));
        assertTrue(e.getMessage().startsWith("对象存储类型无效"), e.getMessage());
        assertEquals("", bootstrap.generatePresignedUrl("k", 300));
        assertFalse(bootstrap.download("", "k", "k"));
    }

    @Test
    void nullTypeIsRefused() {
        // With a null default, unlike the case above, all three jobs throw the same
        // NullPointerException.
        bootstrap.setDefaultStorageType(null);
        assertEquals("对象存储类型不能为空",
                assertThrows(NullPointerException.class, () -> bootstrap.upload("k", file)).getMessage());
        assertEquals("对象存储类型不能为空",
                assertThrows(NullPointerException.class, () -> bootstrap.generatePresignedUrl("k", 300)).getMessage());
        assertEquals("对象存储类型不能为空",
                assertThrows(NullPointerException.class, () -> bootstrap.download("", "k", "k")).getMessage());
    }

    @Test
    void typeWithoutItsConfigIsRefused() {
        // The message names the missing config; one job per provider is enough to check all three
        // messages.
        assertEquals("阿里OSS配置不能为空", assertThrows(NullPointerException.class,
                () -> bootstrap.upload(ObjectStorageType.ALI_OSS, "", "k", file)).getMessage());
        assertEquals("腾讯COS配置不能为空", assertThrows(NullPointerException.class,
                () -> bootstrap.generatePresignedUrl(ObjectStorageType.TENCENT_COS, "", "k", 300)).getMessage());
        assertEquals("S3配置不能为空", assertThrows(NullPointerException.class,
                () -> bootstrap.download(ObjectStorageType.AMAZON_S3, "", "k", "k")).getMessage());
    }
}

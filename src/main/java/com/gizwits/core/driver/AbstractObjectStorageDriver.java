/*
 * Gives drivers a shared check that resolves a local file's absolute path and throws
 * IllegalArgumentException when the file does not exist.
 */
package com.gizwits.core.driver;

import com.google.common.base.Preconditions;

import java.io.File;

public abstract class AbstractObjectStorageDriver {

    protected static String returnAbsolutePathIfFileExisted(File file) {
        String absolutePath = file.getAbsolutePath();
        Preconditions.checkArgument(file.exists(), String.format("本地文件[%s]不存在", absolutePath));
        return absolutePath;
    }
}

/*
 * Carries the outcome of one upload; Lombok generates the accessors, and @Accessors(chain = true)
 * makes each setter return this.
 */
package com.gizwits.core.bean;

import com.gizwits.core.enums.ObjectStorageType;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * <p>
 * 上传结果
 * </p>
 */
@Data
@Accessors(chain = true)
public class UploadRetVO {

    private boolean success;

    private String sourceUrl;

    private long contentLength;

    private ObjectStorageType storageType;

    private String errorMsg;
}

/*
 * Reports total and free bytes for the external storage volume and the data partition. Each call
 * builds a fresh StatFs and multiplies a block count by the block size. externalMemoryAvailable
 * only compares the storage state with MEDIA_MOUNTED, and the external size methods do not call it
 * first.
 */
package com.lenovo.connect2.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes of the phone's storage, in bytes, read from StatFs.
 */
public final class PhoneInfoHelper {
    private PhoneInfoHelper() {
    }

    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getTotalExternalMemorySize() {
        return totalSize(external());
    }

    public static long getAvailableExternalMemorySize() {
        return availableSize(external());
    }

    public static long getTotalInternalMemorySize() {
        return totalSize(new StatFs(Environment.getDataDirectory().getPath()));
    }

    public static long getAvailableInternalMemorySize() {
        return availableSize(new StatFs(Environment.getDataDirectory().getPath()));
    }

    private static StatFs external() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath());
    }

    private static long totalSize(StatFs stat) {
        // Both factors are long, so large volumes do not overflow; for example, 1,000,000 blocks
        // of 4096 bytes give 4,096,000,000 bytes.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    private static long availableSize(StatFs stat) {
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}

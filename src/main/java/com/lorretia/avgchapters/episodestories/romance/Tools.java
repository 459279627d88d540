/*
 * Static helpers for strings, files and bitmaps: an emptiness check that also treats the text
 * "null" as empty, two whole-file readers that differ in how errors surface, a package-name
 * lookup, a channel-based file copy and bitmap compression to a file. PhotoUpload uses save to
 * write the cropped image. The helpers share no state beyond constant tables, so they can be
 * called in any order.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

 public abstract class Tools
{

    private static final String TAG = Tools.class.getSimpleName() + " ";
    public Tools()
    {

    }
    /**
     * Index-to-hex-digit tables in string and char form. For example, index 11 gives "B" and 'B'.
     */
    public static String strTable[] = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * The literal text "null" in any case counts as empty, so "NULL" gives true. A blank " " gives
     * false.
     */
    public static boolean strIsNullOrEmpty(String str) {
        return null == str || "".equals(str) || "null".equalsIgnoreCase(str);
    }



    /**
     * Reads the whole file into memory in 4 KB chunks. A null or missing file gives null, and a
     * read error is printed and also gives null.
     */
    public static byte[] getBytesFromFile(File f) {
        if (f == null || !f.exists()) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(f)) {
            BufferedInputStream inputStream = new BufferedInputStream(stream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024 * 4];
            int n;
            while ((n = inputStream.read(b)) != -1) {
                out.write(b, 0, n);
            }
            out.close();
            inputStream.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Gives the same bytes as getBytesFromFile, except that read and open errors reach the caller.
     * A null or missing file still returns null.
     */
    public static byte[] getBytesFromFile2(File f) throws IOException {
        if (f == null || !f.exists()) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(f)) {
            BufferedInputStream inputStream = new BufferedInputStream(stream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024 * 4];
            int n;
            do
            {
                n = inputStream.read(b);
                if (n == -1)
                    break;
                out.write(b, 0, n);
            }
            while(true);
            out.close();
            inputStream.close();
            return out.toByteArray();
        }
    }

    /**
     * Looks up the PackageInfo for the context's own package and returns its name. It gives null
     * if the lookup throws.
     */
    public static String getPackageName(Context context) {
        String packageName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageName;
    }



    /**
     * 复制文件
     * @param src 源文件
     * @param dest 目标文件
     * @throws IOException
     */
    public static void copyFile(File src, File dest) throws IOException {
        // A missing source, an unopenable destination or a failed transfer reaches the caller;
        // the source is closed either way.
        try (FileInputStream in = new FileInputStream(src)) {
            FileChannel fc = in.getChannel();
            // Opening a FileOutputStream on dest truncates any existing file there before the
            // copy.
            FileOutputStream out = new FileOutputStream(dest);
            FileChannel fc2 = out.getChannel();
            if (fc2 != null) {
                try {
                    // Copies up to the source size, starting at offset 0 of the destination
                    // channel.
                    fc2.transferFrom(fc, 0, fc.size());
                } finally {
                    if (fc != null)
                        fc.close();
                    fc2.close();
                }
            }
        }
    }

    /**
     * 将图片压缩保存到文件
     *
     * @param bitmap
     * @param savePath
     * @param format
     * @param recycle
     * @return
     */
    public static boolean save(Bitmap bitmap, File savePath, Bitmap.CompressFormat format,boolean recycle) {
        if (bitmap == null) {
            return false;
        }
        try {
            boolean result;
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(savePath))) {
                result = bitmap.compress(format, 80, out);
            }
            if (recycle && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}

/*
 * Extracts archives into a directory and builds a one-entry archive from a single file, all
 * through static methods. unzip streams entries with Commons Compress and reports failure by
 * returning false. On failure it deletes the output directory and keeps the archive. upZipFile
 * reads entries through java.util.zip.ZipFile and lets exceptions reach the caller. Both
 * extractors pass each output path through checkInsideDir before writing, so an entry that
 * resolves outside the destination aborts extraction. zipFile writes one entry named after the
 * source file and removes a partly written archive on failure, with closeQuietly as shared
 * cleanup.
 */
package com.obnebex.novoUtils;

import android.util.Log;

import com.obnebex.novods.MainActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class Zip {
    private static final String LOG_TAG = "Zip";

    public Zip() {
    }

    /**
     * Returns true only when every entry was written. On success the source archive is deleted; on
     * any exception the whole location directory is removed through MainActivity and the archive
     * is left in place. Output paths are built as location plus entry name with no separator
     * inserted, e.g. "/sdcard/out/" plus "a/b.txt".
     */
    public static boolean unzip(String zipFile, String location) {
        boolean successful = false;
        File f = new File(location);
        ZipArchiveInputStream zipis = null;

        try {
            
            // The mkdirs result is not checked here; if the directory cannot be made, opening an
            // output file later throws into the catch below.
            if(!f.exists())
                f.mkdirs();


            Log.i(LOG_TAG, "start unzip");

            int size;
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            FileInputStream fis = new FileInputStream(zipFile);
            // Entry names are decoded as cp1252 unless an entry's Unicode extra fields say
            // otherwise. The last argument lets the stream read STORED entries that use a data
            // descriptor.
            zipis = new ZipArchiveInputStream(fis, "cp1252", true, true);
            ArchiveEntry ze = null;

            while((ze = zipis.getNextEntry()) != null)
            {

                String fileName = ze.getName();

                // Throws IOException for a name such as "../x" that resolves outside location,
                // which lands in the catch and wipes the directory.
                checkInsideDir(location, location + fileName);

                if(ze.isDirectory())
                {
                    File f2 = new File(location + fileName);
                    f2.mkdirs();
                    continue;
                }

                String dirz = location + fileName;
                // The parent directory is everything before the last '/', e.g.
                // "/sdcard/out/a/b.txt" gives "/sdcard/out/a", and it is created before the file
                // is opened.
                String dirName = dirz.substring(0, dirz.lastIndexOf("/"));
                File nfile = new File(dirName);
                if(!nfile.exists()) {
                    nfile.mkdirs();
                }


                FileOutputStream fout = new FileOutputStream(location + fileName);
                try {
                    // read returns data only for the current entry and -1 at its end, so this loop
                    // copies exactly one entry.
                    while ((size = zipis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                } finally {
                    fout.close();
                }
            }

            zipis.close();
            Log.i(LOG_TAG, "end unzip");
            successful = true;
        } catch (Exception e) {
            Log.i(LOG_TAG,"unzip exception");
            // zipis is still null if opening the FileInputStream failed; closeQuietly tolerates
            // that.
            closeQuietly(zipis);

            e.printStackTrace();
            MainActivity.instance().deleteRecursive(f);
        }
        if(successful) {
            File r_file = new File(zipFile);
            r_file.delete();
        }
        return successful;
    }

    // 解压缩zip
    @SuppressWarnings("rawtypes")
    public static void upZipFile(File zipFile, String folderPath)
            throws ZipException, IOException {
        // Unlike unzip, folderPath is joined to entry names with File.separator, and failures
        // reach the caller without deleting anything.
        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }


        ZipFile zf = new ZipFile(zipFile);
        try {
        for (Enumeration entries = zf.entries(); entries.hasMoreElements();) {




            ZipEntry entry = ((ZipEntry)entries.nextElement());

            // Directory entries are skipped because each file's parent directories are created on
            // demand below.
            if(entry.isDirectory())
            {
                continue;
            }


            InputStream in = zf.getInputStream(entry);
            OutputStream out = null;
            try {
            String str = folderPath + File.separator + entry.getName();
            str = new String(str.getBytes(), "utf-8");

            // Rejects an escaping entry before any file or directory is created for it.
            checkInsideDir(folderPath, str);

            File desFile = new File(str);
            if (!desFile.exists()) {
                File fileParentDir = desFile.getParentFile();
                if (!fileParentDir.exists()) {
                    fileParentDir.mkdirs();
                }
                desFile.createNewFile();
            }
            out = new FileOutputStream(desFile);
            // A 1 MiB copy buffer; a read that returns 0 or -1 ends the copy.
            byte buffer[] = new byte[1024 * 1024];
            int realLength;
            while ((realLength = in.read(buffer)) > 0) {
                out.write(buffer, 0, realLength);
            }
            in.close();
            out.close();
            } finally {
                // Runs on both the normal and the exception path, so streams opened before a
                // failure mid-copy are still released.
                closeQuietly(in);
                closeQuietly(out);
            }
        }
        } finally {
            // Closes the archive even when an entry fails.
            zf.close();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * is appended to the base before the prefix test, so for base "/data/out" a sibling such as
     * "/data/out2/x" is rejected, while the base itself is accepted.
     */
    private static void checkInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + path);
        }
    }

    // 压缩文件
    public static boolean zipFile(String resFileName, String zipFileName) {
        // Returns true once the single entry is fully written. The entry name is only the file's
        // last path component, e.g. "/sdcard/log.txt" is stored as "log.txt". On failure the
        // output file is deleted only if the ZipOutputStream had been created.
        boolean result = false;
        java.util.zip.ZipOutputStream zos1 = null;
        FileInputStream in = null;

        try {
            File resFile = new File(resFileName);

            FileOutputStream fos1 = new FileOutputStream(zipFileName);
            zos1 = new ZipOutputStream(fos1);
            ZipEntry zipEntry = new ZipEntry(resFile.getName());

            zos1.putNextEntry(zipEntry);
            in = new FileInputStream(resFile);
            int len;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) > 0) {
                zos1.write(buffer, 0, len);
            }

            zos1.closeEntry();
            // Closing the ZipOutputStream writes the archive's central directory and also closes
            // fos1 beneath it.
            zos1.close();
            in.close();
            fos1.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(in);
            if (zos1 != null) {
                closeQuietly(zos1);
                new File(zipFileName).delete();
            }
        }
        return result;
    }
}

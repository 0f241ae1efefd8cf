/*
 * Copies one named asset out of the app's assets into a folder on disk, returning 0 on success or
 * 102, 110 or 111 on failure. The name is first looked up among the top-level asset names. The
 * asset is then streamed in 1024-byte chunks into a ".tmp" file beside the target. Only a
 * completed copy is renamed to the final name, so a failed copy leaves no partial file under that
 * name.
 */
package com.jieli.audio.base;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class JL_Assets {
    private Context mContext = null;
    private AssetManager assetManager;

    public JL_Assets(Context context) {
        this.mContext = context;
    }

    /**
     * Copies a file from the app assets (Context.getAssets()) into the destination folder.
     *
     * @param srcFileName asset file name
     * @param dstFolder   destination folder
     * @return 0 on success, otherwise an error code
     */
    public int copyFileToDest(String srcFileName, String dstFolder) {
        // Without a context there are no assets to read, so the method returns 102.
        if (mContext == null) {
            return 102;
        }

        // Asset查找
        boolean bFindFile = false;
        try {
            assetManager = mContext.getAssets();
            String[] dirList = assetManager.list("");
            // Only the top-level listing is searched, so a name with a folder part such as
            // "a/b.bin" never matches and gives 110. A failure while listing also gives 110.
            for (int i = 0; i < dirList.length; ++i) {
                if (dirList[i].equals(srcFileName)) {
                    bFindFile = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bFindFile) {
            return 110;
        }

        File file = new File(dstFolder);
        if (!file.exists()) {
            // mkdir creates just the last folder, so a missing parent folder also yields 111.
            if (!file.mkdir()) {
                return 111;
            }
        }

        // A leftover temp file is removed first, because the stream below opens in append mode and
        // would otherwise keep its old bytes ahead of the new copy.
        File tempDstFile = new File(dstFolder + "/" + srcFileName + ".tmp");
        if (tempDstFile.exists()) {
            if (!tempDstFile.delete()) {
                return 111;
            }
        }

        // 文件复制
        int result = 0;
        boolean bCopyOK = false;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        byte[] buffer = new byte[1024];
        int readBytes = 0;
        try {
            inputStream = assetManager.open(srcFileName);
            fileOutputStream = new FileOutputStream(tempDstFile, true);

            while (true) {
                readBytes = inputStream.read(buffer);
                if (readBytes > 0) {
                    fileOutputStream.write(buffer, 0, readBytes);
                }
                // read returns -1 at end of stream, so the loop stops once the last positive chunk
                // has been written.
                if (readBytes <= 0) {
                    break;
                }
            }
            bCopyOK = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = 111;
        }

        if (bCopyOK) {
            try {
                // rename
                File dstFile = new File(dstFolder + "/" + srcFileName);
                if (!tempDstFile.renameTo(dstFile)) {
                    result = 111;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != fileOutputStream) {
            try {
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}

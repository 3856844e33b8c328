/*
 * Deletes every regular file directly inside a given log folder, whatever its age, within the
 * block handed to CoroutinesHelper.runThread.
 */
package io.agora.agoracore.rte2.utils

import io.agora.core.common.utils.CoroutinesHelper
import java.io.File

class AgoraLogDeleteUtil {

    companion object {
        fun deleteOldLogByFolder(logFileFolderPath: String?) {
            if (logFileFolderPath == null) {
                return
            }
            CoroutinesHelper.runThread {
                try {
                    val file = File(logFileFolderPath)
                    // listFiles returns null when the path is not a readable directory, and then
                    // nothing is deleted. Subfolders are skipped, and a failed delete is ignored.
                    val listFiles: Array<File>? = file.listFiles()
                    listFiles?.let {
                        for (f in it.iterator()) {
                            if (f.isFile) {
                                f.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}

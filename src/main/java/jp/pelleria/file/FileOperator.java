/*
 * Provides package-private file helpers for FileManager: creating a parent directory, copying
 * streams and files, and deleting recursively.
 */
package jp.pelleria.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;

class FileOperator {

    void makeDir(String target) {
        // Keeps everything before the last "/", which is the parent directory; a target with no
        // "/" gives lastIndexOf -1, and substring then throws.
        File file = new File(target.substring(0, target.lastIndexOf("/")));
        file.mkdirs();
    }

    void copy(File from, File to) throws IOException {
        this.makeDir(to.getAbsolutePath());
        if (FileOperator.isSupportNIO()) {
            // Without REPLACE_EXISTING this throws if the target already exists.
            Files.copy(from.toPath(), to.toPath());
        } else {
            this.copy(new FileInputStream(from), new FileOutputStream(to));
        }
    }

    void copy(InputStream in, FileOutputStream out) throws IOException {
        if (!FileOperator.isSupportNIO()) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; a read of 0 keeps it
            // going.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            return;
        }
        try (ReadableByteChannel src = Channels.newChannel(in)) {
            // Reads from the channel until the stream ends and writes from the start of out;
            // closing src in the try block also closes the stream it wraps.
            out.getChannel().transferFrom(src, 0, Long.MAX_VALUE);
        }
    }

    void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete fails on a non-empty directory, and
        // failed deletes are ignored.
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File child : fileList) {
                this.delete(child);
            }
        }
        file.delete();
    }

    private static boolean isSupportNIO() {
        // Returns a constant true, so both copy methods always take their NIO branches.
        return true;
    }

}

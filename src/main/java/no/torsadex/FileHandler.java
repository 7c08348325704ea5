/*
 * Maps a fixed set of app file names to File objects and reads, overwrites, deletes and lists
 * them. A null directory always resolves to the context's private files dir, so the same FileName
 * can address either the private copy or one inside a GUI directory. Write failures are logged
 * through Debugger, not thrown, while reads still throw IOException to the caller. The Context
 * passed in is kept for the handler's lifetime and is only needed when no directory is given.
 */
package no.torsadex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the app's own files. Without a directory they live in the app's private
 * files dir; otherwise in the given (GUI) directory.
 */
public class FileHandler {

    /**
     * Each constant holds a bare file name; getGuiImages relies on INITDATA and VERSION to skip
     * the non-image files of a GUI directory.
     */
    public enum FileName {
        INITDATA("init.xml"),
        MESSAGELIST("messagelist.json"),
        TLSTIMESTAMP("tlstimestamp.txt"),
        USERDATA("userdata.json"),
        VERSION("version.txt");

        private final String fileName;

        FileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    private File getFile(FileName fileName, File dir) {
        // A given dir wins. For example, (VERSION, /x/gui1) gives /x/gui1/version.txt, while
        // (VERSION, null) gives <filesDir>/version.txt.
        return new File(dir != null ? dir : context.getFilesDir(), fileName.getFileName());
    }

    /**
     * @return the file's stream, or null if the file doesn't exist
     */
    public InputStream readFromFile(FileName fileName, File dir) throws IOException {
        File file = getFile(fileName, dir);
        // A missing file is reported as null rather than FileNotFoundException, so callers must
        // null-check. The caller owns and closes the returned stream.
        if (!file.exists()) {
            return null;
        }
        return new FileInputStream(file);
    }

    /**
     * Replaces the file's content. Errors are logged, not thrown.
     */
    public void writeToFile(FileName fileName, String dirPath, String content) {
        // Unlike readFromFile, this takes a path string; null again means the private files dir.
        File file = getFile(fileName, dirPath != null ? new File(dirPath) : null);
        Writer writer = null;
        try {
            // Passing false for append truncates any existing content. A missing parent directory
            // makes this throw, and the only result is a log entry.
            writer = new OutputStreamWriter(new FileOutputStream(file, false), Global.CHARSET);
            writer.write(content);
        } catch (IOException e) {
            Debugger.e("file", "Couldn't write " + file + ": " + e);
        } finally {
            // close also flushes the writer's buffered characters, so without it the content may
            // never reach the file.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Debugger.e("file", "Couldn't close " + file + ": " + e);
                }
            }
        }
    }

    public void deleteRecursively(File fileOrDir) {
        if (fileOrDir == null) {
            return;
        }
        // listFiles returns null for a plain file or an unreadable directory, so the loop only
        // runs for directories. Children go first because File.delete fails on a non-empty
        // directory.
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // exists is checked so that a path already gone is not logged as a failure.
        if (fileOrDir.exists() && !fileOrDir.delete()) {
            Debugger.e("file", "Couldn't delete " + fileOrDir);
        }
    }

    /**
     * The files of a GUI directory except the init and version files; empty if there are none.
     */
    public List<File> getGuiImages(File guiDir) {
        List<File> images = new ArrayList<>();
        File[] files = guiDir != null ? guiDir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Only regular files at the top level count; subdirectories are neither included
                // nor searched.
                if (file.isFile() && !name.equals(FileName.INITDATA.getFileName()) && !name.equals(FileName.VERSION.getFileName())) {
                    images.add(file);
                }
            }
        }
        return images;
    }
}

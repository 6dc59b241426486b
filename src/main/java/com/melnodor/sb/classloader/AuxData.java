/*
 * Models a non-class archive entry whose bytes come from text, a byte array or a file, behind one
 * stream-producing method. Subclasses supply only getContentStream; writeTo copies that stream
 * into an open one, and writeToDir lays the entry out as a file under a directory by its archive
 * path. Adding an entry to a compilation unit registers it there as aux content.
 */
package com.melnodor.sb.classloader;

import com.melnodor.sb.codegen.CompilationUnit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A non-class entry of a compiled application (manifest, application text, resources): a name,
 * the path of the entry inside the archive, and its content.
 */
public abstract class AuxData implements CompilationUnit.Compilable {

    /**
     * Normalized archive path, set once and used both as the entry name and as the relative file
     * path in writeToDir.
     */
    private final String name;

    protected AuxData(String name) {
        // Archive entries always use forward slashes.
        this.name = name.replace('\\', '/');
    }

    /**
     * @return the path of this entry inside the archive, e.g. META-INF/MANIFEST.MF
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return a new stream over the content; the caller closes it
     */
    public abstract InputStream getContentStream() throws IOException;

    /**
     * Copies the content to the given stream, which is left open.
     */
    public void writeTo(OutputStream out) throws IOException {
        // The content stream is closed here but out is not, so jar writers can keep adding entries
        // after it; read returns -1 at the end, which ends the loop.
        try (InputStream in = getContentStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Writes the content to its path under the given directory, making parent directories.
     */
    public File writeToDir(File dir) throws IOException {
        // The forward-slash path is resolved against dir, so META-INF/MANIFEST.MF lands at
        // dir/META-INF/MANIFEST.MF; an existing file is overwritten.
        File f = new File(dir, name);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            writeTo(out);
        }
        return f;
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compilationUnit) {
        compilationUnit.addAuxContent(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + name;
    }

    /** Content given as text, stored as UTF-8. */
    public static class StringAux extends AuxData {
        private final byte[] bytes;

        public StringAux(String name, String content) {
            super(name);
            // Encoded once here, so every content stream yields the same bytes.
            this.bytes = content.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getContentStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    /** Content given as bytes. */
    public static class ByteAux extends AuxData {
        private final byte[] bytes;

        public ByteAux(String name, byte[] content) {
            super(name);
            // The array is kept, not copied: later changes by the caller show in what is written.
            this.bytes = content;
        }

        @Override
        public InputStream getContentStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    /** Content read from a file when the entry is written. */
    public static class FileAux extends AuxData {
        private final File file;

        public FileAux(String name, File file) {
            super(name);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public InputStream getContentStream() throws IOException {
            // The file is opened anew on each call, so it must exist when the entry is written,
            // not when it is created; otherwise a FileNotFoundException comes out here.
            return new FileInputStream(file);
        }
    }
}

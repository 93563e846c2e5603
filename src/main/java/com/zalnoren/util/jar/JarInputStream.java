package com.zalnoren.util.jar;

import com.zalnoren.mbs.framework.certmanager.CertificateManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

 /**
  * Reads a JAR file from a stream. The manifest is parsed on construction.
  *
  * <p>It is assumed a JAR file contains an optional manifest always
  * first, followed by the files.
  *
  *
  */

public class JarInputStream {
    protected java.util.jar.JarInputStream jis;
    protected java.util.jar.JarEntry currentEntry;
    protected Manifest manifest;

    /**
     * The first size of the lookahead buffer. The buffer grows as far as the manifest lookahead
     * reads, so leading entries larger than this keep the mark.
     */
    private final static int MAXIMUM_MANIFEST_SIZE = 8*1024;

    /**
     * Construct a JarInputStream with an optional manifest file.
     * @param is The input stream to read from.
     * @param mf The manifest to be constructed with entries known.
     * @param cd The CertificateManager object to be set in the manifest.
     * @throws IOException when reading failed
     */

    public JarInputStream(InputStream is, Manifest mf, CertificateManager cd)
    throws IOException {
        // mf must be non-null here. cd is set only after the manifest has been parsed, so it is
        // not available during parsing.
        this(is, mf, true, null, null);
        mf.cd = cd;
    }

    /**
     * Construct a JarInputStream with an optional manifest file.
     * @param is The input stream to read from.
     * @param mf The manifest to be constructed with entries known.
     * @param parsemf whether to parse manifest
     * @param os The output stream passed to the manifest parser.
     * @param f The file passed to the manifest parser.
     * @throws IOException when reading failed
     * @see com.zalnoren.util.jar.Manifest
     */

    public JarInputStream(InputStream is, Manifest mf, boolean parsemf, OutputStream os, File f)
        throws IOException {
        manifest = mf;

        if(parsemf) {
            BufferedInputStream buffer = new BufferedInputStream(is, MAXIMUM_MANIFEST_SIZE);
            // Mark the start so the same bytes can be replayed to the real JAR stream after the
            // lookahead.
            buffer.mark(Integer.MAX_VALUE);
            /* read the manifest ahead, then rewind the buffer for the JAR stream */
            ZipInputStream zis = new ZipInputStream(buffer);
            ZipEntry e = zis.getNextEntry();
            // A "META-INF/" directory entry may come before the manifest, so one such entry is
            // skipped.
            if (e != null && e.getName().equalsIgnoreCase("META-INF/")) {
                e = zis.getNextEntry();
            }
            // Only the first entry, or the second after the directory, is checked, ignoring case.
            // If neither is the manifest, mf is left unparsed.
            if (e != null && "META-INF/MANIFEST.MF".equalsIgnoreCase(e.getName())) {
                // getSize() can be -1 when the local header carries no size, and that value is
                // passed on as is.
                manifest.parseStream(zis, (int)e.getSize(), os, f);
            }
            // zis is not closed, since that would close the shared buffer. Rewinding lets the JDK
            // stream read the archive from the first byte, manifest included.
            buffer.reset();
            jis = new java.util.jar.JarInputStream(buffer);
        } else {
            jis = new java.util.jar.JarInputStream(is);
        }
    }

    public Manifest getManifest() {
        return manifest;
    }

    public ZipEntry getNextEntry() throws IOException {
        // Returns null once there are no more entries, and currentEntry is then null too.
        return currentEntry = jis.getNextJarEntry();
    }
/**
 * Reads from the current JAR entry into an array of bytes.
* If <code>len</code> is not zero, the method blocks until some input
* is available; otherwise, no bytes are read and <code>0</code> is returned.
*
* @param b - the buffer into which the data is read.
* @param off - the start offset in the destination array <code>b</code>
* @param len - the maximum number of bytes read.
* @return the actual number of bytes read, or -1 if the end of the
*            stream is reached.
* @throws IndexOutOfBoundsException If <code>off</code> is negative,
*            or len <code>len</code> is negative, or <code>len</code> is
*            greater than <code>b.length - off</code>
 */
    public int read(byte[] b, int off, int len) throws IOException {
        return jis.read(b, off, len);
    }

    public int read() throws IOException {
        return jis.read();
    }

    public void close() throws IOException {
        if (jis != null)
        jis.close();
    }

    public void closeEntry() throws IOException {
        if (jis != null)
            jis.closeEntry();
    }
}

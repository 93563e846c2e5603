/*
 * Pairs a zip entry from an archive with its manifest attributes and an optional
 * CertificateManager. Name, size, time, CRC and similar accessors pass straight through to the zip
 * entry. The certificate methods cast that entry to java.util.jar.JarEntry, so they need one
 * created by a JAR reader.
 */
package com.zalnoren.util.jar;

import com.zalnoren.mbs.framework.certmanager.CertificateManager;

import java.security.cert.Certificate;
import java.util.Dictionary;
import java.util.zip.ZipEntry;

/**
  * Represents a JarEntry that is a ZipEntry
  *
  */
public class JarEntry {
    ZipEntry  zipEntry;
    Attributes attributes;
    /**
     * May be null, in which case getCerts returns null without touching the certificates.
     */
    CertificateManager cd;

    /**
     * Internal constructor. Do not use this.
     */
    public JarEntry(Attributes atrs, ZipEntry ze, CertificateManager cd) {
        this.attributes = atrs;
        this.zipEntry = ze;
        this.cd = cd;
    }


    /**
     * Get the attribute dictionary.
     *
     * @return the attributes of this entry
     *
     */
   public Dictionary getAttributes() {
    return attributes;
   }

   public String[][] getCerts() {
        // Gets the entry's certificates first and passes them to the manager, which returns one
        // string array per certificate chain.
        return cd == null ? null : cd.getTrustedCertChainsInfo(getCertificates());
   }

   public Certificate[] getCertificates() {
        // Throws ClassCastException if the stored entry is a plain ZipEntry.
        return ((java.util.jar.JarEntry) zipEntry).getCertificates();
    }


    public String getName() {
        return zipEntry.getName();
    }

    public String getComment() {
        return zipEntry.getComment();
    }

    public boolean isDirectory () {
        return zipEntry.isDirectory();
    }

    public long getSize() {
        return zipEntry.getSize();
    }

    public long getCompressedSize() {
        return zipEntry.getCompressedSize();
    }

    public long getTime() {
        return zipEntry.getTime();
    }

    public long getCrc() {
        return zipEntry.getCrc();
    }

    public int getMethod () {
        return zipEntry.getMethod();
    }

    public byte[] getExtra() {
        return zipEntry.getExtra();
    }
}

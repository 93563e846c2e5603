package com.zalnoren.util.impl.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * The aliases of the parser, kept in a file of the bundle's data area.
 */
public class AliasesManager {

    /** The aliases: name to command text */
    private Properties aliases = new Properties();

    /** The file of the aliases, or null when the framework has no file system */
    private File file;

    /**
     * Loads the aliases saved by an earlier run.
     * @param bc the bundle's context
     * @throws IOException if the file can't be read
     */
    public AliasesManager(BundleContext bc) throws IOException {
        file = bc.getDataFile("aliases.properties");
        if (file != null && file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                aliases.load(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * @param name the name of an alias
     * @return the command text of the alias, or null
     */
    public String getAlias(String name) {
        return aliases.getProperty(name);
    }

    /**
     * Defines an alias.
     * @param name the name of the alias
     * @param text the command text of the alias
     */
    public void setAlias(String name, String text) {
        aliases.put(name, text);
    }

    /**
     * Prints each alias with its command text.
     * @param out the stream the list goes to
     */
    public void list(PrintStream out) {
        for (Enumeration e = aliases.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            out.println(name + " = " + aliases.getProperty(name));
        }
    }

    /**
     * Writes the aliases to their file.
     * @throws IOException if the file can't be written
     */
    public void saveAliases() throws IOException {
        if (file != null) {
            OutputStream out = new FileOutputStream(file);
            try {
                aliases.store(out, "Aliases of the parser");
            } finally {
                out.close();
            }
        }
    }
}

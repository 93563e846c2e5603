/*
 * Maps predefined manifest attribute names onto fixed slots of a shared key table, so parsing and
 * lookup reuse one XString per known name. createKey switches on a name's last character and then
 * compares strings by reference, so it only matches interned strings; Attributes.put interns
 * before calling it. Names it does not recognise get a new XString each time. Externalizable
 * reading and writing reuse the inherited manifest parser and writer with a 1024-byte size.
 */
package com.zalnoren.util.jar;

import com.zalnoren.util.io.Externalizable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
  * Specification of some (non-extension) predefined attributes in the Manifest.
  *
  *
  */
public class JarManifest extends Manifest implements Externalizable{
    /**
     * Static, so all JarManifest instances share these 33 slots, one for each position in keys.
     */
    protected static XString[] xstrings = new XString[33];
    /**
     * A name's position here is the index createKey passes to makeKey, for example "Name" at 32.
     * Slots 19 to 31 are null and createKey never uses them.
     */
    protected static String [] keys = {
        "DeploymentPackage-SymbolicName",
        "DeploymentPackage-Version",
        "DeploymentPackage-FixPack",
        "DeploymentPackage-Copyright",
        "DeploymentPackage-ContactAddress",
        "DeploymentPackage-Description",
        "DeploymentPackage-DocURL",
		"DeploymentPackage-Vendor",
		"DeploymentPackage-License",
		"DeploymentPackage-Missing",
        "Resource-Processor",
        "DeploymentPackage-Customizer",
		"Bundle-Version",
		"Bundle-SymbolicName",
        "Created-By",
        "Manifest-Version",
        "Ant-Version",
        "SHA1-Digest",
        "MD5-Digest",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,

         "Name"
    };

    /**
     * Both return the static tables, so every instance hands the same arrays to the inherited
     * code.
     */
    protected XString[] getXStrings() {return xstrings;}
    protected String[]     getKeys() {return keys;}

    /**
      * Checks if the given String argument is a predefined Manifest attribute.
      * If it is, returns an XString representing it. If not returns a 'weak'
      * representation of a manifest key.
      */
    protected XString createKey(final String s) {
        // The last character narrows the search to a few names. An empty string would make
        // charAt(-1) throw StringIndexOutOfBoundsException.
        switch (s.charAt(s.length()-1)) {
        case 'n':// "DeploymentPackage-Version","DeploymentPackage-Description","Bundle-Version","Manifest-Version","Ant-Version"
            // The == test holds only when s is the same interned instance as the literal. For
            // example, an interned "Bundle-Version" ends in 'n' and maps to slot 12.
            if (s == "DeploymentPackage-Version") return makeKey(s, 1, xstrings);
            else if (s == "DeploymentPackage-Description") return makeKey(s, 5, xstrings);
			else if (s == "Bundle-Version") return makeKey(s, 12, xstrings);
            else if (s == "Manifest-Version") return makeKey(s, 15, xstrings);
            else if (s == "Ant-Version")      return makeKey(s, 16, xstrings);
            break;

        // "Name" is also in this group and maps to slot 32, the last entry of keys.
        case 'e':// "DeploymentPackage-SymbolicName", "DeploymentPackage-License", "Bundle-SymbolicName", Name
            if (s == "DeploymentPackage-SymbolicName") return makeKey(s, 0, xstrings);
			else if (s == "DeploymentPackage-License") return makeKey(s, 8, xstrings);
			else if (s == "Bundle-SymbolicName") return makeKey(s, 13, xstrings);
            else if (s == "Name") return makeKey(s, 32, xstrings);
            break;

		case 'L': if (s == "DeploymentPackage-DocURL")
                                              return makeKey(s, 6, xstrings);
                    break;

        case 'y': if (s == "Created-By")      return makeKey(s, 14, xstrings);
                    break;

        case 'r':// "DeploymentPackage-Vendor", "Resource-Processor", "DeploymentPackage-Customizer"
            if (s == "DeploymentPackage-Vendor")
                                              return makeKey(s, 7, xstrings);
		else if (s == "Resource-Processor")        return makeKey(s, 10, xstrings);
        else if (s == "DeploymentPackage-Customizer")
                                              return makeKey(s, 11, xstrings);
            break;
               
       case 'k': if (s == "DeploymentPackage-FixPack")
                                              return makeKey(s, 2, xstrings);
                    break;

        case 's': if (s == "DeploymentPackage-ContactAddress")
                                              return makeKey(s, 4, xstrings);
                    break;

        case 'g': if (s == "DeploymentPackage-Missing")
                                              return makeKey(s, 9, xstrings);
                    break;

        // The two digest names map to slots 17 and 18.
        case 't':// "DeploymentPackage-Copyright", "SHA1-Digest", "MD5-Digest"
            if (s == "DeploymentPackage-Copyright")
                                              return makeKey(s, 3, xstrings);
            else if (s == "SHA1-Digest")      return makeKey(s, 17, xstrings);
            else if (s == "MD5-Digest")       return makeKey(s, 18, xstrings);
            break;
        default:
        }
        // Reached for unknown names such as "Import-Package", which ends in 'e' but matches
        // nothing. It is also reached for a known name that was not interned, because == then
        // fails.
        return new XString(s);
    }

    public JarManifest(int size) {
        super(size);
        processAttributes = true;
        exitAfterNl = 1;
    }

    public void    writeObject(OutputStream oStream) throws Exception{
       // Writes the manifest through a 1024-byte scratch buffer, with no file argument.
       writeFile(new byte[1024], oStream, null);
    }

    public void    readObject(InputStream iStream) throws Exception{
       // The 1024 given here is the size value passed to parseFile.
       parseFile(iStream, 1024);
    }

    // just for testing
    public static void main(String[] args) throws Exception {
       // Parses a manifest from a fixed path and writes it to testbin.mf. It then reads that file
       // into a new instance and prints both, so the two printouts can be compared.
       JarManifest jmf = new JarManifest(20);
       jmf.parseStream(new FileInputStream("D:/develop/testimage/META-INF/MANIFEST.MF"), 500);
       System.out.println(jmf);

       System.out.println(" --- name index key "  + keys);

        FileOutputStream fos = new FileOutputStream("testbin.mf");
        jmf.writeObject(fos);
        fos.close();

        jmf = new JarManifest(20);
        jmf.readObject(new FileInputStream("testbin.mf"));
       System.out.println("\n--------------------\n" + jmf);
    }
}

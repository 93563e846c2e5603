package com.zalnoren.equinox.impl.cert;

import java.util.Hashtable;

/**
 * Maps X.500 AVA keywords to their OIDs and back.
 */
class AVAKeywordMap{
	// utility objects
    private static Hashtable oidMap = new Hashtable ();
    /**
     * Both field initializers come before the static block below, so the maps exist when
     * initKeywords registers into them.
     */
    private static Hashtable keywordMap = new Hashtable ();

    
    private String keyword;
    private String oid;
    /**
     * When false, getKeyword reports the OID rather than this keyword.
     */
    private boolean compliant;
    
    AVAKeywordMap (String keyword, String oid, boolean compliant) {
	this.keyword = keyword; 
	this.oid = oid; 
	this.compliant = compliant; 
	// Each construction registers itself. A later entry with the same OID or keyword replaces the
	// earlier one in that map.
	register (this);
    }


    // private functions

    private static void register (AVAKeywordMap ak) { 
	oidMap.put (ak.oid, ak);
	keywordMap.put (ak.keyword, ak);
    }
    
    private boolean isCompliant () { return compliant; }


    // external functions
    

    /**
     * Returns X.500 OID string that is normally used as a type of a AVA 
     * in a X.500 Distinct Name. If the keyword is registered its OID is
     * returned; a keyword starting with a digit is returned as it is.
     * 
     * @param keyword
     * @return the OID for the keyword
     * @throws IllegalArgumentException 
     *    is thrown when the specified keyword is not valid
     */
    static String getOID (String keyword) 
	throws IllegalArgumentException {

	String oid = null;
	// Lookup ignores surrounding blanks and case, so registered keywords must be uppercase. A null
	// keyword throws NullPointerException.
	keyword = keyword.trim().toUpperCase();
	AVAKeywordMap ak = 
	    (AVAKeywordMap) keywordMap.get (keyword);
	if (ak != null) 
	    oid = ak.oid;
	else {
	    // an unknown keyword is accepted only in numeric OID form

	    boolean number = false;
 	    // An empty or blank keyword is not a number, so it ends in IllegalArgumentException.
 	    if (keyword.length() != 0) {
 		char ch = keyword.charAt(0);
 		number = ch >= '0' && ch <= '9';
 	    }

	    if (number ) oid = keyword;  
	    else throw 
		new IllegalArgumentException 
		    ("Invalid keyword \""+ keyword+"\"");
	}
	return oid;
    }

    
    /**
     * Returns a commonly accepted string representation of an 
     * AVA type (type of key-value pair in a DN). 
     * If there is a known compliant abbreviation for the oid then the 
     * abbreviation is returned, otherwise the numbered oid form
     * is returned.
     * 
     * @param oid 
     * @return the keyword or the oid
     */
    static String getKeyword (String oid )  {
	String kw = null ;
	AVAKeywordMap ak = 
	    (AVAKeywordMap) oidMap.get (oid);
	if ((ak == null) || !ak.isCompliant()) 
	    kw =  oid;
	else 
	    kw = ak.keyword;
	return kw;
    }


    private static void initKeywords (){

	new AVAKeywordMap ("CN", "2.5.4.3", true);
 	new AVAKeywordMap ("C", "2.5.4.6", true);
 	new AVAKeywordMap ("L", "2.5.4.7", true);

	// "S" and "ST" share an OID. "ST" is registered second, so it owns the oidMap entry and
	// getKeyword yields "ST". getOID accepts both.
	new AVAKeywordMap("S", "2.5.4.8", false);
	new AVAKeywordMap("ST", "2.5.4.8", true);

	new AVAKeywordMap("O", "2.5.4.10", true);
	new AVAKeywordMap("OU", "2.5.4.11", true);

	new AVAKeywordMap("T", "2.5.4.12", false);
	new AVAKeywordMap("IP", "1.3.6.1.4.1.42.2.11.2.1", false);
    
    new AVAKeywordMap("STREET", "2.5.4.9", true);
		
	new AVAKeywordMap("DC",
					"0.9.2342.19200300.100.1.25", true);	
	
	// "DNQ" is registered later and owns this OID. Both are non-compliant, so getKeyword returns
	// the OID.
	new AVAKeywordMap ("DNQUALIFIER",
					"2.5.4.46", false);	
	new AVAKeywordMap ("DNQ",
					"2.5.4.46", false);	

	new AVAKeywordMap ("SURNAME",
					"2.5.4.4", false);	

	new AVAKeywordMap ("GIVENNAME",
					"2.5.4.42", false);


	new AVAKeywordMap ("INITIALS",
					"2.5.4.43", false);	

	new AVAKeywordMap ("GENERATION",
					"2.5.4.44", false);	

	new AVAKeywordMap ("EMAILADDRESS",
					"1.2.840.113549.1.9.1", false);
    
    new AVAKeywordMap ("UID",
			       "0.9.2342.19200300.100.1.1", true);	

	new AVAKeywordMap ("SERIALNUMBER",
					"2.5.4.5", false);	
    
    }


    static {
		initKeywords ();
    }
}

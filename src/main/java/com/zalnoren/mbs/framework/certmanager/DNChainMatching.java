package com.zalnoren.mbs.framework.certmanager;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

public final class DNChainMatching{
	/**
	 * These characters must be escaped or quoted in a value outside quotes.
	 */
	private static final String specialChars2253 = ",+\"\\<>;"; //$NON-NLS-1$
	/**
	 * Only upper-case digits are listed, and input is upper-cased before lookup, so both cases are
	 * accepted.
	 */
	private static final String hexDigits = "0123456789ABCDEF"; //$NON-NLS-1$

	/**
	 * Returns true if an application DN chain matches a dnPattern.
	 * This method is used both for permission checking and filtering.
	 * 
	 * @param dnChain the Vector which contains the application DN chain.
	 * @param dnPattern the dn pattern against which to match the given DN chain.
	 * @return true if the given DN array matches the given pattern, false if it does not match.
	 */
	public static boolean match(Vector dnChain, String dnPattern) {
		Vector dnPatterns;
    	try {
    		dnPatterns = getCanonicalDNChain(dnPattern);
    	} catch (IllegalArgumentException e) {
    		// A malformed pattern reaches the caller as IllegalArgumentException. Only other
    		// failures become a plain non-match.
    		throw e;
		} catch (Throwable t) {
			// something went wrong => do not match.
			return false;
		}
    	try {
			return dnChainMatch(dnChain, 0, dnPatterns, 0, false, false, -1, -1, -1, -1);
		} catch (Throwable t) {
			// something went wrong => do not match.
			return false;
		}
    }
	
	/**
	 * Returns true if at least one of the application DN chains matches a dnPattern.
	 * This method is used both for permission checking and filtering.
	 * 
	 * @param dnChains array of Vectors, each of which specify an application DN chain.
	 * @param dnPattern the dn pattern against which to match each of the DN chains.
	 * @return true if at least one of the given DN chains matches the given pattern,
	 * 	false if it does not match.
	 */
	public static boolean matchDNChainToString(Vector[] dnChains, String dnPattern) {
    	if (dnChains != null) {
			for (int i = 0; i < dnChains.length; i++) {
				if (match(dnChains[i], dnPattern)) {
					return true;
				}
			}
    	}
		// When no chain matches, the pattern is also tried against an empty chain. So a pattern
		// such as "*" or "-" alone returns true even when dnChains is null or empty.
		return match(null, dnPattern);
	}
	
	/**
	 * Check if at least one of the application DN chains matches a given dn chain pattern.
	 * This method is used both for permission checking and filtering.
	 * 
	 * @param dnChains the application dn chains, each represented by a Vector of Strings.
	 * @param dnChainPattern the pattern, a Vector containing Strings and
	 * Vectors of Strings. The Strings are used to look for '*' and '-' wildcards,
	 * and the Vectors of Strings are used to specify a DN via an array
	 * of RDNs.
	 * @return true if the pattern matches at least one of the given DN chains, false if it does not.
	 */
	public static boolean matchDNChain(Vector[] dnChains, Vector dnChainPattern) {
		if (dnChains != null) {
			for (int i = 0; i < dnChains.length; i++) {
				try {
					if (dnChainMatch(dnChains[i], 0, dnChainPattern, 0, false, false, -1, -1, -1, -1)) {
						return true;
					}
				} catch (Throwable t) {
				}
			}
			// Unlike matchDNChainToString, a non-null array with no matching chain is never tried
			// as an empty chain.
			return false;
    	}
		// A null array is matched as an empty chain. Exceptions are not caught here, unlike in the
		// loop above.
		return dnChainMatch(null, 0, dnChainPattern, 0, false, false, -1, -1, -1, -1); 
	}
	
	/**
	 * Creates a String array that contains the DN chain 
	 * representation of the DNs in the provided array. Each element
	 * in the array is a string element with ';' separators between
	 * the component elements. It is assumed that the elements DN elements in the
	 * certsArray array are valid DN strings.
	 *
	 * @param certsArray The array of DN arrays.
	 * @return The new array of string elements. The lengths of the two arrays are the same.
	 */
	public static String[] formatDNChains(String[][] certsArray) {
		if (certsArray == null) return null;
		int certsNumber = certsArray.length;
		String[] result = new String[certsNumber];
		for (int i = 0; i < certsNumber; i++) {
			String[] dnChain = certsArray[i];
			StringBuffer nextChain = new StringBuffer();
			// Entries are joined with ';' and nothing follows the last one. For example,
			// {{"a","b"},{"c"}} gives {"a;b","c"}, and an empty inner array gives "".
			for (int k = 0; k < dnChain.length;) {
				nextChain.append(dnChain[k]);
				if (++k < dnChain.length) {
					nextChain.append(';');
				}
			}
			result[i] = nextChain.toString();
		}
		return result;
	}
	
    /**
     * This flag is static, so it changes DN matching for every caller at once. When true, each RDN
     * may match any pattern that is still unused.
     */
    static boolean ignoreDNOrder = false;

	/**
	 * Returns true if an application DN matches a pattern.
	 * This method is used both for permission checking and filtering.
	 * 
	 * @param parentDNs the Vector which contains the application DN.
	 * @param dnPatterns the dn pattern against which the given DN has to be matched.
	 */
	private static boolean dnmatch(Vector parentDNs, Vector dnPatterns){
		int patStart = 0;
		int patLen = dnPatterns.size();
		int dnLen = parentDNs.size();
		
		if (patLen == 0)
			return false;
		
		boolean asterix = false;
		//setup initials
		//dnPatterns should not be null - consider adding exception
		if (dnPatterns.elementAt(0).equals("*")){ //$NON-NLS-1$
			patStart = 1;
			asterix = true;					//greedy asterix
		    // With a leading "*", the DN must have at least as many RDNs as the patterns that
		    // follow it.
		    if (dnLen < patLen-1)
				return false;
		} else {
			// Without a leading "*", the DN and the pattern need the same number of RDNs.
			if (dnLen != patLen)
				// if asterix wasn't designated first,
				// we can't allow different pattern, RDN length
				return false;
		}
		int[] matchedPats = null;
		int matchedCount = 0;
		if(ignoreDNOrder)
			matchedPats = new int[patLen];
		
		for (int i=0; i<dnLen; i++){
			Object rdnObject;
			// A "*" element in the application DN is skipped and consumes no pattern.
			if(!"*".equals(rdnObject = parentDNs.elementAt(i))) { //$NON-NLS-1$
				Vector RDNs = (Vector)rdnObject;
				if(ignoreDNOrder) {
				//First the RDN has to be matched against each of the 
				//patterns in dnPatterns
					boolean matched = false;
					for(int j = patStart; j < patLen; j++){
						// If the pattern have already been matched we should move to the
						//next one
						boolean cont = false;
						for(int k = 0; k < matchedCount; k++){
							if(matchedPats[k] == j){
								cont = true;
								break;
							}
						}
						if(cont)
							continue;
						Vector onePattern = (Vector)dnPatterns.elementAt(j);
						if(rdnmatch(RDNs, onePattern)){
							//we must set the index of the matched pattern to the first
							//unset element in matchedPattens
							matchedPats[matchedCount] = j;
							matchedCount++;
							matched = true;
							break;
						}
					}
					// An unmatched RDN is allowed only after a leading "*", and only while enough
					// RDNs remain to cover the patterns still unused.
					if(!matched)//no pattern matched the RDN
						if(!asterix || dnLen - i < patLen - matchedCount)
							return false;
				} else {
					Vector onePattern = (Vector)dnPatterns.elementAt(patStart);
					if (rdnmatch(RDNs, onePattern)){
						patStart++;
					} else {
						//the end of the pattern is reached and there 
						//is not an asterisk before it - the patterns differ
						if (!asterix)
							return false;
						//try to start matching from the beginning
						patStart = 1;
						// if there are no enough RDNs exception 
				 		if (dnLen - i < patLen)
				 			return false;
					}
				}
			}
		}
		return true;
	}// dnmatch
	
 // rdnmatch addition
 // starts rdnmatch(int, Vector, Vector) at position 0 with a copy of the patterns,
 // since matched patterns are removed from the set
 private final static boolean rdnmatch(Vector rdnSet, Vector patSet) {
  // The pattern set is cloned because the recursive matcher removes each pattern it consumes, and
  // the caller's vector is reused for the next DN in the chain.
  return rdnmatch(0, rdnSet, (Vector) patSet.clone());
 }

// rdnmatch addition
 // this method try to match set of RDNs against set of patterns
 // One RDN may match only one pattern- but not the other way around - so this
 // recursive method is bound to work
 private final static boolean rdnmatch(int rdnSetStart, Vector rdnSet, Vector patSet) {
	  // Both sets must be the same size: each RDN consumes exactly one pattern. RDNs are taken
	  // from the last one back to the first, since current is read at index size - rdnSetStart -
	  // 1.
	  int size = rdnSet.size() - rdnSetStart;
	  // There is be a unique mathing between rdn's and patterns if
	  // there rdnSetStart the number of elemends in both arrays is the same.
	  // The position of the element in the array is not considered
	 if(size != patSet.size()){
	  return false;
	 }
	  // no rdn-s, nothing to check
	 if(size == 0){
		 return true;
	 }
	
	// take the last element in rdnset (we will mach it against patterns)
	size--;
	String current = (String)rdnSet.elementAt(size);
	// start to search for mathing - prefer "lizeral" (no star) matching 	
	for(int i = size ; i >= 0; i--){
		//if the pattrn matches the rdn, then we take next rdn	
			if(rdnmatchSingle(current, (String) patSet.elementAt(i), false)){
			  // if matching is OK delete the pattern and go forward
			  patSet.removeElementAt(i);
			  return rdnmatch(rdnSetStart + 1, rdnSet, patSet);
			}
		}
		// Matching is not possible for the last rdn. Let's try if the
		// rdns fragmented in the end
	    // fragmented rdn exists, if the number of rdn's is greater than the number of
	    // patterns, since every rdn can match only one pattern- and not the other way around
	    // in other words if the number of rdn's is shorter or equal to the number of patterns
	    // matching between rdns and patterns is 1:1- and hence fragmentation is not needed
	if(size> patSet.size()-1){
		size = patSet.size()-1;
	}
	// search for mathing - prefer "lizeral" (no star) matching 
		 for(int i = size ; i >= 0; i--){
			if(rdnmatchSingle(current, (String)patSet.elementAt(i), true)){
					  // if matching is OK delete the pattern and go forward
					  patSet.removeElementAt(i);
					  return rdnmatch(rdnSetStart + 1, rdnSet, patSet);
				  }
		   }
		 // matching is not possible in both modes => stop searching and return no matching	
		 return false;
		}// rdnmatch
 
  // When a pattern is compared to the DN RDN-s the pattern may be cut from the beginning - we use reference index 
  // to see what to match agains
 private static final boolean rdnmatchSingle(String rdn, String pat, boolean star){
	  int rdnEnd = rdn.indexOf('=');
	  int patEnd = pat.indexOf('=');
	  // Attribute types must match and '=' must sit at the same index in both strings.
	  if(rdnEnd != patEnd || !rdn.regionMatches(0, pat, 0, rdnEnd) ){ // attribute type must match and start at beginning
		   return false;
	  }
	  int len= pat.length() - patEnd;
	  // we may have two modes of matching
	  // if now cutting mode means that we do exact match (remove beginning- no wildcard handling) and only beginning may be removed
	  // if in cutting mode means that we ignore asterix and hash at the end of the pattern
	  if(star == false && !rdn.regionMatches(rdnEnd, pat, patEnd, len)){
		  return false;
	  }
	  if(star == true 
		&& !rdn.regionMatches(rdnEnd, pat, patEnd, len)
		&& !(star && pat.regionMatches(patEnd, "=*", 0, len)) //$NON-NLS-1$
		&& !(star && pat.regionMatches(patEnd, "=#16012a", 0, len)) //$NON-NLS-1$
	  		){ 
		   return false;
	  } 
	  return true;
 }
	
	
	/**
	  * Main recursive function.
	  */
    private static boolean dnChainMatch(Vector dnChain,
    	int dnChainIndex,
    	Vector dnChainPattern,
    	int dnChainPatternIndex,
    	boolean asterix,
    	boolean minus,
		int lastDNUnusedAst,        //last asterix that left dnChain
		int lastPatUnusedAst,
		int lastDNMinus,
		int lastPatternMinus) throws IllegalArgumentException {

    	int dnChainSize = dnChain == null? 0 : dnChain.size();
    	// The pattern is used up. It matches if the chain is used up too, if a trailing "-"
    	// absorbs any number of remaining DNs, or if a trailing "*" absorbs at most one.
    	if (dnChainPatternIndex == dnChainPattern.size()) {
    		if (dnChainSize == dnChainIndex) {
    			return true;
    		}
    		if (minus) {
    			return true;
    		}
    		if (asterix) {
    			if ((dnChainSize - dnChainIndex) <= 1) {
    				return true;
    			}
    			// More than one DN is left after a "*", so retry with that "*" absorbing one more
    			// DN.
    			if (lastDNUnusedAst != -1) {
    				return dnChainMatch(dnChain, ++lastDNUnusedAst, dnChainPattern, lastPatUnusedAst + 1, false, false, -1, -1, lastDNMinus, lastPatternMinus);
    			}
    			return false;
    		}
    		// Fall back to the last "-" and let it absorb one more DN.
    		if (lastDNMinus != -1) {
    			return dnChainMatch(dnChain, lastDNMinus + 1, dnChainPattern, lastPatternMinus + 1, false, true, -1, -1, lastDNMinus + 1, lastPatternMinus);
    		}
    		if (lastDNUnusedAst != -1) {
    			return dnChainMatch(dnChain, ++lastDNUnusedAst, dnChainPattern, lastPatUnusedAst + 1, true, false, -1, -1, -1, -1);
    		}
    		return false;
    	}

    	Object dnPattern = dnChainPattern.elementAt(dnChainPatternIndex);
    	if (dnPattern instanceof String) {
    		if (dnPattern.equals("*")) { //$NON-NLS-1$
    			if (asterix) {
    				boolean res = dnChainMatch(dnChain, dnChainIndex, dnChainPattern, dnChainPatternIndex + 1, true,
    					minus, dnChainIndex, dnChainPatternIndex,
    					lastDNMinus, lastPatternMinus);
    				if (res) {
    					return true;
    				}
     				if (lastDNUnusedAst == -1) {
    					return false;
    				}
    				return dnChainMatch(dnChain, ++lastDNUnusedAst, dnChainPattern, lastPatUnusedAst + 1, true, minus, -1, -1, lastDNMinus, lastPatternMinus);
    			}
    			// A "*" right after a "-" adds nothing, because the "-" already absorbs any number
    			// of DNs.
    			if (!minus) {
    				asterix = !minus;
    				lastPatUnusedAst = dnChainPatternIndex;
    				lastDNUnusedAst = dnChainIndex;
    			}
    		} else if (dnPattern.equals("-")) { //$NON-NLS-1$
    			// A "-" drops any pending "*" backtrack point, so a later failure falls back to
    			// this "-" instead.
    			minus = true;
    			asterix = false;
    			lastPatternMinus = dnChainPatternIndex;
				lastDNMinus = dnChainIndex;
     			lastPatUnusedAst = -1;
				lastDNUnusedAst = -1;
    		} else {
				throw new IllegalArgumentException(NLS.fmt(Messages.EXPECTED_WILDCARD_MINUS_DN_PATTERN, dnPattern));
			}
    		return dnChainMatch(dnChain, dnChainIndex,
    				dnChainPattern, dnChainPatternIndex + 1, asterix, minus,
    				lastDNUnusedAst, lastPatUnusedAst,
 					lastDNMinus, lastPatternMinus);
    	} else if (dnPattern instanceof Vector) {
    		if (dnChainSize == dnChainIndex) {
    			return  false;
    		}
    		// Chain elements are cast to Vector, so the chain must already hold DNs in the
    		// RDN-vector form. A String element throws ClassCastException, which match turns into
    		// false.
    		if (dnmatch((Vector)dnChain.elementAt(dnChainIndex), (Vector)dnPattern)) {
    			// Keep the earlier backtrack point, because the retry below must resume after the
    			// "*" that was pending before this DN matched.
    			int _lastDNUnusedAst = lastDNUnusedAst;
    			int _lastPatUnusedAst = lastPatUnusedAst;
				if (asterix) {
    				lastDNUnusedAst = dnChainIndex;
    				lastPatUnusedAst = dnChainPatternIndex;
    			}
				minus = false;
    			boolean res = dnChainMatch(dnChain, dnChainIndex + 1, dnChainPattern, dnChainPatternIndex + 1, false, minus, -1, -1, lastDNMinus, lastPatternMinus);
    			if (res) {
    				return true;
    			}
				if (_lastDNUnusedAst == -1) {
					return false;
				}
				return dnChainMatch(dnChain, _lastDNUnusedAst + 1, dnChainPattern, _lastPatUnusedAst + 1, false, minus, -1, -1, lastDNMinus, lastPatternMinus);
			}
    		// On a mismatch, a pending "-" skips this DN and keeps the same pattern element. A
    		// pending "*" skips exactly one DN. Otherwise fall back to the last "-" or "*", or
    		// fail.
    		return minus ? dnChainMatch(dnChain, dnChainIndex + 1, dnChainPattern, dnChainPatternIndex, false, true, -1, -1, lastDNMinus, lastPatternMinus):
    				(asterix ? dnChainMatch(dnChain, dnChainIndex + 1, dnChainPattern, dnChainPatternIndex, false, false, lastDNUnusedAst, lastPatUnusedAst, lastDNMinus, lastPatternMinus):
    				 (lastPatternMinus != -1 ? dnChainMatch(dnChain, lastDNMinus + 1, dnChainPattern, lastPatternMinus + 1, false, true, -1, -1, lastDNMinus + 1, lastPatternMinus): 
    			     (lastDNUnusedAst != -1 ? dnChainMatch(dnChain, lastDNUnusedAst + 1, dnChainPattern, lastPatUnusedAst, false, false, -1, -1, -1, -1)
    		    		     	:false)));
    	}
		throw new IllegalArgumentException(Messages.EXPECTED_STRING_VECTOR_DN_PATTERN);
    }

	/***
     * Method that returns a canonical form of the DN pattern.
     * 
     * @param dnChain The pattern to convert in canonical form.
     * @return The canonical form of the pattern.
     * @exception IllegalArgumentException If the pattern and some subparts of it are illegal.
     */
	public static Vector getCanonicalDNChain(String dnChain) throws IllegalArgumentException {
    	Vector dnSet = new Vector();
    	int startIndex = 0;
    	int dnChainLen = dnChain.length();
		startIndex = skipSpaces(dnChain, startIndex, dnChainLen);
    	while (startIndex < dnChainLen) {
			int endIndex = startIndex;
			boolean inQuotes = false;
			// search for the end of the DN: an unquoted ';' or the end of the chain
			for (;;) {
				if (endIndex < dnChainLen) {
					char c = dnChain.charAt(endIndex);
					switch (c) {
					case ';':
						if (!inQuotes) {
							break;
						}
						endIndex++;
						continue;
					case '\\':
						endIndex++; // ignore next character
						endIndex++;
						continue;
					case '"':
						inQuotes = !inQuotes;
						endIndex++;
						continue;
					default:
						endIndex++;
						continue;
					}
				}
				// The index runs past the end only after a trailing backslash. A quote that is
				// still open is rejected as well.
				if (endIndex > dnChainLen || inQuotes) {
					throw new IllegalArgumentException(Messages.UNTERMINATED_ESCAPE);
				}
				// Each DN is trimmed. For example, "cn=a;-;*,o=b" gives "cn=a", "-" and "*,o=b".
				dnSet.addElement(dnChain.substring(startIndex, endIndex).trim());
				startIndex = endIndex + 1;
				startIndex = skipSpaces(dnChain, startIndex, dnChainLen);
				break;
			}
		}
    	for (int i = 0; i < dnSet.size(); i++) {
    		String dn = (String) dnSet.elementAt(i);
    		// An empty DN, as from ";;" or a leading ';', is rejected.
    		if (dn.length() == 0) {
    			throw new IllegalArgumentException(Messages.INVALID_PREFIX);
    		}
    		if (dn.equals("*") || dn.equals("-")) continue; //$NON-NLS-1$ //$NON-NLS-2$
    		Vector canonicalEntry = new Vector();
    		if ('*' == dn.charAt(0)) {
    			// A leading '*' must be followed directly by ','. "*" alone was already kept as a
    			// chain wildcard.
    			if (',' != dn.charAt(1)) {
        			throw new IllegalArgumentException(Messages.INVALID_WILDCARD_PREFIX);
        		}
    			canonicalEntry.addElement("*"); //$NON-NLS-1$
    			dn = getRFC2253CanonicalName(dn.substring(2));
    		} else {
    			dn = getRFC2253CanonicalName(dn);
    		}
    		getRDNArray(dn, canonicalEntry);
    		// Add the DN in its canonical form.
    		dnSet.setElementAt(canonicalEntry, i);
    	}
    	// Input that is empty or only spaces yields no DNs and is rejected.
    	if (dnSet.size() == 0) {
    		throw new IllegalArgumentException(Messages.EMPTY_DN_CHAIN);
    	}
    	return dnSet;
  }
    

  /**
   * This does the same as getCanonicalDNChain for a chain that is already split. Each non-wildcard
   * entry of the caller's array is replaced in place by its canonical name.
   */
  public static Vector getCanonicalDNchain(String[] dnChain) throws IllegalArgumentException {
    	if (dnChain.length == 0) {
    		throw new IllegalArgumentException(Messages.EMPTY_DN_CHAIN);
    	}
    	Vector dnSet = new Vector(dnChain.length);
    	for (int i = 0; i < dnChain.length; i++) {
    		if (dnChain[i].length() == 0) {
    			throw new IllegalArgumentException(Messages.INVALID_PREFIX);
    		}
    		if (dnChain[i].equals("*") || dnChain[i].equals("-")) { //$NON-NLS-1$ //$NON-NLS-2$
        		dnSet.addElement(dnChain[i]);
        		continue;
        	}
    		Vector canonicalEntry = new Vector();
    		if ('*' == dnChain[i].charAt(0)) {
    			if (',' != dnChain[i].charAt(1)) {
        			throw new IllegalArgumentException(Messages.INVALID_WILDCARD_PREFIX);
        		}
    			canonicalEntry.addElement("*"); //$NON-NLS-1$
    			dnChain[i] = getRFC2253CanonicalName(dnChain[i].substring(2));
    		} else {
    			dnChain[i] = getRFC2253CanonicalName(dnChain[i]);
    		}
    		getRDNArray(dnChain[i], canonicalEntry);
    		dnSet.addElement(canonicalEntry);
    	}
    	return dnSet;
  }

  /**
   * Only ' ' is skipped, not other whitespace.
   */
  private static int skipSpaces(String dnChain, int startIndex, int len) {
    	for(; startIndex < len; startIndex++) {
    		if(dnChain.charAt(startIndex) != ' ') {
    			return startIndex;
    		}
    	}
    	return startIndex;
  }
  
  /**
   * Splits a canonical DN into its RDNs and appends each RDN to rdnArray
   * as a Vector of its name=value strings.
   */
  private static void getRDNArray(String dn, Vector rdnArray) throws IllegalArgumentException {
    	int dnLen = dn.length();
    	Vector nameValues = new Vector();
    	for (int startIndex = 0, endIndex = 0; startIndex < dnLen; startIndex = endIndex + 1) {
    		char c = 0;
    		for (endIndex = startIndex; endIndex < dnLen; endIndex++) {
    			c = dn.charAt(endIndex);
    			if (c == ',' || c == '+') {
    				break;
    			} else if (c == '\\') {
    				endIndex++;
    			}
    		}
    		if (endIndex > dnLen) {
    			throw new IllegalArgumentException(NLS.fmt(Messages.UNTERMINATED_ESCAPE_1, dn));
    		}
    		nameValues.addElement(dn.substring(startIndex, endIndex));
    		if (c != '+') {
    			rdnArray.addElement(nameValues);
    			if (endIndex != dnLen) {
    				nameValues = new Vector();
    			} else {
    				nameValues = null;
    			}
    		}
    	}
    	// A vector still open here means the DN was empty or ended with ',' or '+'.
    	if (nameValues != null) {
    		throw new IllegalArgumentException(NLS.fmt(Messages.IMPROPERLY_TERMINATED_DN, dn));
    	}
  }

  /**
   * Returns a lower-case canonical RFC 2253 form of the DN. The string must be
   * in RFC 2253. Special characters in the values are escaped via '\'.
   * @param dnString the DN string
   * @return String The canonical RFC 2253 form of the DN, or null if dnString is empty.
   */
  private static String getRFC2253CanonicalName(String dnString) {
    	StringBuffer canonicalName = new StringBuffer();
    	String rdnString;
    	String str;

    	if(dnString.length() == 0)
    		return null;
    	
    	int searchOffset = 0;
    	int rdnEnd = findChar(dnString, 0, ',');

    	while(rdnEnd < dnString.length()){
    		rdnString = dnString.substring(searchOffset, rdnEnd);  
    		str = getRDNRFC2253String(rdnString);
    		canonicalName.append(str);
    		canonicalName.append(',');

    		searchOffset = rdnEnd + 1;
    		rdnEnd = findChar(dnString, searchOffset, ',');
    	}

    	rdnString = dnString.substring(searchOffset);
    	
    	str = getRDNRFC2253String(rdnString);
    	canonicalName.append(str);
    	
    	return canonicalName.toString();
    	} // getRFC2253CanonicalName
    
	/**
	 * AVAs are sorted by their canonical strings, so "sn=b+cn=a" and "cn=a+sn=b" give the same
	 * result.
	 */
	private static String getRDNRFC2253String(String rdnString) throws IllegalArgumentException {
    	StringBuffer relname = new StringBuffer();
    	Object[][] assertion;

    	assertion = getAssertion(rdnString);

    	sort(assertion, 0, assertion.length-1);
    	
    	for(int i = 0; i < assertion.length; i++){
    		if(i > 0){
    			relname.append('+');
    		}
    		relname.append(getAVARFC2253CanonicalString(assertion[i]));
    	}
    
    	return relname.toString();
    }
    
    private static String getAVARFC2253CanonicalString(Object[] ava) {
    	String oid = (String) ava[0];
    	DerValue value = (DerValue) ava[1];
		StringBuffer typeAndValue = new StringBuffer(100);
    	typeAndValue.append(AVAKeywordMap.getKeyword(oid));
    	typeAndValue.append('=');
    	// A type that starts with a digit (an OID with no keyword), or a value that is not a
    	// string, is written as '#' plus the hex of its DER bytes. For example, the byte 0x1B
    	// gives "1b".
    	if((typeAndValue.charAt(0) >= '0' && typeAndValue.charAt(0) <= '9') || !value.isDerString()) {
    		byte[] data = value.toByteArray();
    		typeAndValue.append('#');
    		for (int j = 0; j < data.length; j++) {
    			byte b = data[j];
    			typeAndValue.append(Character.forDigit(0xF & (b>>>4), 16));
    			typeAndValue.append(Character.forDigit(0xF & b, 16));
    		}
    	} else {
    		String valStr = null;

    		try {
    			byte[] retVal = value.getDataBytes();
    			valStr = new String(retVal, "UTF8"); //$NON-NLS-1$
    		} catch (IOException ie) {
    			throw new IllegalArgumentException(NLS.fmt(Messages.DER_VALUE_CONVERSATION, value));
    		}

    		// leading and trailing whitespace is dropped, embedded whitespace
    		// runs are collapsed and special characters are escaped

    		String escapees = ",=+<>;\"\\";
    		char[] chars = valStr.toCharArray();
    		StringBuffer buf = new StringBuffer(2 * valStr.length());

    		// A value starting with '#' is escaped so that it is not read back as the hex form.
    		if (chars.length > 0 && chars[0] == '#') {
    			buf.append('\\');
    		}		

    		int lead, trail;

    		for (lead = 0; lead < chars.length; lead++) {
    			if (!Character.isWhitespace(chars[lead]))
    				break;
    		}

    		for (trail = chars.length - 1; trail >= 0; trail--) {
    			if (!Character.isWhitespace(chars[trail]))
    				break;
    		}

    		boolean previousWhite = false;

    		// Leading and trailing whitespace are dropped, and each inner run keeps only its first
    		// character. For example, "  a   b " gives "a b".
    		for (int i = lead; i <= trail; i++) {
    			char c = chars[i];
    			if (!Character.isWhitespace(c)) {
    				previousWhite = false;
    				if (escapees.indexOf(c) >= 0)
    					buf.append('\\');
    				buf.append(c);
    			} else {
    				if (!previousWhite) {
    					previousWhite = true;
    					buf.append(c);
    				}
    			}
    		}

    		typeAndValue.append(buf.toString());
    	}

    	String canon = typeAndValue.toString();
    	// The whole string is lower-cased, so types, values and hex digits all compare without
    	// regard to case.
    	canon = canon.toLowerCase();
    	return canon;
    	}  //  getAVARFC2253CanonicalString
    
    private static Object[][] getAssertion(String name) throws IllegalArgumentException {
    	String avaString; 
    	int nextPlus;

    	int searchOffset = 0;
    	Vector avaVec = new Vector(3);	
    	
    	for(nextPlus = findChar(name, searchOffset, '+'); nextPlus < name.length();
    	nextPlus = findChar(name, searchOffset, '+')){
    		avaString = name.substring(searchOffset, nextPlus);
    		// empty AVAs are not accepted
    		if (avaString.length() ==0) {
    			throw new IllegalArgumentException(NLS.fmt(Messages.EMPTY_AVA_RDN, name));
    		}
    		try {
				Object[] ava = getAVA(new StringReader(avaString));
				avaVec.addElement(ava);
			} catch (IOException e) {
				throw new IllegalArgumentException(NLS.fmt(Messages.NOT_CORRECT_AVA_VALUE, avaString));
			}
    		searchOffset = nextPlus + 1;
    	}
    	avaString = name.substring(searchOffset);
		if (avaString.length() == 0) {
			throw new IllegalArgumentException(NLS.fmt(Messages.EMPTY_AVA_RDN, name));
		}
		try {
			Object[] ava = getAVA(new StringReader(avaString));
			avaVec.addElement(ava);
		} catch (IOException e) {
			throw new IllegalArgumentException(NLS.fmt(Messages.NOT_CORRECT_AVA_VALUE, avaString));
		}
		Object[][] assertion = new Object[avaVec.size()][];
		avaVec.copyInto(assertion);
		return assertion;
	}
    
    /**
     * Returns the index of the first unquoted, unescaped ch, or name.length() if there is none.
     */
    private static int findChar(String name, int searchOffset, char ch) {
    	boolean inQuotes = false;
    	int nameLen = name.length();
    	for (; searchOffset < nameLen; searchOffset++) {
    		char c = name.charAt(searchOffset);
    		if (c == '"') {
    			inQuotes = !inQuotes;
    			continue;
    		}
    		if (c == '\\') {
    			searchOffset++;
    			continue;
    		}
    		if (c == ch && !inQuotes)
    			break;
    	}
    	// A backslash as the last character steps the index past the end.
    	if (searchOffset > nameLen) {
    		throw new IllegalArgumentException(Messages.UNTERMINATED_ESCAPE);
    	}
    	return searchOffset; // or the end 
    }
    
    private static Object[] getAVA(StringReader in) throws IllegalArgumentException, IOException {
    	Object[] result = new Object[2];
    	StringBuffer temp = new StringBuffer();
    	int c;

    	while ((c = in.read()) != -1) {
    		if (c == '=') {
    			result[0] = AVAKeywordMap.getOID(temp.toString());
    			temp.setLength(0);
   			
    			// Spaces after '=' are skipped, and a value that is missing entirely is rejected.
    			do { c = in.read(); } while (c == ' ');
    			if (c == -1) {
    				throw new IllegalArgumentException(Messages.INCORRECT_AVA_FORMAT);
    			}

    			if (c == '#') {
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				int ival = 0, cNdx = 0;
    				byte bval = 0;
    				// The hex form ends at '+', ',' or ' '. Digits are paired into bytes, so
    				// "#0a1B" gives the bytes 0x0A and 0x1B.
    				while ((c = in.read()) != -1 && 
    						c != '+' && c != ',' && c != ' ') {
    					ival = hexDigits.indexOf(Character.toUpperCase((char)c));
    					if (ival == -1)
    						throw new IllegalArgumentException(NLS.fmt(Messages.AVA_PARSE_INVALID_HEX, String.valueOf((char)c)));
    					if (cNdx % 2 == 1) {
    						// The second digit of a pair completes the byte as 16 * high + low.
    						bval = (byte)(16 * bval + ival);
    						baos.write(bval);
    					} else {
    						bval = (byte)ival;
    					}
    					cNdx++;
    				}
    				if (cNdx == 0)
    					throw new IllegalArgumentException(Messages.AVA_PARSE_ZERO_HEX_DIGITS);
    				else if (cNdx % 2 == 1)
    					throw new IllegalArgumentException(Messages.AVA_PARSE_ODD_NUMBER_HEX_DIGITS);
    				
    				result[1] = new DerValue(baos.toByteArray());
    				return result;
    			} else {
    				boolean isPrintableString = true;
    				boolean inQuotes = false;

    				for(;;) {
    					// Quotes are dropped and toggle quoting. A backslash takes the next
    					// character as it is. Outside quotes, special characters must be escaped.
    					if (c == '"') {
    						inQuotes = !inQuotes;
    					} else if (c == '\\') {
    						c = in.read();
    						if (c == -1) {
    							throw new IllegalArgumentException(Messages.INVALID_TRAILING_BACKSLASH);
    						}
    					} else if (!inQuotes) {
    						if (specialChars2253.indexOf((char)c) != -1) {
    							throw new IllegalArgumentException(NLS.fmt(Messages.CHARACTER_APPEARS_WITHOUT_ESCAPE, String.valueOf((char)c)));
    						}
    					}
    					if (c != '"') {
    						isPrintableString &= DerValue.isPrintableStringChar((char)c);
    						temp.append((char)c);
    					}
    					if ((c = in.read()) == -1 ||
    					   ((c == '+' || c == ',') && !inQuotes)) {
    						String str = temp.toString().trim();
    						// The string type is chosen by whether every character is a
    						// PrintableString character.
    						result[1] = isPrintableString ?
    								new DerValue((byte) 22, "ASCII", str, DerValue.hasASCII) //$NON-NLS-1$
    								: new DerValue((byte) 12, "UTF8", str, DerValue.hasUTF); //$NON-NLS-1$
    						break;
    					}
    				}
    				return result;
    			}
    		}
    		// Characters before '=', spaces included, make up the attribute keyword.
    		temp.append((char)c);
    	}

    	// Input with no '=' is not an AVA.
    	throw new IllegalArgumentException(Messages.INCORRECT_AVA_FORMAT);
    }
    // sort addition
   /**
    * Sort array by quicksort
    *
    * @param array to sort
    */
   private static void sort(Object[] array
                 , int lo0, int hi0
                 ){
         int lo = lo0;
         int hi = hi0;
         
         if(lo >= hi){
         	return;
         }
         
         // This quicksort orders AVAs by their canonical strings. compare rebuilds both strings on
         // every call.
         Object mid = array[(lo + hi)/2];

         while (lo <= hi) {
             while(lo < hi0
                    && compare(array[lo], mid) < 0){
                ++lo;
             }

             while(lo0 < hi
                    && compare(array[hi], mid) > 0){
                --hi;
             }

             if(lo <= hi) {
                 Object temp = array[lo];
                 array[lo]= array[hi];
                 array[hi]= temp;

                 ++lo;
                 --hi;
             }
         }
         
         if(lo0 < hi){
        	 sort(array, lo0, hi);
         }
         
          if(lo < hi0){
        	  sort(array, lo, hi0);
          }
     }

	 /**
	  *  Compares ava arrays parts
	  */
	    private static int compare(Object first, Object second){
	    	Object o1[] = (Object[])first;
	    	Object o2[] = (Object[])second;
			return getAVARFC2253CanonicalString(o1).compareTo(getAVARFC2253CanonicalString(o2));
	    }

   /**
	 * Returns the oid string of an attribute type keyword.
	 * Throws IllegalArgumentException if the keyword is unknown.
	 * @param keyword the keyword string
	 * @return the oid string
	 */
   public static String getOID(String keyword) throws IllegalArgumentException {
		return AVAKeywordMap.getOID(keyword);
	}
}

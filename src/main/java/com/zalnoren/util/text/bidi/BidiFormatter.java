package com.zalnoren.util.text.bidi;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.text.bidi.algorithm.BidiAlgorithm;

/** NOTE: All Arabic symbols (except [\u0600..\u06FF]) are of ON-type only! */

public class BidiFormatter {
    public static int LTR_BASE_DIR = 0;
    public static int RTL_BASE_DIR = 1;
    public static int NEUTRAL_BASE_DIR = -1;
    
    /**
     * These byte values are what getCodes stores and what BidiAlgorithm receives. B is also the
     * line split marker in format.
     */
    private final static byte L=0;//LeftToRight
    private final static byte LRE=1;//LeftToRightEmbedding
    private final static byte LRO=2;//LeftToRightOverride
    private final static byte R=3;//RightToLeft
    private final static byte AL=4;//RightToLeftArabic
    private final static byte RLE=5;//RightToLeftEmbedding
    private final static byte RLO=6;//RightToLeftOverride
    private final static byte PDF=7;//PopDirectionalFormat
    private final static byte EN=8;//EuropeanNumber
    private final static byte ES=9;//EuropeanNumberSeparator
    private final static byte ET=10;//EuropeanNumberTerminator
    private final static byte AN=11;//ArabicNumber
    private final static byte CS=12;//CommonNumberSeparator
    private final static byte NSM=13;//NonSpacingMark
    private final static byte BN=14;//BoundaryNeutral
    private final static byte B=15;//BlockSeparator
    private final static byte S=16;//SegmentSeparator
    private final static byte WS=17;//WhiteSpace
    private final static byte ON=18;//OtherNeutral
    /**
     * Indexed directly by char value. Characters from 1790 on are not in it and are classed ON.
     */
    private static int[] map = new int[1790];

    private BidiFormatter() {}

    private final static int [] baseMap = new int[] {
            ON, ON, ON, ON, ON, ON, ON, ON, ON, S, B, S, B, B, ON, ON,
            ON, ON, ON, ON, ON, ON, ON, ON, ON, ON, ON, ON, B, B, B, S,
            WS, ON, ON, ET, ET, ET, ON, ON, ON, ON, ON, ET, CS, ET, CS,
            ES, EN, EN, EN, EN, EN, EN, EN, EN, EN, EN, CS, ON, ON, ON, ON,
            ON, ON, L, L, L, L, L, L, L, L, L, L, L, L, L, L,
            L, L, L, L, L, L, L, L, L, L, L, L, ON, ON, ON, ON, S, 
            ON, L, L, L, L, L, L, L, L, L, L, L, L, L, L, L,
            L, L, L, L, L, L, L, L, L, L, L, ON, ON, ON, ON, ON
    };

    private static final String R_CHARS = "";
    private static final String RLO_CHARS = "}";
    private static final String LRO_CHARS = "{";
    private static final String NSM_CHARS = "~";
    private static final String BN_CHARS = "`";
    private static final String LRE_CHARS = "[";
    private static final String RLE_CHARS = "]";
    private static final String PDF_CHARS = "^";

    private static boolean debug = false;
    
    static {
        // initialize MAP with baseMap
        System.arraycopy(baseMap, 0, map, 0, 127);        
        // These run after the ASCII copy so they override it. '{' acts as LRO, '}' as RLO, '[' as
        // LRE, ']' as RLE and '^' as PDF. The marker characters stay in the output because output
        // characters are copied from source.
        setMap(RLO, RLO_CHARS);
        setMap(LRO, LRO_CHARS);
        setMap(PDF, PDF_CHARS);
        setMap(RLE, RLE_CHARS);
        setMap(LRE, LRE_CHARS);
        setMap(NSM, NSM_CHARS);
        setMap(BN, BN_CHARS);
        setMap(R, R_CHARS);
        
        // set Hebrew
        for (int i = 1456; i < 1524; i++) {
            map[i] = R;
        }
        
        // set Arabic
        for (int i = 1548; i < map.length; i++) {
            map[i] = AL;
        }
    }

    /**
     * 
     * @param source - the source string that needs to be formated 
     * @param baseDirection - establish the default bidi embedding level for a paragraph. 
     * 	LTR_BASE_DIR - the base embedding level is initialized to 0
     *  RTL_BASE_DIR - the base embedding level is initialized to 1  
     * @param isInclArabic - this parameter indicates if the String source includes Arabic numbers or not. 
     * @return the bidi formatted string.
     */
    public static String format(String source, int baseDirection, boolean isInclArabic) {
    	// A null source passes this check and fails at source.length().
    	if("".equals(source)) 
    		return "";

    	// This changes the shared static map, so digits are set back to EN when isInclArabic is
    	// false.
    	if(isInclArabic) {
    		setArabicNumber(); //set Map to handle Arabic numbers { 0..9 }
    	} else {
    		setMap(EN, "0123456789");
    	}
    	
    	if(debug) {
    		System.out.println(NLS.fmt("[BidiFormatter] source: {0}", source));
    	}
    	
		byte[] codes = getCodes(source, source.length());
		// Every B starts a line, so there are at most one more lines than codes
		byte[][] allLines = new byte[codes.length + 1][];
		
		int nextLine = 0;
		int index = 0;
		// One line can be as long as the whole source, so one buffer sized to it is reused for
		// every line.
		byte[] lineCodes = new byte[codes.length];
		
		// Copy codes in buffer for every line
		for (int i=0; i<codes.length; i++) {
		    // save line to temporary byte buffer
		    // start next line
		    if(codes[i] == B) {
		        // The B character itself is not copied into any line.
		        allLines[nextLine] = new byte[index];
		        System.arraycopy(lineCodes, 0, allLines[nextLine], 0, index);
		        index = 0;
		        nextLine++;
		    } 
		    else {
		        lineCodes[index] = codes[i];
		        index++;
		    }
		}
		
		// Last line of text
		allLines[nextLine] = new byte[index];
		System.arraycopy(lineCodes, 0, allLines[nextLine], 0, index);
		
		//cached the result in it 
		String res = "";	
		
		int offset = 0;
		
		// perform Bidi algorithm for every single line
		for (int i=0; i<=nextLine; i++) {
            // apply bidi algorithm to each line
			BidiAlgorithm bidi = new BidiAlgorithm(allLines[i], (byte)baseDirection);
			//apply reorder algorithm to each line
			int[] reorder = bidi.getReordering(new int[] {allLines[i].length});
			
			if(debug) { 
				for (int p=0; p<reorder.length; p++) { 
					System.out.println(NLS.fmt("[BidiFormatter] reorder: {0}", Integer.toString(reorder[p])));
				}
			}
			
			String tmp = "";
			for (int j=0; j<allLines[i].length; j++) {
                // reorder holds positions within the line, so offset maps them back to source
                // positions.
                tmp += source.charAt(reorder[j]+offset);
            }
            
			if(i == nextLine)
                res +=  tmp;
            else
                res +=  tmp + "\n"; 
			
			// The +1 skips the separator character between lines.
			offset = offset + allLines[i].length + 1;
		}
		 
		return res;
	}
    
    /**
     * Maps the given chars to the given bidi class. 
     */
    private static void setMap(byte value, String chars) {
    	for (int i = 0; i < chars.length(); i++) {
			map[chars.charAt(i)] = value;
		}
    }

    /**
     * Convert  String characters to their codes.
     * @param str the String that need to be match
     * @param length the length of the string
     * @return byte array with codes
     */
    private static byte[] getCodes(String str, int length) {
		byte[] codes = new byte[length];
		for (int i=0; i< length; i++) {
			if(debug) { 
				System.out.println(NLS.fmt("[BidiFormatter] char: {0}", Integer.toString(str.charAt(i))));
				System.out.println(NLS.fmt("[BidiFormatter] code: {0}", Byte.toString((str.charAt(i) < map.length ? (byte)map[str.charAt(i)] : ON))));
			}
			codes[i] = (str.charAt(i) < map.length ? (byte)map[str.charAt(i)] : ON);
		}
		return codes;
	}
    
    /**
     * Sets the Map to treat digits as Arabic numbers.
     */
    private static void setArabicNumber() {
    	setMap(AN, "0123456789");
    }
}

package com.zalnoren.util.string;

/**
 * A growing buffer of characters that is not synchronized.
 */
public class CharBuffer {

    /** The characters */
    private char[] value = new char[32];

    /** The number of characters used */
    private int length;

    /**
     * Creates an empty buffer.
     */
    public CharBuffer() {
    }

    private void ensure(int size) {
        if (size > value.length) {
            char[] tmp = new char[Math.max(size, value.length * 2)];
            System.arraycopy(value, 0, tmp, 0, length);
            value = tmp;
        }
    }

    /**
     * Appends a character.
     * @param ch the character
     * @return this buffer
     */
    public CharBuffer append(char ch) {
        ensure(length + 1);
        value[length++] = ch;
        return this;
    }

    /**
     * Appends a string.
     * @param str the string
     * @return this buffer
     */
    public CharBuffer append(String str) {
        int len = str.length();
        ensure(length + len);
        str.getChars(0, len, value, length);
        length += len;
        return this;
    }

    /**
     * Sets the number of characters; a longer buffer is filled with zero characters.
     * @param newLength the new length
     */
    public void setLength(int newLength) {
        ensure(newLength);
        for (int i = length; i < newLength; i++) {
            value[i] = 0;
        }
        length = newLength;
    }

    /**
     * @return the characters of this buffer as a string
     */
    public String toString() {
        return new String(value, 0, length);
    }
}

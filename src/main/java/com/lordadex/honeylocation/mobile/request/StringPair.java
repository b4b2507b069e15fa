/*
 * Holds two or three strings, with the third null when the two-argument constructor is used;
 * equality and hashing look only at first and second, ignoring case.
 */
package com.lordadex.honeylocation.mobile.request;

public final class StringPair {
    
    private String second;
    private String third;
    private String first;
    
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
    
    public StringPair(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
    
    public final String getSecond() {
        return second;
    }
    
    public final String getFirst() {
        return first;
    }
    
    public final String getThird() {
        return third;
    }
    
    /**
     * Sums the lower-cased hashes, so (A, b) and (a, B) hash alike as equals requires; swapped
     * pairs also collide, but equals still tells them apart.
     */
    public final int hashCode() {
        int i = 0;
        i += first.toLowerCase().hashCode();
        i += second.toLowerCase().hashCode();
        return i;
    }
    
    public final boolean equals(Object obj) {
        if (obj instanceof StringPair) {
            return (((StringPair) obj).first.equalsIgnoreCase(first)
                && ((StringPair) obj).second
                .equalsIgnoreCase(second));
        } else {
            return false;
        }
    }
}

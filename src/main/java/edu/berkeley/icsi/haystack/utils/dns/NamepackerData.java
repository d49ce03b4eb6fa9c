/*
 * Pairs a decoded dotted name with the number of bytes it occupied at its starting offset.
 */
package edu.berkeley.icsi.haystack.utils.dns;

public class NamepackerData {

    public String data;
    public int length;

    public NamepackerData(String data, int length) {
        this.data = data;
        this.length = length;
    }
}

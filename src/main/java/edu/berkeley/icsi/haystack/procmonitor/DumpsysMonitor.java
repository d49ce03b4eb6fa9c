/*
 * Declares a public class with no fields or methods.
 */
package edu.berkeley.icsi.haystack.procmonitor;

public class DumpsysMonitor {

}

/*
 * Maps a network flow to the name of the app that owns it by reading the kernel's socket tables
 * under procNetDir. getTCPProcName and getUDPProcName build a key from the local port, the remote
 * port and the remote address, and look it up in an LRU cache. On a miss they reload the
 * uid-to-name cache and parse the tcp/tcp6 or udp/udp6 tables, then try once more. readProcNet
 * turns each table row into the same key form and stores the package name found for the row's uid.
 * All caches are static and shared by every caller, so the key format must match on the writing
 * and reading sides.
 */
package edu.berkeley.icsi.haystack.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Class to parse the kernel's network table files
 *
 */
public final class ProcNetParser {

	// Log tag for this class
	private static final String TAG = "Haystack.ProcNetParser";

	private static final boolean DEBUG_VERBOSE = false;
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_UDP = false;
	private static final boolean DEBUG_STATS = false;

	/**
	 * IPV6 and TCP share the value 6. They never clash, because IPV6 is only compared with ipType
	 * and TCP only with protocolType.
	 */
	private static final int IPV4 = 4;
	private static final int IPV6 = 6;
	private static final int TCP = 6;
	private static final int UDP = 17;

	// For formatting decimal numbers
	private static DecimalFormat df = new DecimalFormat("#.00");

	/** The folder that holds the kernel's socket tables tcp, tcp6, udp and udp6. */
	public static String procNetDir = "/proc/net";

	private static int cacheMissCount = 0, cacheHitsCount = 0;
	/**
	 * The lookups re-read the tables only when the clock is more than 50 ms (TCP) or 100 ms (UDP)
	 * past this value.
	 */
	private static long last_proc_parse_timestamp = 0;

	/**
	 * Each cache is bounded by entry count, since LruCache's default sizeOf is 1, and drops the
	 * least recently used entry when full.
	 */
	private static volatile LruCache<String, String> tcpFlowToProcnameCache = new LruCache<String, String>(3072);
	private static volatile LruCache<String, String> udpFlowToProcnameCache = new LruCache<String, String>(3072);
	private static volatile LruCache<Integer, String> uidToPackageNameCache = new LruCache<Integer, String>(1024);

	public static String getTCPProcName(int srcPort, String dstIPv4Str, int dstPort, PackageManager pm) {
		String hashKey = "";
		try {
			hashKey = srcPort + ":" + dstPort + ":" + InetAddress.getByName(dstIPv4Str).toString();
		} catch (Exception e) {
			Log.i(TAG, "ERROR. Invalid IP representation");
			return null;
		}

		String procName = tcpFlowToProcnameCache.get(hashKey);
		if (procName != null) {
			cacheHitsCount++;
			return procName;
		}
		// A cache miss triggers a reparse. The uid map is loaded first, so that readProcNet can
		// resolve each row's uid to a name.
		if (System.currentTimeMillis() - last_proc_parse_timestamp > 50) {
			loadUIDToPackageNameInfo(pm);
			readProcNet(pm, procNetDir + "/tcp", TCP, IPV4);
			readProcNet(pm, procNetDir + "/tcp6", TCP, IPV6);
			procName = tcpFlowToProcnameCache.get(hashKey);
			if (procName != null) {
				cacheHitsCount++;
				return procName;
			}
		}
		String hexRptSrcPort = Integer.toHexString(srcPort).toUpperCase();
		String hexRptDstPort = Integer.toHexString(dstPort).toUpperCase();
		cacheMissCount++;
		return null;
	}

	public static String getUDPProcName(int srcPort, String dstIPv4Str, int dstPort, PackageManager pm) {
		String hashKey = "";
		try {
			hashKey = srcPort + ":" + dstPort + ":" + InetAddress.getByName(dstIPv4Str).toString();
		} catch (Exception e) {
			Log.i(TAG, "ERROR. Invalid IP representation");
			return null;
		}
		String procName = udpFlowToProcnameCache.get(hashKey);
		if (procName != null) {
			cacheHitsCount++;
			return procName;
		}
		// Same as the TCP path, but with a 100 ms threshold, the UDP tables and the UDP cache.
		if (System.currentTimeMillis() - last_proc_parse_timestamp > 100) {
			loadUIDToPackageNameInfo(pm);
			readProcNet(pm, procNetDir + "/udp", UDP, IPV4);
			readProcNet(pm, procNetDir + "/udp6", UDP, IPV6);
			procName = udpFlowToProcnameCache.get(hashKey);
			if (procName != null) {
				cacheHitsCount++;
				return procName;
			}
		}
		String hexRptSrcPort = Integer.toHexString(srcPort).toUpperCase();
		String hexRptDstPort = Integer.toHexString(dstPort).toUpperCase();
		cacheMissCount++;
		return null;
	}

	/**
	 * Extracts info from certain files holding network info
	 *
	 * @param source string to look for
	 * @param match string to look for
	 * @param filename file to read
	 * @return uid String
	 */
	private static String getUidFromFile(String source, String match, String filename) {

		// Scans filename line by line. For the first line containing both source and match, it
		// collapses whitespace and returns field 8 (zero-based). On no match or any read error it
		// returns null, and the reader is closed in finally.
		final StringBuffer sb = new StringBuffer();

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(filename));

			String readLine = null;

			while ((readLine = bufReader.readLine()) != null) {
				sb.append(readLine + "\n");
				// Process the line
				if (readLine.contains(source) && readLine.contains(match)) {
					String normalized = readLine.replaceAll("[\\s&&[^\\n]]+", " ");

					// parse by whitespace
					String[] items = normalized.split("[\\s\\u00A0]+");
					if (items.length > 5) {
						return items[8];
					}
				}
			}

			bufReader.close();

		} catch (FileNotFoundException e) {
			Log.d(TAG, "Cannot find " + filename, e);
		} catch (IOException e) {
			Log.d(TAG, "Ran into problems reading " + filename, e);
		} catch (Exception e) {
			Log.d(TAG, "Ran into problems reading " + filename, e);
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (Exception e2) {
					Log.e(TAG, "Error closing file:" + e2.getMessage());
				}
			}
		}

		return null;
	}

	/**
	 * Convert byte string to dot format
	 */
	public static String hexa2IPv4(String hexa) {
		StringBuilder sb = new StringBuilder();
		for (int i = hexa.length() - 1; i >= 0; i -= 2) {
			sb.append(Integer.parseInt(hexa.substring(i - 1, i + 1), 16)).append(".");
		}
		return sb.substring(0, sb.length() - 1).toString();
	}

	/**
	 * Splits the hex string into 8-character words and reverses the byte order inside each word,
	 * putting a colon after the second byte. Example: the word "B80D0120" becomes "2001:0DB8:".
	 * Four words give eight groups, and the final colon is removed. The input length must be a
	 * multiple of 8.
	 */
	public static String hexa2IPv6(String hexa) {
		// Convert to bytes in network order
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hexa.length(); i += 8) {
			String substr = hexa.substring(i, i + 8);
			for (int j = substr.length() - 1; j >= 0; j -= 2) {
				sb.append(substr.substring(j - 1, j + 1)).append((j == 5) ? ":" : "");
			}
			sb.append(":");
		}
		return sb.substring(0, sb.length() - 1).toString();
	}

	/**
	 * Loads the uid map before parsing, since readProcNet can only cache rows whose uid is already
	 * in it.
	 */
	public static void loadProcTcpAndPackageInfo(PackageManager pm) {
		loadUIDToPackageNameInfo(pm);
		readProcNet(pm, procNetDir + "/udp", UDP, IPV4);
		readProcNet(pm, procNetDir + "/udp6", UDP, IPV6);
		readProcNet(pm, procNetDir + "/tcp", TCP, IPV4);
		readProcNet(pm, procNetDir + "/tcp6", TCP, IPV6);
	}

	// load uid and package name info
	public static void loadUIDToPackageNameInfo(PackageManager pm) {
		// Holds the class lock so two loads cannot interleave. Readers of uidToPackageNameCache do
		// not take this lock.
		synchronized (ProcNetParser.class) {

			// The fixed names are written first, so an installed app with the same uid overwrites
			// them. When several apps share a uid, the last one in the list wins.
			uidToPackageNameCache.put(0, "root");
			uidToPackageNameCache.put(1000, "system");
			uidToPackageNameCache.put(1001, "radio");
			uidToPackageNameCache.put(1002, "bluetooth");
			uidToPackageNameCache.put(1003, "graphics");
			uidToPackageNameCache.put(1004, "input");
			uidToPackageNameCache.put(1005, "audio");
			uidToPackageNameCache.put(1006, "camera");
			uidToPackageNameCache.put(1007, "log");
			uidToPackageNameCache.put(1008, "compass");
			uidToPackageNameCache.put(1009, "mount");
			uidToPackageNameCache.put(1010, "wifi");
			uidToPackageNameCache.put(1011, "adb");
			uidToPackageNameCache.put(1012, "install");
			uidToPackageNameCache.put(1013, "media");
			uidToPackageNameCache.put(1014, "dhcp");
			uidToPackageNameCache.put(2000, "shell");
			uidToPackageNameCache.put(2001, "cache");
			uidToPackageNameCache.put(2002, "diag");
			uidToPackageNameCache.put(3001, "net_bt_admin");
			uidToPackageNameCache.put(3002, "net_bt");
			uidToPackageNameCache.put(3003, "inet");
			uidToPackageNameCache.put(3004, "net_raw");
			uidToPackageNameCache.put(9998, "misc");
			uidToPackageNameCache.put(9999, "nobody");

			final List<ApplicationInfo> apps = pm.getInstalledApplications(256);
			for (ApplicationInfo app : apps) {
				uidToPackageNameCache.put(app.uid, app.packageName);
			}
		}
	}

	/** Read net stats known to be currently used by applications from /proc/net directly */
	private static void readProcNet(PackageManager pm, String fileName, int protocolType, int ipType) {

		// Parses one socket table. For each row with a nonzero remote port, it caches key to
		// package name in the TCP or UDP cache. A row that fails to parse, or whose key cannot be
		// built, is logged and skipped. A uid with no known name is logged and not cached.
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader(fileName));

			String readLine = null;
			while ((readLine = bufReader.readLine()) != null) {

				if (readLine.contains("local_address")) {
					continue; // skip header line
				}

				// Process the line
				readLine.replaceAll("[\\s&&[^\\n]]+", " ");
				// Rows start with padding spaces. Without trim, split would yield an empty first
				// element and shift every index used below.
				String normalized = readLine.trim();

				// parse by whitespace
				String[] items = normalized.split("[\\s\\u00A0]+");

				String hashKey = null;
				int uid;
				try {

					// items[1] is the local address, items[2] the remote address, items[7] the uid
					String port_hex = items[1].split(":")[1].replaceFirst("^0+(?!$)", "");
					String dst_addr_hex = items[2].split(":")[0];

					String rem_port_hex = items[2].split(":")[1].replaceFirst("^0+(?!$)", "");

					String str_uid = items[7];
					String dstIPv4Str = "";
					if (ipType == IPV6) {
						// tcp6/udp6 addresses are 32 hex characters and use the word-wise decoder.
						// The IPv4 tables use 8 characters.
						dstIPv4Str = hexa2IPv6(dst_addr_hex);
					} else {
						dstIPv4Str = hexa2IPv4(dst_addr_hex);
					}

					uid = Integer.parseInt(str_uid);
					int srcPort = Integer.parseInt(port_hex, 16);
					int dstPort = Integer.parseInt(rem_port_hex, 16);

					if(dstPort == 0) continue;

					try {
						if ((srcPort > 0) && (dstPort > 0)) {
							hashKey = srcPort + ":" + dstPort + ":" + InetAddress.getByName(dstIPv4Str).toString();
						}
					} catch (Exception e) {

						Log.i(TAG, "ERROR GENERATING KEY: " + e.getMessage());
						continue;
					}
				} catch (Exception e) {
					Log.e(TAG, "Error parsing line in " + fileName + ": " + normalized);
					continue;
				}

				String packageName = "";

				// protocolType selects the cache, so TCP and UDP flows with the same ports and
				// address stay separate.
				if (protocolType == UDP) {
					packageName = uidToPackageNameCache.get(uid);
					if (packageName != null) {
						udpFlowToProcnameCache.put(hashKey, packageName);
					} else {
						Log.i(TAG, "ERROR. UID " + uid + " does not match with any PackageManager ");
					}
				} else {
					packageName = uidToPackageNameCache.get(uid);
					if (packageName != null) {
						tcpFlowToProcnameCache.put(hashKey, packageName);
					} else {
						Log.i(TAG, "ERROR. UID " + uid + " does not match with any PackageManager ");
					}
				}
			}

			bufReader.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "ERROR. Cannot find " + fileName, e);
		} catch (IOException e) {
			Log.d(TAG, "ERROR. Ran into I/O problems reading " + fileName, e);
		} catch (Exception e) {
			Log.d(TAG, "ERROR. Ran into problems reading " + fileName, e);
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (Exception e2) {
					Log.i(TAG, "Erro closing file. " + e2.getMessage());
				}
			}
		}
	}
}

/*
 * Translates numeric TLS wire codes into readable names, and reports which protocols and cipher
 * suites the running JVM's default SSL context offers. Three lookup tables, for protocol versions,
 * cipher suite identifiers and alert descriptions, are built once by static initializers when the
 * class is first used. Callers read the tables with Map.get and receive null for any code not
 * listed. The four public getters share six lazily filled static fields: each getter checks its
 * own cached string and, while that string is still null, calls getTLSParameters, which queries
 * SSLContext.getDefault and fills all four strings in one pass.
 */
package edu.berkeley.icsi.haystack.protocolParsers.tls;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * All members are static, so callers use the class name directly; creating an instance gives no
 * extra data or behaviour.
 */
public class TLSConstants {

	/**
	 * Keys are the two-byte protocol version read as one unsigned big-endian integer, that is
	 * major byte times 256 plus minor byte. For example, bytes 3 and 3 give 3 * 256 + 3 = 771,
	 * which maps to TLSv1.2, and bytes 3 and 1 give 769, which maps to TLSv1. A parser that
	 * combines the bytes in the other order, or sign-extends them, gets a key that matches no
	 * entry, and Map.get returns null.
	 */
	public static final Map<Integer, String> versionMap;
	/**
	 * Static blocks run once, in textual order, when the JVM initializes this class, so all three
	 * tables are complete before any getter or field access can see them.
	 */
	static
    {
        // The table is filled through a local HashMap that no other code can reach, then published
        // only as a read-only view.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(1, "SSLv1");
        aMap.put(2, "SSLv2");
        aMap.put(768, "SSLv3");
        aMap.put(769, "TLSv1");
        aMap.put(770, "TLSv1.1");
        aMap.put(771, "TLSv1.2");
        aMap.put(772, "TLSv1.3");
        // Because the backing map stays local, nothing can change the published table after this
        // point; any put or remove through versionMap throws UnsupportedOperationException.
        versionMap =
            Collections.unmodifiableMap(aMap);
    }

	/**
	 * Keys are the 16-bit cipher suite identifier as an unsigned integer in 0..65535, built from
	 * the first byte times 256 plus the second byte. For example, bytes 0xC0 and 0x2F give 192 *
	 * 256 + 47 = 49199, which maps to TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256. The key set is
	 * sparse, so gaps such as 28, 29 and 71 through 95 return null and callers need a fallback for
	 * unnamed suites.
	 */
	public static final Map<Integer, String> cipherMap;
    static
    {
        // Entries are inserted in ascending key order, but HashMap does not keep insertion order,
        // so iterating cipherMap does not yield sorted codes; sort the keys if ordered output is
        // needed.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(0, "TLS_NULL_WITH_NULL_NULL");
        aMap.put(1, "TLS_RSA_WITH_NULL_MD5");
        aMap.put(2, "TLS_RSA_WITH_NULL_SHA");
        aMap.put(3, "TLS_RSA_EXPORT_WITH_RC4_40_MD5");
        aMap.put(4, "TLS_RSA_WITH_RC4_128_MD5");
        aMap.put(5, "TLS_RSA_WITH_RC4_128_SHA");
        aMap.put(6, "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
        aMap.put(7, "TLS_RSA_WITH_IDEA_CBC_SHA");
        aMap.put(8, "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA");
        aMap.put(9, "TLS_RSA_WITH_DES_CBC_SHA");
        aMap.put(10, "TLS_RSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(11, "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA");
        aMap.put(12, "TLS_DH_DSS_WITH_DES_CBC_SHA");
        aMap.put(13, "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA");
        aMap.put(14, "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA");
        aMap.put(15, "TLS_DH_RSA_WITH_DES_CBC_SHA");
        aMap.put(16, "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(17, "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
        aMap.put(18, "TLS_DHE_DSS_WITH_DES_CBC_SHA");
        aMap.put(19, "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        aMap.put(20, "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
        aMap.put(21, "TLS_DHE_RSA_WITH_DES_CBC_SHA");
        aMap.put(22, "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(23, "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5");
        aMap.put(24, "TLS_DH_anon_WITH_RC4_128_MD5");
        aMap.put(25, "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
        aMap.put(26, "TLS_DH_anon_WITH_DES_CBC_SHA");
        aMap.put(27, "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA");
        aMap.put(30, "TLS_KRB5_WITH_DES_CBC_SHA");
        aMap.put(31, "TLS_KRB5_WITH_3DES_EDE_CBC_SHA");
        aMap.put(32, "TLS_KRB5_WITH_RC4_128_SHA");
        aMap.put(33, "TLS_KRB5_WITH_IDEA_CBC_SHA");
        aMap.put(34, "TLS_KRB5_WITH_DES_CBC_MD5");
        aMap.put(35, "TLS_KRB5_WITH_3DES_EDE_CBC_MD5");
        aMap.put(36, "TLS_KRB5_WITH_RC4_128_MD5");
        aMap.put(37, "TLS_KRB5_WITH_IDEA_CBC_MD5");
        aMap.put(38, "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA");
        aMap.put(39, "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA");
        aMap.put(40, "TLS_KRB5_EXPORT_WITH_RC4_40_SHA");
        aMap.put(41, "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5");
        aMap.put(42, "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5");
        aMap.put(43, "TLS_KRB5_EXPORT_WITH_RC4_40_MD5");
        aMap.put(44, "TLS_PSK_WITH_NULL_SHA");
        aMap.put(45, "TLS_DHE_PSK_WITH_NULL_SHA");
        aMap.put(46, "TLS_RSA_PSK_WITH_NULL_SHA");
        aMap.put(47, "TLS_RSA_WITH_AES_128_CBC_SHA");
        aMap.put(48, "TLS_DH_DSS_WITH_AES_128_CBC_SHA");
        aMap.put(49, "TLS_DH_RSA_WITH_AES_128_CBC_SHA");
        aMap.put(50, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        aMap.put(51, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        aMap.put(52, "TLS_DH_anon_WITH_AES_128_CBC_SHA");
        aMap.put(53, "TLS_RSA_WITH_AES_256_CBC_SHA");
        aMap.put(54, "TLS_DH_DSS_WITH_AES_256_CBC_SHA");
        aMap.put(55, "TLS_DH_RSA_WITH_AES_256_CBC_SHA");
        aMap.put(56, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
        aMap.put(57, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        aMap.put(58, "TLS_DH_anon_WITH_AES_256_CBC_SHA");
        aMap.put(59, "TLS_RSA_WITH_NULL_SHA256");
        aMap.put(60, "TLS_RSA_WITH_AES_128_CBC_SHA256");
        aMap.put(61, "TLS_RSA_WITH_AES_256_CBC_SHA256");
        aMap.put(62, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256");
        aMap.put(63, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256");
        aMap.put(64, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        aMap.put(65, "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA");
        aMap.put(66, "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA");
        aMap.put(67, "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA");
        aMap.put(68, "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA");
        aMap.put(69, "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA");
        aMap.put(70, "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA");
        // Names with the OLD_ prefix share the table with their newer counterparts. Keys 96..101
        // and 150..155 both describe SEED suites and differ only by that prefix, so code that
        // matches on name text must allow for it.
        aMap.put(96, "OLD_TLS_RSA_WITH_SEED_CBC_SHA");
        aMap.put(97, "OLD_TLS_DH_DSS_WITH_SEED_CBC_SHA");
        aMap.put(98, "OLD_TLS_DH_RSA_WITH_SEED_CBC_SHA");
        aMap.put(99, "OLD_TLS_DHE_DSS_WITH_SEED_CBC_SHA");
        aMap.put(100, "OLD_TLS_DHE_RSA_WITH_SEED_CBC_SHA");
        aMap.put(101, "OLD_TLS_DH_anon_WITH_SEED_CBC_SHA");
        aMap.put(103, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        aMap.put(104, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256");
        aMap.put(105, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256");
        aMap.put(106, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        aMap.put(107, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        aMap.put(108, "TLS_DH_anon_WITH_AES_128_CBC_SHA256");
        aMap.put(109, "TLS_DH_anon_WITH_AES_256_CBC_SHA256");
        aMap.put(128, "TLS_GOSTR341094_WITH_28147_CNT_IMIT");
        aMap.put(129, "TLS_GOSTR341001_WITH_28147_CNT_IMIT");
        aMap.put(130, "TLS_GOSTR341094_WITH_NULL_GOSTR3411");
        aMap.put(131, "TLS_GOSTR341001_WITH_NULL_GOSTR3411");
        aMap.put(132, "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA");
        aMap.put(133, "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA");
        aMap.put(134, "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA");
        aMap.put(135, "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA");
        aMap.put(136, "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA");
        aMap.put(137, "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA");
        aMap.put(138, "TLS_PSK_WITH_RC4_128_SHA");
        aMap.put(139, "TLS_PSK_WITH_3DES_EDE_CBC_SHA");
        aMap.put(140, "TLS_PSK_WITH_AES_128_CBC_SHA");
        aMap.put(141, "TLS_PSK_WITH_AES_256_CBC_SHA");
        aMap.put(142, "TLS_DHE_PSK_WITH_RC4_128_SHA");
        aMap.put(143, "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA");
        aMap.put(144, "TLS_DHE_PSK_WITH_AES_128_CBC_SHA");
        aMap.put(145, "TLS_DHE_PSK_WITH_AES_256_CBC_SHA");
        aMap.put(146, "TLS_RSA_PSK_WITH_RC4_128_SHA");
        aMap.put(147, "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA");
        aMap.put(148, "TLS_RSA_PSK_WITH_AES_128_CBC_SHA");
        aMap.put(149, "TLS_RSA_PSK_WITH_AES_256_CBC_SHA");
        aMap.put(150, "TLS_RSA_WITH_SEED_CBC_SHA");
        aMap.put(151, "TLS_DH_DSS_WITH_SEED_CBC_SHA");
        aMap.put(152, "TLS_DH_RSA_WITH_SEED_CBC_SHA");
        aMap.put(153, "TLS_DHE_DSS_WITH_SEED_CBC_SHA");
        aMap.put(154, "TLS_DHE_RSA_WITH_SEED_CBC_SHA");
        aMap.put(155, "TLS_DH_anon_WITH_SEED_CBC_SHA");
        aMap.put(156, "TLS_RSA_WITH_AES_128_GCM_SHA256");
        aMap.put(157, "TLS_RSA_WITH_AES_256_GCM_SHA384");
        aMap.put(158, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        aMap.put(159, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        aMap.put(160, "TLS_DH_RSA_WITH_AES_128_GCM_SHA256");
        aMap.put(161, "TLS_DH_RSA_WITH_AES_256_GCM_SHA384");
        aMap.put(162, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        aMap.put(163, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        aMap.put(164, "TLS_DH_DSS_WITH_AES_128_GCM_SHA256");
        aMap.put(165, "TLS_DH_DSS_WITH_AES_256_GCM_SHA384");
        aMap.put(166, "TLS_DH_anon_WITH_AES_128_GCM_SHA256");
        aMap.put(167, "TLS_DH_anon_WITH_AES_256_GCM_SHA384");
        aMap.put(168, "TLS_PSK_WITH_AES_128_GCM_SHA256");
        aMap.put(169, "TLS_PSK_WITH_AES_256_GCM_SHA384");
        aMap.put(170, "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256");
        aMap.put(171, "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384");
        aMap.put(172, "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256");
        aMap.put(173, "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384");
        aMap.put(174, "TLS_PSK_WITH_AES_128_CBC_SHA256");
        aMap.put(175, "TLS_PSK_WITH_AES_256_CBC_SHA384");
        aMap.put(176, "TLS_PSK_WITH_NULL_SHA256");
        aMap.put(177, "TLS_PSK_WITH_NULL_SHA384");
        aMap.put(178, "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256");
        aMap.put(179, "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384");
        aMap.put(180, "TLS_DHE_PSK_WITH_NULL_SHA256");
        aMap.put(181, "TLS_DHE_PSK_WITH_NULL_SHA384");
        aMap.put(182, "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256");
        aMap.put(183, "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384");
        aMap.put(184, "TLS_RSA_PSK_WITH_NULL_SHA256");
        aMap.put(185, "TLS_RSA_PSK_WITH_NULL_SHA384");
        aMap.put(186, "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(187, "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(188, "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(189, "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(190, "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(191, "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(192, "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256");
        aMap.put(193, "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256");
        aMap.put(194, "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256");
        aMap.put(195, "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256");
        aMap.put(196, "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256");
        aMap.put(197, "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256");
        // Key 255 is a signalling value that a client places in its cipher list, not a negotiable
        // suite. Counting it as a real cipher would inflate any tally of offered suites.
        aMap.put(255, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        // Keys 4865 through 4869 are 0x1301 through 0x1305; for example, 19 * 256 + 1 = 4865.
        // These names carry no key exchange or authentication part, unlike the older entries
        // around them.
        aMap.put(4865, "TLS_AES_128_GCM_SHA256");
        aMap.put(4866, "TLS_AES_256_GCM_SHA384");
        aMap.put(4867, "TLS_CHACHA20_POLY1305_SHA256");
        aMap.put(4868, "TLS_AES_128_CCM_SHA256");
        aMap.put(4869, "TLS_AES_128_CCM_8_SHA256");
        // 22016 is 86 * 256 + 0, a second signalling value kept in the cipher list alongside the
        // real suites.
        aMap.put(22016, "TLS_FALLBACK_SCSV");
        aMap.put(49153, "TLS_ECDH_ECDSA_WITH_NULL_SHA");
        aMap.put(49154, "TLS_ECDH_ECDSA_WITH_RC4_128_SHA");
        aMap.put(49155, "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49156, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA");
        aMap.put(49157, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA");
        aMap.put(49158, "TLS_ECDHE_ECDSA_WITH_NULL_SHA");
        aMap.put(49159, "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA");
        aMap.put(49160, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49161, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        aMap.put(49162, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        aMap.put(49163, "TLS_ECDH_RSA_WITH_NULL_SHA");
        aMap.put(49164, "TLS_ECDH_RSA_WITH_RC4_128_SHA");
        aMap.put(49165, "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49166, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA");
        aMap.put(49167, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA");
        aMap.put(49168, "TLS_ECDHE_RSA_WITH_NULL_SHA");
        aMap.put(49169, "TLS_ECDHE_RSA_WITH_RC4_128_SHA");
        aMap.put(49170, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49171, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        aMap.put(49172, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        aMap.put(49173, "TLS_ECDH_anon_WITH_NULL_SHA");
        aMap.put(49174, "TLS_ECDH_anon_WITH_RC4_128_SHA");
        aMap.put(49175, "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49176, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        aMap.put(49177, "TLS_ECDH_anon_WITH_AES_256_CBC_SHA");
        aMap.put(49178, "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49179, "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49180, "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49181, "TLS_SRP_SHA_WITH_AES_128_CBC_SHA");
        aMap.put(49182, "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA");
        aMap.put(49183, "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA");
        aMap.put(49184, "TLS_SRP_SHA_WITH_AES_256_CBC_SHA");
        aMap.put(49185, "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA");
        aMap.put(49186, "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA");
        aMap.put(49187, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        aMap.put(49188, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        aMap.put(49189, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
        aMap.put(49190, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384");
        aMap.put(49191, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        aMap.put(49192, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        aMap.put(49193, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        aMap.put(49194, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384");
        aMap.put(49195, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        aMap.put(49196, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        aMap.put(49197, "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        aMap.put(49198, "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");
        aMap.put(49199, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        aMap.put(49200, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        aMap.put(49201, "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256");
        aMap.put(49202, "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");
        aMap.put(49203, "TLS_ECDHE_PSK_WITH_RC4_128_SHA");
        aMap.put(49204, "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA");
        aMap.put(49205, "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA");
        aMap.put(49206, "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA");
        aMap.put(49207, "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256");
        aMap.put(49208, "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384");
        aMap.put(49209, "TLS_ECDHE_PSK_WITH_NULL_SHA");
        aMap.put(49210, "TLS_ECDHE_PSK_WITH_NULL_SHA256");
        aMap.put(49211, "TLS_ECDHE_PSK_WITH_NULL_SHA384");
        aMap.put(49212, "TLS_RSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49213, "TLS_RSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49214, "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49215, "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49216, "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49217, "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49218, "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49219, "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49220, "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49221, "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49222, "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49223, "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49224, "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49225, "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49226, "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49227, "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49228, "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49229, "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49230, "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49231, "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49232, "TLS_RSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49233, "TLS_RSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49234, "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49235, "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49236, "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49237, "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49238, "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49239, "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49240, "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49241, "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49242, "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49243, "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49244, "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49245, "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49246, "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49247, "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49248, "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49249, "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49250, "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49251, "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49252, "TLS_PSK_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49253, "TLS_PSK_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49254, "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49255, "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49256, "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49257, "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49258, "TLS_PSK_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49259, "TLS_PSK_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49260, "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49261, "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49262, "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256");
        aMap.put(49263, "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384");
        aMap.put(49264, "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256");
        aMap.put(49265, "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384");
        aMap.put(49266, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49267, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49268, "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49269, "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49270, "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49271, "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49272, "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49273, "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49274, "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49275, "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49276, "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49277, "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49278, "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49279, "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49280, "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49281, "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49282, "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49283, "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49284, "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49285, "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49286, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49287, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49288, "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49289, "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49290, "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49291, "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49292, "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49293, "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49294, "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49295, "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49296, "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49297, "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49298, "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256");
        aMap.put(49299, "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384");
        aMap.put(49300, "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49301, "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49302, "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49303, "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49304, "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49305, "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49306, "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        aMap.put(49307, "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        aMap.put(49308, "TLS_RSA_WITH_AES_128_CCM");
        aMap.put(49309, "TLS_RSA_WITH_AES_256_CCM");
        aMap.put(49310, "TLS_DHE_RSA_WITH_AES_128_CCM");
        aMap.put(49311, "TLS_DHE_RSA_WITH_AES_256_CCM");
        aMap.put(49312, "TLS_RSA_WITH_AES_128_CCM_8");
        aMap.put(49313, "TLS_RSA_WITH_AES_256_CCM_8");
        aMap.put(49314, "TLS_DHE_RSA_WITH_AES_128_CCM_8");
        aMap.put(49315, "TLS_DHE_RSA_WITH_AES_256_CCM_8");
        aMap.put(49316, "TLS_PSK_WITH_AES_128_CCM");
        aMap.put(49317, "TLS_PSK_WITH_AES_256_CCM");
        aMap.put(49318, "TLS_DHE_PSK_WITH_AES_128_CCM");
        aMap.put(49319, "TLS_DHE_PSK_WITH_AES_256_CCM");
        aMap.put(49320, "TLS_PSK_WITH_AES_128_CCM_8");
        aMap.put(49321, "TLS_PSK_WITH_AES_256_CCM_8");
        aMap.put(49322, "TLS_PSK_DHE_WITH_AES_128_CCM_8");
        aMap.put(49323, "TLS_PSK_DHE_WITH_AES_256_CCM_8");
        aMap.put(49324, "TLS_ECDHE_ECDSA_WITH_AES_128_CCM");
        aMap.put(49325, "TLS_ECDHE_ECDSA_WITH_AES_256_CCM");
        aMap.put(49326, "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8");
        aMap.put(49327, "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8");
        // Keys 52243..52245 and 52392..52398 name ChaCha20-Poly1305 suites, and the older group
        // again carries the OLD_ prefix. A name search for CHACHA20 therefore matches both ranges.
        aMap.put(52243, "OLD_TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52244, "OLD_TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52245, "OLD_TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52392, "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52393, "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52394, "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52395, "TLS_PSK_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52396, "TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52397, "TLS_DHE_PSK_WITH_CHACHA20_POLY1305_SHA256");
        aMap.put(52398, "TLS_RSA_PSK_WITH_CHACHA20_POLY1305_SHA256");
        // These are the two highest keys and still fit in the unsigned 16-bit range; the code
        // between them, 65414, has no entry.
        aMap.put(65413, "TLS_GOST2012_WITH_GOST8912_GOST8912");
        aMap.put(65415, "TLS_GOST2012_WITH_NULL_GOST12");
        cipherMap =
            Collections.unmodifiableMap(aMap);
    }

	/**
	 * Keys are the single alert description byte, 0..255. The alert level byte is not part of the
	 * key. For example, an alert record carrying bytes 2 and 40 is looked up with 40 alone and
	 * yields HANDSHAKE_FAILURE, whatever its level.
	 */
	public static final Map<Integer, String> alertMap;
	static
    {
        // Built the same way as the other two tables: a local map is filled and then wrapped, so
        // the published view is the only reference.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(0, "CLOSE_NOTIFY");
        aMap.put(10, "UNEXPECTED_MESSAGE");
        aMap.put(20, "BAD_RECORD_MAC");
        aMap.put(21, "DECRYPTION_FAILED");
        aMap.put(22, "RECORD_OVERFLOW");
        aMap.put(30, "DECOMPRESSION_FAILURE");
        aMap.put(40, "HANDSHAKE_FAILURE");
        aMap.put(41, "NO_CERTIFICATE");
        aMap.put(42, "BAD_CERTIFICATE");
        aMap.put(43, "UNSUPPORTED_CERTIFICATE");
        aMap.put(44, "CERTIFICATE_REVOKED");
        aMap.put(45, "CERTIFICATE_EXPIRED");
        aMap.put(46, "CERTIFICATE_UNKNOWN");
        aMap.put(47, "ILLEGAL_PARAMETER");
        aMap.put(48, "UNKNOWN_CA");
        aMap.put(49, "ACCESS_DENIED");
        aMap.put(50, "DECODE_ERROR");
        aMap.put(51, "DECRYPT_ERROR");
        aMap.put(60, "EXPORT_RESTRICTION");
        aMap.put(70, "PROTOCOL_VERSION");
        aMap.put(71, "INSUFFICIENT_SECURITY");
        aMap.put(80, "INTERNAL_ERROR");
        aMap.put(86, "INAPPROPRIATE_FALLBACK");
        aMap.put(90, "USER_CANCELLED");
        aMap.put(100, "NO_RENEGOTIATION");
        aMap.put(110, "UNSUPPORTED_EXTENSION");
        aMap.put(111, "CERTIFICATE_ONOBTAINABLE");
        aMap.put(112, "UNRECOGNIZED_NAME");
        aMap.put(113, "BAD_CERTIFICATE_STATUS_RESPONSE");
        aMap.put(114, "BAD_CERTIFICATE_HASH_VALUE");
        aMap.put(115, "UNKNOWN_PSK_IDENTITY");
        alertMap =
            Collections.unmodifiableMap(aMap);
    }
	
	/**
	 * Cached result of the default-parameters query. It stays null until a query succeeds, and
	 * together with supportedParameters it acts as the "already loaded" flag that getTLSParameters
	 * tests.
	 */
	private static SSLParameters defaultParameters = null;
	/**
	 * Each cached string is the list of names joined with single spaces and ending in one trailing
	 * space. It stays null until the query succeeds, which is what every getter tests before
	 * querying.
	 */
	private static String defaultProtocolsString = null;
	private static String defaultCipherSuitesString = null;
	/**
	 * Cached result of the supported-parameters query, taken from the same context object as
	 * defaultParameters so the two sets describe one configuration.
	 */
	private static SSLParameters supportedParameters = null;
	private static String supportedProtocolsString = null;
	private static String supportedCipherSuitesString = null;

	/**
	 * The constructor does nothing; every field above is static and is shared by all callers.
	 */
	public TLSConstants() {}
	
	/**
	 * Returns the cipher suites the default context enables, for example "TLS_AES_128_GCM_SHA256
	 * TLS_AES_256_GCM_SHA384 " with a trailing space. It returns null when the context could not
	 * be obtained, and every later call tries the query again.
	 */
	public static String getDefaultCipherSuites() {
		// Testing the string rather than defaultParameters is equivalent because getTLSParameters
		// assigns both in the same pass; the string is what this getter returns, so its nullness
		// is what matters here.
		if(defaultCipherSuitesString == null) {
			getTLSParameters();
		}
		return defaultCipherSuitesString;
	}

	/**
	 * Returns the protocol names the default context enables, in the same space-joined format. It
	 * shares the single cached query with the other getters, so whichever getter is called first
	 * loads all four strings.
	 */
	public static String getDefaultProtocols() {
		if(defaultProtocolsString == null) {
			getTLSParameters();
		}
		return defaultProtocolsString;
	}
	
	/**
	 * Returns every cipher suite the provider can run, which may include suites missing from
	 * getDefaultCipherSuites. The result is null if the query failed.
	 */
	public static String getSupportedCipherSuites() {
		if(supportedCipherSuitesString == null) {
			getTLSParameters();
		}
		return supportedCipherSuitesString;
	}
	
	/**
	 * Returns every protocol name the provider implements, even those not enabled by default. It
	 * loads lazily on first use, as the other getters do.
	 */
	public static String getSupportedProtocols() {
		if(supportedProtocolsString == null) {
			getTLSParameters();
		}
		return supportedProtocolsString;
	}
	
	/**
	 * Fills all six cache fields from one SSLContext so the default and supported views always
	 * come from the same context. The method returns nothing; callers read the fields afterwards,
	 * and on failure those fields stay null.
	 */
	private static void getTLSParameters() {
		// The query runs only while either parameters object is still null. Once both are set,
		// later calls do nothing, so the strings are built at most once per successful load.
		if(supportedParameters == null || defaultParameters == null) {
			try {
				SSLContext ctx;
				// SSLContext.getDefault returns the JVM-wide default context and creates it on
				// first use. It throws NoSuchAlgorithmException when that context cannot be
				// created; because it is the only call here that declares a checked exception, a
				// failure leaves every field unchanged.
				ctx = SSLContext.getDefault();
				
				// Supported parameters list everything the provider implements, while default
				// parameters list the subset enabled without extra configuration. Both pairs are
				// therefore computed and kept separately.
				supportedParameters = ctx.getSupportedSSLParameters();
				String[] protocols = supportedParameters.getProtocols();
				String[] ciphers = supportedParameters.getCipherSuites();
				// The string is reset to empty before appending, so a rerun would not double the
				// list. Each element is followed by one space: protocols {"TLSv1.2", "TLSv1.3"}
				// give "TLSv1.2 TLSv1.3 ". An empty array gives "", which is not null, so getters
				// treat it as loaded and do not query again.
				supportedProtocolsString = "";
				for(String protocol : protocols) {
					supportedProtocolsString += protocol + " ";
				}
				// The same joining rule applies to cipher suite names; callers splitting the
				// result on spaces should drop the empty piece after the trailing space.
				supportedCipherSuitesString = "";
				for(String cipher : ciphers) {
					supportedCipherSuitesString += cipher + " ";
				}
				
				// The same ctx object is reused rather than calling getDefault again, so the
				// default lists are read from the context that produced the supported lists above.
				defaultParameters = ctx.getDefaultSSLParameters();
				protocols = defaultParameters.getProtocols();
				ciphers = defaultParameters.getCipherSuites();
				// Joined exactly like the supported strings, with one space after each protocol
				// name.
				defaultProtocolsString = "";
				for(String protocol : protocols) {
					defaultProtocolsString += protocol + " ";
				}
				defaultCipherSuitesString = "";
				for(String cipher : ciphers) {
					defaultCipherSuitesString += cipher + " ";
				}
			} catch (NoSuchAlgorithmException e) {
				// On failure the stack trace goes to standard error and nothing is rethrown. The
				// caching fields keep their null values, so the current getter returns null and
				// the next getter call runs the whole query again.
				e.printStackTrace();
			}
			
		}
	}
}

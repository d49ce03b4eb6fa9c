/*
 * Checks the provider's BLAKE, Groestl and JH digests against fixed hex vectors for four message
 * lengths. It also checks that feeding a message in pieces, byte by byte, or through a clone taken
 * midway gives the same digest as a single call. Each VECTORS row holds the algorithm name
 * followed by the four expected digests, in the order the first test hashes them.
 */
package iaik.security.md;

import static org.junit.Assert.assertEquals;

import iaik.security.provider.LibraryProvider;
import iaik.utils.Util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;

public class DigestTest {

    /**
     * The provider is passed to getInstance directly, so it need not be registered with Security.
     */
    private static final Provider PROVIDER = new LibraryProvider();

    private static final byte[] FOX =
            "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);

    /**
     * Per algorithm: the digests of the empty message, of FOX (one block), of zero bytes that span
     * two blocks (72, or 144 for 128-byte blocks) and of zero bytes whose padding needs a block of
     * its own (56, or 112). Each was compared with the published vectors where there are some
     * (BLAKE's specification, the empty message, FOX) and with separate implementations written
     * from the specifications.
     */
    private static final String[][] VECTORS = {
        {"BLAKE224",
                "7dc5313b1c04512a174bd6503b89607aecbee0903d40a8a569c94eed",
                "c8e92d7088ef87c1530aee2ad44dc720cc10589cc2ec58f95a15e51b",
                "f5aa00dd1cb847e3140372af7b5c46b4888d82c8c0a917913cfb5d04",
                "15b58442b1b486ec9ea2305ab597e751cb754ed29f80c336171b061c"},
        {"BLAKE256",
                "716f6e863f744b9ac22c97ec7b76ea5f5908bc5b2f67c61510bfc4751384ea7a",
                "7576698ee9cad30173080678e5965916adbb11cb5245d386bf1ffda1cb26c9d7",
                "d419bad32d504fb7d44d460c42c5593fe544fa4c135dec31e21bd9abdcc22d41",
                "26ae7c289ebb79c9f3af2285023ab1037a9a6db63f0d6b6c6bbd199ab1627508"},
        {"BLAKE384",
                "c6cbd89c926ab525c242e6621f2f5fa73aa4afe3d9e24aed727faaadd6af38b6"
                        + "20bdb623dd2b4788b1c8086984af8706",
                "67c9e8ef665d11b5b57a1d99c96adffb3034d8768c0827d1c6e60b54871e8673"
                        + "651767a2c6c43d0ba2a9bb2500227406",
                "0b9845dd429566cdab772ba195d271effe2d0211f16991d766ba749447c5cde5"
                        + "69780b2daa66c4b224a2ec2e5d09174c",
                "b01c01344401bc6018a6ae65b12f6e700376e3ddde900e189f3ba45f09fe9a73"
                        + "7ff40ded23d9ee4211535ed1d399702a"},
        {"BLAKE512",
                "a8cfbbd73726062df0c6864dda65defe58ef0cc52a5625090fa17601e1eecd1b"
                        + "628e94f396ae402a00acc9eab77b4d4c2e852aaaa25a636d80af3fc7913ef5b8",
                "1f7e26f63b6ad25a0896fd978fd050a1766391d2fd0471a77afb975e5034b7ad"
                        + "2d9ccf8dfb47abbbe656e1b82fbc634ba42ce186e8dc5e1ce09a885d41f43451",
                "313717d608e9cf758dcb1eb0f0c3cf9fc150b2d500fb33f51c52afc99d358a2f"
                        + "1374b8a38bba7974e7f6ef79cab16f22ce1e649d6e01ad9589c213045d545dde",
                "aa42836448c9db34e0e45a49f916b54c25c9eefe3f9f65db0c13654bcbd9a938"
                        + "c24251f3bedb7105fa4ea54292ce9ebf5adea15ce530fb71cdf409387a78c6ff"},
        {"Groestl224",
                "f2e180fb5947be964cd584e22e496242c6a329c577fc4ce8c36d34c3",
                "8ce3ce0f7092cada755be8f614fd6d5e5738ff1f6cd5dabe42404c46",
                "c30bcd4a5acb3a21280f2bdff6048b33c7013b88c422cdaa1bb87b2c",
                "4ad8a59aaf04c00d2c45ed30a88bd05bfae76e695e4eb109cb58f4bd"},
        {"Groestl256",
                "1a52d11d550039be16107f9c58db9ebcc417f16f736adb2502567119f0083467",
                "8c7ad62eb26a21297bc39c2d7293b4bd4d3399fa8afab29e970471739e28b301",
                "b87afcff6b455b62f40ce6a9bd3be6bd52a6de729ce5d345b86602e4e08c88e2",
                "eb65cbd28048ed62c8796d3fd55c51955151fdc84c5fcc83d1081e81459712a6"},
        {"JH224",
                "2c99df889b019309051c60fecc2bd285a774940e43175b76b2626630",
                "bb21255e4a6bcbd3ddbf8694df2e7f41b74a69c1a7e1c2d36a3fd405",
                "1f3add1e2afc37df864d043b8aa7333402b669463a0ecd95a0a8438c",
                "bedd7f32c049bbb9ef8c9939a5694a8ab81314324d57416b29d4e32a"},
        {"JH256",
                "46e64619c18bb0a92a5e87185a47eef83ca747b8fcc8e1412921357e326df434",
                "6a049fed5fc6874acfdc4a08b568a4f8cbac27de933496f031015b38961608a0",
                "c19713d2dba16babab02a4c2233a4b6a47d0db27748d266a5c4fa45a5be32420",
                "119bf117df1c8b019110c96da35dba017cd1f30e3a10057deb436fb1a0943afa"},
        {"JH384",
                "2fe5f71b1b3290d3c017fb3c1a4d02a5cbeb03a0476481e25082434a881994b0"
                        + "ff99e078d2c16b105ad069b569315328",
                "de44fe5f835f5518c603aec9d67363466d9f3a5b54d4cfbd4083b055f95a21a2"
                        + "562abaa59b830b3bc4e023d0b52a1268",
                "a9d779f94da7829fd6dca24e60a10917414862775f615bfe001040a33a92254e"
                        + "11679d496fca07c6d6e1b87f4e032ab3",
                "20634a28ac67bdfdc15b484264383b010935a7295474ccb9166733bf013939e7"
                        + "946b5191ef12809b4d53b0a57305fe0b"},
        {"JH512",
                "90ecf2f76f9d2c8017d979ad5ab96b87d58fc8fc4b83060f3f900774faa2c8fa"
                        + "be69c5f4ff1ec2b61d6b316941cedee117fb04b1f4c5bc1b919ae841c50eec4f",
                "043f14e7c0775e7b1ef5ad657b1e858250b21e2e61fd699783f8634cb86f3ff9"
                        + "38451cabd0c8cdae91d4f659d3f9f6f654f1bfedca117ffba735c15fedda47a3",
                "92fb1040cbaed869c5c18df14ee6fe2a18cdd46f4f5a0b8bc3b93464ef70f653"
                        + "e47fe916cfb0fded1078bfe586b7fc663fe6770f9d218e421ab20ee3c89a73ad",
                "0eab2b9eecbf99e1937bcd2fe6a1d6ec19cf8ec95e52c0303de907c569fdf270"
                        + "1037492911d5c441c870f0bc0f2b80cc3d52e042338d1b7dea8a6a7308928d8d"},
    };

    /**
     * Turns the digest into hex text to compare with the lowercase strings in VECTORS.
     */
    private static String hash(String algorithm, byte[] message) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm, PROVIDER).digest(message);
        return Util.toString(digest, 0, digest.length);
    }

    @Test
    public void eachDigestGivesItsSpecificationsVectors() throws Exception {
        // Each algorithm is checked at all four lengths, and the assertion label names the one
        // that failed.
        for (String[] v : VECTORS) {
            // Only BLAKE384 and BLAKE512 get the 128-byte-block lengths; every other row, JH384
            // and JH512 included, uses 72 and 56.
            boolean bigBlocks = v[0].equals("BLAKE384") || v[0].equals("BLAKE512");
            assertEquals(v[0] + " empty", v[1], hash(v[0], new byte[0]));
            assertEquals(v[0] + " one block", v[2], hash(v[0], FOX));
            // 72 zero bytes overrun a 64-byte block by 8; 144 overrun a 128-byte block by 16.
            assertEquals(v[0] + " two blocks", v[3], hash(v[0], new byte[bigBlocks ? 144 : 72]));
            // With an 8-byte length field and at least one padding byte, 56 message bytes need 65
            // bytes, more than a 64-byte block; 112 bytes with a 16-byte length need 129 of 128.
            assertEquals(v[0] + " padding block", v[4], hash(v[0], new byte[bigBlocks ? 112 : 56]));
        }
    }

    @Test
    public void updatesInPiecesAndCloneGiveTheDigestOfOneUpdate() throws Exception {
        // 300 bytes of i*7 cast to a byte, so the pattern wraps and is not all zeros.
        byte[] message = new byte[300];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) (i * 7);
        }
        for (String[] v : VECTORS) {
            MessageDigest md = MessageDigest.getInstance(v[0], PROVIDER);
            // digest() resets md, so the same instance can be fed again below.
            byte[] whole = md.digest(message);
            // One byte, then 62, then 130: 193 bytes in uneven pieces, where the last piece
            // crosses both the 64- and the 128-byte block boundaries.
            md.update(message[0]);
            md.update(message, 1, 62);
            md.update(message, 63, 130);
            // The clone must carry the state of the first 193 bytes and from then on change apart
            // from md.
            MessageDigest copy = (MessageDigest) md.clone();
            // md takes the last 107 bytes one at a time, while the copy takes them in one update.
            for (int i = 193; i < message.length; i++) {
                md.update(message[i]);
            }
            copy.update(message, 193, message.length - 193);
            // Both must equal the one-shot digest; the length argument uses whole.length because
            // all three digests are the same size.
            assertEquals(v[0], Util.toString(whole, 0, whole.length), Util.toString(md.digest(), 0, whole.length));
            assertEquals(v[0] + " clone", Util.toString(whole, 0, whole.length), Util.toString(copy.digest(), 0, whole.length));
        }
    }
}

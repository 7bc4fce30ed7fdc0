/**
 * Password digest for Login and the billing page: MD5, sent as lowercase hex.
 */
public final class Codec
{
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * The digest is always 16 bytes, so the returned string is always 32 lowercase hex characters,
     * even for an empty password.
     */
    public static String encodePassword(String password)
    {
        return encode(hash(password));
    }

    // hex digits are URL-safe, so the result needs no further escaping
    public static String encode(byte[] data)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            // The arithmetic shift keeps the sign of a negative byte, so the mask is needed: byte
            // 0xAB shifts to 0xFFFFFFFA, masked to 10 giving 'a', and the low nibble gives 'b'.
            sb.append(HEX[(data[i] >> 4) & 0x0F]);
            sb.append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    // MD5 of the UTF-8 bytes (RFC 1321)
    public static byte[] hash(String text)
    {
        byte[] input = DataStoreUtil.toUtf8Bytes(text);
        // Room for the data, the 0x80 marker and the 8-byte length, rounded up to 64-byte blocks:
        // 55 input bytes give one block, 56 give two.
        int blocks = (input.length + 8) / 64 + 1;
        byte[] msg = new byte[blocks * 64];
        System.arraycopy(input, 0, msg, 0, input.length);
        msg[input.length] = (byte) 0x80;
        long bits = (long) input.length * 8;
        for (int i = 0; i < 8; i++)
        {
            // The bit length is stored little-endian in the last 8 bytes; a 3-byte input puts 24
            // in msg[56] of a one-block message, the rest staying zero.
            msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        for (int block = 0; block < blocks; block++)
        {
            for (int i = 0; i < 16; i++)
            {
                int p = block * 64 + i * 4;
                // Each word is assembled little-endian; masking with 0xFF stops negative bytes
                // from sign-extending over the higher bits.
                x[i] = (msg[p] & 0xFF) | (msg[p + 1] & 0xFF) << 8 | (msg[p + 2] & 0xFF) << 16 | (msg[p + 3] & 0xFF) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++)
            {
                int f, g;
                if (i < 16) { f = (b & c) | (~b & d); g = i; }
                else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
                else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
                else { f = c ^ (b | ~d); g = (7 * i) % 16; }
                int t = d;
                d = c;
                c = b;
                int sum = a + f + K[i] + x[g];
                b = b + ((sum << S[i]) | (sum >>> (32 - S[i])));
                a = t;
            }
            h[0] += a; h[1] += b; h[2] += c; h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        }
        return out;
    }

    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

    private static final int[] K = new int[64];

    static
    {
        // K[i] = floor(abs(sin(i + 1)) * 2^32)
        for (int i = 0; i < 64; i++)
        {
            // The long cast keeps the low 32 bits of values above Integer.MAX_VALUE, which a
            // direct double to int cast would clamp.
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }
}

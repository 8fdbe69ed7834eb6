/*
 * Converts an unlock pattern, given as a list of grid cells, to and from a compact string and to a
 * hex SHA-1 hash. encodePattern maps each cell to one byte in the range 0 to 8. decodePattern
 * reverses that mapping. hashPattern hashes the encoded string, so two patterns with the same
 * cells in the same order give the same hash.
 */
package com.apps.applockIND.pattern;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternCodec {

    public static String hashPattern(List<PatternView.Cell> pattern) {
        try {

            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            // A null pattern encodes to the empty string, so it still hashes to a valid digest
            // rather than failing.
            final byte[] input = encodePattern(pattern).getBytes("UTF-8");
            messageDigest.update(input);

            // Converts byte array into a positive number
            final byte[] digest = messageDigest.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // Converts message digest into lowercase hex value
            String hashtext = bigInt.toString(16);
            // Zero pad to two hex chars per digest byte
            while (hashtext.length() < digest.length * 2) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // A missing algorithm or charset yields an empty string, which callers receive in
            // place of a hash.
            return "";
        }
    }

    public static String encodePattern(List<PatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        final int patternSize = pattern.size();

        final byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            PatternView.Cell cell = pattern.get(i);
            // Row-major index: row 1, column 2 becomes 1 * 3 + 2 = 5. Values 0 to 8 are
            // single-byte in UTF-8, so the string round-trips byte for byte.
            res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            return new String(res, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static List<PatternView.Cell> decodePattern(String patternStr) {
        List<PatternView.Cell> pattern = ListFactory.newArrayList();
        try {
            for (byte cellIndex : patternStr.getBytes("UTF-8")) {
                // Inverts the encoding: byte 5 gives row 5 / 3 = 1 and column 5 % 3 = 2.
                // Cell.obtain rejects any byte outside 0 to 8.
                pattern.add(PatternView.Cell.obtain(cellIndex / 3, cellIndex % 3));
            }
        } catch (UnsupportedEncodingException ignore) {
        }
        return pattern;
    }
}

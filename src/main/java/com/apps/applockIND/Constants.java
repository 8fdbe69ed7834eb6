/*
 * Holds two string constants that are assembled from byte arrays when the class is initialised,
 * and the server host lookup. Each field initialiser creates an anonymous Object, calls its
 * toString once and keeps only the returned String, so the bytes are built a single time per
 * process. server() gives a system property precedence over PRIMARY_TEXT at every call.
 * SECONDARY_TEXT is built the same way, and server() does not read it.
 */
package com.apps.applockIND;

/**
 * Only static members are declared, and the class is final, so it serves purely as a holder.
 */
public final class Constants {
    /**
     * Evaluated once during class initialisation; it is the default host that server() falls back
     * to.
     */
    public static final String PRIMARY_TEXT = new Object() {
        // Scratch field that holds each int while its byte is taken out of it.
        int t;

        public String toString() {
            // Each slot takes an int, shifts it right with the unsigned >>> operator and narrows
            // it to byte. The cast keeps only the low eight bits of the shifted value, so just
            // bits shift to shift+7 of each int reach the buffer.
            byte[] buf = new byte[23];
            t = -317182727; buf[0] = (byte) (t >>> 21);
            t = 2038770597; buf[1] = (byte) (t >>> 3);
            t = 980145087; buf[2] = (byte) (t >>> 23);
            t = -150911254; buf[3] = (byte) (t >>> 20);
            t = -100273547; buf[4] = (byte) (t >>> 1);
            t = -1957710754; buf[5] = (byte) (t >>> 1);
            t = 854953682; buf[6] = (byte) (t >>> 20);
            t = 1390699460; buf[7] = (byte) (t >>> 8);
            t = -197330290; buf[8] = (byte) (t >>> 15);
            t = -664696231; buf[9] = (byte) (t >>> 10);
            t = -78813803; buf[10] = (byte) (t >>> 8);
            t = -708237072; buf[11] = (byte) (t >>> 18);
            t = -1664685284; buf[12] = (byte) (t >>> 22);
            t = 1803180026; buf[13] = (byte) (t >>> 19);
            t = -1005188299; buf[14] = (byte) (t >>> 3);
            t = 675396138; buf[15] = (byte) (t >>> 7);
            t = 1033332984; buf[16] = (byte) (t >>> 15);
            t = 1199977033; buf[17] = (byte) (t >>> 12);
            t = 1867808915; buf[18] = (byte) (t >>> 24);
            t = 327233094; buf[19] = (byte) (t >>> 8);
            t = 1889162846; buf[20] = (byte) (t >>> 14);
            t = 26978704; buf[21] = (byte) (t >>> 14);
            t = 1127529954; buf[22] = (byte) (t >>> 10);
            // new String(byte[]) decodes the buffer with the platform's default charset.
            return new String(buf);
        }
    }.toString();
    /**
     * Built by the same shift-and-narrow routine, with a 63-byte buffer.
     */
    public static final String SECONDARY_TEXT = new Object() {
        int t;

        public String toString() {
            byte[] buf = new byte[63];
            // As in PRIMARY_TEXT, only the eight bits starting at each shift position survive the
            // byte cast.
            t = 964477608; buf[0] = (byte) (t >>> 9);
            t = 943154748; buf[1] = (byte) (t >>> 15);
            t = -1400781839; buf[2] = (byte) (t >>> 21);
            t = 1390735373; buf[3] = (byte) (t >>> 17);
            t = -1377697334; buf[4] = (byte) (t >>> 21);
            t = 1188232884; buf[5] = (byte) (t >>> 17);
            t = 1912887582; buf[6] = (byte) (t >>> 6);
            t = 562658495; buf[7] = (byte) (t >>> 10);
            t = -573478134; buf[8] = (byte) (t >>> 3);
            t = 2065443742; buf[9] = (byte) (t >>> 14);
            t = -842970465; buf[10] = (byte) (t >>> 18);
            t = 701408921; buf[11] = (byte) (t >>> 18);
            t = -109398631; buf[12] = (byte) (t >>> 19);
            t = 1959158019; buf[13] = (byte) (t >>> 17);
            t = 1298134770; buf[14] = (byte) (t >>> 1);
            t = -795667537; buf[15] = (byte) (t >>> 11);
            t = -1779133237; buf[16] = (byte) (t >>> 1);
            t = 80993443; buf[17] = (byte) (t >>> 6);
            t = 1636070367; buf[18] = (byte) (t >>> 8);
            t = 1843731467; buf[19] = (byte) (t >>> 21);
            t = 1755368719; buf[20] = (byte) (t >>> 9);
            t = -893323456; buf[21] = (byte) (t >>> 4);
            t = 205069050; buf[22] = (byte) (t >>> 3);
            t = -442197655; buf[23] = (byte) (t >>> 6);
            t = 2027251406; buf[24] = (byte) (t >>> 24);
            t = 1867618897; buf[25] = (byte) (t >>> 6);
            t = 2045629056; buf[26] = (byte) (t >>> 10);
            t = -210968199; buf[27] = (byte) (t >>> 9);
            t = -1430006325; buf[28] = (byte) (t >>> 17);
            t = -1647515808; buf[29] = (byte) (t >>> 13);
            t = -349149805; buf[30] = (byte) (t >>> 8);
            t = -1758364959; buf[31] = (byte) (t >>> 11);
            t = -1070809589; buf[32] = (byte) (t >>> 13);
            t = 859578860; buf[33] = (byte) (t >>> 15);
            t = 1076861516; buf[34] = (byte) (t >>> 6);
            t = 1947373368; buf[35] = (byte) (t >>> 24);
            t = -1887903576; buf[36] = (byte) (t >>> 9);
            t = 1331614472; buf[37] = (byte) (t >>> 3);
            t = -622655873; buf[38] = (byte) (t >>> 4);
            t = -1375635052; buf[39] = (byte) (t >>> 2);
            t = 834438640; buf[40] = (byte) (t >>> 4);
            t = 1782434170; buf[41] = (byte) (t >>> 10);
            t = 1355434322; buf[42] = (byte) (t >>> 17);
            t = -652882723; buf[43] = (byte) (t >>> 10);
            t = 1976440772; buf[44] = (byte) (t >>> 13);
            t = 832041373; buf[45] = (byte) (t >>> 15);
            t = -1804784413; buf[46] = (byte) (t >>> 5);
            t = 1057759776; buf[47] = (byte) (t >>> 13);
            t = 1651326043; buf[48] = (byte) (t >>> 16);
            t = -1370672449; buf[49] = (byte) (t >>> 7);
            t = -850661793; buf[50] = (byte) (t >>> 13);
            t = 962140476; buf[51] = (byte) (t >>> 23);
            t = 537761404; buf[52] = (byte) (t >>> 10);
            t = 477931980; buf[53] = (byte) (t >>> 2);
            t = 529250316; buf[54] = (byte) (t >>> 7);
            t = -1044524976; buf[55] = (byte) (t >>> 18);
            t = -773951961; buf[56] = (byte) (t >>> 8);
            t = 969377537; buf[57] = (byte) (t >>> 23);
            t = -108209462; buf[58] = (byte) (t >>> 1);
            t = -1302253973; buf[59] = (byte) (t >>> 8);
            t = 1931159309; buf[60] = (byte) (t >>> 4);
            t = 753091553; buf[61] = (byte) (t >>> 11);
            t = 1465655111; buf[62] = (byte) (t >>> 14);
            // Decoded with the platform default charset, as PRIMARY_TEXT is.
            return new String(buf);
        }
    }.toString();

    /**
     * The host the theme catalogue and the exit page are fetched from: the "applock.server"
     * setting (a system property, e.g. http://127.0.0.1:8080/ for the stand-in server in stubs/)
     * when it is set, else PRIMARY_TEXT.
     */
    public static String server() {
        // The property is read on every call, so a value set after startup takes effect on the
        // next call; when the property is absent, PRIMARY_TEXT is returned.
        return System.getProperty("applock.server", PRIMARY_TEXT);
    }
}

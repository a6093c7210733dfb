/*
 * Holds the six fields read from a QR text payload and parses them. parse undoes a per-character
 * XOR mask, splits the result into newline-separated key:value lines, and requires a "v" entry
 * equal to "1". It then Base64-decodes both seeds into ISO-8859-1 strings before calling the
 * constructor. Inside parse, any failure surfaces as a QRParseException, including a constructor
 * argument the constructor rejects.
 */
package com.lenovo.connect2.qr.v1;

import android.util.Base64;
import android.util.Pair;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lenovo.connect2.qr.QRParseException;

import java.util.HashMap;
import java.util.Map;

public class QRInfo {

    private String random;
    private String name;
    private String hotspotName;
    private String ipAddresses;
    private String seed1;
    private String seed2;

    public static final String KEY_RANDOM = "r";
    public static final String KEY_NAME = "n";
    public static final String KEY_HOTSPOT_NAME = "hn";
    public static final String KEY_IP_ADDRESSES = "ip";
    public static final String KEY_SEED1 = "s1";
    public static final String KEY_SEED2 = "s2";

    public static final String ENTRY_SEPARATOR = String.valueOf('\n');
    public static final String ENTRY_DELIMITER = String.valueOf(':');

    /**
     * name, ipAddresses and seed2 must be non-empty or IllegalArgumentException is thrown; random,
     * hotspotName and seed1 may be null.
     */
    public QRInfo(String random, String name, String hotspotName, String ipAddresses, String seed1, String seed2) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(ipAddresses));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(seed2));
        this.random = random;
        this.name = name;
        this.hotspotName = hotspotName;
        this.ipAddresses = ipAddresses;
        this.seed1 = seed1;
        this.seed2 = seed2;
    }

    public String getRandom() {
        return random;
    }

    public String getName() {
        return name;
    }

    public String getHotspotName() {
        return hotspotName;
    }

    public String getIpAddresses() {
        return ipAddresses;
    }

    public String getSeed1() {
        return seed1;
    }

    public String getSeed2() {
        return seed2;
    }

    public static QRInfo parse(String source) throws QRParseException {
        // This check sits outside the try, so a null or empty source throws
        // IllegalArgumentException rather than QRParseException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(source));
        try {
            char[] sourceCharArray = source.toCharArray();
            char[] decoded = new char[sourceCharArray.length];
            // XOR with 0x2B flips the same bits of every char, so running this loop twice returns
            // the input; e.g. 'v' (0x76) becomes ']' (0x5D) and back.
            for (int i = 0; i < sourceCharArray.length; ++i)
                decoded[i] = (char)(sourceCharArray[i] ^ 0x2B);
            // Only '\n' separates lines; split drops trailing empty strings, but an empty line in
            // the middle reaches readEntry and fails its precondition.
            String[] contents = String.valueOf(decoded).split(ENTRY_SEPARATOR);
            Map<String, String> entries = new HashMap<String, String>(contents.length);
            for (String entry : contents) {
                Pair<String, String> keyValue = readEntry(entry);
                // A repeated key keeps the value from its last line.
                entries.put(keyValue.first, keyValue.second);
            }
            // The payload must carry "v" with exactly the value "1"; any other version is
            // rejected.
            if (!entries.containsKey("v") || !entries.get("v").equals("1"))
                throw new QRParseException();
            // A missing seed2 hands null to Base64.decode, which throws and becomes
            // QRParseException, while a missing seed1 just yields null. ISO-8859-1 maps each
            // decoded byte to one char.
            return new QRInfo(entries.get(KEY_RANDOM), entries.get(KEY_NAME),
                    entries.get(KEY_HOTSPOT_NAME), entries.get(KEY_IP_ADDRESSES),
                    entries.get(KEY_SEED1) != null ? new String(Base64.decode(entries.get(KEY_SEED1), Base64.DEFAULT), Charsets.ISO_8859_1) : null,
                    new String(Base64.decode(entries.get(KEY_SEED2), Base64.DEFAULT), Charsets.ISO_8859_1));
        } catch (Exception e) {
            // The cause is dropped, so callers only learn that parsing failed.
            throw new QRParseException();
        }
    }

    private static Pair<String, String> readEntry(String entry) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(entry));
        return Pair.create(
                entry.substring(0, entry.indexOf(ENTRY_DELIMITER)),
                entry.substring(entry.indexOf(ENTRY_DELIMITER) + 1));
    }
}

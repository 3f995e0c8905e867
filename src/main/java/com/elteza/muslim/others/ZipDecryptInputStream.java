/*
 * Rewrites an encrypted zip stream on the fly, one piece per fill call. state records whether the
 * source is at a local header, in data of known size, in deflated data of unknown length, at a
 * data descriptor, or past the entries. Each encrypted header resets the three keys from the
 * password and checks the 12-byte encryption header. decrypt then both decrypts data bytes and
 * advances the keys, so an entry's bytes must pass through it in order and exactly once. read
 * hands out what fill put in out, calling fill again until bytes appear or the source ends.
 */
package com.elteza.muslim.others;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a zip stream encrypted with the traditional PKWARE scheme (zip -P) and gives the same zip
 * unencrypted, for ZipInputStream. Local headers lose flag bit 0 and the 12-byte encryption header
 * (sizes are reduced by 12); everything from the central directory on is copied through. A wrong
 * password makes read throw an IOException.
 */
public class ZipDecryptInputStream extends InputStream {

    private static final int LOCSIG = 0x04034b50;
    private static final int EXTSIG = 0x08074b50;
    private static final int BUF = 4096;
    /**
     * A CRC-32 lookup table for the reflected polynomial 0xEDB88320, built once; the key updates
     * are CRC steps.
     */
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            CRC_TABLE[i] = c;
        }
    }

    // What the next bytes of the source are.
    private static final int HEADER = 0, DATA = 1, DEFLATED = 2, DESCRIPTOR = 3, PASS = 4;

    /**
     * The pushback buffer holds BUF bytes, enough for readDeflated to return everything past an
     * entry's end from one BUF-sized read.
     */
    private final PushbackInputStream in;
    private final byte[] password;
    private final byte[] raw = new byte[BUF];
    /**
     * Inflated output lands here and is discarded; only the compressed bytes are passed on.
     */
    private final byte[] sink = new byte[BUF];
    /**
     * Raw deflate (nowrap), because zip entries carry no zlib header. It only runs to find where
     * an entry of unknown size ends.
     */
    private final Inflater inflater = new Inflater(true);
    /**
     * readHeader grows this when a header exceeds BUF. Every state writes its piece from index 0
     * and sets outLen.
     */
    private byte[] out = new byte[BUF];
    private int outPos, outLen;
    private int state = HEADER;
    private boolean encrypted, dropDescriptor;
    /**
     * Compressed bytes left in an entry of known size, already reduced by 12 for encrypted
     * entries; readHeader also writes this value back into the header.
     */
    private long remaining;
    /**
     * Cipher state, reset at each encrypted entry's header and advanced by every decrypted byte.
     */
    private int key0, key1, key2;

    public ZipDecryptInputStream(InputStream is, String password) {
        in = new PushbackInputStream(is, BUF);
        // A null password cannot match, so it fails like a wrong one.
        this.password = password == null ? new byte[0] : password.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        // A fill may leave outLen at 0, for example when readData ends an entry, so this repeats
        // until bytes arrive or fill reports the end.
        while (outPos == outLen) {
            outPos = 0;
            outLen = 0;
            if (!fill())
                return -1;
        }
        int n = Math.min(len, outLen - outPos);
        System.arraycopy(out, outPos, b, off, n);
        outPos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        inflater.end();
        in.close();
    }

    /**
     * Puts the next piece of the plain zip in out; false at the end of the source.
     */
    private boolean fill() throws IOException {
        switch (state) {
            case HEADER:
                return readHeader();
            case DATA:
                readData();
                return true;
            case DEFLATED:
                readDeflated();
                return true;
            case DESCRIPTOR:
                readDescriptor();
                return true;
            default:
                int n = in.read(out, 0, out.length);
                if (n == -1)
                    return false;
                outLen = n;
                return true;
        }
    }

    private boolean readHeader() throws IOException {
        int n = 0;
        while (n < 4) {
            int r = in.read(out, n, 4 - n);
            if (r == -1)
                break;
            n += r;
        }
        if (n < 4 || get32(out, 0) != LOCSIG) {
            // Central directory (or the end): ZipInputStream stops there, the rest is copied as is.
            state = PASS;
            // Whatever bytes were read are still handed on, so none of the tail is lost.
            outLen = n;
            return n > 0;
        }
        readFully(out, 4, 26);
        int flags = get16(out, 6);
        // Fixed 30 bytes plus the name and extra lengths; for example, a 12-byte name and a
        // 28-byte extra give 70.
        int headerLen = 30 + get16(out, 26) + get16(out, 28);
        if (headerLen > out.length) {
            byte[] bigger = new byte[headerLen];
            System.arraycopy(out, 0, bigger, 0, 30);
            out = bigger;
        }
        readFully(out, 30, headerLen - 30);
        outLen = headerLen;
        encrypted = (flags & 1) != 0;
        // Bit 3: a descriptor follows the data. When the local header has no sizes, the end of
        // the data is found by inflating it. When it has them (Info-ZIP writes them, also for
        // stored entries, which ZipInputStream refuses with bit 3), bit 3 is cleared and the
        // descriptor dropped.
        boolean descriptor = (flags & 8) != 0;
        // Compressed size, read as unsigned. It is 0 when the sizes are left to the descriptor.
        remaining = get32(out, 18) & 0xffffffffL;
        dropDescriptor = descriptor && remaining != 0;

        if (encrypted) {
            byte[] h = new byte[12];
            readFully(h, 0, 12);
            // The scheme's fixed starting keys, followed by one update per password byte.
            key0 = 0x12345678;
            key1 = 0x23456789;
            key2 = 0x34567890;
            for (byte p : password)
                updateKeys(p);
            // Decrypting the header also advances the keys, which the entry's data depends on.
            decrypt(h, 0, 12);
            // The last header byte is the high byte of the CRC, or of the mod time with bit 3.
            int check = out[descriptor ? 11 : 17] & 0xff;
            if ((h[11] & 0xff) != check)
                throw new IOException("Wrong zip password");
            // When the sizes are only in the descriptor, readDescriptor corrects the size there
            // instead.
            if (remaining != 0) {
                remaining -= 12;
                put32(out, 18, remaining);
            }
        }
        // Masking with 9 clears bits 0 and 3, and with 1 only bit 0. For example, flags 0x0809
        // with sizes present become 0x0800.
        put16(out, 6, flags & ~(dropDescriptor ? 9 : 1));
        // Only entries whose size is unknown go through the inflater.
        state = descriptor && !dropDescriptor ? DEFLATED : DATA;
        return true;
    }

    private void readData() throws IOException {
        // The entry is finished. A dropped descriptor is read and then discarded by zeroing outLen
        // after it, and the next header follows.
        if (remaining == 0) {
            if (dropDescriptor)
                readDescriptor();
            outLen = 0;
            state = HEADER;
            return;
        }
        // Never reads past the entry, so the next header stays in the source.
        int n = in.read(out, 0, (int) Math.min(out.length, remaining));
        if (n == -1)
            throw new EOFException("Unexpected end of zip");
        if (encrypted)
            decrypt(out, 0, n);
        remaining -= n;
        outLen = n;
    }

    private void readDeflated() throws IOException {
        // This may read past the entry's end; the surplus is pushed back below.
        int n = in.read(raw, 0, BUF);
        if (n == -1)
            throw new EOFException("Unexpected end of zip");
        System.arraycopy(raw, 0, out, 0, n);
        if (encrypted)
            decrypt(out, 0, n);
        inflater.setInput(out, 0, n);
        try {
            // Inflates until the input is used up or the final deflate block is reached; the
            // output is only counted, never kept.
            while (!inflater.finished() && !inflater.needsInput()) {
                if (inflater.inflate(sink) == 0 && inflater.needsDictionary())
                    throw new IOException("Unsupported deflate stream");
            }
        } catch (DataFormatException e) {
            throw new IOException(e.toString());
        }
        outLen = n;
        if (inflater.finished()) {
            // Bytes read past the entry's end go back to the source still encrypted.
            int rest = inflater.getRemaining();
            // Only the bytes up to the deflate end are passed on. For example, 4096 bytes read
            // with 300 remaining give 3796.
            outLen = n - rest;
            in.unread(raw, outLen, rest);
            // Reset so the same Inflater serves the next entry.
            inflater.reset();
            state = DESCRIPTOR;
        }
    }

    private void readDescriptor() throws IOException {
        readFully(out, 0, 4);
        // The signature is optional: crc, compressed size, size follow it.
        int len = get32(out, 0) == EXTSIG ? 16 : 12;
        readFully(out, 4, len - 4);
        // The compressed size counted the 12 header bytes, which the output no longer contains. In
        // either layout the field sits 8 bytes before the end.
        if (encrypted)
            put32(out, len - 8, (get32(out, len - 8) & 0xffffffffL) - 12);
        outLen = len;
        state = HEADER;
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n == -1)
                throw new EOFException("Unexpected end of zip");
            off += n;
            len -= n;
        }
    }

    private void decrypt(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            int t = (key2 | 2) & 0xffff;
            // The keystream byte is (t * (t ^ 1)) >>> 8, and the byte cast keeps only its low 8
            // bits.
            b[i] = (byte) (b[i] ^ ((t * (t ^ 1)) >>> 8));
            // The keys advance with the decrypted byte, so decryption has to run over the bytes in
            // stream order.
            updateKeys(b[i]);
        }
    }

    private void updateKeys(byte c) {
        key0 = crc(key0, c);
        // Integer overflow wraps, which gives the scheme's arithmetic modulo 2^32.
        key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
        key2 = crc(key2, (byte) (key1 >>> 24));
    }

    private static int crc(int crc, byte b) {
        return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
    }

    private static int get16(byte[] b, int o) {
        // Little-endian, as are all zip header fields.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
    }

    private static int get32(byte[] b, int o) {
        return get16(b, o) | get16(b, o + 2) << 16;
    }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >>> 8);
    }

    private static void put32(byte[] b, int o, long v) {
        put16(b, o, (int) v);
        put16(b, o + 2, (int) (v >>> 16));
    }
}

/*
 * Reads resources from a packed archive on the classpath. open() parses a 16-byte header and an
 * index of name hashes, data offsets, sizes and checksums, then keeps the stream open just past
 * the index. readEntry() finds an entry by the hash of its upper-cased name and reads its bytes by
 * moving forward from streamPos, rewinding to just past the index when the entry lies behind. When
 * fromPackage is false it reads the path as a standalone resource instead. The static readers
 * decode big- or little-endian values and throw EOFException when the stream ends early.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceArchive {

    public static boolean readFromPack = true;
    public static String basePath = "";
    /**
     * Shared by all archives: after one reset() fails, rewind() reopens the resource every time
     * instead of trying reset() again.
     */
    private static boolean resetSupported = true;
    protected int magic;
    protected int versionNumber;
    protected int flags;
    protected int indexStart;
    protected int dataStart;
    protected int entryCount;
    /**
     * Parallel arrays indexed by the slot that findIndex returns.
     */
    protected int[] hashes;
    protected int[] dataOffsets;
    protected int[] dataSizes;
    protected int[] checksums;
    protected boolean compressed;
    protected String resourcePath;
    protected InputStream stream;
    /**
     * Number of bytes read past the end of the index table; data offsets count from that same
     * point.
     */
    protected int streamPos;

    private ResourceArchive() {
    }

    /**
     * Returns null when the path is shorter than 2 characters, the resource is missing, or the
     * magic, format version or version number do not match. All header fields are read before
     * these checks.
     */
    public static ResourceArchive open(String path) throws IOException {
        if (path == null || path.length() < 2) {
            return null;
        }

        InputStream in = ResourceArchive.class.getResourceAsStream(path);

        if (in == null) {
            return null;
        }

        try {
            int mg = readShort(in, 0);
            int versionNumber = readByte(in);
            int flags = readByte(in);
            // Bit 7 of flags selects little-endian ints for the rest of the file, bit 6 marks
            // compressed data, and the low 4 bits give the format version; flags 0xC1, for
            // example, give siExt 1, comExt 1 and format version 1.
            int siExt = (flags & 0x80) >> 7;
            int comExt = (flags & 0x40) >> 6;
            int formatVersion = flags & 0x0F;
            int indexStart = readInt(in, siExt);
            int dataStart = readInt(in, siExt);
            int entryCount = readInt(in, siExt);

            if (mg != 21059) {
                in.close();
                return null;
            }

            if (formatVersion != 1) {
                in.close();
                return null;
            }

            if (versionNumber != 1) {
                in.close();
                return null;
            }

            int[] tempHashes = new int[entryCount];
            int[] tempDataOffsets = new int[entryCount];
            int[] tempDataSizes = new int[entryCount];
            int[] tempChecksums = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                tempHashes[i] = readInt(in, siExt);
            }

            for (int i = 0; i < entryCount; i++) {
                tempDataOffsets[i] = readInt(in, siExt);
                tempDataSizes[i] = readInt(in, siExt);
                tempChecksums[i] = readInt(in, siExt);
            }

            ResourceArchive fp = new ResourceArchive();

            if (fp == null) {
                return null;
            }

            fp.magic = mg;
            fp.versionNumber = versionNumber;
            fp.flags = flags;
            fp.indexStart = indexStart;
            fp.dataStart = dataStart;
            fp.entryCount = entryCount;
            fp.hashes = tempHashes;
            fp.dataOffsets = tempDataOffsets;
            fp.dataSizes = tempDataSizes;
            fp.checksums = tempChecksums;
            fp.compressed = comExt == 1;
            fp.resourcePath = path;
            fp.stream = in;
            fp.streamPos = 0;
            return fp;
        } catch (Exception e) {
            in.close();
            throw e;
        }
    }

    /**
     * Does nothing on an archive that is already closed, since resourcePath is null after the
     * first call.
     */
    public void close() throws IOException {
        if (resourcePath == null) {
            return;
        }

        hashes = null;
        dataOffsets = null;
        dataSizes = null;
        checksums = null;
        resourcePath = null;
        streamPos = 0;

        if (stream != null) {
            stream.close();
        }

        stream = null;

    }

    public void rewind() throws IOException {
        if (resourcePath == null) {
            return;
        }

        if (stream == null) {
            return;
        }

        // reset() is tried first; when it fails, the resource is opened again from the start.
        if (resetSupported) {
            try {
                stream.reset();
            } catch (IOException e) {
                resetSupported = false;
                stream.close();
                stream = ResourceArchive.class.getResourceAsStream(resourcePath);

                if (stream == null) {
                    throw new IOException();
                }
            }
        } else {
            if (stream != null) {
                stream.close();
                stream = null;
            }

            stream = ResourceArchive.class.getResourceAsStream(resourcePath);

            if (stream == null) {
                throw new IOException();
            }
        }

        // Moves past the 16-byte header and the 16-byte index record of each entry (4 for the
        // hash, 12 for offset, size and checksum); 10 entries give 16 + 160 = 176 bytes.
        skipFully(16 + entryCount * 16);
        streamPos = 0;
    }

    /**
     * Search starts at the slot given by the non-negative hash modulo entryCount and moves
     * forward, wrapping around, until it finds an equal hash or gets back to the start. Only
     * hashes are compared, so two names with the same hash map to the same entry.
     */
    public int findIndex(String name) {
        // Entry names are hashed in upper case; collisions are resolved by linear probing.
        int hash = name.toUpperCase().hashCode();
        if (entryCount == 0) {
            return -1;
        }
        int currentIndex = (hash & 0x7FFFFFFF) % entryCount;

        int firstIndex = currentIndex;
        do {
            if (hashes[currentIndex] == hash) {
                return currentIndex;
            }
            currentIndex = (currentIndex + 1) % entryCount;

            if (hashes[currentIndex] == hash) {
                return currentIndex;
            }
            if (currentIndex == firstIndex) // reached the beginning, not found
            {
                return -1;
            }
        } while (true);
    }

    public byte[] readBytes(String path) throws IOException {
        return readEntry(path, readFromPack);
    }

    public byte[] readEntry(String path, boolean fromPackage) throws IOException {
        if (fromPackage) {
            int index = findIndex(path);

            if (index == -1) {
                return null;
            }

            int offset = dataOffsets[index];
            int size = dataSizes[index];
            int checksum = checksums[index];
            byte[] entryData = null;

            // The stream only moves forward: a target behind streamPos needs a rewind and a skip
            // from the start of the data, while a target ahead needs a skip of only the gap.
            int skip = offset - streamPos;

            if (skip < 0) {
                try {
                    rewind();
                    skipFully(offset);
                    streamPos = offset;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                streamPos += skip;
                skipFully(skip);
            }

            entryData = new byte[size];

            if (entryData == null) {
                return null;
            }

            streamPos += size;

            int got = 0;
            int n = 0;
            // read() may return fewer bytes than asked, so the loop keeps reading until size bytes
            // arrive or the stream ends; a short result returns null.
            while (got < size && (n = stream.read(entryData, got, size - got)) >= 0) {
                got += n;
            }

            if (got != size) {
                return null;
            }

            return entryData;
        } else {
            // Reads the whole resource in 1024-byte chunks, with no index lookup and no change to
            // the archive stream.
            InputStream in = ResourceArchive.class.getResourceAsStream(path);

            if (in == null) {
                return null;
            }

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n >= 0; n = in.read(chunk)) {
                data.write(chunk, 0, n);
            }
            in.close();
            return data.toByteArray();
        }
    }

    /**
     * skip() may skip fewer bytes than asked, or none; in that case one byte is read, which makes
     * progress or throws EOFException at the end of the stream.
     */
    private void skipFully(long n) throws IOException {
        while (n > 0) {
            long skipped = stream.skip(n);
            if (skipped <= 0) {
                readByte(stream);
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static int readByte(InputStream in) throws IOException {
        int l = in.read();

        if (l < 0) {
            throw new EOFException();
        }

        return l;
    }

    /**
     * reverse 0 reads big-endian: bytes 0x12 0x34 give 0x1234, and any other value gives 0x3412.
     */
    public static int readShort(InputStream in, int reverse) throws IOException {

        int l4 = in.read();
        int l5 = in.read();

        if ((l4 | l5) < 0) {
            throw new EOFException();
        }

        if (reverse == 0) {
            return (l4 & 0xFF) << 8 | (l5 & 0xFF) << 0;
        } else {
            return (l4 & 0xFF) << 0 | (l5 & 0xFF) << 8;
        }
    }

    /**
     * Same byte-order rule over four bytes; bytes 01 02 03 04 give 0x01020304 when big-endian and
     * 0x04030201 otherwise.
     */
    public static int readInt(InputStream in, int reverse) throws IOException {

        int l1 = in.read();

        int l2 = in.read();

        int l3 = in.read();

        int l4 = in.read();
        if ((l1 | l2 | l3 | l4) < 0) {
            throw new EOFException();
        }

        if (reverse == 0) {

            return (l1 & 0xFF) << 24 | (l2 & 0xFF) << 16 | (l3 & 0xFF) << 8 | (l4 & 0xFF) << 0;
        } else {
            return (l1 & 0xFF) << 0 | (l2 & 0xFF) << 8 | (l3 & 0xFF) << 16 | (l4 & 0xFF) << 24;
        }

    }
}

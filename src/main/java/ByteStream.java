/**
 * Reads big-endian bytes and ints from input and writes them into a growable output buffer. Both
 * directions share the one position cursor, so a write after reads continues at the read offset.
 */
final class ByteStream {

    byte[] input;
    byte[] output;
    private int capacity;
    int position;

    ByteStream() {
        capacity = 65535;
        output = new byte[capacity];
    }

    final byte readByte() {
        return input[position++];
    }

    final void writeByte(int value) {
        // One doubling is enough because a single write adds at most 4 bytes; only the bytes below
        // position are copied over.
        if ((position + 1) > capacity) {
            capacity <<= 1;
            byte[] newOutput = new byte[capacity];
            System.arraycopy(output, 0, newOutput, 0, position);
            output = newOutput;
        }
        output[position++] = (byte) value;
    }

    final int readInt() {
        // High byte first: bytes 00 00 01 02 read as 258.
        return (input[position++] & 0xFF) << 24 |
                (input[position++] & 0xFF) << 16 |
                (input[position++] & 0xFF) << 8 |
                (input[position++] & 0xFF);
    }

    final void writeInt(int value) {
        if ((position + 4) > capacity) {
            capacity <<= 1;
            byte[] newOutput = new byte[capacity];
            System.arraycopy(output, 0, newOutput, 0, position);
            output = newOutput;
        }
        output[position++] = (byte) (value >> 24);
        output[position++] = (byte) (value >>> 16);
        output[position++] = (byte) (value >>> 8);
        output[position++] = (byte) value;
    }
}

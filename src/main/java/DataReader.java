/**
 * Reads the game's data files from a byte array: big-endian numbers and strings stored as an
 * unsigned 16-bit length followed by that many 8-bit characters.
 */
public final class DataReader {
  public byte[] bytes;
  public int length;
  public int position;

  public DataReader(byte[] bytes, int length) {
    this.bytes = bytes;
    this.length = length;
    this.position = 0;
  }

  public final byte readByte() {
    return this.bytes[this.position++];
  }

  public final short readShort() {
    return (short) ((this.readByte() << 8) | (this.readByte() & 0xFF));
  }

  public final int readInt() {
    return (this.readShort() << 16) | (this.readShort() & 0xFFFF);
  }

  /**
   * One unsigned byte, the size the sprite data uses for its packed rectangles.
   */
  public final int readSmallInt() {
    return this.readByte() & 0xFF;
  }

  public final String readString() {
    int len = this.readShort() & 0xFFFF;
    StringBuffer sb = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      sb.append((char) (this.readByte() & 0xFF));
    }
    return sb.toString();
  }

  public final void skip(int n) {
    this.position += n;
  }
}

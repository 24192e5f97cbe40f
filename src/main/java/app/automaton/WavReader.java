package app.automaton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import app.util.PaintUtil;

/**
 * Streams samples from fragments of a WAV file
 */

public class WavReader implements SignalStream {

  /**
   * The input to parse WAV file from
   */
  public BufferedInputStream input;
  /**
   * Sample rate of the WAV file, samples per second
   */
  public int sampleRate;
  /**
   * Number of channels in the WAV file
   */
  public int channels;
  /**
   * Number of bits per single sample
   */
  public int bitsPerSample;
  /**
   * Number of bytes per single sample
   */
  public int bytesPerSample;
  /**
   * The current input fragment buffer
   */
  public ByteBuffer frameBuffer;
  /**
   * The number of remaining samples
   */
  public int pendingSamples;
  /**
   * The number of remaining bytes in the file body
   */
  public int remainingBytes;

  /**
   * Creates anew instance of {@code WavReader}
   *
   * @param inputStream The stream to parse WAV file from
   */
  public WavReader(InputStream inputStream) throws IOException {
    input = new BufferedInputStream(inputStream);
    // The 12-byte RIFF header holds the tag, the size of the rest of the file and the WAVE form
    // type, all little-endian.
    ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
    input.read(header.array());
    if (!"RIFF".equals(readString(header.array(), 0, 4))) {
      throw new IOException("Invalid WAV file");
    }
    // Reads the ASCII tag as a little-endian int, so it compares directly with the int read from
    // the header.
    int waveTag = ByteBuffer.wrap("WAVE".getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    if (header.getInt(8) != waveTag) {
      throw new IOException("Invalid WAV file");
    }
    // The RIFF size counts the 4-byte WAVE tag, which is already consumed.
    remainingBytes = header.getInt(4) - 4;
    ByteBuffer format = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
    input.read(format.array());
    int formatTag = ByteBuffer.wrap("fmt ".getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    if (format.getInt(0) != formatTag) {
      throw new IOException("Invalid WAV file");
    }
    // Only a 16-byte fmt body is accepted, so the fixed 24-byte read ends exactly at the next
    // chunk header.
    if (format.getInt(4) != 16) {
      throw new IOException("Wrong fmt subchunk size in WAV file");
    }
    // Format 1 is uncompressed PCM.
    if (format.getShort(8) != 1) {
      throw new IOException("Unrecognized audio format in WAV file");
    }
    this.channels = format.getShort(10);
    this.sampleRate = format.getInt(12);
    int byteRate = format.getInt(16);
    this.bitsPerSample = format.getShort(22);
    // Rounds bits up to whole bytes; e.g. 12 bits give (11 / 8) + 1 = 2 bytes.
    this.bytesPerSample = (bitsPerSample - 1) / 8 + 1;
    // For example, 2 channels of 16 bits at 44100 Hz need 2 * 2 * 44100 = 176400.
    if (byteRate != channels * bytesPerSample * sampleRate) {
      throw new IOException("Invalid byte rate in WAV file");
    }
    format.getShort(20);
    frameBuffer = ByteBuffer.wrap(new byte[channels * bytesPerSample]);
    remainingBytes -= format.array().length;
  }

  @Override public boolean hasNext() throws IOException {
    // Walks chunk headers until a data chunk yields samples; other chunks are skipped by their
    // declared size.
    while (pendingSamples == 0 && remainingBytes > 0) {
      ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
      if (remainingBytes < buffer.array().length) {
        throw new IOException("Invalid WAV file");
      }
      remainingBytes -= buffer.array().length;
      readFully(buffer.array());
      int size = buffer.getInt(4);
      if (size > remainingBytes) {
        throw new IOException("Invalid WAV file");
      }
      if ("data".equals(readString(buffer.array(), 0, 4))) {
        int sampleSpan = channels * bytesPerSample;
        // The data size must be a whole number of frames; e.g. 2 channels of 2 bytes need a
        // multiple of 4.
        if (size % sampleSpan != 0) {
          throw new IOException("Invalid data subchunk size in WAV file");
        }
        pendingSamples = size / sampleSpan;
      } else {
        readString(buffer.array(), 0, 4);
        // RIFF follows an odd-sized chunk with one pad byte, when the file still holds it.
        int padding = Math.min(size & 1, remainingBytes - size);
        skipFully(size + padding);
        remainingBytes -= padding;
      }
      remainingBytes -= size;
    }
    return pendingSamples > 0;
  }

  @Override public double sample(int channelIndex) {
    int value = 0;
    for (int i = bytesPerSample - 1; i >= 0; i--) {
      value = value * 256 + (frameBuffer.array()[bytesPerSample * channelIndex + i] & 255);
    }
    // Aligns the sample to a 16-bit range
    value = bitsPerSample <= 16 ? value << 16 - bitsPerSample : value >> bitsPerSample - 16;
    // 8-bit samples are unsigned and are centred by subtracting half the range; e.g. 200 becomes
    // 51200 - 32768 = 18432, or 0.5625. Wider samples are sign-extended from 16 bits.
    if (bytesPerSample == 1) {
      value -= 32768;
    } else if (value >= 32768) {
      value -= 65536;
    }
    return value / 32768f;
  }

  /**
   * Reads string of specified length from the byte array
   *
   * @param buffer Byte array to read string from
   * @param offset Byte array offset
   * @param length String length
   *
   * @return The parsed string
   */
  public final String readString(byte[] buffer, int offset, int length) {
    String result = "";
    for (int i = 0; i < length; i++) {
      result = PaintUtil.createBuilder(result).append((char) buffer[offset + i]).toString();
    }
    return result;
  }

  private void skipFully(long count) throws IOException {
    while (count > 0) {
      long skipped = input.skip(count);
      if (skipped <= 0) {
        if (input.read() < 0) {
          throw new IOException("Invalid WAV file");
        }
        skipped = 1;
      }
      count -= skipped;
    }
  }

  private void readFully(byte[] bytes) throws IOException {
    int offset = 0;
    while (offset < bytes.length) {
      int count = input.read(bytes, offset, bytes.length - offset);
      if (count < 0) {
        throw new IOException("Unexpected end of WAV file");
      }
      offset += count;
    }
  }

  @Override public int channelCount() {
    return channels;
  }

  @Override public void close() throws IOException {
    input.close();
    input = null;
    frameBuffer = null;
  }

  /**
   * sample() reads the frame loaded here; check hasNext() first so that pendingSamples does not
   * drop below zero.
   */
  @Override public void next() throws IOException {
    readFully(frameBuffer.array());
    pendingSamples--;
  }
}

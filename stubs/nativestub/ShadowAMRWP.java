/*
 * OpenMP3File keeps each Mp3 reader in a weak map keyed by the handle array itself (arrays hash by
 * identity), so seek, decode and close find the reader only when given that same array; decode
 * uses the shared rate last set by OpenMP3File or setRate.
 */
package nativestub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import calrilio.amrwp.AMRWP;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the native libraries behind AMRWP: libmad (MP3 decoding, here JLayer), libsonic (speed
 * change, here whole MP3 frames dropped or repeated) and libamrwbp-full (AMR-WB+ in 3GP and the
 * contents cipher). 3GP/AMR-WB+ is not decoded: Open3GPFile fails, which the player reports as an
 * error; the other 3GP natives answer Robolectric's default 0.
 */
@Implements(AMRWP.class)
public class ShadowAMRWP {
    private static byte[] contentsKey;
    private final Map<byte[], Mp3> open = Collections.synchronizedMap(new WeakHashMap<>());
    private volatile float rate = 1f;

    /**
     * Empty, so under Robolectric none of AMRWP's static initializer runs.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected void setContentsAesKey(byte[] key) {
        contentsKey = key;
    }

    /** Callers pass (key, 16 bytes in, 16 bytes out): AES on one block. */
    @Implementation
    protected void encryptContents(byte[] key, byte[] in, byte[] out) {
        block(Cipher.ENCRYPT_MODE, key, in, out);
    }

    @Implementation
    protected void decryptContents(byte[] key, byte[] in, byte[] out) {
        block(Cipher.DECRYPT_MODE, key, in, out);
    }

    @Implementation
    protected long setRate(float rate) {
        this.rate = rate;
        return 0;
    }

    @Implementation
    protected int getMP3FileHandleSize() {
        return 4;
    }

    /** Reads the whole file (".en": contents cipher; book audio key given: AES/CBC, IV first block). */
    @Implementation
    protected int OpenMP3File(byte[] handle, byte[] path, boolean useCrypto, byte[] audioKey,
            boolean[] encrypted, int[] sampleRate, float rate) {
        try {
            byte[] data = readFile(path(path), contentsKey);
            encrypted[0] = useCrypto && audioKey != null && !Arrays.equals(audioKey, new byte[audioKey.length]);
            Mp3 mp3 = new Mp3(encrypted[0] ? cbcDecrypt(audioKey, data) : data);
            sampleRate[0] = mp3.sampleRate;
            this.rate = rate;
            open.put(handle, mp3);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int MP3SeekToMillisecond(int ms, byte[] handle) {
        Mp3 mp3 = open.get(handle);
        return mp3 != null && mp3.seek(ms) ? 0 : -1;
    }

    /** Bytes of 16-bit LE stereo PCM; -10 when this frame was dropped for speed; 0 at the end. */
    @Implementation
    protected int MP3DecodeNextFrame(byte[] pcm, long[] positionMs, byte[] handle) {
        Mp3 mp3 = open.get(handle);
        return mp3 == null ? -1 : mp3.decode(pcm, positionMs, rate);
    }

    @Implementation
    protected int CloseMP3File(byte[] handle) {
        open.remove(handle);
        return 0;
    }

    @Implementation
    protected int Open3GPFile(byte[] handle, byte[] path, boolean useCrypto, byte[] audioKey, boolean[] encrypted) {
        return -1;
    }

    private static final class Mp3 {
        private final byte[] data;
        private Bitstream in;
        private Decoder decoder;
        private Header next;
        private double ms, credit;
        final int sampleRate;

        Mp3(byte[] data) throws BitstreamException {
            this.data = data;
            if (!seek(0) || next == null) throw new BitstreamException(Bitstream.UNKNOWN_ERROR, null);
            sampleRate = next.frequency();
        }

        /** Restarts and skips whole frames that end before ms. */
        boolean seek(int target) {
            try {
                in = new Bitstream(new ByteArrayInputStream(data));
                decoder = new Decoder();
                ms = credit = 0;
                while ((next = in.readFrame()) != null && ms + length(next) <= target) {
                    ms += length(next);
                    in.closeFrame();
                }
                return true;
            } catch (BitstreamException e) {
                return false;
            }
        }

        private static double length(Header h) {
            int samples = h.layer() == 1 ? 384 : h.layer() == 3 && h.version() != Header.MPEG1 ? 576 : 1152;
            return 1000.0 * samples / h.frequency();
        }

        int decode(byte[] pcm, long[] positionMs, float rate) {
            Header h;
            try {
                h = next != null ? next : in.readFrame();
            } catch (BitstreamException e) {
                return 0;
            }
            next = null;
            if (h == null) return 0;
            positionMs[0] = Math.round(ms);
            ms += length(h);
            try {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, in);
                short[] s = out.getBuffer();
                int ch = out.getChannelCount(), frames = out.getBufferLength() / ch;
                // Speed change works by counting whole frames: at rate 2 each frame adds 0.5, so
                // frames alternate between -10 and one copy; at rate 0.5 each frame adds 2, so it
                // is written twice, as far as pcm holds.
                credit += 1 / rate;
                int copies = Math.min((int) credit, pcm.length / Math.max(1, frames * 4)), k = 0;
                credit -= (int) credit;
                for (int c = 0; c < copies; c++) {
                    for (int i = 0; i < frames * 2; i++) {
                        short v = s[ch == 1 ? i / 2 : i];
                        pcm[k++] = (byte) v;
                        pcm[k++] = (byte) (v >> 8);
                    }
                }
                return k > 0 ? k : -10;
            } catch (Exception e) {
                return -1;
            } finally {
                in.closeFrame();
            }
        }
    }

    static String path(byte[] zeroTerminated) {
        int n = 0;
        while (n < zeroTerminated.length && zeroTerminated[n] != 0) n++;
        return new String(zeroTerminated, 0, n, ISO_8859_1);
    }

    /** A ".en" file is the contents-encrypted copy: AES on each 16-byte block, the last zero-filled. */
    static byte[] readFile(String path, byte[] contentsKey) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(path));
        if (!path.endsWith(".en")) return b;
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentsKey, "AES"));
        b = c.doFinal(b);
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) n--;
        return Arrays.copyOf(b, n);
    }

    /** AES/CBC/PKCS5 with the IV as the first block, as BaseParser.decrypt reads it. */
    static byte[] cbcDecrypt(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return c.doFinal(data, 16, data.length - 16);
    }

    private static void block(int mode, byte[] key, byte[] in, byte[] out) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            c.doFinal(in, 0, 16, out, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Declares native entry points only, with no fields or Java logic, so every behavior lives in the
 * libraries that the static initializer loads. Because these are instance methods, a caller must
 * construct an instance before calling any of them. Array arguments are references that the native
 * side can write into, while primitive arguments are copies, so values beyond the return value can
 * come back only through arrays.
 */
package calrilio.amrwp;

public final class AMRWP {
	static {
        System.loadLibrary("sonic");
        System.loadLibrary("mad");
        System.loadLibrary("amrwbp-full");
	}

    /**
     * Returns void, so output can reach the caller only through writes into the passed arrays or
     * through a thrown exception.
     */
    public native void encryptContents(byte[] data, byte[] key, byte[] result);

    public native void decryptContents(byte[] data, byte[] key, byte[] result);

    public native void setContentsAesKey(byte[] key);
    
    public native long setRate(float rate);
    
	public native int OpenMP3File(byte[] param,
	        byte[] key,
	        boolean useCrypto,
	        byte[] handlePtr,
	        boolean[] gaplessEnabled,
	        int[] outInfo,
	        float seekMs);
	
	public native int CloseMP3File(byte[] mp3Handle);
	
	/**
	 * outputSize is a long[] rather than a long because a primitive argument is a copy, so a size
	 * reported back to the caller must go through the array.
	 */
	public native int MP3DecodeNextFrame(byte[] result,
	        long[] outputSize,
	        byte[] mp3Handle);
	
	public native int MP3SeekToMillisecond(int mp3Handle, byte[] outputArray);

	public native int getMP3FileHandleSize();
	
	public native long dfreadmp3(byte[] pcmOutput,
			long readSize,
			long unknown,
			byte[] mp3Handle);

    public native int Open3GPFile(byte[] param,
            byte[] key,
            boolean useCrypto,
            byte[] handlePtr,
            boolean[] gaplessEnabled);
	
	public native int Close3GPFile(byte[] mp4Handle);
	
	public native int get3GPFileHandleSize();
	
	public native int va3gpGetCurrentPosition(int[] aacHandle, long[] mp4Handle);
	
	public native int va3gpSetReadPointer(int[] aacHandle, int mp4Handle);
	
	public native int va3gpInitReadModule(int[] handlePtr);
	
	public native int va3gpOpenFileRead(int[] result, byte[] fileName, int fileNameLength, byte[] buffer);
	
	public native int va3gpCloseReadModule(int[] handlePtr);
	
	public native int va3gpGetDuration(int[] aacHandle, long[] outputArray);
	
	public native int va3gpGetNextFrame(int[] aacHandle, byte[] pcmOutput);
	
	public native long dfread3gp(byte[] data_out,
     		long readSize,
     		long unknown,
     		byte[] fileHandle);
	
	public native long TGPMillisecondToSample(byte[] aacHandle, int milliseconds, int sampleRate, int[] outputArray);

	public native long TGPSeekToSample(byte[] aacHandle, int mode, long sample);

	public native int DIFamrwbpinit(int[] aacHandle,
            int[] pointer,
            int sampleRate,
            int numChannels,
            int bitWidth,
            int framesToBuffer,
            float timeValue);

	public native int DIFamrwbpdecode(int[] aacHandle,
            byte[] pcmOut,
            byte[] data_in);
	
	public native int DIFamrwbpgetFrameProperties(int[] aacHandle,
            byte[] data_in,
            int[] frameSize,
            int[] frameProperties);

	public native int DIFamrwbpqueryBlockSize(int[] aacHandle, int[] blockSize);
}

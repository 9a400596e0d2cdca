package ui_Controller.paths;

public class ChannelMask {
	/**
	 * Only the high byte counts: 0x0100 and 0x01FF match, 0x0300 does not.
	 */
	public static final boolean isMaskedTo256(int value) {
		return matchesMask(value, 0x0100);
	}
	
	public static final boolean isMaskedTo768(int value) {
		return matchesMask(value, 0x0300);
	}
	
	public static final boolean isMaskedTo1024(int value) {
		return matchesMask(value, 0x0400);
	}
	
	// Compares the high byte of the value with the given mask.
	private static final boolean matchesMask(int value, int mask) {
		return (value & 0xFF00) == mask;
	}
}

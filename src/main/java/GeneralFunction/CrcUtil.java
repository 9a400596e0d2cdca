package GeneralFunction;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF) over advertisement bytes, as the
 * camera computes it for its address CRC and the picocam check; the result is high byte first.
 */
public class CrcUtil {

	public static byte[] compute(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return new byte[] {(byte) (crc >> 8), (byte) crc};
	}
}

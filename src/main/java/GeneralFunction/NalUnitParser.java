package GeneralFunction;

public class NalUnitParser {

	/**
	 * Expects a 4-byte start code before the NAL header at byte 4. Returns 0 for IDR or SPS, 1 for
	 * other listed types, and -1 for unknown types or arrays of 4 bytes or fewer.
	 */
	public static int parseNalType(byte NalBitStream[]) {
		int naltype = -1;
		if (NalBitStream != null && NalBitStream.length > 4) {
			// byte[4]: the low 5 bits define the nal type
			// 0x01 -0x05 are VCL series like IDR, non-IDRs etc
			// 6 - supplemental info
			// 7&8 - seq and pic param set

			int nalbyte = NalBitStream[4] & 0x1F;// byte nal
			switch (nalbyte) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 8:
			case 10:
			case 11:
			case 12:
				naltype = 1;
				break;
			case 5:
				naltype = 0;
				break; // IDR slice
			case 7:
				naltype = 0;
				break; // SPS
			case 9: {// AU delimeter
				// look for the next 00 00 00 01 start code and parse the nal behind it
				byte tmpNalBitStream[];
				int i, j = 0;
				boolean found = false;
				for (j = 0, i = 5; i < NalBitStream.length; i++) {
					if (j == 0 && NalBitStream[i] == 0) {
						j++;
					} else if (j > 0 && j < 3 && NalBitStream[i] == 0) {
						j++;
					} else if (j == 3 && NalBitStream[i] == 1) {
						found = true;
						break;
					} else {
						j = 0;
					}
				}

				// i sits on the 01 byte, so copying from i-3 rebuilds a start code plus header,
				// with the header at index 4 for the recursive call.
				if (found && i + 1 < NalBitStream.length) {
					tmpNalBitStream = new byte[5];
					System.arraycopy(NalBitStream, i - 3, tmpNalBitStream, 0,
							5);
					naltype = parseNalType(tmpNalBitStream);
				}
			}
				break;
			default:
				naltype = -1;
				break;
			}
		}
		return naltype;
	}

	/**
	 * True only when the NAL, or the one after an access unit delimiter, is IDR or SPS.
	 */
	public static boolean isValidNal(byte NalBitStream[]) {
		boolean retVal = false;
		switch (parseNalType(NalBitStream)) {
		case 0:
			// IDR / SPS / Seq params
			retVal = true;
			break;
		case 1:
			retVal = false;
			break;
		case -1:
			retVal = false;// Invalid Nal
			break;
		}
		return retVal;
	}
}

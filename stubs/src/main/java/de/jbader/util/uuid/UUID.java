package de.jbader.util.uuid;

/**
 * Stand-in for the UUID class of the de.jbader UUID library (not served by any registry):
 * the members the project calls, handing on to java.util.UUID.
 */
public class UUID {
	private final java.util.UUID uuid;

	public UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	/** The 16 bytes of the UUID, most significant first. */
	public byte[] getBytes() {
		byte[] bytes = new byte[16];
		long[] halves = { uuid.getMostSignificantBits(), uuid.getLeastSignificantBits() };
		for (int i = 0; i < 16; i++) {
			bytes[i] = (byte) (halves[i / 8] >>> (8 * (7 - i % 8)));
		}
		return bytes;
	}

	public String toString() {
		return uuid.toString();
	}

	public boolean equals(Object o) {
		return o instanceof UUID && ((UUID) o).uuid.equals(uuid);
	}

	public int hashCode() {
		return uuid.hashCode();
	}
}

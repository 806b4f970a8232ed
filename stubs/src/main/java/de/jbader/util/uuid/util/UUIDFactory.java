package de.jbader.util.uuid.util;

import de.jbader.util.uuid.UUID;

/**
 * Stand-in for the UUID factory of the de.jbader UUID library (not served by any registry):
 * hands out random UUIDs made by java.util.UUID.
 */
public class UUIDFactory {

	public static UUIDFactory create() {
		return new UUIDFactory();
	}

	public UUID createUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}
}

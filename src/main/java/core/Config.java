/*
 * Holds the little-endian byte order used to parse received frames.
 */
package core;

import java.nio.ByteOrder;

public class Config {

	public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

}

/*
 * Loads a properties file, turning an I/O failure into an unchecked exception, and reads values as
 * ints.
 */
package utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {

	public static Properties read(String path) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + path, e);
		}
		return p;
	}

	public static int getInt(Properties p, String key) {
		// A missing key throws NullPointerException, and " 8 " parses as 8.
		return Integer.parseInt(p.getProperty(key).trim());
	}
}

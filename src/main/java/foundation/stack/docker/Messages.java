/*
 * Looks up user-facing text by key in the "messages" resource bundle for the default locale.
 */
package foundation.stack.docker;

import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {

	public static String translate(String key) {
		// A key absent from the bundle makes getString throw MissingResourceException.
		return ResourceBundle.getBundle("messages", Locale.getDefault()).getString(key);
	}
}

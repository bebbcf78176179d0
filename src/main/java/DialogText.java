/**
 * Dialogue typewriter.
 */
final class DialogText {
	/**
	 * Starts empty rather than null, so its length reads zero before loading.
	 */
	String[] lines = new String[0];
	int lineIndex;
	int lineMode;
	int lineCount;
	int charCount;
}

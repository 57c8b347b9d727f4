package nz.co.valdavio.regionals.util;

/**
 * Static utility methods pertaining to String instances.
 */
public class Strings {

  /**
   * Returns the string if it is not empty, or null otherwise.
   * 
   * @param string the string to test and possibly return
   * @return {@code string} if it is not empty; {@code null} otherwise
   */
  public static String emptyToNull(String string) {
    // Only the exact empty string becomes null. Whitespace and null pass through unchanged.
    return "".equals(string) ? null : string;
  }

  /**
   * Returns the given string if it is non-null; the empty string otherwise.
   * 
   * @param string the string to test and possibly return
   * @return {@code string} itself if it is non-null; {@code ""} if it is null
   */
  public static String nullToEmpty(String string) {
    // Only null is replaced, so an empty string returns as itself.
    return (string == null) ? "" : string;
  }

  private Strings() {
  }

}

/*
 * Holds argument checks that throw at once when a caller breaks a rule, and hand back the checked
 * value so the check fits inside an expression.
 */
package nz.co.valdavio.regionals.util;

/**
 * Static utility methods that check a method's arguments.
 */
public final class Preconditions {

  /**
   * Ensures that an object reference is not null.
   * 
   * @param reference the object reference to check
   * @param errorMessage the message of the exception, through String.valueOf
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      // String.valueOf turns a null message into the text "null" instead of failing.
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  private Preconditions() {
  }

}

/*
 * Checks a string's length against a minimum and an optional maximum, where a maximum of zero or
 * less means no upper limit.
 */
package com.dorroren.tagging.rules.constraints;

public class TextPhraseConstraint implements PhraseConstraint {

  private final String fieldName;

  protected final int minlength;
  protected final int maxlength;

  public int getMinlength() {
    return minlength;
  }

  public int getMaxlength() {
    return maxlength;
  }

  public TextPhraseConstraint(int minlength, int maxlength, String fieldName) {
    this.minlength = minlength;
    this.maxlength = maxlength;
    this.fieldName = fieldName;
  }

  public TextPhraseConstraint(String fieldName) {
    // Zero bounds accept any non-null string, including the empty one.
    this(0, 0, fieldName);
  }

  public boolean isValid(String test) {
    if (test == null) return false;
    int i = test.length();
    if (i < minlength) return false;
    if (maxlength > 0 && i > maxlength) return false;
    return true;
  }

  public boolean isValid(Object test) {
    // Rejects null and non-String values before the length check.
    if (!(test instanceof String)) return false;
    return isValid((String) test);
  }

  public String getFieldName() {
    return fieldName;
  }

}

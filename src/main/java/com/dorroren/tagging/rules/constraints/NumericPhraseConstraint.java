/*
 * Accepts a string of one to ten characters that parses as an int and, unless out-of-range values
 * are allowed, lies between low and high inclusive; for example, with low 1 and high 12, "13"
 * fails.
 */
package com.dorroren.tagging.rules.constraints;

import com.dorroren.utils.StringUtils;

public class NumericPhraseConstraint extends TextPhraseConstraint {

  protected final int low;
  protected final int high;
  protected final boolean anyValue;

  public NumericPhraseConstraint(int low, int high, boolean allowOutOfRangeValues, String fieldName) {
    super(1, 10, fieldName);  // typically 10 digits is the most you would need
    this.low = low;
    this.high = high;
    this.anyValue = allowOutOfRangeValues;
  }

  @Override
  public boolean isValid(String test) {
    if (super.isValid(test) == false) return false;

    int i = StringUtils.stringToInt(test, Integer.MIN_VALUE);

    // Integer.MIN_VALUE is passed as the parse default, so any string that yields that value is
    // rejected here.
    if (i == Integer.MIN_VALUE) return false;
    if (anyValue) return true;

    if (i < low || i > high) return false;

    return true;

  }

}

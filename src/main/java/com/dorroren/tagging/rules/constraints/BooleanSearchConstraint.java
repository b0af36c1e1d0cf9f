/*
 * Restricts a field to a two-item selection whose display names map to the values "true" and
 * "false".
 */
package com.dorroren.tagging.rules.constraints;

import com.dorroren.tagging.rules.engine.NameValue;

import java.util.Arrays;

public class BooleanSearchConstraint extends SelectionPhraseConstraint {

  public BooleanSearchConstraint(String trueName, String falseName, String fieldName) {
    super(Arrays.asList(new NameValue[] { new NameValue(trueName, "true"), new NameValue(falseName, "false") }), fieldName);
  }

}

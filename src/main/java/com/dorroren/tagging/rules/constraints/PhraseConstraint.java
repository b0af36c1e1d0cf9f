/*
 * Contract for checking a candidate value against a field's input rule.
 */
package com.dorroren.tagging.rules.constraints;

public interface PhraseConstraint {

  public boolean isValid(Object test);

  public String getFieldName();

}

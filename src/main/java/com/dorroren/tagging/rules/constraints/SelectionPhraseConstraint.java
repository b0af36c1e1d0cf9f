/*
 * Tests whether a value belongs to a list of allowed name/value items, matching a string against
 * item values and a collection against the items themselves.
 */
package com.dorroren.tagging.rules.constraints;

import com.dorroren.tagging.rules.engine.NameValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectionPhraseConstraint implements PhraseConstraint {

  /**
   * Transient, so Java serialization skips it and a deserialized instance holds null until
   * setValidItems runs.
   */
  private transient List<NameValue> validItems;
  private final String fieldName;

  public List<NameValue> getValidItems() {
    return new ArrayList<NameValue>(validItems);
  }

  public void setValidItems(List<NameValue> valid) {
    this.validItems = valid;
  }

  public SelectionPhraseConstraint(List<NameValue> validItems, String fieldName) {
    super();
    this.validItems = validItems;
    this.fieldName = fieldName;
  }

  @Override
  public String toString() {
    return "SelectionPhraseConstraint [validItems=" + validItems + "]";
  }

  public boolean isValid(Object test) {
    if (test instanceof String) {
      // Compares the string with each item's value, not its name; an empty list gives false.
      for (NameValue item : validItems) if (test.equals(item.getValue())) return true;
      return false;
    }
    // Elements are compared with whole items via equals; an empty collection passes.
    if (test instanceof Collection) return validItems.containsAll((Collection) test);
    return false;
  }

  public String getFieldName() {
    return fieldName;
  }

}

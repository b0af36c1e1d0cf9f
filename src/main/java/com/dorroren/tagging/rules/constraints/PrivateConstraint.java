/*
 * Boolean selection for the private field, labelled true and false.
 */
package com.dorroren.tagging.rules.constraints;

public class PrivateConstraint extends BooleanSearchConstraint {

  public PrivateConstraint() {
    super("true", "false", "private");
  }

}

/*
 * Checked exception for failures while evaluating a rule condition; the matches methods of
 * conditions declare it. Each of its four constructors passes its arguments straight to
 * RuleEngineException.
 */
package com.dorroren.tagging.rules.exceptions;

/**
 * Thrown when there is an error with a rule.
 * 
 */
public class RuleEngineConditionException extends RuleEngineException {

    private static final long serialVersionUID = -1430025915854817363L;

    public RuleEngineConditionException() {
        super();
    }

    public RuleEngineConditionException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuleEngineConditionException(String message) {
        super(message);
    }

    public RuleEngineConditionException(Throwable cause) {
        super(cause);
    }

}

package com.dorroren.tagging.rules.exceptions;

/**
 * Thrown when there is an error performing an action.
 * 
 */
public class RuleEngineActionException extends RuleEngineException {

    /**
     * Fixed serial version keeps serialized instances readable across builds; change it only when
     * the serialized form changes.
     */
    private static final long serialVersionUID = -4141277276958588807L;

    /**
     * Constructor.
     */
    public RuleEngineActionException() {
        // With no message and no cause, getMessage() and getCause() both return null.
        super();
    }

    /**
     * Constructor.
     * 
     * @param message message
     * @param cause cause
     */
    public RuleEngineActionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     * 
     * @param message message
     */
    public RuleEngineActionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param cause cause
     */
    public RuleEngineActionException(Throwable cause) {
        super(cause);
    }

}

/*
 * Checked root of the rule engine's exceptions, extending Exception. Its constructors are
 * protected, so code outside this package can only create one of its subclasses.
 */
package com.dorroren.tagging.rules.exceptions;

/**
 * Base Exception class for any Rule Engine Exceptions
 * 
 */
public class RuleEngineException extends Exception {

    private static final long serialVersionUID = -4124516008148681636L;

    protected RuleEngineException() {
        super();
    }

    protected RuleEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    protected RuleEngineException(String message) {
        super(message);
    }

    protected RuleEngineException(Throwable cause) {
        super(cause);
    }
}

package com.obvavik.hl7bridge;

/**
 * Exception thrown by implementations of EndPoint to indicate the message cannot
 * be sent.
 * 
 */
public class UnableToSendException extends Exception {

    public UnableToSendException() {
        super();
    }
    
    public UnableToSendException(String s) {
        super(s);
    }
    
    /**
     * The nested forms keep the underlying cause, as the listeners do when wrapping IO failures.
     */
    public UnableToSendException(String s, Throwable nested) {
        super(s, nested);
    }
    
    public UnableToSendException(Throwable nested) {
        super(nested);
    }

}

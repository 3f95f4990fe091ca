package com.vector.davinci.util.exceptions;

/**
 * This exception is just thrown in testcases simulating client code exceptions.
 */
public class TestClientCodeRuntimeException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps the serialized form compatible across recompiles.
     */
    private static final long serialVersionUID = 8882107740691561310L;

}

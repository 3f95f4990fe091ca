package com.vector.davinci.util.exceptions;

/**
 * Designates exceptions which contain the complete cause-chain in the message. These exceptions should be used to stop
 * any further analysis of the exception-cause chain.
 * 
 */
public interface IExceptionAggregatesCauseChainInMessage
{

}

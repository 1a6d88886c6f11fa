/*
 * Checked exception with a message and optional cause, created only by classes in this package.
 */
package com.telsalix.hops.core;

public class CommandException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    CommandException(String message, Throwable cause)
    {
        super(message, cause);
    }
    CommandException(String message)
    {
        super(message);
    }
}

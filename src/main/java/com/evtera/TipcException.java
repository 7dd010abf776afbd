package com.evtera;

/**************************************************************************
 * Thrown when an operation fails, optionally with an error number.
 *********************************************************************** 
 */  

public class TipcException extends Exception {
    /**
     * This stays 0 unless the two-argument constructor or setErrNum sets it, so 0 means no number
     * was given.
     */
    private int errNum = 0;

    /**
     * Constructs a TipcException without an associated error number or message.
     */
    public TipcException() {}
    
    /**
     * Constructs a TipcException with the specified error number and message arguments.
     * @param errNum  an integer representing an error code.
     * @param msg     a string representing an error message.
     */
    public TipcException(int errNum, String msg) {
        super(msg);
        this.errNum = errNum;
    }
    
    /**
     * Constructs a TipcException with the specified message argument. 
     * @param msg a string representing an error message.
     */
    public TipcException(String msg) {
        // Only the message is set here, and errNum keeps its default of 0.
        super(msg);
    }

    /**
     * Retrieves the error number for a TipcException.
     * @return an integer representing an error code.
     * @see TipcException
     */
    public int getErrNum() {
        return this.errNum;
    }

    /**
     * Assign an error number to  a TipcException.
     * @param errNum an integer error value.
     */
    public void setErrNum(int errNum) {
        // This lets an error number be attached after construction, for instance to an exception
        // built with only a message.
        this.errNum = errNum;
    }
}

package com.lordadex.honeylocation.mobile.request;

import com.lordadex.honeylocation.mobile.ResourceStore;

/**
 * RetryTask gives codes 0 and 6 their own handling; every other code is treated alike.
 */
public final class ServiceException extends Exception {
    
    /** The error code. */
    private final int code;
    
    /** The English-language message. If non-null then this is used instead of
        a mapped String table message. */
    private final String message;
    
    /**
     * Constructs a ServiceException.
     * @param code the error code
     */
    public ServiceException(int code) {
        super();
        this.code = code;
        message = null;
    }
    
    /**
     * Constructs a ServiceException.
     * @param code the error code
     * @param message the English-language error description
     */
    public ServiceException(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }
    
    /** Get a description.
     *  @return an explanation of the problem */
    public final String getMessage() {
        // An explicit message takes precedence. Otherwise codes 6 and 0 map to string table
        // entries, and any other code returns Exception's message, which is null because super()
        // is given none.
        if (message != null) {
            return message;
        }
        ResourceStore table = ResourceStore.getInstance();
        switch (code) {
            case 6 :
                return table.getText(89);
            case 0 :
                return table.getText(84);
            default :
                return super.getMessage();
        }
    }
    
    /**
     * Get the code associated with this exception.
     * @return the error code
     */
    public final int getCode() {
        return code;
    }
}

package swat;

/**
 * Class for encapsulating method return code information.
 *
 */

public class ReturnCode
{
    /**
     * Constructs a new instance of an object with the specified return
     * code and message.
     *
     * @param  code     Method return code.
     * @param  message  Method return message (explanation).
     */
    
    public ReturnCode(int code, String message)
    {
        // The exception stays null with this constructor.
        this.code = code;
        this.message = message;
    }

    /**
     * Constructs a new instance of an object with the specified return
     * code, message, and Java exception information.
     *
     * @param  code       Method return code.
     * @param  message    Method return message (explanation).
     * @param  exception  Java exception information.
     */
    
    public ReturnCode(int code, String message, Throwable exception)
    {
        // The exception may be null; toString then prints the word null.
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    /**
     * Returns the method return code.
     *
     * @return  The return code.
     */
    
    public int getCode()
    {
        // The codes match the cwa.RC_* constants, where 0 means success.
        return this.code;
    }

    /**
     * Returns the method return message.
     *
     * @return  The return message (explanation).
     */
    
    public String getMessage()
    {
        return this.message;
    }
    
    /**
     * Returns the Java exception information, if any.
     *
     * @return  The Java exception information as a
     *          <TT>java.lang.Throwable</TT> object.
     */
    
    public Throwable getException()
    {
        return this.exception;
    }

    /**
     * Converts this object to a string.
     *
     * @return  A string representation of this object.
     */
   
    public String toString()
    {
        StringBuffer sb = new StringBuffer("{ rc=");
        sb.append(this.code).append("; message=").append(this.message).append("; ");
        sb.append("exception=");
        // A null exception prints as text, e.g. "{ rc=6; message=Unable to find matching entry:
        // (mail=a@b); exception=null }".
        sb.append(this.exception == null ? "null" : exception.toString());
        sb.append(" }");
        return sb.toString();
    }
    
    /*======================*
     * PRIVATE CLASS DATA   *
     *======================*/
    
    private int       code    = 0;
    private String    message = new String();
    private Throwable exception = null;
}

/*
 * Small exception helpers: a type check over a cause chain, a sleep that rethrows unchecked, a
 * message with a class-name fallback, and a one-level cause lookup.
 */
package aws157.instancecontroller.util;

/*
 * Having uglies?  This might be the place to put it!
 */
public class ExceptionUtils {
    
    @SuppressWarnings("rawtypes")
	public static boolean isOf(Throwable e, Class c) {
        Throwable temp = e;
        boolean isMatch = false;
        // Walks e and then each successive cause, stopping at the first link that is an instance
        // of c or when the chain ends.
        while (!isMatch && temp!=null) {
            isMatch = c.isInstance(temp);
            temp = temp.getCause();
        }
        return isMatch;
    }
    
    /**
     * NEVER FORGET: this method will consume the interrupted flag
     * 
     * @param millisec
     */
    public static void sleepWithRuntimeEx(long millisec) {
        try {
            Thread.sleep(millisec);
        } catch (InterruptedException e) {
            // Wrapping as unchecked lets callers sleep without declaring InterruptedException.
            throw new RuntimeException(e);
        }
    }
    
    public static String extractMeaningfulMessage(Throwable t){
        String message = t.getMessage();
        
        if (StringUtils.isNullOrEmpty(message)) {
            // For example, a NullPointerException with no message yields "NullPointerException".
            message = t.getClass().getSimpleName();
        }
        
        return message;
    }
    
    static Throwable extractRealCause(Throwable e) {
        // Looks only one level deep; a cause's own cause is not followed.
        Throwable t = e.getCause();
        if (t!=null) {
            return t;    
        } else {
            return e;
        }
    }
}

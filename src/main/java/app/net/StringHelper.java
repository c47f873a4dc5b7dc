/*
 * Provides static helpers. Some assemble text and ints in a fixed order, either into a new builder
 * or into the caller's builder. A null-parameter check throws an exception naming the calling
 * method, found by walking the current stack. Two lookups map small int codes to results and throw
 * for anything else, and a map helper stores wrapped values.
 */
package app.net;

import java.util.HashMap;

import values.ValueWrapper;

import intrinsics.ExceptionReporter;

public abstract class StringHelper {

    public static StringBuilder buildStringIntString(String a, String b, int num) {
        // Order is a, then num, then b; for example ("x=", ";", 5) gives "x=5;".
        return new StringBuilder(a).append(num).append(b);
    }

    public static StringBuilder buildMixed(String a, int num1, String b, int num2, String c) {
        return new StringBuilder(a).append(num1).append(b).append(num2).append(c);
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        // Mutates the caller's builder, and the returned string includes whatever it already held.
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String appendMixedFive(StringBuilder sb, String first, int second, String third, int fourth) {
        // Appends four values in argument order; earlier builder contents are kept in the result.
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
        return sb.toString();
    }

    public static String appendStringIntString(StringBuilder sb, String first, int second, String third) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    public static String appendStringThenInt(StringBuilder sb, String text, int num) {
        sb.append(text);
        sb.append(num);
        return sb.toString();
    }

    public static String appendIntThenString(StringBuilder sb, int num, String text) {
        sb.append(num);
        sb.append(text);
        return sb.toString();
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    /**
     * A val of 0 stands for the null case; any non-zero value returns at once.
     */
    public static void throwIfNullParameter(int val, String paramName) {
        if (val != 0) return;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Frames are matched on this class name to locate the caller.
        String className = ExceptionReporter.class.getName();
        int i = 0;

        // Skip to the reporter's frames, then past them to find the caller
        while (!stack[i].getClassName().equals(className)) {
            i++;
        }
        // Leaves i at the first frame after the run of reporter frames, which is taken as the
        // caller.
        while (stack[i].getClassName().equals(className)) {
            i++;
        }

        StackTraceElement caller = stack[i];
        String msg = "Parameter specified as non-null is null: method "
                + caller.getClassName() + "." + caller.getMethodName()
                + ", parameter " + paramName;

        NullPointerException npe = new NullPointerException(msg);
        // The exception and the reporter's class name are handed to ExceptionReporter before the
        // throw.
        ExceptionReporter.sanitizeStackTrace(npe, ExceptionReporter.class.getName());
        throw npe;
    }

    public static int sumOfFour(int a, int b, int c, int d) {
        // Int addition wraps, so Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
        return a + b + c + d;
    }

    public static String appendIntToString(int num, String text) {
        return new StringBuilder(text).append(num).toString();
    }

    public static int validateCode(int code) {
        // Codes 1 to 4 are returned unchanged; throw null raises a NullPointerException for every
        // other value.
        if (code != 1 && code != 2 && code != 3) {
            if (code == 4) return 4;
            throw null;
        }
        return code;
    }

    public static String anchorName(int type) {
        // Maps 1 to 9 onto anchor names, so 4 gives "RIGHT"; other values raise a
        // NullPointerException.
        switch (type) {
            case 1: return "NONE";
            case 2: return "LEFT";
            case 3: return "TOP";
            case 4: return "RIGHT";
            case 5: return "BOTTOM";
            case 6: return "BASELINE";
            case 7: return "CENTER";
            case 8: return "CENTER_X";
            case 9: return "CENTER_Y";
            default: throw null;
        }
    }

    public static String concatPair(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static void putWrapped(String value, HashMap map, String key) {
        // The raw HashMap replaces any existing mapping for the key with the new wrapper.
        map.put(key, new ValueWrapper(value));
    }

    public static String concatBuilder(String prefix, StringBuilder sb) {
        // Copies the builder's current contents and leaves the builder itself unchanged.
        return new StringBuilder(prefix).append(sb).toString();
    }
}

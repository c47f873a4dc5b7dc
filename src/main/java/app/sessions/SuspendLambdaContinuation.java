/*
 * Continuation for a RegexConstants.a call: n stores the resumed value in result, sets the sign
 * bit of label, and calls owner.a(null, this) again.
 */
package app.sessions;

public final class SuspendLambdaContinuation extends k4.c_2 {
    public Object result;
    public final RegexConstants owner;
    public int label;
    public Object lastValue;

    public SuspendLambdaContinuation(RegexConstants owner, k4.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.a(null, this);
    }
}

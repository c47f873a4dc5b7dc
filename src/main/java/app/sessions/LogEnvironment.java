/*
 * Logging environments mapped through a to fixed integer codes 0 to 3, where 0 means unknown.
 */
package app.sessions;

public enum LogEnvironment implements J3.f_2 {
    LOG_ENVIRONMENT_UNKNOWN(0),
    LOG_ENVIRONMENT_AUTOPUSH(1),
    LOG_ENVIRONMENT_STAGING(2),
    LOG_ENVIRONMENT_PROD(3);

    public final int value;

    LogEnvironment(int value) {
        this.value = value;
    }

    @Override
    public final int a() {
        return this.value;
    }
}

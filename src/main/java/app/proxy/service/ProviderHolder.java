/*
 * Wraps a single ProviderPort reference that never changes after construction.
 */
package app.proxy.service;

public final class ProviderHolder {
    public final ProviderPort holder;

    public ProviderHolder(ProviderPort holder) {
        this.holder = holder;
    }
}

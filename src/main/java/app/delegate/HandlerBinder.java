package app.delegate;

import java.nio.ByteBuffer;

import app.proxy.PublisherStub;
import proxy.Publisher;

/**
 * The binder registered with the plugin: the plugin publishes its frames to it, and publisher
 * carries this app's frames to the plugin.
 */
public final class HandlerBinder extends PublisherStub {
    public Publisher publisher;

    @Override
    public final void publish(byte[] data, int offset, int length) {
        ByteBuffer frame = ByteBuffer.wrap(data, offset, length);
        int type = frame.get();
        DelegateAdapter.getInstance().deliver(type, frame.getInt(), data, offset + 5, length - 5);
    }
}

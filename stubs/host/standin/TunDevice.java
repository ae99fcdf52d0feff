/*
 * Stand-in for the tun device: a Robolectric shadow of VpnService.Builder, used by the start and
 * the tests. The platform builder can't run in the JVM, so establish() hands out one end of a
 * loopback socket pair; the other end, device(), is the network side a test writes packets into
 * and reads the server's replies from.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class TunDevice {
    private static volatile SocketChannel device;

    @RealObject VpnService.Builder builder;

    public static SocketChannel device() {
        return device;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel appEnd = SocketChannel.open(listener.getLocalAddress());
        SocketChannel deviceEnd = listener.accept();
        listener.close();
        Field fd = appEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        device = deviceEnd;
        return new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd)) {
            @Override
            public void close() {
                // Closing the device side ends the app's blocked read, as a torn-down tun does; the
                // app's own streams close its end.
                try {
                    deviceEnd.close();
                } catch (Exception e) {
                }
            }
        };
    }
}

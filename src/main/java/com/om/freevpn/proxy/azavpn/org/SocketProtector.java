package com.om.freevpn.proxy.azavpn.org;

import java.net.Socket;

public interface SocketProtector {
	boolean protect(Socket socket);
}

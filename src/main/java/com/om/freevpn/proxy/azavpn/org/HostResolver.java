package com.om.freevpn.proxy.azavpn.org;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
    Resolves a hostname and caches the result.
*/

public class HostResolver
{
    String cachedAddress = "";
    long resolvedAt = 0;
    
    final String host;
    
    public HostResolver(String host)
    {
        this.host = host;
    }
    
    public String resolve()
    throws UnknownHostException
    {
        if (!this.cachedAddress.equals(""))
        {
            return this.cachedAddress;
        }
        String ret = InetAddress.getByName(this.host).getHostAddress();
        this.resolvedAt = System.currentTimeMillis();
        this.cachedAddress = ret;
        return ret;
    }
}

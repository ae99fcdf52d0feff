/*
 * Plain value holder passed to startConnection; every field starts empty, and AppVpnService reads
 * the "node" entry from configJson.
 */
package com.om.freevpn.proxy.azavpn.org;

public class ServerConfig {
    public String profileName = "";
    public String username = "";
    public String configJson = "";
    public String password = "";
}

/*
 * Supplies VpnService.Builder instances; AppVpnService implements it and hands itself to the
 * tunnel.
 */
package com.om.freevpn.proxy.azavpn.org;

import android.net.VpnService;

public interface VpnBuilderProvider {
    public VpnService.Builder createBuilder();
}

/*
 * Copies connection type, "city, country" server text and ISP into three labels.
 */
package com.quanevo

internal fun InternetSpeedActivity.updateConnectionMeta(connLabel: String?, city: String?, country: String?, isp: String?) {
    tvConnType.text = connLabel
    tvConnServer.text = "$city, $country"
    tvConnIsp.text = isp
}

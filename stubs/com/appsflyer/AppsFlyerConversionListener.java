// Stand-in for the AppsFlyer SDK's conversion listener that init takes: nothing here passes one or
// calls it, so it has no members.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}

// Stand-in for Google Play services (not on this machine): the result of a failed connection.
package com.google.android.gms.common;

public final class ConnectionResult {
}

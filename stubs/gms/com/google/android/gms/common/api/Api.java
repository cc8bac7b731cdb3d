// Stand-in for Google Play services (not on this machine): an API that a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}

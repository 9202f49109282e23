// Stand-in for Google Play services' Api token: an API a client is built with; no client reads it.
package com.google.android.gms.common.api;

public final class Api {
}

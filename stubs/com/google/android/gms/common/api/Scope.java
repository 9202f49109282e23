// Stand-in for Google Play services' Scope: an OAuth scope a client asks for; no sign-in reads it.
package com.google.android.gms.common.api;

public final class Scope {
}

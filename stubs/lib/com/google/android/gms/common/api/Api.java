// Stand-in for Google Play services' Api token (what GoogleApiClient.Builder.addApi takes). The
// stand-in client needs no per-API options, so this only names the API.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

package com.evtera;

// A timeout type and its value in seconds, for its owning TipcConnClientImpl.
class TipcTimeout {
    private final TipcConnClientImpl client;
    /**
     * Only the owning client reference is final, so type and value can be reassigned after
     * construction.
     */
    int type;
    double value;

    TipcTimeout(TipcConnClientImpl client, int type, double value) {
        this.client = client;
        this.type = type;
        this.value = value;
    }
}

package com.evtera;

// Pairs an int and a double for its owning TipcConnClientImpl.
class TipcConnClientImpl$2 {
    private final TipcConnClientImpl client;
    /**
     * Only the owning client reference is final, so type and value can be reassigned after
     * construction.
     */
    int type;
    double value;

    TipcConnClientImpl$2(TipcConnClientImpl client, int type, double value) {
        this.client = client;
        this.type = type;
        this.value = value;
    }
}

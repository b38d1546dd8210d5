/*
 * Exposes a result and a payload through getters only.
 */
package com.b.permit.response;

public class ResultHolder {
    private com.codename1.l.a.a_2 result;
    private com.codename1.l.z payload;

    public com.codename1.l.a.a_2 getResult() {
        return result;
    }

    public com.codename1.l.z getPayload() {
        return payload;
    }
}

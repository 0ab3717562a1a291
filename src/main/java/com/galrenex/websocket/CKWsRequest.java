/*
 * Pairs a payload with the Long sequence that serves as the key for matching its reply; the
 * setters return this, so calls can be chained.
 */
package com.galrenex.websocket;

public class CKWsRequest<T> {
    private T data;
    private Long sequence = Long.valueOf(0);

    public CKWsRequest(Long sequence, T data) {
        this.sequence = sequence;
        this.data = data;
    }

    public Long getSequence() {
        return sequence;
    }

    public CKWsRequest<T> setSequence(Long sequence) {
        this.sequence = sequence;
        return this;
    }

    public T getData() {
        return data;
    }

    public CKWsRequest<T> setData(T data) {
        this.data = data;
        return this;
    }


}

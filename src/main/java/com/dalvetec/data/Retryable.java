package com.dalvetec.data;

/**
 * A change that can be tried again; changes with the same key stand for the same retry.
 */
public interface Retryable {

    String toRetryKey();
}

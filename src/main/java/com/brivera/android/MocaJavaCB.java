package com.brivera.android;

/**
 * Single-method callback that receives one string value; subclasses supply the handling.
 */
abstract class MocaJavaCB {
    protected abstract void Callback(String value);
}

/*
 * Lists the lifecycle states a call can pass through.
 */
package com.brivera.android;

public enum MocaCallState {
    None, PreInit, Init, Request, CallAcceptedOnOtherDevice, Connecting, PreActive, Active, Timeout, Rejected, End, Terminated, Failed
}

package com.landicorp.robert.comm.control;

/**
 * The controller the SDK uses by default (its "C version", whose modem ran natively); the modem
 * here is the Java one of PlayThread and DecodeThread.
 */
public class CCommControllerEx extends CommController {
}

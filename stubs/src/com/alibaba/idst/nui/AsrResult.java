/*
 * Stand-in for the Alibaba NUI speech SDK's AsrResult (no registry serves the SDK): what an event
 * carries, the service's whole JSON response and the text it holds.
 */
package com.alibaba.idst.nui;

public class AsrResult {
    public boolean finish;
    public int resultCode;
    public String asrResult;
    public String allResponse;

    public AsrResult(boolean finish, int resultCode, String asrResult, String allResponse) {
        this.finish = finish;
        this.resultCode = resultCode;
        this.asrResult = asrResult;
        this.allResponse = allResponse;
    }
}

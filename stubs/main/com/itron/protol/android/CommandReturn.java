// Stand-in for the itron SDK's CommandReturn (com.itron.protol.android), which no registry serves:
// the answer of a reader command. Only the fields the app reads.
package com.itron.protol.android;

public class CommandReturn {
    public int Return_Result;
    public byte[] ksn;
}

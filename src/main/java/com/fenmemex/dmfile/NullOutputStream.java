package com.fenmemex.dmfile;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream
{
    private static final NullOutputStream INSTANCE = new NullOutputStream();

    private NullOutputStream() {
    }

    /**
     * @return the shared instance
     */
    public static NullOutputStream getInstance() {
        return INSTANCE;
    }

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}

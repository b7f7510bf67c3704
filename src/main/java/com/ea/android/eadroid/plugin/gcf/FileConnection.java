package com.ea.android.eadroid.plugin.gcf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.FileEndpoint;

public final class FileConnection implements FileEndpoint {

    private File file;
    private String location;
    private InputStream rawInput;
    private OutputStream rawOutput;
    private DataInputStream input;
    private DataOutputStream output;

    public FileConnection(String url) {
        location = url;
        file = new File(url.substring("file://".length()));
    }

    @Override
    public final void close() throws IOException {
        if (output != null) {
            output.close();
            output = null;
        }
        if (input != null) {
            input.close();
            input = null;
        }
        if (rawOutput != null) {
            rawOutput.close();
            rawOutput = null;
        }
        if (rawInput != null) {
            rawInput.close();
            rawInput = null;
        }
    }
}

/*
 * Wraps a NativeInterpreter built from a model buffer and forwards run calls to it until close
 * releases it. The delegate field is the only state. Once close has set it to null, run throws
 * IllegalStateException. finalize calls close as a fallback for callers that never close.
 */
package com.zennolia.xsrmservice.interpreter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a model held in a {@link ByteBuffer} through a {@link NativeInterpreter}.
 *
 * <p>Resources must be freed by invoking {@link #close()}.
 */
public final class Interpreter implements AutoCloseable {

    /**
     * Copying the field into a local means the null check and the call use the same reference.
     * Inputs and the outputs map pass to the delegate unchanged.
     */
    public void run(Object[] inputs, Map<Integer, Object> outputs) {
        NativeInterpreter delegate = this.delegate;
        if (delegate == null) {
            throw new IllegalStateException(
                    "Internal error: The Interpreter has already been closed.");
        }
        delegate.run(inputs, outputs);
    }

    /**
     * @param modelBuffer the model data
     * @param options not passed on to the native interpreter
     */
    public Interpreter(ByteBuffer modelBuffer, Options options) {
        // The options argument is ignored, and the native interpreter receives null in its place.
        delegate = new NativeInterpreter(modelBuffer, null);
    }

    NativeInterpreter delegate;

    /** Holds a list of delegates; not read by the constructor. */
    public static class 
            Options {
        final List<LongValue> delegates = new ArrayList<>();
    }

    /** Release resources associated with the {@code Interpreter}. */
    @Override
    public void close() {
        if (delegate != null) {
            delegate.close();
            // Setting the field to null makes a second close do nothing and makes later run calls
            // throw.
            delegate = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}

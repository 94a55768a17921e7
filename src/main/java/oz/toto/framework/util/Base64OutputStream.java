package oz.toto.framework.util;

import android.util.Base64DataException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes or decodes bytes as they are written. Output is complete only after close().
 */
public class Base64OutputStream extends FilterOutputStream {
    private final Base64Coder.Coder coder;
    private final int flags;

    /**
     * Performs Base64 encoding on the data written to the stream,
     * writing the encoded data to the wrapped output stream.
     *
     * @param out the output stream to which encoded data is written
     * @param flags bit flags for controlling the encoder
     */
    public Base64OutputStream(OutputStream out, int flags) {
        this(out, flags, true);
    }

    /**
     * Performs Base64 encoding or decoding on the data written to the
     * stream, writing the encoded/decoded data to the wrapped output
     * stream.
     *
     * @param out the output stream to which encoded/decoded data is written
     * @param flags bit flags for controlling the encoder/decoder
     * @param encode true to encode, false to decode
     */
    public Base64OutputStream(OutputStream out, int flags, boolean encode) {
        super(out);
        this.flags = flags;
        if (encode) {
            coder = new Base64Coder.Encoder(flags, null);
        } else {
            coder = new Base64Coder.Decoder(flags, null);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // notes:
    // write(byte[] b) is not overridden, because FilterOutputStream forwards it to write(byte[], int, int)

    //
    // pending buffer strategy
    //
    private byte[] buffer = null;
    private int bufferPos = 0;

    /**
     * Single bytes are collected in a 1024-byte buffer and handed to the coder in chunks instead
     * of one call per byte.
     */
    @Override
    public void write (int b) {
        if( buffer == null )
            {
            buffer = new byte [1024]; // Default Buffer Size
            }

        if( bufferPos >= buffer.length )
            {
            processBuffer (buffer, 0, bufferPos, false);
            bufferPos = 0; // cursor reset
            }

        buffer[bufferPos++] = (byte)b; // save the pending buffer
    }

    private void flushBuffer () {
        if( bufferPos > 0 )
            {
            processBuffer (buffer, 0, bufferPos, false);
            bufferPos = 0; // cursor reset
            }
    }

    @Override
    public void write (byte[] b, int off, int len) {
        // Pending single bytes go out before the array, so output keeps the order of the writes.
        if (len <= 0) return;

        /* clear pending buffer first */
        flushBuffer ();

        /* process remainder */
        processBuffer (b, off, len, false);
    }

    /**
     * Writes out the remaining data, then closes the wrapped stream
     * (or only flushes it when NO_CLOSE is set).
     */
    @Override
    public void close() {
        try {
            IOException thrown = null;

            // write out the final bits of buffer data
            try {
                flushBuffer ();
                // A finish=true call with no data makes the coder emit its remaining partial
                // group.
                processBuffer (EMPTY_BYTES, 0, 0, true);
            } catch (Exception e) {
                // Non-IO failures propagate at once. An IOException is held so that the wrapped
                // stream is still closed or flushed.
                if (!(e instanceof IOException)) {
                    throw e;
                }
                thrown = (IOException) e;
            }

            try {
                // NO_CLOSE keeps the wrapped stream open
                if ((flags & Base64Coder.NO_CLOSE) == 0) {
                    out.close();
                } else {
                    out.flush();
                }
            } catch (IOException e) {
                // The first failure wins: a close error is reported only if writing the final data
                // succeeded.
                if (thrown == null) {
                    thrown = e;
                }
            }

            if (thrown != null) {
                throw thrown;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // private helpers

    private static byte[] EMPTY_BYTES = new byte[0];

    private void processBuffer (byte[] input, int off, int len, boolean finish) {
		/* make sure the coder's output buffer is large enough */
		try {
			// The coder writes into its own output array. It is reallocated only when shorter than
			// maxOutputSize(len), otherwise reused.
			coder.output = ensureCapacity( coder.output, coder.maxOutputSize(len) );

			if( ! coder.process(input, off, len, finish))
				{
				// A false result from the coder means the input could not be processed. It is
				// reported as Base64DataException.
				throw new Base64DataException ("bad base-64");
				}

			out.write(coder.output, 0, coder.outputSize);
		} catch( Throwable throwable ) 
    {
        // Rethrows coder and wrapped-stream failures, IOException included, unchanged, so write
        // and close need no throws clause.
        throw sneakyThrow(throwable);
    }
    }

    /**
     * ensures the given array has enough space
     * @param buffer
     * @param maxSize
     * @return the buffer if adequate, or a new bigger buffer if not
     */
    private byte[] ensureCapacity( byte[] buffer, int maxSize ) {
        return (buffer == null || buffer.length < maxSize) ? new byte[maxSize] : buffer;
    }

    /**
     * rethrows the given throwable without declaring checked exceptions
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        // The cast is erased at runtime, so the original Throwable is thrown as is. The return
        // type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}

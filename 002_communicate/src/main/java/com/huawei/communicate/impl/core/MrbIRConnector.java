/*
 * Pairs a piped output stream with a piped input stream so that bytes written to one end can be
 * read from the other, as piped streams are meant to be used across threads. The constructor
 * connects the two ends. close closes both, each in its own try, so a failure on the input side
 * still lets the output side close.
 */
package com.huawei.communicate.impl.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MrbIRConnector
{
    private static Logger logger = LoggerFactory.getLogger(MrbIRConnector.class);

    private PipedOutputStream out = new PipedOutputStream();

    public PipedOutputStream getOutputStream()
    {
        return this.out;
    }

    private PipedInputStream in = new PipedInputStream();

    public InputStream getInputStream()
    {
        return this.in;
    }

    MrbIRConnector()
    {
        try
        {
            // A connect failure is only logged, leaving the ends unconnected.
            this.out.connect(in);
        }
        catch (IOException e)
        {
            logger.error(e.toString());
        }
    }

    public void close()
    {
        try
        {
            this.in.close();
        }
        catch (IOException e)
        {
            logger.error(e.toString());
        }

        try
        {
            this.out.close();
        }
        catch (IOException e)
        {
            logger.error(e.toString());
        }
    }
}

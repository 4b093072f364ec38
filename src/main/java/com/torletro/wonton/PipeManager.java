package com.torletro.wonton;

import com.torletro.huf.IHufJS;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The pages' pipes ("HUFPIPEMANAGER"): data written down a pipe goes to the page that reads it, the
 * one started with that pipe's id (DataReceiverExp's "pipeId"). The pipes are the process's, shared
 * by every page's PipeManager, and data written before the reader comes waits for it.
 */
public class PipeManager
{
	private static final HashMap<String, Pipe> sPipes = new HashMap<String, Pipe>();
	private final IHufJS mHufJS;

	private static class Pipe
	{
		final LinkedList<String> waiting = new LinkedList<String>();
		IHufJS reader = null;
		String readerFunc = null;
	}

	public PipeManager(IHufJS hufJS)
	{
		mHufJS = hufJS;
	}

	private static Pipe getPipe(String pipeId)
	{
		Pipe pipe = sPipes.get(pipeId);
		if (pipe == null) {
			pipe = new Pipe();
			sPipes.put(pipeId, pipe);
		}
		return pipe;
	}

	/** Sends data down the pipe: to its reader's function, or kept until a page reads the pipe. */
	public void write(String pipeId, String data)
	{
		synchronized (sPipes) {
			Pipe pipe = getPipe(pipeId);
			if (pipe.reader == null)
				pipe.waiting.add(data);
			else
				pipe.reader.AddJSFunction(pipe.readerFunc, new String[] { pipeId, data });
		}
	}

	/** This page reads the pipe: func(pipeId, data) gets the data waiting in it, then each write. */
	public void read(String pipeId, String func)
	{
		synchronized (sPipes) {
			Pipe pipe = getPipe(pipeId);
			pipe.reader = mHufJS;
			pipe.readerFunc = func;
			// Queued in the order written, before any later write.
			for (String data : pipe.waiting)
				mHufJS.AddJSFunction(func, new String[] { pipeId, data });
			pipe.waiting.clear();
		}
	}
}

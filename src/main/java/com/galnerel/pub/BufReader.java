/*
 * Daemon thread that moves records spilled to the buffer file back into memory: run calls load
 * every 100 ms, and pool calls it as well when the queue is empty. load works under
 * BufWriter.fileLock, reads the whole file, splits it at LF bytes and decodes each line as UTF-8.
 * It skips the file while any record is still queued, which keeps older records ahead of the ones
 * in the file.
 */
package com.galnerel.pub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @filename:BufReader.java
 * @function:SmBuffer的缓存文件读取线程。内存中没有记录时,把BufWriter存入的记录按存入顺序取入内存,并删除缓存文件
 */
public class BufReader extends Thread
{
	private final File bufFile;
	private final LinkedBlockingQueue<String> records=new LinkedBlockingQueue<String>();
	private volatile boolean closed=false;

	public BufReader(String bufPath,String bufferName)
	{
		super("BufReader-"+bufferName);
		setDaemon(true);
		bufFile=BufWriter.getBufFile(bufPath,bufferName);
	}
	/**
	 * 关闭后不再读取文件
	 */
	private void load()
	{
		synchronized(BufWriter.fileLock)
		{
			if(closed||!records.isEmpty()||!bufFile.exists())return;
			try
			{
				byte[] content=Files.readAllBytes(bufFile.toPath());
				List<String> lines=new ArrayList<String>();
				int begin=0;
				for(int ii=0;ii<content.length;ii++)
				{
					if(content[ii]!='\n')continue;
					byte[] line=DataCommand.deCodeFromLine(Arrays.copyOfRange(content,begin,ii));
					lines.add(new String(line,StandardCharsets.UTF_8));
					begin=ii+1;
				}
				//文件删除后记录才进入内存,失败时文件保持不变,下次再取
				Files.delete(bufFile.toPath());
				records.addAll(lines);
			}
			catch(IOException e)
			{
				LogerPub.PrintMsg("告警","读取缓存文件失败:"+e);
			}
		}
	}
	@Override
	public void run()
	{
		while(!closed)
		{
			load();
			try
			{
				sleep(100);
			}
			catch(InterruptedException e)
			{
				break;
			}
		}
	}
	/**
	 * @return 一条记录,没有时为null
	 */
	public String pool()
	{
		String rc=records.poll();
		if(rc!=null)return rc;
		load();
		return records.poll();
	}
	public String pool(long timeout,TimeUnit unit) throws InterruptedException
	{
		String rc=pool();
		if(rc!=null)return rc;
		// Waits on the queue alone, so a record spilled to the file meanwhile arrives only through
		// run's next load, and only while the thread is running.
		return records.poll(timeout,unit);
	}
	/**
	 * 结束线程,之后pool()仍返回内存中的记录
	 */
	public void close()
	{
		closed=true;
		interrupt();
		try
		{
			join();
		}
		catch(InterruptedException e)
		{
		}
	}
}

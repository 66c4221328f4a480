/*
 * A string queue that keeps up to memMaxLine records in a bounded memory queue and sends the
 * overflow to BufWriter, which writes into a buffer directory under the working directory. Reads
 * take from memory first and then from BufReader, a thread started by the constructor. A read
 * throws once that thread has ended.
 */
package com.galnerel.pub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @filename:SmBuffer.java
 * @fuction:实现缓存队列功能
 */
public class SmBuffer 
{
	/**
	 * Each buffer name is added here in lower case as instances are built.
	 */
	static List<String> buffernames=new ArrayList<String>();
	private String bufferName="";
	private int memMaxLine=1000;
	/**
	 * 512 MiB default, which the constructor replaces.
	 */
	private long fileMaxSize=512*1024*1024;
	private String bufPath=null;
	protected BlockingQueue<String> queue=null;
	protected BufWriter writer=null;
	protected BufReader reader=null;
	
	/**
	 * 往队列里添加一条记录
	 * @param ss:加入的记录
	 * @throws IOException
	 */
	public void put(String ss) throws IOException
	{
		// Null, empty and whitespace-only records are ignored.
		if(ss==null||ss.trim().equals(""))return;
		if(queue!=null)
		{
			try
			{
				// add throws IllegalStateException when the bounded queue is full. The catch below
				// sends that record to the file instead.
				if(!queue.add(ss))writer.write(ss);
			}
			catch(Exception e1)
			{
				writer.write(ss);
			}
			return;
		}
		writer.write(ss);
		return;
	}
	/**
	 * 从队列里取一条记录
	 * @param timeout:超时时间
	 * @param unit:超时时间单位
	 * @return 实际的记录，如果是null，说明队列里没有记录可取.
	 * @throws Exception
	 */
	public String pool(long timeout,TimeUnit unit) throws Exception
	{
		// Throws when the reader thread has stopped.
		if(reader==null||!reader.isAlive())throw new Exception("读取缓存文件线程已终止");
		if(queue!=null)
		{
			// Memory comes first. Only when it is empty does the call wait on the reader for up to
			// the timeout.
			String ss=queue.poll();
			if(ss==null)return reader.pool(timeout, unit);
			return ss;
		}
		return reader.pool(timeout, unit);
	}
	/**
	 * 从队列里取一条记录
	 * @return 实际的记录，如果是null，说明队列里没有记录可取.
	 * @throws Exception
	 */
	public String poll() throws Exception
	{
		if(reader==null||!reader.isAlive())throw new Exception("读取缓存文件线程已终止");
		if(queue!=null)
		{
			String ss=queue.poll();
			// Same order as pool, but asks the reader without a timeout.
			if(ss==null)return reader.pool();
			return ss;
		}
		return reader.pool();
	}
	/**
	 * 关闭队列，关闭之前会把队列里所有的数据全部写入到缓存文件中
	 */
	public void close()
	{
		if(reader!=null)
		{
			// The reader is stopped first. Its pending records and the memory queue are then
			// written back to the file; a record that no longer fits in it is dropped.
			reader.close();
			String line=reader.pool();
			while(line!=null)
			{
				try
				{
					writer.write(line);
				}
				catch(Exception e)
				{
					
				}
				line=reader.pool();
			}
			if(queue!=null)
			{
				while(!queue.isEmpty())
				{
					String ss=queue.poll();
					try
					{
						writer.write(ss);
					}
					catch(Exception e)
					{
						
					}
				}
			}
		}
		writer.close();
	}
	/**
	 * 生成所有可用日志缓存位置 
	 * @param BufferName:日志缓存名称，如果为空，抛出异常
	 * @param MemMaxLine:最大缓存条数，如果<=0 默认值 1000
	 * @param fileMaxSize:缓存文件最大存储空间
	 * @throws Exception:缓存名为空时抛出异常
	 */
	public SmBuffer(String BufferName,int MemMaxLine,long fileMaxSize) throws Exception
	{
		memMaxLine=MemMaxLine;
		this.fileMaxSize=fileMaxSize;
		// A capacity of zero or less becomes 1000. fileMaxSize is stored as given.
		if(memMaxLine<=0)memMaxLine=1000;
		// BufferName must not be null, because trim runs before the check.
		bufferName=BufferName.trim();
		if(bufferName==null||bufferName.equals(""))throw new Exception("缓存名为空");
		queue=new ArrayBlockingQueue<String>(memMaxLine);
		String usepath = System.getProperty("user.dir");
		if(usepath==null)usepath = "";
		// Avoids a doubled separator when user.dir already ends with one.
		if (usepath.endsWith(File.separator)) 
		{
			bufPath = usepath + "buffer";
		} 
		else 
		{
			bufPath = usepath + File.separator+"buffer";
		}
		File path=new File(bufPath);
		if(!path.exists())
		{
			// mkdir creates only the last directory level.
			path.mkdir();
		}
		// The trailing separator lets the writer and reader append file names directly.
		bufPath=bufPath+File.separator;
		writer=new BufWriter(bufPath,bufferName,fileMaxSize);		
		reader=new BufReader(bufPath,bufferName);
		// The reader starts here, so pool and poll work right after construction.
		reader.start();
		buffernames.add(bufferName.toLowerCase());
	}
	/**
	 * @return 日志缓存名
	 */
	public String getBufferName()
	{
		return bufferName;
	}
	public int getMemMaxLine()
	{
		return memMaxLine;
	}

	public String getBufPath()
	{
		return bufPath;
	}

	public long getFileMaxSize()
	{
		return fileMaxSize;
	}
}

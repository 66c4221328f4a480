/*
 * Appends records for BufReader to drain: each is line-encoded, ended with LF and written as
 * UTF-8, and the size check plus append run under the shared fileLock so a read or delete never
 * interleaves with a write.
 */
package com.galnerel.pub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * @filename:BufWriter.java
 * @function:SmBuffer的缓存文件写入。每条记录经DataCommand.enCodeForLine编码为一行(UTF-8),
 * 追加到缓存文件 bufPath+bufferName+".buf";BufReader从同一文件取出记录
 */
public class BufWriter
{
	//缓存文件的锁,BufWriter和BufReader共用
	static final Object fileLock=new Object();
	private final File bufFile;
	private final long fileMaxSize;

	public BufWriter(String bufPath,String bufferName,long fileMaxSize)
	{
		bufFile=getBufFile(bufPath,bufferName);
		this.fileMaxSize=fileMaxSize;
	}
	static File getBufFile(String bufPath,String bufferName)
	{
		return new File(bufPath+bufferName+".buf");
	}
	/**
	 * 写入一条记录
	 * @throws IOException 写入后缓存文件将超过fileMaxSize,或写文件失败
	 */
	public void write(String record) throws IOException
	{
		byte[] line=(DataCommand.enCodeForLine(record)+"\n").getBytes(StandardCharsets.UTF_8);
		synchronized(fileLock)
		{
			// A missing file has length 0; with fileMaxSize 40, a first 21-byte line fits and a
			// second, reaching 42 bytes, throws.
			if(bufFile.length()+line.length>fileMaxSize)throw new IOException("缓存文件超过最大存储空间:"+bufFile.getName());
			//每次写完即关闭,BufReader取走记录后可删除文件
			try(FileOutputStream out=new FileOutputStream(bufFile,true))
			{
				out.write(line);
			}
		}
	}
	/**
	 * 每次写入后文件已关闭,无需释放资源
	 */
	public void close()
	{
	}
}

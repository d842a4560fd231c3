/*
 * Copies a file's whole content to a target with one channel transfer.
 */
package cn.com.norverio.cvf.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * 本地通用方法。
 */
public class Utils {
	
	/**
	 * 拷贝一个文件
	 * 
	 * @param source 源文件
	 * @param target 目标文件
	 * @throws IOException 如果拷贝文件的过程中发生异常
	 */
	public static void copyFile(File source, File target) throws IOException {

		FileChannel inChannel = null;

		FileChannel outChannel = null;

		try {

			inChannel = new FileInputStream(source).getChannel();

			// The target is created, or truncated if it exists.
			outChannel = new FileOutputStream(target).getChannel();

			inChannel.transferTo(0, inChannel.size(), outChannel);

		} finally {

			// Both channels are closed whether or not the transfer succeeded.
			if (null != inChannel)
				inChannel.close();

			if (null != outChannel)
				outChannel.close();
		}
	}
}

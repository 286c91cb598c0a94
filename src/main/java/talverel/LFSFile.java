/*
 * Gives a file on a remote server one interface for open, close, seek, truncate, read, write,
 * control, stat and delete. Each public call validates its arguments, fills an
 * LFSControlManager.NFSMessage and hands it with an LFSIOCB control block to
 * LFSControlManager.OnRequest. LFSIOCB.Complete later takes the reply, updates the block and the
 * file's handle and keep-alive ticks, splits long reads and writes into block-sized requests, and
 * wakes waiters. A call without a control block creates one, waits on it and turns a negative
 * result into LFSException; a call with one returns at once and the caller reads the result from
 * the block. An open file can also be registered for keep-alive, where keepAlive sends periodic
 * requests and drops the handle when replies stop.
 */
package talverel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

import rpcclient.RPCAddress;
import rpcclient.RPCCaller;
import rpcclient.RPCTCPAddress;

/**
 * 统一文件访问模块.
 * <p>
 * 提供统一的文件读写操作接口。
 * </p>
 */
public class LFSFile {
	/**
	 * Set by the constructor; parseURL then fills str_filePath and rpc_address, and open, stat and
	 * delete send str_filePath to rpc_address.
	 */
	private String str_url = null;
	private String str_filePath = null;
	private RPCAddress rpc_address = null;

	/**
	 * 远程文件系统异常.
	 * <p>
	 * 统一文件读写操作可能存在异常的统一封装。
	 * </p>
	 * <p>
	 * 异常原因(由 {@link #getErrorCode()} 提供)包括：
	 * </p>
	 * <ul>
	 * <li>LFS错误码，e.g., <code>-2001</code>。
	 * <li>驱动反馈的错误码，低于 {@link LFSFile#LFSERR_DRIVER_START}，e.g., <code>-2501</code>。
	 * </ul>
	 */
	public static class LFSException extends Exception {

		/**
		 * Either one of the LFSERR_ codes or a driver code below LFSERR_DRIVER_START; toString
		 * renders it by name where one is known.
		 */
		private int m_iErrorCode;

		/**
		 * 建立LFS异常对象.
		 * 
		 * @param iErrorCode
		 *            错误码
		 * @param theCause
		 *            用来封装底层异常
		 */
		public LFSException(int iErrorCode, Throwable theCause) {
			super(theCause);
			m_iErrorCode = iErrorCode;
		}

		/**
		 * 建立LFS异常对象.
		 * 
		 * @param iErrorCode
		 *            错误码
		 */
		public LFSException(int iErrorCode) {
			this(iErrorCode, null);
		}

		/**
		 * 提供错误码.
		 * 
		 * @return 错误码
		 */
		public int getErrorCode() {
			return m_iErrorCode;
		}
		
		/**
		 * 提供文本字符串.
		 * 
		 * @return 错误描述
		 */
		@Override
		public String toString() {
			// For example, an exception built with LFSERR_INVALID_PARAMETER prints the base text
			// followed by " (-2009): LFSERR_INVALID_PARAMETER".
			return super.toString() + " (" + m_iErrorCode + "): " + getErrorCodeString(m_iErrorCode);
		}

		/**
		 * Maps each known LFS code and each listed driver code to its symbolic name, so logs show
		 * a name instead of a bare number.
		 */
		private String getErrorCodeString(int iErrorCode) {
			switch(iErrorCode) {
				case LFSERR_NOERROR:
					return "LFSERR_NOERROR";
				case LFSERR_IO_PENDING:
					return "LFSERR_IO_PENDING";
				case LFSERR_IO_TIMEOUT:
					return "LFSERR_IO_TIMEOUT";
				case LFSERR_IO_CANCEL:
					return "LFSERR_IO_CANCEL";
				case LFSERR_IO_NOT_SUPPORT:
					return "LFSERR_IO_NOT_SUPPORT";
				case LFSERR_IO_SYNC_IMPOSSIBLE:
					return "LFSERR_IO_SYNC_IMPOSSIBLE";
				case LFSERR_IO_INVALID_CLASS:
					return "LFSERR_IO_INVALID_CLASS";
				case LFSERR_ACCESS_CONFLICT:
					return "LFSERR_ACCESS_CONFLICT";
				case LFSERR_INVALID_PARAMETER:
					return "LFSERR_INVALID_PARAMETER";
				case LFSERR_INVALID_HANDLE:
					return "LFSERR_INVALID_HANDLE";
				case LFSERR_INVALID_FILE:
					return "LFSERR_INVALID_FILE";
				case LFSERR_INVALID_FILE_SYSTEM:
					return "LFSERR_INVALID_FILE_SYSTEM";
				case LFSERR_INVALID_PATH_NAME:
					return "LFSERR_INVALID_PATH_NAME";
				case LFSERR_FILE_NOT_FOUND:
					return "LFSERR_FILE_NOT_FOUND";
				case LFSERR_FILE_SYSTEM_NOT_FOUND:
					return "LFSERR_FILE_SYSTEM_NOT_FOUND";
				case LFSERR_PATH_NAME_NOT_FOUND:
					return "LFSERR_PATH_NAME_NOT_FOUND";
				case LFSERR_DIRECTORY_NODE_NOT_ENOUGH:
					return "LFSERR_DIRECTORY_NODE_NOT_ENOUGH";
				case LFSERR_FILE_NODE_NOT_ENOUGH:
					return "LFSERR_FILE_NODE_NOT_ENOUGH";
				case LFSERR_SYSTEM_INTERNAL_ERROR:
					return "LFSERR_SYSTEM_INTERNAL_ERROR";
				// Codes from here on come from the driver and sit below LFSERR_DRIVER_START, so
				// they never collide with the LFS codes above.
				case -2501:
					return "FR_NOT_READY";
				case -2502:
					return "FR_NO_FILE";
				case -2503:
					return "FR_NO_PATH";
				case -2504:
					return "FR_INVALID_NAME";
				case -2505:
					return "FR_INVALID_DRIVE";
				case -2506:
					return "FR_DENIED";
				case -2507:
					return "FR_EXIST";
				case -2508:
					return "FR_RW_ERROR";
				case -2509:
					return "FR_WRITE_PROTECTED";
				case -2510:
					return "FR_NOT_ENABLED";
				case -2511:
					return "FR_NO_FILESYSTEM";
				case -2512:
					return "FR_INVALID_OBJECT";
				case -2513:
					return "FR_MKFS_ABORTED";
				case -2514:
					return "FR_FORMAT_ERR";
				// Any unlisted code falls back to its decimal text, so the result is never null.
				default:
					return "" + iErrorCode;
			}
		}
	}

	/**
	 * 文件信息定义.
	 */
	public static class LFSFileInfo {
		/**
		 * 文件对象大小，以字节为单位.
		 */
		public long m_lSize;
		/**
		 * 文件对象的属性.
		 */
		public int m_iAttributes;
		/**
		 * 文件对象创建时间.
		 */
		public long m_lTimeCreate;
		/**
		 * 文件对象上次修改时间.
		 */
		public long m_lTimeModified;
		/**
		 * 文件对象上次访问时间.
		 */
		public long m_lTimeAccess;
	}

	/**
	 * 文件操作控制块.
	 * <p>
	 * 表示一次文件操作。可以通过控制块等待操作完成。
	 * </p>
	 * <p>
	 * 控制块中需要保存相应文件操作需要的一些参数。这些参数包括：
	 * <ul>
	 * <li>文件对象或文件句柄
	 * <li>操作偏移
	 * <li>读写操作的数据缓冲
	 * <li>读写的字节数
	 * </ul>
	 * </p> 
	 */
	public static class LFSIOCB {
		/**
		 * 提供操作完成标志.
		 * <p>
		 * 表示当前操作是否完成。
		 * </p>
		 * 
		 * @return 完成标志
		 */
		public boolean getCompleteFlag() {
			// The getters lock the same monitor that Complete holds, so a reader sees either the
			// state before completion or the whole state after it, never a half-updated block.
			synchronized(this) {
				return m_bCompleteFlag;
			}
		}

		/**
		 * 提供操作结果.
		 * <p>
		 * 表示当前操作的结果。
		 * </p>
		 * 
		 * @return 操作结果
		 */
		public int getResult() {
			synchronized(this) {
				return m_iResult;
			}
		}
		
		/**
		 * 提供读写偏移.
		 * 
		 * @return 读写偏移
		 */
		public long getOffset() {
			synchronized(this) {
				return m_lOffset;
			}
		}

		/**
		 * 提供写操作读写字节数.
		 * 
		 * @return 实际写入的字节数
		 */
		public int getBytesWrite() {
			synchronized(this) {
				return m_iBytesWrite;
			}
		}

		/**
		 * 提供读操作读写字节数.
		 * 
		 * @return 实际读取的字节数
		 */
		public int getBytesRead() {
			synchronized(this) {
				return m_iBytesRead;
			}
		}

		/**
		 * 提供数据缓冲区.
		 * 
		 * @return 读写所用缓冲区
		 */
		public byte[] getDataBuffer() {
			synchronized(this) {
				// This is the caller's own array as given to read, write or IOControl, not a copy,
				// so read results land directly in it.
				return m_baDataBuffer;
			}
		}

		/**
		 * 提供当前文件状态.
		 * 
		 * @return stat操作结果
		 */
		public LFSFileInfo getFileInfo() {
			synchronized(this) {
				return m_theFileInfo;
			}
		}

		///////////////////////////////////
		// friends
		///////////////////////////////////
		synchronized int getIOSessionId() {
			// Complete accepts a reply only when its m_hLocalFile equals this session id, so a
			// late reply meant for an earlier use of the block is ignored.
			return m_iIOSessionId;
		}

		synchronized void setIOSessionId(int iIOSessionId) {
			m_iIOSessionId = iIOSessionId;
		}

		/**
		 * Complete cancels this task when the reply arrives, so the timeout watch cannot fire for
		 * an operation that already finished.
		 */
		synchronized void setIOTimeoutWatchTask(LFSControlManager.LFSIOCBTimeoutWatchTask theIOTimeoutWatchTask) {
			m_theIOTimeoutWatchTask = theIOTimeoutWatchTask;
		}

		/**
		 * Stamps the owning file's request tick with the current time; stat and delete blocks have
		 * no file, so this does nothing for them.
		 */
		synchronized void updateKeepAliveRequestTick() {
			if(null != m_theFile) {
				m_theFile.setKeepAliveRequestTick((new Date()).getTime());
			}
		}

		/**
		 * 完成控制块.
		 * <p>
		 * 由 {@link LFSControlManager} 获取 NFS 驱动执行结果后调用。
		 * </p>
		 * <p>
		 * 设定当前操作完成标志；读写尚未全部完成时，继续提交剩余部分的请求。
		 * </p>
		 * 
		 * @param theNFSMessage
		 *            NFS驱动执行结果
		 */
		synchronized void Complete(LFSControlManager.NFSMessage theNFSMessage) throws LFSException {
			// Runs only once for each use of the block and only for the matching session;
			// duplicate or stale replies fall through with no effect.
			if(!m_bCompleteFlag
			&& (m_iIOSessionId == theNFSMessage.m_hLocalFile)) {
				// 清除超时检测
				if(null != m_theIOTimeoutWatchTask) {
					// The timeout watch is dropped before the result is recorded, so a reply that
					// arrives in time is not later overwritten by a timeout.
					m_theIOTimeoutWatchTask.cancel();
					m_theIOTimeoutWatchTask = null;
				}
				// 获取操作结果
				m_iResult = theNFSMessage.m_iResult;
				if(m_iResult >= 0) {
					// m_iIOClass holds an enum ordinal, so it must be a valid index into
					// LFSIOClass.values() or this lookup throws.
					LFSControlManager.LFSIOClass theIOClass = LFSControlManager.LFSIOClass.values()[theNFSMessage.m_iIOClass];
					switch(theIOClass) {
						case LFSIO_CLASS_OPEN:
							// The handle is stored only when the server returned a valid one, and
							// keep-alive is registered only when the open flags asked for
							// LFS_OPEN_WITH_KEEPALIVE.
							if(isOpen(theNFSMessage.m_hRemoteFile)) {
								m_theFile.setFileHandle(theNFSMessage.m_hRemoteFile);
								if(0 != (m_iOpenFlag & LFS_OPEN_WITH_KEEPALIVE)) {
									LFSControlManager.Instance().RegisterKeepAlive(m_theFile);
								}
							}
							break;
						case LFSIO_CLASS_CLOSE:
							// After a successful close the handle becomes invalid, so later calls
							// fail with LFSERR_INVALID_FILE, and keep-alive stops watching this
							// file.
							m_theFile.setFileHandle(LFSFile._LFS_INVALID_HANDLE);
							LFSControlManager.Instance().UnregisterKeepAlive(m_theFile);
							break;
						case LFSIO_CLASS_SEEK:
						case LFSIO_CLASS_TRUNCATE:
							// For seek and truncate the reply's offset is the new position, which
							// the synchronous calls return via getOffset.
							m_lOffset = theNFSMessage.m_lOffset;
							break;
						// Writes go out in pieces of at most NFS_DATA_BLOCK_SIZE; for a request of
						// two and a half blocks, three replies arrive and m_iCompleteBytes grows
						// by one block, one block, then half a block before the block completes.
						case LFSIO_CLASS_WRITE:
							// 检查是否因传输限制返回
							if(theNFSMessage.m_iBytesWrite > 0) {
								// 更新已完成字节数
								m_iCompleteBytes += theNFSMessage.m_iBytesWrite;
								// 检查是否完成
								if(m_iCompleteBytes < m_iBytesWrite) {
									// 未完成，再次提交请求
									theNFSMessage.m_iBytesWrite = m_iBytesWrite - m_iCompleteBytes;
									// The next piece is the remaining byte count capped at one
									// block, so only the last piece can be shorter.
									theNFSMessage.m_iBytesWrite = Math.min(theNFSMessage.m_iBytesWrite, LFSControlManager.NFS_DATA_BLOCK_SIZE);
									// 填入当前数据缓冲区位置
									theNFSMessage.m_baDataBuffer = m_baDataBuffer;
									// The data position is the caller's start offset plus the
									// bytes already written, which keeps each piece reading from
									// the right place in the original buffer.
									theNFSMessage.m_iDataBufferOffset = m_iDataBufferOffset + m_iCompleteBytes;	// 相对于原始缓存地址
									// 提交请求
									try {
										// The same message goes back with the offset the last
										// reply carried; returning here leaves the complete flag
										// false, so waiters keep waiting for the rest.
										LFSControlManager.Instance().OnRequest(m_theFile.getRemoteAddr(), theNFSMessage, this);
										// 直接返回，避免出现完成设置
										return;
									} catch (LFSException e) {
										// A piece that can't be sent completes the block with that error.
										m_iResult = e.getErrorCode();
									}
								}
							} else {
								// A reply that wrote nothing ends the operation early, and
								// getBytesWrite then reports only the bytes written before it.
								m_iBytesWrite = m_iCompleteBytes;
							}
							// 记录本次操作游标
							m_lOffset = theNFSMessage.m_lOffset;
							break;
						// Reads mirror writes: each reply's bytes are copied into the caller's
						// buffer after the bytes already read, and the rest is requested in
						// block-sized pieces until the count is met or a reply returns no data.
						case LFSIO_CLASS_READ:
							if(theNFSMessage.m_iBytesRead > 0) {
								// 读取数据复制
								int iBaseOffset = m_iDataBufferOffset + m_iCompleteBytes;
								// The copy also stops at the end of the caller's buffer, so a
								// reply longer than the space left cannot write past the array.
								for(int iBytesIndex = 0; (iBytesIndex < theNFSMessage.m_iBytesRead) && (iBaseOffset + iBytesIndex < m_baDataBuffer.length); iBytesIndex++) {
									m_baDataBuffer[iBaseOffset + iBytesIndex] = theNFSMessage.m_baDataBuffer[theNFSMessage.m_iDataBufferOffset + iBytesIndex];	// 拷贝后写入位置相对于实际缓存地址
									m_iCompleteBytes++;
								}
								// 检查是否因传输限制返回
								if(m_iCompleteBytes < m_iBytesRead) {
									// 未完成，再次提交请求
									theNFSMessage.m_iBytesRead = m_iBytesRead - m_iCompleteBytes;
									// The remaining count is capped at one block, just as the
									// first request was in read.
									theNFSMessage.m_iBytesRead = Math.min(theNFSMessage.m_iBytesRead, LFSControlManager.NFS_DATA_BLOCK_SIZE);
									// 提交请求
									try {
										// On success this returns without marking completion; the
										// next reply re-enters Complete and continues the copy
										// from m_iCompleteBytes.
										LFSControlManager.Instance().OnRequest(m_theFile.getRemoteAddr(), theNFSMessage, this);
										// 直接返回，避免出现完成设置
										return;
									} catch (LFSException e) {
										// A piece that can't be sent completes the block with that error.
										m_iResult = e.getErrorCode();
									}
								}
							} else {
								// A reply with no data, such as at end of file, finishes the read
								// with the bytes gathered so far.
								m_iBytesRead = m_iCompleteBytes;
							}
							// 记录本次操作游标
							m_lOffset = theNFSMessage.m_lOffset;
							break;
						// A control reply is taken in one piece: the offset and both byte counts
						// come from the driver, and any returned data is copied to the start of
						// the caller's buffer.
						case LFSIO_CLASS_IOCONTROL:
							m_lOffset = theNFSMessage.m_lOffset;
							m_iBytesWrite = theNFSMessage.m_iBytesWrite;
							m_iBytesRead = theNFSMessage.m_iBytesRead;
							if(m_iBytesRead > 0) {
								// 读回字节数不超过数据缓冲区及返回数据的长度
								m_iBytesRead = Math.min(m_iBytesRead, m_baDataBuffer.length);
								// The read-back count is clamped to what both arrays hold; a
								// missing reply buffer or a negative offset in it yields zero
								// bytes.
								if((null == theNFSMessage.m_baDataBuffer) || (theNFSMessage.m_iDataBufferOffset < 0)) {
									m_iBytesRead = 0;
								} else {
									// For example, a buffer of 16 bytes and a driver count of 32
									// clamp to 16; a reply array of 40 bytes with data at offset
									// 30 then clamps it to 10.
									m_iBytesRead = Math.min(m_iBytesRead, Math.max(0, theNFSMessage.m_baDataBuffer.length - theNFSMessage.m_iDataBufferOffset));
								}
								// Data always lands from index 0, because IOControl registers the
								// buffer with a data offset of 0.
								for(int iBytesIndex = 0; iBytesIndex < m_iBytesRead; iBytesIndex++) {
									m_baDataBuffer[iBytesIndex] = theNFSMessage.m_baDataBuffer[theNFSMessage.m_iDataBufferOffset + iBytesIndex];	// 拷贝后写入位置相对于实际缓存地址
								}
							}
							break;
						case LFSIO_CLASS_STAT:
							// 文件信息为5个4字节整数
							if(20 == theNFSMessage.m_iBytesRead) {
								// The 20-byte stat reply holds five 4-byte integers, in order:
								// attributes, size, creation, modified and access times.
								m_theFileInfo = new LFSFileInfo();
								m_theFileInfo.m_iAttributes = RPCCaller.RPCIntFromBytesArray(theNFSMessage.m_baDataBuffer, theNFSMessage.m_iDataBufferOffset);
								// Masking with 0xffffffffL reads the size and times as unsigned
								// 32-bit values, so an int of -1 becomes 4294967295 instead of a
								// negative long.
								m_theFileInfo.m_lSize = RPCCaller.RPCIntFromBytesArray(theNFSMessage.m_baDataBuffer, theNFSMessage.m_iDataBufferOffset + 4) & 0xffffffffL;
								m_theFileInfo.m_lTimeCreate = RPCCaller.RPCIntFromBytesArray(theNFSMessage.m_baDataBuffer, theNFSMessage.m_iDataBufferOffset + 8) & 0xffffffffL;
								m_theFileInfo.m_lTimeModified = RPCCaller.RPCIntFromBytesArray(theNFSMessage.m_baDataBuffer, theNFSMessage.m_iDataBufferOffset + 12) & 0xffffffffL;
								m_theFileInfo.m_lTimeAccess = RPCCaller.RPCIntFromBytesArray(theNFSMessage.m_baDataBuffer, theNFSMessage.m_iDataBufferOffset + 16) & 0xffffffffL;
							} else {
								// A stat reply of any other length completes the block with
								// LFSERR_SYSTEM_INTERNAL_ERROR and leaves no file info.
								m_iResult = LFSERR_SYSTEM_INTERNAL_ERROR;
							}
							break;
						default:
							break;
					}
					// 更新Keep-Alive
					if(null != m_theFile) {
						// Only successful completions on a block tied to a file refresh the
						// respond tick that keepAlive checks against its timeout.
						m_theFile.setKeepAliveRespondTick((new Date()).getTime());
					}
				}
				// The flag is set on success and on failure alike, and notifyAll wakes every
				// thread blocked in WaitForComplete.
				m_bCompleteFlag = true;
				// 唤醒同步等待
				notifyAll();
			}
		}

		/////////////////////////////////////// 
		// 内部功能
		///////////////////////////////////////
		private synchronized void resetStatus() {
			// Only the completion state is cleared; the result, offset and file info from the
			// previous use stay until the next completion overwrites them.
			m_bCompleteFlag = false;
			m_iCompleteBytes = 0;
		}

		private synchronized void setOpenFlag(int iOpenFlag) {
			m_iOpenFlag = iOpenFlag;
		}

		private synchronized void setBytesWrite(int iBytesWrite) {
			m_iBytesWrite = iBytesWrite;
		}

		private synchronized void setBytesRead(int iBytesRead) {
			m_iBytesRead = iBytesRead;
		}

		/**
		 * Keeps a reference to the caller's array, so it must not be changed until the operation
		 * completes.
		 */
		private synchronized void setDataBuffer(byte[] baDataBuffer, int iDataBufferOffset) {
			m_baDataBuffer = baDataBuffer;
			m_iDataBufferOffset = iDataBufferOffset;
		}

		private synchronized void setFile(LFSFile theFile) {
			m_theFile = theFile;
		}

		/**
		 * 等待并完成文件操作.
		 * <p>
		 * 可等待直到完成为止。
		 * </p>
		 * 
		 * @return 完成标志，同 {@link #getCompleteFlag()}
		 */
		public boolean WaitForComplete() {
			// A timeout of 0 waits with no limit, ending only on completion or interrupt.
			return WaitForComplete(0);
		}

		/**
		 * 等待并完成文件操作.
		 * <p>
		 * 如果超时时间为0或负数，等同于 {@link #WaitForComplete()}。
		 * </p>
		 * 
		 * @param lTimeout
		 *            超时时间(ms)
		 * @return 完成标志，同 {@link #getCompleteFlag()}
		 */
		public synchronized boolean WaitForComplete(long lTimeout) {
			// The loop re-checks the flag after every wake-up, so a notifyAll for an unrelated
			// change or a spurious wake-up does not end the wait early.
			try {
				Date theLastTime = new Date();
				while (!m_bCompleteFlag) {
					if (lTimeout <= 0) {
						wait();
					} else {
						Date theCurrentTime = new Date();
						// The remaining timeout shrinks by the time that passed; with 1000 ms and
						// a wake-up after 300 ms without completion, the next wait is for 700 ms.
						lTimeout -= (theCurrentTime.getTime() - theLastTime.getTime());
						if (lTimeout <= 0) {
							break;
						} else {
							theLastTime = theCurrentTime;
							// Waiting releases this block's monitor, which lets Complete acquire
							// it on another thread.
							wait(lTimeout);
						}
					}
				}
			}
			catch (InterruptedException e) {
			}
			// An interrupt ends the wait quietly, so the return value is the only sign that the
			// operation may still be in progress.
			return m_bCompleteFlag;
		}

		private int			m_iResult = LFSERR_NOERROR;	// 操作结果
		private int			m_iOpenFlag;				// 打开标记
		/**
		 * A new block starts at LFS_INVALID_OFFSET, which read, write and IOControl send as the
		 * request offset; a reused block sends the cursor its last completed operation recorded.
		 */
		private long		m_lOffset = LFS_INVALID_OFFSET;		// Seek、Truncate操作的操作结果，读写操作为本次操作结束后的游标
		private int			m_iBytesWrite;						// 写操作拟写入的字节数，读写操作实际读写的字节数
		private int			m_iBytesRead;						// 读操作拟读取的字节数，读写操作实际读写的字节数
		/**
		 * Bytes finished so far across the pieces of one read or write; resetStatus sets it back
		 * to zero.
		 */
		private int			m_iCompleteBytes;					// 读写操作分次调用完成过程中已完成的字节数
		private byte[]		m_baDataBuffer;		// 写操作提供所写数据，读操作保存读取结果数据
		private int			m_iDataBufferOffset;	// 当前操作数据缓存位置(相对于初始缓存的偏移量)
		private LFSFileInfo	m_theFileInfo;		// stat操作状态
		private boolean		m_bCompleteFlag;	// 操作完成标志
		private LFSFile m_theFile;

		/**
		 * Matched against each reply's m_hLocalFile in Complete to reject replies for other
		 * sessions.
		 */
		private int							m_iIOSessionId;	// IO请求会话
		private LFSControlManager.LFSIOCBTimeoutWatchTask m_theIOTimeoutWatchTask;
	}

	/**
	 * 建立远程文件系统文件.
	 * 
	 * @param url			文件对应的URL，参见 {@link talverel} 描述
	 * @throws LFSFile.LFSException 
	 */
	public LFSFile(String url)throws LFSFile.LFSException {
		// 记录URL参数，并进行解析
		str_url = url;
		// Parsing may throw, so a constructed LFSFile always has a path and an address.
		parseURL();
	}

	/**
	 * 是否打开文件.
	 * 
	 * @return 文件打开有效标志
	 */
	public boolean isOpen() {
		// Reads the handle under the object lock, since Complete and keepAlive change it from
		// other threads.
		return isOpen(getFileHandle());
	}

	/**
	 * 打开文件.
	 * <p>
	 * 文件操作标志 iOpenFlag 如下定义：
	 * <pre>
	 * [31位] 文本模式标志
	 * [27位] 创建标志
	 * [26位] 清空标志
	 * [25位] 递归标志
	 * [24位] Keep-Alive标志
	 * [23位] 读取标志
	 * [22位] 写入标志
	 * [21位] 删除标志
	 * [19位] 读共享标志
	 * [18位] 写共享标志
	 * [17位] 删除共享标志
	 * </pre>
	 * </p>
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * <p>
	 * 若此操作调用多次，第二次调用前自动关闭文件。
	 * </p>
	 * 
	 * @param iOpenFlag		操作标志
	 * @throws LFSFile.LFSException 
	 */
	public void open(int iOpenFlag) throws LFSFile.LFSException {
		open(iOpenFlag, null);
	}

	/**
	 * 打开文件.
	 * <p>
	 * 同 {@link #open(int)}.
	 * </p>
	 * <p>
	 * 异步操作。必须在完成后，方可调用读、写、IOControl操作。
	 * </p>
	 * 
	 * @param iOpenFlag		操作标志
	 * @param theIOCB		操作控制块，可供等待操作完成
	 * @throws LFSFile.LFSException 
	 */
	public void open(int iOpenFlag, LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// 关闭文件
		if (isOpen()) {
			// Any handle already held is closed first, so one LFSFile never holds two remote
			// handles.
			close();
		}
		// 获取文件对应远程地址
		setRemoteAddr(rpc_address);
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		// Without a caller block, one is created here and the call waits on it; a caller's block
		// is reset so it can be reused.
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		// Complete reads this flag to decide whether to register the opened file for keep-alive.
		theIOCB.setOpenFlag(iOpenFlag);
		// 提交操作
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_OPEN.ordinal();
		theNFSMessage.m_iOpenFlag = iOpenFlag;
		byte[] theFilePathNameArray;
		try {
			// The path goes over the wire as UTF-8 bytes, so non-ASCII names take more than one
			// byte per character.
			theFilePathNameArray = str_filePath.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME, e);
		}
		// One extra byte is reserved, and Arrays.copyOf pads it with zero; a 6-byte path is sent
		// as 7 bytes ending in 0.
		theNFSMessage.m_iBytesWrite = theFilePathNameArray.length + 1;
		// The path and its terminating zero must fit in one data block, because open sends it as a
		// single request.
		if (theNFSMessage.m_iBytesWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME);
		}
		theNFSMessage.m_baDataBuffer = Arrays.copyOf(theFilePathNameArray, theNFSMessage.m_iBytesWrite);
		LFSControlManager.Instance().OnRequest(rpc_address, theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			// An interrupted wait cancels the operation, so it ends with LFSERR_IO_CANCEL.
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			// The handle is stored by Complete, not here, so on success isOpen becomes true once
			// the wait returns.
			int iResult = theIOCB.getResult();
			if (iResult < 0) {
				System.err.println("Open \"" + str_url + "\" failed:\t" + iResult);
				throw new LFSFile.LFSException(iResult);
			}
		}
	}

	/**
	 * 关闭文件.
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * 
	 * @throws LFSFile.LFSException 
	 */
	public void close() throws LFSFile.LFSException {
		close(null);
	}

	/**
	 * 关闭文件.
	 * <p>
	 * 同 {@link #close()}.
	 * </p>
	 * <p>
	 * 异步操作。
	 * </p>
	 * 
	 * @param theIOCB		操作控制块，可供等待操作完成
	 * @throws LFSFile.LFSException 
	 */
	public void close(LFSFile.LFSIOCB theIOCB) throws LFSFile.LFSException {
		// The handle is read once, so the same value is checked and sent even if keepAlive
		// invalidates it meanwhile.
		int hFile = getFileHandle();
		if (!isOpen(hFile)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_FILE);
		}
		// 获取控制块
		boolean bIOCBCreateFlag =false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		// 提交操作
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_CLOSE.ordinal();
		theNFSMessage.m_hRemoteFile = hFile;
		// The close reply makes Complete invalidate the handle and stop keep-alive for this file.
		LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			// 等待操作完成
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult < 0) {
				throw new LFSFile.LFSException(iResult);
			}
		}
	}

	/**
	 * 移动读写指针.
	 * <p>
	 * 此操作为同步调用。<code>lOffset</code> 为负数无效。
	 * </p>
	 * 
	 * @param lOffset			偏移量，以字节为单位
	 * @throws LFSFile.LFSException 
	 */
	public long seek(long lOffset)throws LFSFile.LFSException {
		return seek(lOffset, null);
	}

	/**
	 * 移动读写指针.
	 * <p>
	 * 同 {@link #seek(long)}.
	 * </p>
	 * <p>
	 * 异步操作。
	 * </p>
	 * 
	 * @param lOffset			偏移量，以字节为单位
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @throws LFSFile.LFSException 
	 */
	public long seek(long lOffset, LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// Offsets from 0 up to and including LFS_INVALID_OFFSET pass this check; anything outside
		// is rejected before any request goes out.
		if ((lOffset < 0) || (lOffset > LFS_INVALID_OFFSET)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		int hFile = getFileHandle();
		if (!isOpen(hFile)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_FILE);
		}
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		// 提交操作
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_SEEK.ordinal();
		theNFSMessage.m_hRemoteFile = hFile;
		theNFSMessage.m_lOffset = lOffset;
		LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
		// 等待完成
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult < 0) {
				// 操作失败
				throw new LFSFile.LFSException(iResult);
			}
			// The position comes from the reply's offset, which Complete stored in the block.
			return theIOCB.getOffset();
		} else {
			// With a caller's block the new position is not known yet, so LFS_INVALID_OFFSET is
			// returned and the block carries the real value.
			return LFS_INVALID_OFFSET;
		}
	}

	/**
	 * 截断文件.
	 * <p>
	 * 此操作为同步调用。移动读写指针至 <code>lOffset</code> 处，并截断文件内容至指针处。<code>lOffset</code> 为负数无效。
	 * </p>
	 * 
	 * @param lOffset			截断长度，以字节为单位
	 * @throws LFSFile.LFSException 
	 */
	public long truncate(long lOffset)throws LFSFile.LFSException {
		return truncate(lOffset, null);
	}

	/**
	 * 截断文件.
	 * <p>
	 * 同 {@link #truncate(long)}.
	 * </p>
	 * <p>
	 * 异步操作。
	 * </p>
	 * 
	 * @param lOffset			截断长度，以字节为单位
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @throws LFSFile.LFSException 
	 */
	public long truncate(long lOffset, LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// Same range check as seek; the file is cut at lOffset and the position moves there.
		if ((lOffset < 0) || (lOffset > LFS_INVALID_OFFSET)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		int hFile = getFileHandle();
		if (!isOpen(hFile)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_FILE);
		}
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		// 提交操作
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_TRUNCATE.ordinal();
		theNFSMessage.m_hRemoteFile = hFile;
		theNFSMessage.m_lOffset = lOffset;
		LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
		// 等待完成
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult < 0) {
				// 操作失败
				throw new LFSFile.LFSException(iResult);
			}
			return theIOCB.getOffset();
		} else {
			return LFS_INVALID_OFFSET;
		}
	}

	/**
	 * 写入文件.
	 * <p>
	 * 写入 <code>iBytesToWrite</code> 个字节到当前读写指针位置。<code>iBytesToWrite</code> 为负数时取 <code>baDataBuffer.length - iDataBufferOffset</code>。
	 * </p>
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * 
	 * @param baDataBuffer		数据缓冲区
	 * @param iDataBufferOffset	数据缓冲区开始位置
	 * @param iBytesToWrite		拟写入字节数
	 * @return 实际写入字节数
	 * @throws LFSFile.LFSException 
	 */
	public int write(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToWrite)throws LFSFile.LFSException {
		return write(baDataBuffer, iDataBufferOffset, iBytesToWrite, null);
	}

	/**
	 * 写入文件.
	 * <p>
	 * 同 {@link #write(byte[], int, int)}.
	 * </p>
	 * <p>
	 * 异步操作。操作完成前不得修改 <code>baDataBuffer</code>。
	 * </p>
	 * <p>
	 * <code>theIOCB</code> 为 null 时自动调用 {@link LFSIOCB#WaitForComplete()}，成为同步调用；否则返回 -1，结果由 <code>theIOCB</code> 提供。
	 * </p>
	 * 
	 * @param baDataBuffer		数据缓冲区
	 * @param iDataBufferOffset	数据缓冲区开始位置
	 * @param iBytesToWrite		拟写入字节数
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @return 实际写入字节数
	 * @throws LFSFile.LFSException 
	 */
	public int write(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToWrite, LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// The buffer must be non-empty and the start offset must point inside it.
		if ((null == baDataBuffer) || (0 == baDataBuffer.length)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		if ((iDataBufferOffset < 0) || (iDataBufferOffset >= baDataBuffer.length)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		// A negative count means the rest of the buffer: with a 10-byte buffer and offset 4, -1
		// becomes 6, while a count of 7 or 0 is rejected.
		int iBytesCanWrite = baDataBuffer.length - iDataBufferOffset;
		if (iBytesToWrite < 0) {
			iBytesToWrite = iBytesCanWrite;
		}
		if (0 == iBytesToWrite
		|| (iBytesToWrite > iBytesCanWrite)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		int hFile = getFileHandle();
		if (!isOpen(hFile)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_FILE);
		}
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		theIOCB.setBytesWrite(iBytesToWrite);
		theIOCB.setDataBuffer(baDataBuffer, iDataBufferOffset);
		// 拟提交请求
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_WRITE.ordinal();
		theNFSMessage.m_hRemoteFile = hFile;
		// A new block sends LFS_INVALID_OFFSET here; a reused block sends the cursor left by its
		// previous read or write.
		theNFSMessage.m_lOffset = theIOCB.getOffset();
		// Only the first piece is sent now; Complete sends the rest until the full count is
		// written.
		theNFSMessage.m_iBytesWrite = Math.min(iBytesToWrite, LFSControlManager.NFS_DATA_BLOCK_SIZE);
		theNFSMessage.m_baDataBuffer = baDataBuffer;
		theNFSMessage.m_iDataBufferOffset = iDataBufferOffset;
		LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult >= 0) {
				// This can be less than the requested count when the driver stopped accepting
				// data.
				return theIOCB.getBytesWrite();
			} else {
				throw new LFSFile.LFSException(iResult);
			}
		} else {
			// With a caller's block the count is not known yet, so -1 is returned and
			// getBytesWrite on the block gives the result.
			return -1;
		}
	}

	/**
	 * 读出文件.
	 * <p>
	 * 从当前读写指针位置读出 <code>iBytesToRead</code> 个字节。遇到文件结尾时返回已读取的字节数。
	 * </p>
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * 
	 * @param baDataBuffer		数据缓冲区
	 * @param iDataBufferOffset	数据缓冲区开始位置
	 * @param iBytesToRead		拟读取字节数
	 * @return 实际读取字节数
	 * @throws LFSFile.LFSException 
	 */
	public int read(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToRead)throws LFSFile.LFSException {
		return read(baDataBuffer, iDataBufferOffset, iBytesToRead, null);
	}

	/**
	 * 读出文件.
	 * <p>
	 * 同 {@link #read(byte[], int, int)}.
	 * </p>
	 * <p>
	 * 异步操作。操作完成前不得修改 <code>baDataBuffer</code>。
	 * </p>
	 * <p>
	 * <code>theIOCB</code> 为 null 时自动调用 {@link LFSIOCB#WaitForComplete()}，成为同步调用；否则返回 -1，结果由 <code>theIOCB</code> 提供。
	 * </p>
	 * 
	 * @param baDataBuffer		数据缓冲区
	 * @param iDataBufferOffset	数据缓冲区开始位置
	 * @param iBytesToRead		拟读取字节数
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @return 实际读取字节数
	 * @throws LFSFile.LFSException 
	 */
	public int read(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToRead, LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// Argument checks match write: a non-empty buffer, a start offset inside it, and a
		// negative count meaning the rest of the buffer.
		if ((null == baDataBuffer) || (0 == baDataBuffer.length)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		if ((iDataBufferOffset < 0) || (iDataBufferOffset >= baDataBuffer.length)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		int iBytesCanRead = baDataBuffer.length - iDataBufferOffset;
		if (iBytesToRead < 0) {
			iBytesToRead = iBytesCanRead;
		}
		if (0 == iBytesToRead
		|| (iBytesToRead > iBytesCanRead)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		int hFile = getFileHandle();
		if (!isOpen(hFile)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_FILE);
		}
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		theIOCB.setBytesRead(iBytesToRead);
		theIOCB.setDataBuffer(baDataBuffer, iDataBufferOffset);
		// 拟提交请求
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_READ.ordinal();
		theNFSMessage.m_hRemoteFile = hFile;
		// The offset is chosen the same way as for write, from the block's stored cursor.
		theNFSMessage.m_lOffset = theIOCB.getOffset();
		// The first request asks for at most one data block; Complete asks for the rest.
		theNFSMessage.m_iBytesRead = Math.min(iBytesToRead, LFSControlManager.NFS_DATA_BLOCK_SIZE);
		LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult >= 0) {
				// The total copied across all pieces, which may be less than requested when the
				// file ended.
				return theIOCB.m_iCompleteBytes;
			} else if (LFSERR_IO_END_OF_FILE == iResult) {
				// Reaching end of file is not an error here; the bytes read before it are
				// returned.
				return theIOCB.m_iCompleteBytes;
			} else {
				throw new LFSFile.LFSException(iResult);
			}
		} else {
			return -1;
		}
	}

	/**
	 * 控制操作.
	 * <p>
	 * 数据缓冲区既存放写入的数据，也存放读回的结果。
	 * </p>
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * 
	 * @param baDataBuffer		数据缓冲区
	 * @param iBytesToWrite		拟写入字节数
	 * @param iBytesToRead		拟读取字节数
	 * @return 读回字节数
	 * @throws LFSFile.LFSException 
	 */
	public int IOControl(byte[] baDataBuffer, int iBytesToWrite, int iBytesToRead)throws LFSFile.LFSException {
		return IOControl(baDataBuffer, iBytesToWrite, iBytesToRead, null);
	}

	/**
	 * 控制操作.
	 * <p>
	 * IOControl功能可提供文件系统的特殊控制。
	 * </p>
	 * <p>
	 * 异步操作。操作完成前不得修改 <code>baDataBuffer</code>。
	 * </p>
	 * <p>
	 * <code>theIOCB</code> 为 null 时自动调用 {@link LFSIOCB#WaitForComplete()}，成为同步调用；否则返回 -1，结果由 <code>theIOCB</code> 提供。
	 * </p>
	 * 
	 * @param baDataBuffer		数据缓冲区
	 * @param iBytesToWrite		拟写入字节数
	 * @param iBytesToRead		拟读取字节数
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @return 读回字节数
	 * @throws LFSFile.LFSException 
	 */
	public int IOControl(byte[] baDataBuffer, int iBytesToWrite, int iBytesToRead, LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// Both counts are measured from the start of the buffer and cannot exceed its length.
		if ((null == baDataBuffer) || (0 == baDataBuffer.length)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		if ((iBytesToWrite > baDataBuffer.length)
		|| (iBytesToRead > baDataBuffer.length)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		// At least one direction must move data, and neither count may be negative.
		if ((iBytesToWrite < 0) || (iBytesToRead < 0)
		|| ((0 == iBytesToWrite) && (0 == iBytesToRead))) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		// Control data is not split into pieces, so each direction must fit in a single data
		// block.
		if ((iBytesToWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE)
		|| (iBytesToRead > LFSControlManager.NFS_DATA_BLOCK_SIZE)) {
			throw new LFSException(LFSERR_INVALID_PARAMETER);
		}
		int hFile = getFileHandle();
		if (!isOpen(hFile)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_FILE);
		}
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
		}
		// 设置控制块
		theIOCB.setFile(this);
		// A data offset of 0 makes Complete copy the reply to the start of the buffer.
		theIOCB.setDataBuffer(baDataBuffer, 0);
		// 拟提交请求
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_IOCONTROL.ordinal();
		theNFSMessage.m_hRemoteFile = hFile;
		theNFSMessage.m_lOffset = theIOCB.getOffset();
		theNFSMessage.m_iBytesWrite = iBytesToWrite;
		theNFSMessage.m_iBytesRead = iBytesToRead;
		theNFSMessage.m_baDataBuffer = baDataBuffer;
		LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult >= 0) {
				// The read-back count after the clamping done in Complete.
				return theIOCB.getBytesRead();
			} else {
				throw new LFSFile.LFSException(iResult);
			}
		} else {
			return -1;
		}
	}

	/**
	 * 读取文件信息.
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * 
	 * @return 文件信息
	 * @throws LFSFile.LFSException 
	 */
	public LFSFileInfo stat()throws LFSFile.LFSException {
		return stat(null);
	}

	/**
	 * 读取文件信息.
	 * <p>
	 * 同 {@link #stat()}.
	 * </p>
	 * <p>
	 * <code>theIOCB</code> 为 null 时自动调用 {@link LFSIOCB#WaitForComplete()}，成为同步调用；否则返回 null，结果由 <code>theIOCB</code> 提供。
	 * </p>
	 * 
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @return 文件信息
	 * @throws LFSFile.LFSException 
	 */
	public LFSFileInfo stat(LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		// stat works by path rather than handle, so the file need not be open.
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
			// A reused block is detached from any file so this completion changes no file's handle
			// or keep-alive ticks.
			theIOCB.setFile(null);
		}
		// 提交操作
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_STAT.ordinal();
		byte[] theFilePathNameArray;
		try {
			theFilePathNameArray = str_filePath.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME, e);
		}
		theNFSMessage.m_iBytesWrite = theFilePathNameArray.length + 1;
		if (theNFSMessage.m_iBytesWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME);
		}
		theNFSMessage.m_baDataBuffer = Arrays.copyOf(theFilePathNameArray, theNFSMessage.m_iBytesWrite);
		// Sent to the parsed address, not the address stored by open, since no open is required.
		LFSControlManager.Instance().OnRequest(rpc_address, theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult >= 0) {
				// getFileInfo is null if the reply had the wrong length, because Complete then
				// records an error instead.
				return theIOCB.getFileInfo();
			} else {
				// 操作失败
				throw new LFSFile.LFSException(iResult);
			}
		} else {
			// 异步操作，结果由 theIOCB 提供
			return null;
		}
	}

	/**
	 * 删除目标文件.
	 * <p>
	 * 此操作为同步调用。
	 * </p>
	 * 
	 * @throws LFSFile.LFSException 
	 */
	public void delete()throws LFSFile.LFSException {
		delete(null);
	}

	/**
	 * 删除目标文件.
	 * <p>
	 * 同 {@link #delete()}.
	 * </p>
	 * <p>
	 * 异步操作。
	 * </p>
	 * 
	 * @param theIOCB			操作控制块，可供等待操作完成
	 * @throws LFSFile.LFSException 
	 */
	public void delete(LFSFile.LFSIOCB theIOCB)throws LFSFile.LFSException {
		// The path and address come from parseURL; without both, no delete request is built.
		if ((null == str_filePath) || (null == rpc_address)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME);
		}
		// 获取控制块
		boolean bIOCBCreateFlag = false;
		if (null == theIOCB) {
			theIOCB = new LFSIOCB();
			bIOCBCreateFlag = true;
		} else {
			theIOCB.resetStatus();
			// As in stat, a reused block is detached so completing a delete does not touch any
			// file's keep-alive state.
			theIOCB.setFile(null);
		}
		// 提交操作
		LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_DELETE.ordinal();
		byte[] theFilePathNameArray;
		try {
			theFilePathNameArray = str_filePath.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME, e);
		}
		theNFSMessage.m_iBytesWrite = theFilePathNameArray.length + 1;
		if (theNFSMessage.m_iBytesWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME);
		}
		theNFSMessage.m_baDataBuffer = Arrays.copyOf(theFilePathNameArray, theNFSMessage.m_iBytesWrite);
		// Like stat, delete goes to the parsed address by path, whether or not this object has the
		// file open.
		LFSControlManager.Instance().OnRequest(rpc_address, theNFSMessage, theIOCB);
		if (bIOCBCreateFlag) {
			if (!theIOCB.WaitForComplete()) {
				IOCancel(theIOCB);
			}
			int iResult = theIOCB.getResult();
			if (iResult < 0) {
				// 操作失败
				throw new LFSFile.LFSException(iResult);
			}
		}
	}

	/**
	 * 取消文件操作.
	 * 
	 * @param theIOCB		文件操作控制块
	 */
	public static void IOCancel(LFSFile.LFSIOCB theIOCB) {
		// Passes the block to the control manager for cancelling; the synchronous calls use this
		// when a wait ends without completion.
		LFSControlManager.Instance().CancelIO(theIOCB);
	}

	///////////////////////////////////
	// friends
	///////////////////////////////////
	void keepAlive() {
		// 检查文件是否已开启，且Keep-Alive存活
		boolean bTimeoutFlag = false;
		// Checks an open file's liveness: no reply within _LFS_KEEP_ALIVE_RESPOND_TIMEOUT ends it,
		// and otherwise a request is sent once _LFS_KEEP_ALIVE_REQUEST_INTERVAL has passed since
		// the last one.
		int hFile = getFileHandle();
		if (isOpen(hFile)) {
			long lCurrentTick = (new Date()).getTime();
			long lKeepAliveRespondTick = getKeepAliveRespondTick();
			// For example, at tick 20000 with the last reply at 9000, 11000 ms have passed, more
			// than 10000, so the file is treated as lost.
			if (lCurrentTick - lKeepAliveRespondTick > _LFS_KEEP_ALIVE_RESPOND_TIMEOUT) {
				// 响应超时
				bTimeoutFlag = true;
			} else {
				long lKeepAliveRequestTick = getKeepAliveRequestTick();
				// With the last reply 8000 ms ago and the last request 3500 ms ago, 3500 exceeds
				// 3000, so a new request is sent.
				if (lCurrentTick - lKeepAliveRequestTick > _LFS_KEEP_ALIVE_REQUEST_INTERVAL) {
					// 按 _LFS_KEEP_ALIVE_REQUEST_INTERVAL 定期发送心跳包维护存活
					LFSIOCB theIOCB = new LFSIOCB();
					// Tying the block to this file lets a successful reply refresh the respond
					// tick in Complete.
					theIOCB.setFile(this);
					LFSControlManager.NFSMessage theNFSMessage = new LFSControlManager.NFSMessage();
					theNFSMessage.m_hRemoteFile = hFile;
					try {
						// A failed send is ignored; if replies keep failing, the respond timeout
						// ends the file on a later call.
						LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
					} catch (LFSFile.LFSException theException) {
					}
				}
			}
		} else {
			// A file that is no longer open is dropped from keep-alive as well.
			bTimeoutFlag = true;
		}
		if (bTimeoutFlag) {
			// 注销Keep-Alive并作废句柄，不调用close
			LFSControlManager.Instance().UnregisterKeepAlive(this);
			// The handle is invalidated locally without a close request, so later calls fail with
			// LFSERR_INVALID_FILE until the file is opened again.
			setFileHandle(LFSFile._LFS_INVALID_HANDLE);
		}
	}

	/////////////////////////////////
	// access functions
	/////////////////////////////////
	private synchronized int getFileHandle() {
		// All handle, address and tick access goes through these locked accessors, because the
		// caller, Complete and keepAlive may run on different threads.
		return m_hFile;
	}

	private synchronized void setFileHandle(int hFile) {
		m_hFile = hFile;
	}
	
	private synchronized RPCAddress getRemoteAddr() {
		return m_addrRemote;
	}

	private synchronized void setRemoteAddr(RPCAddress addrRemote) {
		m_addrRemote = addrRemote;
	}

	private synchronized long getKeepAliveRequestTick() {
		return m_lKeepAliveRequestTick;
	}
	
	private synchronized void setKeepAliveRequestTick(long lKeepAliveRequestTick) {
		m_lKeepAliveRequestTick = lKeepAliveRequestTick;
	}

	private synchronized long getKeepAliveRespondTick() {
		return m_lKeepAliveRespondTick;
	}

	private synchronized void setKeepAliveRespondTick(long lKeepAliveRespondTick) {
		m_lKeepAliveRespondTick = lKeepAliveRespondTick;
	}

	/**
	 * Starts invalid, so every handle-based call fails until an open completes.
	 */
	private int			m_hFile = _LFS_INVALID_HANDLE;			// 远程文件句柄
	private RPCAddress	m_addrRemote;				// 远程文件地址
	private long		m_lKeepAliveRequestTick;	// 远程文件Keep-Alive请求时间戳
	private long		m_lKeepAliveRespondTick;	// 远程文件Keep-Alive响应时间戳
	
	///////////////////////////////////
	// constants
	///////////////////////////////////
	static final int _LFS_INVALID_HANDLE = -1;
	/**
	 * The keep-alive values are milliseconds, compared in keepAlive against differences of
	 * Date.getTime.
	 */
	static final int _LFS_DEFAULT_TIMEOUT = 5000;
	static final int _LFS_KEEP_ALIVE_REQUEST_INTERVAL = 3000;
	static final int _LFS_KEEP_ALIVE_RESPOND_TIMEOUT = 10000;

	// access
	private static boolean isOpen(int hFile) {
		// Any handle other than _LFS_INVALID_HANDLE counts as open.
		return _LFS_INVALID_HANDLE != hFile;
	}

	/////////////////////////////////
	// URL解析
	/////////////////////////////////
	// 解析 "[本地IP@]tcp://远程IP[:端口]/路径"，端口缺省或无效时为135
	private void parseTCP(String str_url) {
		String str_localIP = null;
		int iToken = str_url.indexOf("@tcp://");
		if (iToken > 0) {
			str_localIP = str_url.substring(0, iToken);
			str_url = str_url.substring(iToken + 1);
		} else if (iToken == 0) {
			str_url = str_url.substring(iToken + 1);
		}
		// 跳过 "tcp://"
		iToken = str_url.indexOf('/', 6);
		// Everything from the first '/' after the scheme is the path, kept with its leading slash;
		// with no '/' the path stays null and parseURL rejects the URL.
		String str_remoteIP;
		if (iToken < 0) {
			str_remoteIP = str_url.substring(6);
		} else {
			str_remoteIP = str_url.substring(6, iToken);
			str_filePath = str_url.substring(iToken);
		}
		// The port follows the last part's ':'; without one, NFS_DEFAULT_PORT is used.
		iToken = str_remoteIP.indexOf(':');
		int iPort;
		if (iToken < 0) {
			iPort = LFSControlManager.NFS_DEFAULT_PORT;
		} else {
			try {
				iPort = Integer.parseInt(str_remoteIP.substring(iToken + 1));
			} catch (NumberFormatException e) {
				iPort = LFSControlManager.NFS_DEFAULT_PORT;
			}
			// An empty or non-numeric port, or one outside 1 to 65535, falls back to 135.
			if ((iPort <= 0) || (iPort > 65535)) {
				iPort = LFSControlManager.NFS_DEFAULT_PORT;
			}
			str_remoteIP = str_remoteIP.substring(0, iToken);
		}
		// The local address is null when the URL had no "@" part.
		rpc_address = new RPCTCPAddress(str_localIP, str_remoteIP, iPort);
	}

	private boolean isTCP(String url) {
		// Only TCP URLs are recognised; any other form leaves the path and address unset.
		return url.startsWith("tcp://") || (url.indexOf("@tcp://") >= 0);
	}

	private void parseURL() throws LFSFile.LFSException {
		if (null == str_url) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PARAMETER);
		}
		// The whole URL is lowercased and trimmed before parsing, so the file path is sent in
		// lower case as well.
		String strTempPathName = str_url.toLowerCase().trim();
		if (isTCP(strTempPathName)) {
			parseTCP(strTempPathName);
		}
		// Either part missing after parsing means the URL cannot be used, and construction fails.
		if ((null == str_filePath) || (null == rpc_address)) {
			throw new LFSFile.LFSException(LFSERR_INVALID_PATH_NAME);
		}
	}
	
	////////////////////////////////////
	// constants
	////////////////////////////////////
	public static final long LFS_INVALID_OFFSET = 0xffffffffL;
	/**
	 * Bit flags for open, combined with bitwise OR and laid out as in the open documentation;
	 * LFS_OPEN_WITH_KEEPALIVE is the only one this class tests itself.
	 */
	public static final int LFS_OPEN_BY_TEXT_MODE   = 0x80000000;	// 文本模式
	public static final int LFS_OPEN_WITH_CREATE    = 0x08000000;	// 创建
	public static final int LFS_OPEN_WITH_TRUNCATE  = 0x04000000;	// 清空(Truncate)
	public static final int LFS_OPEN_WITH_RECURSIVE = 0x02000000;	// 递归
	public static final int LFS_OPEN_WITH_KEEPALIVE= 0x01000000;	// Keep-Alive
	public static final int LFS_OPEN_FOR_READ   = 0x00800000;		// 读取
	public static final int LFS_OPEN_FOR_WRITE  = 0x00400000;		// 写入
	public static final int LFS_OPEN_FOR_DELETE = 0x00200000;		// 删除
	public static final int LFS_OPEN_SHARE_READ   = 0x00080000;		// 共享读取
	public static final int LFS_OPEN_SHARE_WRITE  = 0x00040000;		// 共享写入
	public static final int LFS_OPEN_SHARE_DELETE = 0x00020000;		// 共享删除
	// LFS错误码定义，均为负数，不影响文件大小等正数返回
	// 低于 LFSERR_DRIVER_START 的为驱动返回的错误码
	public static final int LFSERR_NOERROR = 0;
	/**
	 * Every LFS error code is negative, so it cannot be mistaken for a non-negative result such as
	 * a byte count or offset.
	 */
	public static final int LFSERR_IO_PENDING = -2001;
	public static final int LFSERR_IO_TIMEOUT = -2002;
	public static final int LFSERR_IO_CANCEL = -2003;
	public static final int LFSERR_IO_NOT_SUPPORT = -2004;
	public static final int LFSERR_IO_END_OF_FILE = -2005;
	public static final int LFSERR_IO_SYNC_IMPOSSIBLE = -2006;
	public static final int LFSERR_IO_INVALID_CLASS = -2007;
	public static final int LFSERR_ACCESS_CONFLICT = -2008;
	public static final int LFSERR_INVALID_PARAMETER = -2009;
	public static final int LFSERR_INVALID_HANDLE = -2010;
	public static final int LFSERR_INVALID_FILE = -2011;
	public static final int LFSERR_INVALID_FILE_SYSTEM = -2012;
	public static final int LFSERR_INVALID_PATH_NAME = -2013;
	public static final int LFSERR_FILE_NOT_FOUND = -2014;
	public static final int LFSERR_FILE_SYSTEM_NOT_FOUND = -2015;
	public static final int LFSERR_PATH_NAME_NOT_FOUND = -2016;
	public static final int LFSERR_DIRECTORY_NODE_NOT_ENOUGH = -2017;
	public static final int LFSERR_FILE_NODE_NOT_ENOUGH = -2018;
	public static final int LFSERR_SYSTEM_INTERNAL_ERROR = -2019;
	/**
	 * Codes below this value come from the driver rather than from LFS itself.
	 */
	public static final int LFSERR_DRIVER_START = -2500;
}

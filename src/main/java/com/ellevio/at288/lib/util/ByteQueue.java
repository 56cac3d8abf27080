package com.ellevio.at288.lib.util;

/**
 * Growable circular buffer. Data lies from mFront (inclusive) to mTail (exclusive) and may wrap
 * past the array end. mFront == mTail means empty, and enqueue never lets the tail reach the
 * front.
 */
public class ByteQueue
{
	private static final String TAG							= ByteQueue.class.getSimpleName();
	private static final int DEFAULT_QUEUE_SIZE				= 8 * 1024;
	private static final boolean DEBUG						= false;
	
	/**********************************************************************************************
	 * 멤버 변수
	 **********************************************************************************************/
	private byte[] mData = new byte[DEFAULT_QUEUE_SIZE];
	private int mFront;
	private int mTail = 0;

	/**********************************************************************************************
	 * 생성자
	 **********************************************************************************************/
	public ByteQueue()
	{
		mFront = 0;
	}
	
	/**********************************************************************************************
	 * 데이터 관련 함수
	 **********************************************************************************************/
	// 버퍼 크기를 반환한다
	public synchronized int getSize()
	{
		return mData.length;
	}
	
	// Front 위치를 반환한다
	public synchronized int getFront()
	{
		return mFront;
	}
	
	// Tail 위치를 반환한다
	public synchronized int getTail()
	{
		return mTail;
	}
	
	// 유효 데이터 갯수를 반환한다
	public synchronized int getCount()
	{
		return getCount(mFront, mTail);
	}
	
	// 유효 데이터 갯수를 반환한다
	public synchronized int getCount(int nFrom, int nTo)
	{
		// Counts bytes from nFrom up to nTo with wrapping. With a length of 8192, nFrom 8000 and
		// nTo 100 give 8192 + (100 - 8000) = 292.
		return nFrom <= nTo ? nTo - nFrom : mData.length + (nTo - nFrom);
	}
	
	// 다음 위치를 반환한다
	public int next(int nFrom)
	{
		// Only folds nFrom into the array range, so 8200 on an 8192-byte buffer gives 8.
		return nFrom % mData.length;
		
	}
	
	// 해당 위치가 유효범위에 있는지 확인한다
	public synchronized boolean isRange(int nPos)
	{
		// True for positions that hold queued data. Always false when the queue is empty.
		return mFront <= mTail 
				? mFront <= nPos && nPos < mTail
				: (0 <= nPos && nPos < mTail) || (mFront <= nPos && nPos < mData.length);
	}

	// 해당 길이가 유효범위에 있는지 확인한다
	public synchronized boolean isLength(int nPos)
	{
		// True for valid exclusive end positions, from past mFront up to and including mTail, so a
		// range holds at least one byte.
		return mFront <= mTail 
				? mFront < nPos && nPos <= mTail
				: (0 <= nPos && nPos <= mTail) || (mFront < nPos && nPos < mData.length);
	}
	
	// 데이터를 큐에 추가한다
	public synchronized void enqueue(byte[] data)
	{
		enqueue(data, 0, data.length);
	}
	
	// 데이터를 큐에 추가한다
	public synchronized void enqueue(byte[] data, int nOffset, int nLength)
	{
		// nOffset and nLength are not checked here, and values outside data make System.arraycopy
		// throw.
		int nRefTail = mTail + nLength;
		int nCopyLen = 0;
		
		// Front/Tail 사용여부에 따라 데이터를 추가한다
		if(mFront <= mTail)
		{
			// 버퍼가 증가 가능한 경우
			if(nRefTail < mData.length)
			{
				System.arraycopy(data, nOffset, mData, mTail, nLength);
			}
			// Front/Tail이 한바퀴 회전해야 하지만 이미 공간이 확보된 경우
			else if(nRefTail - mData.length < mFront)
			{
				// Wraps only when the part written at the start stays strictly below mFront, so
				// the tail cannot catch the front.
				nCopyLen = mData.length - mTail;
				
				System.arraycopy(data, nOffset, mData, mTail, nCopyLen);
				System.arraycopy(data, nOffset + nCopyLen, mData, 0, nLength - nCopyLen);
			}
			// Front/Tail이 한바퀴 회전해야 하면서 공간이 부족한 경우
			else
			{
				resize(nLength);
				
				// 확장된 버퍼에는 Tail 뒤에 연속된 공간이 확보된다
				System.arraycopy(data, nOffset, mData, mTail, nLength);
			}
		}
		else
		{
			// 버퍼가 증가 가능한 경우
			if(nRefTail < mFront)
			{
				System.arraycopy(data, nOffset, mData, mTail, nLength);
			}
			// 버퍼가 증가해야 할 경우
			else
			{
				// resize moves the upper segment up by more than nLength, which opens enough room
				// before mFront for one copy.
				resize(nLength);
				System.arraycopy(data, nOffset, mData, mTail, nLength);
			}
		}
		
		// The modulo is taken after any resize, so it uses the new length.
		mTail = (mTail + nLength) % mData.length;
	}
	
	// Front 위치부터 nTo 위치까지의 데이터를 큐에서 꺼내온다
	public synchronized byte[] dequeue(int nTo)
	{
		return dequeue(mFront, nTo);
	}
	
	// nFrom 위치부터 nTo 위치까지의 데이터를 큐에서 꺼내온다
	public synchronized byte[] dequeue(int nFrom, int nTo)
	{
		// 시작 pos가 유효범위내에 있는지 확인
		if(!isRange(nFrom))
		{
			ATLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to invalid position [%d, %d, %d]", nFrom, nTo, mFront, mTail, getCount());
			return null;
		}
		// 종료 pos가 유효범위내에 있는지 확인
		else if(!isLength(nTo))
		{
			ATLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to invalid length [%d, %d, %d]", nFrom, nTo, mFront, mTail, getCount());
			return null;
		}
		
		int nDataLen	 = getCount(nFrom, nTo);
		byte[] data = new byte[nDataLen];
		
		// 데이터가 연속되어 있는 경우 한번에 복사
		if((mFront <= mTail))
		{
			// The queue is unwrapped here, and the isRange/isLength checks already keep nFrom..nTo
			// inside one run.
			System.arraycopy(mData, nFrom, data, 0, nDataLen);
		}		
		// From과 To가 연속되어 있는 영역에 몰려있을 경우 한번에 복사
		else if((nFrom >= mFront && nFrom < mData.length) && (nTo >= mFront && nTo < mData.length))
		{
			System.arraycopy(mData, nFrom, data, 0, nDataLen);
		}
		// From과 To가 끊어져서 있다면 2번에 나누어서 복사
		else if((nFrom >= mFront && nFrom < mData.length) && (nTo >= 0 && nTo <= mTail))
		{
			// nTo may be 0, which leaves the second copy empty when the data ends at the array
			// end.
			int nCopyLen = mData.length - nFrom;
			System.arraycopy(mData, nFrom, data, 0, nCopyLen);			
			System.arraycopy(mData, 0, data, nCopyLen, data.length - nCopyLen);
		}
		// From과 To가 버퍼 앞쪽 영역에 몰려있을 경우 한번에 복사
		else if((nFrom >= 0 && nFrom < mTail) && (nTo >= 0 && nTo <= mTail))
		{
		    System.arraycopy(mData, nFrom, data, 0, nDataLen);
		}
		// 나머지 경우 에러 처리
		else
		{
			ATLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to copy data [%d, %d, %d]", nFrom, nTo, mFront, mTail, getCount());
			return null;
		}
		
		// Bytes between the old mFront and nFrom are dropped as well, and the queue now starts at
		// nTo, wrapped.
		mFront = (nFrom + nDataLen) % mData.length;
		
		return data;
	}
	
	// 데이터를 삭제한다
	public synchronized boolean remove(int nPos)
	{
		if(!isLength(nPos))
		{
			ATLog.e(TAG, "ERROR. remove(%d) - Failed to invalid length [%d, %d, %d]", nPos, mFront, mTail, getCount());
			return false;
		}
		// Discards everything before nPos. nPos equal to mTail empties the queue.
		mFront = nPos % mData.length;
		
		return true;
	}

	// 데이터를 삭제한다
	public synchronized void clear()
	{
		mTail	= 0;
		mFront	= 0;
	}
	
	// 데이터 패턴을 포함하는 위치를 찾는다
	public synchronized int findPattern(byte[] pattern)
	{
		return findPattern(pattern, mFront);
	}
	
	// 데이터 패턴을 포함하는 위치를 찾는다
	public synchronized int findPattern(byte[] pattern, int nStartPos)
	{
		// Returns the start index of the first full match, or -1. pattern needs at least one byte,
		// and a match may not run past mTail.
		int i, nRefPos = -1;
		int nPos = -1;
		boolean bEqual = false;
		
		// 데이터가 유효범위인 동안만 반복
		while(isRange(nStartPos))
		{
			// 패턴의 첫번째 바이트를 검색하고 유효 범위 내에 있는지 확인
			nPos = indexOf(mData, pattern[0], nStartPos);
			if(isRange(nPos))
			{
				// 패턴을 포함하는지 스캔
				bEqual = true;
				for(i = 0 ; i < pattern.length; i++)
				{
					// A match may continue across the array end but stops at mTail.
					nRefPos = (nPos + i) % mData.length; 
					
					if(nRefPos == mTail)
					{
						bEqual = false; 
						break;
					}
					else if(pattern[i] != mData[nRefPos])
					{
						bEqual = false; 
						break;
					}
				}
				
				// 패턴을 찾은 경우 루프 종료
				if(bEqual)	
				{
					break;	
				}
			}
			
			// 패턴을 찾지 못한 경우 다음 시작점을 찾고 유효범위인지 확인한다
			nStartPos = (nStartPos + 1) % mData.length;
			// Advances one position and gives up once it leaves the queued data.
			if(!isRange(nStartPos))
			{
				nPos = -1;
				break;
			}
		}
		
		return nPos;
	}
		
	// Front 위치의 데이터를 반환한다
	public synchronized int peekFront()
	{
		return peek(mFront);
	}
	
	// 해당 위치의 데이터를 반환한다
	public synchronized int peek(int nPos)
	{
		if(isRange(nPos))
		{
			// Returned unsigned, 0-255. Out-of-range positions also give 0, the same as a zero
			// byte.
			return mData[nPos] & 0xFF;
		}
		return 0;
	}
	
	// 해당 바이트를 찾는다
	public synchronized int findByte(byte data)
	{
		return findByte(data, mFront);
	}
	
	// 해당 바이트를 찾는다
	public synchronized int findByte(byte data, int nStartPos)
	{
		int nPos = -1;
		
		// 시작 위치가 유효범위인 경우에만 검색
		if(isRange(nStartPos))
		{
			// 바이트를 검색하고 유효 범위 내에 있는지 확인
			nPos = indexOf(mData, data, nStartPos);
			// 데이터가 배열 끝을 넘어 이어지면 배열 앞쪽도 검색
			if(nPos < 0 && mTail < mFront && nStartPos >= mFront)
			{
				nPos = indexOf(mData, data, 0);
			}
			if(isRange(nPos))
			{
				return nPos;
			}
		}
		
		return -1;
	}
	
	// 해당 바이트의 위치를 찾는다
	private synchronized int indexOf(byte[] data, byte v, int nStartPos)
	{
		// Scans only to the array end without wrapping, so callers check the result with isRange.
		for(int i = nStartPos; i < data.length; i++)
		{
			if(data[i] == v)
			{
				return i;
			}
		}
		return -1;
	}

	// 버퍼 크기를 조정한다. 기존 데이터는 유지됨
	private synchronized void resize(int nCount) 
	{
		byte[] newBuf = null;
		// Growth is a multiple of 8192 strictly above nCount. For example, 100 gives 8192 and 8192
		// gives 16384.
		int nNewSize = (nCount / DEFAULT_QUEUE_SIZE + 1) * DEFAULT_QUEUE_SIZE;
		int nCopySize = 0;

		// 확장된 버퍼 할당
		newBuf = new byte[mData.length + nNewSize];
		
		// From/To 위치에 따라 데이터 복사
		if(mFront <= mTail)
		{
			nCopySize = mTail - mFront;
			if(nCopySize > 0)
			{
				// Data keeps its indices, so mFront and mTail remain valid.
				System.arraycopy(mData, mFront, newBuf, mFront, nCopySize);
			}
			
		}
		else
		{
			// 앞쪽 메모리 부분을 복사
			System.arraycopy(mData, 0, newBuf, 0, mTail);
			
			// 뒷쪽 메모리 부분을 복사
			System.arraycopy(mData, mFront, newBuf, mFront + nNewSize, mData.length - mFront);
			
			// 헤더를 수정
			mFront += nNewSize;
		}
		
		// 버퍼를 갱신한다
		mData = newBuf;
	}
}

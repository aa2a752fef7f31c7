package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Builds binary request bodies. Each starts with the header from createWriter and ends with
 * DataWriter.writeZero. Any failure is logged and gives null.
 */
public final class RequestBuilder
{
	private DataWriter dataCodec;
	private short clientVersion;

	public RequestBuilder(short paramShort)
	{
		this.dataCodec = DataWriter.getInstance();
		this.clientVersion = paramShort;
	}

	/**
	 * Request type 2. The header's long field is always 0 here.
	 */
	public final byte[] buildLoginRequest(short paramShort1, short paramShort2, long paramLong1, long paramLong2, String paramString)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 2, 0L, paramShort2);

			localDataWriterWrapper.writeLong(paramLong1);
			localDataWriterWrapper.writeLong(paramLong2);
			localDataWriterWrapper.writeShortString(paramString);

			// The array is taken inside try, before the finally closes the streams.
			DataWriter.writeZero(localDataWriterWrapper);			
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildLoginRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 1. Field order here is the wire order.
	 */
	public final byte[] buildGetPagesRequest(short paramShort1, long paramLong1, short paramShort2, long paramLong2, long paramLong3, long paramLong4, long paramLong5, long paramLong6, long paramLong7, short paramShort3,
			int paramInt1, LongPair[] paramArrayOfLongPair, int[] paramArrayOfInt)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 1, paramLong1, paramShort2);

			localDataWriterWrapper.writeLong(paramLong2);
			localDataWriterWrapper.writeLong(paramLong3);
			localDataWriterWrapper.writeLong(paramLong4);
			localDataWriterWrapper.writeLong(paramLong5);
			localDataWriterWrapper.writeLong(paramLong6);
			localDataWriterWrapper.writeLong(paramLong7);

			localDataWriterWrapper.writeShort(paramShort3);
			localDataWriterWrapper.writeInt(paramInt1);

			// Counts go through writeShort, so each list must fit that field. A null array throws
			// and the method returns null.
			localDataWriterWrapper.writeShort(paramArrayOfLongPair.length);
			// paramInt1 was already written and is reused only as the loop counter.
			for (paramInt1 = 0; paramInt1 < paramArrayOfLongPair.length; paramInt1++)
			{
				localDataWriterWrapper.writeLong(paramArrayOfLongPair[paramInt1].major);
				localDataWriterWrapper.writeLong(paramArrayOfLongPair[paramInt1].minor);
			}

			localDataWriterWrapper.writeShort(paramArrayOfInt.length);
			for (paramInt1 = 0; paramInt1 < paramArrayOfInt.length; paramInt1++)
			{
				localDataWriterWrapper.writeInt(paramArrayOfInt[paramInt1]);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetPagesRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 6: records with their children, then stage pairs, then cache keys, each list
	 * preceded by its count.
	 */
	public final byte[] buildDoActionsRequest(short paramShort1, long paramLong1, short paramShort2, int paramInt, long paramLong2, long paramLong3, Vector paramVector, Stage[] paramArrayOfStage,
			CacheEntry[] paramArrayOfCacheEntry)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 6, paramLong1, paramShort2);

			localDataWriterWrapper.writeInt(paramInt);
			localDataWriterWrapper.writeLong(paramLong2);
			localDataWriterWrapper.writeLong(paramLong3);

			localDataWriterWrapper.writeShort(paramVector.size());
			Record localClientStage = null;

			for (int i = 0; i < paramVector.size(); i++)
			{
				localClientStage = (Record) paramVector.elementAt(i);

				localDataWriterWrapper.writeLong(localClientStage.key);
				localDataWriterWrapper.writeShort(localClientStage.kind);
				localDataWriterWrapper.writeFlag(localClientStage.flagged);

				// A record with null children is sent with a count of 0.
				int j = localClientStage.children == null ? 0 : localClientStage.children.length;

				localDataWriterWrapper.writeShort(j);

				for (int k = 0; k < j; k++)
				{
					localDataWriterWrapper.writeShort(localClientStage.children[k].id);
					localDataWriterWrapper.writeShort(localClientStage.children[k].type);
					localDataWriterWrapper.writeLong(localClientStage.children[k].value);
					localDataWriterWrapper.write(localClientStage.children[k].data);
				}
			}

			// Each stage contributes mapX and id as two longs.
			localDataWriterWrapper.writeShort(paramArrayOfStage.length);
			for (int i = 0; i < paramArrayOfStage.length; i++)
			{
				localDataWriterWrapper.writeLong(paramArrayOfStage[i].mapX);
				localDataWriterWrapper.writeLong(((Stage) paramArrayOfStage[i]).id);
			}

			localDataWriterWrapper.writeShort(paramArrayOfCacheEntry.length);
			for (int i = 0; i < paramArrayOfCacheEntry.length; i++)
			{
				localDataWriterWrapper.writeInt(paramArrayOfCacheEntry[i].key);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildDoActionsRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 5 with a 0 header long. The flag is written only at protocol version 21 or
	 * later with logging on; otherwise the body is empty.
	 */
	public final byte[] buildGetFontsRequest(short paramShort1, boolean paramBoolean, short paramShort2)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 5, 0L, paramShort2);

			if ((PageClient.protocolVersion >= 21) && (PageClient.logEnabled))
			{
				localDataWriterWrapper.writeFlag(paramBoolean);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetFontsRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 8: a short string followed by the byte payload.
	 */
	public final byte[] buildClientUpdateRequest(short paramShort1, long paramLong, short paramShort2, String paramString, byte[] paramArrayOfByte)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 8, paramLong, paramShort2);

			localDataWriterWrapper.writeShortString(paramString);
			localDataWriterWrapper.writeIntSizedBytes(paramArrayOfByte);

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildClientUpdateRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 4. paramShort3 sets the pair count, not the array lengths.
	 */
	public final byte[] buildGetProfileRequest(short paramShort1, long paramLong, short paramShort2, short paramShort3, short[] paramArrayOfShort, byte[][] paramArrayOfByte)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 4, paramLong, paramShort2);

			localDataWriterWrapper.writeShort(paramShort3);
			// Both arrays need at least paramShort3 entries, or the index error makes the method
			// return null.
			for (int i = 0; i < paramShort3; i++)
			{
				localDataWriterWrapper.writeShort(paramArrayOfShort[i]);
				localDataWriterWrapper.writeShortBytes(paramArrayOfByte[i]);
			}

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetProfileRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 7: the log bytes only.
	 */
	public final byte[] buildSendLogRequest(short paramShort1, long paramLong, short paramShort2, byte[] paramArrayOfByte)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 7, paramLong, paramShort2);

			localDataWriterWrapper.writeIntSizedBytes(paramArrayOfByte);

			// This request ends with two terminators, unlike the others.
			DataWriter.writeZero(localDataWriterWrapper);
			DataWriter.writeZero(localDataWriterWrapper);

			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildSendLogRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 10 with one long as its body.
	 */
	public final byte[] buildGetAppPropsRequest(short paramShort1, long paramLong1, short paramShort2, long paramLong2)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 10, paramLong1, paramShort2);

			localDataWriterWrapper.writeLong(paramLong2);

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildGetAppPropsRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Request type 11: a long, a byte, an int, then the payload bytes.
	 */
	public final byte[] buildUploadResourceRequest(short paramShort1, long paramLong1, short paramShort2, long paramLong2, byte paramByte, int paramInt, byte[] paramArrayOfByte)
	{
		ByteArrayOutputStream localByteArrayOutputStream = null;
		PrefixedDataWriter localDataWriterWrapper = null;

		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataWriterWrapper = createWriter(localByteArrayOutputStream, paramShort1, (short) 11, paramLong1, paramShort2);

			localDataWriterWrapper.writeLong(paramLong2);
			localDataWriterWrapper.writeByte(paramByte);
			localDataWriterWrapper.writeInt(paramInt);
			localDataWriterWrapper.writeIntSizedBytes(paramArrayOfByte);

			DataWriter.writeZero(localDataWriterWrapper);
			return localByteArrayOutputStream.toByteArray();
		}
		catch (Throwable localThrowable)
		{
			UiManager.showException("RequestBuilder", "Error at buildUploadResourceRequest", localThrowable);
			return null;
		}
		finally
		{
			closeQuietly(localDataWriterWrapper);
			closeQuietly(localByteArrayOutputStream);
		}
	}

	/**
	 * Writes writeEmpty and then the header, in that order. The header carries the first short,
	 * the request type, the long, the second short and the client version.
	 */
	private PrefixedDataWriter createWriter(ByteArrayOutputStream paramByteArrayOutputStream, short paramShort1, short paramShort2, long paramLong, short paramShort3) throws IOException
	{
		PrefixedDataWriter localDataWriterWrapper;
		DataWriter.writeEmpty(localDataWriterWrapper = new PrefixedDataWriter(paramByteArrayOutputStream));
		DataWriter.writeRect(localDataWriterWrapper, paramShort1, paramShort2, paramLong, paramShort3, this.clientVersion);
		return localDataWriterWrapper;
	}

	/**
	 * Only IOException is caught and printed.
	 */
	private static void closeQuietly(OutputStream paramOutputStream)
	{
		try
		{
			paramOutputStream.close();
		}
		catch (IOException localIOException)
		{
			localIOException.printStackTrace();
		}
	}

}
